import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
		return startLevel(hintsOff, 0);
	}

	/** As startLevel(hintsOff), the game played as civ (turned to on the civ page). */
	private static short[][] startLevel(boolean hintsOff, int civ) throws Exception {
		Host.boot();
		Host.frames(3);
		// Clearing the stores forgets the tips and hints seen in earlier tests, so each start
		// shows them afresh.
		SaveStore.clearAllStores();
		// Written before the set-up screen, so the level starts with hints as asked.
		GameState.settings[5] = (byte) (hintsOff ? 1 : 0);
		GameState.goToScreen(24, true, true);
		Host.frames(2);
		Host.key(5);
		// Each key 4 turns the civ page on by one civ.
		for (int k = 0; k < civ; k++) {
			Host.key(4);
		}
		Host.key(5);
		assertEquals(11, GameState.openDialogId);
		// The dialog result is handled here rather than in a frame, so the copy below is taken
		// before any trigger pass.
		TriggerRunner.handleDialogResult(11, GameState.confirmKey);
		short[][] copy = new short[GameState.triggerData.length][];
		for (int i = 0; i < copy.length; i++) {
			// Each row is cloned because the pass sets a fired trigger's row to null.
			copy[i] = GameState.triggerData[i].clone();
		}
		Host.frames(2);
		assertEquals(8, GameState.screenId);
		return copy;
	}

	private static boolean hasSlot(int value) {
		for (int i = 0; i < GameState.objectiveGrid.length; i++) {
			for (int j = 0; j < GameState.objectiveGrid[i].length; j++) {
				// An objective is kept as its text id, negated while it is open and positive once
				// done.
				if (GameState.objectiveGrid[i][j] == value) {
					return true;
				}
			}
		}
		return false;
	}

	private static Unit playerUnit(int type) {
		for (int k = 0; k < GameState.units.size; k++) {
			Unit unit = (Unit) GameState.units.items[k];
			// Only the player's first unit of that type is returned, or null when there is none.
			if (unit.kind == 1 && unit.get(4) == type && unit.getOwner() == 0) {
				return unit;
			}
		}
		return null;
	}

	/** Moves a unit to cell (x, y) the way the map stack keeps it. */
	private static void putUnit(Unit unit, int x, int y) {
		// The unit leaves the old cell's stack before its coordinates change, because cellAt is
		// found from them; otherwise it would stay listed there.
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
		assertTrue(GameState.hintShown);
		assertEquals(4100, GameState.hintId);
		// while the hint page is current the map takes no key: fire only closes the one-page hint (the
		// capital under the cursor stays unselected); the hint does not come back
		Host.key(1);
		Host.key(5);
		assertFalse(GameState.hintShown);
		assertEquals(8, GameState.screenId);
		assertNull(GameState.selectedUnit);
		Host.key(1);
		Host.key(3);
		Host.key(5);
		assertEquals(playerUnit(0), GameState.selectedUnit);
		Host.frames(3);
		assertFalse(GameState.hintShown);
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
		short[][] levelTriggers = startLevel(false);
		// The copy taken before the first pass puts back the triggers that pass has already
		// nulled.
		System.arraycopy(levelTriggers, 0, GameState.triggerData, 0, levelTriggers.length);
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
		GameState.raiseEvent(12, false);
		GameState.turnCiv = 1;
		assertFalse(TriggerRunner.checkCondition(2, 3));
		GameState.turnCiv = 0;
		assertTrue(TriggerRunner.checkCondition(2, 3));
		GameController.clearEvent(12);
		// 2: event 11 (city grew) and a player city of size 3 (the level's cities start at 2)
		Unit capital = GridLogic.cellAt(3, 3).owner;
		assertFalse(TriggerRunner.checkCondition(3, 2));
		capital.set(1, 3);
		assertFalse(TriggerRunner.checkCondition(3, 2));
		GameState.raiseEvent(11, false);
		assertTrue(TriggerRunner.checkCondition(3, 2));
		capital.set(1, 2);
		assertFalse(TriggerRunner.checkCondition(3, 2));
		GameController.clearEvent(11);
		// 47: turns played
		GameState.turnsPlayed = 2;
		assertFalse(TriggerRunner.checkCondition(4, 47));
		GameState.turnsPlayed = 3;
		assertTrue(TriggerRunner.checkCondition(4, 47));
		// Reset, so no later condition sees three turns played.
		GameState.turnsPlayed = 0;
		// 13: an idle player unit on cell 5,5 of the map
		assertFalse(TriggerRunner.checkCondition(5, 13));
		putUnit(playerUnit(2), 5, 5);
		assertTrue(TriggerRunner.checkCondition(5, 13));
		// Moved back, so the passes that follow do not find an idle unit on 5,5 and pay its
		// reward.
		putUnit(playerUnit(2), 3, 4);
		// the pass clears the flags it saw, but not 19 and 31, which dialog 21 clears
		GameState.raiseEvent(13, false);
		GameState.raiseEvent(19, false);
		// One frame runs one trigger pass.
		Host.frames(1);
		assertFalse(GameController.isEventRaised(13));
		assertTrue(GameController.isEventRaised(19));
		GameController.clearEvent(19);
		// 17: the city view is open (fire on the own capital under the cursor, once fire closed the
		// hint); it adds an objective
		assertFalse(TriggerRunner.checkCondition(6, 17));
		Host.key(5);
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
		// 45 with no civ: the player has won and is at peace with every other civ
		GameState.triggerData[0] = new short[] { 45, 1, 2, -1 };
		assertFalse(TriggerRunner.checkCondition(0, 45));
		GameState.victorCiv = GameState.playerCiv;
		assertTrue(TriggerRunner.checkCondition(0, 45));
		// With flag 0 set for civ 2 the player is no longer at peace with every civ, so the
		// condition fails.
		AiScript.setFlag(2, 0);
		assertFalse(TriggerRunner.checkCondition(0, 45));
	}

	@Test
	public void inAGamePlayedAsAnotherCivTheTriggersWatchThatCivNotTheAi() throws Exception {
		startLevel(true, 1);
		assertTrue(hasSlot(-4097) && hasSlot(-4098));
		// a city founded in AI civ 0's turn ticks nothing; one in the player's turn does
		GameState.raiseEvent(12, false);
		GameState.turnCiv = 0;
		assertFalse(TriggerRunner.checkCondition(2, 3));
		GameState.turnCiv = 1;
		assertTrue(TriggerRunner.checkCondition(2, 3));
		GameController.clearEvent(12);
		// AI civ 0's warrior idle on 5,5 finds no treasure; the player's warrior does
		int gold = GameState.gold;
		Unit aiWarrior = MapTest.unitAt(1, 2, 0, 3, 4);
		putUnit(aiWarrior, 5, 5);
		Host.frames(1);
		// The unchanged treasury shows that the trigger passed over the AI civ's unit.
		assertEquals(gold, GameState.gold);
		putUnit(aiWarrior, 3, 4);
		// A warrior of civ 1, the civ played here.
		putUnit(MapTest.unitAt(1, 2, 1, 4, 14), 5, 5);
		Host.frames(1);
		assertEquals(gold + 30, GameState.gold);
	}

	@Test
	public void aTriggerActsOnceAndItsHintHonoursTheHintSetting() throws Exception {
		startLevel(true);
		int gold = GameState.gold;
		int hint = GameState.hintId;
		putUnit(playerUnit(2), 5, 5);
		Host.frames(1);
		assertEquals(gold + 30, GameState.gold);
		// The trigger's row is nulled once it has acted.
		assertNull(GameState.triggerData[5]);
		// Hints are off, so the trigger shows no new hint.
		assertEquals(hint, GameState.hintId);
		// More passes pay nothing again.
		Host.frames(2);
		assertEquals(gold + 30, GameState.gold);
	}

	@Test
	public void theLevelsTipIsNotRepeated() throws Exception {
		startLevel(true);
		// the new-objective notice of the start trigger shows first, then the level's tip
		assertEquals(9, GameState.tipIndex);
		// Once a tip has run its frames, the next one, the level's, takes its place.
		Host.frames(TriggerRunner.TIP_FRAMES + 3);
		assertEquals(10, GameState.tipIndex);
		assertTrue(GameState.tipFrame >= 0);
		Host.frames(TriggerRunner.TIP_FRAMES + 2);
		// A tipFrame of -1 means no tip is showing.
		assertEquals(-1, GameState.tipFrame);
		// a second game: the tip was seen and is not shown again
		GameState.goToScreen(24, true, true);
		Host.frames(2);
		Host.key(5);
		Host.key(5);
		TriggerRunner.handleDialogResult(11, GameState.confirmKey);
		Host.frames(2 * TriggerRunner.TIP_FRAMES + 6);
		assertEquals(9, GameState.tipIndex);
		// No tip waits to be shown.
		assertEquals(-1, GameState.pendingTip);
	}

	/** Runs AI script command cmd for civ 1 (entry 0, then flag 5 on success, flag 6 on failure); true on success. */
	private static boolean aiCommand(int cmd) {
		// Slot 20 is overwritten, so each call replaces the previous call's script.
		GameState.scriptCode[20] = new byte[] { 7, 0, 0, (byte) cmd, 0, 1, 2, 8, 1, 0, 11, 1, 5, -1, -1, 8, 2, 0, 11, 1, 6, -1, -1 };
		AiScript.setScriptCiv(1);
		// Cleared, so only this run's outcome is read.
		GameState.flagBits[1] = 0;
		AiScript.runScript(20, 0);
		// Success means flag 5 alone is set.
		return GameState.flagBits[1] == 1 << 5;
	}

	/**
	 * The timeout fails the test rather than hanging it if the command never returns.
	 */
	@Test(timeout = 20000)
	public void theAiChoosesAUnitForACityAndNoneWhenItCanBuildNone() throws Exception {
		startLevel(true);
		Unit city = MapTest.unitAt(0, 0, 1, 3, 14);
		// The city is made the active unit, for the command to choose for.
		GameState.activeUnit = city;
		assertTrue(aiCommand(41));
		assertEquals(1, city.production.kind);
		city.production = null;
		// With every entry of unitStates cleared the city can build nothing, so the command fails
		// and sets no production.
		java.util.Arrays.fill(city.unitStates, (byte) 0);
		assertFalse(aiCommand(41));
		assertNull(city.production);
	}

	@Test
	public void theFlagAndTileEffectActionsReachTablesTheLevelAllocates() throws Exception {
		startLevel(true);
		// civ 1 could found a city now: no settler, a big city
		MapTest.unitAt(1, 0, 1, 2, 13).set(0, 2);
		MapTest.unitAt(0, 0, 1, 3, 14).set(1, 10);
		MapTest.unitAt(0, 0, 1, 3, 14).set(27, 8);
		assertTrue(aiCommand(25));
		// The alert is not raised yet, so command 5 fails.
		assertFalse(aiCommand(5));
		// one test trigger (gold >= 0): 10 forbids the AI settlers (command 25), 48 raises the alert
		// (command 5), 12/20/38 set the other flag tables, 14 puts a tile effect on cell 6,6 and looks there
		GameState.triggerData = new short[][] { { 1, 1, 0, 0, 10, 2, 2, 1, 3, 0, 48, 0, 12, 2, 2, 0, 5, 3, 20, 1, 14, 2,
				38, 1, 3, 4, 14, 2, 11, 6, 12, 6 }, null };
		Host.frames(2);
		// The test trigger fired and was nulled.
		assertNull(GameState.triggerData[0]);
		assertFalse(aiCommand(25));
		assertTrue(aiCommand(5));
		assertTrue(GameState.seenFlags[0][3] && GameState.enabledFlags[2] && GameState.doneFlags[4]);
		assertSame(GridLogic.cellAt(6, 6), GameState.cursorCell);
		// the map's frame paints the effect (the top edge of its frame) until action 15 clears the slots
		int[] pixel = new int[1];
		GameController.backBuffer.getRGB(pixel, 0, 1, GridLogic.cellScreenX(6, 6) + 5, GridLogic.cellScreenY(6, 6) - 12, 1, 1);
		// The mask drops the alpha byte that getRGB returns with each pixel.
		assertEquals(Sprite.PALETTES[0], pixel[0] & 0xFFFFFF);
		GameState.triggerData[1] = new short[] { 1, 1, 0, 0, 15, 0 };
		Host.frames(1);
		// Marked dirty, so the whole map is repainted and the old effect is not kept.
		GameState.dirty = true;
		Host.frames(1);
		GameController.backBuffer.getRGB(pixel, 0, 1, GridLogic.cellScreenX(6, 6) + 5, GridLogic.cellScreenY(6, 6) - 12, 1, 1);
		assertTrue(Sprite.PALETTES[0] != (pixel[0] & 0xFFFFFF));
		// condition 57 counts the free AI slots of a civ: ten
		GameState.triggerData[1] = new short[] { 57, 2, 1, 10, 2, 0 };
		assertTrue(TriggerRunner.checkCondition(1, 57));
		// Removed, so the frames of later code do not run the test trigger.
		GameState.triggerData[1] = null;
	}
}
