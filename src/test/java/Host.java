import java.io.File;

import org.microemu.app.Headless;

/** Boots the real MIDlet once in MicroEmulator's headless host, sharing statics with the tests. */
final class Host {
	private static boolean booted;

	static synchronized void boot() throws Exception {
		if (!booted) {
			String jad = new File(Host.class.getResource("/game.jad").toURI()).getPath();
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet",
					"--propertiesjad", jad });
			booted = true;
		}
		long end = System.currentTimeMillis() + 10000;
		while (GameController.frameCount == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}
}
