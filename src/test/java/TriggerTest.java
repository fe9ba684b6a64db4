import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Triggers, event flags, hints and tips on the level started from the single-game set-up screen. */
public class TriggerTest {

	/**
	 * Starts the level as the set-up screen does (dialog 11 confirmed, hints and tips reset with "reset
	 * all data", then hints off when asked); returns a copy of the level's triggers taken before the
	 * first trigger pass.
	 */
	private static short[][] startLevel(boolean hintsOff) throws Exception {
		Host.boot();
		Host.frames(3);
		SaveStore.clearAllStores();
		GameState.settings[5] = (byte) (hintsOff ? 1 : 0);
		GameState.goToScreen(24, true, true);
		Host.frames(2);
		Host.key(5);
		assertEquals(11, GameState.menuSelection);
		TriggerRunner.handleDialogResult(11, GameState.confirmKey);
		short[][] copy = new short[GameState.triggerData.length][];
		for (int i = 0; i < copy.length; i++) {
			copy[i] = (short[]) GameState.triggerData[i].clone();
		}
		Host.frames(2);
		assertEquals(8, GameState.screenId);
		return copy;
	}

	private static boolean hasSlot(int value) {
		for (int i = 0; i < GameState.slotGrid.length; i++) {
			for (int j = 0; j < GameState.slotGrid[i].length; j++) {
				if (GameState.slotGrid[i][j] == value) {
					return true;
				}
			}
		}
		return false;
	}

	private static Unit playerUnit(int type) {
		for (int k = 0; k < GameState.units.size; k++) {
			Unit unit = (Unit) GameState.units.items[k];
			if (unit.kind == 1 && unit.get(4) == type && unit.getType() == 0) {
				return unit;
			}
		}
		return null;
	}

	/** Moves a unit to cell (x, y) the way the map stack keeps it. */
	private static void putUnit(Unit unit, int x, int y) {
		GridLogic.cellAt(unit.x, unit.y).removeUnit(unit);
		unit.x = x;
		unit.y = y;
		GridLogic.cellAt(x, y).addUnit(unit);
	}

	@Test
	public void theLevelsTriggersFireAndHintOnce() throws Exception {
		startLevel(false);
		// the start trigger fired once: two open objectives and the welcome hint on the map
		assertNull(GameState.triggerData[0]);
		assertTrue(hasSlot(-4097) && hasSlot(-4098));
		assertTrue(GameState.hasCustomName);
		assertEquals(4100, GameState.hintId);
		// fire closes the one-page hint (and, like the script pages, acts on the map: it selects the
		// settler under the cursor); the hint does not come back
		Host.key(1);
		Host.key(3);
		Host.key(5);
		assertFalse(GameState.hasCustomName);
		assertEquals(playerUnit(0), GameState.selectedUnit);
		Host.frames(3);
		assertFalse(GameState.hasCustomName);
		// saving 150 gold ticks its objective
		GameState.gold = 150;
		Host.frames(1);
		assertTrue(hasSlot(4098));
		assertNull(GameState.triggerData[1]);
		// the settler founds a city, which raises event 12: the other objective is ticked and a prefixed
		// hint shows
		GameState.selectedUnit.foundCity();
		Host.frames(1);
		assertTrue(hasSlot(4097));
		assertEquals(4101, GameState.hintId);
		assertTrue(GameState.hintBuffer.toString().startsWith(GameState.getText(1116)));
	}

	@Test
	public void eachConditionFamilyOfTheLevelIsTrueOnlyWhenItsStateHolds() throws Exception {
		short[][] level = startLevel(false);
		System.arraycopy(level, 0, GameState.triggerData, 0, level.length);
		// 0: start civ
		GameState.startCiv = 1;
		assertFalse(TriggerRunner.checkCondition(0, 0));
		GameState.startCiv = 0;
		assertTrue(TriggerRunner.checkCondition(0, 0));
		// 1: gold
		GameState.gold = 149;
		assertFalse(TriggerRunner.checkCondition(1, 1));
		GameState.gold = 150;
		assertTrue(TriggerRunner.checkCondition(1, 1));
		// 3: event 12 (city founded) during civ 0's turn only; the pass clears the flag
		assertFalse(TriggerRunner.checkCondition(2, 3));
		GameState.playSound(12, false);
		GameState.turnCiv = 1;
		assertFalse(TriggerRunner.checkCondition(2, 3));
		GameState.turnCiv = 0;
		assertTrue(TriggerRunner.checkCondition(2, 3));
		GameController.clearTask(12);
		// 2: event 11 (city grew) and a player city of size 3 (the level's cities start at 2)
		Unit capital = GridLogic.cellAt(3, 3).owner;
		assertFalse(TriggerRunner.checkCondition(3, 2));
		capital.set(1, 3);
		assertFalse(TriggerRunner.checkCondition(3, 2));
		GameState.playSound(11, false);
		assertTrue(TriggerRunner.checkCondition(3, 2));
		capital.set(1, 2);
		assertFalse(TriggerRunner.checkCondition(3, 2));
		GameController.clearTask(11);
		// 47: turns played
		GameState.turnsPlayed = 2;
		assertFalse(TriggerRunner.checkCondition(4, 47));
		GameState.turnsPlayed = 3;
		assertTrue(TriggerRunner.checkCondition(4, 47));
		GameState.turnsPlayed = 0;
		// 13: an idle player unit on cell 5,5 of the map
		assertFalse(TriggerRunner.checkCondition(5, 13));
		putUnit(playerUnit(2), 5, 5);
		assertTrue(TriggerRunner.checkCondition(5, 13));
		putUnit(playerUnit(2), 3, 4);
		// the pass clears the flags it saw, but not 19 and 31, which dialog 21 clears
		GameState.playSound(13, false);
		GameState.playSound(19, false);
		Host.frames(1);
		assertFalse(GameController.isTaskDone(13));
		assertTrue(GameController.isTaskDone(19));
		GameController.clearTask(19);
		// 17: the city view is open (fire on the own capital under the cursor); it adds an objective
		assertFalse(TriggerRunner.checkCondition(6, 17));
		Host.key(5);
		assertEquals(17, GameState.screenId);
		assertTrue(TriggerRunner.checkCondition(6, 17));
		assertTrue(hasSlot(-4106));
		// 20: a player city has a production; it ticks that objective
		assertFalse(TriggerRunner.checkCondition(7, 20));
		capital.setProductionByType(1, 2);
		assertTrue(TriggerRunner.checkCondition(7, 20));
		Host.frames(1);
		assertTrue(hasSlot(4106));
	}

	@Test
	public void aTriggerActsOnceAndItsHintHonoursTheHintSetting() throws Exception {
		startLevel(true);
		int gold = GameState.gold;
		int hint = GameState.hintId;
		putUnit(playerUnit(2), 5, 5);
		Host.frames(1);
		assertEquals(gold + 30, GameState.gold);
		assertNull(GameState.triggerData[5]);
		assertEquals(hint, GameState.hintId);
		Host.frames(2);
		assertEquals(gold + 30, GameState.gold);
	}

	@Test
	public void theLevelsTipIsNotRepeated() throws Exception {
		startLevel(true);
		// the new-objective notice of the start trigger shows first, then the level's tip
		assertEquals(9, GameState.menuItem);
		Host.frames(TriggerRunner.TIP_FRAMES + 3);
		assertEquals(10, GameState.menuItem);
		assertTrue(GameState.currentIndex >= 0);
		Host.frames(TriggerRunner.TIP_FRAMES + 2);
		assertEquals(-1, GameState.currentIndex);
		// a second game: the tip was seen and is not shown again
		GameState.goToScreen(24, true, true);
		Host.frames(2);
		Host.key(5);
		TriggerRunner.handleDialogResult(11, GameState.confirmKey);
		Host.frames(2 * TriggerRunner.TIP_FRAMES + 6);
		assertEquals(9, GameState.menuItem);
		assertEquals(-1, GameState.pendingTip);
	}
}
