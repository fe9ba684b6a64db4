import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** New game and the map screen: the level from the set-up screen, selection with the cursor, the in-game menu. */
public class MapTest {

	/**
	 * From the main menu: play asks dialog 5 (or 7 with a saved game; cancel leads to a set-up screen
	 * either way), the set-up screen's fire (on 24 a second time, on the civ page) asks dialog 11, and its
	 * confirm builds the level and opens the map.
	 */
	static void startLevel() throws Exception {
		Host.boot();
		// On a first run the start-up stops on dialog 6; cancel takes it to the main menu.
		if (GameState.screenId == 12 && GameState.openDialogId == 6) {
			Host.key(19);
		}
		GameState.goToScreen(4, true, true);
		Host.frames(2);
		Host.key(5);
		// Cancel leads to a set-up screen whether play asked dialog 5 (no save) or 7 (a saved
		// game).
		while (GameState.screenId == 12 && (GameState.openDialogId == 5 || GameState.openDialogId == 7)) {
			Host.key(19);
		}
		assertTrue("screen " + GameState.screenId + " dialog " + GameState.openDialogId,
				GameState.screenId == 5 || GameState.screenId == 7 || GameState.screenId == 24);
		Host.key(5);
		// On screen 24 the first fire only turns to the civ page; the second one asks dialog 11.
		if (GameState.screenId == 24) {
			Host.key(5);
		}
		assertEquals(12, GameState.screenId);
		assertEquals(11, GameState.openDialogId);
		Host.key(5);
		assertEquals(8, GameState.screenId);
		// fire closes the welcome hint (the map takes no key while a hint page is current)
		for (int i = 0; i < 5 && GameLogic.hasCurrentPage(); i++) {
			Host.key(5);
		}
	}

	/** The unit of kind, type and civ on cell (x, y), or null. */
	static Unit unitAt(int kind, int type, int civ, int x, int y) {
		// A cell's units are walked with getFirstUnit, then getNextUnit until null.
		for (Unit u = GridLogic.cellAt(x, y).getFirstUnit(); u != null; u = GridLogic.cellAt(x, y).getNextUnit()) {
			if (u.kind == kind && u.get(4) == type && u.getOwner() == civ) {
				return u;
			}
		}
		return null;
	}

	@Test
	public void newGameGivesTheMapWithTheLevelsUnitsOnTheirCells() throws Exception {
		startLevel();
		assertEquals(0, GameState.playerCiv);
		assertEquals(20, GameState.width);
		assertEquals(20, GameState.height);
		byte[] order = GameState.civOrder;
		assertEquals(0, order[0]);
		assertEquals(1, order[1]);
		assertEquals(2, order[2]);
		assertEquals(4, order[3]);
		// -1 ends the order, so this level has four civs: 0, 1, 2 and 4.
		assertEquals(-1, order[4]);
		assertEquals(11, GameState.units.size);
		Unit city = unitAt(0, 0, 0, 3, 3);
		assertNotNull(city);
		assertTrue(city.isCapital());
		// A city owns its own cell and its neighbours, such as (3, 4).
		assertSame(city, GridLogic.cellAt(3, 3).owner);
		assertSame(city, GridLogic.cellAt(3, 4).owner);
		assertNotNull(unitAt(1, 0, 0, 2, 2));
		assertNotNull(unitAt(1, 2, 0, 3, 4));
		assertNotNull(unitAt(1, 2, 4, 10, 7));
		assertNotNull(unitAt(0, 0, 2, 15, 13));
		// the player's surroundings are seen, the far side of the map is not
		assertTrue(GridLogic.cellAt(3, 3).isRevealed());
		assertTrue(!GridLogic.cellAt(15, 13).isRevealed());
	}

	@Test
	public void theSingleGamesCivPageChoosesTheCivThePlayerPlays() throws Exception {
		Host.boot();
		// With both slots cleared, play asks dialog 5, and its cancel opens set-up screen 24.
		SaveStore.deleteStore(SaveStore.storeNameFor(0));
		SaveStore.deleteStore(SaveStore.storeNameFor(1));
		GameState.goToScreen(4, true, true);
		Host.frames(2);
		Host.key(5);
		Host.key(19);
		assertEquals(24, GameState.screenId);
		// fire on the level turns to its civ page, on the level's own player
		Host.key(5);
		assertEquals(24, GameState.screenId);
		assertEquals(0, GameState.chosenCiv);
		assertEquals(GameState.getText(135), GameState.itemTexts[4][4]);
		// right and left turn it over the level's civs 0, 1 and 2, not the barbarians
		Host.key(4);
		assertEquals(GameState.getText(136), GameState.itemTexts[4][4]);
		assertEquals(GameState.getText(158), GameState.itemTexts[4][5]);
		assertEquals(GameState.getText(180), GameState.itemTexts[4][6]);
		assertEquals(1, GameState.layoutItems[4][1][GameState.I_CHECKED]);
		// Two more rights go 1, 2, then back to 0: the turning wraps over three civs.
		Host.key(4);
		Host.key(4);
		assertEquals(0, GameState.chosenCiv);
		// Left from 0 wraps to 2.
		Host.key(3);
		assertEquals(2, GameState.chosenCiv);
		// the game starts with the chosen civ as the player's: its turn, its units in view, its objective
		Host.key(5);
		assertEquals(11, GameState.openDialogId);
		Host.key(5);
		assertEquals(8, GameState.screenId);
		assertEquals(2, GameState.playerCiv);
		assertEquals(2, GameState.turnCiv);
		assertTrue(TriggerRunner.isOwnedByPlayer(unitAt(0, 0, 2, 15, 13)));
		assertTrue(GridLogic.cellAt(15, 13).isRevealed());
		assertEquals(-4097, GameState.objectiveGrid[0][0]);
		// saved and continued, the game is civ 2's on its turn, and the end of it passes the turn on
		for (int i = 0; i < 5 && GameLogic.hasCurrentPage(); i++) {
			Host.key(5);
		}
		// Fire twice from the main menu continues the saved game.
		SaveTest.quitWithSave();
		Host.key(5);
		Host.key(5);
		assertEquals(8, GameState.screenId);
		assertEquals(2, GameState.playerCiv);
		assertEquals(2, GameState.turnCiv);
		// Pound ends the turn; in the civ order 0, 1, 2, 4, the civ after 2 is 4.
		Host.press(Canvas.KEY_POUND);
		assertEquals(4, GameState.turnCiv);
	}

	@Test
	public void theCursorSelectsAUnitAndOpensAnOwnCity() throws Exception {
		startLevel();
		Unit city = unitAt(0, 0, 0, 3, 3);
		assertSame(GridLogic.cellAt(3, 3), GameState.cursorCell);
		// Up and down move the cursor's x, left and right its y: from (3, 3), up then left gives
		// (2, 2).
		Host.key(1);
		Host.key(3);
		assertSame(GridLogic.cellAt(2, 2), GameState.cursorCell);
		Host.key(5);
		assertSame(unitAt(1, 0, 0, 2, 2), GameState.selectedUnit);
		Host.key(19);
		assertEquals(null, GameState.selectedUnit);
		// Down then right goes back to the city on (3, 3).
		Host.key(2);
		Host.key(4);
		Host.key(5);
		assertSame(city, GameState.selectedUnit);
		assertEquals(17, GameState.screenId);
		// back on the map the selected city shows its panel (layout 12, item 0 left on it); fire on a unit
		// selects the unit (a city gives no orders), and the panel and its clip go with the city
		Host.key(19);
		assertEquals(8, GameState.screenId);
		int[] pixel = new int[1];
		GameController.backBuffer.getRGB(pixel, 0, 1, 8, 295, 1, 1);
		// The mask drops alpha, so only the colour is compared.
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		assertTrue(Unit.infoPanelVisible);
		// Right moves the cursor from the city to the warrior on (3, 4).
		Host.key(4);
		Host.key(5);
		assertSame(unitAt(1, 2, 0, 3, 4), GameState.selectedUnit);
		assertNull(GameState.orderMenu);
		assertFalse(Unit.infoPanelVisible);
		// an own city with a production under way shows its panel anyway, with the arc of the turns passed
		// (which the panel without a production had hidden)
		city.setProductionByType(1, 2);
		// Half the turns left, so the arc of the turns passed is half drawn.
		city.production.turnsLeft = (byte) (city.production.totalTurns / 2);
		// Dirty forces a redraw in the next frame; without it the pixel check could read the old
		// frame.
		GameState.dirty = true;
		Host.frames(1);
		GameController.backBuffer.getRGB(pixel, 0, 1, 218, 298, 1, 1);
		assertEquals(0x00FF00, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void theCameraEasesToTheCursorOverSomeFrames() throws Exception {
		startLevel();
		int start = GameState.scrollX;
		int right = GameController.canvas.getKeyCode(Canvas.RIGHT);
		// One press a frame, at most 20, until the camera starts to move.
		for (int i = 0; i < 20 && GameState.scrollX == start; i++) {
			GameController.canvas.keyPressed(right);
			Host.frames(1);
		}
		// SaveStore.updateScroll covers part of the way a frame; the air strike waits while it runs
		assertTrue(GameState.scrollX > start && GameState.scrollX < GameState.targetScrollX);
		assertFalse(SaveStore.isScrollSettled());
		Host.frames(10);
		assertEquals(GameState.targetScrollX, GameState.scrollX);
		assertTrue(SaveStore.isScrollSettled());
	}

	@Test
	public void aCityWithAUnitInItOpensFromTheUnitsOrderMenu() throws Exception {
		startLevel();
		Unit city = unitAt(0, 0, 0, 3, 3);
		Unit warrior = unitAt(1, 2, 0, 3, 4);
		// Taken off its old cell before y changes and added to the new one after, so the cell
		// lists and the unit's coordinates agree.
		GridLogic.cellAt(3, 4).removeUnit(warrior);
		warrior.y = 3;
		GridLogic.cellAt(3, 3).addUnit(warrior);
		// Fire on the shared cell selects the warrior, not the city.
		Host.key(5);
		assertSame(warrior, GameState.selectedUnit);
		Host.key(5);
		int[] menu = GameState.orderMenu;
		assertEquals(GameState.ORDER_CITY, menu[menu.length - 2]);
		// The city row is second from last, so menu.length - 2 downs reach it from the top row.
		for (int i = 0; i < menu.length - 2; i++) {
			Host.key(2);
		}
		Host.key(5);
		assertSame(city, GameState.selectedUnit);
		assertEquals(17, GameState.screenId);
	}

	@Test
	public void theInGameMenusResumeReturnsToTheMap() throws Exception {
		startLevel();
		// The left soft key opens in-game menu 14.
		Host.key(18);
		assertEquals(14, GameState.screenId);
		Host.key(5);
		assertEquals(8, GameState.screenId);
	}
}
