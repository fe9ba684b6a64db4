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
			long left = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 5 ? left : 5);
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	/** One frame: the key of this frame, handler(2), handler(3) when a redraw is due, then the flush. */
	static void step() {
		GameState.currentKey = latchedKey;
		latchedKey = -1;
		runHandler(GameState.screenId, 2);
		GameState.applyScreenSwitch();
		if (GameState.dirty) {
			runHandler(GameState.screenId, 3);
			GameState.dirty = false;
		}
		GameState.currentKey = -1;
		frameCount++;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/** Calls the handler of a screen with state 0 open, 1 close, 2 keys/update, 3 paint. */
	static void runHandler(int screen, int state) {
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
			TriggerRunner.handleInput(state);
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
			Formatter.onState2(state);
			break;
		case 15:
			Formatter.onMenuAction(state);
			break;
		case 16:
			TriggerRunner.handlePediaScreen(state);
			break;
		case 17:
			Formatter.onPanel(state);
			break;
		case 18:
			Formatter.onState(state);
			break;
		case 20:
			GameState.researchScreen(state);
			break;
		case 22:
			GameLogic.runPageUpdate(state);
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

	protected void keyPressed(int kc) {
		latchedKey = mapKey(kc);
	}

	protected void keyRepeated(int kc) {
		keyPressed(kc);
	}

	/** Maps a MIDP key code to the game's codes: 1-4 arrows, 5 fire, 6-15 digits, 16 *, 17 #, 18/19 soft keys. */
	int mapKey(int kc) {
		if (kc >= KEY_NUM0 && kc <= KEY_NUM9) {
			return 6 + kc - KEY_NUM0;
		}
		if (kc == KEY_STAR) {
			return 16;
		}
		if (kc == KEY_POUND) {
			return 17;
		}
		if (kc == -6 || kc == -21) {
			return 18;
		}
		if (kc == -7 || kc == -22) {
			return 19;
		}
		switch (getGameAction(kc)) {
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

	static void beginFrame() {
		Graphics g = GameState.gfx;
		clipStack[clipDepth++] = g.getClipX();
		clipStack[clipDepth++] = g.getClipY();
		clipStack[clipDepth++] = g.getClipWidth();
		clipStack[clipDepth++] = g.getClipHeight();
	}

	static void endFrame() {
		if (clipDepth >= 4) {
			clipDepth -= 4;
			GameState.gfx.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2],
					clipStack[clipDepth + 3]);
		}
	}

	static void resetClip() {
		GameState.gfx.setClip(0, 0, 240, 320);
	}

	// ---- screens ----

	/** Switches screens the way changeScreen does; the flag asks the map to resume a saved game. */
	static void transition(int screen, int fx, boolean resume) {
		GameState.goToScreen(screen, true, true);
	}

	// ---- event flags (8..31), raised by GameState.playSound(n, b) ----

	static int eventFlags;

	static boolean isTaskDone(int n) {
		return (eventFlags & (1 << n)) != 0;
	}

	static void clearTask(int n) {
		eventFlags &= ~(1 << n);
	}

	// ---- status slots ----

	private static final int[] status = new int[8];

	static int getStatus(int i) {
		return status[i];
	}

	static void setCivState(int i, int v) {
		status[i] = v;
	}

	// ---- resources ----

	static InputStream openResource(String name) {
		return GameController.class.getResourceAsStream(name);
	}

	static void loadPack(InputStream in, int index, int mode) {
		// TODO: Menus and screens
	}

	static void loadSprite(int slot) {
		// TODO: Menus and screens
	}

	static void unloadAll() {
		// TODO: Menus and screens
	}

	// ---- game helpers called from the game classes ----

	/** True with pct percent probability. */
	static boolean chance(int pct) {
		return GameState.randomInt(0, 100) < pct;
	}

	/** Centres the map view on the selected unit. */
	static void centerView() {
		GameState.focusOn(GameState.selectedUnit.x, GameState.selectedUnit.y, false);
	}

	/** Recomputes the per-civ totals when the player's turn starts or a player unit is removed. */
	static void commitTurn() {
		// TODO: Turns and AI
	}

	/** The player's end-of-turn processing before the AI civs play. */
	static void finishTurn() {
		// TODO: Turns and AI
	}

	/** Refreshes what depends on the era after an era advance. */
	static void refreshStage() {
		// TODO: Cities and research
	}

	/** Shows panel id of the map screen after the unit panel closes. */
	static void showPanel(int id) {
		// TODO: New game and the map screen
	}
}
