import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One class for unit, tile, icon and font sprites. The art is a placeholder: every frame has the
 * sprite's size and draws as an empty outlined rectangle. Text is drawn with the MIDP system font.
 */
public class Sprite {
	static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final int[] PALETTES = { 0xFFFFFF, 0xFFD040, 0x80E0FF };
	private static int lastTextWidth;

	int frameCount;
	int width;
	int height;
	/** Animations: each holds a list of frame ids. */
	int[][] animations;
	int palette;

	Sprite(int frameCount, int width, int height) {
		this.frameCount = frameCount;
		this.width = width;
		this.height = height;
		animations = new int[][] { { 0 } };
	}

	/** Draws a frame centred on x,y (placeholder: an outlined rectangle of the frame size). */
	void draw(Graphics g, int frame, int x, int y, int flags) {
		g.setColor(PALETTES[palette]);
		g.drawRect(x - width / 2, y - height / 2, width - 1, height - 1);
	}

	void setPalette(int p) {
		palette = p;
	}

	// ---- text ----

	static int lastWidth() {
		return lastTextWidth;
	}

	void drawText(int font, Graphics g, String s, int x, int y, int anchor) {
		drawText(g, s, x, y, anchor);
	}

	/** Draws a string; anchor bits as in Graphics (1 hcenter, 2 vcenter, 4 left, 8 right, 16 top, 32 bottom). */
	void drawText(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		lastTextWidth = FONT.stringWidth(s);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= lastTextWidth / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= lastTextWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= FONT.getHeight() / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= FONT.getHeight();
		}
		g.setFont(FONT);
		g.setColor(PALETTES[palette]);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Breaks s into lines no wider than width; [0] is the line count, then start and end of each line. */
	short[] wrapText(String s, int width, boolean unused) {
		short[] out = new short[1 + 2 * (s.length() + 1)];
		int count = 0;
		int start = 0;
		int len = s.length();
		while (start <= len) {
			int end = start;
			int lastSpace = -1;
			while (end < len && s.charAt(end) != '\n') {
				if (s.charAt(end) == ' ') {
					lastSpace = end;
				}
				if (FONT.substringWidth(s, start, end + 1 - start) > width && end > start) {
					if (lastSpace > start) {
						end = lastSpace;
					}
					break;
				}
				end++;
			}
			out[1 + 2 * count] = (short) start;
			out[2 + 2 * count] = (short) end;
			count++;
			if (end >= len) {
				break;
			}
			start = end + 1;
		}
		out[0] = (short) count;
		return out;
	}

	/** Draws count wrapped lines from first on, as one block placed by anchor at x,y. */
	void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
		int n = Math.min(count, lines[0] - first);
		int lh = FONT.getHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= n * lh / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= n * lh;
		}
		int lineAnchor = anchor & ~(Graphics.VCENTER | Graphics.BOTTOM);
		for (int i = 0; i < n; i++) {
			int k = first + i;
			drawText(g, s.substring(lines[1 + 2 * k], lines[2 + 2 * k]), x, y + i * lh, lineAnchor);
		}
	}

	// ---- frame geometry (placeholder frames: one module, no collision rects, centred on x,y) ----

	int getWidth(int frame) {
		return width;
	}

	int getHeight(int frame) {
		return height;
	}

	int getOffsetX(int frame) {
		return -width / 2;
	}

	int getOffsetY(int frame) {
		return -height / 2;
	}

	int getCollisionCount(int frame) {
		return 0;
	}

	void getCollisionRect(int frame, int index, int[] out, int flags) {
		out[0] = -width / 2;
		out[1] = -height / 2;
		out[2] = width;
		out[3] = height;
	}

	/** Writes the two corners of a frame drawn at x,y into out. */
	void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
		out[0] = x - width / 2;
		out[1] = y - height / 2;
		out[2] = out[0] + width;
		out[3] = out[1] + height;
	}

	int getFrameX(int frame, int module) {
		return 0;
	}

	int getFrameY(int frame, int module) {
		return 0;
	}

	int getModule(int frame, int index) {
		return 0;
	}

	/** The type of a module; 5 marks a projectile origin, which placeholder frames do not have. */
	int getModuleType(int module) {
		return 0;
	}

	int getFrameOf(int anim, int index) {
		int[] frames = animations[anim % animations.length];
		return frames[index % frames.length];
	}

	int getFlags(int anim, int index) {
		return 0;
	}
}
