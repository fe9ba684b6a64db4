import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void midletStartsAndTheLoopRunsTheFirstScreen() throws Exception {
		Host.boot();
		assertTrue(GameMidlet.instance != null);
		// A frame count above zero shows the game loop ran at least once during the boot.
		assertTrue(GameController.frameCount > 0);
		assertTrue(GameState.screenId != 0);
		// the first screen's handler (boot) loaded the texts, the layouts and the sprite pack
		assertTrue(GameState.getText(2) != null && GameState.layoutItems != null && GameState.fonts[0] != null);
	}
}
