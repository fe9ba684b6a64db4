import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Unit orders, each given through the map screen's order menu (cursor, fire, the menu row, fire) on
 * the level's units, then the rules they rest on. Turns pass through AiScript.advanceTurn, the
 * end-turn step, so that no AI move gets in the way.
 */
public class OrdersTest {

	/** Starts level 0 as dialog 12's confirm does and waits on the map. */
	private static void start() throws Exception {
		// The level is set directly and started through dialog 12's result, skipping the menus.
		Host.boot();
		GameState.packIndex = 0;
		GameState.chosenLevel = 0;
		GameState.saveSlot = 0;
		TriggerRunner.handleDialogResult(12, GameState.confirmKey);
		Host.frames(2);
		backToMap();
		assertEquals(8, GameState.screenId);
	}

	/** Confirms whatever dialog or message is open, and closes a hint page, until the map takes keys again. */
	private static void backToMap() {
		// At most ten fires, so a screen that never yields ends in a failed assert, not a hang.
		for (int i = 0; i < 10 && (GameState.screenId != 8 || GameLogic.hasCurrentPage()); i++) {
			Host.key(5);
		}
	}

	/** A unit of the level's templates for civ on cell (x, y), with the cells around it seen. */
	private static Unit place(int type, int civ, int x, int y) {
		// The cells around it are revealed, because the order menu offers no order on an unseen
		// cell.
		GridLogic.revealArea(x, y, 1);
		return GameState.placeUnit(type, civ, x, y, 0, false);
	}

	private static void cursorTo(int x, int y) {
		// Down raises x, up lowers it, right raises y, left lowers it; 40 presses per axis cap
		// each walk.
		for (int i = 0; i < 40 && GameState.cursorCell.x < x; i++) {
			Host.key(2);
		}
		for (int i = 0; i < 40 && GameState.cursorCell.x > x; i++) {
			Host.key(1);
		}
		for (int i = 0; i < 40 && GameState.cursorCell.y < y; i++) {
			Host.key(4);
		}
		for (int i = 0; i < 40 && GameState.cursorCell.y > y; i++) {
			Host.key(3);
		}
		assertSame(GridLogic.cellAt(x, y), GameState.cursorCell);
	}

	/** Drops any selection and selects the unit with the cursor and fire. */
	private static void select(Unit unit) {
		// Cancel first, so fire on the unit's cell selects it rather than opening an order menu
		// for an earlier selection.
		Host.key(19);
		Host.key(19);
		cursorTo(unit.x, unit.y);
		Host.key(5);
		assertSame(unit, GameState.selectedUnit);
	}

	/** Moves the cursor to (x, y), opens the order menu with fire and takes the row of order. */
	private static void order(int x, int y, int order) {
		cursorTo(x, y);
		Host.key(5);
		int row = -1;
		// Rows are counted from the top row, which is where the menu opens.
		for (int i = 0; i < GameState.orderMenu.length; i++) {
			if (GameState.orderMenu[i] == order) {
				row = i;
			}
		}
		assertTrue("order " + order + " offered", row >= 0);
		for (int i = 0; i < row; i++) {
			Host.key(2);
		}
		Host.key(5);
	}

	/** Whether fire on cell (x, y) offers order; the menu is closed again. */
	private static boolean offers(int x, int y, int order) {
		cursorTo(x, y);
		Host.key(5);
		boolean found = false;
		for (int i = 0; i < GameState.orderMenu.length; i++) {
			found |= GameState.orderMenu[i] == order;
		}
		// Cancel closes the menu; callers go on to give an order to the same unit.
		Host.key(19);
		return found;
	}

	/** The other civs' turns pass and the player's next turn starts. */
	private static void nextRound() {
		// At least one turn passes, even on the player's turn.
		do {
			AiScript.advanceTurn();
		} while (GameState.turnCiv != GameState.playerCiv);
		// The frames let the new turn start its queued moves before the test looks.
		Host.frames(2);
		backToMap();
		Host.frames(4);
	}

	// ---- jobs ----

	@Test
	public void moveAlongAPathOverSeveralTurnsLiftsTheFog() throws Exception {
		start();
		Unit warrior = MapTest.unitAt(1, 2, 0, 3, 4);
		assertFalse(GridLogic.cellAt(7, 5).isRevealed());
		select(warrior);
		cursorTo(6, 5);
		// With a unit selected, the cursor shows the path: (4, 5), (5, 5), (6, 5).
		assertEquals(3, GameState.pendingList.size);
		order(6, 5, GameState.ORDER_MOVE);
		Host.frames(6);
		// one plain cell costs the warrior's 10 points; it waits for the next turn
		assertSame(GridLogic.cellAt(4, 5), GridLogic.cellAt(warrior.x, warrior.y));
		assertEquals(0, warrior.mp);
		assertEquals(2, warrior.orders.size);
		// a new move order replaces the path still to walk
		select(warrior);
		cursorTo(6, 5);
		assertEquals(2, GameState.pendingList.size);
		order(6, 5, GameState.ORDER_MOVE);
		// Still two cells from (4, 5): the new path replaced the old one and was not added to it.
		assertEquals(2, warrior.orders.size);
		// One cell a turn at 10 points, so two rounds bring it to (6, 5).
		nextRound();
		nextRound();
		assertSame(GridLogic.cellAt(6, 5), GridLogic.cellAt(warrior.x, warrior.y));
		assertSame(warrior, GridLogic.cellAt(6, 5).getFirstUnit());
		assertNull(GridLogic.cellAt(3, 4).getFirstUnit());
		assertTrue(GridLogic.cellAt(7, 5).isRevealed());
	}

	@Test
	public void aStackedUnitThatArrivesIsPushedAside() throws Exception {
		start();
		// Two own warriors share (4, 4); civ 1 holds the target cell.
		Unit first = place(2, 0, 4, 4);
		Unit second = place(2, 0, 4, 4);
		place(2, 1, 4, 5);
		select(first);
		// the cell is held by a unit of a civ at peace: the move ends where it starts, on a stack
		order(4, 5, GameState.ORDER_MOVE);
		Host.frames(8);
		assertSame(second, GridLogic.cellAt(4, 4).getFirstUnit());
		assertEquals(1, GridLogic.cellAt(4, 4).collectUnits(GameState.tempUnits));
		// The first is pushed to a neighbouring cell, alone there, and leaves the second alone on
		// (4, 4).
		assertEquals(1, GameState.hexDistance(4, 4, first.x, first.y));
		assertSame(first, GridLogic.cellAt(first.x, first.y).getFirstUnit());
		assertEquals(1, GridLogic.cellAt(first.x, first.y).collectUnits(GameState.tempUnits));
	}

	@Test
	public void attackApproachesStrikesAndGivesExperience() throws Exception {
		start();
		Unit warrior = MapTest.unitAt(1, 2, 0, 3, 4);
		// Civ 4 is attacked without dialog 21.
		Unit enemy = place(2, 4, 3, 6);
		select(warrior);
		order(3, 6, GameState.ORDER_ATTACK);
		Host.frames(10);
		// it walks into range (one cell short of the target), then strikes:
		// (3/2 + 3/2 * 10/10) * 4 / 2, half the melee attack against defence 2
		assertEquals(3, warrior.x);
		assertEquals(5, warrior.y);
		// In ints, (1 + 1 * 1) * 4 / 2 = 4, so the enemy drops from 10 to 6.
		assertEquals(6, enemy.get(8));
		assertEquals(10, warrior.get(8));
		// the hurt enemy shows a red health bar over its cell
		GameState.dirty = true;
		Host.frames(1);
		int[] pixel = new int[1];
		// The bar pixel lies 9 left of and 5 below the cell's screen point.
		GameController.backBuffer.getRGB(pixel, 0, 1, GridLogic.cellScreenX(3, 6) - 9, GridLogic.cellScreenY(3, 6) + 5, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
		assertEquals(0, warrior.mp);
		assertEquals(2, warrior.get(38));
		assertTrue(GameState.attackedUnits.contains(enemy));
	}

	@Test
	public void airStrikeFliesToTheCellAndHitsItsUnits() throws Exception {
		start();
		Unit plane = place(9, 0, 4, 4);
		Unit enemy = place(2, 4, 5, 6);
		select(plane);
		order(5, 6, GameState.ORDER_STRIKE);
		// The plane is moved to the target at once and leaves its own cell empty.
		assertEquals(12, plane.nextState);
		assertEquals(5, plane.x);
		assertEquals(6, plane.y);
		assertFalse(GridLogic.cellAt(4, 4).hasUnits());
		// in flight it is drawn in every frame where it flies (its civ's mark at pixelX, pixelY)
		int seen = 0;
		int[] pixel = new int[1];
		for (int i = 0; i < 200 && GameState.units.contains(plane); i++) {
			Host.frames(1);
			int px = plane.pixelX - GameState.scrollX;
			int py = plane.pixelY - GameState.scrollY;
			// Only while subState is 2 and the point falls inside the checked screen area.
			if (plane.subState == 2 && px > 0 && px < 240 && py > 40 && py < 270) {
				GameController.backBuffer.getRGB(pixel, 0, 1, px, py, 1, 1);
				assertEquals(GameState.civColor(0), pixel[0] & 0xFFFFFF);
				seen++;
			}
		}
		assertTrue(seen > 0);
		// the strike is spent with the plane; air attack 8 halved kills a warrior outright
		assertFalse(GameState.units.contains(plane));
		// The hit is dealt on arrival, but the unit leaves the list only after some further
		// frames.
		assertTrue(enemy.get(8) <= 0);
		for (int i = 0; i < 50 && GameState.units.contains(enemy); i++) {
			Host.frames(1);
		}
		assertFalse(GameState.units.contains(enemy));
		// One type-2 unit lost by civ 4.
		assertEquals(1, GameState.unitsLost[4][2]);
	}

	@Test
	public void attackOrStrikeOnACivAtPeaceAsksDialog21AndYesMeansWar() throws Exception {
		start();
		Unit warrior = MapTest.unitAt(1, 2, 0, 3, 4);
		Unit other = place(2, 1, 3, 5);
		Unit plane = place(9, 0, 4, 4);
		place(2, 2, 5, 6);
		select(warrior);
		// a unit of a civ at peace: the move is offered too; the attack asks, and no keeps the peace
		assertTrue(offers(3, 5, GameState.ORDER_MOVE));
		order(3, 5, GameState.ORDER_ATTACK);
		assertEquals(21, GameState.openDialogId);
		// Cancel is no: the peace holds and no damage is dealt.
		Host.key(19);
		assertEquals(8, GameState.screenId);
		assertTrue(AiScript.isAtPeace(1));
		assertEquals(other.get(9), other.get(8));
		// yes is war, and the attack in range goes ahead (flag 19: SaveStore.queueCommand)
		order(3, 5, GameState.ORDER_ATTACK);
		Host.key(5);
		Host.frames(6);
		assertFalse(AiScript.isAtPeace(1));
		assertTrue(other.get(8) < other.get(9));
		// At war, a move onto the enemy's cell is no longer offered.
		assertFalse(offers(3, 5, GameState.ORDER_MOVE));
		// the air strike on civ 2 at peace: yes sends the plane (flag 31: TriggerRunner.flySelectedTo)
		select(plane);
		order(5, 6, GameState.ORDER_STRIKE);
		assertEquals(21, GameState.openDialogId);
		Host.key(5);
		assertFalse(AiScript.isAtPeace(2));
		assertEquals(12, plane.nextState);
	}

	@Test
	public void ordersAreOfferedOnlyWhereTheirRuleCanAct() throws Exception {
		start();
		Unit plane = place(9, 0, 4, 4);
		place(2, 4, 4, 9);
		Unit worker = place(1, 0, 3, 2);
		// no air strike on an empty cell, nor on a unit beyond the plane's range of 4 cells
		select(plane);
		// (4, 6) is empty.
		assertFalse(offers(4, 6, GameState.ORDER_STRIKE));
		assertFalse(offers(4, 9, GameState.ORDER_STRIKE));
		// the own plains cell has no improvement to build (grass and hills have one), a road it has
		select(worker);
		assertEquals(0, GridLogic.cellAt(3, 2).getOwnerId());
		assertFalse(offers(3, 2, GameState.ORDER_BUILD));
		assertTrue(offers(3, 2, GameState.ORDER_ROAD));
	}

	@Test
	public void cityKilledByARangedUnitAsksToCaptureOrRaze() throws Exception {
		start();
		Unit city = MapTest.unitAt(0, 0, 1, 3, 14);
		Unit archer = place(3, 0, 3, 12);
		// the player has seen the city: the order menu offers no attack on an unseen cell
		GridLogic.revealArea(3, 14, 0);
		AiScript.declareWarIfAtPeace(1);
		// At 1 hp, one ranged shot kills the city.
		city.set(8, 1);
		select(archer);
		order(3, 14, GameState.ORDER_ATTACK);
		Host.frames(4);
		assertEquals(12, GameState.screenId);
		assertEquals(19, GameState.openDialogId);
		assertNotNull(GameState.dialogText);
		// Fire captures the city: it keeps half its max hp, and its border turns to civ 0.
		Host.key(5);
		Host.frames(4);
		assertEquals(0, city.getOwner());
		assertEquals(city.get(9) / 2, city.get(8));
		assertEquals(0, GridLogic.cellAt(3, 14).getOwnerId());
		// the archer takes the emptied city tile
		assertSame(GridLogic.cellAt(3, 14), GridLogic.cellAt(archer.x, archer.y));

		// A fresh start, so the raze case does not inherit the capture.
		start();
		city = MapTest.unitAt(0, 0, 1, 3, 14);
		archer = place(3, 0, 3, 12);
		GridLogic.revealArea(3, 14, 0);
		AiScript.declareWarIfAtPeace(1);
		city.set(8, 1);
		int gold = GameState.gold;
		select(archer);
		order(3, 14, GameState.ORDER_ATTACK);
		Host.frames(4);
		assertEquals(19, GameState.openDialogId);
		// Cancel razes.
		Host.key(19);
		Host.frames(2);
		// razed: ten gold a size point, the city and its border gone
		assertEquals(gold + 10 * city.get(1), GameState.gold);
		assertFalse(GameState.units.contains(city));
		assertEquals(-1, GridLogic.cellAt(3, 14).getOwnerId());
	}

	@Test
	public void settlerFoundsACityThatClaimsItsBorder() throws Exception {
		start();
		Unit settler = place(0, 0, 7, 4);
		Unit guest = place(2, 1, 7, 5);
		int count = GameState.units.size;
		select(settler);
		order(7, 4, GameState.ORDER_FOUND);
		Unit city = MapTest.unitAt(0, 0, 0, 7, 4);
		assertNotNull(city);
		assertFalse(GameState.units.contains(settler));
		// Same count: the city takes the settler's place in the list.
		assertEquals(count, GameState.units.size);
		assertEquals(192, city.get(7));
		assertFalse(city.isCapital());
		Cell[] ring = new Cell[6];
		// Hex cells have six neighbours, all in the new border.
		GridLogic.getNeighbors(7, 4, ring);
		for (int i = 0; i < 6; i++) {
			assertSame(city, ring[i].owner);
		}
		// a unit of a civ at peace may not stay inside the new border
		assertTrue(guest.x != 7 || guest.y != 5);
		assertTrue(GridLogic.cellAt(guest.x, guest.y).getOwnerId() != 0);
		assertTrue(GridLogic.cellAt(7, 4).moveCost > 20);
	}

	@Test
	public void workerBuildsAnImprovementARoadAndWorksOnItsOwn() throws Exception {
		start();
		Unit builder = place(1, 0, 2, 3);
		Unit roadWorker = place(1, 0, 4, 4);
		select(builder);
		order(2, 3, GameState.ORDER_BUILD);
		Host.frames(2);
		// State 10 is building an improvement, 11 a road.
		assertEquals(10, builder.state);
		int turns = builder.buildTile.buildTurns;
		assertTrue(turns > 0);
		select(roadWorker);
		order(4, 4, GameState.ORDER_ROAD);
		Host.frames(2);
		assertEquals(11, roadWorker.state);
		int cost = GridLogic.cellAt(4, 4).moveCost;
		// Run the build's turns; the road is finished by then too.
		for (int i = 0; i < turns; i++) {
			nextRound();
		}
		Cell built = GridLogic.cellAt(2, 3);
		assertTrue(built.hasImprovement());
		assertTrue(GameState.builtTiles.contains(built));
		assertEquals(0, builder.state);
		// the improved cell stays the city's, seen, and the worker still stands on it
		assertSame(MapTest.unitAt(0, 0, 0, 3, 3), built.owner);
		assertTrue(built.isRevealed());
		assertSame(builder, built.getFirstUnit());
		Cell road = GridLogic.cellAt(4, 4);
		assertEquals(1, road.layer);
		// A road halves the move cost, for example 10 to 5.
		assertEquals(cost / 2, road.moveCost);
		// a road cell offers no second road, and a farm built on it keeps the road
		select(roadWorker);
		assertFalse(offers(4, 4, GameState.ORDER_ROAD));
		order(4, 4, GameState.ORDER_BUILD);
		// At most nine rounds for the farm.
		for (int i = 0; i < 9 && roadWorker.state == 10; i++) {
			nextRound();
		}
		road = GridLogic.cellAt(4, 4);
		assertTrue(road.hasImprovement());
		assertEquals(1, road.layer);
		assertEquals(cost / 2, road.moveCost);
		// the cursor left on the worker has the finished farm: its order menu offers no second build
		Host.key(5);
		assertSame(roadWorker, GameState.selectedUnit);
		Host.key(5);
		for (int i = 0; i < GameState.orderMenu.length; i++) {
			assertTrue(GameState.orderMenu[i] != GameState.ORDER_BUILD);
		}
		Host.key(19);

		// on its own (AI script 3) the worker improves the unimproved own cell it stands on
		Unit auto = place(1, 0, 2, 4);
		select(auto);
		order(2, 4, GameState.ORDER_AUTO);
		Host.frames(2);
		assertTrue(auto.autoMode);
		assertEquals(10, auto.state);
		assertNotNull(auto.buildTile);
	}

	@Test
	public void pillageJoinFortifyAndSentry() throws Exception {
		start();
		Unit enemyCity = MapTest.unitAt(0, 0, 1, 3, 14);
		// Tile 6 replaces the cell inside the enemy city's border.
		GridLogic.replaceCell(3, 13, GameState.createTile(6));
		Cell farm = GridLogic.cellAt(3, 13);
		assertSame(enemyCity, farm.owner);
		AiScript.declareWarIfAtPeace(1);
		Unit raider = place(2, 0, 3, 13);
		int gold = GameState.gold;
		select(raider);
		order(3, 13, GameState.ORDER_PILLAGE);
		assertFalse(GridLogic.cellAt(3, 13).hasImprovement());
		// Pillage pays 30 gold and uses up all the raider's moves.
		assertEquals(gold + 30, GameState.gold);
		assertEquals(0, raider.mp);
		assertTrue(GameState.pillagedCells.contains(farm));

		Unit capital = MapTest.unitAt(0, 0, 0, 3, 3);
		Unit guard = place(2, 0, 3, 3);
		int strength = capital.getAttackStrength(false);
		select(guard);
		order(3, 3, GameState.ORDER_JOIN);
		Host.frames(2);
		assertEquals(9, guard.state);
		assertSame(capital, guard.partner);
		// The joined unit adds a quarter of its get(12) to the city's attack.
		assertEquals(strength + guard.get(12) / 4, capital.getAttackStrength(false));
		// the joined unit is off the map: fire on the city still opens its view
		Host.key(5);
		assertEquals(17, GameState.screenId);
		Host.key(19);
		assertEquals(8, GameState.screenId);

		Unit warrior = MapTest.unitAt(1, 2, 0, 3, 4);
		select(warrior);
		order(3, 4, GameState.ORDER_FORTIFY);
		Host.frames(2);
		assertEquals(5, warrior.state);
		Unit settler = MapTest.unitAt(1, 0, 0, 2, 2);
		select(settler);
		order(2, 2, GameState.ORDER_SENTRY);
		Host.frames(2);
		// Sentry is state 3, and it counts as busy.
		assertEquals(3, settler.state);
		assertTrue(settler.isBusy());
	}

	// ---- rules ----

	@Test
	public void thePathTakesTheCheaperWayAndTheUnitsMovesLimitEachTurn() throws Exception {
		start();
		// straight on, two hills cost 50; round them, four plain cells cost 40
		Unit horse = place(5, 0, 4, 5);
		select(horse);
		cursorTo(4, 8);
		// The chosen path runs over four plain cells of 10 each.
		assertEquals(4, GameState.pendingList.size);
		for (int i = 0; i < 4; i++) {
			Cell cell = (Cell) GameState.pendingList.items[i];
			assertEquals(10, cell.moveCost);
		}
		order(4, 8, GameState.ORDER_MOVE);
		Host.frames(8);
		// 20 points: two cells this turn, two the next
		assertEquals(0, horse.mp);
		assertEquals(2, horse.orders.size);
		nextRound();
		Host.frames(8);
		assertSame(GridLogic.cellAt(4, 8), GridLogic.cellAt(horse.x, horse.y));
	}

	@Test
	public void aBlockedCellIsWalkedRoundAndWaterHasNoPath() throws Exception {
		start();
		Unit warrior = MapTest.unitAt(1, 2, 0, 3, 4);
		select(warrior);
		cursorTo(3, 6);
		assertEquals(2, GameState.pendingList.size);
		place(2, 4, 3, 5);
		// Moving away and back makes the path be found again with the new blocker.
		cursorTo(3, 7);
		cursorTo(3, 6);
		assertEquals(3, GameState.pendingList.size);
		for (int i = 0; i < 3; i++) {
			assertFalse(((Cell) GameState.pendingList.items[i]).hasUnits());
		}
		// (2, 8) can't be reached over water: the path is empty.
		cursorTo(2, 8);
		assertEquals(0, GameState.pendingList.size);
	}

	/** hp a warrior on (x, y) loses to one melee strike of a fresh warrior from (ax, ay). */
	private static int strike(int ax, int ay, int x, int y, boolean fortified) {
		Unit defender = place(2, 4, x, y);
		if (fortified) {
			defender.setState(5);
			Host.frames(1);
		}
		Unit attacker = place(2, 0, ax, ay);
		// beginAttack starts the strike directly, without the order menu.
		attacker.beginAttack(defender);
		Host.frames(4);
		int lost = defender.get(9) - defender.get(8);
		// Both are removed after the loss is read, so the next call starts on the same empty
		// cells.
		TriggerRunner.destroyUnit(attacker, false);
		TriggerRunner.destroyUnit(defender, false);
		return lost;
	}

	@Test
	public void fortifyAndTerrainCutTheDamage() throws Exception {
		start();
		int plain = strike(3, 4, 3, 5, false);
		int fortified = strike(3, 4, 3, 5, true);
		int hill = strike(4, 5, 4, 6, false);
		int fortifiedHill = strike(4, 5, 4, 6, true);
		// On hills, defence 2 plus 50% is 3, and 8 / 3 gives the 2 below.
		assertEquals(4, plain);
		// a fortified defender takes 70%
		assertEquals(2, fortified);
		// hills add 50% to defence 2
		assertEquals(2, hill);
		assertEquals(1, fortifiedHill);
	}

	@Test
	public void meleeLeavesACityAtOneHpAndARangedKillTakesTheTile() throws Exception {
		start();
		Unit city = MapTest.unitAt(0, 0, 1, 3, 14);
		AiScript.declareWarIfAtPeace(1);
		// At war, with the city at 1 hp, a melee strike still leaves it at 1 hp, owned by civ 1,
		// with no dialog.
		city.set(8, 1);
		Unit axe = place(2, 0, 3, 13);
		axe.beginAttack(city);
		Host.frames(6);
		assertEquals(1, city.get(8));
		assertEquals(1, city.getOwner());
		assertEquals(8, GameState.screenId);

		Unit archer = place(3, 0, 6, 5);
		Unit enemy = place(2, 4, 6, 6);
		// At 1 hp, one ranged shot kills.
		enemy.set(8, 1);
		archer.beginAttack(enemy);
		for (int i = 0; i < 40 && GameState.units.contains(enemy); i++) {
			Host.frames(1);
		}
		assertFalse(GameState.units.contains(enemy));
		assertEquals(1, GameState.unitsLost[4][2]);
		Host.frames(6);
		// The archer moves onto the emptied cell.
		assertSame(GridLogic.cellAt(6, 6), GridLogic.cellAt(archer.x, archer.y));
		assertEquals(3, archer.get(38));
	}
}
