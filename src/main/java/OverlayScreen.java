import javax.microedition.lcdui.Graphics;

/**
 * A placeholder: it stands in for an outside page that the game shows on screen 9 (after dialog 13 from
 * the about screen) and that is not part of this program. It shows a full-screen page with a title;
 * select (25) or back (26) closes it.
 */
public class OverlayScreen {
	private static String title;
	private static boolean isOpen;

	/**
	 * Reports true whether or not a page is open.
	 */
	static boolean isActive() {
		return true;
	}

	static void open(String pageTitle, int mode) {
		title = pageTitle;
		isOpen = true;
		GameState.dirty = true;
	}

	/** Takes an overlay key code (21 up, 32 down, 23 left, 24 right, 25 select, 26 back); true once closed. */
	static boolean handleKey(int code) {
		if (isOpen && (code == 25 || code == 26)) {
			isOpen = false;
		}
		// Any key gives true when no page is open; keys other than 25 and 26 leave an open page
		// open.
		return !isOpen;
	}

	/** Paints the page: its text wrapped from the top, and the select and back soft keys. */
	static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (title != null) {
			short[] lines = GameState.fonts[0].wrapText(title, 220, false);
			// Text wraps at 220 px and is centred on x 120 of the 240-wide screen; lines[0] is the
			// line count, so every line is drawn.
			GameState.fonts[0].drawWrapped(g, title, lines, 120, 40, 0, lines[0], Graphics.HCENTER | Graphics.TOP);
		}
		TriggerRunner.drawSoftKeys(true, true);
	}
}
