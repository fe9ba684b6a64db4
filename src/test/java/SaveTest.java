import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Save, load and settings: quit with a save, continue it from the menu, delete it, settings across a restart. */
public class SaveTest {

	/** Units (kind, type, civ, cell, hp, size, state), cell owners and fog, gold and turn, as one comparable text. */
	private static String snapshot() {
		StringBuffer b = new StringBuffer();
		b.append("gold ").append(GameState.gold).append(" turn ").append(GameState.turnsPlayed).append('\n');
		for (int k = 0; k < GameState.units.size; k++) {
			Unit u = (Unit) GameState.units.items[k];
			b.append(u.kind).append(' ').append(u.get(4)).append(' ').append(u.getType()).append(" @").append(u.x).append(',')
					.append(u.y).append(" hp ").append(u.get(8)).append(" size ").append(u.get(1)).append(" state ")
					.append(u.state).append(u == GridLogic.cellAt(u.x, u.y).getFirstUnit() ? " first" : "").append('\n');
		}
		for (int r = 0; r < GameState.width; r++) {
			for (int c = 0; c < GameState.height; c++) {
				Cell cell = GridLogic.cellAt(r, c);
				b.append(GameState.units.indexOf(cell.owner, 0)).append(cell.isRevealed() ? "+ " : " ");
			}
		}
		return b.toString();
	}

	/** A started level, no saved game in the slots the menu offers (0 and 1). */
	private static void startWithoutSaves() throws Exception {
		Host.boot();
		Host.frames(1);
		SaveStore.deleteStore(SaveStore.storeNameFor(0));
		SaveStore.deleteStore(SaveStore.storeNameFor(1));
		MapTest.startLevel();
	}

	/** From the map: in-game menu, quit (row 5), dialog 8 yes, dialog 9 (save?) yes; ends on the main menu. */
	private static void quitWithSave() {
		Host.key(18);
		assertEquals(14, GameState.screenId);
		for (int k = 0; k < 5; k++) {
			Host.key(2);
		}
		Host.key(5);
		assertEquals(8, GameState.menuSelection);
		Host.key(5);
		assertEquals(9, GameState.menuSelection);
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
		placed.set(8, 3);
		placed.setState(5);
		Host.frames(2);
		String saved = snapshot();
		quitWithSave();

		Host.key(5);
		assertEquals(7, GameState.menuSelection);
		Host.key(5);
		assertEquals(8, GameState.screenId);
		assertEquals(saved, snapshot());
	}

	@Test
	public void aSavedGameIsOfferedAndADeletedOneIsNot() throws Exception {
		startWithoutSaves();
		quitWithSave();
		Host.key(5);
		assertEquals(12, GameState.screenId);
		assertEquals(7, GameState.menuSelection);
		Host.key(19);
		assertFalse(GameState.hasSavedGame(GameState.saveSlot));
		GameState.goToScreen(4, true, true);
		Host.frames(2);
		Host.key(5);
		assertEquals(12, GameState.screenId);
		assertEquals(5, GameState.menuSelection);
	}

	@Test
	public void theSoundModeSurvivesARestart() throws Exception {
		Host.boot();
		Host.frames(1);
		GameState.goToScreen(15, true, true);
		Host.frames(2);
		for (int k = 0; k < 4 && GameState.cursorMode != 5; k++) {
			Host.key(2);
		}
		int before = GameState.settings[82];
		Host.key(5);
		int after = (before + 1) % 3;
		assertEquals(after, GameState.settings[82]);
		// a restart: fresh statics, then the boot screen reads the records again
		GameState.settings = new byte[84];
		GameState.goToScreen(GameState.BOOT_SCREEN, true, true);
		Host.frames(3);
		assertEquals(after, GameState.settings[82]);
		assertEquals(4, GameState.screenId);
	}
}
