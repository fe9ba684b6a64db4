import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void midletStartsAndTheLoopRunsTheFirstScreen() throws Exception {
		Host.boot();
		assertTrue(GameMidlet.instance != null);
		assertTrue(GameController.frameCount > 0);
		assertTrue(GameState.screenId != 0);
	}
}
