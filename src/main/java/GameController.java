import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: key mapping, the frame loop that runs the current screen handler and shows the
 * back buffer, the clip stack, resource packs, and the event flags that the triggers read.
 */
public class GameController extends Canvas implements Runnable {
	static GameController canvas;
	static volatile boolean running;
	static Image backBuffer;
	/** Game key code latched by keyPressed until the next frame takes it; -1 none. */
	static volatile int latchedKey = -1;
	static int frameCount;
	static final int FRAME_MS = 50;

	GameController() {
		setFullScreenMode(true);
		backBuffer = Image.createImage(240, 320);
		GameState.gfx = backBuffer.getGraphics();
	}

	// ---- frame loop ----

	public void run() {
		running = true;
		GameState.goToScreen(GameState.BOOT_SCREEN, true, true);
		GameState.applyScreenSwitch();
		while (running) {
			long start = System.currentTimeMillis();
			step();
			// Each frame takes FRAME_MS: a 20 ms step sleeps 30 ms. An overrun still sleeps 5 ms,
			// so the loop always yields.
			long left = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 5 ? left : 5);
			} catch (InterruptedException e) {
				// An interrupt ends the loop as destroyApp does.
				running = false;
			}
		}
	}

	/**
	 * One frame: the key of this frame, handler(2), the hint box, tips and triggers, the turn of an AI
	 * civ, handler(3) and the hint box over it when a redraw is due, then the flush.
	 */
	static void step() {
		// The key is taken once per frame. A later press before the frame replaces an earlier one,
		// so only the last counts.
		GameState.currentKey = latchedKey;
		latchedKey = -1;
		runHandler(GameState.screenId, 2);
		// Triggers run after the update, so events raised by this frame's key are seen in the same
		// frame.
		TriggerRunner.updateTriggers();
		GameState.updateTurn();
		// The switch is applied before the paint and sets dirty, so a newly opened screen paints
		// in the frame it opened.
		GameState.applyScreenSwitch();
		if (GameState.dirty) {
			runHandler(GameState.screenId, 3);
			TriggerRunner.paintHint();
			// dirty is cleared after the paint, so a dirty set while painting is lost. Ongoing
			// animations must set it again in handler(2).
			GameState.dirty = false;
		}
		// Nothing outside handler(2) sees this frame's key.
		GameState.currentKey = -1;
		frameCount++;
		canvas.repaint();
	}

	/** Calls the handler of a screen with state 0 open, 1 close, 2 keys/update, 3 paint. */
	static void runHandler(int screen, int state) {
		// Screens without a case, 0 and unknown ids included, ignore every state.
		switch (screen) {
		case GameState.BOOT_SCREEN:
			GameState.bootScreen(state);
			break;
		case 4:
			GameState.mainMenuScreen(state);
			break;
		case 5:
		case 7:
		case 24:
			GameState.setupScreen(state);
			break;
		case 8:
			GameState.mapScreen(state);
			break;
		case 9:
			TriggerRunner.handleOverlayScreen(state);
			break;
		case 10:
			TriggerRunner.handleEraScreen(state);
			break;
		case 11:
			TriggerRunner.handleAboutScreen(state);
			break;
		case 12:
			GameState.dialogScreen(state);
			break;
		case 13:
			GameState.messageScreen(state);
			break;
		case 14:
			Formatter.gameMenuScreen(state);
			break;
		case 15:
			Formatter.optionsScreen(state);
			break;
		case 16:
			TriggerRunner.handlePediaScreen(state);
			break;
		case 17:
			Formatter.cityScreen(state);
			break;
		case 18:
			Formatter.productionScreen(state);
			break;
		case 20:
			GameState.researchScreen(state);
			break;
		case 19:
			GameState.endScreen(state);
			break;
		case 22:
			GameLogic.objectivesScreen(state);
			break;
		case 27:
			GameState.relationsScreen(state);
			break;
		case GameState.PEDIA_INDEX_SCREEN:
			GameState.pediaIndexScreen(state);
			break;
		default:
			break;
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// ---- keys ----

	protected void keyPressed(int keyCode) {
		latchedKey = mapKey(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/** Maps a MIDP key code to the game's codes: 1-4 arrows, 5 fire, 6-15 digits, 16 *, 17 #, 18/19 soft keys. */
	int mapKey(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// '0' maps to 6 and '9' to 15, the codes that exitKeys and cheatKeys use.
			return 6 + keyCode - KEY_NUM0;
		}
		if (keyCode == KEY_STAR) {
			return 16;
		}
		if (keyCode == KEY_POUND) {
			return 17;
		}
		// MIDP defines no constant for the soft keys, so they are matched by raw code, two codes
		// each.
		if (keyCode == -6 || keyCode == -21) {
			return 18;
		}
		if (keyCode == -7 || keyCode == -22) {
			return 19;
		}
		// Digits were handled above. On handsets where 2/4/6/8 also report game actions, this
		// order keeps them from acting as arrows.
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		default:
			return -1;
		}
	}

	// ---- clip stack ----

	private static final int[] clipStack = new int[64];
	private static int clipDepth;

	static void pushClip() {
		Graphics g = GameState.gfx;
		clipStack[clipDepth++] = g.getClipX();
		clipStack[clipDepth++] = g.getClipY();
		clipStack[clipDepth++] = g.getClipWidth();
		clipStack[clipDepth++] = g.getClipHeight();
	}

	static void popClip() {
		// A pop without a matching push is ignored.
		if (clipDepth >= 4) {
			clipDepth -= 4;
			GameState.gfx.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2],
					clipStack[clipDepth + 3]);
		}
	}

	static void resetClip() {
		// The full 240x320 screen, the size of the back buffer.
		GameState.gfx.setClip(0, 0, 240, 320);
	}

	// ---- screens ----

	/** Switches screens the way changeScreen does; the flag asks the map to resume a saved game. */
	static void transition(int screen, int transitionStyle, boolean resume) {
		GameState.goToScreen(screen, true, true);
	}

	// ---- event flags (8..31), raised by GameState.raiseEvent(n, b) ----

	static int eventFlags;

	static boolean isEventRaised(int event) {
		// Java masks int shift counts to five bits, so event 33 would test bit 1. Events must stay
		// in 0..31.
		return (eventFlags & (1 << event)) != 0;
	}

	static void clearEvent(int event) {
		eventFlags &= ~(1 << event);
	}

	// ---- status slots: entries of GameState.settings (record "CIV") ----

	static int getSetting(int index) {
		return GameState.settings[index];
	}

	static void setSetting(int index, int value) {
		// Stored as a signed byte: 200 reads back as -56 from getSetting.
		GameState.settings[index] = (byte) value;
	}

	// ---- resources ----

	static InputStream openResource(String name) {
		return GameController.class.getResourceAsStream(name);
	}

	/**
	 * Records of the last sprite pack: {array (0 sprites, 1 fonts), slot, frames, width, height, offsetX,
	 * offsetY}, or {2, slot, frame, width, height, offsetX, offsetY} for a frame of its own size.
	 */
	static int[][] packRecords;

	/**
	 * Reads a pack. Mode 0 is the level pack ("/3"): level index is built by GameState.loadLevel. Any
	 * other mode is the sprite pack ("/2", mode 4; only section 0 exists): its records are kept and
	 * GameState.spriteSlots gets one slot per record; loadSprite(k) then creates sprite k.
	 * Sprite pack lines: "sprites|fonts slot frames width height [offsetX offsetY]" (offset default: centred),
	 * "frame slot frame width height offsetX offsetY" for a sprites frame of its own size; '#' starts a comment.
	 */
	static void loadPack(InputStream in, int index, int mode) {
		if (mode == 0) {
			GameState.loadLevel(in, index);
			return;
		}
		String[] lines = readLines(in);
		int[][] records = new int[lines.length][];
		int count = 0;
		for (int i = 0; i < lines.length; i++) {
			String[] fields = split(lines[i]);
			// A line with fewer than five fields is skipped, not reported.
			if (fields.length < 5) {
				continue;
			}
			int[] record = new int[7];
			// Any type word other than fonts or frame counts as sprites.
			record[0] = fields[0].equals("fonts") ? 1 : fields[0].equals("frame") ? 2 : 0;
			for (int k = 1; k < 5; k++) {
				record[k] = Integer.parseInt(fields[k]);
			}
			// Offsets are read only when both are given. With six fields the sixth is ignored and
			// the frame is centred, e.g. width 32 gives offsetX -16.
			record[5] = fields.length > 6 ? Integer.parseInt(fields[5]) : -record[3] / 2;
			record[6] = fields.length > 6 ? Integer.parseInt(fields[6]) : -record[4] / 2;
			records[count++] = record;
		}
		packRecords = new int[count][];
		System.arraycopy(records, 0, packRecords, 0, count);
		// There is one slot per record, frame records included. loadSprite then runs in file
		// order, so a frame line must follow the sprites line of its slot.
		GameState.spriteSlots = new int[count];
		int spriteCount = 0;
		int fontCount = 0;
		for (int k = 0; k < count; k++) {
			GameState.spriteSlots[k] = packRecords[k][1];
			if (packRecords[k][0] == 1) {
				// Each array is sized to the highest slot + 1 of its type. Frame records add
				// nothing.
				fontCount = Math.max(fontCount, packRecords[k][1] + 1);
			} else if (packRecords[k][0] == 0) {
				spriteCount = Math.max(spriteCount, packRecords[k][1] + 1);
			}
		}
		// The arrays only grow: a longer array from an earlier pack is kept with its entries.
		if (GameState.sprites == null || GameState.sprites.length < spriteCount) {
			GameState.sprites = new Sprite[spriteCount];
		}
		if (GameState.fonts == null || GameState.fonts.length < fontCount) {
			GameState.fonts = new Sprite[fontCount];
		}
	}

	/** Creates the placeholder sprite of record k of the sprite pack in its array slot (or sizes its frame). */
	static void loadSprite(int k) {
		int[] record = packRecords[k];
		if (record[0] == 2) {
			// A frame record resizes one frame of a sprite that must already exist.
			GameState.sprites[record[1]].setFrame(record[2], record[3], record[4], record[5], record[6]);
			return;
		}
		Sprite sprite = new Sprite(record[2], record[3], record[4]);
		sprite.offsetX = record[5];
		sprite.offsetY = record[6];
		(record[0] == 1 ? GameState.fonts : GameState.sprites)[record[1]] = sprite;
	}

	/** Drops every sprite of the sprite pack (UI sheets and fonts) until it is loaded again. */
	static void unloadAll() {
		if (GameState.sprites != null) {
			for (int i = 0; i < GameState.sprites.length; i++) {
				GameState.sprites[i] = null;
			}
		}
		if (GameState.fonts != null) {
			for (int i = 0; i < GameState.fonts.length; i++) {
				GameState.fonts[i] = null;
			}
		}
	}

	/** The lines of a plain text resource (UTF-8) that are neither empty nor '#' comments; none when in is null. */
	static String[] readLines(InputStream in) {
		java.util.Vector lines = new java.util.Vector();
		if (in != null) {
			try {
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				// read returns -1 at the end of the stream. A 0 also ends the loop.
				while ((n = in.read(buf)) > 0) {
					bytes.write(buf, 0, n);
				}
				in.close();
				// The text is decoded as a whole, so a UTF-8 character split across two buffers
				// stays intact.
				String text = new String(bytes.toByteArray(), "UTF-8");
				int start = 0;
				while (start < text.length()) {
					int end = text.indexOf('\n', start);
					if (end < 0) {
						end = text.length();
					}
					String line = text.substring(start, end);
					// For CRLF files, the '\r' left by splitting at '\n' is dropped.
					if (line.endsWith("\r")) {
						line = line.substring(0, line.length() - 1);
					}
					// A comment must start in the first column, so an indented '#' line is kept. A
					// line of only whitespace counts as empty.
					if (line.trim().length() > 0 && !line.startsWith("#")) {
						lines.addElement(line);
					}
					start = end + 1;
				}
			} catch (java.io.IOException e) {
				// A read error drops the lines read so far, and the caller sees no lines at all.
				lines.removeAllElements();
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/** Splits a line at runs of spaces and tabs. */
	static String[] split(String line) {
		java.util.Vector parts = new java.util.Vector();
		int i = 0;
		int len = line.length();
		while (i < len) {
			// Runs of spaces and tabs count as one separator. An empty or blank line yields no
			// parts.
			while (i < len && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
				i++;
			}
			int start = i;
			while (i < len && line.charAt(i) != ' ' && line.charAt(i) != '\t') {
				i++;
			}
			if (i > start) {
				parts.addElement(line.substring(start, i));
			}
		}
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	// ---- game helpers called from the game classes ----

	/** True with pct percent probability. */
	static boolean chance(int pct) {
		// randomInt(0, 100) yields 0..99, so pct 0 never holds and pct 100 always does.
		return GameState.randomInt(0, 100) < pct;
	}

	/** Centres the map view on the selected unit. */
	static void centerView() {
		GameState.focusOn(GameState.selectedUnit.x, GameState.selectedUnit.y, false);
	}

	/** Recomputes the per-civ totals when the player's turn starts or a player unit is removed. */
	static void recountTotals() {
		for (int k = 0; k < GameState.civOrder.length; k++) {
			if (GameState.civOrder[k] != -1) {
				Formatter.resetCounts(GameState.civOrder[k]);
			}
		}
		// Statistic 23 summed over the player's civ becomes the research rate that the research
		// list divides by.
		GameState.researchRate = GridLogic.sumStatistic(GameState.playerCiv, 23);
		GameState.checkEra();
	}

	/**
	 * The player's end-of-turn processing before the AI civs play: the lists of this turn's events
	 * (attacks, pillages, improvements, products) are emptied and the AI side's research race
	 * (AiScript.tickTimer) advances, taking the first available tech when it has none.
	 */
	static void finishTurn() {
		GameState.attackedUnits.clear();
		GameState.pillagedCells.clear();
		GameState.builtTiles.clear();
		GameState.recentUnits.clear();
		GameState.aiPhase = 0;
		AiScript.tickTimer();
		// This runs only when the race has no target and has not ended. The first researchable id
		// below 37 is taken, and its countdown starts at its cost.
		if (GameState.timerTarget == -1 && GameState.timerState == 0) {
			for (int id = 0; id < GameState.techCosts.length && id < 37; id++) {
				if (Formatter.isResearchable(id, false)) {
					GameState.timerTarget = id;
					GameState.timerCount = GameState.techCosts[id];
					break;
				}
			}
		}
	}

	/** Refreshes what depends on the era after an era advance: the city sprites and the map. */
	static void refreshStage() {
		Formatter.refreshCitySprites();
		GameState.refreshView(true);
	}
}
