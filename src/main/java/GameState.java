import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
	static boolean isTutorial; // a game is in progress (the name misleads)
	static boolean twoPlayer; // a level briefing is pending (the name misleads)

	/** Requests a switch to screen id (0 = back to the previous screen); the loop applies it after the update. */
	static void goToScreen(int id, boolean resetInput, boolean resetSound) {
		pendingScreen = id == 0 ? previousScreen : id;
		switchPending = true;
	}

	/** Applies a requested switch: the old handler closes, then the new one opens. */
	static void applyScreenSwitch() {
		while (switchPending) {
			switchPending = false;
			int old = screenId;
			previousScreen = old;
			screenId = pendingScreen;
			GameController.runHandler(old, 1);
			GameController.runHandler(screenId, 0);
			dirty = true;
		}
	}

	static void changeScreen(int id, int transition) {
		GameController.transition(id, transition, false);
	}

	/** Remembers the screen to return to before a menu or panel opens. */
	static void queueScreen(int screen) {
		// TODO: Menus and screens
	}

	static void exitApp() {
		GameController.running = false;
		stopSound(false);
		GameMidlet.instance.notifyDestroyed();
	}

	// ---- input ----

	static int currentKey = -1; // game key of this frame, -1 none
	static int confirmKey; // key codes that TriggerRunner.handleDialogResult compares with
	static int cancelKey;
	static boolean pendingExit; // the debug key sequences are matched
	static int[] exitKeys;
	static int[] cheatKeys;
	static int keyIndex; // progress in exitKeys / cheatKeys (one shared counter)

	/** The game key of this frame, -1 none; reading does not consume it. */
	static int pollInput() {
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
	static byte[] slotKind; // tile-FX slots, all of one length
	static byte[] slotParam;
	static byte[] slotLevel;
	static boolean[] slotFlag;
	static boolean[] slotActive;
	static TileFx[] slotFx;
	static int[][] palettes;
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
		// TODO: New game and the map screen
	}

	/** Ends the city-panel drawing. */
	static void endDraw() {
		// TODO: New game and the map screen
	}

	/** Ends a panel paint. */
	static void flushGfx(Graphics g, boolean flag) {
		// TODO: Menus and screens
	}

	/** Re-applies palette number palette and redraws. */
	static void invalidate(int palette) {
		// TODO: Menus and screens
	}

	/** Reports an unsupported tile-FX level (may do nothing). */
	static void reportError(int code) {
		// TODO: Menus and screens
	}

	// ---- layouts and items (layout registers) ----

	static int anchorX; // item x
	static int anchorY; // item y
	static int wrapWidth; // item width
	static int lineHeight; // item height
	static boolean backAllowed; // item visible
	static int helpAlt; // item frame
	static int helpPage; // item sprite sheet (index into sprites)
	static int hitDirection; // item direction/transform (0/2/4/6/8)
	static int spriteType; // item kind: 1 plain rect, 12 sprite frame
	static int flagTarget; // item's linked flag, -1 none
	static int selectionDepth; // < 0 none
	static int elementColor; // arc item
	static int arcStart;
	static int arcSweep;
	static boolean arcMode;
	static int[] rectBuffer = new int[4];
	static int markCount; // single-mark bookkeeping of SaveStore.markCellFlag / releaseCell
	static int markedX = -1;
	static int markedY;
	static int lastMarkedX;
	static int lastMarkedY;
	static boolean markActive;
	static boolean markHidden;
	static int[] unitStates; // per layout entry: low 16 bits state 0..8, high 16 bits flags (not Unit.unitStates)
	static int[][] stateTable; // saved entry words, rows of unitStates.length
	static boolean[] flagsSet; // per-entry special flag
	static int activeStateMask;

	/** Loads the registers of a layout item. */
	static void selectPanel(int layout, int item) {
		// TODO: Menus and screens
	}

	/** Writes the registers back to the item. */
	static void endPage(int layout, int item) {
		// TODO: Menus and screens
	}

	static void drawPanel(Graphics g, int layout, int dx, int dy) {
		// TODO: Menus and screens
	}

	/** After beginFrame, clips to the item's rect. */
	static void deselectPanel(int layout, int item) {
		// TODO: Menus and screens
	}

	static void setVisible(int layout, int item, boolean visible) {
		// TODO: Menus and screens
	}

	static void setText(int layout, int item, String text) {
		// TODO: Menus and screens
	}

	static void setIntValue(int layout, int item, int textId) {
		// TODO: Menus and screens
	}

	static void setById(int layout, int item, int frame) {
		// TODO: Menus and screens
	}

	static void setPos(int layout, int item, int x) {
		// TODO: Menus and screens
	}

	static void setInt(int layout, int item, int y) {
		// TODO: Menus and screens
	}

	/** Shifts a layout by shift. */
	static void setCount(int layout, int shift) {
		// TODO: Menus and screens
	}

	/** Sets the item's int state (highlighted row, index, page). */
	static void setChecked(int layout, int item, int value) {
		// TODO: Menus and screens
	}

	/** Greys the item out (0/1). */
	static void setEnabledFlag(int layout, int item, int value) {
		// TODO: Menus and screens
	}

	static void setItemEnabled(int layout, int item, boolean enabled) {
		// TODO: Menus and screens
	}

	/** Layer flag B. */
	static void setEnabled(int layer, boolean on) {
		// TODO: Menus and screens
	}

	/** Layer state, 2 = shown/active. */
	static void setPanelState(int layer, int state) {
		// TODO: Menus and screens
	}

	/** Layer flag A. */
	static void setPageFlag(int layer, boolean on) {
		// TODO: Menus and screens
	}

	/** Marks a layout for redraw. */
	static void refreshPage(int layout) {
		// TODO: Menus and screens
	}

	/** Starts paging the item text. */
	static void showLayer(int layout, int item) {
		// TODO: Menus and screens
	}

	/** Number of items in a layout. */
	static int countEntries(int layout) {
		// TODO: Menus and screens
		return 0;
	}

	/** Sets or clears the item's linked flag (flagTarget). */
	static void setFlag(int layout, int item, boolean on) {
		// TODO: Menus and screens
	}

	static void selectPrimary(int layout) {
		// TODO: Menus and screens
	}

	/** Called after SaveStore changes the item registers (a layout helper, not a script). */
	static void runScript(int layout, int item) {
		// TODO: Menus and screens
	}

	static void updateMarker(int layout, int item) {
		// TODO: Menus and screens
	}

	/** Resets the slot of entry when its state becomes 0 or 8. */
	static void resetSlot(int entry) {
		// TODO: Menus and screens
	}

	// ---- text and fonts ----

	static Sprite[] fonts; // [0] = main font
	static StringBuffer textBuf = new StringBuffer(); // shared buffer of Formatter.formatMessage
	static String titleText; // label of the sound option
	static int timerCur = -1; // text pager: current page, -1 closed
	static int timerMax; // text pager: page count
	static int stepSize; // text pager: lines per page
	static int progressValue; // text pager: first line
	static int progressMax; // text pager: line count

	/** Text by id, null when missing. */
	static String getText(int id) {
		// TODO: Menus and screens
		return null;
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

	/** Loads the text pack. */
	static void loadTexts(String resource) throws Exception {
		// TODO: Menus and screens
	}

	/** Text id of a unit or building name. */
	static int idOf(Unit unit) {
		return AiScript.getUnitOffset(unit.kind, unit.get(4));
	}

	// ---- dialogs and messages ----

	static int menuSelection; // id of the open dialog
	static int hoverCiv; // arg of the open dialog
	static Object hoverData; // data of the open dialog
	static int pendingDialog = -1; // deferred dialog, -1 none
	static int pendingDialogArg;
	static Object pendingDialogData;
	static int nextDialog = -1; // dialog chained after dialog 21 is cancelled, -1 none
	static Object nextDialogData;
	static int messageState; // action after a message
	static int pendingCiv; // civ of dialogs 21/22
	static Unit pendingUnit; // dialog 19: captured city; dialog 21: unit
	static Unit pendingUpgrade; // dialog 19: captor
	static Cell pendingCell; // cell of the move/strike that dialog 21 confirms
	static boolean confirmCapture; // ask with dialog 19 before a city is captured
	static int iconIndex; // diplomacy dialog decoration
	static int iconFrame;
	static int rewardAmount;
	static int rewardTier;
	static boolean showPanel;
	static int[][] unitValueTable;

	/** Opens dialog screen 12. */
	static void showDialog(int id, int arg, Object data) {
		// TODO: Menus and screens
	}

	/** Opens dialog screen 12 with a text id. */
	static void showMenu(int id, int arg, int textId) {
		// TODO: Menus and screens
	}

	/** Opens dialog id with the given text. */
	static void showConfirm(int id, int arg, String text) {
		// TODO: Menus and screens
	}

	/** Message screen 13; then goes to returnScreen (0 = back). */
	static void showMessage(String text, int returnScreen, boolean flag, boolean flag2, int style, int extra) {
		// TODO: Menus and screens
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
	static int cursorMode = 5; // options row 5..7
	static int mode; // rules mode 1/2 (triggers 41/42)
	static int gameMode; // 4/5 special/menu mode; 1 selects the campaign save blocks
	static boolean battleMode; // objectives opened from the in-game menu
	static boolean tutorialActive; // tutorial gates for leaving the city and production screens
	static boolean returnAllowed;
	static boolean leaveAllowed;

	/** In-game menu close. */
	static void doUpdate() {
		// TODO: Menus and screens
	}

	// ---- research list ----

	static int[] entryIds;
	static int listSlot;
	static int visibleCount;
	static int rowSpacing;
	static int viewHeight;
	static int scrollMin;
	static int scrollOffset;
	static int hoverId; // research target
	static int hoverPct; // percent of the research target
	static boolean allOpen; // every tech listed
	static int infoPanel; // layout id of the tech info panel
	static int labelCount; // next info label slot
	static int refreshFlag; // panel 21 flag

	/** Fills the next info label slot (labelCount); textId -1 = blank. */
	static void setLabel(int textId, String value, boolean marked) {
		// TODO: Cities and research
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
	static byte[] groupCounts;
	static int idxA; // groupCounts index of group 2
	static int idxB; // groupCounts index of group 1
	static boolean hasExtra;
	static boolean blockingFlag;
	static boolean attachedSelected;

	// ---- city view ----

	static int subMode;
	static int subSel;
	static int subCount;
	static int scrollIdx;
	static int visibleRows;
	static int maxScroll;
	static int rowH;
	static int listScrollY; // pixel offset of the building list (not the map camera)
	static Image titleImage;
	static boolean needsRedraw; // Formatter's own flag: repaint the city-view map
	static int viewX; // map position of the city view
	static int viewY;
	static boolean pendingRefresh; // set when the city list opens, cleared at the player's turn start

	/** The city view item (6,26) has more to show. */
	static boolean hasPendingBonus() {
		// TODO: Cities and research
		return false;
	}

	// ---- objectives screen (22) ----

	static int optionCount; // number of objectives
	static int selectedIndex;
	static int pageIndexCount;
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
	static boolean waitingForInput;
	static boolean canReturn;
	static String selectedLabel;
	static int civId; // level id 4..15 choosing per-level texts
	static int textVariant;
	static int[] civStats; // two values for text 14348

	// ---- sound ----

	static Player player;
	static int soundId = -1; // id now playing, -1 none
	static InputStream[] soundData; // 32 resettable streams
	static byte[] soundTypes;

	/** Stops and closes the player; soundId = -1. */
	static void stopSound(boolean flag) {
		// TODO: Menus and screens
	}

	static String mimeType(int type) {
		// TODO: Menus and screens
		return null;
	}

	/** Plays sound id. */
	static void playEffect(int id, int count) {
		// TODO: Menus and screens
	}

	// ---- settings and system records ----

	static byte[] settings = new byte[84]; // record "CIV": [82] sound 0/1/2, [5] hints off, [2] campaign flag
	static byte[] firstRunFlags = new byte[2]; // record "SYS": [1] overlay seen

	/** Data of the first record of store name, null when missing or empty. */
	static byte[] openStore(String name) {
		// TODO: Save, load and settings
		return null;
	}

	/** Writes table as the only record of store name. */
	static void saveStore(String name, byte[] table) {
		// TODO: Save, load and settings
	}

	// ---- game set-up and start ----

	static int saveSlot; // 0..3
	static int chosenLevel;
	static int packIndex; // entry of the level pack "/3"
	static int pageIdx; // civ page on set-up layout 4
	static boolean gameStarted;
	static boolean skipIntro;
	static boolean resumeRequested;
	static boolean resumeWithBonus;
	static boolean isLoading; // a game is being loaded or built

	/** Resets the game session (meaning of the flags unknown). */
	static void resetSession(boolean flag1, boolean flag2) {
		// TODO: New game and the map screen
	}

	// ---- save buffer writers ----

	static byte[] buffer;
	static int bufPos;
	static int bitPos; // LSB first, 0..7

	/** Save writer (not a fill): short length, then one bit each. */
	static void fillFalse(boolean[] values) {
		// TODO: Save, load and settings
	}

	/** Save writer: short length, then each value aligned, 4 bytes little-endian. */
	static void fillFalse(int[] values) {
		// TODO: Save, load and settings
	}

	/** Save writer: short length, then a short each. */
	static void fillFalse(short[] values) {
		// TODO: Save, load and settings
	}

	/** Save writer: short row count, then SaveStore.writeBytes per row. */
	static void fillFalse(byte[][] rows) {
		// TODO: Save, load and settings
	}

	/** Save writer: short row count, then fillFalse(short[]) per row. */
	static void fillFalse(short[][] rows) {
		// TODO: Save, load and settings
	}

	/** Save writer: short count, then SaveStore.writeString each. */
	static void fillFalse(String[] values) {
		// TODO: Save, load and settings
	}

	/** Save writer: short row count, then fillFalse(boolean[]) per row. */
	static void fillFalse(boolean[][] rows) {
		// TODO: Save, load and settings
	}

	/** String writer of SaveStore.writeString: short length, then a short per char. */
	static void setText(char[] chars) {
		// TODO: Save, load and settings
	}

	// ---- session state that only the save format names ----

	static int playerCount;
	static int turn;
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
	static boolean advisorOn;
	static boolean autoSave;
	static boolean[] knownTechs;
	static boolean[] metPlayers;
	static boolean[] builtWonders;
	static boolean[] revealedRegions;
	static boolean[] campaignFlags;
	static int currentResearch;
	static int researchProgress;
	static int taxRate;
	static int scienceRate;
	static int luxuryRate;
	static int score;
	static int year;
	static int turnLimit;
	static int government;
	static byte[][] regionData;
	static byte[][] treaties;
	static byte[][] borderData;
	static int anarchyTurns;
	static int goldenAgeTurns;
	static int peaceTurns;
	static int warCount;
	static int allianceCount;
	static int lastEvent;
	static int eventStage;
	static int eventTimer;
	static int eventTarget;
	static byte[] techProgress;
	static byte[] relations;
	static byte[] wonderOwners;
	static byte[] wonderProgress;
	static byte[] wonderCities;
	static byte[] campaignUnlocks;
	static byte[] campaignRewards;
	static byte[] campaignMedals;
	static byte[] campaignStars;
	static short[] diplomacyScores;
	static short[] campaignTimes;
	static int questState;
	static int questTarget;
	static int questStep;
	static int tutorialStep;
	static int historyIndex;
	static int borderVersion;
	static int victoryType;
	static int victoryStage;
	static short[][] tradeRoutes;
	static short[][] aiPlans;
	static short[][] historyLog;
	static short[][] statistics;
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
	static int tileWidth; // cell size in px for the scroll bounds
	static int tileHeight;
	static int[][] pattern; // [6][3] neighbour directions: rows 0-2 even rows, 3-5 odd rows
	static Cell[] tileCells; // improvement templates
	static Sprite[] tileImages; // map tiles: [3] unexplored, [13] city-site marker
	static int scrollX; // map camera: world pixel at the screen origin
	static int scrollY;
	static int prevScrollX;
	static int prevScrollY;
	static int targetScrollX; // camera tween target
	static int targetScrollY;
	static int pendingScroll = -1; // -1 none, 0 up, 1 left, 2 right, 3 down
	static int scrollOrigin = -1; // -1 unset
	static int panelX; // edge marker position for the scroll direction
	static int panelY;
	static int panelOffset;
	static int mapLeft; // scroll bounds in cells
	static int mapRight;
	static int mapTop;
	static int mapBottom;
	static int cameraX; // map camera in pixels (screen = pixel - camera)
	static int cameraY;
	static int flightBaseY; // base row of the air-strike line
	static int viewBottom; // bottom of the map view (272 while the city panel shows)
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
	static boolean blocked; // while set, GridLogic.findFreeTile returns null
	static boolean[] flags; // GridLogic.setAllFlags stores the negation
	static Sprite[] unitSprites; // unit graphics: 5 projectile/death effect, 8/9 city by era
	static TileFx[] markerAnims; // [2] = selection marker
	static boolean highlightActive; // hover frame for highlightedUnit
	static Unit highlightedUnit;
	static boolean showUnitInfo; // hover panel for ready player cities
	static boolean projectileVisible;
	static Cell cursorCell; // map cursor cell

	/** The body of GameLogic.paintLayer. */
	static void drawMapLayer(Graphics g, boolean onlyDirty) {
		// TODO: New game and the map screen
	}

	/** Draws the edge/border mark of a cell for hex direction 0..5. */
	static void drawDotAt(Graphics g, Cell cell, int direction, boolean flag) {
		// TODO: New game and the map screen
	}

	/** Draws a sprite frame on a map cell; g null = the map buffer. */
	static void drawTile(Graphics g, Sprite sprite, int frame, int x, int y, int anchor, boolean flag) {
		// TODO: New game and the map screen
	}

	/** Draws a unit or city at pixel x, y. */
	static void drawUnit(Unit unit, int x, int y, boolean flag1, boolean flag2) {
		// TODO: New game and the map screen
	}

	/** Parity source of the neighbour pattern: the row (odd rows are shifted right). */
	static int getRowOffset(int row) {
		return row;
	}

	/** A new Cell from tile template id. */
	static Cell createTile(int id) {
		// TODO: New game and the map screen
		return null;
	}

	static void updateCell(int x, int y, boolean flag) {
		// TODO: New game and the map screen
	}

	/** Marks map cell (x, y) for repaint. */
	static void refreshTile(int x, int y, boolean flag) {
		// TODO: New game and the map screen
	}

	/** Marks map cell (x, y) for redraw. */
	static void markDirty(int x, int y, boolean flag) {
		// TODO: New game and the map screen
	}

	static void redrawAll() {
		// TODO: New game and the map screen
	}

	static void refreshMap(boolean full) {
		// TODO: New game and the map screen
	}

	static void refreshView(boolean flag) {
		// TODO: New game and the map screen
	}

	/** Refreshes the map view at the player's turn start. */
	static void refreshGameView(boolean flag1, boolean flag2) {
		// TODO: New game and the map screen
	}

	/** Redraw after a script text page step. */
	static void updateView() {
		// TODO: New game and the map screen
	}

	/** Refreshes the map view after centring. */
	static void updateView(boolean flag) {
		// TODO: New game and the map screen
	}

	/** Refreshes the HUD and totals after gold or unit changes. */
	static void refreshGame(boolean flag) {
		// TODO: New game and the map screen
	}

	/** Refreshes the HUD after gold or era changes. */
	static void updateProgressBar(boolean flag) {
		// TODO: New game and the map screen
	}

	/** Centres the camera on cell (x = row, y = col). */
	static void focusOn(int x, int y, boolean flag) {
		// TODO: New game and the map screen
	}

	/** Centres the camera on a cell. */
	static void focusCell(Cell cell, boolean flag1, boolean flag2) {
		// TODO: New game and the map screen
	}

	/** Centres the camera so that cell (x, y) shows at (screenX, screenY). */
	static void redrawUnitAt(int x, int y, int screenX, int screenY, boolean flag, boolean flag2, boolean flag3) {
		// TODO: New game and the map screen
	}

	/** Pick radius of a cell of size w x h. */
	static int getRadius(int w, int h) {
		// TODO: New game and the map screen
		return 0;
	}

	/** Queues a refresh of cell (x, y); called only by GridLogic.refreshCell. */
	static void queueMove(int x, int y, boolean flag, int arg, int value) {
		// TODO: New game and the map screen
	}

	/** Called only by GridLogic.enableAllFlags. */
	static void applyFlags(boolean on) {
		// TODO: New game and the map screen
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
	static UnitList selected = new UnitList(); // GridLogic's scratch list
	static UnitList scratchCells = new UnitList();
	static UnitList candidateCells = new UnitList(); // scratch: a civ's cells (SaveStore.countByType)
	static UnitList nearbyUnits = new UnitList(); // units the acting AI unit considers
	static UnitList targetUnits = new UnitList(); // scratch: enemy targets in range
	static UnitList levelUnits = new UnitList(); // scratch: TriggerRunner.getCellResult
	static UnitList tempTiles = new UnitList();
	static UnitList tempUnits = new UnitList();
	static UnitList cellQueue = new UnitList();
	static UnitList unitBuffer = new UnitList();
	static UnitList deployList = new UnitList();
	static UnitList eventUnits = new UnitList(); // this turn: units the player attacked
	static UnitList targetCells = new UnitList(); // this turn: cells the player pillaged
	static UnitList builtTiles = new UnitList(); // this turn: improvements built
	static UnitList recentUnits = new UnitList(); // this turn: units and buildings produced

	/** Adds a unit to units and to the unit stack of its cell. */
	static void addUnit(Unit unit) {
		// TODO: New game and the map screen
	}

	/** Places a produced copy for owner at (x, y). */
	static void spawnUnit(Unit unit, int owner, int x, int y) {
		// TODO: New game and the map screen
	}

	/** Creates a unit from template type for civ at cell (x, y). */
	static Unit placeUnit(int type, int civ, int x, int y, int level, boolean flag) {
		// TODO: New game and the map screen
		return null;
	}

	static void setSelectedUnit(Unit unit, boolean flag) {
		// TODO: New game and the map screen
	}

	static void clearSelection() {
		// TODO: New game and the map screen
	}

	static void deselect(boolean flag) {
		// TODO: New game and the map screen
	}

	/** Refreshes the selection HUD after the selected unit changed state. */
	static void refreshSelection(boolean flag) {
		// TODO: New game and the map screen
	}

	/** Closes the unit info panel. */
	static void closePanel() {
		// TODO: New game and the map screen
	}

	/** Acts on the target list found for the selected unit. */
	static void processList(UnitList targets) {
		// TODO: New game and the map screen
	}

	/** Called at the end of GridLogic.selectTile as (1, false). */
	static void applyStep(int step, boolean flag) {
		// TODO: New game and the map screen
	}

	/** Collects the targets unit can attack (mode 1) into out (may be null); true if any. */
	static boolean hasTargets(Unit unit, int mode, UnitList out) {
		// TODO: Unit orders
		return false;
	}

	/**
	 * Path search from (x, y) to (tx, ty); fills path with the cells after the start up to the target.
	 * limit, clearPath and checkTarget are the likely meanings (report-model section 3).
	 */
	static boolean tryMoveUnit(UnitList path, int x, int y, int tx, int ty, int civ, int limit, boolean clearPath, int mask, boolean checkTarget) {
		// TODO: Unit orders
		return false;
	}

	/** Path length from one unit to another, <= 0 when there is none. */
	static int findPathCost(Unit from, Unit to) {
		// TODO: Unit orders
		return 0;
	}

	static int distanceTo(Unit from, Unit to, boolean flag) {
		// TODO: Unit orders
		return 0;
	}

	/** The cell's territory lets the unit stay. */
	static boolean isAllowed(Cell cell, Unit unit) {
		// TODO: Unit orders
		return false;
	}

	/** The cell is not free as a settler/worker target. */
	static boolean isCellBusy(Cell cell) {
		// TODO: Unit orders
		return false;
	}

	/** An enemy unit can attack the cell. */
	static boolean isThreatened(Unit unit, Cell cell) {
		// TODO: Unit orders
		return false;
	}

	/** An own-territory cell that heals 3. */
	static boolean isHealingSite(Cell cell) {
		// TODO: Unit orders
		return false;
	}

	/** Starts a projectile/effect flight. */
	static void showTileAt(int fromX, int fromY, int toX, int toY, int durationMs, Sprite sprite, int kind, int extra) {
		// TODO: Unit orders
	}

	// ---- civs, turns, economy, eras and techs ----

	static int playerCiv;
	static int turnCiv; // civ whose turn it is
	static int startCiv; // civ of trigger key 1
	static byte[] civOrder; // -1 = empty slot
	static int civCursor;
	static int[][] civTable; // [civ] = {unique unit type or -1, bonus %, unique unit name text id}
	static int gold;
	static int difficulty;
	static int[] difficultyRates; // percent, never 0
	static int aiLevel; // 0..4, the player's handicap
	static int scenario; // level id (4 no upkeep, 5 tutorial, 12 barbarians keep cities)
	static int turnCount; // rounds played
	static int turnIndex;
	static int turnsPlayed;
	static int currentRound;
	static int turnTimer;
	static int victorCiv = -1; // -1 none
	static int gameTimer;
	static int lastTimer;
	static int incomeRate; // gold a script gives or asks
	static int era;
	static int eraValue;
	static int[] eraChoices; // triples {value, choiceA, choiceB} per era
	static int stageStart; // era choice screen
	static int stageEnd;
	static int menuCursor;
	static int lastMenu;
	static boolean menuReturnFlag;
	static byte[] triggerDone; // advances owned
	static boolean[] unlocked; // techs present in this game
	static byte[][] groups; // tech prerequisite groups
	static byte[] groupIdx; // resource to tech, -1 none
	static byte[][] stateMatrix; // [side][tech]
	static int[] unitValues; // tech cost per tech id
	static int pendingUnitId = -1; // player research countdown: target, -1 none
	static int pendingTimer;
	static int timerStep;
	static int timerTarget = -1; // AI research race countdown: target, -1 none
	static int timerCount;
	static int timerState;
	static int[][] counts; // [civ][resource] strategic resource counts
	static int[] pendingSlots; // civs whose counts must be rebuilt, -1 empty
	static int[] resourcePool; // [side] population lost to kind-9 strikes
	static int[][] unitCounts; // [civ][type] units lost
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

	/** Grants advance/tech id to the player (true) or the AI side (false). */
	static void setUnitFlag(int id, boolean player) {
		// TODO: Cities and research
	}

	static void setBlocked(int id, boolean forPlayer) {
		// TODO: Cities and research
	}

	/** The city claims the tile. */
	static void claimTile(Cell cell, Unit city) {
		// TODO: Cities and research
	}

	/** Cheat "win". */
	static void finishMatch(boolean win) {
		// TODO: Turns and AI
	}

	// ---- AI script state ----

	static byte[][] scriptCode; // per script; [n][1] = first entry id
	static byte[][] scriptState; // per script {status, entry, onSuccess, onFailure}
	static byte[] scriptArgs; // arguments of the current command
	static int scriptIndex; // script now running
	static int savedScript; // script suspended by command 16
	static int optionIndex; // script suspended by a diplomacy menu; the in-game menu sets 0 before 27
	static int[] flagBits; // per civ: 0 at war with the player, 1 war mode, 2 met
	static byte[][] levelBytes; // [civ][i]
	static int[] sideState; // AI personality 0..3 per civ type
	static int civType; // sideState index of the civ the script acts for
	static int currentMove; // civ the script acts for
	static Unit activeUnit; // city the production commands act on
	static Unit targetUnit; // unit the unit commands act on
	static boolean warMode;
	static boolean alertMode;
	static boolean[][] lockedFlags; // [1][0] blocks command 25 (found a city)
	static byte[][] buildOrder; // 7 build lists
	static int[][] slots; // -1 = empty
	static byte[] slotKeys; // key, value pairs
	static boolean[] slotLocked;
	static byte[][] entryTable; // barbarian unit types per set
	static int entryIndex;
	static int[] percentTable;
	static int[] maxValues;
	static int pageIndex; // maxValues index
	static int[] rangeLimits; // [0] = maximum pickTarget distance, -1 no limit
	static int[] targetCell = { -1, -1 }; // {row, col} of a random empty cell for barbarians
	static int captureCount;
	static int lastTarget;
	static int spawnCount;
	static int coordX;
	static int coordY;
	static int sequenceMode; // 1 = script text pages run
	static int focusPage = -1; // layout of the open script text box, -1 none
	static int focusSlot = -1; // item of the open script text box
	static int loadedScriptId; // text script handed to AiScript.loadScript
	static int loadMode;
	static boolean needsReload; // re-lay out the text box before the next step
	static boolean inWait; // false while a script text box is open

	/** Nearest unattached unit of civ with role within maxDist, or null. */
	static Unit findNearestUnit(Unit unit, int civ, int role, int maxDist) {
		// TODO: Turns and AI
		return null;
	}

	static void moveUnitTo(Unit unit, boolean flag) {
		// TODO: Turns and AI
	}

	/** A per-civ limit on units with a command set. */
	static int getCivTotal(int civ) {
		// TODO: Turns and AI
		return 0;
	}

	/** Price to pay for amount gold. */
	static int getPrice(int amount) {
		// TODO: Turns and AI
		return 0;
	}

	// ---- triggers, event flags, objectives, hints and tips ----

	static short[][] triggerData;
	static int triggerCursor;
	static int triggerCounter;
	static boolean triggerFlag;
	static int[] triggers; // flat triples {token, flags, unused}
	static boolean[][] ownedFlags; // [2][n]
	static boolean[][] seenFlags; // [2][n]
	static boolean[] enabledFlags;
	static boolean[] doneFlags;
	static boolean hidden;
	static boolean drawHudFlag;
	static boolean screenFlag;
	static boolean scriptFlag;
	static boolean lockFlag;
	static boolean alertFlag;
	static boolean pauseFlag;
	static boolean civPicked;
	static boolean movesPending;
	static int selectedRes;
	static int bonusPoints;
	static boolean eventFlag;
	static int lastEventId;
	static int eventCount;
	static short[][] slotGrid; // objectives: negative = open, positive = done
	static StringBuffer hintBuffer = new StringBuffer(); // hint text of item (27,2)
	static boolean hasCustomName; // the hint box is shown
	static int hintId; // text id of the last hint
	static boolean hintClosed;
	static int pendingTip = -1; // -1 none
	static int menuItem; // tip widget: text 1102 + menuItem on layout 14
	static int currentIndex;
	static boolean menuPending;
	static boolean focusActive; // tutorial pointer
	static int focusLayer;
	static int focusItem;
	static int focusMode;
	static Unit focusUnit;

	/** Raises event flag flag (read by GameController.isTaskDone); not a sound. */
	static void playSound(int flag, boolean fromDialog) {
		// TODO: Triggers, event flags, hints and tips
	}

	/** Objective text id of a slotGrid value. */
	static int getCivState(int value) {
		return value < 0 ? -value : value;
	}

	/** Number of objectives (non-zero slotGrid values). */
	static int checkCanAfford() {
		int count = 0;
		if (slotGrid != null) {
			for (int i = 0; i < slotGrid.length; i++) {
				if (slotGrid[i] != null) {
					for (int j = 0; j < slotGrid[i].length; j++) {
						if (slotGrid[i][j] != 0) {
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
	static int aboutLinesPerPage;
	static int aboutPage;
	static int aboutPages;
	static Sprite pediaFont;
	static String pediaText;
	static short[] pediaLines;
	static int pediaLinesPerPage;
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

	/** Extra pedia text for entries 2048+. */
	static String getDescription(int index) {
		// TODO: Menus and screens
		return null;
	}

	/** Rank page decoration on the pedia screen. */
	static void drawOverlay() {
		// TODO: Menus and screens
	}

	// ---- maths ----

	static final java.util.Random RANDOM = new java.util.Random();

	/** A random value in [lo, hi); lo when the range is empty. */
	static int randomInt(int lo, int hi) {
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
		return value << 16;
	}

	/** Rounds toward negative infinity. */
	static int fromFixed(int value) {
		return value >> 16;
	}

	static int fixedAdd(int left, int right) {
		return left + right;
	}

	static int fixedSub(int left, int right) {
		return left - right;
	}

	static int fixedDiv(int dividend, int divisor) {
		return (int) (((long) dividend << 16) / divisor);
	}

	/** An angle in fixed-point radians. */
	static int angleFromDegrees(int degrees) {
		return (int) (degrees * Math.PI / 180 * 65536);
	}

	/** Tangent of a fixed-point radian angle, as a fixed-point value. */
	static int tan(int angle) {
		return (int) (Math.tan(angle / 65536.0) * 65536);
	}

	// ---- screens without a handler in the game classes ----

	static final int BOOT_SCREEN = 1;
	static final int PEDIA_INDEX_SCREEN = 2;

	/** Boot: texts, settings, sprites and sounds; dialog 6 on the first run; then the main menu. */
	static void bootScreen(int state) {
		// TODO: Menus and screens
	}

	/** Main menu (4): play, options, encyclopedia, about, exit. */
	static void mainMenuScreen(int state) {
		// TODO: Menus and screens
	}

	/** Game set-up (5, 7, 24), ending in dialog 11. */
	static void setupScreen(int state) {
		// TODO: New game and the map screen
	}

	/** The map (8). */
	static void mapScreen(int state) {
		// TODO: New game and the map screen
	}

	/** Dialog (12): confirm and cancel go to TriggerRunner.handleDialogResult. */
	static void dialogScreen(int state) {
		// TODO: Menus and screens
	}

	/** Message box (13). */
	static void messageScreen(int state) {
		// TODO: Menus and screens
	}

	/** Research list (20). */
	static void researchScreen(int state) {
		// TODO: Cities and research
	}

	/** Encyclopedia index: sets the pedia fields of a category and opens the page screen (16). */
	static void pediaIndexScreen(int state) {
		// TODO: Menus and screens
	}
}
