import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameState {
	static int activeStateMask;
	static int anchorX;
	static int anchorY;
	static int baseSpacing;
	static int civId;
	static int currentIndex;
	static int focusItem;
	static int focusLayer;
	static int height;
	static int width;
	static int iconFrame;
	static int iconIndex;
	static int labelScrollX;
	static int lineHeight;
	static int menuItem;
	static int optionCount;
	static int pageIndexCount;
	static int pageTotalCount;
	static int playerCiv;
	static int progressMax;
	static int progressValue;
	static int rewardAmount;
	static int rewardTier;
	static int rowHeight;
	static int rowX;
	static int rowY;
	static int screenId;
	static int previousScreen;
	static int selectedIndex;
	static int stepSize;
	static int textVariant;
	static int textWidth;
	static int timerCur;
	static int timerMax;
	static int wrapWidth;
	static boolean backAllowed;
	static boolean battleMode;
	static boolean canReturn;
	static boolean dirty;
	static boolean dirtyFlag;
	static boolean focusActive;
	static boolean fxActive;
	static boolean labelScrolling;
	static boolean menuPending;
	static boolean redrawAll;
	static boolean renderIntro;
	static boolean runFrameTiming;
	static boolean showOverlay;
	static boolean showPanel;
	static boolean softKeyA;
	static boolean softKeyB;
	static boolean waitingForInput;
	static boolean[] flagsSet;
	static int[] civStats;
	static int[] minCell;
	static int[] maxCell;
	static int[] pixelBuffer;
	static int[] pixelOrigin;
	static int[] rangeLimits;
	static int[] unitStates;
	static int[][] stateTable;
	static int[][] unitValueTable;
	static short[][] slotGrid;
	static UnitList candidateCells;
	static UnitList nearbyUnits;
	static UnitList pendingList;
	static UnitList targetUnits;
	static Cell[][] cellGrid;
	static Unit selectedUnit;
	static Graphics gfx;
	static StringBuffer hintBuffer;
	static String selectedLabel;
	static Sprite[] fonts;
	static Sprite[] sprites;
	static Sprite[] tileImages;
	static UnitList units;
	static UnitList selected;
	static UnitList scratchCells;
	static UnitList unitPool;
	static Cell[] tileCells;
	static int scrollX;
	static int scrollY;
	static int tileW;
	static int moveState;
	static int[][] pattern;
	static boolean blocked;
	static boolean autoMove;
	static boolean needRefresh;
	static int[] neighborBuf;
	static boolean[] flags;
	static Unit lastUnit;
	static Sprite aboutFont;
	static Sprite pediaFont;
	static short[] aboutLines;
	static short[] pediaLines;
	static int aboutLinesPerPage;
	static int aboutPage;
	static int aboutPages;
	static int pediaLinesPerPage;
	static int pediaPage;
	static int pediaPages;
	static String aboutText;
	static String pediaText;
	static int turnCiv;
	static int loadMode;
	static boolean alertFlag;
	static int bonusPoints;
	static int cancelKey;
	static int confirmKey;
	static UnitList cellQueue;
	static UnitList builtTiles;
	static UnitList unitBuffer;
	static UnitList recentUnits;
	static UnitList eventUnits;
	static UnitList targetCells;
	static int chosenLevel;
	static int civCursor;
	static byte[] civOrder;
	static boolean civPicked;
	static int scenario;
	static int currentRound;
	static int defaultTransition;
	static boolean[] doneFlags;
	static boolean[] enabledFlags;
	static boolean[] unlocked;
	static boolean drawHudFlag;
	static boolean screenFlag;
	static int[] eraChoices;
	static int era;
	static int eraValue;
	static int eventCount;
	static boolean eventFlag;
	static byte[] firstRunFlags;
	static int focusMode;
	static Unit focusUnit;
	static boolean gameStarted;
	static int gold;
	static boolean hidden;
	static boolean hintClosed;
	static boolean hasCustomName;
	static int hintId;
	static int hitDirection;
	static int helpAlt;
	static int hoverCiv;
	static Object hoverData;
	static int pendingScreen;
	static int lastEventId;
	static int lastMenu;
	static boolean launchedFromMenu;
	static byte[][] levelBytes;
	static byte[][] scriptCode;
	static boolean isLoading;
	static boolean lockFlag;
	static int menuCursor;
	static boolean menuReturnFlag;
	static int menuSel;
	static int menuSelection;
	static int messageState;
	static int mode;
	static boolean movesPending;
	static Cell[] neighborCells;
	static int nextDialog;
	static Object nextDialogData;
	static int[] offsetBuf;
	static int optionIndex;
	static byte[][] scriptState;
	static boolean[][] ownedFlags;
	static boolean[][] seenFlags;
	static int packIndex;
	static boolean pauseFlag;
	static int pediaEntry;
	static int pediaEntryMax;
	static int pediaEntryMin;
	static int pediaHeader;
	static int pediaRank;
	static int pediaRankText;
	static int pediaRankTitle;
	static int pediaTitle;
	static int pediaTitleMax;
	static int pediaTitleMin;
	static int pendingCiv;
	static int pendingDialog;
	static int pendingDialogArg;
	static Object pendingDialogData;
	static int pendingTip;
	static Unit pendingUnit;
	static Unit pendingUpgrade;
	static Player player;
	static int[] resourcePool;
	static boolean resumeRequested;
	static boolean resumeWithBonus;
	static int returnScreen;
	static int saveSlot;
	static boolean scriptFlag;
	static int loadedScriptId;
	static int selectedRes;
	static byte[] settings;
	static boolean skipIntro;
	static InputStream[] soundData;
	static int soundId;
	static byte[] soundTypes;
	static int[] spriteSlots;
	static int stageEnd;
	static int stageStart;
	static int startCiv;
	static int[] targetCell = { -1, -1 };
	static Cell pendingCell;
	static int triggerCounter;
	static int triggerCursor;
	static short[][] triggerData;
	static byte[] triggerDone;
	static boolean triggerFlag;
	static int turnIndex;
	static int turnTimer;
	static int turnsPlayed;
	static int[][] unitCounts;
	static int victorCiv;
	static int currentKey = -1;
	static boolean switchPending;
	static byte[] slotKind;
	static byte[] slotParam;
	static byte[] slotLevel;
	static boolean[] slotFlag;
	static boolean[] slotActive;
	static TileFx[] slotFx;
	static byte[][] groups;
	static byte[][] stateMatrix;
	static boolean pendingExit;
	static int[] exitKeys;
	static int[] cheatKeys;
	static int pendingAction;
	static int[] entryIds;
	static int listSlot;
	static int infoPanel;
	static int hoverId;
	static boolean allOpen;
	static boolean isTutorial;
	static int cursorMode;
	static int[][] counts;
	static StringBuffer textBuf;
	static int visibleCount;
	static int rowSpacing;
	static int viewHeight;
	static int scrollMin;
	static int scrollOffset;
	static int[] scratchBounds;
	static String titleText;
	static boolean twoPlayer;
	static short[][] activeMenu;
	static short[][] menuA;
	static short[][] menuB;
	static short[][] menuC;
	static short[][] menuD;
	static int refreshFlag;
	static boolean needsRefresh;
	static int sel0;
	static int sel1;
	static int sel2;
	static int focusGroup;
	static int tabMode;
	static int savedScroll;
	static byte[][] entries;
	static int itemCount;
	static int selIndex;
	static int group0Size;
	static int group1Size;
	static int group2Size;
	static byte[] groupCounts;
	static int idxA;
	static int idxB;
	static boolean hasExtra;
	static int gameMode;
	static boolean blockingFlag;
	static boolean leaveAllowed;
	static boolean attachedSelected;
	static int viewX;
	static int viewY;
	static Image titleImage;
	static boolean needsRedraw;
	static int subMode;
	static int subCount;
	static int visibleRows;
	static int scrollIdx;
	static int rowH;
	static int listScrollY;
	static int pageIdx;
	static int[][] civTable;
	static int[] triggers;
	static int elementColor;
	static int arcStart;
	static int arcSweep;
	static int maxScroll;
	static int[] pendingSlots;
	static long[] timers;
	static int[] unitValues;
	static int[] difficultyRates;
	static int difficulty;
	static int menuTop;
	static int lastScreen;
	static int menuOrigin;
	static int keyIndex;
	static int hoverPct;
	static int helpPage;
	static int labelCount;
	static boolean returnAllowed;
	static boolean tutorialActive;
	static int subSel;
	static boolean pendingRefresh;
	static byte[] groupIdx;
	static UnitList levelUnits;
	static byte[] buffer;
	static int bufPos;
	static int bitPos;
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
	static int[][] palettes;
	static int[] activePalette;
	static int paletteIndex;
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
	static boolean mapChanged;
	static boolean markActive;
	static boolean markHidden;
	static int campaignLevel;
	static int campaignScore;
	static String[] campaignNames;
	static boolean[][] campaignSeen;
	static boolean[][] campaignDone;
	static int prevScrollX;
	static int prevScrollY;
	static int targetScrollX;
	static int targetScrollY;
	static int pendingScroll;
	static int scrollOrigin;
	static int panelY;
	static int panelOffset;
	static int panelX;
	static int flagTarget;
	static int selectionDepth;
	static int spriteType;
	static int markCount;
	static int markedX;
	static int markedY;
	static int lastMarkedX;
	static int lastMarkedY;
	static int mapLeft;
	static int mapRight;
	static int mapTop;
	static int mapBottom;
	static int tileWidth;
	static int tileHeight;
	static int[] rectBuffer;
	static int[] tempCoords;
	static short[] tempRect;
	static UnitList tempTiles;
	static UnitList tempUnits;
	static int cameraX;
	static int cameraY;
	static int flightBaseY;
	static int viewBottom;
	static int popupCount;
	static Sprite[] unitSprites;
	static TileFx[] markerAnims;
	static int aiLevel;
	static int kills;
	static boolean killsChanged;
	static int[] eraDefense;
	static int[] sideDefense;
	static int[] rankThresholds;
	static int[] growthTable;
	static int[] borderCosts;
	static short[] startBuildings;
	static int startCitySize;
	static int capitalIncome;
	static int baseTrade;
	static int baseFood;
	static Unit highlightedUnit;
	static Unit targetUnit;
	static boolean highlightActive;
	static boolean showUnitInfo;
	static boolean confirmCapture;
	static boolean projectileVisible;
	static int[] shrinkCounts;
	static int civType;
	static boolean arcMode;
	static Unit activeUnit;
	static boolean alertMode;
	static boolean warMode;
	static boolean inWait;
	static boolean needsReload;
	static boolean hasSelection;
	static byte[][] buildOrder;
	static byte[][] entryTable;
	static UnitList deployList;
	static int captureCount;
	static int coordX;
	static int coordY;
	static int currentMove;
	static int entryIndex;
	static int focusPage;
	static int focusSlot;
	static int gameTimer;
	static int incomeRate;
	static int lastTarget;
	static int lastTimer;
	static int pageIndex;
	static int pendingTimer;
	static int pendingUnitId;
	static int savedScript;
	static int scriptIndex;
	static int sequenceMode;
	static int spawnCount;
	static int timerCount;
	static int timerState;
	static int timerStep;
	static int timerTarget;
	static int turnCount;
	static byte[] scriptArgs;
	static byte[] slotKeys;
	static int[][] slots;
	static Cell cursorCell;
	static int[] flagBits;
	static int[] percentTable;
	static int[] maxValues;
	static int[] sideState;
	static boolean[][] lockedFlags;
	static boolean[] slotLocked;
	static String buildText(int a, String[] b){return null;}
	static int checkCanAfford(){return 0;}
	/** The larger of a and b. */
	static int clampValue(int a, int b) {
		return a > b ? a : b;
	}
	static int distanceTo(Unit a, Unit b, boolean c){return 0;}
	static void drawDotAt(Graphics g, Cell c, int d, boolean f){}
	static void drawMapLayer(Graphics g, boolean b){}
	static void drawPanel(Graphics g,int a,int b,int c){}
	static void drawTile(Graphics g, Sprite s,int a,int b,int c,int d,boolean e){}
	static void endPage(int a,int b){}
	static void fillRect(int x, int y, int w, int h) {
		gfx.fillRect(x, y, w, h);
	}
	static int findPathCost(Unit a, Unit b){return 0;}
	static int getCivState(int v){return 0;}
	static String getText(int i){return null;}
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
	static boolean isAllowed(Cell c, Unit u){return false;}
	static boolean isCellBusy(Cell c){return false;}
	/** The game key of this frame, -1 none; reading does not consume it. */
	static int pollInput() {
		return currentKey;
	}
	static void queueScreen(int a){}
	static final java.util.Random RANDOM = new java.util.Random();

	/** A random value in [lo, hi); lo when the range is empty. */
	static int randomInt(int lo, int hi) {
		return hi <= lo ? lo : lo + RANDOM.nextInt(hi - lo);
	}
	static void resetSlot(int k){}
	static void selectPanel(int a,int b){}
	static void setById(int a,int b,int c){}
	static void setClip(int x, int y, int w, int h) {
		gfx.setClip(x, y, w, h);
	}
	static void setColor(int c) {
		gfx.setColor(c);
	}
	static void setEnabled(int a, boolean b){}
	static void setIntValue(int a,int b,int c){}
	static void setItemEnabled(int a,int b,boolean c){}
	static void setPanelState(int a,int b){}
	static void setText(int a,int b,String s){}
	static void setVisible(int a,int b,boolean c){}
	static void showConfirm(int a,int b,String s){}
	static int sqrt(int a){return 0;}
	static boolean tryMoveUnit(UnitList p,int x,int y,int tx,int ty,int civ,int a,boolean b,int m,boolean c){return false;}
	static int getDistance(Unit a, Unit b) { return 0; }
	static int getRowOffset(int r) { return 0; }
	static int hexDistance(int a, int b, int c, int d) { return 0; }
	static boolean hasTargets(Unit u, int m, UnitList l) { return false; }
	static void processList(UnitList l) {}
	static void applyStep(int a, boolean b) {}
	static void redrawAll() {}
	static Cell createTile(int id) { return null; }
	static void updateCell(int x, int y, boolean b) {}
	static void applyFlags(boolean b) {}
	static void queueMove(int x, int y, boolean f, int a, int v) {}
	static int getRadius(int w, int h) { return 0; }
	static void claimTile(Cell c, Unit u) {}
	static void changeScreen(int id, int transition) {
		GameController.transition(id, transition, false);
	}
	static Unit placeUnit(int a,int b,int c,int d,int e,boolean f){return null;}
	static void deselect(boolean b){}
	static void drawOverlay(){}
	static void exitApp() {
		GameController.running = false;
		stopSound(false);
		GameMidlet.instance.notifyDestroyed();
	}
	static void focusOn(int a,int b,boolean c){}
	static String getDescription(int i){return null;}
	static boolean isThreatened(Unit u, Cell c){return false;}
	static int lastKey() {
		return currentKey;
	}
	static void loadTexts(String s) throws Exception {}
	static void markDirty(int a,int b,boolean c){}
	static String mimeType(int i){return null;}
	static void showMenu(int a,int b,int c){}
	static void refreshView(boolean b){}
	static void setPageFlag(int a,boolean b){}
	static void setPos(int a,int b,int c){}
	static void showDialog(int a,int b,Object o){}
	static void playSound(int a,boolean b){}
	static void showLayer(int a,int b){}
	static void showMessage(String s,int a,boolean b,boolean c,int d,int e){}
	static void stopSound(boolean b){}
	static void setUnitFlag(int a,boolean b){}
	static void updateProgressBar(boolean b){}
	static void setLabel(int a,String b,boolean c){}
	static void setCount(int a,int b){}
	static void setInt(int a,int b,int c){}
	static void setChecked(int a,int b,int c){}
	static void setSelectedUnit(Unit u,boolean b){}
	/** The smaller of a and b. */
	static int capValue(int a, int b) {
		return a < b ? a : b;
	}
	static String lookupLabel(int a,int b){return null;}
	static void clearSelection(){}
	static void closePanel(){}
	static String buildText(int a,String b){return null;}
	static int idOf(Unit u){return 0;}
	static void refreshPage(int a){}
	static void setEnabledFlag(int a,int b,int c){}
	static void deselectPanel(int a,int b){}
	static void flushGfx(Graphics g,boolean b){}
	static void reportError(int a){}
	static void drawUnit(Unit u,int a,int b,boolean c,boolean d){}
	static boolean hasPendingBonus(){return false;}
	static void refreshMap(boolean b){}
	static void doUpdate(){}
	static void finishMatch(boolean b){}
	static boolean isKeyDown(int k) {
		return currentKey == k;
	}
	static void setBlocked(int a,boolean b){}
	static int countEntries(int l) { return 0; }
	static void resetSession(boolean a, boolean b) {}
	static void invalidate(int i) {}
	static void setText(char[] c) {}
	static byte[] openStore(String n) { return null; }
	static void saveStore(String n, byte[] t) {}
	static void showTileAt(int a, int b, int c, int d, int e, Sprite s, int f, int g) {}
	static void setFlag(int a, int b, boolean c) {}
	static void selectPrimary(int a) {}
	static void runScript(int a, int b) {}
	static void updateMarker(int a, int b) {}
	static void redrawUnitAt(int a, int b, int c, int d, boolean e, boolean f, boolean g) {}
	static void fillFalse(boolean[] a) {}
	static void fillFalse(int[] a) {}
	static void fillFalse(short[] a) {}
	static void fillFalse(byte[][] a) {}
	static void fillFalse(short[][] a) {}
	static void fillFalse(String[] a) {}
	static void fillFalse(boolean[][] a) {}
	static void addUnit(Unit u){}
	static int angleFromDegrees(int a){return 0;}
	static int tan(int a){return 0;}
	static int toFixed(int a){return 0;}
	static int fromFixed(int a){return 0;}
	static int fixedAdd(int a,int b){return 0;}
	static int fixedSub(int a,int b){return 0;}
	static int fixedDiv(int a,int b){return 0;}
	static void clearRect(int a,int b,int c,int d){}
	static void endDraw(){}
	static boolean isHealingSite(Cell c){return false;}
	static void playEffect(int a,int b){}
	static void refreshSelection(boolean b){}
	static void refreshTile(int x,int y,boolean b){}
	static void spawnUnit(Unit u,int o,int x,int y){}
	static void updateView(boolean b){}
	static void focusCell(Cell c, boolean a, boolean b){}
	static Unit findNearestUnit(Unit u,int c,int r,int m){return null;}
	static int getCivTotal(int c){return 0;}
	static int getPrice(int i){return 0;}
	static void moveUnitTo(Unit u, boolean b){}
	static void refreshGame(boolean b){}
	static void refreshGameView(boolean a, boolean b){}
	static void updateView(){}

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
