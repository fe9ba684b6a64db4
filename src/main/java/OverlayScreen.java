import javax.microedition.lcdui.Graphics;

/**
 * A full-screen overlay page with a title; select (25) or back (26) closes it.
 */
public class OverlayScreen {
	private static String title;
	private static boolean open;

	static boolean isActive() {
		return true;
	}

	static void open(String t, int mode) {
		title = t;
		open = true;
		GameState.dirty = true;
	}

	/** Takes an overlay key code (21 up, 32 down, 23 left, 24 right, 25 select, 26 back); true once closed. */
	static boolean handleKey(int code) {
		if (open && (code == 25 || code == 26)) {
			open = false;
		}
		return !open;
	}

	static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		GameState.fonts[0].drawText(g, title, 120, 40, Graphics.HCENTER | Graphics.TOP);
	}
}
