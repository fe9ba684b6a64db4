import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game and the map screen: the level from the set-up screen, selection with the cursor, the in-game menu. */
public class MapTest {

	/**
	 * From the main menu: play asks dialog 5 (or 7 with a saved game; cancel leads to a set-up screen
	 * either way), the set-up screen's fire asks dialog 11, and its confirm builds the level and opens the map.
	 */
	static void startLevel() throws Exception {
		Host.boot();
		if (GameState.screenId == 12 && GameState.menuSelection == 6) {
			Host.key(19);
		}
		GameState.goToScreen(4, true, true);
		Host.frames(2);
		Host.key(5);
		while (GameState.screenId == 12 && (GameState.menuSelection == 5 || GameState.menuSelection == 7)) {
			Host.key(19);
		}
		assertTrue("screen " + GameState.screenId + " dialog " + GameState.menuSelection,
				GameState.screenId == 5 || GameState.screenId == 7 || GameState.screenId == 24);
		Host.key(5);
		assertEquals(12, GameState.screenId);
		assertEquals(11, GameState.menuSelection);
		Host.key(5);
		assertEquals(8, GameState.screenId);
	}

	/** The unit of kind, type and civ on cell (x, y), or null. */
	static Unit unitAt(int kind, int type, int civ, int x, int y) {
		for (Unit u = GridLogic.cellAt(x, y).getFirstUnit(); u != null; u = GridLogic.cellAt(x, y).getNextUnit()) {
			if (u.kind == kind && u.get(4) == type && u.getType() == civ) {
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
		assertEquals(-1, order[4]);
		assertEquals(11, GameState.units.size);
		Unit city = unitAt(0, 0, 0, 3, 3);
		assertNotNull(city);
		assertTrue(city.isCapital());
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
	public void theCursorSelectsAUnitAndOpensAnOwnCity() throws Exception {
		startLevel();
		Unit city = unitAt(0, 0, 0, 3, 3);
		assertSame(GridLogic.cellAt(3, 3), GameState.cursorCell);
		Host.key(1);
		Host.key(3);
		assertSame(GridLogic.cellAt(2, 2), GameState.cursorCell);
		Host.key(5);
		assertSame(unitAt(1, 0, 0, 2, 2), GameState.selectedUnit);
		Host.key(19);
		assertEquals(null, GameState.selectedUnit);
		Host.key(2);
		Host.key(4);
		Host.key(5);
		assertSame(city, GameState.selectedUnit);
		assertEquals(17, GameState.screenId);
	}

	@Test
	public void aCityWithAUnitInItOpensFromTheUnitsOrderMenu() throws Exception {
		startLevel();
		Unit city = unitAt(0, 0, 0, 3, 3);
		Unit warrior = unitAt(1, 2, 0, 3, 4);
		GridLogic.cellAt(3, 4).removeUnit(warrior);
		warrior.y = 3;
		GridLogic.cellAt(3, 3).addUnit(warrior);
		Host.key(5);
		assertSame(warrior, GameState.selectedUnit);
		Host.key(5);
		int[] menu = GameState.orderMenu;
		assertEquals(GameState.ORDER_CITY, menu[menu.length - 2]);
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
		Host.key(18);
		assertEquals(14, GameState.screenId);
		Host.key(5);
		assertEquals(8, GameState.screenId);
	}
}
