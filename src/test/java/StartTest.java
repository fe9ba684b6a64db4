import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void midletStartsAndTheLoopRunsTheBootScreen() throws Exception {
		Host.boot();
		assertTrue(GameMidlet.instance != null);
		assertTrue(GameController.frameCount > 0);
		assertEquals(GameState.BOOT_SCREEN, GameState.screenId);
	}
}
