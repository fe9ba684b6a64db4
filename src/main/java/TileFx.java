import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation player: plays the frames of one animation of a sprite at a position. Its static
 * part keeps, per view, an off-screen buffer with its map origin and a dirty rectangle.
 */
public class TileFx {
	private Sprite sprite;
	private int animation;
	private int loops;
	private int step;
	private int x;
	private int y;
	private boolean finished;

	void setSprite(Sprite s) {
		sprite = s;
	}

	Sprite getSprite() {
		return sprite;
	}

	/** Starts animation anim; loops -1 repeats forever, n plays it n times. */
	void play(int anim, int loops) {
		animation = anim;
		this.loops = loops;
		step = 0;
		finished = false;
	}

	void advance(int elapsed) {
		if (finished || sprite == null) {
			return;
		}
		int[] frames = sprite.animations[animation % sprite.animations.length];
		if (++step >= frames.length) {
			// Only a positive loop count counts down; 0 or -1 repeats forever. play(a, 2) on 3
			// frames finishes after 6 advances and stays on the last frame.
			if (loops > 0 && --loops == 0) {
				step = frames.length - 1;
				finished = true;
			} else {
				step = 0;
			}
		}
	}

	int getAnimation() {
		return animation;
	}

	int getLoopsLeft() {
		return loops;
	}

	boolean isFinished() {
		return finished;
	}

	int getFrame() {
		return step;
	}

	/** The sprite frame shown at the current step. */
	int currentFrameId() {
		int[] frames = sprite.animations[animation % sprite.animations.length];
		// The modulo keeps step in range if the sprite's animation is shorter than when it was
		// played.
		return frames[step % frames.length];
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void paint() {
		if (sprite != null) {
			sprite.draw(GameState.gfx, currentFrameId(), x, y, 0);
		}
	}

	// ---- views: off-screen buffer, map origin and dirty rectangle per view ----

	private static final Image[] buffers = new Image[2];
	private static final int[][] origin = new int[2][2];
	private static final int[][] dirtyRect = new int[2][4];
	private static final boolean[] isDirty = new boolean[2];

	static Graphics bufferGraphics(int view) {
		if (buffers[view] == null) {
			// Created on first use at the 240x320 screen size; draw shows nothing for a view until
			// then.
			buffers[view] = Image.createImage(240, 320);
		}
		return buffers[view].getGraphics();
	}

	/** Map x of the origin of the view. */
	static int originX(int view) {
		return origin[view][0];
	}

	/** Map y of the origin of the view. */
	static int originY(int view) {
		return origin[view][1];
	}

	static void setOrigin(int view, int mapX, int mapY) {
		origin[view][0] = mapX;
		origin[view][1] = mapY;
	}

	static void clearDirty(int view) {
		isDirty[view] = false;
	}

	/** Adds a rectangle to the dirty area of the view. */
	static void addDirtyRect(int view, int x, int y, int w, int h) {
		int[] rect = dirtyRect[view];
		// The first rectangle after clearDirty replaces the old area instead of joining it.
		if (!isDirty[view]) {
			rect[0] = x;
			rect[1] = y;
			rect[2] = x + w;
			rect[3] = y + h;
			isDirty[view] = true;
			return;
		}
		// Joins into the bounding box: {0,0,10,10} plus 20,5 of size 5x5 gives {0,0,25,10}.
		rect[0] = Math.min(rect[0], x);
		rect[1] = Math.min(rect[1], y);
		rect[2] = Math.max(rect[2], x + w);
		rect[3] = Math.max(rect[3], y + h);
	}

	/** Writes {x0,y0,x1,y1} of the dirty area into out; leaves out unchanged when nothing is dirty. */
	static void getDirtyRect(int view, int[] out) {
		if (isDirty[view]) {
			System.arraycopy(dirtyRect[view], 0, out, 0, 4);
		}
	}

	static void draw(Graphics g, int view) {
		if (buffers[view] != null) {
			g.drawImage(buffers[view], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
