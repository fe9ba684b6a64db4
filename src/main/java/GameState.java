import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameState {
	// ---- screens and frame loop ----

	static int screenId;
	static int previousScreen;
	static int pendingScreen; // requested screen; equals screenId when no switch is pending
	static boolean switchPending;
	static int returnScreen; // screen that dialog/message 21 returns to
	static int lastScreen; // where the in-game menu resumes, 0 = none
	static int defaultTransition; // transition style for changeScreen
	static boolean dirty; // the screen needs a redraw; the loop clears it after paint
	static boolean runFrameTiming; // frame limiter on
	static long[] timers = new long[2]; // countdowns in ms, <= 0 expired; [1] = camera tween
	static int pendingAction; // action for screen 19
	static boolean inGame; // a game is in progress
	static boolean menuFromObjectives; // the in-game menu was opened from the objectives: menu B/D, resume to 22

	/** Requests a switch to screen id (0 = back to the previous screen); the loop applies it after the update. */
	static void goToScreen(int id, boolean resetInput, boolean resetSound) {
		// Only the last request of a frame is applied. A 0 resolves now, against the screen before
		// the current one.
		pendingScreen = id == 0 ? previousScreen : id;
		switchPending = true;
	}

	/** Applies a requested switch: the old handler closes, then the new one opens. */
	static void applyScreenSwitch() {
		// A close or open handler may request another switch. The loop applies it at once, so only
		// the final screen opens for paint.
		while (switchPending) {
			switchPending = false;
			int old = screenId;
			// previousScreen is the screen being left, which is where goToScreen(0) returns.
			previousScreen = old;
			screenId = pendingScreen;
			// The old screen closes before the new one opens, so the open sees whatever state the
			// close left.
			GameController.runHandler(old, 1);
			markCount = 0; // a mark (SaveStore.markItem) belongs to the screen that set it
			GameController.runHandler(screenId, 0);
			dirty = true;
		}
	}

	static void changeScreen(int id, int transition) {
		GameController.transition(id, transition, false);
	}

	/** Remembers the screen to return to before a menu or panel opens. */
	static void queueScreen(int screen) {
		returnScreen = screen;
	}

	static void exitApp() {
		GameController.running = false;
		stopSound(false);
		GameMidlet.instance.notifyDestroyed();
	}

	// ---- input ----

	static int currentKey = -1; // game key of this frame, -1 none
	static int confirmKey = 18; // key codes that TriggerRunner.handleDialogResult compares with
	static int cancelKey = 19;
	static boolean debugKeysOn = true; // the debug key sequences are matched
	static int[] exitKeys = { 15, 6, 15, 6 }; // 9 0 9 0 on the map: give the level up (screen 19)
	static int[] cheatKeys = { 16, 15, 16, 15 }; // * 9 * 9 in the in-game menu: gold 10000 and the level won
	static int keyIndex; // progress in exitKeys / cheatKeys (one shared counter)

	/** The game key of this frame, -1 none; reading does not consume it. */
	static int pollInput() {
		// Reading does not consume the key: every read in the frame, by any handler, sees the same
		// key.
		return currentKey;
	}

	static int lastKey() {
		return currentKey;
	}

	static boolean isKeyDown(int k) {
		return currentKey == k;
	}

	// ---- graphics and back buffer ----

	static Graphics gfx;
	static Sprite[] sprites; // UI sprite sheets
	static int[] spriteSlots; // sprite slots loaded after pack "/2" (only the length is read)
	static boolean fxActive; // effects on/off
	static int[] scratchBounds = new int[4];
	static byte[] slotX; // tile-FX slots, all of one length
	static byte[] slotY;
	static byte[] slotLevel;
	static boolean[] slotFlag;
	static boolean[] slotActive;
	static TileFx[] slotFx;
	static int[][] palettes = new int[9][]; // row 8 is saved (not for slot 3)
	static int[] activePalette;
	static int paletteIndex;

	static void setColor(int c) {
		gfx.setColor(c);
	}

	static void fillRect(int x, int y, int w, int h) {
		gfx.fillRect(x, y, w, h);
	}

	static void setClip(int x, int y, int w, int h) {
		gfx.setClip(x, y, w, h);
	}

	/** Clears a strip of the back buffer. */
	static void clearRect(int x, int y, int w, int h) {
		gfx.setColor(0);
		gfx.fillRect(x, y, w, h);
	}

	/** Ends the city-panel drawing. */
	static void endDraw() {
		GameController.resetClip();
	}

	/** Ends a panel paint: the clip is the full screen again. */
	static void flushGfx(Graphics g, boolean flag) {
		g.setClip(0, 0, 240, 320);
	}

	/** Re-applies palette number palette and redraws. */
	static void invalidate(int palette) {
		paletteIndex = palette;
		dirty = true;
	}

	/** Reports an unsupported tile-FX level; this build keeps no error log, so the effect is just not shown. */
	static void reportError(int code) {
	}

	// ---- layouts and items (layout registers) ----

	static int itemX; // item x
	static int itemY; // item y
	static int itemWidth; // item width
	static int itemHeight; // item height
	static boolean itemVisible; // item visible
	static int itemFrame; // item frame
	static int itemSheet; // item sprite sheet (index into sprites)
	static int itemDirection; // item direction/transform (0/2/4/6/8)
	static int itemKind; // item kind: 1 plain rect, 12 sprite frame
	static int itemFlag; // item's linked flag, -1 none
	static int selectionDepth; // < 0 none
	static int itemColor; // arc item
	static int arcStart;
	static int arcSweep;
	static boolean arcMode;
	static int[] rectBuffer = new int[4];
	static int markCount; // single-mark bookkeeping of SaveStore.markItem / releaseMark
	static int markedLayout = -1;
	static int markedItem;
	static int lastMarkedLayout;
	static int lastMarkedItem;
	static boolean markActive;
	static boolean markHidden;
	static int[] layerStates; // per layout entry: low 16 bits state 0..8, high 16 bits flags (not Unit.unitStates)
	static int[][] stateTable; // saved entry words, rows of layerStates.length
	static boolean[] flagsSet; // per-entry special flag
	static int activeStateMask;

	static final int LAYOUT_COUNT = 40; // layout ids 0..39
	/** Item fields: kind, x, y, width, height, sheet, frame, text id, colour, anchor, palette, visible, ... */
	static final int I_KIND = 0, I_X = 1, I_Y = 2, I_W = 3, I_H = 4, I_SHEET = 5, I_FRAME = 6, I_TEXT = 7,
			I_COLOR = 8, I_ANCHOR = 9, I_PALETTE = 10, I_VISIBLE = 11, I_CHECKED = 12, I_GREY = 13, I_FLAG = 14,
			I_DEPTH = 15, I_DIR = 16, I_LINES = 17, I_FIRST = 18, I_COUNT = 19, I_ARCSTART = 20, I_ARCSWEEP = 21,
			I_ARCMODE = 22, I_HILITE = 23, I_FIELDS = 24;
	/** Keys of the layout resource, one per item field in field order (c is hexadecimal). */
	static final String ITEM_KEYS = "k x y w h s f t c a p v n g lk sd d l o i as aw am hp";
	static int[][][] layoutItems; // [layout][item] fields, null = no such item
	static int[][] layoutOrder; // [layout] item ids in drawing order (the order of the resource lines)
	static String[][] itemTexts; // [layout][item] text set by setText; null = the item's text id
	static int[] layoutShift; // vertical shift of a whole layout (setLayoutShift)
	static boolean[] layerFlags; // layer flag A: the layer stays hidden while a text box covers it

	/**
	 * Loads the layout resource "/1": one item a line, "layout item kind x y w h key=value..." with the
	 * keys of ITEM_KEYS; x, y is the top-left corner (the draw point for kind 12).
	 */
	static void loadLayouts() {
		layoutItems = new int[LAYOUT_COUNT][][];
		layoutOrder = new int[LAYOUT_COUNT][0];
		itemTexts = new String[LAYOUT_COUNT][];
		layoutShift = new int[LAYOUT_COUNT];
		layerFlags = new boolean[LAYOUT_COUNT];
		// Layer states and flags survive a reload of the layouts. Only the item tables are
		// rebuilt.
		if (layerStates == null) {
			layerStates = new int[LAYOUT_COUNT];
		}
		if (flagsSet == null) {
			flagsSet = new boolean[LAYOUT_COUNT];
		}
		String[] lines = GameController.readLines(GameController.openResource("/1"));
		String[] keys = GameController.split(ITEM_KEYS);
		for (int n = 0; n < lines.length; n++) {
			String[] tokens = GameController.split(lines[n]);
			int layout = Integer.parseInt(tokens[0]);
			int id = Integer.parseInt(tokens[1]);
			int[] item = new int[I_FIELDS];
			// Defaults: no text, no fill colour, centred anchor, visible, no linked flag and no
			// selection depth.
			item[I_TEXT] = -1;
			item[I_COLOR] = -1;
			item[I_ANCHOR] = Graphics.HCENTER | Graphics.VCENTER;
			item[I_VISIBLE] = 1;
			item[I_FLAG] = -1;
			item[I_DEPTH] = -1;
			item[I_HILITE] = -1;
			// The five fields after layout and item are positional (kind x y w h). Missing ones
			// stay 0.
			for (int k = 0; k < 5 && k + 2 < tokens.length; k++) {
				item[k] = Integer.parseInt(tokens[k + 2]);
			}
			// Tokens from the eighth on are key=value. Each must contain '=', or substring throws.
			for (int k = 7; k < tokens.length; k++) {
				int eq = tokens[k].indexOf('=');
				String key = tokens[k].substring(0, eq);
				// The search starts at s (field 5), so kind, position and size can only be given
				// positionally.
				for (int j = 5; j < keys.length; j++) {
					if (keys[j].equals(key)) {
						String v = tokens[k].substring(eq + 1);
						// Colours are parsed through long so an eight-digit value fits: FF102030
						// becomes a negative int.
						item[j] = j == I_COLOR ? (int) Long.parseLong(v, 16) : Integer.parseInt(v);
					}
				}
			}
			// A text item without a line count fills its height, never less than 1 line. For
			// example, 40 px with a 12 px font gives 3 lines.
			if (item[I_LINES] <= 0) {
				item[I_LINES] = Math.max(1, item[I_H] / Sprite.FONT.getHeight());
			}
			int[][] items = layoutItems[layout];
			// Item arrays grow to the highest id + 1, with itemTexts kept the same length. Ids in
			// between stay null.
			if (items == null || items.length <= id) {
				int[][] grown = new int[id + 1][];
				String[] texts = new String[id + 1];
				if (items != null) {
					System.arraycopy(items, 0, grown, 0, items.length);
					System.arraycopy(itemTexts[layout], 0, texts, 0, items.length);
				}
				layoutItems[layout] = items = grown;
				itemTexts[layout] = texts;
			}
			// Only a new id joins the drawing order. A later line for the same id replaces its
			// fields but keeps its first place.
			if (items[id] == null) {
				int[] order = new int[layoutOrder[layout].length + 1];
				System.arraycopy(layoutOrder[layout], 0, order, 0, order.length - 1);
				order[order.length - 1] = id;
				layoutOrder[layout] = order;
			}
			items[id] = item;
		}
	}

	/** The fields of an item, null when the layout has no such item. */
	static int[] item(int layout, int item) {
		if (layoutItems == null || layout < 0 || layout >= LAYOUT_COUNT || layoutItems[layout] == null || item < 0
				|| item >= layoutItems[layout].length) {
			return null;
		}
		return layoutItems[layout][item];
	}

	/** Loads the registers of a layout item (all zero when the item does not exist). */
	static void loadItem(int layout, int item) {
		int[] it = item(layout, item);
		// A missing item loads zero registers, with flag and depth -1 for none.
		if (it == null) {
			it = new int[I_FIELDS];
			it[I_FLAG] = -1;
			it[I_DEPTH] = -1;
		}
		itemKind = it[I_KIND];
		itemX = it[I_X];
		itemY = it[I_Y];
		itemWidth = it[I_W];
		itemHeight = it[I_H];
		itemSheet = it[I_SHEET];
		itemFrame = it[I_FRAME];
		itemColor = it[I_COLOR];
		itemVisible = it[I_VISIBLE] != 0;
		itemFlag = it[I_FLAG];
		selectionDepth = it[I_DEPTH];
		itemDirection = it[I_DIR];
		linesPerPage = it[I_LINES];
		firstLine = it[I_FIRST];
		lineCount = it[I_COUNT];
		arcStart = it[I_ARCSTART];
		arcSweep = it[I_ARCSWEEP];
		arcMode = it[I_ARCMODE] != 0;
	}

	/** Writes the registers back to the item. */
	static void storeItem(int layout, int item) {
		// Text id, anchor, palette, checked, grey and highlight are not registers, so they keep
		// their values.
		int[] it = item(layout, item);
		if (it == null) {
			return;
		}
		it[I_KIND] = itemKind;
		it[I_X] = itemX;
		it[I_Y] = itemY;
		it[I_W] = itemWidth;
		it[I_H] = itemHeight;
		it[I_SHEET] = itemSheet;
		it[I_FRAME] = itemFrame;
		it[I_COLOR] = itemColor;
		it[I_VISIBLE] = itemVisible ? 1 : 0;
		it[I_FLAG] = itemFlag;
		it[I_DEPTH] = selectionDepth;
		it[I_DIR] = itemDirection;
		it[I_LINES] = linesPerPage;
		it[I_FIRST] = firstLine;
		it[I_COUNT] = lineCount;
		it[I_ARCSTART] = arcStart;
		it[I_ARCSWEEP] = arcSweep;
		it[I_ARCMODE] = arcMode ? 1 : 0;
		dirty = true;
	}

	/**
	 * Draws the visible items of a layout in drawing order, moved by dx, dy and the layout's shift; a layer
	 * hidden by setPageFlag is not drawn. Kinds: 1 filled rectangle, 3 filled arc, 12 sprite frame
	 * (frame + the checked value); then the item's text, wrapped to its width and paged by its first
	 * line and line count.
	 */
	static void drawPanel(Graphics g, int layout, int dx, int dy) {
		// Layer flag A hides the whole layout. Visibility is checked per item below.
		if (layoutItems == null || layout < 0 || layout >= LAYOUT_COUNT || layoutItems[layout] == null
				|| layerFlags[layout]) {
			return;
		}
		int[][] items = layoutItems[layout];
		int[] order = layoutOrder[layout];
		dy += layoutShift[layout];
		for (int n = 0; n < order.length; n++) {
			int itemId = order[n];
			int[] it = items[itemId];
			if (it[I_VISIBLE] == 0) {
				continue;
			}
			int x = it[I_X] + dx;
			int y = it[I_Y] + dy;
			int w = it[I_W];
			int h = it[I_H];
			switch (it[I_KIND]) {
			case 1:
				if (it[I_COLOR] != -1) {
					g.setColor(it[I_COLOR]);
					g.fillRect(x, y, w, h);
				}
				// A checked rectangle gets an outline inside its own size.
				if (it[I_CHECKED] != 0) {
					g.setColor(Sprite.PALETTES[1]);
					g.drawRect(x, y, w - 1, h - 1);
				}
				break;
			case 3:
				g.setColor(it[I_COLOR]);
				g.fillArc(x, y, w, h, it[I_ARCSTART], it[I_ARCSWEEP]);
				break;
			case 12:
				if (sprites != null && it[I_SHEET] < sprites.length && sprites[it[I_SHEET]] != null) {
					Sprite sheet = sprites[it[I_SHEET]];
					// The highlight palette is used only while the item is checked and only when
					// the item gives one (>= 0).
					sheet.setPalette(it[I_CHECKED] != 0 && it[I_HILITE] >= 0 ? it[I_HILITE] : 0);
					// Checked is a frame offset: frame 4 with checked 1 draws frame 5.
					sheet.draw(g, it[I_FRAME] + it[I_CHECKED], x, y, 0);
					// Sheets are shared, so the palette goes back to 0 after each item.
					sheet.setPalette(0);
				}
				break;
			default:
				break;
			}
			// A string set by setText wins over the item's text id.
			String text = itemTexts[layout][itemId];
			if (text == null && it[I_TEXT] >= 0) {
				text = getText(it[I_TEXT]);
			}
			if (text == null || fonts == null || fonts[0] == null) {
				continue;
			}
			int anchor = it[I_ANCHOR];
			Sprite font = fonts[0];
			// Greyed text always uses palette 3, whatever the item's palette.
			font.setPalette(it[I_GREY] != 0 ? 3 : it[I_PALETTE]);
			// Only non-sprite items with a width wrap. The anchor then picks the point in the box,
			// e.g. HCENTER gives x + w / 2.
			if (w > 0 && it[I_KIND] != 12) {
				int tx = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
				int ty = (anchor & Graphics.VCENTER) != 0 ? y + h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y + h : y;
				short[] lines = font.wrapText(text, w, false);
				// lines[0] is the line count of the wrap. An item count of 0 shows every line.
				font.drawWrapped(g, text, lines, tx, ty, it[I_FIRST], it[I_COUNT] > 0 ? it[I_COUNT] : lines[0], anchor);
			} else {
				font.drawText(g, text, x, y, anchor);
			}
			font.setPalette(0);
		}
	}

	/** After pushClip, clips to the item's rectangle. */
	static void clipToItem(int layout, int item) {
		loadItem(layout, item);
		// clipRect intersects with the current clip, so callers bracket this with pushClip and
		// popClip.
		gfx.clipRect(itemX, itemY + layoutShift[layout], itemWidth, itemHeight);
	}

	static void setVisible(int layout, int item, boolean visible) {
		setField(layout, item, I_VISIBLE, visible ? 1 : 0);
	}

	static void setText(int layout, int item, String text) {
		if (item(layout, item) != null) {
			itemTexts[layout][item] = text;
			dirty = true;
		}
	}

	/** Sets the item's text id; the text id is shown once no text string is set. */
	static void setItemTextId(int layout, int item, int textId) {
		// The string is cleared first, since a set string would hide the id.
		setText(layout, item, null);
		setField(layout, item, I_TEXT, textId);
	}

	static void setItemFrame(int layout, int item, int frame) {
		setField(layout, item, I_FRAME, frame);
	}

	static void setItemX(int layout, int item, int x) {
		setField(layout, item, I_X, x);
	}

	static void setItemY(int layout, int item, int y) {
		setField(layout, item, I_Y, y);
	}

	/** Shifts a layout down by shift pixels (not cumulative). */
	static void setLayoutShift(int layout, int shift) {
		layoutShift[layout] = shift;
		dirty = true;
	}

	/** Sets the item's int state: added to a sprite item's frame (1 = highlighted row, or an index or page). */
	static void setChecked(int layout, int item, int value) {
		setField(layout, item, I_CHECKED, value);
	}

	/** Greys the item's text out (0/1). */
	static void setGreyed(int layout, int item, int value) {
		setField(layout, item, I_GREY, value);
	}

	static void setItemEnabled(int layout, int item, boolean enabled) {
		setField(layout, item, I_GREY, enabled ? 0 : 1);
	}

	/** Stores one field of an item; items that do not exist are ignored. */
	static void setField(int layout, int item, int field, int value) {
		int[] it = item(layout, item);
		if (it != null) {
			it[field] = value;
			dirty = true;
		}
	}

	/** Layer flag B: the layer is active (state 2) or off (state 0). */
	static void setEnabled(int layer, boolean on) {
		GameLogic.setState(layer, on ? 2 : 0);
	}

	/** Layer state (GameLogic.setState), 2 = shown/active; showing a layer ends its setPageFlag hiding. */
	static void setPanelState(int layer, int state) {
		GameLogic.setState(layer, state);
		// Only state 2 ends the setPageFlag hiding. Other states leave layerFlags as they are.
		if (state == 2) {
			layerFlags[layer] = false;
		}
		dirty = true;
	}

	/** Layer flag A: while set, drawPanel leaves the layer out (a text box covers it). */
	static void setPageFlag(int layer, boolean on) {
		layerFlags[layer] = on;
		dirty = true;
	}

	/** Marks a layout for redraw. */
	static void refreshPage(int layout) {
		dirty = true;
	}

	/** Shows the item and its layer (the pager of the item's text was set up by the caller). */
	static void showLayer(int layout, int item) {
		setVisible(layout, item, true);
		setPanelState(layout, 2);
	}

	/** Number of items of a layout (the highest item id + 1). */
	static int countEntries(int layout) {
		// The count includes ids with no item, so loops over it must allow item() to return null.
		int[][] items = layoutItems == null ? null : layoutItems[layout];
		return items == null ? 0 : items.length;
	}

	/** Sets or clears the item's linked flag: flagsSet of the layer in itemFlag. */
	static void setFlag(int layout, int item, boolean on) {
		int[] it = item(layout, item);
		// A negative or out-of-range linked flag is ignored.
		if (it != null && it[I_FLAG] >= 0 && it[I_FLAG] < flagsSet.length) {
			flagsSet[it[I_FLAG]] = on;
			dirty = true;
		}
	}

	/** Redraws a layout after the selection depth of one of its items changed. */
	static void refreshSelectionDepth(int layout) {
		dirty = true;
	}

	/** Called after SaveStore changes the item registers: stores them in the item. */
	static void storeEditedItem(int layout, int item) {
		storeItem(layout, item);
	}

	static void updateMarker(int layout, int item) {
		dirty = true;
	}

	/** A layer whose state becomes 0 or 8 is back at rest: it is no longer hidden by setPageFlag. */
	static void resetSlot(int entry) {
		layerFlags[entry] = false;
	}

	// ---- text and fonts ----

	static Sprite[] fonts; // [0] = main font
	static StringBuffer textBuf = new StringBuffer(); // shared buffer of Formatter.formatMessage
	static String soundLabel; // label of the sound option
	static int textPage = -1; // text pager: current page, -1 closed
	static int textPageCount; // text pager: page count
	static int linesPerPage; // text pager: lines per page
	static int firstLine; // text pager: first line
	static int lineCount; // text pager: line count

	static java.util.Hashtable texts; // text id (Integer) -> String, filled by loadTexts

	/** Text by id, null when missing. */
	static String getText(int id) {
		return texts == null ? null : (String) texts.get(new Integer(id));
	}

	static String buildText(int id, String[] args) {
		return Formatter.formatMessage(getText(id), args);
	}

	static String buildText(int id, String arg) {
		return Formatter.formatMessage(getText(id), arg);
	}

	static String lookupLabel(int textId, int argId) {
		return Formatter.formatMessage(getText(textId), getText(argId));
	}

	/** Loads the text pack: one text a line, "id text" ("\\n" in a text is a line break). */
	static void loadTexts(String resource) throws Exception {
		String[] lines = GameController.readLines(GameController.openResource(resource));
		// A missing resource reads as no lines, so it fails here too.
		if (lines.length == 0) {
			throw new java.io.IOException("no texts in " + resource);
		}
		java.util.Hashtable table = new java.util.Hashtable();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int space = line.indexOf(' ');
			// A line without a space is an id with an empty text.
			String text = space < 0 ? "" : line.substring(space + 1);
			StringBuffer buf = new StringBuffer();
			for (int k = 0; k < text.length(); k++) {
				// Only backslash-n is an escape. Any other backslash is kept as written.
				if (text.charAt(k) == '\\' && k + 1 < text.length() && text.charAt(k + 1) == 'n') {
					buf.append('\n');
					k++;
				} else {
					buf.append(text.charAt(k));
				}
			}
			// A repeated id replaces the earlier text.
			table.put(new Integer(Integer.parseInt(space < 0 ? line : line.substring(0, space))), buf.toString());
		}
		// The table is swapped in only after every line parsed, so a bad line keeps the previous
		// texts.
		texts = table;
	}

	/** Text id of a unit or building name. */
	static int idOf(Unit unit) {
		return AiScript.getNameTextId(unit.kind, unit.get(4));
	}

	// ---- dialogs and messages ----

	static int openDialogId; // id of the open dialog
	static int dialogArg; // arg of the open dialog
	static Object dialogData; // data of the open dialog
	static int pendingDialog = -1; // deferred dialog, -1 none
	static int pendingDialogArg;
	static Object pendingDialogData;
	static int nextDialog = -1; // dialog chained after dialog 21 is cancelled, -1 none
	static Object nextDialogData;
	static int pendingCiv; // civ of dialogs 21/22
	static Unit pendingUnit; // dialog 19: captured city; dialog 21: unit
	static Unit pendingCaptor; // dialog 19: captor
	static Cell pendingCell; // cell of the move/strike that dialog 21 confirms
	static boolean confirmCapture = true; // ask with dialog 19 before the player captures a city (capture or raze)
	static int iconIndex; // diplomacy dialog decoration
	static int iconFrame;
	static int rewardAmount; // tribute of a diplomacy dialog; script commands 19/20 give or ask it
	static int rewardTier;
	static boolean showsTribute;
	static int[][] tributeValues;

	static final int DIALOG_TEXT = 1990; // a dialog n opened without a text shows text DIALOG_TEXT + n
	static String dialogText; // text of the open dialog
	static String messageText; // text of the message box
	static int messageReturn; // screen the message box returns to, 0 = back

	/**
	 * Opens dialog screen 12 for dialog id with arg and data; a String data is the dialog's text,
	 * otherwise it shows text DIALOG_TEXT + id. The dialog returns to the screen it was opened from.
	 */
	static void showDialog(int id, int arg, Object data) {
		openDialogId = id;
		dialogArg = arg;
		dialogData = data;
		dialogText = data instanceof String ? (String) data : getText(DIALOG_TEXT + id);
		// A dialog opened from a dialog keeps the first return screen, so the chain ends where it
		// began.
		if (screenId != 12) {
			returnScreen = screenId;
		}
		goToScreen(12, true, true);
	}

	/** Opens dialog screen 12 with a text id. */
	static void showTextDialog(int id, int arg, int textId) {
		showDialog(id, arg, getText(textId));
	}

	/** Opens dialog id with the given text. */
	static void showConfirm(int id, int arg, String text) {
		showDialog(id, arg, text);
	}

	/** Message screen 13 shows text until a key; then goes to returnTo (0 = back). */
	static void showMessage(String text, int returnTo, boolean flag, boolean flag2, int style, int extra) {
		messageText = text;
		messageReturn = returnTo;
		goToScreen(13, true, true);
	}

	// ---- in-game menu and options ----

	static short[][] activeMenu; // rows {frame, textId}
	static short[][] menuA;
	static short[][] menuB;
	static short[][] menuC;
	static short[][] menuD;
	static int menuSel; // selected row (in-game menu, era menu)
	static int menuTop;
	static int menuOrigin; // 1 = a dialog was opened from the in-game menu
	static int optionsRow = 5; // options row 5..7
	static int mode; // rules mode 1/2 (triggers 41/42); 1 also runs the AI script text pages
	static int gameMode; // 4/5 special/menu mode; 1 selects the campaign save blocks
	static boolean objectivesFromMenu; // objectives opened from the in-game menu
	static boolean tutorialActive; // tutorial gates for leaving the city and production screens
	static boolean returnAllowed;
	static boolean leaveAllowed = true; // false while the tutorial keeps the player on the production list

	/** In-game menu close: the map under it is drawn again in full. */
	static void doUpdate() {
		redrawAll = true;
		dirty = true;
	}

	// ---- research list ----

	static int[] entryIds;
	static int listSlot;
	static int visibleCount;
	static int rowSpacing;
	static int viewHeight;
	static int scrollMin;
	static int scrollOffset;
	static boolean allOpen; // every tech listed
	static int infoPanel = 20; // layout id of the tech info panel (the research list)
	static int labelCount; // next info label slot
	static int refreshFlag; // panel 21 flag
	static final int LABEL_ITEM = 30; // production layout 8: the six info label slots are items 30..35

	/**
	 * Fills the next info label slot (labelCount) of the production screen with "label value";
	 * textId -1 = blank. A marked entry (its resource is missing) is greyed out.
	 */
	static void setLabel(int textId, String value, boolean marked) {
		// Slots are items 30..35 of layout 8. The caller resets labelCount before filling them.
		int item = LABEL_ITEM + labelCount++;
		setText(8, item, textId == -1 ? "" : getText(textId) + " " + value);
		setGreyed(8, item, marked ? 1 : 0);
	}

	// ---- production list ----

	static byte[][] entries; // [n] = {kind, index}
	static int itemCount;
	static int selIndex;
	static int sel0;
	static int sel1;
	static int sel2;
	static int focusGroup;
	static int tabMode;
	static int savedScroll;
	static int group0Size;
	static int group1Size;
	static int group2Size;
	static byte[] groupCounts = new byte[3];
	static int idxA = 2; // groupCounts index of group 2
	static int idxB = 1; // groupCounts index of group 1
	static boolean hasExtra = true; // the extras tab is offered
	static boolean blockingFlag;
	static boolean attachedSelected;

	// ---- city view ----

	static int subMode;
	static int subSel = 1; // the row the city view's fire opens: 1 production, 2 buildings
	static int subCount;
	static int scrollIdx;
	static int visibleRows = 8; // building rows the city view's list box holds
	static int maxScroll;
	static int rowH;
	static int listScrollY; // pixel offset of the building list (not the map camera)
	static Image titleImage;
	static boolean needsRedraw; // Formatter's own flag: repaint the city-view map
	static int viewX; // map position of the city view
	static int viewY;
	static boolean pendingRefresh; // set when the city list opens, cleared at the player's turn start

	/** The city view's building list (item 6,26) has rows below the last one shown. */
	static boolean hasRowsBelow() {
		return scrollIdx < subCount - visibleRows;
	}

	// ---- objectives screen (22) ----

	static int objectiveCount; // number of objectives
	static int selectedIndex;
	static int objectivesPage;
	static int pageTotalCount;
	static int baseSpacing;
	static int rowX;
	static int rowY;
	static int labelScrollX; // marquee offset of the selected label (not the map camera)
	static int textWidth; // width of the last drawn label
	static boolean labelScrolling;
	static boolean softKeyA;
	static boolean softKeyB;
	static boolean showOverlay; // draw layout 32 over the screen
	static boolean renderIntro;
	static boolean canReturn;
	static String selectedLabel;
	static int textVariant;
	static int[] civStats; // two values for text 14348

	// ---- sound ----

	static Player player;
	static int soundId = -1; // id now playing, -1 none
	static InputStream[] soundData; // 32 resettable streams
	static byte[] soundTypes;

	/** Stops and closes the player; soundId = -1. */
	static void stopSound(boolean flag) {
		Player p = player;
		// The field is cleared before stopping, so a failing stop leaves no player behind.
		player = null;
		soundId = -1;
		if (p != null) {
			try {
				p.stop();
			} catch (Throwable e) {
				// a player that cannot stop is closed all the same
			}
			// The player is closed even when stop threw.
			p.close();
		}
	}

	/** MIME type of a sound type code: 0 WAV, 1 MIDI. */
	static String mimeType(int type) {
		return type == 1 ? "audio/midi" : "audio/x-wav";
	}

	/** Plays sound id count times (through TriggerRunner.playSound, which honours settings[82]). */
	static void playEffect(int id, int count) {
		TriggerRunner.playSound(id, count);
	}

	/**
	 * Fills the 32 sound slots with placeholder sounds: each is a silent WAV of 50 ms (8 kHz, 8 bit,
	 * mono) in a resettable stream, sound type 0.
	 */
	static void loadSounds() {
		soundData = new InputStream[32];
		soundTypes = new byte[32];
		// 400 samples at 8000 a second is 50 ms. The file is the 44-byte header plus one byte per
		// sample.
		int samples = 400;
		byte[] wav = new byte[44 + samples];
		int[] header = { 0x46464952, 36 + samples, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001,
				0x61746164, samples };
		for (int i = 0; i < header.length; i++) {
			for (int b = 0; b < 4; b++) {
				// WAV header fields are little-endian, so each int goes out low byte first.
				wav[i * 4 + b] = (byte) (header[i] >> (8 * b));
			}
		}
		for (int i = 44; i < wav.length; i++) {
			// 0x80 is the zero level of unsigned 8-bit PCM, so the data is silence.
			wav[i] = (byte) 0x80;
		}
		for (int id = 0; id < 32; id++) {
			// Each slot gets its own stream over the one array, so their read positions are
			// independent.
			soundData[id] = new java.io.ByteArrayInputStream(wav);
		}
	}

	// ---- settings and system records ----

	static byte[] settings = new byte[84]; // record "CIV": [82] sound 0/1/2, [5] hints off, [2] campaign flag
	static byte[] firstRunFlags = new byte[2]; // record "SYS": [1] overlay seen

	/** Data of the first record of store name, null when missing or empty. */
	static byte[] readStore(String name) {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				if (records.hasNextElement()) {
					data = records.nextRecord();
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Throwable e) {
			return null;
		}
		// An empty first record counts as missing.
		return data == null || data.length == 0 ? null : data;
	}

	/** Writes table as the only record of store name. */
	static void saveStore(String name, byte[] table) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// This overwrites the first record. With none, nextRecordId throws and a record is
				// added instead.
				store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), table, 0, table.length);
			} catch (Throwable e) {
				store.addRecord(table, 0, table.length);
			}
			store.closeRecordStore();
		} catch (Throwable e) {
			// Any store error is dropped, and the table is simply not saved.
			return;
		}
	}

	/**
	 * Start-up: reads record "CIV" into settings and "SYS" into firstRunFlags; a missing record
	 * leaves its table zero. Returns false when there is no "CIV" record yet (the first run).
	 */
	static boolean loadSettings() {
		byte[] data = readStore("CIV");
		// Fresh tables: a shorter record leaves the tail 0, and a longer one is cut to the table's
		// size.
		settings = new byte[84];
		if (data != null) {
			System.arraycopy(data, 0, settings, 0, Math.min(data.length, settings.length));
		}
		byte[] sys = readStore("SYS");
		firstRunFlags = new byte[2];
		if (sys != null) {
			System.arraycopy(sys, 0, firstRunFlags, 0, Math.min(sys.length, firstRunFlags.length));
		}
		return data != null;
	}

	/** A saved game is in the store of slot. */
	static boolean hasSavedGame(int slot) {
		return readStore(SaveStore.storeNameFor(slot)) != null;
	}

	/**
	 * Continue (dialog 7 yes, then the map opens): the save header of saveSlot names the level
	 * (scenario), the level is built from the pack for its templates, tables, scripts and triggers,
	 * then the saved session replaces its map and units. False when the slot holds no save.
	 */
	static boolean resumeGame() {
		resumeRequested = false;
		// The first pass reads only the header, to learn scenario and playerCiv before the level
		// is built.
		if (!SaveStore.loadGame(saveSlot, true)) {
			return false;
		}
		packIndex = scenario;
		chosenCiv = playerCiv; // the level is built for the civ the saved game is played as
		inGame = true;
		// loadLevel restores this flag when it ends, so it still holds for the second loadGame.
		// The map screen's open clears it.
		isLoading = true;
		GameController.loadPack(GameController.openResource("/3"), packIndex, 0);
		// The second pass replaces the freshly built map and units with the saved ones.
		SaveStore.loadGame(saveSlot, false);
		if (cursorCell != null) {
			// The grid was replaced, so the cursor cell is looked up again by position.
			cursorCell = GridLogic.cellAt(cursorCell.x, cursorCell.y);
		}
		for (int k = 0; k < units.size; k++) {
			Unit unit = (Unit) units.items[k];
			// Every saved unit is put on the stack of its cell in the loaded grid. addUnit keeps
			// one entry per unit.
			cellGrid[unit.x][unit.y].addUnit(unit);
			unit.applyAnimation();
		}
		for (int k = 0; k < civOrder.length; k++) {
			if (civOrder[k] != -1) {
				Formatter.resetCounts(civOrder[k]);
			}
		}
		// City states are refreshed after the totals, once every unit stands on its cell.
		refreshCityStates();
		redrawAll();
		return true;
	}

	// ---- game set-up and start ----

	static int saveSlot; // 0..3
	static int chosenLevel;
	static int packIndex; // entry of the level pack "/3"
	static int chosenCiv = -1; // civ page on set-up layout 4: the civ a single game is played as, -1 the level's player
	static boolean skipIntro;
	static boolean resumeRequested;
	static boolean resumeWithBonus;
	static boolean isLoading; // a game is being loaded or built

	/** Resets the game session before a level is built (meaning of the flags unknown). */
	static void resetSession(boolean flag1, boolean flag2) {
		units.clear();
		unitPool.clear();
		selectedUnit = null;
		lastUnit = null;
		hasSelection = false;
		moveState = 0;
		pendingList.clear();
		attackedUnits.clear();
		pillagedCells.clear();
		builtTiles.clear();
		recentUnits.clear();
		cursorCell = null;
		orderMenu = null;
		Unit.infoPanelVisible = false;
		GameController.eventFlags = 0;
		TriggerRunner.closeHints();
	}

	// ---- level pack "/3" (plain text; its header describes the records) ----

	static int levelCount; // levels in the pack
	static short[] levelNames; // name text id per level

	/** Reads the pack header: the level list ("levels") and the in-game menu rows ("menu"). */
	static void readPackHeader(InputStream in) {
		String[] lines = GameController.readLines(in);
		for (int i = 0; i < lines.length; i++) {
			String[] tokens = GameController.split(lines[i]);
			// The header ends at the first level record, and nothing of the levels is read here.
			if (tokens[0].equals("level")) {
				return;
			}
			readHeaderRecord(tokens);
		}
	}

	/** A "levels" or "menu" record of the pack header; false for other records. */
	private static boolean readHeaderRecord(String[] tokens) {
		if (tokens[0].equals("levels")) {
			// The record is "levels n id1 .. idn", with n name text ids.
			levelCount = Integer.parseInt(tokens[1]);
			levelNames = new short[levelCount];
			for (int k = 0; k < levelCount; k++) {
				levelNames[k] = Short.parseShort(tokens[2 + k]);
			}
			return true;
		}
		if (!tokens[0].equals("menu")) {
			return false;
		}
		// The record is "menu X frame text frame text ...". An odd token left at the end is
		// dropped.
		short[][] rows = new short[(tokens.length - 2) / 2][2];
		for (int k = 0; k < rows.length; k++) {
			rows[k][0] = Short.parseShort(tokens[2 + 2 * k]);
			rows[k][1] = Short.parseShort(tokens[3 + 2 * k]);
		}
		char c = tokens[1].charAt(0);
		if (c == 'A') {
			menuA = rows;
		} else if (c == 'B') {
			menuB = rows;
		} else if (c == 'C') {
			menuC = rows;
		} else {
			// Any letter other than A, B or C fills menu D.
			menuD = rows;
		}
		return true;
	}

	/**
	 * Builds level index of the pack: the map from tile templates, the templates (unitPool), the civs,
	 * the starting units on their cells, the tables the rules read, the AI scripts and the triggers.
	 */
	static void loadLevel(InputStream in, int index) {
		String[] lines = GameController.readLines(in);
		// isLoading is cleared while the level's records are built and restored at the end. The
		// level's own cities are therefore created with isLoading false (see the map screen's
		// open).
		boolean loading = isLoading;
		isLoading = false;
		resetSession(false, true);
		Vector triggerList = new Vector();
		int[] legend = new int[128];
		int mapRow = 0;
		boolean inLevel = false;
		for (int i = 0; i < lines.length; i++) {
			String[] tokens = GameController.split(lines[i]);
			String key = tokens[0];
			// Header records are taken wherever they stand in the pack.
			if (readHeaderRecord(tokens)) {
				continue;
			}
			if (key.equals("level")) {
				// Records belong to the last level line. Only level index resets the tables;
				// records of other levels are skipped.
				inLevel = Integer.parseInt(tokens[1]) == index;
				if (inLevel) {
					newLevelTables();
				}
				continue;
			}
			if (!inLevel) {
				continue;
			}
			if (key.equals("size")) {
				width = Integer.parseInt(tokens[1]);
				height = Integer.parseInt(tokens[2]);
				// width counts rows (first index) and height columns, so right is bounded by
				// columns and bottom by rows.
				cellGrid = new Cell[width][height];
				mapLeft = 0;
				mapTop = 0;
				mapRight = height;
				mapBottom = width;
			} else if (key.equals("cell")) {
				tileW = Integer.parseInt(tokens[1]);
				rowHeight = Integer.parseInt(tokens[2]);
			} else if (key.equals("set")) {
				setValue(tokens[1], Integer.parseInt(tokens[2]));
			} else if (key.equals("sprite")) {
				int id = Integer.parseInt(tokens[2]);
				Sprite sprite = new Sprite(1, Integer.parseInt(tokens[3]), Integer.parseInt(tokens[4]));
				if (tokens[1].equals("unit")) {
					unitSprites[id] = sprite;
				} else {
					tileImages[id] = sprite;
				}
			} else if (key.equals("tile")) {
				Cell tile = new Cell();
				tile.tileId = Integer.parseInt(tokens[1]);
				for (int k = 2; k < tokens.length; k++) {
					int eq = tokens[k].indexOf('=');
					tile.setTemplateValue(tokens[k].substring(0, eq), Integer.parseInt(tokens[k].substring(eq + 1)));
				}
				tileTemplates[tile.tileId] = tile;
			} else if (key.equals("legend")) {
				for (int k = 1; k < tokens.length; k++) {
					// A legend entry c=id maps a character of the map rows to a tile id. The
					// character must be below 128.
					legend[tokens[k].charAt(0)] = Integer.parseInt(tokens[k].substring(2));
				}
			} else if (key.equals("map")) {
				// Each map line is one row, in order, with one character per column. Legend and
				// tile records must come first.
				for (int col = 0; col < height; col++) {
					Cell cell = createTile(legend[tokens[1].charAt(col)]);
					cell.x = mapRow;
					cell.y = col;
					cellGrid[mapRow][col] = cell;
				}
				mapRow++;
			} else if (key.equals("template")) {
				Unit template = new Unit(Integer.parseInt(tokens[3]), 0, 0, Integer.parseInt(tokens[1]));
				template.set(4, Integer.parseInt(tokens[2]));
				for (int k = 4; k < tokens.length; k++) {
					int eq = tokens[k].indexOf('=');
					template.set(Integer.parseInt(tokens[k].substring(0, eq)), Integer.parseInt(tokens[k].substring(eq + 1)));
				}
				unitPool.add(template);
			} else if (key.equals("civs")) {
				for (int k = 1; k < tokens.length; k++) {
					TriggerRunner.addCiv(Integer.parseInt(tokens[k]));
				}
			} else if (key.equals("player")) {
				// A civ chosen on the set-up civ page, or a resumed game's civ, overrides the
				// level's player.
				playerCiv = chosenCiv < 0 ? Integer.parseInt(tokens[1]) : chosenCiv;
			} else if (key.equals("site")) {
				// Marked cells are the city sites an AI settler founds on (playUnit).
				cellGrid[Integer.parseInt(tokens[1])][Integer.parseInt(tokens[2])].marked = true;
			} else if (key.equals("place")) {
				int type = Integer.parseInt(tokens[2]);
				int civ = Integer.parseInt(tokens[3]);
				int x = Integer.parseInt(tokens[4]);
				int y = Integer.parseInt(tokens[5]);
				if (Integer.parseInt(tokens[1]) == 0) {
					Unit city = GridLogic.findTemplate(0, 4, type, true);
					city.set(7, SaveStore.findFreeNameId(civ));
					city.set(0, civ);
					city.x = x;
					city.y = y;
					// The civ's first placed city becomes its capital, because it is counted
					// before it is added.
					city.setCapital(GridLogic.countCities(civ) == 0);
					city.initialize(true);
					addUnit(city);
				} else {
					// Other units stand exactly on the given cell, with range 0 and no free-cell
					// search.
					placeUnit(type, civ, x, y, 0, false);
				}
			} else if (key.equals("script")) {
				scriptCode[Integer.parseInt(tokens[1])] = readScript(tokens);
			} else if (key.equals("trigger")) {
				// A 'p' value takes playerCiv as set so far, so the player record must come before
				// the triggers.
				triggerList.addElement(readTrigger(tokens));
			} else if (key.equals("row")) {
				addRow(tokens[1], readInts(tokens, 2));
			} else {
				// Every other key is a typed table record. An unknown name throws in setTable.
				setTable(tokens[0], tokens[1], readInts(tokens, 2));
			}
		}
		triggerData = new short[triggerList.size()][];
		triggerList.copyInto(triggerData);
		// Two passes, first counting and then filling, keep the templates in tile id order.
		int improvements = 0;
		for (int k = 0; k < tileTemplates.length; k++) {
			if (tileTemplates[k] != null && tileTemplates[k].improvementType != -1) {
				improvements++;
			}
		}
		tileCells = new Cell[improvements];
		for (int k = 0, n = 0; k < tileTemplates.length; k++) {
			if (tileTemplates[k] != null && tileTemplates[k].improvementType != -1) {
				tileCells[n++] = tileTemplates[k];
			}
		}
		// Both sides get their researchable marks: true is the player, false the AI side.
		Formatter.markResearchable(true);
		Formatter.markResearchable(false);
		for (int k = 0; k < civOrder.length; k++) {
			if (civOrder[k] != -1) {
				Formatter.resetCounts(civOrder[k]);
			}
		}
		refreshCityStates();
		turnCiv = playerCiv;
		startCiv = playerCiv;
		civCursor = 0;
		// The level's civs must include playerCiv, or this runs past the end of civOrder.
		while (civOrder[civCursor] != playerCiv) {
			civCursor++; // the turn order goes on from the player's civ
		}
		inGame = true;
		for (int k = 0; k < units.size; k++) {
			Unit unit = (Unit) units.items[k];
			if (TriggerRunner.isOwnedByPlayer(unit)) {
				GridLogic.revealArea(unit.x, unit.y, unit.getVisionRange());
				// The camera centres on the first player unit only, since focusOn sets cursorCell.
				if (cursorCell == null) {
					focusOn(unit.x, unit.y, false);
				}
			}
		}
		isLoading = loading;
	}

	/** Allocates the per-level state that the level's records fill or the rules write. */
	private static void newLevelTables() {
		civOrder = new byte[8];
		for (int k = 0; k < civOrder.length; k++) {
			// -1 marks an empty civ slot. The civs record fills the order.
			civOrder[k] = -1;
		}
		civTable = new int[22][];
		for (int k = 0; k < civTable.length; k++) {
			// The default row is {no unique unit, 0 %, 0}. The level's civTable rows replace them
			// in order.
			civTable[k] = new int[] { -1, 0, 0 };
		}
		civTableRows = 0;
		paletteRows = 0;
		tileTemplates = new Cell[32];
		tileImages = new Sprite[32];
		unitSprites = new Sprite[32];
		scriptCode = new byte[22][];
		scriptState = new byte[22][4];
		scriptArgs = new byte[16];
		flagBits = new byte[22];
		levelBytes = new byte[22][8];
		sideState = new int[22];
		advancesOwned = new byte[10];
		unlocked = new boolean[37];
		stateMatrix = new byte[2][37];
		groups = new byte[0][];
		groupIdx = new byte[0];
		counts = new int[22][8];
		unitsLost = new short[22][11];
		pendingSlots = new int[22];
		for (int k = 0; k < pendingSlots.length; k++) {
			pendingSlots[k] = -1;
		}
		populationLost = new short[2];
		shrinkCounts = new int[2];
		objectiveGrid = new short[2][6];
		entryTable = new byte[0][];
		buildOrder = new byte[0][];
		startBuildings = new short[0];
		// trigger flags: actions 10/11 and 38/39 index a unit type (key 3); keys 5 (12/13) and 14 (19/20)
		// have no other user, so they take the size of the unlock ids
		ownedFlags = new boolean[2][11];
		seenFlags = new boolean[2][37];
		enabledFlags = new boolean[37];
		doneFlags = new boolean[11];
		// AI slot rows: condition 57 counts ten per civ; slotLocked is indexed by a byte key of slotKeys
		slots = new int[22][10];
		for (int k = 0; k < slots.length; k++) {
			AiScript.clearSlotRow(k);
		}
		slotKeys = new byte[0];
		slotLocked = new boolean[128];
		// tile-FX slots (trigger action 14), level 0 = free
		slotX = new byte[8];
		slotY = new byte[8];
		slotLevel = new byte[8];
		slotFlag = new boolean[8];
		slotActive = new boolean[8];
		slotFx = new TileFx[8];
		pattern = new int[][] { { 4, 5, -1 }, { 3, -1, 0 }, { 2, 1, -1 }, { -1, 4, 5 }, { 3, -1, 0 }, { -1, 2, 1 } };
		gold = 0;
		era = 0;
		turnsPlayed = 0;
		victorCiv = -1;
		researchTech = -1;
		timerTarget = -1;
		timerState = 0;
		year = 0;
		aiPhase = 0;
		tributeValues = new int[0][];
		kills = 0;
	}

	private static int civTableRows; // rows of civTable given by the level
	private static int paletteRows; // rows of palettes given by the level

	/** A "set name value" record. */
	private static void setValue(String name, int value) {
		// Unknown names are ignored here, unlike table and row records, which throw.
		if (name.equals("gold")) {
			gold = value;
		} else if (name.equals("year")) {
			year = value;
		} else if (name.equals("era")) {
			era = value;
		} else if (name.equals("mode")) {
			mode = value;
		} else if (name.equals("aiLevel")) {
			aiLevel = value;
		} else if (name.equals("startCitySize")) {
			startCitySize = value;
		} else if (name.equals("capitalIncome")) {
			capitalIncome = value;
		} else if (name.equals("baseTrade")) {
			baseTrade = value;
		} else if (name.equals("baseFood")) {
			baseFood = value;
		} else if (name.equals("tip")) {
			pendingTip = value;
		}
	}

	/** An "int|short|byte name values..." record. */
	private static void setTable(String type, String name, int[] v) {
		if (name.equals("growthTable")) {
			growthTable = v;
		} else if (name.equals("borderCosts")) {
			borderCosts = v;
		} else if (name.equals("difficultyRates")) {
			difficultyRates = v;
		} else if (name.equals("rankThresholds")) {
			rankThresholds = v;
		} else if (name.equals("eraDefense")) {
			eraDefense = v;
		} else if (name.equals("sideDefense")) {
			sideDefense = v;
		} else if (name.equals("eraChoices")) {
			eraChoices = v;
		} else if (name.equals("maxValues")) {
			maxValues = v;
		} else if (name.equals("rangeLimits")) {
			rangeLimits = v;
		} else if (name.equals("unitValues")) {
			// The record named unitValues fills techCosts.
			techCosts = v;
		} else if (name.equals("sideState")) {
			// Values are copied into the 22-slot array, so more than 22 values throw.
			System.arraycopy(v, 0, sideState, 0, v.length);
		} else if (name.equals("startBuildings")) {
			startBuildings = new short[v.length];
			for (int k = 0; k < v.length; k++) {
				startBuildings[k] = (short) v[k];
			}
		} else if (name.equals("groupIdx")) {
			groupIdx = toBytes(v);
		} else if (name.equals("unlocked")) {
			// More than 37 values throw. Missing ones stay false.
			for (int k = 0; k < v.length; k++) {
				unlocked[k] = v[k] != 0;
			}
		} else {
			throw new IllegalArgumentException("level table " + type + " " + name);
		}
	}

	/** A "row name values..." record: the next row of a 2-D table. */
	private static void addRow(String name, int[] v) {
		if (name.equals("civTable")) {
			// Up to 22 rows, taken in file order from row 0.
			civTable[civTableRows++] = v;
		} else if (name.equals("entryTable")) {
			entryTable = appendRow(entryTable, toBytes(v));
		} else if (name.equals("buildOrder")) {
			buildOrder = appendRow(buildOrder, toBytes(v));
		} else if (name.equals("groups")) {
			groups = appendRow(groups, toBytes(v));
		} else if (name.equals("palettes")) {
			// Up to 9 rows. activePalette is sized to the last row's length.
			palettes[paletteRows++] = v;
			if (activePalette == null || activePalette.length != v.length) {
				activePalette = new int[v.length];
			}
		} else if (name.equals("unitValueTable")) {
			int[][] rows = new int[tributeValues.length + 1][];
			System.arraycopy(tributeValues, 0, rows, 0, tributeValues.length);
			rows[tributeValues.length] = v;
			tributeValues = rows;
		} else {
			throw new IllegalArgumentException("level row " + name);
		}
	}

	private static byte[][] appendRow(byte[][] rows, byte[] row) {
		byte[][] out = new byte[rows.length + 1][];
		System.arraycopy(rows, 0, out, 0, rows.length);
		out[rows.length] = row;
		return out;
	}

	private static byte[] toBytes(int[] v) {
		byte[] b = new byte[v.length];
		for (int k = 0; k < v.length; k++) {
			// Values are narrowed to signed bytes: 200 is stored as -56.
			b[k] = (byte) v[k];
		}
		return b;
	}

	private static int[] readInts(String[] tokens, int from) {
		int[] v = new int[tokens.length - from];
		for (int k = 0; k < v.length; k++) {
			v[k] = Integer.parseInt(tokens[from + k]);
		}
		return v;
	}

	/**
	 * "script id | entry | ...": each entry gets its length byte in front and its command as two bytes,
	 * high first (AiScript.runScript's layout).
	 */
	private static byte[] readScript(String[] tokens) {
		// Two bytes per token is always enough, since an entry adds at most two bytes beyond its
		// own tokens.
		byte[] code = new byte[tokens.length * 2];
		int n = 0;
		// Parsing starts at the fourth token, after "script", the id and the first '|'.
		int k = 3;
		while (k < tokens.length) {
			int start = k;
			while (k < tokens.length && !tokens[k].equals("|")) {
				k++;
			}
			// The length byte counts itself and the whole entry: "7 300 1" becomes 5, 7, 1, 44, 1.
			code[n++] = (byte) (k - start + 2);
			for (int j = start; j < k; j++) {
				int value = Integer.parseInt(tokens[j]);
				if (j == start + 1) {
					code[n++] = (byte) (value >> 8);
				}
				code[n++] = (byte) value;
			}
			// Skips the '|' that ended the entry.
			k++;
		}
		byte[] out = new byte[n];
		System.arraycopy(code, 0, out, 0, n);
		return out;
	}

	/** "trigger type k=v... | type k=v... ...": {type, n, k, v, ...} per part. */
	private static short[] readTrigger(String[] tokens) {
		// Each token yields at most two shorts, so the buffer always holds the trigger.
		short[] entry = new short[tokens.length * 2];
		int n = 0;
		int k = 1;
		while (k < tokens.length) {
			// Example: "trigger 41 1=p 3=2 | 9 5=1" gives 41, 2, 1, playerCiv, 3, 2, 9, 1, 5, 1.
			entry[n++] = Short.parseShort(tokens[k++]);
			int countAt = n++;
			int count = 0;
			while (k < tokens.length && !tokens[k].equals("|")) {
				int eq = tokens[k].indexOf('=');
				entry[n++] = Short.parseShort(tokens[k].substring(0, eq));
				String value = tokens[k].substring(eq + 1);
				entry[n++] = value.equals("p") ? (short) playerCiv : Short.parseShort(value); // p: the civ played
				count++;
				k++;
			}
			// The pair count is filled in once the part's pairs are read.
			entry[countAt] = (short) count;
			k++;
		}
		short[] out = new short[n];
		System.arraycopy(entry, 0, out, 0, n);
		return out;
	}


	// ---- save buffer writers ----

	static byte[] buffer;
	static int bufPos;
	static int bitPos; // LSB first, 0..7

	/** Save writer (not a fill): short length, then one bit each. */
	static void writeArray(boolean[] values) {
		// A null array writes length 0 and reads back as empty.
		int n = values == null ? 0 : values.length;
		SaveStore.writeShort(n);
		for (int i = 0; i < n; i++) {
			SaveStore.writeBit(values[i]);
		}
	}

	/** Save writer: short length, then each value aligned, 4 bytes little-endian. */
	static void writeArray(int[] values) {
		int n = values == null ? 0 : values.length;
		SaveStore.writeShort(n);
		for (int i = 0; i < n; i++) {
			// The low half goes first, then the high: 0x12345 goes out as 0x2345 then 0x1.
			SaveStore.writeShort(values[i]);
			SaveStore.writeShort(values[i] >> 16);
		}
	}

	/** Save writer: short length, then a short each. */
	static void writeArray(short[] values) {
		int n = values == null ? 0 : values.length;
		SaveStore.writeShort(n);
		for (int i = 0; i < n; i++) {
			SaveStore.writeShort(values[i]);
		}
	}

	/** Save writer: short row count, then SaveStore.writeBytes per row. */
	static void writeArray(byte[][] rows) {
		int n = rows == null ? 0 : rows.length;
		SaveStore.writeShort(n);
		for (int i = 0; i < n; i++) {
			SaveStore.writeBytes(rows[i]);
		}
	}

	/** Save writer: short row count, then writeArray(short[]) per row. */
	static void writeArray(short[][] rows) {
		int n = rows == null ? 0 : rows.length;
		SaveStore.writeShort(n);
		for (int i = 0; i < n; i++) {
			writeArray(rows[i]);
		}
	}

	/** Save writer: short count, then SaveStore.writeString each. */
	static void writeArray(String[] values) {
		int n = values == null ? 0 : values.length;
		SaveStore.writeShort(n);
		for (int i = 0; i < n; i++) {
			SaveStore.writeString(values[i]);
		}
	}

	/** Save writer: short row count, then writeArray(boolean[]) per row. */
	static void writeArray(boolean[][] rows) {
		int n = rows == null ? 0 : rows.length;
		SaveStore.writeShort(n);
		for (int i = 0; i < n; i++) {
			writeArray(rows[i]);
		}
	}

	/** String writer of SaveStore.writeString: short length (0 for null), then a short per char. */
	static void writeChars(char[] chars) {
		int n = chars == null ? 0 : chars.length;
		SaveStore.writeShort(n);
		for (int i = 0; i < n; i++) {
			SaveStore.writeShort(chars[i]);
		}
	}

	// ---- session state that only the save format names ----

	static int playerCount;
	static int mapType;
	static int mapSize;
	static int gameSpeed;
	static boolean soundOn;
	static boolean musicOn;
	static boolean vibrationOn;
	static boolean hintsOn;
	static boolean autoEndTurn;
	static boolean showGrid;
	static boolean fastAnimations;
	static boolean confirmMoves;
	static boolean tutorialDone;
	static boolean autoSave;
	static boolean[] revealedRegions;
	static boolean[] campaignFlags;
	static int taxRate;
	static int luxuryRate;
	static int year; // calendar year of the turn, YEAR_STEP more each round
	static int turnLimit;
	static int anarchyTurns;
	static int warCount;
	static int allianceCount;
	static int lastEvent;
	static int eventTimer;
	static byte[] wonderOwners;
	static byte[] wonderProgress;
	static byte[] wonderCities;
	static byte[] campaignUnlocks;
	static byte[] campaignRewards;
	static byte[] campaignMedals;
	static byte[] campaignStars;
	static short[] campaignTimes;
	static int questState;
	static int questTarget;
	static int questStep;
	static int tutorialStep;
	static int historyIndex;
	static int borderVersion;
	static int victoryStage;
	static short[][] aiPlans;
	static boolean savedOnce;
	static boolean campaignStarted;
	static boolean campaignWon;
	static int campaignLevel;
	static int campaignScore;
	static String[] campaignNames;
	static boolean[][] campaignSeen;
	static boolean[][] campaignDone;

	// ---- map, cells and camera ----

	static Cell[][] cellGrid; // [row][col]
	static int width; // row count (first index)
	static int height; // column count (second index)
	static int rowHeight; // pixel height of a row
	static int tileW; // pixel width of a cell; odd rows shift right by tileW / 2
	static int[][] pattern; // [6][3] neighbour directions: rows 0-2 even rows, 3-5 odd rows
	static Cell[] tileCells; // improvement templates
	static Sprite[] tileImages; // map tiles: [3] unexplored, [13] city-site marker
	static int scrollX; // map camera: map pixel at the screen origin (screen = map pixel - scroll)
	static int scrollY;
	static int prevScrollX;
	static int prevScrollY;
	static int targetScrollX; // camera tween target
	static int targetScrollY;
	static int pendingScroll = -1; // -1 none, 0 up, 1 left, 2 right, 3 down
	static int scrollOrigin = -1; // -1 unset
	static int edgeMarkerX; // edge marker position for the scroll direction
	static int edgeMarkerY;
	static int panelOffset;
	static int mapLeft; // scroll bounds in cells
	static int mapRight;
	static int mapTop;
	static int mapBottom;
	static int flightBaseY; // base row of the air-strike line
	static int viewBottom = 320; // bottom of the map view (272 while the city panel shows)
	static int popupCount; // open popups
	static int[] neighborBuf = new int[2];
	static Cell[] neighborCells = new Cell[6];
	static int[] offsetBuf = new int[2];
	static int[] pixelBuffer = new int[2];
	static int[] minCell = new int[2]; // toCellCoords output: cell of the screen corners
	static int[] maxCell = new int[2];
	static int[] pixelOrigin = new int[2];
	static int[] tempCoords = new int[4];
	static short[] tempRect = new short[4];
	static boolean dirtyFlag; // draw flag passed to cell, unit and tile drawing
	static boolean redrawAll; // full map redraw request
	static boolean needRefresh; // map refresh request (GridLogic)
	static boolean needsRefresh; // map refresh request after leaving the panels (Formatter)
	static boolean mapChanged; // set when a city is destroyed
	static boolean blocked; // while set, GridLogic.findIdleCity returns null
	static boolean[] flags; // GridLogic.setAllFlags stores the negation
	static Sprite[] unitSprites; // unit graphics: 5 projectile/death effect, 8/9 city by era
	static TileFx[] markerAnims; // [2] = selection marker
	static boolean highlightActive; // hover frame for highlightedUnit
	static Unit highlightedUnit;
	static boolean projectileVisible;
	static Cell cursorCell; // map cursor cell

	static Cell[] tileTemplates; // tile templates by tile id (createTile)
	static Graphics mapGraphics; // where map drawing with a null Graphics goes while the map screen paints
	static final int[] CIV_COLORS = { 0xFFE040, 0xE04040, 0xC060FF, 0x40C0C0, 0x909090, 0xFF9030, 0x60A0FF, 0xFFFFFF };
	private static int[] edgeBuf = new int[2];

	/** The body of GameLogic.paintMap: the whole visible map. */
	static void drawMapLayer(Graphics g, boolean onlyDirty) {
		GameLogic.paintLayer(g, 0, 0, 240, 320, onlyDirty);
	}

	/**
	 * The Graphics map drawing goes to: g; for null the map screen's back buffer while it paints,
	 * otherwise the city view's map buffer (TileFx view 0, in map pixels).
	 */
	static Graphics mapTarget(Graphics g) {
		if (g != null) {
			return g;
		}
		if (mapGraphics != null) {
			return mapGraphics;
		}
		Graphics viewGraphics = TileFx.bufferGraphics(0);
		// Map pixels become buffer pixels by moving the origin to the view's top-left map pixel.
		viewGraphics.translate(-TileFx.originX(0), -TileFx.originY(0));
		return viewGraphics;
	}

	/** Placeholder colour of a civ (borders and unit marks). */
	static int civColor(int civ) {
		// The sign bit is masked so -1 still picks a colour: index 7, white.
		return CIV_COLORS[(civ & 0x7fffffff) % CIV_COLORS.length];
	}

	/** Draws the border edge of an owned cell toward hex direction 0..5 (0 E, 1 SE, 2 SW, 3 W, 4 NW, 5 NE). */
	static void drawBorderEdge(Graphics g, Cell cell, int direction, boolean flag) {
		int owner = cell.getOwnerId();
		if (owner == -1) {
			return;
		}
		GridLogic.offsetCell(cell.x, cell.y, direction, edgeBuf);
		// No edge is drawn toward a neighbour of the same owner. At the map boundary the edge is
		// always drawn.
		if (GridLogic.inBounds(edgeBuf[0], edgeBuf[1]) && cellGrid[edgeBuf[0]][edgeBuf[1]].getOwnerId() == owner) {
			return;
		}
		int px;
		int py;
		if (g != null) {
			px = GridLogic.cellScreenX(cell.x, cell.y);
			py = GridLogic.cellScreenY(cell.x, cell.y);
		} else {
			px = GridLogic.cellWorldX(cell.x, cell.y);
			// Map-buffer drawing works in map pixels: the row times the row height.
			py = cell.x * rowHeight;
		}
		Graphics target = mapTarget(g);
		target.setColor(civColor(owner));
		int left = px - tileW / 2;
		int right = left + tileW - 1;
		int top = py - rowHeight / 2;
		int bottom = top + rowHeight - 1;
		switch (direction) {
		case 0:
			target.drawLine(right, top, right, bottom);
			break;
		case 1:
			target.drawLine(px, bottom, right, bottom);
			break;
		case 2:
			target.drawLine(left, bottom, px, bottom);
			break;
		case 3:
			target.drawLine(left, top, left, bottom);
			break;
		case 4:
			target.drawLine(left, top, px, top);
			break;
		default:
			target.drawLine(px, top, right, top);
			break;
		}
	}

	/** Draws a sprite frame on a map cell; g null = the map buffer (see mapTarget). */
	static void drawTile(Graphics g, Sprite sprite, int frame, int x, int y, int anchor, boolean flag) {
		sprite.draw(mapTarget(g), frame, x, y, anchor);
	}

	/** Draws a unit or city at pixel x, y of the back buffer. */
	static void drawUnit(Unit unit, int x, int y, boolean flag1, boolean flag2) {
		unitSprites[unit.spriteId].draw(gfx, 0, x, y, 0);
	}

	/** Parity source of the neighbour pattern: the row (odd rows are shifted right). */
	static int getRowOffset(int row) {
		return row;
	}

	/** A new Cell from tile template id. */
	static Cell createTile(int id) {
		return tileTemplates[id].copyTemplate();
	}

	/** Marks map cell (x, y) for repaint. */
	static void refreshTile(int x, int y, boolean flag) {
		Cell cell = GridLogic.cellAt(x, y);
		if (cell != null) {
			// highlighted serves as the cell's repaint mark.
			cell.highlighted = true;
		}
		dirty = true;
	}

	/** Redraws the whole map. */
	static void redrawAll() {
		redrawAll = true;
		dirty = true;
	}

	/** Redraws the map view (after a selection change, a scroll, a centring, a script page, a turn start). */
	static void refreshView(boolean flag) {
		dirty = true;
	}

	/** Refreshes the HUD and totals after gold, era or unit changes. */
	static void refreshGame(boolean flag) {
		dirty = true;
	}

	/** Centres the camera and the cursor on cell (x = row, y = col). */
	static void focusOn(int x, int y, boolean ease) {
		scrollToCell(x, y, 120, 160, ease, true, true);
	}

	/**
	 * Moves the camera so that cell (x, y) shows at (screenX, screenY), within the scroll bounds; with ease it
	 * eases there (SaveStore.updateScroll in the map's frames). The cursor goes there.
	 */
	static void scrollToCell(int x, int y, int screenX, int screenY, boolean ease, boolean flag2, boolean flag3) {
		int fromX = scrollX;
		int fromY = scrollY;
		// Aims so the cell lands at (screenX, screenY), then clamps to the scroll bounds.
		scrollX = GridLogic.cellWorldX(x, y) - screenX;
		scrollY = x * rowHeight - screenY;
		SaveStore.clampScroll();
		targetScrollX = scrollX;
		targetScrollY = scrollY;
		// With ease the camera stays put, and the map frames tween it to the target over the 1500
		// ms timer.
		if (ease) {
			scrollX = fromX;
			scrollY = fromY;
			timers[1] = 1500;
		}
		Cell cell = GridLogic.cellAt(x, y);
		if (cell != null) {
			cursorCell = cell;
		}
		dirty = true;
	}

	/** Pick radius of a cell of size w x h. */
	static int getRadius(int w, int h) {
		return w > h ? w : h;
	}

	/** Queues a refresh of cell (x, y); called only by GridLogic.refreshCell. */
	static void queueCellRefresh(int x, int y, boolean flag, int arg, int value) {
		refreshTile(x, y, flag);
	}

	/** Called only by GridLogic.enableAllFlags: every flag set to on. */
	static void applyFlags(boolean on) {
		if (flags != null) {
			// setAllFlags stores the negation of its argument, so passing !on leaves every flag
			// equal to on.
			GridLogic.setAllFlags(!on);
		}
	}
	// ---- units and lists ----

	static UnitList units = new UnitList(); // master list of cities and units
	static UnitList unitPool = new UnitList(); // templates: kind 0 city, 1 units, 3 buildings
	static Unit selectedUnit;
	static Unit lastUnit; // the unit selected most recently
	static boolean hasSelection;
	static int moveState; // move input state
	static boolean autoMove; // on selection, look for targets automatically
	static UnitList pendingList = new UnitList(); // planned path (Cells) of the selected unit
	static UnitList scratchList = new UnitList(); // GridLogic's scratch list
	static UnitList scratchCells = new UnitList();
	static UnitList candidateCells = new UnitList(); // scratch: a civ's cells (SaveStore.collectOwnedCells)
	static UnitList nearbyUnits = new UnitList(); // units the acting AI unit considers
	static UnitList targetUnits = new UnitList(); // scratch: enemy targets in range
	static UnitList cityCellUnits = new UnitList(); // scratch: TriggerRunner.collectCellUnits
	static UnitList tempTiles = new UnitList();
	static UnitList tempUnits = new UnitList();
	static UnitList cellQueue = new UnitList();
	static UnitList unitBuffer = new UnitList();
	static UnitList deployList = new UnitList();
	static UnitList attackedUnits = new UnitList(); // this turn: units the player attacked
	static UnitList pillagedCells = new UnitList(); // this turn: cells the player pillaged
	static UnitList builtTiles = new UnitList(); // this turn: improvements built
	static UnitList recentUnits = new UnitList(); // this turn: units and buildings produced

	/** Adds a unit to units and to the unit stack of its cell. */
	static void addUnit(Unit unit) {
		units.add(unit);
		cellGrid[unit.x][unit.y].addUnit(unit);
		refreshTile(unit.x, unit.y, true);
	}

	/** Places a produced copy for owner at (x, y). */
	static void spawnUnit(Unit unit, int owner, int x, int y) {
		unit.set(0, owner);
		unit.x = x;
		unit.y = y;
		unit.initialize(true);
		addUnit(unit);
	}

	/**
	 * Creates a unit from template type for civ at cell (x, y); with useFreeCell it takes the first free land
	 * cell within range steps of (x, y) instead. Null when there is none.
	 */
	static Unit placeUnit(int type, int civ, int x, int y, int range, boolean useFreeCell) {
		if (useFreeCell) {
			UnitList around = GridLogic.collectReachable(x, y, null, range);
			Cell free = null;
			for (int k = 0; k < around.size && free == null; k++) {
				Cell cell = (Cell) around.items[k];
				// Only open land qualifies: terrain 0, enterable and empty. The first such cell in
				// collectReachable's order wins.
				if (cell.terrain == 0 && cell.moveCost > 0 && !cell.hasUnits()) {
					free = cell;
				}
			}
			if (free == null) {
				return null;
			}
			x = free.x;
			y = free.y;
		}
		Unit unit = GridLogic.findTemplate(1, 4, type, true);
		spawnUnit(unit, civ, x, y);
		return unit;
	}

	/** Makes unit the selected one. */
	static void setSelectedUnit(Unit unit, boolean flag) {
		// The previous unit loses its mark only when it is a different unit.
		if (selectedUnit != null && selectedUnit != unit) {
			selectedUnit.selected = false;
		}
		selectedUnit = unit;
		lastUnit = unit;
		unit.selected = true;
		hasSelection = true;
		dirty = true;
	}

	/**
	 * Clears the map side of the selection (the planned path and the order menu) but keeps
	 * selectedUnit: the city view (17), the production list (18) and dialogs 16/17 go on acting on the
	 * selected city after the production screen and the in-game menu call this (so it is not deselect).
	 */
	static void clearSelection() {
		pendingList.clear();
		orderMenu = null;
		dirty = true;
	}

	/** Drops the selection, its planned path and the order menu. */
	static void deselect(boolean flag) {
		if (selectedUnit != null) {
			selectedUnit.selected = false;
			refreshTile(selectedUnit.x, selectedUnit.y, true);
		}
		for (int k = 0; k < units.size; k++) {
			((Unit) units.items[k]).highlighted = false;
		}
		selectedUnit = null;
		hasSelection = false;
		moveState = 0;
		pendingList.clear();
		orderMenu = null;
		dirty = true;
	}

	/** Refreshes the selection HUD after the selected unit changed state. */
	static void refreshSelection(boolean flag) {
		dirty = true;
	}

	/** Closes the unit info panel. */
	static void closePanel() {
		Unit.infoPanelVisible = false;
		viewBottom = 320;
		dirty = true;
	}

	/** Marks the targets found for the selected unit. */
	static void highlightTargets(UnitList targets) {
		for (int k = 0; k < targets.size; k++) {
			((Unit) targets.items[k]).highlighted = true;
		}
		dirty = true;
	}

	/** Called at the end of GridLogic.selectUnit as (1, false): the move input state of the new selection. */
	static void applyStep(int step, boolean flag) {
		moveState = step;
		hasSelection = true;
		pendingList.clear();
	}
	/**
	 * Collects into out (may be null) the living enemy units and cities within the unit's attack
	 * range (stats[10]); the callers ask for mode 1, attack targets. A player's unit sees only
	 * targets on revealed cells. Units joined to a city, in flight or dying are no targets.
	 */
	static boolean hasTargets(Unit unit, int mode, UnitList out) {
		if (out != null) {
			out.clear();
		}
		boolean found = false;
		for (int i = 0; i < units.size; i++) {
			Unit other = (Unit) units.items[i];
			// Kinds above 1, buildings among them, are never targets.
			if (other.kind <= 1 && other.get(8) > 0 && other.state != 9 && !other.isInFlight() && other.nextState != 8
					&& GameLogic.areEnemies(unit.getOwner(), other.getOwner())
					&& getDistance(unit, other) <= unit.get(10)
					&& (!TriggerRunner.isOwnedByPlayer(unit) || other.isVisible())) {
				found = true;
				// Without a list, the first match answers.
				if (out == null) {
					return true;
				}
				out.add(other);
			}
		}
		return found;
	}

	private static int[] pathCost; // search state per cell (row * height + col)
	private static int[] pathSteps;
	private static int[] pathFrom;
	private static int[] pathHeap;
	private static int[] pathBuf = new int[2];
	private static UnitList pathScratch = new UnitList();

	/**
	 * Path search from (x, y) to (tx, ty) over cells with moveCost > 0, cheapest by move cost and
	 * then by steps; entering an own city tile is free, as in Unit.stepAlongPath. Fills path with
	 * the cells after the start up to and including the target (clearPath empties it first). Each
	 * cell on the way must pass GridLogic.matchesFilter(cell, mask, civ), civ -1 = no owner checks;
	 * the target is exempt (it may hold the unit or city the move is for), but with checkTarget its
	 * territory (mask bit 0x40) is checked too. limit > 0 caps the path cost; 0 = none.
	 */
	static boolean findPath(UnitList path, int x, int y, int tx, int ty, int civ, int limit, boolean clearPath, int mask, boolean checkTarget) {
		if (clearPath) {
			path.clear();
		}
		if (!GridLogic.inBounds(x, y) || !GridLogic.inBounds(tx, ty)) {
			return false;
		}
		Cell goal = cellGrid[tx][ty];
		// The target must be enterable. With checkTarget, only its territory bit (0x40) of the
		// mask is tested.
		if (goal.moveCost <= 0 || checkTarget && !GridLogic.matchesFilter(goal, mask & 0x40, civ)) {
			return false;
		}
		// When the start is the target, the result is true and the path gains nothing.
		if (x == tx && y == ty) {
			return true;
		}
		int cellCount = width * height;
		// The buffers grow with the map and are reused. The heap has room for six pushes per cell,
		// one per neighbour.
		if (pathCost == null || pathCost.length < cellCount) {
			pathCost = new int[cellCount];
			pathSteps = new int[cellCount];
			pathFrom = new int[cellCount];
			pathHeap = new int[cellCount * 6 + 1];
		}
		// Only costs are reset. Steps and parents are read only where this search set a cost.
		for (int i = 0; i < cellCount; i++) {
			pathCost[i] = Integer.MAX_VALUE;
		}
		// Cells are numbered row * height + col: row 2, col 3 on a 10-column map is 23.
		int start = x * height + y;
		int end = tx * height + ty;
		pathCost[start] = 0;
		pathSteps[start] = 0;
		pathFrom[start] = -1;
		int heapSize = 0;
		pathHeap[heapSize++] = start;
		while (heapSize > 0) {
			// pop the cell with the lowest cost, then the fewest steps
			int node = pathHeap[0];
			pathHeap[0] = pathHeap[--heapSize];
			for (int i = 0;;) {
				int child = 2 * i + 1;
				if (child >= heapSize) {
					break;
				}
				if (child + 1 < heapSize && isCloser(pathHeap[child + 1], pathHeap[child])) {
					child++;
				}
				if (!isCloser(pathHeap[child], pathHeap[i])) {
					break;
				}
				int swap = pathHeap[i];
				pathHeap[i] = pathHeap[child];
				pathHeap[child] = swap;
				i = child;
			}
			// The search ends when the target is popped, not when it is first reached.
			if (node == end) {
				break;
			}
			int cx = node / height;
			int cy = node % height;
			for (int dir = 0; dir < 6; dir++) {
				GridLogic.offsetCell(cx, cy, dir, pathBuf);
				if (!GridLogic.inBounds(pathBuf[0], pathBuf[1])) {
					continue;
				}
				int next = pathBuf[0] * height + pathBuf[1];
				Cell cell = cellGrid[pathBuf[0]][pathBuf[1]];
				// The target skips the filter, so a cell holding the unit or city the move is for
				// can still end the path.
				if (cell.moveCost <= 0 || next != end && !GridLogic.matchesFilter(cell, mask, civ)) {
					continue;
				}
				// Entering an own city costs nothing.
				int cost = pathCost[node] + (cell.getOwnerId() == civ && cell.hasCity() ? 0 : cell.moveCost);
				int steps = pathSteps[node] + 1;
				// limit caps the running cost of the path, not its steps.
				if (limit > 0 && cost > limit) {
					continue;
				}
				// A node is pushed again each time its cost or step count improves. Older entries
				// stay in the heap.
				if (cost < pathCost[next] || cost == pathCost[next] && steps < pathSteps[next]) {
					pathCost[next] = cost;
					pathSteps[next] = steps;
					pathFrom[next] = node;
					int i = heapSize++;
					pathHeap[i] = next;
					while (i > 0 && isCloser(pathHeap[i], pathHeap[(i - 1) / 2])) {
						int swap = pathHeap[i];
						pathHeap[i] = pathHeap[(i - 1) / 2];
						pathHeap[(i - 1) / 2] = swap;
						i = (i - 1) / 2;
					}
				}
			}
		}
		if (pathCost[end] == Integer.MAX_VALUE) {
			return false;
		}
		// With clearPath false, the cells go after what path already holds. Only the new part is
		// turned round.
		int first = path.size;
		for (int node = end; node != start; node = pathFrom[node]) {
			path.add(cellGrid[node / height][node % height]);
		}
		// the cells were added from the target back; turn them round
		for (int i = first, j = path.size - 1; i < j; i++, j--) {
			Object swap = path.items[i];
			path.items[i] = path.items[j];
			path.items[j] = swap;
		}
		return true;
	}

	/** Orders the search heap: lower cost first, then fewer steps. */
	private static boolean isCloser(int a, int b) {
		return pathCost[a] < pathCost[b] || pathCost[a] == pathCost[b] && pathSteps[a] < pathSteps[b];
	}

	/**
	 * Steps of a path from one unit to another through cells free of units (the search of
	 * GridLogic.canReach); 0 on the same cell, Integer.MAX_VALUE when there is none.
	 */
	static int findPathCost(Unit from, Unit to) {
		if (!GridLogic.canReach(pathScratch, from.x, from.y, to.x, to.y)) {
			return Integer.MAX_VALUE;
		}
		return pathScratch.size;
	}

	/** Hex distance between the units, or with byPath the steps of a path (findPathCost). */
	static int distanceTo(Unit from, Unit to, boolean byPath) {
		return byPath ? findPathCost(from, to) : getDistance(from, to);
	}

	/** The cell's territory lets the unit stay: unowned, or owned by the unit's civ. */
	static boolean isAllowed(Cell cell, Unit unit) {
		int owner = cell.getOwnerId();
		return owner == -1 || owner == unit.getOwner();
	}

	/** The cell is not free as a worker target: a city stands on it or it is improved already. */
	static boolean isCellBusy(Cell cell) {
		return cell.hasCity() || cell.hasImprovement();
	}

	/** A living enemy combat unit or city of the unit's civ has the cell within its attack range. */
	static boolean isThreatened(Unit unit, Cell cell) {
		for (int i = 0; i < units.size; i++) {
			Unit other = (Unit) units.items[i];
			if (other.isCombatUnit() && other.get(8) > 0 && GameLogic.areEnemies(unit.getOwner(), other.getOwner())
					&& hexDistance(other.x, other.y, cell.x, cell.y) <= other.get(10)) {
				return true;
			}
		}
		return false;
	}

	/** A city tile: a unit in own territory heals 3 there. */
	static boolean isHealingSite(Cell cell) {
		return cell.hasCity();
	}

	static int[][] flights = new int[8][]; // projectiles in flight: {fromX, fromY, toX, toY, start ms, duration ms, frame}
	static Sprite[] flightSprites = new Sprite[8];

	/**
	 * Starts a projectile from (fromX, fromY) to (toX, toY), world pixels, drawn with frame frame
	 * of sprite for durationMs; extra is unused (-1). A full table drops the oldest flight.
	 */
	static void startProjectile(int fromX, int fromY, int toX, int toY, int durationMs, Sprite sprite, int frame, int extra) {
		// Takes the first free slot; with none free, the slot with the earliest start time.
		int slot = 0;
		for (int i = 0; i < flights.length; i++) {
			if (flights[i] == null) {
				slot = i;
				break;
			}
			if (flights[i][4] < flights[slot][4]) {
				slot = i;
			}
		}
		// The clock is cut to int. elapsed = now - start stays correct across the wrap.
		flights[slot] = new int[] { fromX, fromY, toX, toY, (int) System.currentTimeMillis(), durationMs, frame };
		flightSprites[slot] = sprite;
		dirty = true;
	}

	/** Draws the projectiles in flight at their current position on the map and drops ended ones. */
	static void drawProjectiles(Graphics g) {
		int now = (int) System.currentTimeMillis();
		for (int i = 0; i < flights.length; i++) {
			int[] flight = flights[i];
			if (flight == null) {
				continue;
			}
			int elapsed = now - flight[4];
			// An ended flight is dropped at its next draw, not at the moment it ends.
			if (elapsed >= flight[5]) {
				flights[i] = null;
				flightSprites[i] = null;
				continue;
			}
			if (flightSprites[i] != null) {
				// World pixels become screen pixels by subtracting the camera.
				flightSprites[i].draw(g, flight[6], GridLogic.interpolate(flight[0], flight[2], elapsed, flight[5], false) - scrollX,
						GridLogic.interpolate(flight[1], flight[3], elapsed, flight[5], false) - scrollY, 0);
			}
			// While any flight remains, the map keeps repainting.
			dirty = true;
		}
	}

	// ---- civs, turns, economy, eras and techs ----

	static int playerCiv;
	static int turnCiv; // civ whose turn it is
	static int startCiv; // civ of trigger key 1
	static byte[] civOrder; // -1 = empty slot
	static int civCursor;
	static int[][] civTable; // [civ] = {unique unit type or -1, bonus %, unique unit name text id}
	static int gold;
	static int difficulty = 1; // 0..4, chosen on the set-up screen
	static int[] difficultyRates; // percent, never 0
	static int aiLevel; // 0..4, the player's handicap
	static int scenario; // level id (4 no upkeep, 5 tutorial, 12 barbarians keep cities)
	static int turnIndex;
	static int turnsPlayed; // rounds played, ++ when the player's turn starts
	static final int YEAR_STEP = 10; // years a round adds to year
	static int currentRound;
	static int turnTimer;
	static int victorCiv = -1; // -1 none
	static int gameTimer;
	static int lastTimer;
	static int era;
	static int eraValue;
	static int[] eraChoices; // triples {value, choiceA, choiceB} per era
	static int eraChoiceA; // era choice screen
	static int eraChoiceB;
	static int chosenAdvance;
	static int lastMenu;
	static boolean menuReturnFlag;
	static byte[] advancesOwned; // advances owned
	static boolean[] unlocked; // techs present in this game
	static byte[][] groups; // tech prerequisite groups
	static byte[] groupIdx; // resource to tech, -1 none
	static byte[][] stateMatrix; // [side][tech]
	static int[] techCosts; // tech cost per tech id
	static int researchTech = -1; // player research countdown: target, -1 none
	static int pendingTimer;
	static int researchRate;
	static int timerTarget = -1; // AI research race countdown: target, -1 none
	static int timerCount;
	static int timerState;
	static int[][] counts; // [civ][resource] strategic resource counts
	static int[] pendingSlots; // civs whose counts must be rebuilt, -1 empty
	static short[] populationLost; // [side] population lost to kind-9 strikes
	static short[][] unitsLost; // [civ][type] units lost
	static int kills;
	static boolean killsChanged;
	static int[] shrinkCounts; // [side] city starvation shrinks
	static int[] eraDefense;
	static int[] sideDefense;
	static int[] rankThresholds; // pairs {xp threshold, percent}
	static int[] growthTable; // food box by city size - 1
	static int[] borderCosts; // by stats[27] - 7
	static short[] startBuildings;
	static int startCitySize;
	static int capitalIncome;
	static int baseTrade;
	static int baseFood;

	/**
	 * Grants tech techId to the player (true, stateMatrix row 0) or the AI side (false, row 1): the tech
	 * becomes known (2), the techs whose prerequisites are now all known become available (1), the
	 * side's resource counts are rebuilt (a resource counts once its tech is known), every city's unit
	 * and building states follow, and a player grant may reach the next era's threshold.
	 */
	static void grantTech(int techId, boolean player) {
		// Row 0 is the player and row 1 the AI side. 2 means known.
		stateMatrix[player ? 0 : 1][techId] = 2;
		Formatter.markResearchable(player);
		for (int k = 0; k < civOrder.length; k++) {
			// Only civs on the granting side are recounted: the player's civ for a player grant,
			// every other civ for an AI grant.
			if (civOrder[k] != -1 && (civOrder[k] == playerCiv) == player) {
				Formatter.resetCounts(civOrder[k]);
			}
		}
		refreshCityStates();
		if (player) {
			// Only the player's techs decide the era.
			checkEra();
		}
	}

	/** Every city's unit and building states follow its owner's techs and resources. */
	static void refreshCityStates() {
		for (int i = 0; i < units.size; i++) {
			Unit unit = (Unit) units.items[i];
			if (unit.isCity()) {
				unit.refreshStates();
			}
		}
	}

	/**
	 * Opens the era choice (10) when the share of the 37 techs the player knows, in percent of
	 * maxValues[pageIndex], reaches the current era's threshold (AiScript.getEraThreshold; -1 = no era left).
	 */
	static void checkEra() {
		int need = AiScript.getEraThreshold(era);
		if (need < 0) {
			return;
		}
		int known = 0;
		for (int i = 0; i < 37; i++) {
			if (Formatter.isReady(i, true)) {
				known++;
			}
		}
		// The share is an integer percent: 10 known with maxValues 37 is 27 %.
		if (known * 100 / maxValues[pageIndex] >= need) {
			menuSel = 1;
			goToScreen(10, true, true);
		}
	}

	/**
	 * The city claims the tile; stats[27] counts the tiles a city owns (its own tile and the first
	 * ring make 7, where borderCosts starts).
	 */
	static void claimTile(Cell cell, Unit city) {
		// Re-claiming by the same city changes no count. A tile taken from another city lowers
		// that city's count.
		if (cell.owner != city) {
			if (cell.owner != null) {
				cell.owner.add(27, -1);
			}
			cell.owner = city;
			city.add(27, 1);
		}
		refreshTile(cell.x, cell.y, true);
	}

	/**
	 * Ends the level on the end screen (19): pendingAction 2 shows the victory, 1 the defeat. A win
	 * makes the player's civ the victor (condition 45).
	 */
	static void finishMatch(boolean win) {
		if (win) {
			// Only a win sets the victor. A defeat leaves victorCiv as it was.
			victorCiv = playerCiv;
		}
		pendingAction = win ? 2 : 1;
		goToScreen(19, true, true);
	}

	/**
	 * Decides the end of the level by the rules of the trigger conditions and the AI research race:
	 * the player is beaten when it has no city and no unit but workers (condition 58) or when the AI
	 * side got every tech first (AiScript.tickTimer, timerState 2); it wins when every other civ but the
	 * barbarians is gone the same way, or when each objective on the list is done. True when it ended.
	 */
	static boolean checkGameEnd() {
		// The defeat test comes first, so a frame in which both tests would hold ends in defeat.
		if (timerState == 2 || TriggerRunner.hasNoUnits(0, playerCiv) && TriggerRunner.hasNoUnits(1, playerCiv)) {
			finishMatch(false);
			return true;
		}
		boolean rivals = false;
		boolean conquered = true;
		for (int k = 0; k < civOrder.length; k++) {
			int civ = civOrder[k];
			// Civ 4, the barbarians, never counts as a rival.
			if (civ != -1 && civ != playerCiv && civ != 4) {
				rivals = true;
				conquered &= TriggerRunner.hasNoUnits(0, civ) && TriggerRunner.hasNoUnits(1, civ);
			}
		}
		// A level with no objectives never wins by them. Empty (0) slots count as done.
		boolean objectivesDone = countObjectives() > 0;
		for (int row = 0; objectivesDone && row < objectiveGrid.length; row++) {
			for (int col = 0; col < objectiveGrid[row].length; col++) {
				objectivesDone &= objectiveGrid[row][col] >= 0;
			}
		}
		// Conquest needs at least one rival, so a level with none is never won that way.
		if (rivals && conquered || objectivesDone) {
			finishMatch(true);
			return true;
		}
		return false;
	}

	static final int END_TEXT = 1300; // 1300 victory, 1301 defeat

	/** End of the level (19): the victory or defeat text; fire or a soft key returns to the main menu. */
	static void endScreen(int state) {
		switch (state) {
		case 0:
			inGame = false;
			// The race state is reset so that a finished race does not end the next game at once.
			timerState = 0;
			dirty = true;
			break;
		case 2: {
			int key = pollInput();
			if (key == 5 || key == 18 || key == 19) {
				changeScreen(4, defaultTransition);
			}
			break;
		}
		case 3:
			setColor(0);
			fillRect(0, 0, 240, 320);
			fonts[0].setPalette(0);
			fonts[0].drawText(gfx, getText(pendingAction == 2 ? END_TEXT : END_TEXT + 1), 120, 160,
					Graphics.HCENTER | Graphics.VCENTER);
			TriggerRunner.drawSoftKeys(false, true);
			break;
		default:
			break;
		}
	}

	// ---- AI script state ----

	static byte[][] scriptCode; // per script; [n][1] = first entry id
	static byte[][] scriptState; // per script {status, entry, onSuccess, onFailure}
	static byte[] scriptArgs; // arguments of the current command
	static int scriptIndex; // script now running
	static int optionIndex; // script suspended by command 16 (dialogs 23-30); the in-game menu sets 0 before 27
	static byte[] flagBits; // per civ: 0 at war with the player, 1 war mode, 2 met
	static byte[][] levelBytes; // [civ][i]
	static int[] sideState; // AI personality 0..3 per civ type
	static int civType; // sideState index of the civ the script acts for (also trigger 44)
	static int scriptCiv; // civ the script acts for
	static Unit activeUnit; // city the production commands act on
	static Unit targetUnit; // unit the unit commands act on
	static boolean warMode;
	static boolean alertMode; // triggers 48/49, read by AI script command 5
	static byte[][] buildOrder; // 7 build lists
	static int[][] slots; // -1 = empty
	static byte[] slotKeys; // key, value pairs
	static boolean[] slotLocked;
	static byte[][] entryTable; // barbarian unit types per set
	static int entryIndex;
	static int[] maxValues;
	static int pageIndex; // maxValues index
	static int[] rangeLimits; // [0] = maximum pickTarget distance, -1 no limit
	static int[] targetCell = { -1, -1 }; // {row, col} of a random empty cell for barbarians
	static int captureCount;
	static int lastTarget;
	static int spawnCount;
	static int coordX;
	static int coordY;
	static int scriptBoxLayout = -1; // layout of the open script text box, -1 none
	static int scriptBoxItem = -1; // item of the open script text box
	static int loadedTextId; // text script handed to AiScript.showPagedText
	static int loadMode;
	static boolean needsReload; // re-lay out the text box before the next step
	static boolean inWait; // false while a script text box is open

	/** Nearest living unattached unit (no partner) of civ with role (stats[34]) within maxDist, or null. */
	static Unit findNearestUnit(Unit unit, int civ, int role, int maxDist) {
		Unit nearest = null;
		// The search starts at maxDist, so a unit exactly maxDist away still counts. Among equal
		// distances the first found is kept.
		int best = maxDist;
		for (int k = 0; k < units.size; k++) {
			Unit other = (Unit) units.items[k];
			if (other != unit && other.kind == 1 && other.get(0) == civ && other.get(34) == role
					&& other.partner == null && other.get(8) > 0) {
				int distance = getDistance(unit, other);
				if (distance <= best && (nearest == null || distance < best)) {
					nearest = other;
					best = distance;
				}
			}
		}
		return nearest;
	}

	/**
	 * Drops the city's production before a defender is ordered; refund gives back the resource
	 * (stats[35]) that a unit order took (Unit.setProduction).
	 */
	static void dropProduction(Unit city, boolean refund) {
		Unit item = city.production;
		// Only a unit order with a resource (stats[35] != -1) gives one count back.
		if (item != null && refund && item.kind == 1 && item.get(35) != -1) {
			Formatter.addCount(city.get(0), item.get(35), 1);
		}
		city.production = null;
		city.cityFocus = -2;
	}

	/** The civ's limit on automated units (Unit.isAutomated): one per city. */
	static int getCivTotal(int civ) {
		return GridLogic.countCities(civ);
	}

	/** Price of a tribute of amount gold (script command 20): the amount its dialog shows. */
	static int getPrice(int amount) {
		return amount;
	}

	// ---- the AI civs' turns ----

	/** Text of the tribute line that a diplomacy dialog with showsTribute adds: "%s gold". */
	static final int TRIBUTE_TEXT = 1302;
	/** Frames the AI turn waits at most for one unit's orders to play out. */
	static final int AI_WAIT = 100;
	/** Script ids of an AI civ's units: military units, settlers (workers run script 3). */
	static final int UNIT_SCRIPT = 6;
	static final int SETTLER_SCRIPT = 7;

	static int aiPhase; // 0 the civ's script (14 + civ), 1 its cities (script 4), 2 its units, 3 wait, then next civ
	static UnitList aiUnits = new UnitList(); // the civ's units, taken when phase 2 starts
	static int aiIndex; // next entry of units (phase 1) or aiUnits (phase 2)
	static Unit aiUnit; // unit whose orders play out
	static int aiFrames; // frames waited

	/**
	 * Per frame after the screen's update, on the map while a level runs: the debug exit keys, the end
	 * of the level, then, while an AI civ has the turn, one step of its turn. A dialog the AI opens
	 * (script command 16, first contact) pauses the turn until the map is back.
	 */
	static void updateTurn() {
		// The turn runs only on the map, with no switch pending, while a level is in play and
		// fully loaded.
		if (screenId != 8 || switchPending || !inGame || isLoading || civOrder == null) {
			return;
		}
		Formatter.pauseThenOpen();
		// pauseThenOpen may switch screens. The end-of-level check runs on the player's turn too.
		if (switchPending || checkGameEnd() || turnCiv == playerCiv) {
			return;
		}
		playAiTurn();
	}

	/**
	 * One step of the turn of civ turnCiv: its turn script, then script 4 for each city without
	 * production (activeUnit), then each unit that can act, one at a time (targetUnit), waiting for
	 * its moves and fights to play out; at the end AiScript.advanceTurn hands the turn on, and when it
	 * comes back to the player the year moves on.
	 */
	static void playAiTurn() {
		int civ = turnCiv;
		switch (aiPhase) {
		case 0:
			AiScript.setScriptCiv(civ);
			civType = civ;
			aiPhase = 1;
			aiIndex = 0;
			// The phase advances before the script runs, so a dialog the script opens does not
			// make it run again when the turn resumes.
			runTurnScript(14 + civ);
			return;
		case 1:
			// aiIndex survives the return below, so after a switch the walk resumes at the next
			// city. Cities added meanwhile are visited too.
			while (aiIndex < units.size) {
				Unit city = (Unit) units.items[aiIndex++];
				if (city.isCity() && city.get(0) == civ && city.production == null) {
					activeUnit = city;
					runTurnScript(4);
					activeUnit = null;
					if (switchPending) {
						return;
					}
				}
			}
			// The civ's units are fixed here, so units made after this point are not played this
			// turn.
			aiUnits.clear();
			for (int k = 0; k < units.size; k++) {
				Unit unit = (Unit) units.items[k];
				if (unit.kind == 1 && unit.get(0) == civ) {
					aiUnits.add(unit);
				}
			}
			aiPhase = 2;
			aiIndex = 0;
			aiUnit = null;
			return;
		case 2:
			// Waits while the last unit animates, at most AI_WAIT frames (100 x 50 ms = 5 s).
			if (aiUnit != null && aiUnit.isAnimating() && ++aiFrames < AI_WAIT) {
				return;
			}
			aiUnit = null;
			while (aiIndex < aiUnits.size) {
				Unit unit = (Unit) aiUnits.items[aiIndex++];
				// Skips units removed since the snapshot, dead, without moves or attached to a
				// partner. Only idle units without orders and units in states 3 and 5 act.
				if (units.contains(unit) && unit.get(8) > 0 && unit.mp > 0 && unit.partner == null
						&& (unit.state == 0 && unit.orders.size == 0 || unit.state == 3 || unit.state == 5)) {
					playUnit(unit);
					aiUnit = unit;
					aiFrames = 0;
					return;
				}
			}
			aiPhase = 3;
			aiFrames = 0;
			return;
		default:
			// aiFrames restarts at 0 for this wait and rises once per frame while any unit of the
			// civ animates.
			for (int k = 0; k < units.size; k++) {
				Unit unit = (Unit) units.items[k];
				if (unit.get(0) == civ && unit.isAnimating() && ++aiFrames < AI_WAIT) {
					return;
				}
			}
			aiPhase = 0;
			AiScript.advanceTurn();
			// The year advances once per round, when the turn comes back to the player.
			if (turnCiv == playerCiv) {
				year += YEAR_STEP;
			}
			return;
		}
	}

	/**
	 * The AI unit's move: the units in reach (rangeLimits[0], -1 all) become nearbyUnits, which
	 * GameLogic.tryAttackTarget and isPlacementValid look at; a worker runs script 3, a settler on a
	 * valid city site (script command 47) founds a city, else runs SETTLER_SCRIPT; others run UNIT_SCRIPT.
	 */
	static void playUnit(Unit unit) {
		targetUnit = unit;
		nearbyUnits.clear();
		for (int k = 0; k < units.size; k++) {
			Unit other = (Unit) units.items[k];
			// rangeLimits[0] of -1 takes every unit.
			if (other != unit && (rangeLimits[0] == -1 || getDistance(unit, other) <= rangeLimits[0])) {
				nearbyUnits.add(other);
			}
		}
		Cell cell = GridLogic.cellAt(unit.x, unit.y);
		if (unit.isWorker()) {
			runTurnScript(3);
		} else if (unit.isRecruit() && cell.marked && GameLogic.isPlacementValid(unit, cell)) {
			unit.foundCity();
		} else {
			runTurnScript(unit.isRecruit() ? SETTLER_SCRIPT : UNIT_SCRIPT);
		}
		targetUnit = null;
	}

	/** Runs script id from its first entry when the level has it. */
	static void runTurnScript(int id) {
		// Scripts the level does not define are skipped.
		if (id < scriptCode.length && scriptCode[id] != null) {
			AiScript.runScript(id, AiScript.getFirstEntryId(id));
		}
	}

	// ---- triggers, event flags, objectives, hints and tips ----

	static short[][] triggerData;
	static int triggerCursor;
	static int triggerCounter;
	static boolean triggerFlag;
	static int[] triggers; // flat triples {token, flags, unused}
	static boolean[][] ownedFlags; // [0 player, 1 others][unit type], triggers 10/11; [1][0] blocks command 25 (found a city)
	static boolean[][] seenFlags; // [2][n]
	static boolean[] enabledFlags;
	static boolean[] doneFlags;
	static boolean hidden;
	static boolean drawHudFlag;
	static boolean screenFlag;
	static boolean scriptFlag;
	static boolean lockFlag;
	static boolean pauseFlag;
	static boolean civPicked;
	static boolean movesPending; // a player city can fire on the player's turn: Unit.paint's marker
	static int bonusPoints;
	static boolean tutorialAdvanced;
	static int lastEventId;
	static int eventCount;
	static short[][] objectiveGrid; // objectives: negative = open, positive = done
	static StringBuffer hintBuffer = new StringBuffer(); // hint text of item (27,2)
	static boolean hintShown; // the hint box is shown
	static int hintId; // text id of the last hint
	static boolean hintClosed;
	static int pendingTip = -1; // -1 none
	static int tipIndex; // tip widget: text 1102 + tipIndex on layout 14
	static int tipFrame = -1; // tip widget: frames shown, -1 hidden
	static boolean menuPending;
	static boolean focusActive; // tutorial pointer
	static int focusLayer;
	static int focusItem;
	static int focusMode;
	static Unit focusUnit;

	/**
	 * Raises event flag flag (read by GameController.isEventRaised); not a sound. The triggers see it in
	 * this frame's pass (TriggerRunner.runTriggers); a raise from a dialog handler (fromDialog) runs
	 * that pass at once, while the dialog is still the current screen.
	 */
	static void raiseEvent(int flag, boolean fromDialog) {
		// Flags outside 0..31 alias a lower bit, since shift counts are masked to five bits.
		GameController.eventFlags |= 1 << flag;
		if (fromDialog) {
			// From a dialog, the triggers run now, while the dialog is still the current screen.
			TriggerRunner.runTriggers();
		}
	}

	/** Objective text id of a objectiveGrid value. */
	static int objectiveTextId(int value) {
		return value < 0 ? -value : value;
	}

	/** Number of objectives (non-zero objectiveGrid values). */
	static int countObjectives() {
		int count = 0;
		if (objectiveGrid != null) {
			for (int i = 0; i < objectiveGrid.length; i++) {
				if (objectiveGrid[i] != null) {
					for (int j = 0; j < objectiveGrid[i].length; j++) {
						if (objectiveGrid[i][j] != 0) {
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	// ---- encyclopedia and about ----

	static boolean launchedFromMenu; // opened from main menu 4
	static Sprite aboutFont;
	static String aboutText;
	static short[] aboutLines;
	static final int aboutLinesPerPage = 10;
	static int aboutPage;
	static int aboutPages;
	static Sprite pediaFont;
	static String pediaText;
	static short[] pediaLines;
	static final int pediaLinesPerPage = 6;
	static int pediaPage;
	static int pediaPages;
	static int pediaHeader;
	static int pediaTitle;
	static int pediaTitleMin;
	static int pediaTitleMax;
	static int pediaEntry;
	static int pediaEntryMin;
	static int pediaEntryMax;
	static int pediaRank;
	static int pediaRankText;
	static int pediaRankTitle;

	/** Extra pedia text for entry index of the 2048 category: text 2056 + index. */
	static String getDescription(int index) {
		return getText(2056 + index);
	}

	/** Rank page decoration on the pedia screen: the badge of the rank (sprites[21], frame 0..8). */
	static void drawRankBadge() {
		sprites[21].draw(gfx, pediaRank - 2168, 200, 250, 0);
	}

	// ---- maths ----

	static final java.util.Random RANDOM = new java.util.Random();

	/** A random value in [lo, hi); lo when the range is empty. */
	static int randomInt(int lo, int hi) {
		// hi is exclusive: randomInt(0, 100) gives 0..99.
		return hi <= lo ? lo : lo + RANDOM.nextInt(hi - lo);
	}

	/** The larger of a and b. */
	static int clampValue(int a, int b) {
		return a > b ? a : b;
	}

	/** The smaller of a and b. */
	static int capValue(int a, int b) {
		return a < b ? a : b;
	}

	/** Integer floor square root; 0 for values <= 0. */
	static int sqrt(int value) {
		if (value <= 0) {
			return 0;
		}
		int root = 0;
		// Uses the bit-pair method: sqrt(10) = 3, sqrt(16) = 4.
		int bit = 1 << 30;
		while (bit > value) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (value >= root + bit) {
				value -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	/** Hex steps between cells (x = row, y = column; odd rows are shifted right). */
	static int hexDistance(int x1, int y1, int x2, int y2) {
		// Converts odd-row offsets to axial. Row 2 col 1 gives q = 0, so (0,0) to (2,1) is 2
		// steps.
		int q1 = y1 - ((x1 - (x1 & 1)) >> 1);
		int q2 = y2 - ((x2 - (x2 & 1)) >> 1);
		int dq = q1 - q2;
		int dr = x1 - x2;
		int ds = dq + dr;
		if (dq < 0) {
			dq = -dq;
		}
		if (dr < 0) {
			dr = -dr;
		}
		if (ds < 0) {
			ds = -ds;
		}
		return clampValue(dq, clampValue(dr, ds));
	}

	/** Hex distance between the cells of two units. */
	static int getDistance(Unit from, Unit to) {
		return hexDistance(from.x, from.y, to.x, to.y);
	}

	/** Fixed-point format: 16.16. */
	static int toFixed(int value) {
		// toFixed(3) = 196608.
		return value << 16;
	}

	/** Rounds toward negative infinity. */
	static int fromFixed(int value) {
		// The arithmetic shift floors: -0x8000 (-0.5) gives -1.
		return value >> 16;
	}

	static int fixedAdd(int left, int right) {
		return left + right;
	}

	static int fixedSub(int left, int right) {
		return left - right;
	}

	static int fixedDiv(int dividend, int divisor) {
		// Widened to long so the shift cannot overflow: toFixed(3) / toFixed(2) = 98304 (1.5). A
		// zero divisor throws.
		return (int) (((long) dividend << 16) / divisor);
	}

	/** An angle in fixed-point radians. */
	static int angleFromDegrees(int degrees) {
		// The result is truncated: 90 degrees gives 102943.
		return (int) (degrees * Math.PI / 180 * 65536);
	}

	/** Tangent of a fixed-point radian angle, as a fixed-point value. */
	static int tan(int angle) {
		return (int) (Math.tan(angle / 65536.0) * 65536);
	}

	// ---- screens without a handler in the game classes ----

	static final int BOOT_SCREEN = 1;
	static final int PEDIA_INDEX_SCREEN = 2;
	static final int BACKGROUND = 993384; // colour behind the menus, as about and the encyclopedia fill
	static boolean askSound; // boot: no settings record yet (first run), so dialog 6 asks for the sound
	static final int[] MAIN_MENU = { 10, 11, 12, 13, 14 }; // row text ids: play, options, encyclopedia, about, exit
	static int mainMenuSel;
	/** Encyclopedia categories: {header, titleMin, titleMax, entryMin, entryMax} (ranges of handlePediaScreen). */
	static final short[][] PEDIA_CATEGORIES = { { 2140, 537, 547, 1082, 1092 }, { 2141, 1026, 1049, 2100, 2123 },
			{ 2142, 463, 499, 500, 536 }, { 2143, 2168, 2176, 2147, 2155 }, { 2144, 2052, 2055, 2048, 2051 } };
	static short[][] pediaIndex; // the categories the index offers (techs only while a tech tree is loaded)
	static int pediaIndexSel;

	/** Loads the sprite pack "/2" and creates each of its sprites. */
	static void loadSpritePack() {
		GameController.loadPack(GameController.openResource("/2"), 0, 4);
		for (int k = 0; k < spriteSlots.length; k++) {
			GameController.loadSprite(k);
		}
	}

	/** Boot: texts, settings, layouts, sprites and sounds; dialog 6 on the first run; then the main menu. */
	static void bootScreen(int state) {
		switch (state) {
		case 0:
			// Each load runs only when its data is missing, so reopening the boot screen does not
			// reload.
			if (texts == null) {
				TriggerRunner.loadData();
			}
			askSound = !loadSettings();
			inGame = false;
			if (layoutItems == null) {
				loadLayouts();
			}
			if (fonts == null || fonts[0] == null) {
				loadSpritePack();
			}
			if (soundData == null) {
				loadSounds();
			}
			dirty = true;
			break;
		case 2:
			if (dirty) {
				// the loading screen is shown once before moving on
				return;
			}
			if (askSound) {
				askSound = false;
				showDialog(6, 0, null);
			} else {
				goToScreen(4, true, true);
			}
			break;
		case 3:
			setColor(0);
			fillRect(0, 0, 240, 320);
			drawLabel(gfx, getText(2), 120, 160, Graphics.HCENTER | Graphics.TOP);
			break;
		default:
			break;
		}
	}

	/**
	 * Main menu (4): play, options, encyclopedia, about, exit. Play continues a saved game (dialog 7,
	 * campaign slot 1 first) or asks for the campaign (dialog 5: yes slot 1 and screen 5, no slot 0 and 24).
	 */
	static void mainMenuScreen(int state) {
		switch (state) {
		case 0:
			if (sprites == null || sprites[28] == null) {
				loadSpritePack();
			}
			inGame = false;
			chosenCiv = -1;
			mainMenuSel = 0;
			TriggerRunner.playSoundIfEnabled(0, 1);
			dirty = true;
			break;
		case 2: {
			int key = pollInput();
			if (key == 1 || key == 2) {
				// Wraps around: up from row 0 goes to row 4.
				mainMenuSel = (mainMenuSel + (key == 1 ? MAIN_MENU.length - 1 : 1)) % MAIN_MENU.length;
				TriggerRunner.playSound(14, 1);
				dirty = true;
			} else if (key == 19 || (key == 5 || key == 18) && mainMenuSel == 4) {
				showDialog(1, 0, null);
			} else if (key == 5 || key == 18) {
				switch (mainMenuSel) {
				case 0:
					if (hasSavedGame(1) || hasSavedGame(0)) {
						// Slot 1 is taken before slot 0 when both hold a game.
						saveSlot = hasSavedGame(1) ? 1 : 0;
						showDialog(7, 0, null);
					} else {
						saveSlot = 0;
						showDialog(5, 0, null);
					}
					break;
				case 1:
					goToScreen(15, true, true);
					break;
				case 2:
					goToScreen(PEDIA_INDEX_SCREEN, true, true);
					break;
				default:
					launchedFromMenu = true;
					goToScreen(11, true, true);
					break;
				}
			}
			break;
		}
		case 3:
			paintMenu(1, MAIN_MENU, mainMenuSel, true, false);
			break;
		default:
			break;
		}
	}

	/** Paints a menu: background, title bar, a button a row (the selected one highlighted), soft keys. */
	static void paintMenu(int titleId, int[] rows, int sel, boolean left, boolean right) {
		GameController.resetClip();
		setColor(BACKGROUND);
		fillRect(0, 0, 240, 320);
		sprites[28].draw(gfx, 0, 120, 160, 0);
		sprites[17].draw(gfx, 0, 0, 0, 0);
		fonts[0].setPalette(2);
		fonts[0].drawText(0, gfx, getText(titleId).toUpperCase(), 120, sprites[17].getHeight(0) / 2, 3);
		for (int i = 0; i < rows.length; i++) {
			int y = 80 + 45 * i;
			sprites[6].draw(gfx, i == sel ? 1 : 0, 120, y, 0);
			fonts[0].setPalette(i == sel ? 1 : 0);
			fonts[0].drawText(0, gfx, getText(rows[i]).toUpperCase(), 120, y, 3);
		}
		fonts[0].setPalette(0);
		TriggerRunner.drawSoftKeys(left, right);
	}

	/** Paints a box with text over the middle of the current screen, and soft keys. */
	static void paintBox(String text, boolean left, boolean right) {
		GameController.resetClip();
		String s = text == null ? "" : text;
		short[] lines = fonts[0].wrapText(s, 200, false);
		int h = Math.max(60, lines[0] * Sprite.FONT.getHeight() + 30);
		setColor(BACKGROUND);
		fillRect(10, 160 - h / 2, 220, h);
		setColor(Sprite.PALETTES[2]);
		gfx.drawRect(10, 160 - h / 2, 219, h - 1);
		fonts[0].setPalette(0);
		fonts[0].drawWrapped(gfx, s, lines, 120, 160, 0, lines[0], 3);
		setColor(0);
		fillRect(0, 292, 240, 28);
		TriggerRunner.drawSoftKeys(left, right);
	}

	/** Game set-up (5, 7, 24), ending in dialog 11. */
	static void setupScreen(int state) {
		switch (state) {
		case 0:
			readPackHeader(GameController.openResource("/3"));
			// A chosen level past the pack's count falls back to 0.
			if (chosenLevel >= levelCount) {
				chosenLevel = 0;
			}
			chosenCiv = -1;
			dirty = true;
			break;
		case 2: {
			int key = pollInput();
			// While the civ page shows, up and down do nothing but still play the sound and
			// redraw.
			if (chosenCiv >= 0 && key >= 1 && key <= 4) {
				// the civ page: left/right pick the civ
				if (key > 2) {
					stepCivPage(key == 4 ? 1 : -1);
				}
			} else if (key == 1 && chosenLevel > 0) {
				chosenLevel--;
			} else if (key == 2 && chosenLevel < levelCount - 1) {
				chosenLevel++;
			} else if (key == 3 && difficulty > 0) {
				difficulty--;
			} else if (key == 4 && difficulty < DIFFICULTIES - 1) {
				difficulty++;
			} else if ((key == 5 || key == 18) && screenId == 24 && chosenCiv < 0) {
				// the single game's civ page: the level is built to read its civs, no game runs until the start
				GameController.loadPack(GameController.openResource("/3"), chosenLevel, 0);
				inGame = false;
				// playerCiv is the level's own player here, so the page opens on it.
				chosenCiv = playerCiv;
				Formatter.showCivPage();
			} else if (key == 5 || key == 18) {
				// packIndex is the level that dialog 11 starts.
				packIndex = chosenLevel;
				showTextDialog(11, 0, SETUP_TEXT + 4);
			} else if (key == 19 && chosenCiv >= 0) {
				chosenCiv = -1;
			} else if (key == 19) {
				goToScreen(4, true, true);
			} else {
				return;
			}
			TriggerRunner.playSound(14, 1);
			dirty = true;
			break;
		}
		case 3: {
			Graphics g = gfx;
			GameController.resetClip();
			if (chosenCiv >= 0) {
				drawPanel(g, 4, 0, 0);
				TriggerRunner.drawSoftKeys(true, true);
				break;
			}
			g.setColor(0x102030);
			g.fillRect(0, 0, 240, 320);
			drawLabel(g, getText(SETUP_TEXT + (screenId == 5 ? 0 : screenId == 7 ? 1 : 2)), 120, 30, Graphics.HCENTER | Graphics.TOP);
			for (int k = 0; k < levelCount; k++) {
				int y = 80 + 24 * k;
				if (k == chosenLevel) {
					g.setColor(0x305070);
					g.fillRect(20, y - 2, 200, 20);
				}
				drawLabel(g, getText(levelNames[k]), 120, y, Graphics.HCENTER | Graphics.TOP);
			}
			drawLabel(g, formatText(SETUP_TEXT + 3, getText(SETUP_TEXT + 5 + difficulty)), 120, 250, Graphics.HCENTER | Graphics.TOP);
			TriggerRunner.drawSoftKeys(true, true);
			break;
		}
		default:
			break;
		}
	}

	/** Turns the civ page to the level's next civ (dir 1) or the one before (-1), leaving out the barbarians (4). */
	static void stepCivPage(int dir) {
		int at = 0;
		// chosenCiv must be in civOrder, and the order must hold a civ other than 4, or the loops
		// do not end.
		while (civOrder[at] != chosenCiv) {
			at++;
		}
		do {
			// Adding the length keeps the index non-negative when stepping back from 0.
			at = (at + dir + civOrder.length) % civOrder.length;
		} while (civOrder[at] == -1 || civOrder[at] == 4);
		chosenCiv = civOrder[at];
		Formatter.showCivPage();
	}

	static final int SETUP_TEXT = 620; // 620..622 set-up titles (5, 7, 24), 623 difficulty, 624 start prompt, 625.. difficulty names
	static final int DIFFICULTIES = 5;

	/** Text id formatted with arg, null when the text is missing. */
	static String formatText(int id, String arg) {
		String text = getText(id);
		return text == null ? null : Formatter.formatMessage(text, arg);
	}

	/** Draws a text line with the main font, or the system font before the fonts are loaded; null draws nothing. */
	static void drawLabel(Graphics g, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		// Before the sprite pack is loaded, as at boot, the system font draws.
		if (fonts != null && fonts[0] != null) {
			fonts[0].setPalette(0);
			fonts[0].drawText(g, text, x, y, anchor);
		} else {
			g.setColor(0xFFFFFF);
			g.drawString(text, x, y, anchor);
		}
	}

	// ---- map screen (8): cursor, selection, orders, end turn ----

	static final int ORDER_MOVE = 0;
	static final int ORDER_ATTACK = 1;
	static final int ORDER_FOUND = 2;
	static final int ORDER_BUILD = 3;
	static final int ORDER_ROAD = 4;
	static final int ORDER_PILLAGE = 5;
	static final int ORDER_JOIN = 6;
	static final int ORDER_FORTIFY = 7;
	static final int ORDER_SENTRY = 8;
	static final int ORDER_STRIKE = 9;
	static final int ORDER_END_TURN = 10;
	static final int ORDER_AUTO = 11; // a worker works on its own (Unit.autoMode, AI script 3)
	static final int ORDER_CITY = 14; // the city view of the own city the unit stands in
	static final int ORDER_TEXT = 600; // text id of order n: 600 + n
	static final int HUD_TEXT = 612; // 612 gold, 613 turn and year
	static int[] orderMenu; // orders of the open order menu, null when closed
	static int orderSel;

	/** The map (8). */
	static void mapScreen(int state) {
		switch (state) {
		case 0:
			if (resumeRequested) {
				resumeGame();
			}
			// A level built or a game loaded before the switch: from here on cities get their state arrays.
			isLoading = false;
			if (markerAnims == null) {
				markerAnims = new TileFx[3];
				for (int k = 0; k < markerAnims.length; k++) {
					markerAnims[k] = new TileFx();
					markerAnims[k].setSprite(sprites[15]);
					markerAnims[k].play(k, -1);
				}
			}
			orderMenu = null;
			dirty = true;
			break;
		case 1:
			orderMenu = null;
			break;
		case 2: {
			// The size before the updates tells whether a unit left the list during them.
			int count = units.size;
			for (int k = 0; k < units.size; k++) {
				Unit unit = (Unit) units.items[k];
				unit.update(GameController.FRAME_MS);
				if (unit.isAnimating() || unit.isInFlight()) {
					dirty = true;
				}
			}
			// a unit removed in its update (a spent strike, a loser) leaves the map; a shot in flight moves on
			if (units.size != count) {
				dirty = true;
			}
			for (int k = 0; k < flights.length; k++) {
				if (flights[k] != null) {
					dirty = true;
				}
			}
			// The camera tween's timer runs down before updateScroll moves the camera.
			timers[1] -= GameController.FRAME_MS;
			SaveStore.updateScroll();
			if (scrollX != prevScrollX || scrollY != prevScrollY) {
				dirty = true;
			}
			// while a hint page is current its box takes fire (TriggerRunner.stepHint), the map no key
			int key = pollInput();
			if (key == -1 || GameLogic.hasCurrentPage()) {
				return;
			}
			if (orderMenu != null) {
				orderMenuKey(key);
			} else {
				mapKey(key);
			}
			dirty = true;
			break;
		}
		case 3:
			paintMapScreen(gfx);
			break;
		default:
			break;
		}
	}

	/** Keys on the map: arrows move the cursor, fire selects or opens the order menu, 18 the in-game menu, 19 deselects, * opens the research list, # ends the turn. */
	private static void mapKey(int key) {
		switch (key) {
		case 1:
			// Up and down change the row (x); left and right change the column (y).
			moveCursor(-1, 0);
			break;
		case 2:
			moveCursor(1, 0);
			break;
		case 3:
			moveCursor(0, -1);
			break;
		case 4:
			moveCursor(0, 1);
			break;
		case 5:
			fireOnMap();
			break;
		case 16:
			goToScreen(20, true, true);
			break;
		case 17:
			endTurn();
			break;
		case 18:
			goToScreen(14, true, true);
			break;
		case 19:
			if (selectedUnit != null) {
				deselect(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the cursor one cell, aims the camera so that it shows (SaveStore.updateScroll eases the
	 * scroll there in the map's frames), and plans the selected unit's path to it.
	 */
	static void moveCursor(int dx, int dy) {
		// The cursor stays on the map, clamped to rows 0..width-1 and columns 0..height-1.
		int x = GameState.capValue(GameState.clampValue(cursorCell.x + dx, 0), width - 1);
		int y = GameState.capValue(GameState.clampValue(cursorCell.y + dy, 0), height - 1);
		cursorCell = cellGrid[x][y];
		int fromX = scrollX;
		int fromY = scrollY;
		if (!Formatter.isExpired(1)) {
			// a scroll under way: aim from where it ends
			scrollX = targetScrollX;
			scrollY = targetScrollY;
		}
		int px = GridLogic.cellScreenX(x, y);
		int py = GridLogic.cellScreenY(x, y);
		// Keeps the cell a tile from the side: with tileW 32, a cell at px 10 scrolls 22 px so it
		// lands at px 32.
		if (px < tileW) {
			scrollX -= tileW - px;
		} else if (px > 240 - tileW) {
			scrollX += px - (240 - tileW);
		}
		// Vertical margins: a row below y 34 at the top, and a row above y 277 at the bottom.
		if (py < 34 + rowHeight) {
			scrollY -= 34 + rowHeight - py;
		} else if (py > 277 - rowHeight) {
			scrollY += py - (277 - rowHeight);
		}
		SaveStore.clampScroll();
		targetScrollX = scrollX;
		targetScrollY = scrollY;
		scrollX = fromX;
		scrollY = fromY;
		timers[1] = 500; // the tween's time left in ms (at most 1500)
		Unit unit = selectedUnit;
		pendingList.clear();
		// A path is planned only for the player's own unit, in move state 1, when the cursor is
		// off its cell.
		if (unit != null && unit.kind == 1 && moveState == 1 && TriggerRunner.isOwnedByPlayer(unit)
				&& (unit.x != x || unit.y != y)) {
			findPath(pendingList, unit.x, unit.y, x, y, playerCiv, 0, true, 79, true);
		}
	}

	/**
	 * Fire on the map: the selected own city opens its view; an own selected unit opens the order menu;
	 * else (a selected city gives no orders) select what is under the cursor.
	 */
	private static void fireOnMap() {
		Cell cell = cursorCell;
		Unit unit = selectedUnit;
		if (unit != null && TriggerRunner.isOwnedByPlayer(unit)) {
			if (!unit.isCity()) {
				openOrderMenu();
				return;
			}
			if (unit.x == cell.x && unit.y == cell.y) {
				goToScreen(17, true, true);
				return;
			}
			deselect(true);
		}
		Unit pick = null;
		// An own unit is preferred over anything else. Otherwise the first unit on the stack is
		// picked.
		for (Unit u = cell.getFirstUnit(); u != null; u = cell.getNextUnit()) {
			// a unit that joined the city (state 9) is not on the map
			if (u.state != 9 && (pick == null || u.kind == 1 && TriggerRunner.isOwnedByPlayer(u) && (pick.kind != 1 || !TriggerRunner.isOwnedByPlayer(pick)))) {
				pick = u;
			}
		}
		// Empty or unseen cells get the order menu, which holds only end turn when nothing own is
		// selected.
		if (pick == null || !cell.isRevealed()) {
			openOrderMenu();
			return;
		}
		GridLogic.selectUnit(pick);
		if (pick.isCity() && TriggerRunner.isOwnedByPlayer(pick)) {
			goToScreen(17, true, true);
		}
	}

	/** A unit or city of another civ than unit's (at war or at peace) on the cell, or null. */
	private static Unit enemyOn(Cell cell, Unit unit) {
		for (Unit u = cell.getFirstUnit(); u != null; u = cell.getNextUnit()) {
			if (u.getOwner() != unit.getOwner() && u.get(8) > 0) {
				return u;
			}
		}
		return null;
	}

	/** Opens the order menu with the orders Unit has for the selected unit and the cursor cell; end turn is always last. */
	static void openOrderMenu() {
		// There is room for every order: at most nine on the unit's own cell, plus end turn.
		int[] list = new int[11];
		int n = 0;
		Unit unit = selectedUnit;
		Cell cell = cursorCell;
		if (unit != null && unit.kind == 1 && TriggerRunner.isOwnedByPlayer(unit) && unit.state != 9) {
			// Fog hides enemies, so an unseen cell offers a move.
			Unit enemy = cell.isRevealed() ? enemyOn(cell, unit) : null;
			if (unit.x != cell.x || unit.y != cell.y) {
				if (unit.isAirUnit()) {
					if (enemy != null && hexDistance(unit.x, unit.y, cell.x, cell.y) <= unit.get(10)) {
						list[n++] = ORDER_STRIKE;
					}
				} else {
					if (enemy != null && unit.isCombatUnit()) {
						list[n++] = ORDER_ATTACK;
					}
					// a unit of a civ at peace does not bar the move
					if (enemy == null || !GameLogic.areEnemies(playerCiv, enemy.getOwner())) {
						list[n++] = ORDER_MOVE;
					}
				}
			} else {
				Unit city = GridLogic.cityAt(cell.x, cell.y);
				if (unit.isRecruit() && city == null) {
					list[n++] = ORDER_FOUND;
				}
				if (unit.isWorker()) {
					if (!cell.hasImprovement() && city == null && cell.getOwnerId() == playerCiv && GridLogic.pickRandomImprovement(cell) != null) {
						list[n++] = ORDER_BUILD;
					}
					if (cell.layer == 0) {
						list[n++] = ORDER_ROAD;
					}
					list[n++] = ORDER_AUTO;
				}
				if (cell.hasImprovement() && cell.getOwnerId() != playerCiv && unit.isCombatUnit()) {
					list[n++] = ORDER_PILLAGE;
				}
				if (city != null && city.getOwner() == unit.getOwner() && city.partner == null && unit.isCombatUnit()) {
					list[n++] = ORDER_JOIN;
				}
				if (unit.isCombatUnit()) {
					list[n++] = ORDER_FORTIFY;
				}
				list[n++] = ORDER_SENTRY;
				if (city != null && city.getOwner() == playerCiv) {
					list[n++] = ORDER_CITY;
				}
			}
		}
		list[n++] = ORDER_END_TURN;
		orderMenu = new int[n];
		System.arraycopy(list, 0, orderMenu, 0, n);
		orderSel = 0;
	}

	private static void orderMenuKey(int key) {
		if (key == 1 && orderSel > 0) {
			orderSel--;
		} else if (key == 2 && orderSel < orderMenu.length - 1) {
			orderSel++;
		} else if (key == 5) {
			int order = orderMenu[orderSel];
			orderMenu = null;
			giveOrder(order);
		} else if (key == 19) {
			orderMenu = null;
		}
	}

	/** Hands an order of the menu to the selected unit (the orders themselves are Unit's). */
	static void giveOrder(int order) {
		Unit unit = selectedUnit;
		Cell cell = cursorCell;
		switch (order) {
		case ORDER_MOVE:
			GridLogic.commitPendingPath();
			return;
		case ORDER_ATTACK:
		case ORDER_STRIKE: {
			// Dialog 21's confirm carries both out: with pendingUnit the attack, flag 19 for an idle unit in
			// range (SaveStore.queueCommand), else orderApproachAttack approaches first; without it flag 31 the strike.
			// A civ at peace is asked first (yes is war); against a civ at war it runs at once.
			Unit enemy = enemyOn(cell, unit);
			// The menu offered this order only with an enemy on the cell, so enemy is not null
			// here.
			pendingCiv = enemy.getOwner();
			pendingUnit = order == ORDER_ATTACK ? enemy : null;
			pendingCell = cell;
			// Both flags are cleared so that one left from an earlier order cannot run with this
			// one.
			GameController.clearEvent(19);
			GameController.clearEvent(31);
			if (order == ORDER_STRIKE) {
				raiseEvent(31, false);
			} else {
				unit.orders.clear();
				if (hexDistance(unit.x, unit.y, cell.x, cell.y) <= unit.get(10) && unit.isIdle()) {
					pendingList.clear();
					raiseEvent(19, false);
				}
			}
			if (GameLogic.areEnemies(playerCiv, pendingCiv)) {
				// At war there is no question: the confirm runs now and returns to this screen.
				returnScreen = screenId;
				TriggerRunner.handleDialogResult(21, confirmKey);
			} else {
				showDialog(21, 0, null);
			}
			return;
		}
		case ORDER_FOUND:
			unit.foundCity();
			break;
		case ORDER_BUILD: {
			Cell tile = GridLogic.pickRandomImprovement(cell);
			if (tile != null) {
				unit.startBuild(tile);
			}
			break;
		}
		case ORDER_ROAD:
			unit.startRoad();
			break;
		case ORDER_PILLAGE:
			unit.pillageTile();
			break;
		case ORDER_JOIN:
			unit.tryJoin(GridLogic.cityAt(cell.x, cell.y), false);
			break;
		case ORDER_FORTIFY:
			unit.setState(5);
			break;
		case ORDER_SENTRY:
			unit.setStateIdle();
			break;
		case ORDER_AUTO:
			unit.autoMode = true;
			break;
		case ORDER_CITY:
			GridLogic.selectUnit(GridLogic.cityAt(cell.x, cell.y));
			goToScreen(17, true, true);
			return;
		default:
			endTurn();
			return;
		}
		// Orders that ran here drop the selection. Move, attack, strike, city view and end turn
		// returned above.
		deselect(true);
	}

	/** The end-turn command, on the player's turn only: it ends and the next civ's begins (AiScript.advanceTurn). */
	static void endTurn() {
		// Ignored while an AI civ has the turn.
		if (turnCiv != playerCiv) {
			return;
		}
		deselect(true);
		AiScript.advanceTurn();
		dirty = true;
	}

	/** Paints the map: cells with fog and borders, units, the planned path, selection and cursor, the HUD and the order menu. */
	static void paintMapScreen(Graphics g) {
		GameController.resetClip();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// Null-Graphics map drawing goes to this back buffer only during this paint.
		mapGraphics = g;
		// a city panel (Unit.paint) shows only while this paint draws one
		closePanel();
		GameLogic.paintLayer(g, 0, 0, 240, 320, false);
		// the selected unit is painted first, so a selected city takes the city panel
		for (int k = -1; k < units.size; k++) {
			Unit unit = k < 0 ? selectedUnit : (Unit) units.items[k];
			// The selected unit, drawn first, is skipped when its turn in the list comes.
			if (unit == null || k >= 0 && unit == selectedUnit) {
				continue;
			}
			Cell cell = GridLogic.cellAt(unit.x, unit.y);
			// Units on unseen cells and units joined to a city (state 9) are not drawn.
			if (cell != null && cell.isRevealed() && unit.state != 9) {
				int px = GridLogic.cellScreenX(unit.x, unit.y);
				int py = GridLogic.cellScreenY(unit.x, unit.y);
				// units in flight or on the move are drawn along their path (paintLayer leaves them out)
				if (unit.isInFlight() || unit.isMoving()) {
					px = unit.pixelX - scrollX;
					py = unit.pixelY - scrollY;
					unit.drawAnimation(px, py);
				}
				g.setColor(civColor(unit.getOwner()));
				if (unit.isCity()) {
					g.fillRect(px - tileW / 2 + 2, py - rowHeight / 2 + 2, 4, 4);
				} else {
					g.fillRect(px - 2, py - 2, 5, 5);
				}
				unit.paint(g, px, py, true);
			}
		}
		drawProjectiles(g);
		Formatter.updateTileFxAll(true);
		if (selectedUnit != null && pendingList.size > 0) {
			GameLogic.paintPlannedPath(g);
		}
		if (selectedUnit != null) {
			int px = GridLogic.cellScreenX(selectedUnit.x, selectedUnit.y);
			int py = GridLogic.cellScreenY(selectedUnit.x, selectedUnit.y);
			g.setColor(0xFFFFFF);
			g.drawRect(px - tileW / 2 + 2, py - rowHeight / 2 + 2, tileW - 5, rowHeight - 5);
		}
		if (cursorCell != null) {
			int px = GridLogic.cellScreenX(cursorCell.x, cursorCell.y);
			int py = GridLogic.cellScreenY(cursorCell.x, cursorCell.y);
			g.setColor(0xFFFF00);
			g.drawRect(px - tileW / 2, py - rowHeight / 2, tileW - 1, rowHeight - 1);
			g.drawRect(px - tileW / 2 + 1, py - rowHeight / 2 + 1, tileW - 3, rowHeight - 3);
		}
		// From here on, null-Graphics drawing goes to the city view's buffer again.
		mapGraphics = null;
		g.setColor(0x101820);
		g.fillRect(0, 0, 240, 18);
		drawLabel(g, formatText(HUD_TEXT, String.valueOf(gold)), 4, 2, Graphics.LEFT | Graphics.TOP);
		// The turn shown is 1-based.
		drawLabel(g, buildText(HUD_TEXT + 1, new String[] { String.valueOf(turnsPlayed + 1), String.valueOf(year) }), 236, 2,
				Graphics.RIGHT | Graphics.TOP);
		GameLogic.paintScreen(g);
		drawPanel(g, 14, 0, 0);
		if (orderMenu != null) {
			// The menu's bottom edge stays at y 277 whatever its length.
			int top = 277 - 18 * orderMenu.length;
			g.setColor(0x202830);
			g.fillRect(130, top - 4, 106, 18 * orderMenu.length + 8);
			g.setColor(0xFFFFFF);
			g.drawRect(130, top - 4, 105, 18 * orderMenu.length + 7);
			for (int k = 0; k < orderMenu.length; k++) {
				if (k == orderSel) {
					g.setColor(0x506070);
					g.fillRect(132, top + 18 * k - 1, 102, 17);
				}
				drawLabel(g, getText(ORDER_TEXT + orderMenu[k]), 136, top + 18 * k, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	// ---- relations screen (27), opened by the in-game menu's row 4 ----

	/**
	 * The other civs of the game and where the player stands with each (not met, peace, war);
	 * optionIndex is the selected row; back returns to the in-game menu.
	 */
	static void relationsScreen(int state) {
		switch (state) {
		case 0:
			dirty = true;
			break;
		case 2: {
			int key = pollInput();
			// The rows are counted each frame, so they follow civs that join or leave the order.
			int rows = relationCivs(null);
			if (key == 1 && optionIndex > 0) {
				optionIndex--;
			} else if (key == 2 && optionIndex < rows - 1) {
				optionIndex++;
			} else if (key == 19 || key == 18 || key == 5) {
				goToScreen(14, true, true);
			} else {
				return;
			}
			dirty = true;
			break;
		}
		case 3: {
			Graphics g = gfx;
			GameController.resetClip();
			g.setColor(BACKGROUND);
			g.fillRect(0, 0, 240, 320);
			drawLabel(g, getText(RELATION_TEXT), 120, 30, Graphics.HCENTER | Graphics.TOP);
			int[] civs = new int[civOrder.length];
			int rows = relationCivs(civs);
			for (int k = 0; k < rows; k++) {
				int civ = civs[k];
				int y = 70 + 30 * k;
				if (k == optionIndex) {
					g.setColor(0x305070);
					g.fillRect(10, y - 3, 220, 24);
				}
				g.setColor(civColor(civ));
				g.fillRect(16, y + 4, 8, 8);
				// Not met (flag 2 clear) is tested before war (flag 0), so an unmet civ never
				// shows war.
				int status = !AiScript.testFlag(civ, 2) ? 3 : AiScript.testFlag(civ, 0) ? 1 : 2;
				drawLabel(g, getText(135 + civ), 30, y, Graphics.LEFT | Graphics.TOP);
				drawLabel(g, getText(RELATION_TEXT + status), 230, y, Graphics.RIGHT | Graphics.TOP);
			}
			TriggerRunner.drawSoftKeys(false, true);
			break;
		}
		default:
			break;
		}
	}

	static final int RELATION_TEXT = 640; // 640 title, 641 war, 642 peace, 643 not met

	/** The civs of the order other than the player and the barbarians, into civs (may be null); their count. */
	private static int relationCivs(int[] civs) {
		int n = 0;
		for (int k = 0; k < civOrder.length; k++) {
			int civ = civOrder[k];
			if (civ != -1 && civ != playerCiv && civ != 4) {
				if (civs != null) {
					civs[n] = civ;
				}
				n++;
			}
		}
		return n;
	}


	/**
	 * Dialog (12): fire and the left soft key confirm, the right soft key cancels; both go to
	 * TriggerRunner.handleDialogResult, and when that switches to no other screen the dialog returns to
	 * the screen it was opened from.
	 */
	static void dialogScreen(int state) {
		switch (state) {
		case 0:
			dirty = true;
			break;
		case 2: {
			int key = pollInput();
			if (key == 5 || key == 18 || key == 19) {
				TriggerRunner.handleDialogResult(openDialogId, key == 19 ? cancelKey : confirmKey);
				// Returns only if the result handler asked for no other screen.
				if (!switchPending) {
					goToScreen(returnScreen, true, true);
				}
			}
			break;
		}
		case 3:
			paintBox(dialogText, true, true);
			if (showsTribute && openDialogId >= 22 && openDialogId <= 30) {
				fonts[0].drawText(gfx, buildText(TRIBUTE_TEXT, String.valueOf(rewardAmount)), 120, 230,
						Graphics.HCENTER | Graphics.TOP);
			}
			break;
		default:
			break;
		}
	}

	/** Message box (13): shows messageText; fire or a soft key goes to messageReturn (0 = back). */
	static void messageScreen(int state) {
		switch (state) {
		case 0:
			dirty = true;
			break;
		case 2: {
			int key = pollInput();
			if (key == 5 || key == 18 || key == 19) {
				goToScreen(messageReturn, true, true);
			}
			break;
		}
		case 3:
			paintBox(messageText, true, false);
			break;
		default:
			break;
		}
	}

	static final int RESEARCH_TEXT = 85; // dialog 20: "research %s?"

	/**
	 * Research list (20) on layout infoPanel: item 1 is the list box, item 2 one row (its height is
	 * the row spacing), items 3..10 the title, the tech's description and what it leads to. Up and
	 * down choose, fire on an available tech asks dialog 20 (yes: Formatter.startResearch makes it the
	 * research target), 19 goes back to the map, 18 opens the in-game menu.
	 */
	static void researchScreen(int state) {
		switch (state) {
		case 0:
			SaveStore.restoreColors();
			loadItem(infoPanel, 2);
			Formatter.setupResearchList();
			if (entryIds.length > 0) {
				Formatter.refreshSelection();
			}
			dirty = true;
			break;
		case 2:
			if (pollInput() == 18) {
				// pendingScreen equals screenId (20) here, so the in-game menu returns to the
				// research list.
				queueScreen(pendingScreen);
				goToScreen(14, true, true);
				return;
			}
			if (pollInput() == 19) {
				TriggerRunner.playSound(14, 1);
				goToScreen(8, true, true);
				return;
			}
			if (entryIds.length == 0) {
				return;
			}
			// Up from the first row wraps to the last, and down from the last wraps to the first.
			if (pollInput() == 1 || pollInput() == 2) {
				listSlot += pollInput() == 1 ? -1 : 1;
				if (listSlot < 0) {
					listSlot = entryIds.length - 1;
				} else if (listSlot >= entryIds.length) {
					listSlot = 0;
				}
				// Scrolls the chosen row to the box top, kept between scrollMin and 0: row 3 at 20
				// px per row gives -60.
				scrollOffset = clampValue(scrollMin, capValue(-rowSpacing * listSlot, 0));
				Formatter.refreshSelection();
				TriggerRunner.playSound(14, 1);
			}
			if (pollInput() == 5) {
				int id = entryIds[listSlot];
				// Asks only for an available tech that is not already the target, and only while
				// not every tech is listed.
				if (Formatter.isResearchable(id, true) && id != researchTech && !allOpen) {
					showConfirm(20, 0, buildText(RESEARCH_TEXT, getText(463 + id)));
				}
				TriggerRunner.playSound(14, 1);
			}
			break;
		case 3:
			// The list paints only on frames that asked for a redraw.
			if (dirty) {
				setColor(BACKGROUND);
				fillRect(0, 0, 240, 320);
				drawPanel(gfx, infoPanel, 0, 0);
				loadItem(infoPanel, 1);
				int boxX = itemX;
				int boxY = itemY;
				int boxHeight = itemHeight;
				GameController.pushClip();
				gfx.setClip(boxX, boxY, itemWidth, boxHeight);
				for (int i = 0; i < entryIds.length; i++) {
					int entryY = boxY + scrollOffset + i * rowSpacing;
					// Rows wholly outside the box are skipped, and the clip cuts the rest.
					if (entryY + rowSpacing <= boxY || entryY >= boxY + boxHeight) {
						continue;
					}
					int id = entryIds[i];
					String name = getText(463 + id);
					if (id == researchTech && researchRate > 0) {
						// Turns left are rounded up: 45 to go at 10 a turn shows 5.
						name = name + " (" + SaveStore.ceilDiv(clampValue(pendingTimer, 0), researchRate) + " "
								+ getText(1093) + ")";
					}
					// the chosen row is highlighted, known techs are grey
					fonts[0].setPalette(i == listSlot ? 2 : Formatter.isReady(id, true) ? 3 : id == researchTech ? 1 : 0);
					fonts[0].drawText(0, gfx, name, boxX + 4, entryY, 20);
				}
				fonts[0].setPalette(0);
				GameController.popClip();
				drawPanel(gfx, 28, 0, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Encyclopedia index: up/down choose a category, fire sets the pedia fields of its ranges and opens
	 * the page screen (16), whose back key returns here; back returns to the main menu.
	 */
	static void pediaIndexScreen(int state) {
		switch (state) {
		case 0: {
			short[][] list = new short[PEDIA_CATEGORIES.length][];
			int n = 0;
			for (int i = 0; i < PEDIA_CATEGORIES.length; i++) {
				// The tech category (titles from 463) is offered only while a tech tree is loaded.
				if (PEDIA_CATEGORIES[i][1] != 463 || groups != null) {
					list[n++] = PEDIA_CATEGORIES[i];
				}
			}
			pediaIndex = new short[n][];
			System.arraycopy(list, 0, pediaIndex, 0, n);
			// The remembered row is reset when the list got shorter.
			if (pediaIndexSel >= n) {
				pediaIndexSel = 0;
			}
			dirty = true;
			break;
		}
		case 2: {
			int key = pollInput();
			if (key == 1 || key == 2) {
				pediaIndexSel = (pediaIndexSel + (key == 1 ? pediaIndex.length - 1 : 1)) % pediaIndex.length;
				TriggerRunner.playSound(14, 1);
				dirty = true;
			} else if (key == 5 || key == 18) {
				short[] category = pediaIndex[pediaIndexSel];
				pediaHeader = category[0];
				pediaTitle = pediaTitleMin = category[1];
				pediaTitleMax = category[2];
				pediaEntry = pediaEntryMin = category[3];
				pediaEntryMax = category[4];
				pediaRank = 2168;
				pediaRankText = 2162;
				pediaRankTitle = 2158;
				launchedFromMenu = false;
				goToScreen(16, true, true);
			} else if (key == 19) {
				goToScreen(4, true, true);
			}
			break;
		}
		case 3: {
			int[] rows = new int[pediaIndex.length];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = pediaIndex[i][0];
			}
			paintMenu(12, rows, pediaIndexSel, false, true);
			break;
		}
		default:
			break;
		}
	}
}
