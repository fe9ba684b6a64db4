import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Boots the real MIDlet once in MicroEmulator's headless host, sharing statics with the tests. Once the
 * free-running frame loop has shown it runs, it is stopped, and tests drive frames themselves through
 * the game's own key handling and frame step.
 */
final class Host {
	/**
	 * Set once per JVM by the first boot; all test classes share the one emulator and the game's
	 * statics.
	 */
	private static boolean booted;

	static synchronized void boot() throws Exception {
		if (booted) {
			return;
		}
		// The JAD is read from the test classpath, so game.jad must sit at its root.
		String jad = new File(Host.class.getResource("/game.jad").toURI()).getPath();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet",
				"--propertiesjad", jad });
		long end = System.currentTimeMillis() + 10000;
		// Waits for the first frame, up to ten seconds, as proof the loop runs; past the limit the
		// boot carries on anyway.
		while (GameController.frameCount == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		GameController.running = false;
		// Four frame lengths give the loop thread time to see running false and leave before the
		// tests step frames themselves.
		Thread.sleep(4 * GameController.FRAME_MS);
		booted = true;
		// Steps past the boot screen and any pending switch, at most 50 frames, so tests begin on
		// a settled screen.
		for (int i = 0; i < 50 && (GameState.screenId == GameState.BOOT_SCREEN || GameState.switchPending); i++) {
			frames(1);
		}
	}

	/** Runs n frames with no key. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			GameController.step();
		}
	}

	/** Presses a MIDP key code on the game canvas, then runs two frames. */
	static void press(int midpKeyCode) {
		GameController.canvas.keyPressed(midpKeyCode);
		frames(2);
	}

	/** Presses the MIDP key that the canvas maps to a game key code (1-4 arrows, 5 fire, 6-15 digits, 18/19 soft keys). */
	static void key(int gameCode) {
		// Index 0 is a filler so game codes 1 to 5 index the array directly.
		int[] actions = { 0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
		if (gameCode >= 1 && gameCode <= 5) {
			press(GameController.canvas.getKeyCode(actions[gameCode]));
		} else if (gameCode >= 6 && gameCode <= 15) {
			press(Canvas.KEY_NUM0 + gameCode - 6);
		} else {
			// Any code other than 18 presses -7.
			press(gameCode == 18 ? -6 : -7);
		}
	}
}
