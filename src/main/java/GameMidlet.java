import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the full-screen game canvas and starts its frame loop.
 */
public class GameMidlet extends MIDlet {
	static GameMidlet instance;

	public GameMidlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after pauseApp. The guard keeps a single canvas and a single loop
		// thread.
		if (GameController.canvas == null) {
			GameController.canvas = new GameController();
			Display.getDisplay(this).setCurrent(GameController.canvas);
			new Thread(GameController.canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The frame loop stops after its current frame.
		GameController.running = false;
	}
}
