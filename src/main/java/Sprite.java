import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One class for unit, tile, icon and font sprites. The art is a placeholder: every frame has the
 * sprite's size (or its own) and draws as an empty outlined rectangle. Text is drawn with the MIDP
 * system font.
 */
public class Sprite {
	static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final int[] PALETTES = { 0xFFFFFF, 0xFFD040, 0x80E0FF, 0x808080 };
	private static int lastTextWidth;

	int frameCount;
	int width;
	int height;
	/** Animations: each holds a list of frame ids. */
	int[][] animations;
	int palette;
	/** Top-left corner of every frame relative to the point it is drawn at (centred by default). */
	int offsetX;
	int offsetY;
	/** Frames of their own size: [frame] = {width, height, offsetX, offsetY}; null = the sprite's. */
	int[][] frameSizes;

	Sprite(int frameCount, int width, int height) {
		this.frameCount = frameCount;
		this.width = width;
		this.height = height;
		// The default offset centres the frame on the draw point: a 16x10 sprite gets -8,-5 and
		// covers x-8..x+7.
		offsetX = -width / 2;
		offsetY = -height / 2;
		animations = new int[][] { { 0 } };
	}

	/** Draws a frame at x,y (placeholder: an outlined rectangle of the frame size at the frame offset). */
	void draw(Graphics g, int frame, int x, int y, int flags) {
		g.setColor(PALETTES[palette]);
		// drawRect spans width+1 pixels, so the -1 keeps the outline exactly the frame size.
		g.drawRect(x + getOffsetX(frame), y + getOffsetY(frame), getWidth(frame) - 1, getHeight(frame) - 1);
	}

	/** Gives one frame its own size and offset. */
	void setFrame(int frame, int frameWidth, int frameHeight, int frameOffsetX, int frameOffsetY) {
		if (frameSizes == null || frameSizes.length <= frame) {
			// Grows to at least frameCount slots so later frames fit without growing again; copied
			// entries are kept and new slots stay null, which falls back to the sprite's values.
			int[][] grown = new int[Math.max(frame + 1, frameCount)][];
			if (frameSizes != null) {
				System.arraycopy(frameSizes, 0, grown, 0, frameSizes.length);
			}
			frameSizes = grown;
		}
		frameSizes[frame] = new int[] { frameWidth, frameHeight, frameOffsetX, frameOffsetY };
	}

	/** Value field of a frame's own size, or fallback when the frame has none. */
	private int frameValue(int frame, int field, int fallback) {
		// Negative or out-of-range frames, and frames never given a size, use the sprite-wide
		// value.
		return frameSizes != null && frame >= 0 && frame < frameSizes.length && frameSizes[frame] != null
				? frameSizes[frame][field] : fallback;
	}

	void setPalette(int paletteIndex) {
		palette = paletteIndex;
	}

	// ---- text ----

	static int lastWidth() {
		return lastTextWidth;
	}

	/**
	 * The font index is ignored; every text is drawn with FONT.
	 */
	void drawText(int font, Graphics g, String s, int x, int y, int anchor) {
		drawText(g, s, x, y, anchor);
	}

	/**
	 * Draws a string; anchor bits as in Graphics (1 hcenter, 2 vcenter, 4 left, 8 right, 16 top, 32 bottom).
	 * A backslash and a digit in the text switch the palette for the rest of it (hint titles).
	 */
	void drawText(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		if (hasEscape(s)) {
			drawEscaped(g, s, x, y, anchor);
			return;
		}
		// Set before placement so lastWidth() gives the width of the text just drawn.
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
		// x and y are already moved for the anchor, so the string is drawn from its top-left.
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** drawText for a text with palette escapes: each run is drawn in its palette, the whole placed by anchor. */
	private void drawEscaped(Graphics g, String s, int x, int y, int anchor) {
		StringBuffer plain = new StringBuffer();
		// Escape pairs are dropped so the anchor is placed by the width of visible text only:
		// "A\1B" is placed as "AB".
		for (int i = 0; i < s.length(); i++) {
			if (isEscape(s, i)) {
				i++;
			} else {
				plain.append(s.charAt(i));
			}
		}
		int left = x;
		if ((anchor & Graphics.HCENTER) != 0) {
			left -= FONT.stringWidth(plain.toString()) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			left -= FONT.stringWidth(plain.toString());
		}
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || isEscape(s, i)) {
				if (i > start) {
					// Runs hold no escape, so this recursion takes the plain path; each run is
					// left-anchored while vertical bits are kept.
					drawText(g, s.substring(start, i), left, y, (anchor & ~(Graphics.HCENTER | Graphics.RIGHT)) | Graphics.LEFT);
					// Uses the width the recursive call just stored.
					left += lastTextWidth;
				}
				if (i < s.length()) {
					// The palette change stays on the sprite after this call; digits wrap by 4, so
					// "\5" selects palette 1.
					palette = (s.charAt(i + 1) - '0') % PALETTES.length;
				}
				// Skips the backslash and its digit.
				start = i + 2;
				i++;
			}
		}
		// The runs overwrote lastTextWidth; this restores the width of the whole visible text.
		lastTextWidth = FONT.stringWidth(plain.toString());
	}

	private static boolean hasEscape(String s) {
		for (int i = s.indexOf('\\'); i >= 0; i = s.indexOf('\\', i + 1)) {
			if (isEscape(s, i)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isEscape(String s, int i) {
		// A backslash at the end, or before a non-digit, is ordinary text.
		return s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
	}

	/** Breaks s into lines no wider than width; [0] is the line count, then start and end of each line. */
	short[] wrapText(String s, int width, boolean unused) {
		short[] out = new short[1 + 2 * (s.length() + 1)];
		int count = 0;
		int start = 0;
		int len = s.length();
		// start may equal len, so a text ending in a newline gets a final empty line.
		while (start <= len) {
			int end = start;
			int lastSpace = -1;
			while (end < len && s.charAt(end) != '\n') {
				if (s.charAt(end) == ' ') {
					lastSpace = end;
				}
				// end > start keeps at least one char per line even when a single char is wider
				// than width.
				if (FONT.substringWidth(s, start, end + 1 - start) > width && end > start) {
					if (lastSpace > start) {
						// Breaks at the last space; the next line starts after it, so the space is
						// not drawn.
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
		// Clips count to the lines left from first on.
		int lineCount = Math.min(count, lines[0] - first);
		int lineHeight = FONT.getHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineCount * lineHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineCount * lineHeight;
		}
		// The block is already placed vertically, so each line is drawn from the top.
		int lineAnchor = anchor & ~(Graphics.VCENTER | Graphics.BOTTOM);
		for (int i = 0; i < lineCount; i++) {
			int line = first + i;
			drawText(g, s.substring(lines[1 + 2 * line], lines[2 + 2 * line]), x, y + i * lineHeight, lineAnchor);
		}
	}

	// ---- frame geometry (placeholder frames: one module, no collision rects, placed at the sprite offset) ----

	int getWidth(int frame) {
		return frameValue(frame, 0, width);
	}

	int getHeight(int frame) {
		return frameValue(frame, 1, height);
	}

	int getOffsetX(int frame) {
		return frameValue(frame, 2, offsetX);
	}

	int getOffsetY(int frame) {
		return frameValue(frame, 3, offsetY);
	}

	int getCollisionCount(int frame) {
		return 0;
	}

	void getCollisionRect(int frame, int index, int[] out, int flags) {
		out[0] = getOffsetX(frame);
		out[1] = getOffsetY(frame);
		out[2] = getWidth(frame);
		out[3] = getHeight(frame);
	}

	/** Writes the two corners of a frame drawn at x,y into out. */
	void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
		out[0] = x + getOffsetX(frame);
		out[1] = y + getOffsetY(frame);
		// The second corner is exclusive: a 16x10 frame at offset -8,-5 drawn at 0,0 gives
		// {-8,-5,8,5}.
		out[2] = out[0] + getWidth(frame);
		out[3] = out[1] + getHeight(frame);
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
		// anim and index wrap, so any non-negative value picks a frame.
		int[] frames = animations[anim % animations.length];
		return frames[index % frames.length];
	}

	int getFlags(int anim, int index) {
		return 0;
	}
}
