import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Save, load and settings: quit with a save, continue it from the menu, delete it, settings across a restart. */
public class SaveTest {

	/**
	 * Units (kind, type, civ, cell, hp, size, state, road countdown), cells (owner, fog, template, tile,
	 * improvement, move cost, road, city site), gold and turn, research, the AI's race, advances, relations,
	 * the AI's memory, objectives, triggers and losses, as one comparable text.
	 */
	private static String snapshot() {
		StringBuffer b = new StringBuffer();
		b.append("gold ").append(GameState.gold).append(" turn ").append(GameState.turnsPlayed).append('\n');
		// deepToString prints nested arrays element by element, so two snapshots match only when
		// every table matches.
		b.append(Arrays.deepToString(new Object[] { GameState.stateMatrix, GameState.unlocked, GameState.advancesOwned,
				GameState.flagBits, GameState.levelBytes, GameState.scriptState, GameState.ownedFlags, GameState.objectiveGrid,
				GameState.triggerData, GameState.unitsLost, GameState.populationLost, GameState.counts,
				new int[] { GameState.researchTech, GameState.pendingTimer, GameState.researchRate, GameState.timerTarget,
						GameState.timerCount, GameState.timerState, GameState.era, GameState.eraValue, GameState.kills,
						GameState.victorCiv, GameState.mode } })).append(GameState.alertMode).append('\n');
		// The " first" mark records whether the unit heads its cell's stack, so a load that
		// reorders a stack changes the text.
		for (int k = 0; k < GameState.units.size; k++) {
			Unit u = (Unit) GameState.units.items[k];
			b.append(u.kind).append(' ').append(u.get(4)).append(' ').append(u.getOwner()).append(" @").append(u.x).append(',')
					.append(u.y).append(" hp ").append(u.get(8)).append(" size ").append(u.get(1)).append(" state ")
					.append(u.state).append(" road ").append(u.roadTurns)
					.append(u == GridLogic.cellAt(u.x, u.y).getFirstUnit() ? " first" : "").append('\n');
		}
		for (int r = 0; r < GameState.width; r++) {
			for (int c = 0; c < GameState.height; c++) {
				Cell cell = GridLogic.cellAt(r, c);
				// The owner is written as its index in the unit list rather than as an object, so
				// the text compares list positions.
				b.append(GameState.units.indexOf(cell.owner, 0)).append(cell.isRevealed() ? "+" : "").append(cell.templateId).append('/')
						.append(cell.tileId).append('/').append(cell.improvementType).append('/').append(cell.moveCost).append('/')
						.append(cell.layer).append(cell.marked ? "* " : " ");
			}
		}
		return b.toString();
	}

	/** A started level, no saved game in the slots the menu offers (0 and 1). */
	private static void startWithoutSaves() throws Exception {
		Host.boot();
		Host.frames(1);
		// Both slots the menu offers are emptied, so a save left by an earlier test cannot make
		// the menu offer to continue.
		SaveStore.deleteStore(SaveStore.storeNameFor(0));
		SaveStore.deleteStore(SaveStore.storeNameFor(1));
		MapTest.startLevel();
	}

	/** From the map: in-game menu, quit (row 5), dialog 8 yes, dialog 9 (save?) yes; ends on the main menu. */
	static void quitWithSave() {
		Host.key(18);
		assertEquals(14, GameState.screenId);
		// Five steps down from the first row reach the quit row.
		for (int k = 0; k < 5; k++) {
			Host.key(2);
		}
		Host.key(5);
		assertEquals(8, GameState.openDialogId);
		// Yes on dialog 8 leads to dialog 9, the save question.
		Host.key(5);
		assertEquals(9, GameState.openDialogId);
		Host.key(5);
		assertEquals(4, GameState.screenId);
	}

	@Test
	public void aSavedGameContinuesWithItsUnitsCitiesGoldTurnAndBorders() throws Exception {
		startWithoutSaves();
		// a treasury below zero (city upkeep can take it there)
		GameState.gold = -5;
		GameState.turnsPlayed = 7;
		Unit city = GridLogic.cellAt(3, 3).owner;
		GameState.claimTile(GridLogic.cellAt(5, 5), city);
		Unit placed = GameState.placeUnit(2, 0, 5, 6, 0, false);
		// Hp 3 and state 5 differ from a fresh unit's, so the snapshot shows whether both are
		// carried.
		placed.set(8, 3);
		placed.setState(5);
		// research known, available and under way, the AI side's race, an era advance
		GameState.grantTech(0, true);
		GameState.grantTech(1, false);
		// The assignment puts tech 2 under way before its cost is read for the timer.
		GameState.pendingTimer = Formatter.techCost(GameState.researchTech = 2);
		GameController.finishTurn();
		GameState.advancesOwned[1] = 1;
		// The era is raised first, so the threshold read is the new era's.
		GameState.eraValue = AiScript.getEraThreshold(++GameState.era);
		// civ 1 met and at war, the AI's memory, a unit lost, a flag of the triggers
		AiScript.setFlag(1, 2);
		AiScript.setFlag(1, 0);
		GameState.levelBytes[1][3] = 5;
		GameState.scriptState[4][1] = 2;
		GameState.unitsLost[1][2]++;
		GameState.ownedFlags[1][0] = true;
		// more units than the first save buffer holds and a signed byte counts: the second city's index is above 127
		for (int k = 0; k < 130; k++) {
			GameState.placeUnit(2, 0, 5, 7, 0, false);
		}
		// a second city on a farm by the site at 8,4 (its trigger marks an objective done), a road done, one under way
		GridLogic.replaceCell(8, 5, GameState.tileCells[0].copyTemplate());
		GridLogic.replaceCell(9, 5, GameState.tileCells[0].copyTemplate());
		GameState.placeUnit(0, 0, 8, 5, 0, false).foundCity();
		Unit worker = GameState.placeUnit(1, 0, 6, 6, 0, false);
		worker.startRoad();
		Host.frames(2);
		// Two of the worker's turns finish the road at 6,6, which the move cost of 5 then shows.
		worker.startTurn();
		worker.startTurn();
		Host.frames(2);
		assertEquals(5, GridLogic.cellAt(6, 6).moveCost);
		// This road is left unfinished, so a running road countdown is saved too.
		GameState.placeUnit(1, 0, 6, 7, 0, false).startRoad();
		Host.frames(2);
		// fire closes the new city's hint
		Host.key(5);
		// Taken just before the quit, so the comparison covers only what the save and the load
		// carry.
		String saved = snapshot();
		quitWithSave();

		// Fire on the main menu opens dialog 7 for the saved game; fire again continues it onto
		// the map.
		Host.key(5);
		assertEquals(7, GameState.openDialogId);
		Host.key(5);
		assertEquals(8, GameState.screenId);
		assertEquals(saved, snapshot());
		// the selected city's panel on the map names it, not the producing capital's
		GridLogic.cellAt(3, 3).owner.setProductionByType(1, 2);
		city = GridLogic.cellAt(8, 5).owner;
		// Cleared first, so the assertion sees the text this frame writes and not a leftover.
		GameState.itemTexts[12][2] = null;
		GridLogic.selectUnit(city);
		// Marked dirty, so the frame repaints the panel.
		GameState.dirty = true;
		Host.frames(1);
		assertEquals(GameState.getText(city.get(7)), GameState.itemTexts[12][2]);
	}

	@Test
	public void aSavedGameIsOfferedAndADeletedOneIsNot() throws Exception {
		startWithoutSaves();
		quitWithSave();
		Host.key(5);
		assertEquals(12, GameState.screenId);
		assertEquals(7, GameState.openDialogId);
		// Cancelling dialog 7 deletes the save, as the next assertion checks.
		Host.key(19);
		assertFalse(GameState.hasSavedGame(GameState.saveSlot));
		GameState.goToScreen(4, true, true);
		Host.frames(2);
		Host.key(5);
		assertEquals(12, GameState.screenId);
		// With no save left, fire opens dialog 5 instead of 7.
		assertEquals(5, GameState.openDialogId);
	}

	@Test
	public void theSoundModeSurvivesARestart() throws Exception {
		Host.boot();
		Host.frames(1);
		GameState.goToScreen(15, true, true);
		Host.frames(2);
		// Steps down until row 5 is current, at most four times.
		for (int k = 0; k < 4 && GameState.optionsRow != 5; k++) {
			Host.key(2);
		}
		int before = GameState.settings[82];
		Host.key(5);
		// Each fire steps the mode through three values, so 2 wraps to 0.
		int after = (before + 1) % 3;
		assertEquals(after, GameState.settings[82]);
		// a restart: fresh statics, then the boot screen reads the records again
		GameState.settings = new byte[84];
		GameState.goToScreen(GameState.BOOT_SCREEN, true, true);
		Host.frames(3);
		assertEquals(after, GameState.settings[82]);
		// After reading the records the boot ends on the main menu.
		assertEquals(4, GameState.screenId);
	}
}
