import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Cities and research: city view, production, buying, the city's turn, the research list, era advances. */
public class CityTest {

	/**
	 * From the main menu: the single-game set-up screen (24) and its civ page, dialog 11, the map. The level's opening
	 * text page is closed (the city view takes no keys while a page is open). Returns the player's capital.
	 */
	private static Unit startLevel() throws Exception {
		Host.boot();
		// Boots until screen 4, dismissing any dialog (screen 12) with key 19; 100 frames at most.
		for (int i = 0; i < 100 && GameState.screenId != 4; i++) {
			if (GameState.screenId == 12) {
				Host.key(19);
			} else {
				Host.frames(1);
			}
		}
		GameState.goToScreen(24, true, true);
		Host.frames(2);
		// Two fires: set-up screen to its civ page, then the civ page to dialog 11.
		Host.key(5);
		Host.key(5);
		confirm(11);
		assertEquals(8, GameState.screenId);
		if (GameLogic.hasCurrentPage()) {
			AiScript.closePagedText();
		}
		// Walks the units of cell 3,3 with the cell's first/next iterator.
		for (Unit u = GridLogic.cellAt(3, 3).getFirstUnit(); u != null; u = GridLogic.cellAt(3, 3).getNextUnit()) {
			if (u.isCity()) {
				return u;
			}
		}
		throw new AssertionError("no city at 3,3");
	}

	/** Confirms the open dialog with fire (the dialog screen hands it to TriggerRunner.handleDialogResult). */
	private static void confirm(int dialog) {
		assertEquals(12, GameState.screenId);
		assertEquals(dialog, GameState.openDialogId);
		Host.key(5);
	}

	/** From the map with the cursor on the capital: fire opens its view (17). */
	private static void openCity(Unit city) {
		for (int i = 0; i < 40 && (GameState.cursorCell.x != city.x || GameState.cursorCell.y != city.y); i++) {
			// One step toward the city per key, x first, then y; 40 steps at most.
			Host.key(GameState.cursorCell.x > city.x ? 1 : GameState.cursorCell.x < city.x ? 2
					: GameState.cursorCell.y > city.y ? 3 : 4);
		}
		Host.key(5);
		assertEquals(17, GameState.screenId);
		assertSame(city, GameState.selectedUnit);
	}

	/** City view to production list: the first row (production), fire. */
	private static void openProduction() {
		// Key 2 moves down the rows until row 1 is selected, 3 presses at most.
		for (int i = 0; i < 3 && GameState.subSel != 1; i++) {
			Host.key(2);
		}
		Host.key(5);
		assertEquals(18, GameState.screenId);
	}

	/** In the units tab of the production list: right until unit type is the selected entry. */
	private static void choose(int type) {
		// At most 11 presses; the assert fails if the type is not on offer.
		for (int i = 0; i < 11 && GameState.entries[GameState.selIndex][1] != type; i++) {
			Host.key(4);
		}
		assertEquals(type, GameState.entries[GameState.selIndex][1]);
	}

	/** Ends the player's turn with '#'; the other civs play in the frames that follow until the player's turn is back. */
	private static void endTurn() {
		Host.press(Canvas.KEY_POUND);
		// The other civs play frame by frame, dialogs answered with 19, up to 2000 frames.
		for (int i = 0; i < 2000 && GameState.turnCiv != GameState.playerCiv; i++) {
			Host.frames(1);
			if (GameState.screenId == 12) {
				Host.key(19);
			}
		}
		assertEquals(GameState.playerCiv, GameState.turnCiv);
	}

	@Test
	public void cityViewShowsNameSizeAndYields() throws Exception {
		Unit city = startLevel();
		openCity(city);
		assertEquals(GameState.getText(city.get(7)), GameState.itemTexts[6][6]);
		assertEquals(GameState.buildText(73, "1"), GameState.itemTexts[6][7]);
		assertEquals(String.valueOf(city.get(14)), GameState.itemTexts[6][11]);
		Host.key(19);
		assertEquals(8, GameState.screenId);
	}

	@Test
	public void productionIsChosenChangedAndBought() throws Exception {
		Unit city = startLevel();
		// every unit and building on offer and both extras ready: the list holds them all
		byte[] savedUnitStates = city.unitStates.clone();
		byte[] savedBuildingStates = city.buildingStates.clone();
		java.util.Arrays.fill(city.unitStates, (byte) 1);
		java.util.Arrays.fill(city.buildingStates, (byte) 1);
		GameState.stateMatrix[0][14] = GameState.stateMatrix[0][15] = 2;
		openCity(city);
		openProduction();
		assertEquals(savedUnitStates.length + savedBuildingStates.length + 3, GameState.itemCount);
		city.unitStates = savedUnitStates;
		city.buildingStates = savedBuildingStates;
		Host.key(19);
		openProduction();
		Host.key(5); // into the units tab
		choose(1);
		Host.key(5);
		assertEquals(8, GameState.screenId);
		assertEquals(1, city.production.kind);
		assertEquals(1, city.production.get(4));
		// Turns left is cost over per-turn production, rounded up: cost 30 at 4 a turn gives 8.
		assertEquals(SaveStore.ceilDiv(city.production.getProductionCost(), city.get(14)), city.production.getTurnsLeft());

		// the current item: without the gold to buy it, the not-enough-gold message
		openCity(city);
		openProduction();
		Host.key(5);
		// Set inside the tab, before fire, so the buy check sees no gold.
		GameState.gold = 0;
		Host.key(5);
		assertEquals(13, GameState.screenId);
		assertEquals(GameState.getText(42), GameState.messageText);
		Host.key(5);
		// If fire leaves the message open, the test returns to the production list directly.
		if (GameState.screenId == 13) {
			GameState.goToScreen(18, true, true);
			Host.frames(2);
		}
		assertEquals(18, GameState.screenId);

		// another item: dialog 17 changes the production to it
		choose(2);
		Host.key(5);
		confirm(17);
		assertEquals(8, GameState.screenId);
		assertEquals(2, city.production.get(4));

		// the current item with enough gold: dialog 16 names the price, yes buys it at once
		openCity(city);
		openProduction();
		Host.key(5);
		int price = city.production.getRemainingCost();
		// Five over the price, so exactly 5 left proves the price alone was taken.
		GameState.gold = price + 5;
		Host.key(5);
		confirm(16);
		assertEquals(5, GameState.gold);
		assertNull(city.production);
		Unit bought = GridLogic.cellAt(city.x, city.y).getFirstUnit();
		// The bought unit is found among the units on the city cell by kind 1 and type 2.
		while (bought != null && (bought.kind != 1 || bought.get(4) != 2)) {
			bought = GridLogic.cellAt(city.x, city.y).getNextUnit();
		}
		assertNotNull(bought);
		assertEquals(city.getOwner(), bought.getOwner());
	}

	@Test
	public void theCitysTurnGrowsStoresAndProduces() throws Exception {
		Unit city = startLevel();
		city.setProductionByType(1, 0);
		int turns = city.production.getTurnsLeft();
		int size = city.get(1);
		// The expected store and size follow the growth rule: store 8, growth 3, threshold 10
		// gives store 1 and one more size.
		int store = city.get(24) + city.getGrowth();
		if (store >= city.get(25)) {
			store -= city.get(25);
			size++;
		}
		// The expected gold rises by exactly the city's field 2.
		int gold = GameState.gold + city.get(2);
		endTurn();
		assertEquals(size, city.get(1));
		assertEquals(store, city.get(24));
		assertEquals(gold, GameState.gold);
		assertEquals(turns - 1, city.production.getTurnsLeft());
	}

	@Test
	public void aTechIsChosenInTheResearchListAndGranted() throws Exception {
		startLevel();
		Host.press(Canvas.KEY_STAR);
		assertEquals(20, GameState.screenId);
		assertEquals(3, GameState.entryIds.length); // the three techs without prerequisites
		Host.key(2);
		// Read after key 2, so it is the tech on the row now selected.
		int tech = GameState.entryIds[GameState.listSlot];
		Host.key(5);
		confirm(20);
		assertEquals(8, GameState.screenId);
		assertEquals(tech, GameState.researchTech);
		// Up to 30 turns to finish; -1 means no research in progress.
		for (int turn = 0; turn < 30 && GameState.researchTech != -1; turn++) {
			endTurn();
		}
		assertEquals(-1, GameState.researchTech);
		assertTrue(Formatter.isReady(tech, true));
	}

	@Test
	public void theEraChoiceOpensAtItsThresholdAndAppliesTheAdvance() throws Exception {
		startLevel();
		GameState.grantTech(0, true);
		GameState.grantTech(1, true);
		// Two known techs are below the threshold, so the map stays open.
		Host.frames(2);
		assertEquals(8, GameState.screenId);
		GameState.grantTech(2, true); // 3 known techs: the threshold of era 0
		Host.frames(2);
		assertEquals(10, GameState.screenId);
		int advance = GameState.chosenAdvance;
		Host.key(5);
		assertEquals(8, GameState.screenId);
		assertEquals(1, GameState.era);
		assertTrue(TriggerRunner.isAdvanceOwned(advance));
	}

	@Test
	public void aCityGrowsAtItsThresholdAndShrinksWhenStarving() throws Exception {
		Unit city = startLevel();
		// Starts the store one short of the threshold after a single growth, so the first turn
		// leaves the size and the second grows it: threshold 20, growth 3 gives 16, then 19, then
		// 22.
		city.set(24, city.get(25) - city.getGrowth() - 1);
		city.startTurn();
		assertEquals(1, city.get(1));
		city.startTurn(); // the store reaches the threshold
		assertEquals(2, city.get(1));
		// Growth recomputes the threshold for the new size.
		assertEquals(city.getGrowthThreshold(), city.get(25));
		int shrinks = GameState.shrinkCounts[0];
		city.set(1, city.get(18)); // more people than the food feeds
		city.set(24, 0);
		int size = city.get(1);
		city.startTurn();
		assertEquals(size - 1, city.get(1));
		assertEquals(0, city.get(24));
		assertEquals(shrinks + 1, GameState.shrinkCounts[0]);
		// a starving city of size 1 keeps its size and starts its store again
		city.set(1, 1);
		// At size 1 even a store far below zero is reset to 0.
		city.set(24, -100);
		city.startTurn();
		assertEquals(1, city.get(1));
		assertEquals(0, city.get(24));
	}

	@Test
	public void productionFinishesOnItsLastTurn() throws Exception {
		Unit city = startLevel();
		city.setProductionByType(1, 0);
		int turns = city.production.getTurnsLeft();
		assertTrue(turns > 1);
		// The first turns-1 turns keep the item in production; the next one finishes it.
		for (int t = 1; t < turns; t++) {
			city.startTurn();
			assertNotNull(city.production);
		}
		city.startTurn();
		assertNull(city.production);
		Unit settler = GridLogic.cellAt(city.x, city.y).getFirstUnit();
		while (settler != null && (settler.kind != 1 || settler.get(4) != 0)) {
			settler = GridLogic.cellAt(city.x, city.y).getNextUnit();
		}
		assertNotNull(settler);
		assertEquals(city.getOwner(), settler.getOwner());
	}

	@Test
	public void theBuyPriceIsTheShareOfTheCostStillToBuild() throws Exception {
		Unit city = startLevel();
		city.setProductionByType(1, 0);
		int cost = city.production.getProductionCost();
		int turns = city.production.getTurnsLeft();
		assertEquals(cost, city.production.getRemainingCost());
		city.startTurn();
		// Integer division: cost 30 over 4 turns gives a price of 22 after one turn.
		int price = cost * (turns - 1) / turns;
		assertEquals(price, city.production.getRemainingCost());
		openCity(city);
		openProduction();
		Host.key(5);
		GameState.gold = price - 1;
		Host.key(5);
		assertEquals(13, GameState.screenId); // one short: refused
		GameState.gold = price;
		// Goes back to the list directly instead of dismissing the refusal message.
		GameState.goToScreen(18, true, true);
		Host.frames(2);
		Host.key(5);
		confirm(16);
		assertEquals(0, GameState.gold);
		assertNull(city.production);
	}

	@Test
	public void theBorderGrowsOntoTheBestFreeCellOnceItsCostIsPaid() throws Exception {
		Unit city = startLevel();
		int tiles = city.get(27);
		assertEquals(7, tiles);
		// Field 20 at 0 keeps the border cost unpaid; 100 later pays it.
		city.set(20, 0);
		city.startTurn();
		assertEquals(tiles, city.get(27)); // below the cost of the eighth cell
		int best = -1;
		for (int row = 0; row < GameState.width; row++) {
			for (int col = 0; col < GameState.height; col++) {
				Cell cell = GameState.cellGrid[row][col];
				if (isCandidate(city, cell)) {
					best = Math.max(best, score(city, cell));
				}
			}
		}
		// Candidates are recorded before the turn, since the claimed cell gets an owner during it.
		boolean[][] free = new boolean[GameState.width][GameState.height];
		for (int row = 0; row < GameState.width; row++) {
			for (int col = 0; col < GameState.height; col++) {
				free[row][col] = isCandidate(city, GameState.cellGrid[row][col]);
			}
		}
		city.set(20, 100);
		city.startTurn();
		assertEquals(tiles + 1, city.get(27));
		Cell claimed = null;
		for (int row = 0; row < GameState.width; row++) {
			for (int col = 0; col < GameState.height; col++) {
				if (free[row][col] && GameState.cellGrid[row][col].owner == city) {
					claimed = GameState.cellGrid[row][col];
				}
			}
		}
		assertNotNull(claimed);
		// Compares scores, not cells, as several candidates may tie for best.
		assertEquals(best, score(city, claimed));
	}

	/** A cell the border may take: free land next to the city's land, at most two steps from the city. */
	private static boolean isCandidate(Unit city, Cell cell) {
		// Free land within hex distance 2 of the city, touching a cell the city owns.
		if (cell.owner != null || GridLogic.isWaterTile(cell.x, cell.y) || GameState.hexDistance(city.x, city.y, cell.x, cell.y) > 2) {
			return false;
		}
		GridLogic.getNeighbors(cell.x, cell.y, GameState.neighborCells);
		for (int d = 0; d < 6; d++) {
			if (GameState.neighborCells[d] != null && GameState.neighborCells[d].owner == city) {
				return true;
			}
		}
		return false;
	}

	private static int score(Unit city, Cell cell) {
		// Food weighs 5 while field 18 is at most 3, else 15; resources add 30 or 10. Food 2,
		// shields 1, trade 0, no resource, field 18 at 3 scores 17.
		return cell.food * (city.get(18) <= 3 ? 5 : 15) + cell.shields * 7 + cell.trade * 10
				+ (GridLogic.hasResource(cell, true) ? 30 : GridLogic.hasResource(cell, false) ? 10 : 0);
	}

	@Test
	public void aTechAndWhatNeedsItBecomeAvailableAfterTheirPrerequisites() throws Exception {
		Unit city = startLevel();
		assertTrue(Formatter.isResearchable(0, true)); // no prerequisites
		assertFalse(Formatter.isResearchable(4, true)); // needs techs 0 and 1
		GameState.grantTech(1, true);
		assertFalse(Formatter.isResearchable(4, true));
		assertTrue(city.lacksResource(1, 5)); // the horseman: tech 1 known, its horses count only with tech 0
		GameState.grantTech(0, true);
		assertTrue(Formatter.isResearchable(4, true));
		assertTrue(Formatter.isResearchable(3, true));
		assertTrue(city.isUnitAvailable(5));
		assertFalse(city.isUnitAvailable(4)); // the spearman needs tech 3
		GameState.grantTech(3, true);
		assertTrue(city.isUnitAvailable(4));
	}

	@Test
	public void theEraChoicePutOffOpensAgainWithTheChooseButtonSelected() throws Exception {
		startLevel();
		GameState.grantTech(0, true);
		GameState.grantTech(1, true);
		GameState.grantTech(2, true);
		Host.frames(2);
		assertEquals(10, GameState.screenId);
		// Key 3 selects the later button.
		Host.key(3); // later
		Host.key(5);
		assertEquals(8, GameState.screenId);
		assertEquals(0, GameState.era);
		GameState.grantTech(3, true);
		Host.frames(2);
		assertEquals(10, GameState.screenId);
		// Frame 28 marks an unselected button, 31 a selected one.
		assertEquals(28, GameState.layoutItems[33][8][GameState.I_FRAME]); // later, not selected
		assertEquals(31, GameState.layoutItems[33][9][GameState.I_FRAME]); // choose, selected
	}
}
