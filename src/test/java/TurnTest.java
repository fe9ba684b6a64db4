import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Turns and AI: end turn, the AI civs, contact and diplomacy, objectives, the end of the level. */
public class TurnTest {

	/** Starts the level from the set-up screen, once the start-up (and its first-run sound question) is over. */
	private static void startLevel() throws Exception {
		Host.boot();
		// Up to ten cancels get past the boot and the dialog screen, 12, before the set-up begins.
		for (int f = 0; f < 10 && (GameState.screenId == GameState.BOOT_SCREEN || GameState.screenId == 12); f++) {
			Host.key(19);
		}
		MapTest.startLevel();
	}

	/**
	 * Ends the player's turn with # and runs frames until the player's next turn shows on the map; a
	 * first contact (dialog 22) is answered with peace, another dialog with key (5 confirm, 19 cancel).
	 * Returns the civs that had the turn.
	 */
	private static String playRound(int key) {
		StringBuffer order = new StringBuffer();
		Host.press(Canvas.KEY_POUND);
		int civ = GameState.playerCiv;
		// The cap of 2000 frames ends a stuck round, and the assertion below then fails instead of
		// the test hanging.
		for (int f = 0; f < 2000 && (GameState.turnCiv != GameState.playerCiv || GameState.screenId != 8); f++) {
			// Each change of civ is recorded once, so the text lists the civs in turn order.
			if (GameState.turnCiv != civ) {
				civ = GameState.turnCiv;
				order.append(civ);
			}
			if (GameState.screenId == 12) {
				// Contact is always answered with peace, whatever the key.
				Host.key(GameState.openDialogId == 22 ? 5 : key);
			} else {
				Host.frames(1);
			}
		}
		// Records the switch back to the player when it happened in the loop's last frame.
		if (GameState.turnCiv != civ) {
			order.append(GameState.turnCiv);
		}
		assertEquals(8, GameState.screenId);
		return order.toString();
	}

	/** Runs frames of the round until civ has the turn. */
	private static void untilTurnOf(int civ) {
		Host.press(Canvas.KEY_POUND);
		for (int f = 0; f < 2000 && GameState.turnCiv != civ; f++) {
			Host.frames(1);
		}
		assertEquals(civ, GameState.turnCiv);
	}

	@Test
	public void endTurnLetsTheAiCivsPlayThenThePlayersNextTurnBegins() throws Exception {
		startLevel();
		Unit warrior = MapTest.unitAt(1, 2, 0, 3, 4);
		Unit settler = MapTest.unitAt(1, 0, 0, 2, 2);
		// Hp 4 and no moves left, so both the healing and the restored moves show after the round.
		warrior.set(8, 4);
		settler.mp = 0;
		int turns = GameState.turnsPlayed;
		int year = GameState.year;
		playRound(5);
		assertEquals(turns + 1, GameState.turnsPlayed);
		assertEquals(year + GameState.YEAR_STEP, GameState.year);
		// healed when the player's turn ended, moves back when the next began
		assertTrue(warrior.get(8) > 4);
		assertEquals(settler.get(32), settler.mp);
		// the cities' turn: the AI city chose and started production
		assertNotNull(MapTest.unitAt(0, 0, 1, 3, 14).production);
	}

	@Test
	public void theTurnPassesOverTheEmptySlotsBackToThePlayer() throws Exception {
		startLevel();
		// civOrder {0, 1, 2, 4, -1, -1, -1, -1}
		assertEquals("1240", playRound(5));
		assertEquals("1240", playRound(5));
	}

	@Test
	public void aiCivsChooseProductionAndMoveTheirUnits() throws Exception {
		startLevel();
		Unit barbarian = MapTest.unitAt(1, 2, 4, 10, 7);
		Unit settler = MapTest.unitAt(1, 0, 1, 2, 13);
		playRound(5);
		Unit city = MapTest.unitAt(0, 0, 2, 15, 13);
		assertNotNull(city.production);
		assertEquals(2, city.production.get(34));
		// barbarians roam, the AI settler heads for a city site
		assertTrue(barbarian.x != 10 || barbarian.y != 7 || barbarian.orders.size > 0);
		assertTrue(settler.x != 2 || settler.y != 13 || settler.orders.size > 0);
	}

	@Test
	public void firstContactAsksForPeaceAndRefusingMeansWar() throws Exception {
		startLevel();
		// Civ 4 has the last turn before the player's, so the warrior placed now is beside the
		// capital when the player's turn begins.
		untilTurnOf(4);
		// a civ 1 warrior next to the player's capital when the player's turn begins
		GameState.placeUnit(2, 1, 3, 5, 0, false);
		for (int f = 0; f < 2000 && GameState.screenId != 12; f++) {
			Host.frames(1);
		}
		assertEquals(22, GameState.openDialogId);
		assertTrue(AiScript.testFlag(1, 2));
		// Refusing peace brings up the war question, dialog 21.
		Host.key(19);
		assertEquals(21, GameState.openDialogId);
		// no to war brings the offer back
		Host.key(19);
		assertEquals(12, GameState.screenId);
		assertEquals(22, GameState.openDialogId);
		Host.key(19);
		assertEquals(21, GameState.openDialogId);
		assertEquals(1, GameState.pendingCiv);
		assertTrue(AiScript.isAtPeace(1));
		Host.key(5);
		assertFalse(AiScript.isAtPeace(1));
		assertTrue(GameLogic.areEnemies(0, 1));
		assertEquals(8, GameState.screenId);
		// the war question asked again later, no goes back to the map
		GameState.showDialog(21, 0, null);
		Host.frames(1);
		Host.key(19);
		assertEquals(8, GameState.screenId);
	}

	/** Ranks the targets for attacker, then reads their classes in order (c a city, else stat 34). */
	private static String rank(Unit attacker, Unit[] targets) {
		// Cleared first, because rankTargets reorders this list and the result is read from it.
		GameState.targetUnits.clear();
		for (int k = 0; k < targets.length; k++) {
			GameState.targetUnits.add(targets[k]);
		}
		GameLogic.rankTargets(attacker);
		StringBuffer b = new StringBuffer();
		for (int k = 0; k < GameState.targetUnits.size; k++) {
			Unit u = (Unit) GameState.targetUnits.items[k];
			b.append(u.kind == 0 ? "c" : String.valueOf(u.get(34)));
		}
		return b.toString();
	}

	@Test
	public void anAttackersTargetsAreRankedByItsClass() throws Exception {
		startLevel();
		Unit city = GridLogic.findTemplate(0, 0, 0, false);
		Unit ranged = GridLogic.findTemplate(1, 0, 3, false);
		Unit melee = GridLogic.findTemplate(1, 0, 2, false);
		Unit skirmisher = GridLogic.findTemplate(1, 0, 5, false);
		Unit siege = GridLogic.findTemplate(1, 0, 6, false);
		Unit other = GridLogic.findTemplate(1, 0, 9, false);
		// a city: ranged, melee, skirmishers, siege, the rest
		assertEquals("12233445", rank(city, new Unit[] { ranged, melee, melee, skirmisher, skirmisher, siege, other, siege }));
		// a ranged unit: cities first
		assertEquals("cc12", rank(ranged, new Unit[] { city, city, ranged, melee }));
	}

	@Test
	public void objectivesScreenShowsTheLevelsObjectivesWithTheirState() throws Exception {
		startLevel();
		// Holding 150 gold ticks objective 4098; the frames run the pass that ticks it.
		GameState.gold = 150;
		Host.frames(2);
		Host.key(18);
		assertEquals(14, GameState.screenId);
		while (GameState.menuSel != 2) {
			Host.key(2);
		}
		Host.key(5);
		assertEquals(22, GameState.screenId);
		assertEquals(2, GameState.objectiveCount);
		// the detail text's page counter is counted on opening
		assertEquals(1, GameState.pageTotalCount);
		// open objective first, the reached one marked done
		assertEquals(-4097, GameState.objectiveGrid[0][0]);
		assertEquals(4098, GameState.objectiveGrid[0][1]);
		assertEquals(GameState.getText(4097), GameState.selectedLabel);
		Host.key(2);
		assertEquals(GameState.getText(4098), GameState.selectedLabel);
		Host.key(19);
		assertEquals(14, GameState.screenId);
		// a full first row and an open objective in the second: that one is selected
		java.util.Arrays.fill(GameState.objectiveGrid[0], (short) 4098);
		GameState.objectiveGrid[1][0] = -4097;
		while (GameState.menuSel != 2) {
			Host.key(2);
		}
		Host.key(5);
		assertEquals(22, GameState.screenId);
		assertEquals(7, GameState.objectiveCount);
		assertEquals(GameState.getText(4097), GameState.selectedLabel);
	}

	@Test
	public void losingEveryUnitEndsTheLevelLost() throws Exception {
		startLevel();
		// Walked from the end, so that removing a destroyed unit from the list would not skip the
		// next one.
		for (int k = GameState.units.size - 1; k >= 0; k--) {
			Unit unit = (Unit) GameState.units.items[k];
			if (unit.getOwner() == GameState.playerCiv) {
				TriggerRunner.destroyUnit(unit, false);
			}
		}
		Host.frames(2);
		assertEquals(19, GameState.screenId);
		// A pendingAction of 1 ends the level lost; the won level below leaves 2.
		assertEquals(1, GameState.pendingAction);
		Host.key(5);
		assertEquals(4, GameState.screenId);
	}

	@Test
	public void theDebugKeysWinOrGiveUpTheLevel() throws Exception {
		startLevel();
		Host.key(18);
		Host.press(Canvas.KEY_STAR);
		Host.key(15);
		Host.press(Canvas.KEY_STAR);
		Host.key(15);
		assertEquals(19, GameState.screenId);
		assertEquals(2, GameState.pendingAction);
		assertEquals(10000, GameState.gold);
		assertEquals(GameState.playerCiv, GameState.victorCiv);
		// A fresh level for the second key sequence.
		startLevel();
		Host.key(15);
		Host.key(6);
		Host.key(15);
		Host.key(6);
		assertEquals(19, GameState.screenId);
		assertEquals(1, GameState.pendingAction);
	}

	@Test
	public void aScriptFollowsItsSuccessOrItsFailureLink() throws Exception {
		startLevel();
		// 0: flag 3 set? -> 1 | 2; 1: set flag 5; 2: set flag 6
		GameState.scriptCode[20] = new byte[] { 8, 0, 0, 13, 1, 3, 1, 2, 8, 1, 0, 11, 1, 5, -1, -1, 8, 2, 0, 11, 1, 6, -1, -1 };
		AiScript.setScriptCiv(1);
		GameState.flagBits[1] = 1 << 3;
		// Both runs start at the entry named by the script's second byte.
		AiScript.runScript(20, GameState.scriptCode[20][1]);
		assertEquals(1 << 3 | 1 << 5, GameState.flagBits[1]);
		GameState.flagBits[1] = 0;
		AiScript.runScript(20, GameState.scriptCode[20][1]);
		assertEquals(1 << 6, GameState.flagBits[1]);
	}

	/** Civ 1 has met the player, who is weak: at its turn it demands a tribute (dialog 27) and waits. */
	private static void tributeDemanded() throws Exception {
		startLevel();
		AiScript.setFlag(1, 2);
		// A warrior at hp 1 makes the player weak enough for civ 1 to demand tribute.
		MapTest.unitAt(1, 2, 0, 3, 4).set(8, 1);
		untilTurnOf(1);
		for (int f = 0; f < 200 && GameState.screenId != 12; f++) {
			Host.frames(1);
		}
		assertEquals(27, GameState.openDialogId);
		assertEquals(15, GameState.optionIndex);
		// The script waits at option 15 until the dialog is answered.
		assertEquals(2, GameState.scriptState[15][0]);
	}

	@Test
	public void aSuspendedScriptResumesOnTheLinkTheDialogChose() throws Exception {
		tributeDemanded();
		// on the hardest level too the gold taken is the amount the dialog shows
		int difficulty = GameState.difficulty;
		GameState.difficulty = 4;
		int gold = GameState.gold;
		int shown = GameState.rewardAmount;
		assertTrue(shown > 0);
		Host.key(5);
		assertEquals(gold - shown, GameState.gold);
		// Restored, so the second demand is made on the usual difficulty.
		GameState.difficulty = difficulty;
		assertTrue(AiScript.isAtPeace(1));
		tributeDemanded();
		gold = GameState.gold;
		// Refusing the tribute keeps the gold and ends the peace.
		Host.key(19);
		assertEquals(gold, GameState.gold);
		assertFalse(AiScript.isAtPeace(1));
	}

	@Test
	public void anAiUnitAttacksOnlyATargetItCanSurvive() throws Exception {
		startLevel();
		AiScript.setFlag(1, 0);
		// civ 1's city builds no more fighters; its one warrior is almost dead
		MapTest.unitAt(0, 0, 1, 3, 14).setProductionByType(3, 23);
		Unit aiWarrior = MapTest.unitAt(1, 2, 1, 4, 14);
		Unit strong = GameState.placeUnit(10, 0, 4, 15, 0, false);
		// Hp 1, so an attack on the full-strength unit would not be survivable.
		aiWarrior.set(8, 1);
		// (civ 1 then offers peace, refused)
		playRound(19);
		// it kept its moves (and so healed): no attack on the strong unit
		assertTrue(aiWarrior.get(8) > 1);
		assertEquals(strong.get(9), strong.get(8));
		Unit weak = GameState.placeUnit(2, 0, 5, 14, 0, false);
		weak.set(8, 1);
		// Hp set back to 1, since the warrior healed in the last round.
		aiWarrior.set(8, 1);
		playRound(19);
		// The weak unit is destroyed while the strong one is still at full hp.
		assertFalse(GameState.units.contains(weak));
		assertEquals(strong.get(9), strong.get(8));
	}
}
