/*
 * Every test reaches its screen through GameState.goToScreen, either directly or through menuRow,
 * then presses keys with Host.key and checks GameState fields or back-buffer pixels. All tests
 * share the one booted MIDlet and its static state, so none relies on the screen an earlier test
 * left. Key codes follow Host.key: 1 and 2 are up and down, 3 and 4 left and right, 5 fire, 18 and
 * 19 the left and right soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** Start-up, main menu, options, about, encyclopedia, dialogs and the overlay, driven through the game's keys. */
public class MenuTest {
	@Before
	public void boot() throws Exception {
		// Host.boot returns at once after its first call, so the MIDlet starts only once per test
		// run.
		Host.boot();
	}

	/** Opens the main menu (its first row selected). */
	private static void mainMenu() {
		GameState.goToScreen(4, true, true);
		// The screen switch completes during the following frames, so the assertion checks it took
		// effect.
		Host.frames(2);
		assertEquals(4, GameState.screenId);
	}

	/** Selects row of the main menu. */
	private static void menuRow(int row) {
		mainMenu();
		// Row n takes n presses of down from the first row.
		for (int i = 0; i < row; i++) {
			Host.key(2);
		}
		Host.key(5);
	}

	@Test
	public void startUpAsksForTheSoundOnlyOnTheFirstRun() {
		// Without the "CIV" store the boot screen treats the run as the first one and asks dialog
		// 6.
		SaveStore.deleteStore("CIV");
		GameState.goToScreen(GameState.BOOT_SCREEN, true, true);
		Host.frames(2);
		assertEquals(12, GameState.screenId);
		assertEquals(6, GameState.openDialogId);
		Host.key(19);
		assertEquals(4, GameState.screenId);
		assertEquals(2, GameState.settings[82]);
		// The store now exists, so the boot screen gives way to the main menu on its second frame
		// and asks nothing.
		GameState.goToScreen(GameState.BOOT_SCREEN, true, true);
		Host.frames(1);
		assertEquals(GameState.BOOT_SCREEN, GameState.screenId);
		Host.frames(1);
		assertEquals(4, GameState.screenId);
		int[] pixel = new int[1];
		// The pixel at (5, 100) must be the plain background colour.
		GameController.backBuffer.getRGB(pixel, 0, 1, 5, 100, 1, 1);
		assertEquals(GameState.BACKGROUND, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void soundModeCyclesAndPersists() {
		menuRow(1);
		assertEquals(15, GameState.screenId);
		while (GameState.optionsRow != 5) {
			Host.key(1);
		}
		for (int i = 0; i < 3; i++) {
			// The mode cycles through 0, 1, 2, for example 2 becomes (2 + 1) % 3 = 0.
			int next = (GameState.settings[82] + 1) % 3;
			Host.key(5);
			assertEquals(next, GameState.settings[82]);
			assertEquals(GameState.lookupLabel(23, 24 + next), GameState.itemTexts[1][8]);
			// Reloading the settings shows that the press also stored the new mode.
			GameState.loadSettings();
			assertEquals(next, GameState.settings[82]);
		}
		Host.key(19);
		assertEquals(4, GameState.screenId);
	}

	@Test
	public void resetAllDataLeavesTheCursorOnARowAndTheMenuFromTheObjectivesResumesToThem() throws Exception {
		// "reset all data" (row 7, shown while there is progress) puts the cursor back on the first row, 5
		GameState.settings[0] = 1;
		menuRow(1);
		while (GameState.optionsRow != 7) {
			Host.key(2);
		}
		Host.key(5);
		assertEquals(2, GameState.openDialogId);
		// Two fires answer dialog 2 and whatever it leads to, ending back on the options screen.
		Host.key(5);
		Host.key(5);
		assertEquals(15, GameState.screenId);
		assertEquals(5, GameState.optionsRow);
		// the in-game menu opened from the objectives (as a briefing opens them, not from the menu) has no
		// objectives row, and its resume goes back to them, also after a visit to the relations
		MapTest.startLevel();
		GameState.goToScreen(22, true, true);
		Host.frames(2);
		Host.key(18);
		assertEquals(14, GameState.screenId);
		assertSame(GameState.menuD, GameState.activeMenu);
		// Three presses of down reach the row that opens screen 27.
		for (int i = 0; i < 3; i++) {
			Host.key(2);
		}
		Host.key(5);
		assertEquals(27, GameState.screenId);
		Host.key(19);
		assertEquals(14, GameState.screenId);
		while (GameState.menuSel != 0) {
			Host.key(1);
		}
		Host.key(5);
		assertEquals(22, GameState.screenId);
		Host.key(19);
		assertEquals(8, GameState.screenId);
	}

	@Test
	public void aboutShowsTheVersionLine() {
		menuRow(3);
		assertEquals(11, GameState.screenId);
		// The version comes from the JAD that Host passes with --propertiesjad.
		String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
		assertNotNull(version);
		String[] lines = GameState.aboutText.split("\n");
		assertEquals(GameState.getText(3072), lines[0]);
		assertEquals(GameState.getText(3074) + " " + version, lines[2]);
		Host.key(4);
		assertEquals(1, GameState.aboutPage);
		// Two presses of left from page 1 reach the last page, going through page 0.
		Host.key(3);
		Host.key(3);
		assertEquals(GameState.aboutPages - 1, GameState.aboutPage);
	}

	@Test
	public void encyclopediaChangesEntryAndPage() {
		menuRow(2);
		assertEquals(GameState.PEDIA_INDEX_SCREEN, GameState.screenId);
		// The index row whose first value is 2144 opens entry 2048.
		while (GameState.pediaIndex[GameState.pediaIndexSel][0] != 2144) {
			Host.key(2);
		}
		Host.key(5);
		assertEquals(16, GameState.screenId);
		assertEquals(2048, GameState.pediaEntry);
		assertEquals(2, GameState.pediaPages);
		Host.key(4);
		assertEquals(1, GameState.pediaPage);
		Host.key(2);
		assertEquals(2049, GameState.pediaEntry);
		assertEquals(2053, GameState.pediaTitle);
		assertEquals(0, GameState.pediaPage);
		Host.key(1);
		Host.key(1);
		assertEquals(2048, GameState.pediaEntry);
		Host.key(19);
		assertEquals(GameState.PEDIA_INDEX_SCREEN, GameState.screenId);
		Host.key(19);
		assertEquals(4, GameState.screenId);
	}

	@Test
	public void dialogConfirmAndCancelReachTheirResults() {
		// With no saved game, play asks dialog 5 rather than 7; cancel leads to screen 24 with
		// slot 0, while confirm leads to screen 5 with slot 1.
		SaveStore.deleteStore(SaveStore.storeNameFor(0));
		SaveStore.deleteStore(SaveStore.storeNameFor(1));
		menuRow(0);
		assertEquals(12, GameState.screenId);
		assertEquals(5, GameState.openDialogId);
		Host.key(19);
		assertEquals(24, GameState.screenId);
		assertEquals(0, GameState.saveSlot);
		menuRow(0);
		Host.key(5);
		assertEquals(5, GameState.screenId);
		assertEquals(1, GameState.saveSlot);
		menuRow(4);
		assertEquals(12, GameState.screenId);
		assertEquals(1, GameState.openDialogId);
		Host.key(19);
		assertEquals(4, GameState.screenId);
	}

	@Test
	public void overlayReturnsToTheMainMenu() {
		menuRow(3);
		// Dialog 13's confirm opens screen 9 and sets firstRunFlags[1], and cancel from there
		// returns to the main menu with its sprites and fonts loaded.
		Host.key(18);
		assertEquals(12, GameState.screenId);
		assertEquals(13, GameState.openDialogId);
		Host.key(5);
		assertEquals(9, GameState.screenId);
		assertEquals(1, GameState.firstRunFlags[1]);
		Host.key(19);
		assertEquals(4, GameState.screenId);
		assertNotNull(GameState.sprites[28]);
		assertNotNull(GameState.fonts[0]);
	}
}
