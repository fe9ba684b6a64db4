/*
 * Runs the scripted triggers of a game in progress and a few menu screens. runTriggers walks the
 * trigger entries: checkCondition tests each entry's condition against GameState and the
 * GameController event flags, and executeTrigger runs its actions; both read their parameters
 * through findTriggerParam. The screen handlers take a state number (open, close, keys, paint) and
 * request repaints through the shared dirty flag, while handleDialogResult routes a dialog's
 * confirm or cancel key. Shared scratch lists such as cellQueue and unitBuffer are refilled by
 * whichever method uses them next. All sound goes through playSound, which keeps a single MMAPI
 * Player in GameState.player.
 */
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * Trigger actions and conditions, a few menu screens and sound playback.
 */
public final class TriggerRunner {

	/**
	 * Moves the selected unit to cell and then clears the selection; with no selected unit the
	 * call throws a NullPointerException.
	 */
	public static void flySelectedTo(Cell cell) {
		GameState.selectedUnit.flyTo(cell);
		GameState.deselect(true);
	}

	/**
	 * Maps an event number to one of five sound ids, each played once. Event 4 and any number not
	 * listed play nothing. Example: event 12 plays sound 6.
	 */
	public static void playSoundForEvent(int event) {
		switch (event) {
		case 0:
		case 7:
		case 8:
		case 9:
		case 17:
			playSound(5, 1);
			return;
		case 1:
		case 6:
		case 10:
		case 11:
		case 18:
			playSound(10, 1);
			return;
		case 2:
		case 12:
		case 19:
			playSound(6, 1);
			break;
		case 3:
		case 15:
		case 16:
			playSound(9, 1);
			return;
		case 5:
		case 13:
		case 14:
		case 20:
			playSound(7, 1);
			return;
		default:
			break;
		}
	}

	/**
	 * Sums unitsLost over every unit kind for each civ that is in civOrder, leaving out the
	 * player's civ and civ 4. Example: a listed civ that lost 3 of kind 0 and 1 of kind 2 adds 4.
	 */
	public static int countAiLosses() {
		int total = 0;
		for (int civ = 0; civ < GameState.unitsLost.length; civ++) {
			if (isInSequence(civ) && civ != GameState.playerCiv && civ != 4) {
				for (int kind = 0; kind < GameState.unitsLost[civ].length; kind++) {
					total += GameState.unitsLost[civ][kind];
				}
			}
		}
		return total;
	}

	/**
	 * Screen handler for the era choice menu: 0 opens, 2 handles keys, 3 paints.
	 */
	static void handleEraScreen(int state) {
		switch (state) {
		case 0:
			SaveStore.restoreColors();
			// eraChoices holds three entries per era, and the second and third of the era's triple
			// are the two advances offered. Example: era 2 reads indices 7 and 8.
			GameState.eraChoiceA = GameState.eraChoices[GameState.era * 3 + 1];
			GameState.eraChoiceB = GameState.eraChoices[GameState.era * 3 + 2];
			// The first offer starts out chosen, and refreshMenuIcons sets the texts and icon
			// layout for it.
			GameState.chosenAdvance = GameState.eraChoiceA;
			refreshMenuIcons();
			GameState.setItemFrame(33, 8, 28);
			GameState.setItemFrame(33, 9, 30);
			GameState.lastMenu = 0;
			// Highlights item 8 or 9 of layout 33, following menuSel, which stays 0 or 1.
			SaveStore.markItem(33, 8 + GameState.menuSel, true);
			GameState.dirty = true;
			return;
		case 2:
			// pollInput is read again in each test. Keys 1 and 2 both switch between the two
			// offered advances.
			if (GameState.pollInput() == 2 || GameState.pollInput() == 1) {
				if (GameState.chosenAdvance == GameState.eraChoiceA) {
					GameState.chosenAdvance = GameState.eraChoiceB;
				} else {
					GameState.chosenAdvance = GameState.eraChoiceA;
				}
				refreshMenuIcons();
				GameState.dirty = true;
			}
			if (GameState.pollInput() == 3) {
				// Keys 3 and 4 move menuSel between 0 and 1 and wrap at either end.
				if (--GameState.menuSel < 0) {
					GameState.menuSel = 1;
				}
				SaveStore.markItem(33, 8 + GameState.menuSel, true);
				GameState.dirty = true;
			}
			if (GameState.pollInput() == 4) {
				if (++GameState.menuSel > 1) {
					GameState.menuSel = 0;
				}
				SaveStore.markItem(33, 8 + GameState.menuSel, true);
				GameState.dirty = true;
			}
			// Key 19 returns to screen 8 with a sound and key 18 goes to screen 14; neither grants
			// an advance.
			if (GameState.pollInput() == 19) {
				playSound(14, 1);
				GameState.menuReturnFlag = false;
				GameState.goToScreen(8, true, true);
			}
			if (GameState.pollInput() == 18) {
				GameState.menuReturnFlag = false;
				GameState.goToScreen(14, true, true);
			}
			// Key 5 grants the chosen advance only when menuSel is not 0. With menuSel 0 it simply
			// returns to screen 8.
			if (GameState.pollInput() == 5) {
				if (GameState.menuSel != 0) {
					GameState.advancesOwned[GameState.chosenAdvance] = 1;
					Formatter.applyEra(GameState.playerCiv);
					// Advance 3 also calls adjust with 10 on fields 12 and 31 of every
					// player-owned combat unit that is not a city.
					if (GameState.chosenAdvance == 3) {
						for (int k = 0; k < GameState.units.size; k++) {
							Unit unit = (Unit) GameState.units.items[k];
							if (isOwnedByPlayer(unit) && unit.isCombatUnit() && !unit.isCity()) {
								unit.adjust(12, 10);
								unit.adjust(31, 10);
							}
						}
					}
					// The era goes up by one before its threshold is looked up, so eraValue holds
					// the new era's threshold.
					GameState.eraValue = AiScript.getEraThreshold(++GameState.era);
					GameState.refreshGame(true);
					GameController.refreshStage();
				}
				playSound(14, 1);
				GameState.goToScreen(8, true, true);
				return;
			}
			break;
		case 3:
			// Paints only when dirty is set: the 240 by 320 screen is filled with the background,
			// then panels 33 and 28 and two sprite frames are drawn.
			if (GameState.dirty) {
				GameState.setColor(GameState.BACKGROUND);
				GameState.fillRect(0, 0, 240, 320);
				GameState.drawPanel(GameState.gfx, 33, 0, 0);
				GameState.drawPanel(GameState.gfx, 28, 0, 0);
				GameState.sprites[6].draw(GameState.gfx, 26, 120, 101, 0);
				GameState.sprites[6].draw(GameState.gfx, 27, 120, 244, 0);
			}
			break;
		default:
			break;
		}
	}

	public static void updateTargetFlags(Unit city) {
		// The city is ready when hasTargets finds targets and it still has moves. Otherwise ready
		// is cleared, but movesPending is left as it was.
		if (GameState.hasTargets(city, 1, null) && city.mp > 0) {
			city.ready = true;
			GameState.movesPending = true;
		} else {
			city.ready = false;
		}
		// movesPending can stay set only on the player's turn. Once set, it is only ever ANDed
		// here, so it stays set across the whole loop of updateCityTargetFlags.
		GameState.movesPending = GameState.movesPending && GameState.turnCiv == GameState.playerCiv;
	}

	private static void refreshMenuIcons() {
		boolean secondIconShown = true;
		// Advances 1 and 9 hide items 5 and 7 and place item 4 at x 160 instead of 140; item 6
		// always sits 10 pixels to the right of item 4.
		if (GameState.chosenAdvance == 1 || GameState.chosenAdvance == 9) {
			secondIconShown = false;
		}
		GameState.setVisible(33, 5, secondIconShown);
		GameState.setVisible(33, 7, secondIconShown);
		GameState.setItemX(33, 4, !secondIconShown ? 160 : 140);
		GameState.setItemX(33, 6, 10 + (!secondIconShown ? 160 : 140));
		// Each advance has one text id in each range. Example: advance 3 gives 1222 for item 2 and
		// 1232 for item 3.
		GameState.setItemTextId(33, 2, 1219 + GameState.chosenAdvance);
		GameState.setItemTextId(33, 3, 1229 + GameState.chosenAdvance);
		// Two ids per cursor; cursor 3 gives 1245 and, with secondIconShown, 1246.
		GameState.setItemTextId(33, 4, 1239 + (GameState.chosenAdvance << 1));
		if (secondIconShown) {
			GameState.setItemTextId(33, 5, 1240 + (GameState.chosenAdvance << 1));
		}
	}

	/**
	 * Pushes units that may not stay on the cell to the first free neighbouring cell.
	 */
	public static void evictUnits(Cell cell) {
		// The walk keeps its place in the cell itself, since getNextUnit takes no argument. A null
		// first unit is tested inside the loop, so an empty cell still makes exactly one pass.
		Unit unit = cell.getFirstUnit();
		do {
			// A unit is moved only when the cell does not allow it and it is not an enemy of the
			// cell's owner; enemy units stay where they are.
			if (unit != null && !GameState.isAllowed(cell, unit)
					&& !GameLogic.areEnemies(unit.get(0), cell.getOwnerId())) {
				// Fills the shared neighborCells with the six neighbours; an entry may be null and
				// is skipped.
				GridLogic.getNeighbors(unit.x, unit.y, GameState.neighborCells);
				for (int dir = 0; dir < 6; dir++) {
					Cell neighbor = GameState.neighborCells[dir];
					// A neighbour qualifies if it is unowned (owner -1) or allows the unit, is not
					// filled and has a positive move cost. The first one in direction order wins
					// and the search stops.
					if (neighbor != null && (neighbor.getOwnerId() == -1 || GameState.isAllowed(neighbor, unit))
							&& !GridLogic.isFilled(neighbor.x, neighbor.y) && neighbor.moveCost > 0) {
						// The old tile is refreshed after the removal and the new tile after the
						// add, so both redraw.
						GridLogic.cellAt(unit.x, unit.y).removeUnit(unit);
						GameState.refreshTile(unit.x, unit.y, true);
						unit.x = neighbor.x;
						unit.y = neighbor.y;
						neighbor.addUnit(unit);
						GameState.refreshTile(unit.x, unit.y, true);
						// pixelX comes from cellWorldX, while pixelY is the row index x times
						// rowHeight.
						unit.pixelX = GridLogic.cellWorldX(unit.x, unit.y);
						unit.pixelY = unit.x * GameState.rowHeight;
						break;
					}
				}
			}
		} while ((unit = cell.getNextUnit()) != null);
	}

	/**
	 * Applies an attack by unit on the cell; kind 9 also hits the ring of cells around it.
	 */
	public static void applyAttack(Cell cell, Unit attacker) {
		// The attacker's field 4 chooses the area attack. Other attackers hit only the given cell.
		if (attacker.get(4) == 9) {
			int startRow = cell.x;
			int startCol = cell.y;
			// radius is fixed at 1, so the queue holds the centre cell and up to six ring cells.
			int radius = 1;
			UnitList queue = GameState.cellQueue;
			queue.clear();
			queue.add(GridLogic.cellAt(startRow, startCol));
			// Each ring starts ring columns to the side (y + ring) and walks ring steps along each
			// of six directions, starting at direction 2. The step offsets come from
			// locateInPattern for the current row, and border cells are not queued.
			for (int ring = 1; ring <= radius; ring++) {
				int x = startRow;
				int y = startCol + ring;
				int dir = 2;
				for (int side = 0; side < 6; side++) {
					for (int step = 0; step < ring; step++) {
						GridLogic.locateInPattern(x, dir % 6, GameState.offsetBuf);
						x += GameState.offsetBuf[0];
						y += GameState.offsetBuf[1];
						if (!GridLogic.isBorderCell(x, y)) {
							queue.add(GridLogic.cellAt(x, y));
						}
					}
					dir++;
				}
			}
			for (int k = 0; k < GameState.cellQueue.size; k++) {
				Cell target = (Cell) GameState.cellQueue.items[k];
				// Each queued cell's units are collected into the shared unitBuffer before they
				// are damaged.
				target.collectUnits(GameState.unitBuffer);
				boolean hitCity = false;
				for (int m = 0; m < GameState.unitBuffer.size; m++) {
					Unit victim = (Unit) GameState.unitBuffer.items[m];
					int damage;
					// A city victim loses half its field 8, passed through clampValue with 2, from
					// field 1, which is then kept at 1 or above; fields 24 and 25 are reset.
					// Example: field 1 at 3 and damage 5 goes to -2 and is raised to 1, and 2 is
					// added to populationLost.
					if (victim.isCity()) {
						int before = victim.get(1);
						damage = GameState.clampValue(victim.get(8) / 2, 2);
						victim.add(1, -damage);
						victim.set(24, 0);
						if (victim.get(1) < 1) {
							victim.set(1, 1);
						}
						victim.set(25, victim.getGrowthThreshold());
						GameState.raiseEvent(30, false);
						int lost = before - victim.get(1);
						// populationLost keeps side 0 for the player and side 1 for every other
						// civ; condition 54 reads it after event 30.
						int side = isOwnedByPlayer(victim) ? 0 : 1;
						GameState.populationLost[side] += lost;
						hitCity = true;
					} else {
						damage = SaveStore.computeDamage(attacker, victim);
					}
					// For every victim, city or not, the damage is also taken from field 8, which
					// is floored through clampValue with 0.
					int health = victim.get(8) - damage;
					victim.set(8, GameState.clampValue(health, 0));
					// In the area attack, a kind 0 victim brought to 0 or below goes to
					// destroyCity.
					if (health <= 0 && victim.kind == 0) {
						SaveStore.destroyCity(victim);
					}
					// Event 17 is raised for the player's kind 0 victims and event 26 for every
					// victim that is not the player's.
					if (isOwnedByPlayer(victim)) {
						if (victim.kind == 0) {
							GameState.raiseEvent(17, false);
						}
					} else {
						GameState.raiseEvent(26, false);
					}
				}
				// Cells that held a city victim are not relocated.
				if (!hitCity) {
					GridLogic.removeImprovement(target);
				}
			}
			return;
		}
		// Single-cell attack: kind 1 victims that are engaged or in a city take no damage.
		cell.collectUnits(GameState.unitBuffer);
		for (int k = 0; k < GameState.unitBuffer.size; k++) {
			Unit victim = (Unit) GameState.unitBuffer.items[k];
			if (victim.kind != 1 || !GameLogic.isEngagedOrInCity(victim)) {
				int damage = SaveStore.computeDamage(attacker, victim);
				int health = victim.get(8) - damage;
				victim.set(8, GameState.clampValue(health, 0));
				// Here a kind 0 victim brought to 0 or below is kept at 1 in field 8 instead of
				// being destroyed.
				if (health <= 0 && victim.kind == 0) {
					victim.set(8, 1);
				}
				if (isOwnedByPlayer(victim)) {
					if (victim.kind == 0) {
						GameState.raiseEvent(17, false);
					}
				} else {
					GameState.raiseEvent(26, false);
				}
			}
		}
		// The improvement is removed only when units are still on the cell.
		if (cell.hasUnits()) {
			GridLogic.removeImprovement(cell);
		}
	}

	static boolean isInSequence(int civ) {
		// A linear search of civOrder. Free slots hold -1, so asking for -1 returns true while any
		// slot is free.
		for (int slot = 0; slot < GameState.civOrder.length; slot++) {
			if (GameState.civOrder[slot] == civ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up the value stored under key in the key/value pairs of a trigger entry.
	 */
	static int findTriggerParam(int key, int entryIdx, int offset) {
		try {
			short[] entry = GameState.triggerData[entryIdx];
			// entry[offset] is the pair count, and the keys sit at every second slot after it.
			// Example: with 2, 3, 40, 11, 5 starting at offset, key 11 gives 5 and key 3 gives 40.
			int pairCount = entry[offset++];
			for (int keyAt = offset; keyAt < offset + (pairCount << 1); keyAt += 2) {
				if (entry[keyAt] == key) {
					return entry[keyAt + 1];
				}
			}
			// A missing key, or any bad index, leaves through rethrow unchecked; the catch blocks
			// of checkCondition and executeTrigger then print it.
			throw new Exception("Can't find trigger param");
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static final void showDialog(int id, int arg) {
		GameState.showDialog(id, arg, null);
	}

	public static boolean isAdvanceOwned(int advance) {
		// Advances 10 and above always report false; owned advances hold 1 in advancesOwned.
		if (advance >= 10) {
			return false;
		}
		if (GameState.advancesOwned[advance] == 1) {
			return true;
		}
		return false;
	}

	public static void updateCityTargetFlags() {
		// Recomputes the ready flag of every city the player owns through updateTargetFlags.
		for (int k = 0; k < GameState.units.size; k++) {
			Unit unit = (Unit) GameState.units.items[k];
			if (unit.isCity() && isOwnedByPlayer(unit)) {
				updateTargetFlags(unit);
			}
		}
	}

	public static final void showPendingDialog() {
		GameState.showDialog(GameState.pendingDialog, GameState.pendingDialogArg, GameState.pendingDialogData);
		// Marks no dialog as pending with -1; the argument and data fields keep their values.
		GameState.pendingDialog = -1;
	}

	/**
	 * Screen handler for the about text: 0 opens, 1 closes, 2 handles keys, 3 paints.
	 */
	public static void handleAboutScreen(int state) {
		switch (state) {
		case 0: {
			GameState.aboutFont = GameState.fonts[0];
			StringBuffer buffer = new StringBuffer();
			buffer.setLength(0);
			// Builds the about text from text ids 3072 to 3166, one per line. Missing texts become
			// empty lines, and id 3074 gets a space and the MIDlet-Version application property
			// appended.
			for (int id = 3072; id < 3167; id++) {
				String s = GameState.getText(id);
				if (s == null) {
					s = "";
				}
				if (id == 3074) {
					s = new StringBuffer().append(s).append(" ")
							.append(((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version")).toString();
				}
				buffer.append(new StringBuffer().append(s).append("\n").toString());
			}
			GameState.aboutText = buffer.toString();
			// wrapText returns a line table whose first entry is the line count, and the pages are
			// that count divided by aboutLinesPerPage, rounded up. Example: 25 lines at 8 per page
			// give 3 + 1 = 4 pages.
			GameState.aboutPages = (GameState.aboutLines = GameState.aboutFont.wrapText(GameState.aboutText, 230, false))[0]
					/ GameState.aboutLinesPerPage + (GameState.aboutLines[0] % GameState.aboutLinesPerPage == 0 ? 0 : 1);
			GameState.aboutPage = 0;
			GameState.dirty = true;
			return;
		}
		case 1:
			// Closing drops the text and line table, which the next open rebuilds.
			GameState.aboutText = null;
			GameState.aboutLines = null;
			break;
		case 2:
			// Keys 3 and 4 step through the pages and wrap around; every handled key returns, so
			// only one acts per frame.
			if (GameState.pollInput() == 3) {
				if (--GameState.aboutPage < 0) {
					GameState.aboutPage = GameState.aboutPages - 1;
				}
				GameState.dirty = true;
				return;
			}
			if (GameState.pollInput() == 4) {
				if (++GameState.aboutPage >= GameState.aboutPages) {
					GameState.aboutPage = 0;
				}
				GameState.dirty = true;
				return;
			}
			// Key 18 acts only when launchedFromMenu is set. It opens text dialog 13 while the
			// overlay screen is active, or screen 4 otherwise, and then clears the flag.
			if (GameState.pollInput() == 18 && GameState.launchedFromMenu) {
				if (OverlayScreen.isActive()) {
					GameState.showTextDialog(13, 0, 64);
				} else {
					GameState.goToScreen(4, true, true);
				}
				GameState.launchedFromMenu = false;
				return;
			}
			// Key 19 goes to screen 15 only when the screen was not launched from the menu.
			if (GameState.pollInput() == 19 && !GameState.launchedFromMenu) {
				GameState.goToScreen(15, true, true);
				return;
			}
			break;
		case 3:
			if (GameState.dirty) {
				GameState.gfx.setColor(GameState.BACKGROUND);
				GameState.gfx.fillRect(0, 0, 240, 320);
				GameState.aboutFont.setPalette(2);
				GameState.aboutFont.drawText(0, GameState.gfx, GameState.getText(5).toUpperCase(), 120, 10, 3);
				GameState.sprites[17].draw(GameState.gfx, 20, 120, 20, 0);
				GameState.aboutFont.setPalette(0);
				GameState.aboutFont.drawWrapped(GameState.gfx, GameState.aboutText, GameState.aboutLines, 120, 160,
						GameState.aboutPage * GameState.aboutLinesPerPage, GameState.aboutLinesPerPage, 3);
				GameState.aboutFont.setPalette(2);
				// The page indicator reads like 2/4 and is centred near the bottom at y 310.
				GameState.aboutFont.drawText(0, GameState.gfx,
						new StringBuffer().append("").append(GameState.aboutPage + 1).append("/").append(GameState.aboutPages)
								.toString(),
						120, 310, 3);
				GameState.aboutFont.setPalette(0);
				// Draws the right soft key when not launched from the menu, and the left one
				// otherwise.
				if (!GameState.launchedFromMenu) {
					drawSoftKeys(false, true);
				} else {
					drawSoftKeys(true, false);
				}
				GameState.sprites[33].draw(GameState.gfx, 34, 96, 301, 0);
				GameState.sprites[33].draw(GameState.gfx, 35, 137, 301, 0);
				return;
			}
			break;
		default:
			break;
		}
	}

	public static void playSoundOnce(int id, int unused) {
		// Always plays with a loop count of 1.
		playSound(id, 1);
	}

	public static final void showMessage(String text, int nextScreen, boolean flag, boolean unusedFlag, int style) {
		GameState.showMessage(text, nextScreen, flag, true, style, -1);
	}

	/**
	 * Runs one trigger action of the given type; its parameters are read from the entry at offset.
	 */
	static void executeTrigger(int entryIdx, int type, int offset) {
		try {
			// Any parameter lookup can throw; the catch prints it and skips the rest of this
			// action, and runTriggers carries on with the next action.
			switch (type) {
			case 0: {
				int mode = findTriggerParam(9, entryIdx, offset);
				int titleId = findTriggerParam(15, entryIdx, offset);
				int textId = findTriggerParam(10, entryIdx, offset);
				int civ = findTriggerParam(2, entryIdx, offset);
				// Modes 2 and 3 build a hint box. Other modes open paged text through AiScript for
				// the player's civ or a civ in civOrder, with isSoundAllowed also weighing in for
				// text 9221, and record the mode in loadMode.
				if (mode != 3 && mode != 2) {
					if (civ != GameState.playerCiv && !isInSequence(civ) && (textId != 9221 || isSoundAllowed(civ))) {
						return;
					}
					AiScript.showPagedText(textId, mode);
					GameState.loadMode = mode;
					return;
				}
				// Mode 2 puts text 1116 and a space in front.
				boolean prefixed = mode == 2;
				// The hint box is built only when settings[5] is 0.
				if (GameState.settings[5] == 0) {
					GameState.hintBuffer.setLength(0);
					if (prefixed) {
						GameState.hintBuffer.append(GameState.getText(1116));
						GameState.hintBuffer.append(" ");
					}
					// The title, when there is one, goes on its own line after a backslash and 2;
					// the body follows a backslash and 0.
					if (titleId != -1) {
						GameState.hintBuffer.append("\\");
						GameState.hintBuffer.append(2);
						GameState.hintBuffer.append(GameState.getText(titleId));
						GameState.hintBuffer.append("\n");
					}
					GameState.hintBuffer.append("\\");
					GameState.hintBuffer.append(0);
					GameState.hintBuffer.append(GameState.getText(textId));
					// In AiScript mode the built text goes through formatMessage with label (1, 2)
					// and replaces the buffer contents.
					if (AiScript.isInMode()) {
						String s = Formatter.formatMessage(GameState.hintBuffer.toString(), AiScript.getLabel(1, 2));
						GameState.hintBuffer.setLength(0);
						GameState.hintBuffer.append(s);
					}
					// hintId keeps the shown text, and conditions 16 and 32 compare against it.
					GameState.hintId = textId;
					GameLogic.loadPageTable();
					// Sets page flags 36, 14 and 32, puts the text into item 2 of layout 27 and
					// shows it. hintShown then makes updateTriggers skip the tips and lets
					// stepHint take the fire key.
					GameState.hintClosed = false;
					GameState.setPageFlag(36, true);
					GameState.setPageFlag(14, true);
					GameState.setPageFlag(32, true);
					GameState.setText(27, 2, GameState.hintBuffer.toString());
					GameState.hintShown = true;
					GameState.showLayer(27, 2);
				}
				new StringBuffer().append("Trigger hint show: text=").append(textId);
				// On screens 17 and 18, page flag 28 is cleared as well.
				if (GameState.screenId != 17 && GameState.screenId != 18) {
					return;
				}
				GameState.setPageFlag(28, false);
				return;
			}
			case 1:
				// Resets the page only when none is current.
				if (!GameLogic.hasCurrentPage()) {
					GameLogic.resetPage(false);
					return;
				}
				return;
			case 2:
				GameLogic.addObjective(findTriggerParam(10, entryIdx, offset), findTriggerParam(16, entryIdx, offset));
				return;
			case 3: {
				int objective = findTriggerParam(10, entryIdx, offset);
				int objectiveRow = findTriggerParam(16, entryIdx, offset);
				// Objective row 0 decrements triggerCounter. With an objective other than -1, the
				// first grid cell holding its negated id is turned positive with a sound, and
				// triggerFlag is set if triggerCounter is still above 0. Example: objective 4
				// turns a -4 cell into 4.
				if (objectiveRow == 0) {
					GameState.triggerCounter--;
				}
				if (objective != -1) {
					for (int row = 0; row < GameState.objectiveGrid.length; row++) {
						for (int col = 0; col < GameState.objectiveGrid[row].length; col++) {
							if (GameState.objectiveGrid[row][col] == -objective) {
								if (GameState.triggerCounter > 0) {
									GameState.triggerFlag = true;
								}
								GameState.objectiveGrid[row][col] = (short) objective;
								playSound(22, 1);
								return;
							}
						}
					}
					return;
				}
				return;
			}
			case 4: {
				int tech = findTriggerParam(7, entryIdx, offset);
				// The grant is for the player when param 2 names the player's civ.
				boolean forPlayer = findTriggerParam(2, entryIdx, offset) == GameState.playerCiv;
				GameState.grantTech(tech, forPlayer);
				return;
			}
			case 5: {
				int tech = findTriggerParam(7, entryIdx, offset);
				// Unlocks the tech, refreshes the researchable marks for both sides and unlocks
				// its group.
				GameState.unlocked[tech] = true;
				Formatter.markResearchable(true);
				Formatter.markResearchable(false);
				Formatter.unlockGroup(tech);
				return;
			}
			case 6: {
				// Spawns count units. The parameters are read again on each pass, so every unit
				// gets the same kind (3), civ (2), row (11), column (12) and range (4).
				int count = findTriggerParam(0, entryIdx, offset);
				for (int k = 0; k < count; k++) {
					int range = findTriggerParam(4, entryIdx, offset);
					int civ = findTriggerParam(2, entryIdx, offset);
					spawnUnit(findTriggerParam(3, entryIdx, offset), civ, findTriggerParam(11, entryIdx, offset),
							findTriggerParam(12, entryIdx, offset), range);
				}
				return;
			}
			case 7: {
				int row = findTriggerParam(11, entryIdx, offset);
				int col = findTriggerParam(12, entryIdx, offset);
				// Spawns a kind 0 unit at the position and has it found a city.
				spawnUnit(0, findTriggerParam(2, entryIdx, offset), row, col,
						findTriggerParam(4, entryIdx, offset)).foundCity();
				return;
			}
			case 8: {
				int row = findTriggerParam(11, entryIdx, offset);
				int col = findTriggerParam(12, entryIdx, offset);
				int range = findTriggerParam(4, entryIdx, offset);
				boolean occupied = false;
				// collectReachable fills cellQueue with the cells within range; the city is
				// founded only when none of them is occupied.
				GridLogic.collectReachable(row, col, GameState.cellQueue, range);
				for (int k = 0; k < GameState.cellQueue.size; k++) {
					Cell cell = (Cell) GameState.cellQueue.items[k];
					if (cell.isOccupied()) {
						occupied = true;
						break;
					}
				}
				if (!occupied) {
					spawnUnit(0, findTriggerParam(2, entryIdx, offset), row, col, range).foundCity();
					return;
				}
				return;
			}
			case 9:
				// Calls setField on the cell at params 11 and 12 with param 5 and 2.
				GridLogic
						.cellAt(findTriggerParam(11, entryIdx, offset), findTriggerParam(12, entryIdx, offset))
						.setField(findTriggerParam(5, entryIdx, offset), 2);
				return;
			case 10: {
				int civ = findTriggerParam(2, entryIdx, offset);
				int index = findTriggerParam(3, entryIdx, offset);
				// ownedFlags and seenFlags have two rows: 0 for the player's civ and 1 for any
				// other. Actions 10 and 11 set and clear an ownedFlags entry, and 12 and 13 a
				// seenFlags entry.
				int side = civ == GameState.playerCiv ? 0 : 1;
				GameState.ownedFlags[side][index] = true;
				return;
			}
			case 11: {
				int civ = findTriggerParam(2, entryIdx, offset);
				int index = findTriggerParam(3, entryIdx, offset);
				int side = civ == GameState.playerCiv ? 0 : 1;
				GameState.ownedFlags[side][index] = false;
				return;
			}
			case 12: {
				int civ = findTriggerParam(2, entryIdx, offset);
				int index = findTriggerParam(5, entryIdx, offset);
				int side = civ == GameState.playerCiv ? 0 : 1;
				GameState.seenFlags[side][index] = true;
				return;
			}
			case 13: {
				int civ = findTriggerParam(2, entryIdx, offset);
				int index = findTriggerParam(5, entryIdx, offset);
				int side = civ == GameState.playerCiv ? 0 : 1;
				GameState.seenFlags[side][index] = false;
				return;
			}
			case 14: {
				int row = findTriggerParam(11, entryIdx, offset);
				int col = findTriggerParam(12, entryIdx, offset);
				// Adds a tile effect at the position and moves the focus there.
				Formatter.addTileFx(row, col, 1, false);
				GameState.focusOn(row, col, false);
				return;
			}
			case 15:
			case 33:
				Formatter.resetAllSlots();
				return;
			case 16:
			case 17: {
				// 16 shows and 17 hides an item of layout 32 chosen by param 13. For values 10 and
				// 12, item 0 is hidden in both cases.
				boolean show = type == 16;
				switch (findTriggerParam(13, entryIdx, offset)) {
				case 0:
					GameState.setVisible(32, 0, show);
					return;
				case 5:
				case 6:
				case 7:
				case 8:
					GameState.setVisible(32, 1, show);
					return;
				case 10:
					GameState.setVisible(32, 0, false);
					GameState.setVisible(32, 3, show);
					return;
				case 12:
					GameState.setVisible(32, 0, false);
					GameState.setVisible(32, 4, show);
					return;
				case 17:
					GameState.setVisible(32, 5, show);
					return;
				case 18:
					GameState.setVisible(32, 2, show);
					return;
				default:
					return;
				}
			}
			case 18:
				// Sets gold outright; action 43 adds to it instead.
				GameState.gold = findTriggerParam(0, entryIdx, offset);
				GameState.refreshGame(true);
				return;
			case 19:
			case 20: {
				// Action 19 clears and action 20 sets the enabledFlags entry at param 14.
				GameState.enabledFlags[findTriggerParam(14, entryIdx, offset)] = type != 19;
				return;
			}
			case 21:
			case 22:
				GameState.hidden = type == 22;
				return;
			case 23:
				GridLogic.revealArea(findTriggerParam(11, entryIdx, offset), findTriggerParam(12, entryIdx, offset),
						findTriggerParam(4, entryIdx, offset));
				return;
			case 24: {
				int kind = findTriggerParam(3, entryIdx, offset);
				// Selects the first player unit whose field 4 equals param 3, clearing the old
				// selection first; when no unit matches, nothing changes.
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					if (unit.get(4) == kind && isOwnedByPlayer(unit)) {
						GameState.deselect(true);
						GridLogic.selectUnit(unit);
						GameState.refreshView(false);
						return;
					}
				}
				return;
			}
			case 25:
				GameState.deselect(true);
				return;
			case 26:
				GameState.drawHudFlag = true;
				return;
			case 27:
				GameState.drawHudFlag = false;
				return;
			case 28:
				GameState.screenFlag = true;
				return;
			case 29:
				GameState.screenFlag = false;
				return;
			case 30:
			case 31: {
				boolean show = type == 30;
				// Param 13 value 19 does nothing; 20 toggles item 23 of layout 8 and 22 toggles
				// item 22 of layout 6.
				switch (findTriggerParam(13, entryIdx, offset)) {
				case 19:
					return;
				case 20:
					GameState.setVisible(8, 23, show);
					return;
				case 22:
					GameState.setVisible(6, 22, show);
					return;
				default:
					return;
				}
			}
			case 34:
			case 35:
				return;
			case 36:
				GameState.scriptFlag = true;
				return;
			case 37:
				GameState.scriptFlag = false;
				return;
			case 38: {
				GameState.doneFlags[findTriggerParam(3, entryIdx, offset)] = true;
				return;
			}
			case 39: {
				GameState.doneFlags[findTriggerParam(3, entryIdx, offset)] = false;
				return;
			}
			case 40:
				GameState.focusOn(findTriggerParam(11, entryIdx, offset), findTriggerParam(12, entryIdx, offset), false);
				return;
			case 41:
				GameState.mode = 2;
				return;
			case 42:
				GameState.mode = 1;
				return;
			case 43: {
				GameState.gold += findTriggerParam(0, entryIdx, offset);
				return;
			}
			case 44: {
				int civ = findTriggerParam(2, entryIdx, offset);
				int pick = findTriggerParam(18, entryIdx, offset);
				// Sets the script civ. With param 18 equal to 1, that civ also becomes civType and
				// script 13 runs from scriptCode[13][1].
				GameState.civPicked = true;
				AiScript.setScriptCiv(civ);
				if (pick == 1) {
					GameState.civType = civ;
					AiScript.runScript(13, GameState.scriptCode[13][1]);
					return;
				}
				return;
			}
			case 46:
			case 47:
				// lockFlag is set by 47 and cleared by 46; alertMode below is set by 48 and
				// cleared by 49.
				GameState.lockFlag = type == 47;
				return;
			case 48:
			case 49:
				GameState.alertMode = type == 48;
				return;
			case 50: {
				GameState.bonusPoints += findTriggerParam(0, entryIdx, offset);
				return;
			}
			case 51:
			case 52:
				// civPicked is set by 51 and cleared by 52.
				GameState.civPicked = type == 51;
				return;
			// 53 and 54 leave the switch to reach the pauseFlag line: 53 sets it and 54 clears it.
			case 53:
			case 54:
				break;
			case 55:
				// 55 toggles highlighted on the selected unit and then also reaches the pauseFlag
				// line, which clears it because the type is not 53.
				if (GameState.selectedUnit != null) {
					GameState.selectedUnit.highlighted = !GameState.selectedUnit.highlighted;
				}
				break;
			// Unknown action types do nothing.
			default: {
				new StringBuffer().append("Can't find out trigger ").append(type);
				return;
			}
			}
			GameState.pauseFlag = type == 53;
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * The trigger pass. Each live entry of triggerData is one trigger: entry[0] is its condition type,
	 * entry[1] the condition's pair count and its (key, value) pairs follow; then come its actions up to
	 * the end of the entry, each an action type, a pair count and that many pairs. An entry whose
	 * condition holds runs its actions in order and is then dropped (set to null), so it fires once.
	 * Afterwards the event flags and the tutorial event seen by this pass are cleared; flags 19 and 31
	 * stay, dialog 21 tests and clears them. Runs only while a game is in progress; the events raised
	 * while a game is built or loaded are dropped.
	 */
	static void runTriggers() {
		if (GameState.triggerData == null || !GameState.inGame) {
			return;
		}
		if (GameState.isLoading) {
			GameController.eventFlags &= 1 << 19 | 1 << 31;
			return;
		}
		// Only the bits that were set when the pass began are cleared at its end, so a bit first
		// set by one of this pass's actions is kept for the next pass.
		int seen = GameController.eventFlags & ~(1 << 19 | 1 << 31);
		// tutorialAdvanced is cleared only when it was already set at the start, for the same
		// reason.
		boolean tutorialEventSeen = GameState.tutorialAdvanced;
		for (int i = 0; i < GameState.triggerData.length; i++) {
			short[] entry = GameState.triggerData[i];
			if (entry == null || !checkCondition(i, entry[0])) {
				continue;
			}
			// The first action starts after the condition's pairs, at 2 + 2 × count, and each
			// action takes 2 + 2 × its own count slots. Example: condition count 1 puts the first
			// action type at 4 with its count at 5, and a count of 2 there moves the next type to
			// 10.
			for (int at = 2 + (entry[1] << 1); at + 1 < entry.length; at += 2 + (entry[at + 1] << 1)) {
				executeTrigger(i, entry[at], at + 1);
			}
			GameState.triggerData[i] = null;
		}
		GameController.eventFlags &= ~seen;
		if (tutorialEventSeen) {
			GameState.tutorialAdvanced = false;
		}
	}

	/**
	 * Per frame, after the screen's update: the hint box's key (stepHint), the trigger pass, then the
	 * tips: the tip widget (layout 14) hides after TIP_FRAMES frames or once the objectives have been
	 * looked at, and a pending tip shows on the map when no other tip shows, both only while no hint
	 * box covers the tip layer.
	 */
	static void updateTriggers() {
		stepHint();
		runTriggers();
		if (GameState.hintShown) {
			return;
		}
		// tipFrame is -1 while no tip shows and counts up while one does. With TIP_FRAMES at 60,
		// the tip closes on the frame the counter passes 60, or at once when menuPending is false.
		if (GameState.tipFrame >= 0 && (++GameState.tipFrame > TIP_FRAMES || !GameState.menuPending)) {
			GameState.tipFrame = -1;
			GameState.menuPending = false;
			GameState.setVisible(14, 1, false);
			GameState.setVisible(14, 0, false);
			GameState.setVisible(14, 3, false);
			GameState.dirty = true;
		}
		// A pending tip waits for screen 8 and for no tip showing. pendingTip is cleared even when
		// showPendingTip skips the tip because it is not new.
		if (GameState.screenId == 8 && GameState.pendingTip != -1 && GameState.tipFrame < 0) {
			showPendingTip();
			GameState.pendingTip = -1;
			GameState.dirty = true;
		}
	}

	/** A game starts or is loaded: no hint box, page, tip or tutorial event of the game before is left. */
	static void closeHints() {
		GameLogic.resetPage(true);
		GameState.hintShown = false;
		GameState.setVisible(27, 2, false);
		GameState.tipFrame = -1;
		GameState.menuPending = false;
		GameState.tutorialAdvanced = false;
	}

	/** Draws the hint box over the screen of the game just painted. */
	static void paintHint() {
		if (GameState.hintShown && GameState.inGame) {
			GameState.drawPanel(GameState.gfx, 27, 0, 0);
		}
	}

	/** Frames a tip stays on the map (3 s at 50 ms a frame). */
	static final int TIP_FRAMES = 60;

	/**
	 * While the hint box (27, 2) shows, fire turns its page and after the last page closes it. The box
	 * takes no key from the screen below: the map, the city view (Formatter.cityScreen) and the objectives
	 * ignore their keys as long as a page is current.
	 */
	static void stepHint() {
		// Acts only on key 5, and only while hintShown is set and a page is current.
		if (!GameState.hintShown || !GameLogic.hasCurrentPage() || GameState.pollInput() != 5) {
			return;
		}
		if (++GameState.textPage < GameState.textPageCount) {
			GameState.loadItem(27, 2);
			GameState.firstLine = GameState.textPage * GameState.linesPerPage;
			GameState.lineCount = GameState.linesPerPage;
			GameState.storeItem(27, 2);
			playSound(29, 1);
		} else {
			// After the last page the box closes, hintClosed is set and panels 36, 14 and 32 get
			// state 2.
			GameLogic.resetPage(true);
			GameState.hintShown = false;
			GameState.hintClosed = true;
			GameState.setVisible(27, 2, false);
			GameState.setPanelState(36, 2);
			GameState.setPanelState(14, 2);
			GameState.setPanelState(32, 2);
		}
		GameState.dirty = true;
	}

	static int getUnitCost(Unit unit) {
		// Field 1 times 10; declining a capture (dialog 19 cancel) refunds this amount.
		return unit.get(1) * 10;
	}

	public static final void refreshView() {
		GameState.refreshView(false);
	}

	static final int nextCiv() {
		// Moves civCursor round civOrder, and a free slot (-1) sends it back to slot 0. Example:
		// for order 3, 5, -1 with the cursor at 1, the cursor reaches 2, finds -1 and returns 3
		// from slot 0.
		if (++GameState.civCursor >= GameState.civOrder.length) {
			GameState.civCursor = 0;
		}
		byte civ = GameState.civOrder[GameState.civCursor];
		if (civ == -1) {
			GameState.civCursor = 0;
			civ = GameState.civOrder[GameState.civCursor];
		}
		return civ;
	}

	/**
	 * Screen handler for the overlay screen: 0 opens, 2 handles keys, 3 paints.
	 */
	public static void handleOverlayScreen(int state) {
		switch (state) {
		case 0: {
			// Opening stops sound, unloads everything, loads pack /2 and every sprite slot, and
			// records the first run in firstRunFlags[1], saving the table only that first time.
			GameState.stopSound(false);
			GameController.unloadAll();
			GameController.loadPack(GameController.openResource("/2"), 0, 4);
			for (int k = 0; k < GameState.spriteSlots.length; k++) {
				GameController.loadSprite(k);
			}
			if (GameState.firstRunFlags[1] == 0) {
				GameState.firstRunFlags[1] = 1;
				SaveStore.saveSysTable();
			}
			OverlayScreen.open(GameState.getText(548), 0);
			return;
		}
		case 2: {
			int code = 0;
			// Pairs of keys share one overlay code. Example: keys 3 and 10 both give 23, and
			// unlisted keys give 0.
			switch (GameState.lastKey()) {
			case 1:
			case 8:
				code = 21;
				break;
			case 2:
			case 14:
				code = 32;
				break;
			case 3:
			case 10:
				code = 23;
				break;
			case 4:
			case 12:
				code = 24;
				break;
			case 5:
			case 18:
				code = 25;
				break;
			case 19:
				code = 26;
				break;
			default:
				break;
			}
			// When handleKey returns true the overlay has finished and screen 4 follows.
			if (OverlayScreen.handleKey(code)) {
				GameState.changeScreen(4, GameState.defaultTransition);
				return;
			}
			break;
		}
		case 3:
			OverlayScreen.paint(GameState.gfx);
			break;
		default:
			break;
		}
	}

	private static Unit spawnUnit(int kind, int civ, int row, int col, int range) {
		return GameState.placeUnit(kind, civ, row, col, range, false);
	}

	public static void playSoundIfEnabled(int id, int loops) {
		// settings[82] 0 plays every sound, 1 plays only sound 0 and any other value plays none;
		// playSound itself also refuses everything at 2.
		if (GameState.settings[82] != 0 && (GameState.settings[82] != 1 || id != 0)) {
			return;
		}
		playSound(id, loops);
	}

	/**
	 * Evaluates one trigger condition of the given type against the entry's parameters.
	 */
	static boolean checkCondition(int entryIdx, int type) {
		// Conditions read their parameters at offset 1, where entry[1] holds the pair count. Every
		// lookup happens while result is still false, so a failed lookup caught below counts as
		// the condition not met.
		boolean result = false;
		try {
			switch (type) {
			case 0: {
				int civ = findTriggerParam(1, entryIdx, 1);
				int active = findTriggerParam(2, entryIdx, 1);
				// Holds when startCiv equals param 1 and param 2 is either -1 (any turn) or the
				// civ whose turn it is.
				if (GameState.startCiv == civ && (active == -1 || active == GameState.turnCiv)) {
					result = true;
				}
				return result;
			}
			case 1: {
				int amount = findTriggerParam(0, entryIdx, 1);
				if (GameState.gold >= amount) {
					result = true;
				}
				return result;
			}
			case 2:
				if (GameController.isEventRaised(11)) {
					int minimum = findTriggerParam(0, entryIdx, 1);
					for (int k = 0; k < GameState.units.size; k++) {
						Unit unit = (Unit) GameState.units.items[k];
						// Needs event 11 and a player kind 0 unit whose field 1 is at least param
						// 0.
						if (unit.kind == 0 && isOwnedByPlayer(unit) && unit.get(1) >= minimum) {
							return true;
						}
					}
					return false;
				}
				return result;
			case 3:
				if (GameController.isEventRaised(12) && findTriggerParam(2, entryIdx, 1) == GameState.turnCiv) {
					result = true;
				}
				return result;
			case 4:
				if (GameController.isEventRaised(13) && findTriggerParam(2, entryIdx, 1) == GameState.turnCiv) {
					result = true;
				}
				return result;
			case 5:
			case 21:
				// Needs event 14. Type 5 counts map units of category 1, and type 21 looks in
				// recentUnits for category 3, both through hasMatchingUnits.
				if (GameController.isEventRaised(14)) {
					if (type == 5) {
						return hasMatchingUnits(entryIdx, 1, 1);
					}
					result = hasMatchingUnits(entryIdx, 1, 3);
				}
				return result;
			case 6:
				if (GameController.isEventRaised(15)) {
					int minimum = findTriggerParam(0, entryIdx, 1);
					// Sums unitsLost over the civ and kind filters, where -1 means all, and holds
					// at param 0 or more. Example: filters -1 and 2 add the kind 2 losses of every
					// civ.
					int civFilter = findTriggerParam(2, entryIdx, 1);
					int kindFilter = findTriggerParam(3, entryIdx, 1);
					int total = 0;
					for (int civ = 0; civ < GameState.unitsLost.length; civ++) {
						if ((civFilter == -1 || civFilter == civ) && GameState.unitsLost[civ] != null) {
							for (int kind = 0; kind < GameState.unitsLost[civ].length; kind++) {
								if (kindFilter == -1 || kind == kindFilter) {
									total += GameState.unitsLost[civ][kind];
								}
							}
						}
					}
					result = total >= minimum;
				}
				return result;
			case 7:
			case 8: {
				// Needs event 10 or 23. Type 7 always tests, type 8 only when turnIndex is 0, and
				// both hold when hasNoUnits finds no category 0 unit for the civ.
				if (!GameController.isEventRaised(10) && !GameController.isEventRaised(23)) {
					return result;
				}
				int civ = findTriggerParam(2, entryIdx, 1);
				if (GameState.turnIndex == 0 || type == 7) {
					result = hasNoUnits(0, civ);
				}
				return result;
			}
			case 9: {
				int group = findTriggerParam(2, entryIdx, 1);
				int minimum = findTriggerParam(0, entryIdx, 1);
				int count = 0;
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					// Counts the units whose spareIndex equals param 2 and holds at param 0 or
					// more.
					if (unit.spareIndex == group) {
						count++;
					}
				}
				if (count >= minimum) {
					result = true;
				}
				return result;
			}
			case 10:
				if (GameController.isEventRaised(16)) {
					int civ = findTriggerParam(2, entryIdx, 1);
					int resource = findTriggerParam(8, entryIdx, 1);
					for (int k = 0; k < GameState.builtTiles.size; k++) {
						Cell cell = (Cell) GameState.builtTiles.items[k];
						// Needs event 16 and a built tile of the civ with the resource whose tech
						// is -1 (none needed) or reported ready by isReady(tech, true).
						int tech = Formatter.techForResource(cell.resource);
						boolean available = tech == -1 || Formatter.isReady(tech, true);
						if (cell.owner.get(0) == civ && cell.resource == resource && available) {
							return true;
						}
					}
					return result;
				}
				return result;
			case 11: {
				int civ = findTriggerParam(2, entryIdx, 1);
				// Asks isReady for tech param 7, with the flag true when param 2 is the player's
				// civ.
				if (Formatter.isReady(findTriggerParam(7, entryIdx, 1), civ == GameState.playerCiv)) {
					result = true;
				}
				return result;
			}
			case 12:
				if (GameController.isEventRaised(17)) {
					int civ = findTriggerParam(2, entryIdx, 1);
					int maximum = findTriggerParam(0, entryIdx, 1);
					for (int k = 0; k < GameState.units.size; k++) {
						Unit unit = (Unit) GameState.units.items[k];
						// Needs event 17 and a kind 0 unit of the civ whose field 8 is at most
						// param 0.
						if (unit.kind == 0 && unit.get(0) == civ && unit.get(8) <= maximum) {
							return true;
						}
					}
					return result;
				}
				return result;
			case 13:
			case 14:
			case 15:
			case 16: {
				// Only on screen 8. The first kind 1 unit in state 0 on cell (param 11, param 12)
				// owned by civ param 2, and of kind param 3 unless that is -1, decides the result:
				// 13 holds at once, 14 when its mp is not 0, 15 when mp is not 0 and a unit is
				// selected, and 16 when param 10 equals hintId.
				if (GameState.screenId != 8) {
					return false;
				}
				int civ = findTriggerParam(2, entryIdx, 1);
				int kind = findTriggerParam(3, entryIdx, 1);
				int row = findTriggerParam(11, entryIdx, 1);
				int col = findTriggerParam(12, entryIdx, 1);
				int hint = -1;
				if (type == 16) {
					hint = findTriggerParam(10, entryIdx, 1);
				}
				Cell cell = GridLogic.cellAt(row, col);
				Unit unit = cell.getFirstUnit();
				do {
					if (unit != null && unit.kind == 1 && unit.state == 0 && unit.get(0) == civ
							&& (kind == -1 || unit.get(4) == kind)) {
						if (type != 13 && (type != 14 || unit.mp == 0)
								&& (type != 15 || unit.mp == 0 || GameState.selectedUnit == null)
								&& (type != 16 || hint != GameState.hintId)) {
							return result;
						}
						return true;
					}
				} while ((unit = cell.getNextUnit()) != null);
				return result;
			}
			case 17:
				// Conditions 17, 18, 31 and 33 hold while screens 17, 18, 22 and 20 are current.
				if (GameState.screenId == 17) {
					result = true;
				}
				return result;
			case 18:
				if (GameState.screenId == 18) {
					result = true;
				}
				return result;
			case 19: {
				int kind = findTriggerParam(3, entryIdx, 1);
				int subKind = findTriggerParam(6, entryIdx, 1);
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					// Only the first player city with production decides. It holds when that
					// production's field 4 matches param 3 and its field 34 matches param 6, with
					// -1 meaning any.
					if (isOwnedByPlayer(unit) && unit.kind == 0 && unit.production != null) {
						if (kind != -1 && unit.production.get(4) != kind
								|| subKind != -1 && unit.production.get(34) != subKind) {
							return result;
						}
						return true;
					}
				}
				return result;
			}
			case 20: {
				int kind = findTriggerParam(3, entryIdx, 1);
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					// Like 19 but checks only the kind, again for the first producing player city.
					if (isOwnedByPlayer(unit) && unit.kind == 0 && unit.production != null) {
						if (kind != -1 && unit.production.get(4) != kind) {
							return result;
						}
						return true;
					}
				}
				return result;
			}
			case 22:
			case 30:
				if (GameState.selectedUnit != null) {
					int civ = findTriggerParam(2, entryIdx, 1);
					int kind = findTriggerParam(3, entryIdx, 1);
					int subKind = findTriggerParam(6, entryIdx, 1);
					// 22 needs a selected unit of civ param 2 matching kind param 3 and subkind
					// param 6, with -1 meaning any; 30 also needs its state to be 9.
					if ((type == 30 && GameState.selectedUnit.state == 9 || type == 22)
							&& GameState.selectedUnit.get(0) == civ
							&& (kind == -1 || GameState.selectedUnit.get(4) == kind)
							&& (subKind == -1 || GameState.selectedUnit.get(34) == subKind)) {
						return true;
					}
				}
				return result;
			case 23:
				if (GameController.isEventRaised(18)) {
					result = true;
				}
				return result;
			case 24:
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					// Holds when any player unit has its ready flag set, as updateTargetFlags
					// leaves it.
					if (isOwnedByPlayer(unit) && unit.ready) {
						return true;
					}
				}
				return result;
			case 25: {
				int event = findTriggerParam(13, entryIdx, 1);
				switch (event) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					if (GameState.focusActive && GameState.focusLayer == 36 && GameState.focusItem == 0) {
						GameState.loadItem(36, 0);
						// Events 0 to 4 need the focus on item 0 of layout 36: 0 holds at once, 1
						// with itemDirection 0 or 8, 2 with 4, 3 with 6 and 4 with 2.
						if (event != 0 && (event != 1 || GameState.itemDirection != 0 && GameState.itemDirection != 8)
								&& (event != 2 || GameState.itemDirection != 4)
								&& (event != 4 || GameState.itemDirection != 2)
								&& (event != 3 || GameState.itemDirection != 6)) {
							return result;
						}
						result = true;
					}
					return result;
				case 5:
				case 6:
					// Events 5 and 6 need pendingScreen 18 or 12, and then frame 40 or 41
					// respectively on item (8, 22).
					if (GameState.pendingScreen != 18 && GameState.pendingScreen != 12) {
						return result;
					}
					GameState.loadItem(8, 22);
					if (GameState.itemFrame == 40 && event == 5 || GameState.itemFrame == 41 && event == 6) {
						result = true;
					}
					return result;
				case 8:
					if (GameState.focusLayer == 9 && GameState.focusItem == 10) {
						result = true;
					}
					return result;
				case 9:
					if (GameState.focusActive && GameState.focusLayer == 26 && GameState.focusItem == 9) {
						GameState.loadItem(26, 9);
						if (GameState.itemFrame == 32) {
							return true;
						}
					}
					return result;
				case 10:
				case 11: {
					int kind = findTriggerParam(3, entryIdx, 1);
					// Needs the focus on item 6 of layout 21 with focusUnit's field 4 equal to
					// param 3; 10 needs focusMode 2 and 11 focusMode 1.
					if (GameState.focusActive && GameState.focusLayer == 21 && GameState.focusItem == 6
							&& kind == GameState.focusUnit.get(4)
							&& (GameState.focusMode == 2 && event == 10 || GameState.focusMode == 1 && event == 11)) {
						result = true;
					}
					return result;
				}
				case 12:
				case 13: {
					int kind = findTriggerParam(3, entryIdx, 1);
					if (GameState.focusActive && GameState.focusLayer == 21 && kind == GameState.focusUnit.get(4)) {
						GameState.loadItem(GameState.focusLayer, GameState.focusItem);
						// 12 holds when the focused item is not 6, and 13 when its frame is 24.
						if (event == 12 && GameState.focusItem != 6 || event == 13 && GameState.itemFrame == 24) {
							return true;
						}
					}
					return result;
				}
				case 16:
					return GameState.tutorialAdvanced;
				case 18:
					// Holds on key 19 while the focus is on item 6 of layout 30.
					if (GameState.pollInput() == 19 && GameState.focusLayer == 30 && GameState.focusItem == 6) {
						result = true;
					}
					return result;
				case 23:
					if (GameController.isEventRaised(24)) {
						result = true;
					}
					return result;
				default:
					return result;
				}
			}
			case 26: {
				int textId = findTriggerParam(10, entryIdx, 1);
				// Holds once text param 10 has been loaded and its paged view is closed.
				if (GameState.loadedTextId == textId && !AiScript.isPagedTextOpen()) {
					result = true;
				}
				return result;
			}
			case 27: {
				int kind = findTriggerParam(3, entryIdx, 1);
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					// A player city producing kind param 3 with less than 70 percent of the work
					// done.
					if (unit.kind == 0 && isOwnedByPlayer(unit) && unit.production != null
							&& unit.production.get(4) == kind && unit.production.getProductionPercent() < 70) {
						return true;
					}
				}
				return result;
			}
			case 28:
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					// Any kind 0 unit, whoever owns it, that is idle and flagged.
					if (unit.kind == 0 && unit.isIdle() && unit.flagged) {
						return true;
					}
				}
				return result;
			case 29:
				// Screen 18 entered from a screen other than 17 or 8 while the selected unit has
				// production. With no selected unit the call throws, and the catch returns false.
				if (GameState.screenId == 18 && GameState.previousScreen != 17 && GameState.previousScreen != 8
						&& GameState.selectedUnit.production != null) {
					result = true;
				}
				return result;
			case 31:
				if (GameState.screenId == 22) {
					result = true;
				}
				return result;
			case 32: {
				int hint = findTriggerParam(10, entryIdx, 1);
				if (GameState.screenId == 22 && hint == GameState.hintId) {
					result = true;
				}
				return result;
			}
			case 33:
				if (GameState.screenId == 20) {
					result = true;
				}
				return result;
			case 34:
				if (GameController.isEventRaised(16)) {
					int civ = findTriggerParam(2, entryIdx, 1);
					for (int k = 0; k < GameState.builtTiles.size; k++) {
						Cell cell = (Cell) GameState.builtTiles.items[k];
						if (cell.owner.get(0) == civ && cell.isCaptured()) {
							return true;
						}
					}
					return result;
				}
				return result;
			case 35:
				if (GameController.isEventRaised(16)) {
					int civ = findTriggerParam(2, entryIdx, 1);
					for (int k = 0; k < GameState.builtTiles.size; k++) {
						Cell cell = (Cell) GameState.builtTiles.items[k];
						if (cell.owner.get(0) == civ && cell.state == 1) {
							return true;
						}
					}
					return result;
				}
				return result;
			case 36:
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					// Scans every unit, and result ends true if any player unit is healing and
					// wounded.
					if (isOwnedByPlayer(unit) && unit.isHealing() && unit.wounded) {
						result = true;
					}
				}
				return result;
			case 37:
				if (GameController.isEventRaised(22)) {
					for (int k = 0; k < GameState.units.size; k++) {
						Unit unit = (Unit) GameState.units.items[k];
						// Needs event 22 and a player combat unit with a visible unit of a civ at
						// war with the player within attackRange by getDistance. The loop returns
						// on the first such unit, so a false result means none was found.
						if (isOwnedByPlayer(unit) && unit.isCombatUnit()) {
							boolean inRange = false;
							for (int m = 0; m < GameState.units.size; m++) {
								Unit other = (Unit) GameState.units.items[m];
								if (!isOwnedByPlayer(other) && other.isVisible()
										&& GameLogic.areEnemies(GameState.playerCiv, other.get(0))
										&& GameState.getDistance(unit, other) <= unit.attackRange()) {
									inRange = true;
									break;
								}
							}
							result = inRange;
							if (inRange) {
								return result;
							}
						}
					}
				}
				return result;
			case 38:
				if (GameController.isEventRaised(23)) {
					result = true;
				}
				return result;
			case 39:
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					if (isOwnedByPlayer(unit) && !unit.isLocked()) {
						// A player unit that is not locked and that isThreatened reports on its
						// own cell.
						if (GameState.isThreatened(unit, GridLogic.cellAt(unit.x, unit.y))) {
							return true;
						}
					}
				}
				return result;
			case 40:
				for (int k = 0; k < GameState.pillagedCells.size; k++) {
					Cell cell = (Cell) GameState.pillagedCells.items[k];
					// Holds when any pillaged cell has an owner that is not the player.
					if (!isOwnedByPlayer(cell.owner)) {
						return true;
					}
				}
				return result;
			case 41: {
				int category = findTriggerParam(17, entryIdx, 1);
				for (int k = 0; k < GameState.attackedUnits.size; k++) {
					Unit unit = (Unit) GameState.attackedUnits.items[k];
					// Holds for an attacked unit whose kind is param 17, or for any attacked unit
					// when param 17 is -1.
					if (unit.kind == category || category == -1) {
						return true;
					}
				}
				return result;
			}
			case 42: {
				int resource = findTriggerParam(8, entryIdx, 1);
				int tech = findTriggerParam(7, entryIdx, 1);
				// Once tech param 7 is ready, scans the whole width × height map for a
				// player-owned cell with resource param 8.
				if (Formatter.isReady(tech, true)) {
					for (int row = 0; row < GameState.width; row++) {
						for (int col = 0; col < GameState.height; col++) {
							Cell cell = GridLogic.cellAt(row, col);
							if (isOwnedByPlayer(cell.owner) && cell.resource == resource) {
								return true;
							}
						}
					}
				}
				return result;
			}
			case 43: {
				int civ = findTriggerParam(2, entryIdx, 1);
				int round = findTriggerParam(0, entryIdx, 1);
				// The non-short-circuit & needs round param 0 to be current, plus either param 2
				// naming a civ not at peace or param 2 being -1 with event 25 raised.
				return (result = civ != -1 && !AiScript.isAtPeace(civ) || civ == -1 && GameController.isEventRaised(25))
						& round == GameState.currentRound;
			}
			case 44: {
				int item = findTriggerParam(19, entryIdx, 1);
				// Holds on screen 12 when openDialogId minus 22 equals param 19. Example: dialog
				// 25 matches item 3.
				int selected = GameState.openDialogId - 22;
				return GameState.screenId == 12 && selected == item;
			}
			case 45: {
				int civ = findTriggerParam(2, entryIdx, 1);
				// With a civ, holds when that civ is victorCiv. With -1, every other civ in the
				// order must be at peace and some victor must be set.
				if (civ != -1) {
					return GameState.victorCiv == civ;
				}
				result = true;
				for (int k = 0; k < GameState.civOrder.length; k++) {
					if (GameState.civOrder[k] != GameState.playerCiv && GameState.civOrder[k] != -1) {
						result &= AiScript.isAtPeace(GameState.civOrder[k]);
					}
				}
				return result & GameState.victorCiv != -1;
			}
			case 46: {
				int minimum = findTriggerParam(0, entryIdx, 1);
				int civ = findTriggerParam(2, entryIdx, 1);
				// Starts true, so a civ with no cities passes; any city of the civ with field 1
				// below param 0 fails it.
				result = true;
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					if (unit.isCity() && unit.get(0) == civ && unit.get(1) < minimum) {
						return false;
					}
				}
				return result;
			}
			case 47: {
				int minimum = findTriggerParam(0, entryIdx, 1);
				if (GameState.turnsPlayed >= minimum) {
					result = true;
				}
				return result;
			}
			case 48: {
				int limit = findTriggerParam(0, entryIdx, 1);
				int civ = findTriggerParam(1, entryIdx, 1);
				// Holds when param 1 is startCiv and fewer than param 0 turns have been played.
				if (civ == GameState.startCiv && GameState.turnsPlayed < limit) {
					result = true;
				}
				return result;
			}
			case 49: {
				int turn = findTriggerParam(0, entryIdx, 1);
				if (GameState.turnIndex == turn) {
					result = true;
				}
				return result;
			}
			case 50:
				if (GameController.isEventRaised(27)) {
					result = true;
				}
				return result;
			case 51:
				if (GameController.isEventRaised(26)) {
					result = true;
				}
				return result;
			case 52: {
				int eventId = findTriggerParam(0, entryIdx, 1);
				// Needs event 28 and lastEventId equal to param 0.
				if (GameController.isEventRaised(28) && GameState.lastEventId == eventId) {
					result = true;
				}
				return result;
			}
			case 53:
				if (GameController.isEventRaised(29)) {
					result = true;
				}
				return result;
			case 54:
				if (GameController.isEventRaised(30)) {
					int minimum = findTriggerParam(0, entryIdx, 1);
					int civ = findTriggerParam(2, entryIdx, 1);
					// Needs event 30, which applyAttack raises, and populationLost for side 0
					// (player's civ) or side 1 (others) of at least param 0.
					int side = civ == GameState.playerCiv ? 0 : 1;
					if (GameState.populationLost[side] >= minimum) {
						return true;
					}
				}
				return result;
			case 56: {
				int index = findTriggerParam(8, entryIdx, 1);
				if (GameState.levelBytes[GameState.playerCiv][index] != 0) {
					result = true;
				}
				return result;
			}
			case 57: {
				int minimum = findTriggerParam(1, entryIdx, 1);
				int civ = findTriggerParam(2, entryIdx, 1);
				// Needs isEvenSideState for the civ and at least param 1 of 10 left unfilled.
				// Example: countFilled 7 leaves 3.
				if (AiScript.isEvenSideState(civ) && 10 - AiScript.countFilled(civ) >= minimum) {
					result = true;
				}
				return result;
			}
			case 58: {
				// Needs one of events 10, 15, 8 or 23, and holds when the civ has neither category
				// 0 nor category 1 units.
				if (!GameController.isEventRaised(10) && !GameController.isEventRaised(15) && !GameController.isEventRaised(8)
						&& !GameController.isEventRaised(23)) {
					return result;
				}
				int civ = findTriggerParam(2, entryIdx, 1);
				if (hasNoUnits(0, civ) && hasNoUnits(1, civ)) {
					result = true;
				}
				return result;
			}
			case 59: {
				// Needs event 10 or 23, and holds when no city is owned by anyone but the player.
				if (!GameController.isEventRaised(10) && !GameController.isEventRaised(23)) {
					return result;
				}
				result = true;
				for (int k = 0; k < GameState.units.size; k++) {
					Unit unit = (Unit) GameState.units.items[k];
					if (unit.isCity() && unit.getOwner() != GameState.playerCiv) {
						return false;
					}
				}
				return result;
			}
			// Unknown condition types are never met.
			default: {
				new StringBuffer().append("There is no input trigger ").append(type);
				return result;
			}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return result;
		}
	}

	public static final void showDefaultTip() {
		GameLogic.showTip(11);
	}

	/**
	 * Handles a key pressed on a dialog; confirm and cancel keys act differently per dialog.
	 */
	public static final void handleDialogResult(int dialogId, int pressedKey) {
		// A key that is neither confirmKey nor cancelKey does nothing.
		if (pressedKey == GameState.confirmKey) {
			switch (dialogId) {
			case 1:
				break;
			case 2:
				// Wipes every store, shows text 44 with screen 15 to follow and puts the options
				// cursor on row 5.
				SaveStore.clearAllStores();
				showMessage(GameState.getText(44), 15, true, true, 0);
				GameState.optionsRow = 5;
				return;
			case 5:
				GameState.saveSlot = 1;
				GameState.goToScreen(5, true, true);
				return;
			case 6:
				// settings[82] becomes 1 on confirm and 2 on cancel and is saved in the civ table;
				// with 1, playSoundIfEnabled plays only sound 0.
				GameState.settings[82] = 1;
				SaveStore.saveCivTable();
				playSoundIfEnabled(0, 1);
				GameState.goToScreen(0, true, false);
				return;
			case 7:
				// A triggerFlag left by objective action 3 also sets resumeWithBonus.
				GameState.resumeRequested = true;
				if (GameState.triggerFlag) {
					GameState.resumeWithBonus = true;
				}
				GameController.transition(8, GameState.defaultTransition, true);
				return;
			case 8:
				GameState.showTextDialog(9, 0, 68);
				return;
			case 9:
				SaveStore.saveGame(GameState.saveSlot);
				GameState.changeScreen(4, GameState.defaultTransition);
				return;
			case 10:
				SaveStore.saveGame(GameState.saveSlot);
				break;
			case 11:
				GameState.skipIntro = true;
				// falls through
			case 12:
				// Starts a game with inGame and isLoading set, so runTriggers drops events for as
				// long as isLoading stays set. Slot 1 keeps the current state, other slots take
				// chosenLevel and reset, and dialog 11 also sets skipIntro.
				GameState.inGame = true;
				GameState.isLoading = true;
				if (GameState.saveSlot != 1) {
					GameState.scenario = GameState.chosenLevel;
					SaveStore.resetState();
				}
				GameState.turnTimer = 0;
				GameState.eventCount = 0;
				GameState.setVisible(14, 1, false);
				GameState.setVisible(14, 0, false);
				GameState.setVisible(14, 3, false);
				GameController.loadPack(GameController.openResource("/3"), GameState.packIndex, 0);
				GameState.changeScreen(8, GameState.defaultTransition);
				return;
			case 13:
				GameState.goToScreen(9, true, true);
				return;
			case 14:
				GameState.changeScreen(7, GameState.defaultTransition);
				return;
			case 16: {
				// Pays for the selected city's production, kept in a local before finishProduction
				// runs. A finished kind 1 unit is selected and event 21 is raised.
				GameState.gold -= Formatter.buyPrice(GameState.selectedUnit.production);
				Unit production = GameState.selectedUnit.production;
				GameState.refreshGame(true);
				GameState.selectedUnit.finishProduction();
				GameState.deselect(true);
				if (production.kind == 1) {
					GridLogic.selectUnit(production);
					GameState.raiseEvent(21, true);
				}
				Formatter.clearCache();
				GameState.goToScreen(8, true, true);
				return;
			}
			case 17:
				Formatter.applySelection();
				Formatter.clearCache();
				GameState.goToScreen(8, true, true);
				return;
			case 18:
				GameState.raiseEvent(8, true);
				GameState.goToScreen(8, true, true);
				return;
			case 19:
				SaveStore.captureCity(GameState.pendingUnit, GameState.pendingCaptor);
				GameState.goToScreen(8, true, true);
				return;
			case 20:
				Formatter.startResearch();
				GameState.goToScreen(8, true, true);
				return;
			case 21:
				// Declares war on pendingCiv, refreshes the ready flags and then does the deferred
				// action: with a pending unit, a queued command when event 19 is raised, otherwise
				// an approach attack; with only a selected unit, a flight to pendingCell when
				// event 31 is raised, otherwise the pending path. Each event used is cleared here.
				AiScript.declareWarIfAtPeace(GameState.pendingCiv);
				updateCityTargetFlags();
				if (GameState.pendingUnit != null) {
					if (GameController.isEventRaised(19)) {
						SaveStore.queueCommand(GameState.pendingUnit);
						GameController.clearEvent(19);
					} else {
						SaveStore.orderApproachAttack(GameState.pendingUnit);
					}
				} else if (GameState.selectedUnit != null) {
					if (GameController.isEventRaised(31)) {
						flySelectedTo(GameState.pendingCell);
						GameController.clearEvent(31);
					} else {
						GridLogic.commitPendingPath();
					}
				}
				GameState.pendingUnit = null;
				GameState.nextDialog = -1;
				GameState.goToScreen(GameState.returnScreen, true, true);
				return;
			case 22:
				GameState.goToScreen(8, true, true);
				return;
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				// Script option dialogs: confirm copies column 2 of the option's scriptState row
				// into column 1, cancel copies column 3, and then the script resumes.
				GameState.scriptState[GameState.optionIndex][1] = GameState.scriptState[GameState.optionIndex][2];
				AiScript.resumeIfSuspended(GameState.optionIndex);
				return;
			default:
				return;
			}
			// Only confirm on dialogs 1 and 10 reach here, saving and exiting the app; dialog 10
			// saves the game in its slot first.
			GameState.stopSound(false);
			SaveStore.saveCivTable();
			SaveStore.saveSysTable();
			GameState.exitApp();
		} else if (pressedKey == GameState.cancelKey) {
			switch (dialogId) {
			case 1:
			case 2:
				GameState.goToScreen(0, true, true);
				return;
			case 5:
				GameState.goToScreen(24, true, true);
				return;
			case 6:
				GameState.settings[82] = 2;
				SaveStore.saveCivTable();
				GameState.goToScreen(0, true, false);
				return;
			case 7:
				// Declining the resume deletes the slot's store, and settings[2] is cleared unless
				// setting 4 is 2. The next screen is 24 for slot 0, 5 when settings[2] is 0, and 7
				// otherwise.
				SaveStore.deleteStore(SaveStore.storeNameFor(GameState.saveSlot));
				if (GameController.getSetting(4) != 2) {
					GameState.settings[2] = 0;
					SaveStore.saveCivTable();
				}
				if (GameState.saveSlot == 0) {
					GameState.goToScreen(24, true, true);
					return;
				}
				if (GameState.settings[2] == 0) {
					GameState.goToScreen(5, true, true);
					return;
				}
				GameState.goToScreen(7, true, true);
				return;
			case 8:
			case 10:
			case 12:
			case 14:
				GameState.goToScreen(14, true, true);
				return;
			case 9:
				if (GameController.getSetting(4) != 2) {
					GameState.settings[2] = 0;
					SaveStore.saveCivTable();
				}
				GameState.changeScreen(4, GameState.defaultTransition);
				return;
			case 11:
				GameState.changeScreen(4, GameState.defaultTransition);
				return;
			case 13:
				GameState.goToScreen(4, true, true);
				break;
			case 16:
			case 17:
				GameState.goToScreen(18, true, true);
				return;
			case 18:
				GameState.goToScreen(8, true, true);
				return;
			case 19:
				// Declining a capture refunds getUnitCost and destroys the city.
				GameState.gold += getUnitCost(GameState.pendingUnit);
				GameState.refreshGame(true);
				SaveStore.destroyCity(GameState.pendingUnit);
				GameState.goToScreen(8, true, true);
				return;
			case 20:
				GameState.goToScreen(20, true, true);
				return;
			case 21:
				// Clears the selected unit's orders and opponent, then shows the queued nextDialog
				// when there is one, or goes back to returnScreen.
				if (GameState.selectedUnit != null) {
					GameState.selectedUnit.orders.clear();
					GameState.selectedUnit.setOpponent(null);
				}
				if (GameState.nextDialog != -1) {
					GameState.showDialog(GameState.nextDialog, GameState.pendingCiv, GameState.nextDialogData);
					GameState.nextDialog = -1;
				} else {
					GameState.goToScreen(GameState.returnScreen, true, true);
				}
				return;
			case 22:
				// Cancelling dialog 22 asks for war first through dialog 21 and queues 22 again
				// with its data, so cancelling 21 brings it back.
				GameState.pendingCiv = GameState.dialogArg;
				GameState.pendingUnit = null;
				GameState.nextDialog = 22;
				GameState.nextDialogData = GameState.dialogData;
				GameState.showDialog(21, 0, null);
				return;
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				GameState.scriptState[GameState.optionIndex][1] = GameState.scriptState[GameState.optionIndex][3];
				AiScript.resumeIfSuspended(GameState.optionIndex);
				return;
			default:
				break;
			}
		}
	}

	private static boolean hasMatchingUnits(int entryIdx, int ignored, int category) {
		int playerCiv = GameState.playerCiv;
		int kind = findTriggerParam(3, entryIdx, 1);
		// Category 1 counts map units of civ param 2 matching kind param 3 and subkind param 6 (6
		// matches any non-zero field 34), and holds once param 0 are found. Example: param 0 of 2
		// with three matches leaves -1 and holds. Other categories look in recentUnits for a
		// player unit of that category and kind.
		if (category == 1) {
			int remaining = findTriggerParam(0, entryIdx, 1);
			int subKind = findTriggerParam(6, entryIdx, 1);
			int civ = findTriggerParam(2, entryIdx, 1);
			for (int k = 0; k < GameState.units.size; k++) {
				Unit unit = (Unit) GameState.units.items[k];
				boolean kindMatches = kind == -1 || unit.get(4) == kind;
				boolean subKindMatches = subKind == -1 || (subKind == 6 && unit.get(34) != 0) || unit.get(34) == subKind;
				if (unit.kind == category && unit.get(0) == civ && kindMatches && subKindMatches) {
					remaining--;
				}
			}
			if (remaining <= 0) {
				return true;
			}
		} else {
			for (int k = 0; k < GameState.recentUnits.size; k++) {
				Unit unit = (Unit) GameState.recentUnits.items[k];
				boolean kindMatches = kind == -1 || unit.get(4) == kind;
				if (unit.kind == category && unit.get(0) == playerCiv && kindMatches) {
					return true;
				}
			}
		}
		return false;
	}

	public static final void showPendingTip() {
		// Shows the pending tip only when SaveStore reports it as new.
		if (GameState.pendingTip != -1 && SaveStore.isTipNew(GameState.pendingTip)) {
			GameLogic.showTip(GameState.pendingTip);
		}
	}

	public static final void destroyUnit(Unit unit, boolean refund) {
		// When field 35 is not -1 it is counted back to the owner through addCount.
		if (unit.get(35) != -1) {
			Formatter.addCount(unit.getOwner(), unit.get(35), 1);
		}
		if (refund) {
			// The refund is a tenth of the buy price of the template whose field 4 matches.
			// Example: a price of 120 refunds 12.
			Unit template = GridLogic.findTemplate(1, 4, unit.get(4), false);
			GameState.gold += Formatter.buyPrice(template) / 10;
		}
		// Unlinks the partner from its side too.
		if (unit.partner != null) {
			unit.partner.partner = null;
		}
		GameState.units.remove(unit);
		// Field 8 is set to -1 and the unit leaves its cell, and then the ready flags are
		// recomputed without it.
		unit.set(8, -1);
		GridLogic.cellAt(unit.x, unit.y).removeUnit(unit);
		updateCityTargetFlags();
		if (unit == GameState.selectedUnit) {
			GameState.deselect(true);
		}
		GameState.refreshTile(unit.x, unit.y, true);
	}

	private static boolean isSoundAllowed(int civ) {
		if (GameState.triggerData[0] != null) {
			short[] entry = GameState.triggerData[0];
			short count = entry[GameState.triggerCursor];
			int unitCount = GameState.units.size;
			for (int k = GameState.triggerCursor; k < GameState.triggerCursor + (count << 1); k += 2) {
				if (entry[k] == count) {
					for (int m = 0; m < GameState.units.size; m++) {
						if (GameState.triggerCursor >= unitCount) {
							return false;
						}
					}
				}
			}
		}
		for (int k = 0; k < GameState.civOrder.length; k++) {
			if (GameState.civOrder[k] == civ) {
				return true;
			}
		}
		return false;
	}

	public static final void resetUnitPanel(boolean unused) {
		GameState.setItemFrame(21, 6, 40);
	}

	/**
	 * Screen handler for the encyclopedia: 0 opens, 1 closes, 2 handles keys, 3 paints.
	 */
	public static final void handlePediaScreen(int state) {
		switch (state) {
		case 0:
			GameState.pediaFont = GameState.fonts[0];
			GameState.pediaPage = 0;
			GameState.dirty = true;
			return;
		case 1:
			break;
		case 2: {
			// The key is read once here, whereas the other handlers poll it again in each test.
			int key = GameState.pollInput();
			if (key == 19) {
				playSound(12, 1);
				GameState.goToScreen(0, true, true);
				return;
			}
			// Key 1 steps title, entry and rank back together, each only within its bounds;
			// changing the entry resets the page.
			if (key == 1) {
				if (GameState.pediaTitle > GameState.pediaTitleMin) {
					GameState.pediaTitle--;
				}
				if (GameState.pediaEntry > GameState.pediaEntryMin) {
					GameState.pediaEntry--;
					GameState.pediaPage = 0;
				}
				if (GameState.pediaRank > 2168) {
					GameState.pediaRank--;
				}
				// Rank ids map to a text and title id in bands 2168-2170, 2171, 2172-2173 and
				// 2174-2176. Example: rank 2172 gives text 2164 and title 2160. A rank outside
				// every band gets text 2167 and keeps its old title.
				if (GameState.pediaRank >= 2168 && GameState.pediaRank <= 2170) {
					GameState.pediaRankText = 2162;
					GameState.pediaRankTitle = 2158;
				} else if (GameState.pediaRank >= 2171 && GameState.pediaRank <= 2171) {
					GameState.pediaRankText = 2163;
					GameState.pediaRankTitle = 2159;
				} else if (GameState.pediaRank >= 2172 && GameState.pediaRank <= 2173) {
					GameState.pediaRankText = 2164;
					GameState.pediaRankTitle = 2160;
				} else if (GameState.pediaRank >= 2174 && GameState.pediaRank <= 2176) {
					GameState.pediaRankText = 2166;
					GameState.pediaRankTitle = 2161;
				} else {
					GameState.pediaRankText = 2167;
				}
				playSound(14, 1);
				GameState.dirty = true;
				return;
			}
			if (key == 2) {
				if (GameState.pediaTitle < GameState.pediaTitleMax) {
					GameState.pediaTitle++;
				}
				if (GameState.pediaEntry < GameState.pediaEntryMax) {
					GameState.pediaEntry++;
					GameState.pediaPage = 0;
				}
				if (GameState.pediaRank < 2176) {
					GameState.pediaRank++;
				}
				if (GameState.pediaRank >= 2168 && GameState.pediaRank <= 2170) {
					GameState.pediaRankText = 2162;
					GameState.pediaRankTitle = 2158;
				} else if (GameState.pediaRank >= 2171 && GameState.pediaRank <= 2171) {
					GameState.pediaRankText = 2163;
					GameState.pediaRankTitle = 2159;
				} else if (GameState.pediaRank >= 2172 && GameState.pediaRank <= 2173) {
					GameState.pediaRankText = 2164;
					GameState.pediaRankTitle = 2160;
				} else if (GameState.pediaRank >= 2174 && GameState.pediaRank <= 2176) {
					GameState.pediaRankText = 2166;
					GameState.pediaRankTitle = 2161;
				} else {
					GameState.pediaRankText = 2167;
				}
				playSound(14, 1);
				GameState.dirty = true;
				return;
			}
			// Keys 4 and 3 turn pages within bounds without wrapping, unlike the about screen.
			if (key == 4) {
				if (GameState.pediaPage < GameState.pediaPages - 1) {
					GameState.pediaPage++;
				}
				playSound(14, 1);
				GameState.dirty = true;
				return;
			}
			if (key == 3) {
				if (GameState.pediaPage > 0) {
					GameState.pediaPage--;
				}
				playSound(14, 1);
				GameState.dirty = true;
				return;
			}
			return;
		}
		case 3:
			if (GameState.dirty) {
				GameState.gfx.setColor(GameState.BACKGROUND);
				GameState.gfx.fillRect(0, 0, 240, 320);
				GameState.sprites[17].draw(GameState.gfx, 0, 0, 0, 0);
				GameState.pediaFont.setPalette(0);
				GameState.pediaFont.drawText(0, GameState.gfx,
						GameState.getText(GameState.pediaHeader).toUpperCase(), 120,
						GameState.sprites[17].getHeight(0) / 2, 3);
				GameState.pediaFont.setPalette(2);
				GameState.pediaFont.drawText(0, GameState.gfx,
						GameState.getText(GameState.pediaTitle).toUpperCase(), 120, 37, 3);
				GameState.pediaText = GameState.getText(GameState.pediaEntry);
				// The page count is recomputed on each paint from the current entry and rounded
				// up, as on the about screen.
				GameState.pediaPages = (GameState.pediaLines = GameState.pediaFont.wrapText(GameState.pediaText, 230, false))[0]
						/ GameState.pediaLinesPerPage + (GameState.pediaLines[0] % GameState.pediaLinesPerPage == 0 ? 0 : 1);
				// Text starts at y 160, at 140 for the title range starting at 463, and at 115 for
				// the entry ranges starting at 2147 or 2048.
				int textY = 160;
				if (GameState.pediaTitleMin == 463) {
					textY = 140;
				} else if (GameState.pediaEntryMin == 2147 || GameState.pediaEntryMin == 2048) {
					textY = 115;
				}
				GameState.pediaFont.setPalette(0);
				GameState.pediaFont.drawWrapped(GameState.gfx, GameState.pediaText, GameState.pediaLines, 120, textY,
						GameState.pediaPage * GameState.pediaLinesPerPage, GameState.pediaLinesPerPage, 3);
				if (GameState.pediaPages > 1) {
					GameState.pediaFont.setPalette(2);
					GameState.pediaFont.drawText(0, GameState.gfx,
							new StringBuffer().append("").append(GameState.pediaPage + 1).append("/")
									.append(GameState.pediaPages).toString(),
							120, 298, 3);
					GameState.pediaFont.setPalette(0);
				}
				// Entry range 2147 adds the rank title; on the last page it also adds the rank
				// text, the rank name and a badge.
				if (GameState.pediaEntryMin == 2147) {
					String rankTitle = new StringBuffer().append("\n").append(GameState.getText(GameState.pediaRankTitle))
							.toString();
					short[] rankTitleLines = GameState.pediaFont.wrapText(rankTitle, 180, false);
					short rankTitleCount = rankTitleLines[0];
					GameState.pediaFont.setPalette(2);
					GameState.pediaFont.drawWrapped(GameState.gfx, rankTitle, rankTitleLines, 238, 43, 0,
							rankTitleCount, 10);
					if (GameState.pediaPage + 1 == GameState.pediaPages) {
						String rankText = new StringBuffer().append(GameState.getText(2156)).append("\n")
								.append(GameState.getText(GameState.pediaRankText)).toString();
						short[] rankTextLines = GameState.pediaFont.wrapText(rankText, 180, false);
						short rankTextCount = rankTextLines[0];
						GameState.pediaFont.setPalette(0);
						GameState.pediaFont.drawWrapped(GameState.gfx, rankText, rankTextLines, 5, 184, 0,
								rankTextCount, 20);
						String rankName = new StringBuffer().append("\n").append(GameState.getText(GameState.pediaRank))
								.toString();
						short[] rankNameLines = GameState.pediaFont.wrapText(rankName, 110, false);
						short rankNameCount = rankNameLines[0];
						GameState.pediaFont.setPalette(0);
						GameState.pediaFont.drawWrapped(GameState.gfx, rankName, rankNameLines, 235, 184, 0,
								rankNameCount, 24);
					}
					GameState.drawRankBadge();
				} else if (GameState.pediaEntryMin == 2048) {
					// Range 2048 draws getDescription for the entry's offset within the range.
					GameState.pediaText = GameState.getDescription(GameState.pediaEntry - GameState.pediaEntryMin);
					GameState.pediaLines = GameState.pediaFont.wrapText(GameState.pediaText, 230, false);
					GameState.pediaFont.drawWrapped(GameState.gfx, GameState.pediaText, GameState.pediaLines, 120,
							184, 0, 10, 17);
				} else if (GameState.pediaTitleMin == 463) {
					// The title range at 463 lists names for the title's offset under text 83, but
					// only when buildNameList returns a list.
					if ((GameState.pediaText = Formatter.buildNameList(GameState.pediaTitle - GameState.pediaTitleMin)) != null) {
						GameState.pediaFont.drawText(0, GameState.gfx, GameState.getText(83), 10, 200, 0);
						GameState.pediaLines = GameState.pediaFont.wrapText(GameState.pediaText, 190, false);
						GameState.pediaFont.drawWrapped(GameState.gfx, GameState.pediaText, GameState.pediaLines,
								30, 220, 0, 10, 0);
					}
				} else if (GameState.pediaTitleMin == 1026) {
					// The title range at 1026 draws text 1058 plus the title's offset. Example:
					// title 1030 draws 1062.
					GameState.pediaText = GameState.getText(1058 + GameState.pediaTitle - GameState.pediaTitleMin);
					GameState.pediaLines = GameState.pediaFont.wrapText(GameState.pediaText, 220, false);
					GameState.pediaFont.drawWrapped(GameState.gfx, GameState.pediaText, GameState.pediaLines, 120,
							105, 0, 10, 3);
				}
				if (GameState.pediaEntry > GameState.pediaEntryMin) {
					GameState.sprites[33].draw(GameState.gfx, 30, 113, 26, 0);
				}
				if (GameState.pediaEntry < GameState.pediaEntryMax) {
					GameState.sprites[33].draw(GameState.gfx, 31, 113, 51, 0);
				}
				GameState.sprites[17].draw(GameState.gfx, 20, 88, 60, 0);
				GameState.sprites[17].draw(GameState.gfx, 20, 88, 260, 0);
				if (GameState.pediaPages > 1) {
					if (GameState.pediaPage > 0) {
						GameState.sprites[33].draw(GameState.gfx, 34, 96, 292, 0);
					}
					if (GameState.pediaPage < GameState.pediaPages - 1) {
						GameState.sprites[33].draw(GameState.gfx, 35, 137, 292, 0);
					}
				}
				if (!GameState.launchedFromMenu) {
					drawSoftKeys(false, true);
				}
			}
			break;
		default:
			return;
		}
		// Only states 1 and 3 reach this point. The cached text and line table are dropped, and
		// each paint rebuilds them.
		GameState.pediaText = null;
		GameState.pediaLines = null;
	}

	public static Unit findBestUnitToBuild(Unit city, int role) {
		// Refills the shared unitBuffer with kind 1 pool units whose field 34 equals role, or with
		// every combat unit when role is 6.
		GameState.unitBuffer.clear();
		for (int k = 0; k < GameState.unitPool.size; k++) {
			Unit candidate = (Unit) GameState.unitPool.items[k];
			if (candidate.kind == 1 && (candidate.get(34) == role || role == 6 && candidate.isCombatUnit())) {
				GameState.unitBuffer.add(candidate);
			}
		}
		int bestStrength = -1;
		Unit best = null;
		for (int k = 0; k < GameState.unitBuffer.size; k++) {
			Unit candidate = (Unit) GameState.unitBuffer.items[k];
			// Keeps the candidate with the highest getPower among those the city gives state 1. A
			// tie keeps the earlier one, and null means none qualified.
			if (city.getUnitState(candidate) == 1 && candidate.getPower() > bestStrength) {
				bestStrength = candidate.getPower();
				best = candidate;
			}
		}
		return best;
	}

	static boolean isOwnedByPlayer(Unit unit) {
		// A null unit counts as not the player's.
		if (unit != null && unit.get(0) == GameState.playerCiv) {
			return true;
		}
		return false;
	}

	public static final void loadData() {
		try {
			// Loads the texts from resource /0; a failure is printed and the texts stay unloaded.
			GameState.loadTexts("/0");
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	static boolean hasNoUnits(int category, int civ) {
		// For a single civ: a non-city unit with field 4 equal to 0 counts as category 0, and for
		// category 1, units with field 4 equal to 1 are ignored.
		if (civ != -1) {
			for (int k = 0; k < GameState.units.size; k++) {
				Unit unit = (Unit) GameState.units.items[k];
				int unitCategory = unit.kind;
				if (category == 0 && !unit.isCity() && unit.get(4) == 0) {
					unitCategory = 0;
				}
				if (unitCategory == category
						&& (unit.getOwner() == civ || civ == -1 && unit.getOwner() != GameState.playerCiv)
						&& (category == 0 || unit.get(4) != 1)) {
					// Any matching unit means the civ has units; category 0 counts living
					// kind 0 units regardless of their own category.
					return false;
				}
			}
			return true;
		} else {
			// With civ -1, asks for each civ in the order other than free slots, the player and
			// civ 4, stopping at the first civ that still has units. It is true when all are empty
			// or none qualify.
			boolean allHaveNoUnits = true;
			for (int slot = 0; slot < GameState.civOrder.length; slot++) {
				if (!(GameState.civOrder[slot] == -1 || GameState.civOrder[slot] == GameState.playerCiv || GameState.civOrder[slot] == 4)) {
					allHaveNoUnits &= hasNoUnits(category, GameState.civOrder[slot]);
					if (allHaveNoUnits) {
						continue;
					}
					break;
				}
			}
			return allHaveNoUnits;
		}
	}

	public static int collectCellUnits(int row, int col, UnitList list) {
		// Returns what collectUnits returns for the cell at row, col.
		return GridLogic.cellAt(row, col).collectUnits(list);
	}

	public static void drawSoftKeys(boolean left, boolean right) {
		// Both soft keys are drawn at y 320 from sprite 9: frame 4 at x 202 on the right and frame
		// 0 at x -8 on the left.
		if (right) {
			GameState.sprites[9].draw(GameState.gfx, 4, 202, 320, 0);
		}
		if (left) {
			GameState.sprites[9].draw(GameState.gfx, 0, -8, 320, 0);
		}
	}

	/**
	 * Puts civ into the first free slot of the order; civ 21 is moved to the front.
	 */
	static final void addCiv(int civ) {
		for (int k = 0; k < GameState.civOrder.length; k++) {
			// A civ found before the first free slot is ignored, and a full order is left
			// unchanged.
			if (GameState.civOrder[k] == civ) {
				return;
			}
			if (GameState.civOrder[k] == -1) {
				GameState.civOrder[k] = (byte) civ;
				// Example: order 3, 5, -1 takes 21 in slot 2 and then swaps it with slot 0, giving
				// 21, 5, 3.
				if (civ == 21) {
					byte first = GameState.civOrder[0];
					GameState.civOrder[0] = (byte) civ;
					GameState.civOrder[k] = first;
				}
				return;
			}
		}
	}

	static void playSound(int id, int loops) {
		// Only ids 0 to 31 play, only once settings are loaded, and nothing plays while
		// settings[82] is 2. Ids 12 and 20 never play here.
		if (id >= 0 && id < 32 && GameState.settings != null && GameState.settings[82] != 2) {
			if (id != 12 && id != 20) {
				// 400 is the started state of a player
				if (GameState.player != null && GameState.player.getState() == 400) {
					// While a player runs, sound 2 and sounds 5 to 10 are never cut off, the same
					// id is not restarted, and a running id below 1 is replaced only by ids 5 to
					// 10.
					if (GameState.soundId == 2 || isLoopSound(GameState.soundId)) {
						return;
					}
					if (GameState.soundId == id) {
						return;
					}
					if (GameState.soundId < 1 && !isLoopSound(id)) {
						return;
					}
				}
				GameState.stopSound(false);
				try {
					// Rewinds the stored data so that it plays from the start each time.
					GameState.soundData[id].reset();
					GameState.player = Manager.createPlayer(GameState.soundData[id], GameState.mimeType(GameState.soundTypes[id]));
					// A loop count of 0 becomes -1, which MMAPI's setLoopCount treats as looping
					// until stopped.
					if (loops == 0) {
						loops = -1;
					}
					GameState.player.setLoopCount(loops);
					new StringBuffer().append("Play sound Id: ").append(id);
					GameState.player.start();
					// soundId is updated only after start succeeds; a failure is caught and leaves
					// the previous id.
					GameState.soundId = id;
					return;
				} catch (Exception exception) {
					new StringBuffer().append("exception when player start, index = ").append(id);
					return;
				}
			}
			return;
		}
	}

	private static boolean isLoopSound(int id) {
		// True for ids 5 to 10 inclusive.
		return id >= 5 && id <= 10 ? true : false;
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so any Throwable leaves without a throws clause
		// at the caller. The RuntimeException return type lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
