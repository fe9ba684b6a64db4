/**
 * Static helpers that drive several UI screens and the research, resource and tile-effect state
 * behind them, all kept in GameState fields. Research state is a two-row table: row 0 for the
 * player and row 1 for the other side, where 1 means researchable and 2 means ready.
 * markResearchable, isReady and isResearchable keep that table, and the research list, production
 * list and unit stats read it. The screen methods optionsScreen, productionScreen, cityScreen and
 * gameMenuScreen each switch on a state number: 0 prepares the layout, 2 polls input, 3 draws only
 * while dirty is set, and 1 does a short extra step. Tile effects live in parallel slot arrays
 * indexed together, where level 0 marks a free slot. formatMessage and buildNameList build their
 * text in the shared textBuf and return a new String.
 */
public final class Formatter {
	/**
	 * Resets one tile-effect slot. -1 is the value findSlot returns when nothing matches, so such
	 * a result can be passed straight in. Only position and level are reset; slotFlag, slotActive
	 * and slotFx keep their values, and level 0 alone makes the slot free for addTileFx and
	 * skipped by updateTileFxAll.
	 */
	static void clearSlot(int slot) {
		if (slot == -1) return;
		GameState.slotX[slot] = -1;
		GameState.slotY[slot] = -1;
		GameState.slotLevel[slot] = 0;
	}

	/**
	 * A group head gets value 1 in the forPlayer row when every member from index 2 on is ready;
	 * index 1 of a group row is not read here. Heads already at 2 are left alone. In mode 1 the head must
	 * also be unlocked. A group with no members counts as satisfied.
	 */
	static void markResearchable(boolean forPlayer) {
		// Row 0 is the player's and row 1 the other side's, the same choice isReady and
		// isResearchable make.
		int row = forPlayer ? 0 : 1;
		// Each group row is {head, unread, member, member, ...}. Take group {5, x, 3, 7}: head 5
		// becomes 1 in the row once both 3 and 7 read 2 there.
		for (int i = 0; i < GameState.groups.length; i++) {
			if (!isReady(GameState.groups[i][0], forPlayer)) {
				boolean ok = true;
				for (int j = 2; j < GameState.groups[i].length; j++) {
					// &= keeps checking every member. One member that is not ready leaves ok false
					// for the whole group.
					ok &= isReady(GameState.groups[i][j], forPlayer);
				}
				if (ok)
					if (GameState.unlocked[GameState.groups[i][0]] && GameState.mode == 1
							|| GameState.mode != 1) GameState.stateMatrix[row][GameState.groups[i][0]] = 1;
			}
		}
	}

	/**
	 * Scans ids 0 to 36, the same id range setupResearchList lists. Ids that are not unlocked are
	 * skipped, so with nothing unlocked the result is true.
	 */
	static boolean allDone(boolean forPlayer) {
		for (int i = 0; i < 37; i++)
			if (!Formatter.isReady(i, forPlayer) && GameState.unlocked[i]) return false;
		return true;
	}

	/**
	 * A value of -1 writes an empty label. updateInfo relies on this to blank its six stat labels
	 * before filling them again.
	 */
	private static void showValue(int textId, int value) {
		GameState.setLabel(textId, (value == -1) ? "" : String.valueOf(value), false);
	}

	/**
	 * Levels above 1 return here, and startTileFx starts only level 1 and reports any other. The
	 * first slot with level 0 is free; with none free the effect is dropped. The byte casts keep
	 * only the low 8 bits of x, y and level.
	 */
	public static void addTileFx(int x, int y, int level, boolean flipped) {
		if (level > 1) {
			return;
		}
		int slot;
		// findSlot(0) returns the first slot whose level is 0, which is a free slot because
		// clearSlot writes 0 there.
		if ((slot = Formatter.findSlot(0)) != -1) {
			GameState.slotX[slot] = (byte) x;
			GameState.slotY[slot] = (byte) y;
			GameState.slotLevel[slot] = (byte) level;
			GameState.slotFlag[slot] = flipped;
			// Runs after every slot field is written, because startTileFx reads slotX, slotY and
			// slotFlag of this slot.
			Formatter.startTileFx(slot, level);
		}
	}

	/**
	 * matchKeys reads one input per call, so the exit sequence only advances while this runs on
	 * every frame with debugKeysOn set.
	 */
	public final static void pauseThenOpen() {
		if (GameState.debugKeysOn && Formatter.matchKeys(GameState.exitKeys)) {
			try {
				// The half-second pause blocks the calling thread. An interrupt only ends it
				// early, and the screen change below still happens.
				Thread.sleep(500L);
			} catch (Exception exception) {
			}
			GameState.pendingAction = 1;
			GameState.goToScreen(19, false, true);
		}
	}

	/**
	 * Refreshes the info panel for the research list entry under listSlot. The entry's text id is
	 * its tech id plus 500, so tech 12 shows text 512.
	 */
	public final static void refreshSelection() {
		int id = GameState.entryIds[GameState.listSlot];
		int textId = id + 500;
		String groupNames;
		// A tech that belongs to no group gets null from buildNameList, which hides rows 4 and 6.
		boolean inGroup = (groupNames = Formatter.buildNameList(id)) != null;
		GameState.setVisible(GameState.infoPanel, 4, inGroup);
		GameState.setVisible(GameState.infoPanel, 6, inGroup);
		if (inGroup) GameState.setText(GameState.infoPanel, 6, groupNames);
		GameState.setItemTextId(GameState.infoPanel, 5, textId);
		// Row 10 shows only for a tech that is not ready, is not the one being researched, and
		// only while allOpen is off.
		GameState.setVisible(GameState.infoPanel, 10,
				!Formatter.isReady(id, true) && GameState.researchTech != id && !GameState.allOpen);
		// A ready tech, or any tech while allOpen is set, disables panel 32; otherwise panel 32
		// gets state 2.
		if (Formatter.isReady(id, true) || GameState.allOpen) GameState.setEnabled(32, false);
		else GameState.setPanelState(32, 2);
		GameState.dirty = true;
	}

	public final static void optionsScreen(int state) {
		// Recomputed on every call, so the visible rows and the cursor range follow the current
		// settings. While inGame it stays false.
		boolean offerReset = false;
		if (!GameState.inGame) {
			for (int i = 0; i < 82; i++)
				if (GameState.settings[i] != 0) {
					offerReset = true;
					break;
				}
		}
		switch (state) {
			case 3:
				if (GameState.dirty) {
					// Outside a game sprite 28 is the background; in a game the whole 240 by 320
					// screen is filled with BACKGROUND. Panel 1 is drawn on top in both cases.
					if (!GameState.inGame) GameState.sprites[28].draw(GameState.gfx, 0, 120, 160, 0);
					else {
						GameState.setColor(GameState.BACKGROUND);
						GameState.fillRect(0, 0, 240, 320);
					}
					GameState.drawPanel(GameState.gfx, 1, 0, 0);
				}
				break;
			// offerReset is false in the tutorial or when settings[0..81] are all zero. Rows 7 and
			// 11 are then hidden, and rows 0 and 1 move up by half the gap between rows 5 and 6;
			// anchors 100 and 140 give a 20 px shift.
			case 0: {
				GameState.loadItem(1, 5);
				int row5Y = GameState.itemY;
				GameState.loadItem(1, 6);
				int rowGap = GameState.itemY - row5Y;
				int shift = offerReset ? 0 : rowGap >> 1;
				GameState.setLayoutShift(1, shift);
				GameState.loadItem(1, 4);
				int row4Y = GameState.itemY;
				GameState.setItemY(1, 0, row4Y - shift);
				GameState.setItemY(1, 1, row4Y - shift);
				// Items 12 and 13 get the fixed y values 0 and 9, whatever the shift is.
				GameState.loadItem(1, 12);
				GameState.setItemY(1, 12, 0);
				GameState.loadItem(1, 13);
				GameState.setItemY(1, 13, 9);
				GameState.setVisible(1, 7, offerReset);
				GameState.setVisible(1, 11, offerReset);
				// Row 8 shows the label for the current settings[82], so it matches the value
				// updateSoundOption cycles.
				Formatter.refreshSoundLabel();
				GameState.dirty = true;
				break;
			}
			// optionsRow cycles over rows 5 to 7 with offerReset and 5 to 6 without, wrapping both ways,
			// and only the cursor row stays checked.
			case 2: {
				int key;
				// Key 2 moves the cursor forward and key 1 moves it back. Without offerReset, row
				// 6 plus key 2 gives 7, which the >= 7 test wraps to 5.
				if ((key = GameState.pollInput()) == 2) {
					GameState.optionsRow++;
					if (offerReset) {
						if (GameState.optionsRow > 7) GameState.optionsRow = 5;
					} else if (GameState.optionsRow >= 7) GameState.optionsRow = 5;
					GameState.dirty = true;
				}
				if (key == 1) {
					if (--GameState.optionsRow < 5)
						if (offerReset) GameState.optionsRow = 7;
						else GameState.optionsRow = 6;
					GameState.dirty = true;
				}
				// Rows 5 to 7 are all unchecked, row 7 included even while it is hidden, so at
				// most the cursor row stays checked.
				for (int row = 5; row <= 7; row++)
					if (row != GameState.optionsRow) GameState.setChecked(1, row, 0);
				GameState.setChecked(1, GameState.optionsRow, 1);
				// Keys 5 and 18 act on the cursor row, and key 19 leaves the screen.
				switch (key) {
					case 5:
					case 18:
						switch (GameState.optionsRow) {
							case 6:
								GameState.goToScreen(11, true, true);
								break;
							case 2:
								GameState.goToScreen(16, true, true);
								break;
							case 5:
								// Cycles the sound setting and, because fromGameMenu is false
								// here, saves it through saveCivTable.
								Formatter.updateSoundOption(
									false, false);
								break;
							case 7:
								GameState.showTextDialog(2, 0, 55);
								break;
						}
						GameState.dirty = true;
						break;
					case 19:
						// Outside a game the options screen returns to screen 4. In a game it goes
						// to screen 14 and also records 14 as pendingScreen.
						if (!GameState.inGame) GameState.goToScreen(4, true, true);
						else {
							GameState.goToScreen(14, true, true);
							GameState.pendingScreen = 14;
						}
						break;
				}
				break;
			}
		}
	}

	/**
	 * Rebuilds one team's spare resource counts from scratch. Each owned cell adds its amount when
	 * its resource needs no tech or the tech is ready for the team, and each unit of the team then
	 * takes one away for the resource it uses.
	 */
	public static void resetCounts(int team) {
		for (int i = 0; i < GameState.counts[team].length; i++)
			GameState.counts[team][i] = 0;
		// Fills candidateCells for this team. The loop below reads it, so the order matters.
		SaveStore.collectOwnedCells(team);
		for (int j = 0; j < GameState.candidateCells.size; j++) {
			Cell cell;
			int resource;
			int tech;
			// The ready check uses row 0 only for playerCiv, so every other team is tested against
			// row 1. Example: two cells with resource 3 and amounts 2 and 1, plus one unit needing
			// resource 3, leave counts[team][3] at 2.
			if ((resource = (cell = (Cell) GameState.candidateCells.items[j]).resource) != -1 &&
				((tech = Formatter.techForResource(resource)) == -1 ||
					Formatter.isReady(tech, (team == GameState.playerCiv))))
				GameState.counts[team][resource] += cell.amount;
		}
		for (int k = 0; k < GameState.units.size; k++) {
			Unit unit;
			// The else belongs to the inner if. A city with no production, or whose production has
			// stat 35 of -1, falls through to its own stat 35.
			if ((unit = (Unit) GameState.units.items[k]).get(0) == team)
				if (unit.isCity() && (unit.production != null) && unit.production.get(35) != -1)
					GameState.counts[team][unit.production.get(35)]--;
				else if (unit.get(35) != -1) GameState.counts[team][unit.get(35)]--;
		}
	}

	public final static void selectItem(Unit unit) {
		GameState.setSelectedUnit(unit, true);
	}

	/**
	 * Joins with ", " the name of every group that lists techId as a member from index 2 on. Each
	 * group is named once. Returns null rather than an empty string so callers can hide the rows.
	 */
	public static String buildNameList(int techId) {
		// Clears the shared textBuf, so any text still in it from formatMessage is lost. The
		// returned String is a separate copy.
		GameState.textBuf.setLength(0);
		for (int i = 0; i < GameState.groups.length; i++) {
			for (int j = 2; j < GameState.groups[i].length; j++) {
				if (GameState.groups[i][j] == techId) {
					if (GameState.textBuf.length() != 0) GameState.textBuf.append(", ");
					// Each group's name is text 463 plus the group's head id.
					GameState.textBuf.append(GameState.getText(463 + GameState.groups[i][0]));
					// Stops at the first match in a group, so a tech listed twice in one group
					// still adds that group's name only once.
					break;
				}
			}
		}
		if (GameState.textBuf.length() == 0) return null;
		return GameState.textBuf.toString();
	}

	static void setupResearchList() {
		// The title text id is 19 while allOpen is set and 84 otherwise.
		GameState.setItemTextId(GameState.infoPanel, 3, GameState.allOpen ? 19 : 84);
		GameState.visibleCount = 0;
		// First pass: count the entries so that entryIds can be sized exactly. Both passes must
		// use the same test, or the fill pass would overrun the array or leave trailing zeros.
		for (int i = 0; i < 37; i++) {
			if (Formatter.isResearchable(i, true) || Formatter.isReady(i, true) || GameState.allOpen) {
				GameState.visibleCount++;
			}
		}
		GameState.entryIds = new int[GameState.visibleCount];
		GameState.visibleCount = 0;
		// listSlot starts at 0 and moves only if the scroll loop finds a match.
		GameState.listSlot = 0;
		GameState.rowSpacing = GameState.itemHeight;
		for (int k = 0; k < 37; k++) {
			if (Formatter.isResearchable(k, true) || Formatter.isReady(k, true) || GameState.allOpen) {
				GameState.entryIds[GameState.visibleCount++] = k;
			}
		}
		// viewHeight equals rowSpacing here, so scrollMin is minus (count - 1) rows, capped at 0.
		// itemHeight 20 and 5 entries give -80; an empty list gives 0.
		GameState.viewHeight = GameState.itemHeight;
		GameState.scrollMin = GameState.capValue(GameState.scrollMin =
			-(GameState.rowSpacing * GameState.visibleCount - GameState.viewHeight), 0);
		// scroll to the first completed entry (or the hovered one)
		for (int slot = 0; slot < GameState.entryIds.length; slot++) {
			// The loop stops at the first entry that is researchable (value 1) or is the current
			// research. With allOpen set it stops at entry 0. If nothing matches, listSlot stays 0
			// and scrollOffset keeps its earlier value.
			if (!Formatter.isResearchable(GameState.entryIds[slot], true)
				&& GameState.researchTech != GameState.entryIds[slot] && !GameState.allOpen) continue;
			GameState.listSlot = slot;
			// The offset puts the chosen row at the top and is kept between scrollMin and 0. With
			// rowSpacing 20, slot 3 gives -60, which is kept when scrollMin is -80.
			if ((GameState.scrollOffset = -GameState.rowSpacing * slot) < GameState.scrollMin) {
				GameState.scrollOffset = GameState.scrollMin;
				break;
			}
			if (GameState.scrollOffset > 0) {
				GameState.scrollOffset = 0;
				break;
			}
			break;
		}
	}

	/**
	 * Only occupied slots whose slotActive equals active are updated. Each is located again first so
	 * the effect follows its tile.
	 */
	static void updateTileFxAll(boolean active) {
		for (int i = 0; i < GameState.slotLevel.length; i++) {
			if (GameState.slotLevel[i] != 0 && (active && GameState.slotActive[i]
				|| (!active && !GameState.slotActive[i]))) {
				// scratchBounds is shared with redrawRegion. Only indices 0 and 1, the pixel
				// position of the slot's tile, are read here.
				GridLogic.toCellPixel(GameState.slotX[i], GameState.slotY[i], GameState.scratchBounds);
				GameState.slotFx[i].setPosition(GameState.scratchBounds[0], GameState.scratchBounds[1]);
				GameState.slotFx[i].paint();
			}
		}
	}

	/**
	 * With keepValue false, settings[82] cycles 0, 1, 2, 0. Locks are cleared on leaving 0 and on
	 * reaching 2. A return to 0 outside the tutorial plays the allowed sound, and any other step
	 * except reaching 2 plays sound 14. The title is refreshed after the increment so it shows the
	 * new value. saveCivTable runs only when fromGameMenu is false. With fromGameMenu true soundLabel
	 * is refreshed from the current value, which is how pickActiveMenu refreshes it without cycling.
	 */
	private static void updateSoundOption(boolean keepValue, boolean fromGameMenu) {
		if (!keepValue) {
			// Leaving state 0 stops any playing sound before the value moves on.
			if (GameState.settings[82] == 0) GameState.stopSound(false);
			GameState.settings[82]++;
			if (GameState.settings[82] > 2) GameState.settings[82] = 0;
			Formatter.refreshSoundLabel();
			if (!fromGameMenu) SaveStore.saveCivTable();
			if (GameState.settings[82] == 2) GameState.stopSound(false);
			else if (GameState.settings[82] == 0 && !GameState.inGame)
				TriggerRunner.playSoundIfEnabled(0, 1);
			else TriggerRunner.playSound(14, 1);
		}
		// soundLabel feeds the game menu row drawn in gameMenuScreen state 3, while
		// refreshSoundLabel feeds row 8 of the options panel.
		if (fromGameMenu) GameState.soundLabel = GameState.lookupLabel(23, 24 + GameState.settings[82]);
	}

	/**
	 * Chooses one of four menus from mode 1 or not and from menuFromObjectives. It then refreshes
	 * soundLabel without cycling the setting, so gameMenuScreen state 3 can draw at once.
	 */
	private static void pickActiveMenu() {
		if (GameState.mode == 1) {
			if (!GameState.menuFromObjectives) GameState.activeMenu = GameState.menuA;
			else GameState.activeMenu = GameState.menuB;
		} else if (!GameState.menuFromObjectives) GameState.activeMenu = GameState.menuC;
		else GameState.activeMenu = GameState.menuD;
		Formatter.updateSoundOption(true, true);
	}

	/**
	 * Undoes markRefresh. Item 21 is disabled only when the flag was set, and the flag then
	 * returns to 0.
	 */
	final static void clearFlag() {
		if (GameState.refreshFlag == 0) return;
		GameState.setEnabled(21, false);
		GameState.refreshFlag = 0;
	}

	/**
	 * The gold price of a unit or building: what is left of its cost when it is the selected
	 * city's production, else its full cost. GameState.selectedUnit must be non-null.
	 */
	public static final int buyPrice(Unit unit) {
		if (GameState.selectedUnit.production == unit) return unit.getRemainingCost();
		return unit.getProductionCost();
	}

	/**
	 * Draws the left and right arrows, frames 34 and 35 of sprite 33, at x 10 and 223 on y 70.
	 * productionScreen draws them only in tabMode 1 when the focused group holds more than one
	 * entry.
	 */
	private static void drawSideArrows() {
		GameState.sprites[33].draw(GameState.gfx, 34, 10, 70, 0);
		GameState.sprites[33].draw(GameState.gfx, 35, 223, 70, 0);
	}

	/**
	 * Case 0 builds the flat entries list of {kind, index} pairs. Group 0 holds kind 1 from
	 * unitStates, group 1 kind 3 from buildingStates, and group 2 the kind 4 extras.
	 */
	public final static void productionScreen(int state) {
		switch (state) {
			case 0: {
				SaveStore.restoreColors();
				// Coming back from screens 12 or 13 keeps the built list, selIndex and focusGroup.
				// sel0, sel1 and sel2 are still zeroed below.
				boolean rebuild = GameState.previousScreen != 12 && GameState.previousScreen != 13;
				// needsRefresh is set unless the screen is entered from screen 14 or 18.
				if (GameState.previousScreen != 14 && GameState.previousScreen != 18)
					GameState.needsRefresh = true;
				GameState.sel0 = 0;
				GameState.sel1 = 0;
				GameState.sel2 = 0;
				if (rebuild) {
					GameState.focusGroup = 0;
					// In gameMode 4 or 5 the screen opens in tabMode 1, the item list, with panel
					// 32 item 1 shown and panel 8 item 23 hidden. State 1 swaps these back. Other
					// modes open in tabMode 0, the group tabs.
					if (Formatter.isMenuMode()) {
						GameState.tabMode = 1;
						GameState.setVisible(32, 1, true);
						GameState.setVisible(8, 23, false);
						GameState.setPanelState(32, 2);
					} else GameState.tabMode = 0;
				}
				if (rebuild) {
					GameState.loadItem(22, 4);
					GameState.loadItem(23, 2);
					GameState.savedScroll = GameState.itemHeight;
					GameState.setSelectedUnit(GameState.selectedUnit, true);
					// Sized for every unit, every building and the three possible extras. Only the
					// first itemCount rows are filled.
					GameState.entries = new byte[GameState.selectedUnit.unitStates.length +
						GameState.selectedUnit.buildingStates.length + 3][2];
					GameState.itemCount = 0;
					GameState.selIndex = 0;
					GameState.scrollOffset = 0;
					int productionKind = -1;
					int productionIndex = -1;
					if (GameState.selectedUnit.production != null) {
						productionKind = GameState.selectedUnit.production.kind;
						productionIndex = GameState.selectedUnit.production.get(4);
					}
					for (int unitIndex = 0; unitIndex < GameState.selectedUnit.unitStates.length; unitIndex++) {
						// An entry is listed when it is available, or when it is held back only by
						// a missing resource. Blocked entries are then shown greyed instead of
						// hidden.
						if (GameState.selectedUnit.isUnitAvailable(unitIndex) || GameState.selectedUnit.lacksResource(1, unitIndex)) {
							GameState.entries[GameState.itemCount][0] = 1;
							GameState.entries[GameState.itemCount][1] = (byte) unitIndex;
							// Points selIndex at the city's current production while the list is
							// built, so updateInfo can describe it at once.
							if (productionIndex == unitIndex && productionKind == 1) GameState.selIndex = GameState.itemCount;
							GameState.itemCount++;
						}
					}
					GameState.group0Size = GameState.itemCount;
					GameState.groupCounts[0] = (byte) GameState.itemCount;
					for (int buildingIndex = 0; buildingIndex < GameState.selectedUnit.buildingStates.length; buildingIndex++) {
						if (GameState.selectedUnit.isBuildingAvailable(buildingIndex) || GameState.selectedUnit.lacksResource(3, buildingIndex)) {
							GameState.entries[GameState.itemCount][0] = 3;
							GameState.entries[GameState.itemCount][1] = (byte) buildingIndex;
							if (productionIndex == buildingIndex && productionKind == 3) GameState.selIndex = GameState.itemCount;
							GameState.itemCount++;
						}
					}
					GameState.group1Size = GameState.itemCount - GameState.group0Size;
					// groupCounts mirrors the group sizes, with index 0 for units, idxB for
					// buildings and idxA for extras. idxA stays 0 when there are no extras.
					GameState.groupCounts[GameState.idxB] =
						(byte) (GameState.itemCount - GameState.groupCounts[0]);
					GameState.groupCounts[GameState.idxA] = 0;
					// Extra 0 is always added, extra 1 needs tech 14 ready and extra 2 needs tech
					// 15 ready. group2Size and the idxA count are assigned only inside this
					// branch.
					if (GameState.hasExtra) {
						GameState.entries[GameState.itemCount][0] = 4;
						GameState.entries[GameState.itemCount][1] = 0;
						GameState.itemCount++;
						if (Formatter.isReady(14, true)) {
							GameState.entries[GameState.itemCount][0] = 4;
							GameState.entries[GameState.itemCount][1] = 1;
							GameState.itemCount++;
						}
						if (Formatter.isReady(15, true)) {
							GameState.entries[GameState.itemCount][0] = 4;
							GameState.entries[GameState.itemCount][1] = 2;
							GameState.itemCount++;
						}
						GameState.group2Size = GameState.itemCount - GameState.group0Size -
							GameState.group1Size;
						GameState.groupCounts[GameState.idxA] =
							(byte) (GameState.itemCount - GameState.groupCounts[0] -
								GameState.groupCounts[GameState.idxB]);
					}
					Formatter.updateInfo();
					// Moves focus to the group that holds the current production. A unit match
					// sets sel0 and a building match sets sel1. A match among the extras keeps
					// focusGroup 0 from the top of the rebuild, with sel2 at 0.
					for (int i = 0; i < GameState.itemCount; i++) {
						byte entryKind = GameState.entries[i][0];
						byte entryIndex = GameState.entries[i][1];
						if (GameState.selectedUnit.production != null &&
							GameState.selectedUnit.production.kind == entryKind &&
							entryIndex == GameState.selectedUnit.production.get(4)) {
							GameState.selIndex = i;
							if (i < GameState.group0Size) {
								GameState.focusGroup = 0;
								GameState.sel0 = GameState.selIndex;
								break;
							}
							if (GameState.selIndex < GameState.group0Size + GameState.group1Size) {
								GameState.focusGroup = 1;
								GameState.sel1 = GameState.selIndex - GameState.group0Size;
							}
							break;
						}
					}
				}
				// Sets itemFrame of item (8, 22) from tabMode and whether the selected entry is
				// the current production. The confirm key reads that frame.
				Formatter.applySelectionState();
				GameState.dirty = true;
				break;
			}
			case 1:
				// clearCache drops entries, so the next entry with the rebuild path builds the
				// list again.
				if (GameState.screenId == 8) Formatter.clearCache();
				if (Formatter.isMenuMode()) {
					GameState.setVisible(32, 1, false);
					GameState.setVisible(8, 23, true);
				}
				break;
			case 2:
				// While a text page is shown, this state only disables panels 36 and 32 and reads
				// no keys.
				if (GameLogic.hasCurrentPage()) {
					GameState.setEnabled(36, false);
					GameState.setEnabled(32, false);
				} else if (GameState.pollInput() == 18) {
					GameState.queueScreen(GameState.pendingScreen);
					GameState.goToScreen(14, true, true);
				} else {
					if (GameState.pollInput() == 3) {
						// In gameMode 4 this returns at once, so nothing else runs for this frame,
						// drawing flags included.
						if (GameState.gameMode == 4) return;
						GameState.dirty = true;
						if (GameState.tabMode == 0) {
							// In tabMode 0 the focus steps back through the three group tabs and
							// wraps from 0 to 2. The step happens only when group0Size is above 1.
							if (GameState.group0Size > 1) GameState.focusGroup--;
							if (GameState.focusGroup < 0) GameState.focusGroup = 2;
						} else if (GameState.focusGroup == 0) {
							if (GameState.group0Size > 1) {
								// In tabMode 1 the selection moves within the focused group and
								// wraps. With group1Size 3, sel1 at 0 goes to -1 and then to 2.
								if (--GameState.sel0 < 0) GameState.sel0 = GameState.group0Size - 1;
								GameState.entries[0][0] = 1;
								GameState.entries[0][1] = (byte) GameState.sel0;
							}
						} else if (GameState.focusGroup == 1) {
							if (GameState.group1Size > 1)
								if (--GameState.sel1 < 0) GameState.sel1 = GameState.group1Size - 1;
						} else if (GameState.group2Size > 1)
							if (--GameState.sel2 < 0) GameState.sel2 = GameState.group2Size - 1;
						TriggerRunner.playSound(14, 1);
					}
					if (GameState.pollInput() == 4) {
						if (GameState.gameMode == 4) return;
						GameState.dirty = true;
						if (GameState.tabMode == 0) {
							// Mirror of the key 3 case above: the focus or selection moves forward
							// and wraps to 0 past the end.
							if (GameState.group0Size > 1) GameState.focusGroup++;
							if (GameState.focusGroup >= 3) GameState.focusGroup = 0;
						} else if (GameState.focusGroup == 0) {
							if (GameState.group0Size != 1) {
								if (++GameState.sel0 >= GameState.group0Size) GameState.sel0 = 0;
								GameState.entries[0][0] = 1;
								GameState.entries[0][1] = (byte) GameState.sel0;
							}
						} else if (GameState.focusGroup == 1) {
							if (GameState.group1Size != 1)
								if (++GameState.sel1 >= GameState.group1Size) GameState.sel1 = 0;
						} else if (GameState.group2Size != 1)
							if (++GameState.sel2 > GameState.group2Size - 1) GameState.sel2 = 0;
						TriggerRunner.playSound(14, 1);
					}
					// Keys 2 and 1 switch between the group tabs and the item list, except in
					// gameMode 4, where the mode stays but the frame is still refreshed.
					if (GameState.pollInput() == 2 || GameState.pollInput() == 1) {
						if (GameState.blockingFlag) return;
						if (GameState.gameMode != 4) GameState.tabMode = (GameState.tabMode + 1) % 2;
						Formatter.applySelectionState();
						TriggerRunner.playSound(14, 1);
						GameState.dirty = true;
					}
					// Recomputed after any change: an empty building or extras group that has
					// focus sets blockingFlag. State 3 then covers the list with a notice.
					if (GameState.dirty) GameState.blockingFlag =
						(GameState.focusGroup == 1 &&
							GameState.group1Size == 0) ||
							(GameState.focusGroup == 2 && GameState.group2Size == 0);
					AiScript.advanceTextPage();
					if (GameState.pollInput() == 19) {
						GameState.loadItem(8, 23);
						// Leaving to screen 17 needs item 23 of panel 8 to be visible and
						// leaveAllowed to be set. An open unit info panel is closed as well.
						if (GameState.itemVisible && GameState.leaveAllowed) {
							GameState.queueScreen(GameState.pendingScreen);
							GameState.clearSelection();
							GameState.goToScreen(17, true, true);
							GameState.dirty = true;
							GameState.needsRefresh = true;
							if (Unit.infoPanelVisible) {
								Unit.infoPanelVisible = false;
								GameState.closePanel();
							}
						}
					}
					if (GameState.pollInput() == 5 || GameState.pollInput() == 11) {
						// While blocked, confirm only recomputes the flag and redraws.
						if (GameState.blockingFlag) {
							GameState.dirty = true;
							GameState.blockingFlag =
								(GameState.focusGroup == 1 && GameState.group1Size == 0) ||
									(GameState.focusGroup == 2 && GameState.group2Size == 0);
							return;
						}
						// Confirm in tabMode 0 only enters the focused group. Actions need tabMode
						// 1, and groups 0 and 1 also need itemFrame 40 or 41.
						if (GameState.tabMode == 0) {
							GameState.tabMode = 1;
							Formatter.applySelectionState();
							GameState.dirty = true;
							return;
						}
						GameState.loadItem(8, 22);
						if ((GameState.focusGroup == 0 || GameState.focusGroup == 1) &&
							(GameState.itemFrame != 40 && GameState.itemFrame != 41))
							return;
						if (!GameState.blockingFlag) {
							byte entryKind = GameState.entries[GameState.selIndex][0];
							byte entryIndex = GameState.entries[GameState.selIndex][1];
							// lacksResource decides whether the entry is refused. When it is, the
							// message names the missing resource: text 43 with text 1268 plus the
							// template's stat 35.
							boolean blocked = GameState.selectedUnit.lacksResource(entryKind, entryIndex);
							String needsText = null;
							if (blocked) {
								Unit template = GridLogic.findTemplate(entryKind, 4, entryIndex, false);
								needsText = GameState.buildText(43,
									GameState.getText(template.get(35) + 1268));
							}
							// With production attached, frame 41 offers to buy it, and frame 40
							// either refuses a blocked entry or asks to confirm the switch with
							// text 58.
							if (GameState.selectedUnit.production != null) {
								String productionName =
									GameState.getText(GameState.idOf(GameState.selectedUnit.production));
								// With itemFrame 41, the confirmation is shown only when gold
								// covers buyPrice of the attached unit; otherwise a message is
								// shown.
								if (GameState.itemFrame == 41) {
									if (GameState.gold >= Formatter.buyPrice(
										GameState.selectedUnit
											.production)) {
										String price = String.valueOf(Formatter.buyPrice(
											GameState.selectedUnit.production));
										GameState.showConfirm(16, 7,
											GameState.buildText(57, new String[] { productionName, price }));
									} else
										TriggerRunner.showMessage(GameState.getText(42), 18, true,
											true, 7);
								} else if (blocked)
									TriggerRunner.showMessage(needsText, 18, true, true, 7);
								else GameState.showConfirm(17, 7, GameState.buildText(58, productionName));
							} else if (blocked) TriggerRunner.showMessage(needsText, 18, true, true, 7);
							else {
								// This path is taken only with no attached unit and an entry
								// lacksResource rejects. The selection is then applied at once and
								// screen 8 shown.
								Formatter.applySelection();
								GameState.goToScreen(8, true, true);
							}
							TriggerRunner.playSound(14, 1);
							GameState.clearSelection();
							GameState.needsRefresh = true;
						}
						TriggerRunner.playSound(14, 1);
					}
					AiScript.advanceTextPage();
					GameState.loadItem(8, 25);
					// The rest runs only for keys 3 or 4. selIndex is mapped back to a row of
					// entries: group0Size 4, group1Size 3, focus 2 and sel2 1 give selIndex 4 + 3
					// + 1 = 8.
					if (GameState.pollInput() != 3 && GameState.pollInput() != 4) break;
					if (GameState.focusGroup == 0) GameState.selIndex = GameState.sel0;
					else if (GameState.focusGroup == 1)
						GameState.selIndex = GameState.sel1 + GameState.group0Size;
					else
						GameState.selIndex =
							GameState.group1Size + GameState.group0Size + GameState.sel2;
					Formatter.updateInfo();
					GameState.refreshPage(8);
				}
				break;
			case 3:
				if (GameState.dirty) {
					GameState.drawPanel(GameState.gfx, 8, 0, 0);
					// Stat 14 is the city's per-turn output used as the divisor. A cost of 45 at a
					// rate of 10 gives ceilDiv 5 turns.
					int productionRate = GameState.selectedUnit.get(14);
					GameState.loadItem(8, 25);
					int listX = GameState.itemX;
					// The panel 23 summary row is placed at item 25 of panel 8 and moves with
					// scrollOffset.
					int listY = GameState.scrollOffset + GameState.itemY;
					GameState.setText(22, 3, "" + GameState.gold);
					int sel = GameState.selIndex;
					byte entryKind = GameState.entries[sel][0];
					byte entryIndex = GameState.entries[sel][1];
					boolean blocked;
					boolean isProduction;
					String turnsText;
					// Extras, kind 4, have no cost or turns. They are never greyed and show an
					// empty turns text.
					if (entryKind != 4) {
						blocked = GameState.selectedUnit.lacksResource(entryKind, entryIndex);
						Unit item;
						if ((isProduction = GameState.selectedUnit.production != null &&
							entryKind == GameState.selectedUnit.production.kind &&
							entryIndex == GameState.selectedUnit.production.get(4))) {
							item = GameState.selectedUnit.production;
						} else {
							item = GridLogic.findTemplate(entryKind, 4, entryIndex, false);
						}
						int turns = SaveStore.ceilDiv(item.getProductionCost(), productionRate);
						turnsText = turns + " " + GameState.getText(1093);
					} else {
						isProduction = false;
						blocked = false;
						turnsText = "";
					}
					GameState.setText(23, 0,
						GameState.getText(AiScript.getNameTextId(entryKind, entryIndex))
						.toUpperCase());
					GameState.setGreyed(23, 0, blocked ? 1 : 0);
					GameState.setVisible(23, 1, true);
					// The current production shows its own turns left with text 1308. Other
					// entries show the full-cost estimate with text 1093.
					if (!isProduction) GameState.setText(23, 1, turnsText);
					else {
						GameState.setText(23, 1,
							GameState.selectedUnit.production.getTurnsLeft() +
								" " +
								GameState.getText(1308));
					}
					GameState.setGreyed(23, 1, blocked ? 1 : 0);
					GameState.drawPanel(GameState.gfx, 23, listX, listY);
					GameController.pushClip();
					GameState.clipToItem(8, 25);
					// The focused tab gets frame 33 and a palette 2 label, and the other two get
					// frame 32. The tabs sit at x 5, 82 and 158 for groups 0, 1 and 2.
					if (GameState.focusGroup == 0) {
						GameState.sprites[33].draw(GameState.gfx, 33, 5, 18, 0);
						GameState.sprites[33].draw(GameState.gfx, 32, 82, 18, 0);
						GameState.sprites[33].draw(GameState.gfx, 32, 158, 18, 0);
						GameState.fonts[0].setPalette(2);
						GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.getText(71), 32, 25, 17);
						GameState.fonts[0].setPalette(0);
						GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.getText(72), 98, 25, 0);
						GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.getText(1051), 180, 25, 0);
					} else if (GameState.focusGroup == 1) {
						GameState.sprites[33].draw(GameState.gfx, 33, 82, 18, 0);
						GameState.sprites[33].draw(GameState.gfx, 32, 5, 18, 0);
						GameState.sprites[33].draw(GameState.gfx, 32, 158, 18, 0);
						GameState.fonts[0].setPalette(2);
						GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.getText(72), 98, 25, 0);
						GameState.fonts[0].setPalette(0);
						GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.getText(71), 32, 25, 17);
						GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.getText(1051), 180, 25, 0);
					} else {
						GameState.sprites[33].draw(GameState.gfx, 33, 158, 18, 0);
						GameState.sprites[33].draw(GameState.gfx, 32, 5, 18, 0);
						GameState.sprites[33].draw(GameState.gfx, 32, 82, 18, 0);
						GameState.fonts[0].setPalette(2);
						GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.getText(1051), 180, 25, 0);
						GameState.fonts[0].setPalette(0);
						GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.getText(71), 32, 25, 17);
						GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.getText(72), 98, 25, 0);
					}
					GameController.popClip();
					// Side arrows appear only in the item list and only when the focused group has
					// more than one entry to cycle through.
					if (GameState.tabMode != 0) {
						if (GameState.focusGroup == 0) {
							if (GameState.group0Size > 1) Formatter.drawSideArrows();
						} else if (GameState.focusGroup == 1) {
							if (GameState.group1Size > 1) Formatter.drawSideArrows();
						} else if (GameState.group2Size > 1) Formatter.drawSideArrows();
					}
					GameState.drawPanel(GameState.gfx, 22, 0, 0);
					GameState.loadItem(8, 22);
					// The else belongs to the inner if. With frame 40 or 41 the hint is text 1309,
					// or text 1310 when the production is selected; other frames draw no hint.
					if (GameState.itemFrame == 40 || GameState.itemFrame == 41) if (!GameState.attachedSelected)
						GameState.fonts[0].drawText(0, GameState.gfx, GameState.getText(1309), 120,
							308, 3);
					else GameState.fonts[0].drawText(0, GameState.gfx, GameState.getText(1310), 120,
						308, 3);
					// The blocking overlay covers everything below y 41, shows text 1311 in the
					// middle and draws sprite 9 frame 4 in the corner.
					if (GameState.blockingFlag) {
						GameState.gfx.setColor(GameState.BACKGROUND);
						GameState.gfx.fillRect(0, 41, 240, 279);
						GameState.fonts[0].setPalette(1);
						GameState.fonts[0].drawText(0, GameState.gfx, GameState.getText(1311), 120,
							160, 3);
						GameState.fonts[0].setPalette(0);
						GameState.sprites[9].draw(GameState.gfx, 4, 200, 320, 0);
					}
					GameState.flushGfx(GameState.gfx, true);
					// Panel 28 is drawn after the flush, and only when no text page is shown.
					if (!GameLogic.hasCurrentPage())
						GameState.drawPanel(GameState.gfx, 28, 0, 0);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Integer.MIN_VALUE shows that getDirtyRect left the bounds untouched, so there is no dirty area. In
	 * that case, without reset, the whole view is repainted only if needsRedraw, and every cell's
	 * redraw flag is cleared. Otherwise bounds hold {x0, y0, x1, y1}, and {10, 20, 50, 60}
	 * repaints a 40 by 40 area at 10, 20.
	 */
	public static final void redrawRegion(boolean reset) {
		// The reset path rebuilds the region even when nothing was marked dirty, so the painting
		// below always runs.
		if (reset) {
			TileFx.clearDirty(0);
			// With reset the region is set to the title image area plus a 15 px margin.
			TileFx.addDirtyRect(0, GameState.viewX - 15, GameState.viewY - 15, GameState.titleImage.getWidth() + 15,
				GameState.titleImage.getHeight() + 15);
		}
		// Seeded before the call. getDirtyRect overwriting it is the only way the check below sees
		// a region.
		GameState.scratchBounds[0] = Integer.MIN_VALUE;
		TileFx.getDirtyRect(0, GameState.scratchBounds);
		if (GameState.scratchBounds[0] == Integer.MIN_VALUE && !reset) {
			if (GameState.needsRedraw) {
				// The full repaint spans 255 by 335 pixels from 15 pixels above and left of the
				// view, which is 240 by 320 plus the 15 pixel margin.
				GameLogic.paintLayer(null, GameState.viewX - 15, GameState.viewY - 15, 255, 335,
					true);
				for (int y = 0; y < GameState.width; y++) {
					for (int x = 0; x < GameState.height; x++) {
						GameState.cellGrid[y][x].highlighted = false;
					}
				}
				// Cleared so the full repaint happens once, until needsRedraw is set again.
				GameState.needsRedraw = false;
			}
			return;
		}
		// Bounds {x0, y0, x1, y1} become a width and height by subtraction.
		GameLogic.paintLayer(null, GameState.scratchBounds[0], GameState.scratchBounds[1],
			GameState.scratchBounds[2] - GameState.scratchBounds[0],
			GameState.scratchBounds[3] - GameState.scratchBounds[1], false);
	}

	/**
	 * Draws the city's built-improvements list, but only in subMode 2. The clip is pushed and
	 * popped in every case, so calls stay balanced.
	 */
	private static void drawBuildingList() {
		GameState.loadItem(6, 26);
		int listX = GameState.itemX;
		int listY = GameState.itemY;
		GameController.pushClip();
		if (GameState.subMode == 2) {
			GameState.gfx.setClip(0, 0, 240, 320);
			GameState.fonts[0].drawText(0, GameState.gfx, GameState.getText(1024), 50, 54,
				0);
			GameState.gfx.setColor(16777215);
			// Two nested fills draw a frame 2 pixels wide on the top and left of the list box.
			GameState.gfx.fillRect(0, 68, 176, 225);
			GameState.gfx.setColor(77891);
			GameState.gfx.fillRect(0, 70, 174, 221);
			int row = 0;
			// Scroll arrows show only when the list is longer than the visible rows. Up shows past
			// the first row and down while rows remain below.
			if (GameState.subCount > GameState.visibleRows) {
				if (GameState.scrollIdx > 0)
					GameState.sprites[33].draw(GameState.gfx, 30, 81, 78, 0);
				if (GameState.scrollIdx < GameState.subCount - GameState.visibleRows)
					GameState.sprites[33].draw(GameState.gfx, 31, 81, 280, 0);
			}
			GameState.clipToItem(6, 26);
			// With no buildings, text 1025 is wrapped to 166 pixels and centred in the box.
			if (GameState.subCount == 0) {
				short[] lines;
				lines = GameState.fonts[0].wrapText(GameState.getText(1025), 166, false);
				GameState.fonts[0].drawWrapped(GameState.gfx, GameState.getText(1025), lines, 85, 190,
					0, 100, 17);
			} else {
				for (int i = 0; i < GameState.selectedUnit.buildingStates.length; i++) {
					if (GameState.selectedUnit.hasBuilding(i)) {
						GameState.setChecked(16, 0, i);
						GameState.setItemTextId(16, 3, i + 1026);
						GameState.loadItem(16, 2);
						// Each built improvement is one panel 16 row with text 1026 plus its
						// index. Rows stack by rowH and move with listScrollY, the offset
						// cityScreen changes on keys 1 and 2.
						GameState.drawPanel(GameState.gfx, 16, listX + 40,
							listY + row * GameState.rowH + GameState.listScrollY + GameState.itemHeight);
						row++;
					}
				}
			}
		}
		GameController.popClip();
	}

	/**
	 * Replaces %s, %d and %w with the next argument and %u with it in upper case, which needs a
	 * String. A % at the very end is kept as text. Any other letter after %, a second % included,
	 * throws.
	 */
	public static String formatMessage(String src, Object[] args) {
		int argIndex = -1;
		GameState.textBuf.setLength(0);
		int srcLen = src.length();
		for (int i = 0; i < srcLen; i++) {
			char ch = src.charAt(i);
			if (ch != '%' || i == srcLen - 1) {
				GameState.textBuf.append(ch);
				continue;
			}
			i++;
			// Once the arguments run out, the last one repeats, so "%s has %d" with {"Rome"} gives
			// "Rome has Rome". An empty array makes the index -1 and the read throws.
			if (++argIndex >= args.length) argIndex--;
			switch (ch = src.charAt(i)) {
				case 's':
				case 'd':
				case 'w':
					GameState.textBuf.append(args[argIndex]);
					break;
				case 'u':
					GameState.textBuf.append(((String) args[argIndex]).toUpperCase());
					break;
				default:
					throw new RuntimeException("Unsupported type %" + ch);
			}
		}
		return GameState.textBuf.toString();
	}

	/**
	 * Row 0 is read for forPlayer true and row 1 otherwise. Value 2 counts as ready, while isResearchable
	 * tests value 1.
	 */
	public final static boolean isReady(int id, boolean forPlayer) {
		int row = forPlayer ? 0 : 1;
		if (GameState.stateMatrix[row][id] == 2) return true;
		return false;
	}

	/**
	 * Fills panel 4 for chosenCiv: two labels from tables offset by the civ index, and the checked
	 * radio row. Row 6 gets text 179 with two civTable names, or text 180 when the civ's entry 0
	 * is -1.
	 */
	public final static void showCivPage() {
		GameState.setText(4, 4, GameState.lookupLabel(92, 135 + GameState.chosenCiv));
		GameState.setText(4, 5, GameState.lookupLabel(156, 157 + GameState.chosenCiv));
		GameState.setChecked(4, 1, 0 + GameState.chosenCiv);
		if (GameState.civTable[GameState.chosenCiv][0] != -1)
			GameState.setText(4, 6, GameState.buildText(179, new String[] {
					GameState.getText(GameState.civTable[GameState.chosenCiv][2]),
					GameState.getText(537 + GameState.civTable[GameState.chosenCiv][0]) }));
		else GameState.setText(4, 6, GameState.getText(180));
		GameState.dirty = true;
	}

	/**
	 * triggers is a flat list of triples. A triple matches when its first value is at least token
	 * and its second equals flags; the third is not read. Example: {5, 2, x} matches hasEntry(3,
	 * 2).
	 */
	static boolean hasEntry(int token, int flags) {
		for (int i = 0; i < GameState.triggers.length; i += 3) {
			if (GameState.triggers[i] >= token && GameState.triggers[i + 1] == flags) return true;
		}
		return false;
	}

	/**
	 * Only level 1 is handled. The sprite is sprite 27, starting at frame 1 on a filled tile or
	 * frame 5 otherwise, and it plays forward when slotFlag is set and backward when not.
	 */
	static void startTileFx(int slot, int level) {
		switch (level) {
			case 1: {
				Sprite sprite = GameState.sprites[27];
				int frame = GridLogic.isFilled(GameState.slotX[slot], GameState.slotY[slot]) ? 1 : 5;
				GameState.slotActive[slot] = true;
				// The TileFx object is created once per slot and reused by later effects in that
				// slot.
				if (GameState.slotFx[slot] == null) GameState.slotFx[slot] = new TileFx();
				int dir = GameState.slotFlag[slot] ? 1 : -1;
				GameState.slotFx[slot].setSprite(sprite);
				GameState.slotFx[slot].play(frame, dir);
				// advance(0) sets the first frame without moving time on.
				GameState.slotFx[slot].advance(0);
				break;
			}
			default:
				new StringBuffer().append("Can't start tile FX: ").append(level);
				GameState.reportError(level);
				break;
		}
	}

	public final static void cityScreen(int state) {
		switch (state) {
			case 0: {
				if (GameState.selectedUnit != null) {
					GameState.loadItem(6, 25);
					GameState.drawUnit(GameState.selectedUnit, GameState.itemX, GameState.itemY, true,
						false);
				}
				// Anchors the dirty tracking to the current view before clearing it.
				// redrawRegion(false) then repaints fully only when needsRedraw is set.
				TileFx.setOrigin(0, GameState.viewX, GameState.viewY);
				TileFx.clearDirty(0);
				Formatter.redrawRegion(false);
				GameState.needsRefresh = true;
				SaveStore.restoreColors();
				// Items 21, 23, 24, 27, 28 and 29 describe attached production, and item 20
				// replaces them when there is none.
				boolean hasAttached = GameState.selectedUnit.production != null;
				GameState.setVisible(6, 21, hasAttached);
				GameState.setVisible(6, 23, hasAttached);
				GameState.setVisible(6, 24, hasAttached);
				GameState.setVisible(6, 29, hasAttached);
				GameState.setVisible(6, 28, hasAttached);
				GameState.setVisible(6, 27, hasAttached);
				GameState.setVisible(6, 20, !hasAttached);
				if (hasAttached) {
					GameState.setItemTextId(6, 23, GameState.idOf(GameState.selectedUnit.production));
					int turnsLeft = GameState.selectedUnit.production.getTurnsLeft();
					// The argument starts with a space, so the turns value sits one space after
					// the text it replaces.
					GameState.setText(6, 24, Formatter.formatMessage(GameState.getText(82), " " + turnsLeft));
					int percentLeft = GameState.selectedUnit.production.getProductionPercent();
					GameState.loadItem(6, 28);
					// percentLeft 75 gives -(360 * 25 / 100) = -90 degrees from the start at 90.
					// Multiplying before dividing keeps 25 / 100 from truncating to 0.
					GameState.itemColor = 58256;
					GameState.arcStart = 90;
					// arc shrinks with the missing percentage
					GameState.arcSweep = -(360 * (100 - percentLeft) / 100);
					GameState.storeItem(6, 28);
				}
				GameState.setText(6, 6, GameState.getText(GameState.selectedUnit.get(7)));
				GameState.setText(6, 7, GameState.buildText(73, String.valueOf(GameState.selectedUnit.get(1))));
				int turns;
				// Positive turns show as a number, 0 shows as "1", and any negative value shows
				// "-".
				GameState.setText(6, 9, GameState.buildText(74, (turns = GameState.selectedUnit.getTurnsToGrow()) > 0
					? String.valueOf(turns) : turns == 0 ? "1" : "-"));
				GameState.setText(6, 10, String.valueOf(GameState.selectedUnit.getPower()));
				GameState.setText(6, 11, String.valueOf(GameState.selectedUnit.get(14)));
				GameState.setText(6, 12, String.valueOf(GameState.selectedUnit.get(15)));
				GameState.setText(6, 13, String.valueOf(GameState.selectedUnit.get(23)));
				GameState.setText(6, 14, String.valueOf(GameState.selectedUnit.get(19)));
				Formatter.computeScroll();
				GameState.loadItem(6, 25);
				// subCount is the number of built improvements. cityScreen state 2 and
				// drawBuildingList use it for scrolling.
				GameState.subCount = 0;
				for (int i = 0; i < GameState.selectedUnit.buildingStates.length; i++) {
					if (GameState.selectedUnit.hasBuilding(i)) GameState.subCount++;
				}
				GameState.dirty = true;
				// Without a text page, panel 28 gets state 2 and setup ends. With a page, panel 28
				// is disabled.
				if (!GameLogic.hasCurrentPage()) {
					GameState.setPanelState(28, 2);
					return;
				}
				GameState.setEnabled(28, false);
				break;
			}
			case 2: {
				if (GameLogic.hasCurrentPage()) {
					GameState.setEnabled(28, false);
					return;
				}
				GameState.setPanelState(28, 2);
				// && binds before ||. The screen returns by itself in a game when the tutorial is
				// active and either previousScreen is not 14 or pendingScreen is 12 with
				// returnAllowed, or when focus sits on item 0 of layer 28.
				boolean autoReturn = GameState.inGame && (GameState.tutorialActive &&
					(GameState.previousScreen != 14 || (GameState.pendingScreen == 12 && GameState.returnAllowed)) ||
					GameState.focusActive && GameState.focusLayer == 28 && GameState.focusItem == 0);
				if (autoReturn || GameState.isKeyDown(18)) {
					GameState.queueScreen(GameState.pendingScreen);
					GameState.goToScreen(14, true, true);
					return;
				}
				if (GameState.isKeyDown(19)) {
					// Key 19 works only while item 22 is visible. From the list it goes back to
					// subMode 0; otherwise it opens screen 8.
					GameState.loadItem(6, 22);
					if (!GameState.itemVisible) return;
					GameState.scrollIdx = 0;
					if (GameState.subMode == 2) {
						GameState.subMode = 0;
						GameState.dirty = true;
						return;
					}
					GameState.goToScreen(8, true, true);
				}
				if (GameState.isKeyDown(1)) {
					if (GameState.subMode == 0) {
						// In subMode 0 the choice cycles between 1 and 2. In the list, moving up
						// raises listScrollY by one row height until scrollIdx is back at 0.
						if (--GameState.subSel < 1) GameState.subSel = 2;
					} else if (GameState.subCount > GameState.visibleRows)
						if (--GameState.scrollIdx >= 0) {
							GameState.loadItem(16, 2);
							GameState.listScrollY += GameState.itemHeight;
						} else GameState.scrollIdx = 0;
					TriggerRunner.playSound(14, 1);
					GameState.dirty = true;
				}
				if (GameState.isKeyDown(2)) {
					if (GameState.subMode == 0) {
						if (++GameState.subSel > 2) GameState.subSel = 1;
					} else if (GameState.subCount > GameState.visibleRows) {
						// scrollIdx stops at subCount - visibleRows. With 7 buildings and 5 rows,
						// the list scrolls at most 2 rows.
						if (++GameState.scrollIdx <= GameState.subCount - GameState.visibleRows) {
							GameState.loadItem(16, 2);
							GameState.listScrollY -= GameState.itemHeight;
						} else GameState.scrollIdx = GameState.subCount - GameState.visibleRows;
					}
					TriggerRunner.playSound(14, 1);
					GameState.dirty = true;
				}
				if (GameState.isKeyDown(5)) {
					// Choice 1 opens screen 18, and choice 2 switches to the building list drawn
					// by drawBuildingList.
					if (GameState.subSel == 1) GameState.goToScreen(18, true, true);
					else if (GameState.subSel == 2) {
						GameState.subMode = 2;
						GameState.pendingRefresh = true;
					}
					TriggerRunner.playSound(14, 1);
					GameState.dirty = true;
				}
				AiScript.advanceTextPage();
				if (GameState.maxScroll > 0 && GameState.hasRowsBelow())
					GameState.loadItem(6, 26);
				break;
			}
			case 1:
				// Recentres the map on the city and shows layer 9. The view is refreshed only when
				// the screen now in place is screen 8.
				SaveStore.centerOnUnit(GameState.selectedUnit, true);
				GameState.setEnabled(6, false);
				GameLogic.showLayer(9);
				if (GameState.screenId == 8) GameState.refreshView(true);
				break;
			case 3:
				if (GameState.dirty) {
					// A pending full redraw uses the reset path, which marks the title image area
					// dirty before painting.
					if (GameState.needsRedraw) {
						Formatter.redrawRegion(true);
						GameState.needsRedraw = false;
					}
					TileFx.draw(GameState.gfx, 0);
					if (GameLogic.hasCurrentPage()) GameState.setVisible(6, 22, false);
					else GameState.setVisible(6, 22, true);
					GameState.drawPanel(GameState.gfx, 6, 0, 0);
					GameState.sprites[17].draw(GameState.gfx, 36, 5, 54, 0);
					GameState.fonts[0].setPalette(0);
					// The two choices sit at y 139 and 164, 25 pixels apart from base 114. The
					// selected one uses frame 3 and the others frame 2.
					int rx = 2, ry = 114;
					if (GameState.subMode == 0) {
						for (int i = 1; i < 3; i++)
							if (i != GameState.subSel)
								GameState.sprites[6].draw(GameState.gfx, 2, rx, ry + i * 25, 0);
						GameState.sprites[6].draw(GameState.gfx, 3, rx, ry + GameState.subSel * 25, 0);
						GameState.fonts[0].drawText(0, GameState.gfx, GameState.getText(1315), 50, 54,
							0);
						GameState.fonts[0].drawText(0, GameState.gfx, GameState.getText(1317), 1, 133,
							0);
						GameState.fonts[0].drawText(0, GameState.gfx, GameState.getText(1316), 1, 158,
							0);
					} else
						Formatter.drawBuildingList();
					GameState.flushGfx(GameState.gfx, true);
					if (!GameLogic.hasCurrentPage()) {
						GameState.setPanelState(28, 2);
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * -1 marks an empty pending slot. Every other entry is a team whose counts resetCounts
	 * rebuilds.
	 */
	public static void rebuildPendingCounts() {
		for (int i = 0; i < GameState.pendingSlots.length; i++) {
			if (GameState.pendingSlots[i] != -1) Formatter.resetCounts(GameState.pendingSlots[i]);
		}
	}

	/**
	 * maxScroll is the list height beyond one line. 5 advanced upgrades with itemHeight 20 give
	 * 100 - 20 = 80; shorter lists give 0.
	 */
	private static void computeScroll() {
		GameState.loadItem(16, 2);
		GameState.rowH = GameState.itemHeight;
		GameState.listScrollY = 0;
		GameState.maxScroll = 0;
		int buildingCount = 0;
		for (int j = 0; j < GameState.selectedUnit.buildingStates.length; j++)
			if (GameState.selectedUnit.hasBuilding(j)) buildingCount++;
		// itemHeight now holds the height of item (6, 26), so maxScroll is how far the building
		// rows overrun that area.
		GameState.loadItem(6, 26);
		int listHeight = buildingCount * GameState.rowH;
		if (listHeight > GameState.itemHeight)
			GameState.maxScroll = listHeight - GameState.itemHeight;
	}

	/**
	 * A timer at 0 or below counts as expired.
	 */
	public static boolean isExpired(int timer) {
		if (GameState.timers[timer] <= 0L) return true;
		return false;
	}

	private static void refreshSoundLabel() {
		GameState.setText(1, 8, GameState.lookupLabel(23, 24 + GameState.settings[82]));
	}

	/**
	 * Adds without any bounds or lower limit, so a negative amount can take a count below 0.
	 * resetCounts later recomputes the value from scratch.
	 */
	public static void addCount(int civ, int resource, int amount) {
		GameState.counts[civ][resource] += amount;
	}

	/**
	 * Integer percent, truncated: techCosts 30 against a base of 120 gives 25. The player's
	 * difficultyRates entry must be non-zero.
	 */
	public final static int techCost(int id) {
		return GameState.techCosts[id] * 100 / GameState.difficultyRates[GameState.difficulty];
	}

	public final static void gameMenuScreen(int state) {
		switch (state) {
			case 0:
				GameState.stopSound(false);
				GameState.menuSel = 0;
				GameState.menuTop = 0;
				// Returning from screen 15 keeps lastScreen and the selection. Otherwise the
				// screen just left is remembered unless it is 12, 13, 27 or 22, and the selection
				// is cleared.
				if (GameState.previousScreen != 15) {
					if (GameState.previousScreen != 12 && GameState.previousScreen != 13 &&
						GameState.previousScreen != 27 &&
						GameState.previousScreen != 22) GameState.lastScreen =
							GameState.previousScreen;
					GameState.clearSelection();
				}
				// pickActiveMenu also refreshes soundLabel, so the drawn sound row matches
				// settings[82].
				Formatter.pickActiveMenu();
				GameState.dirty = true;
				break;
			case 1:
				GameState.doUpdate();
				break;
			case 2:
				// debugKeysOn is tested first, so the sequence only advances while it is set;
				// gold and finishMatch also need pendingScreen 14.
				if (GameState.debugKeysOn && Formatter.matchKeys(GameState.cheatKeys) &&
					GameState.pendingScreen == 14) {
					GameState.gold = 10000;
					GameState.finishMatch(true);
				}
				if (GameState.mode == 1) {
					int key;
					if ((key = GameState.pollInput()) == 2) {
						// menuSel stops at the last entry. menuTop follows to keep a four-row
						// window: with menuTop 0, moving to row 4 makes menuTop 1.
						if (GameState.menuSel < GameState.activeMenu.length - 1) {
							GameState.menuSel++;
							TriggerRunner.playSound(14, 1);
						}
						if (GameState.menuSel > GameState.menuTop + 4 - 1) GameState.menuTop++;
						if (GameState.menuSel > GameState.activeMenu.length) {
							GameState.menuSel = 0;
							GameState.menuTop = 0;
						}
						GameState.dirty = true;
					} else if (key == 1) {
						if (GameState.menuSel > 0) {
							GameState.menuSel--;
							TriggerRunner.playSound(14, 1);
						}
						if (GameState.menuSel < GameState.menuTop) GameState.menuTop--;
						if (GameState.menuSel < 0) {
							GameState.menuSel = GameState.activeMenu.length;
							GameState.menuTop = GameState.activeMenu.length - 4;
						}
						GameState.dirty = true;
					}
					if (key == 5 || key == 18) {
						int entry = GameState.menuSel;
						// in the menu opened from the objectives one entry is hidden, so later entries shift by one
						if (GameState.menuFromObjectives) if (entry >= 2) entry = entry + 1;
						// Entry 0 resumes. lastScreen 12 shows the pending dialog; lastScreen 17,
						// 18, 20, 23 or 13 returns there directly. Any other value goes to screen
						// 8, or back to screen 20 or 18 when the menu came from one of them, or to
						// objectives screen 22.
						switch (entry) {
							case 0:
								TriggerRunner.playSoundIfEnabled(2, -1);
								if (GameState.lastScreen == 12) TriggerRunner.showPendingDialog();
								else if (GameState.lastScreen != 17 && GameState.lastScreen != 18 &&
									GameState.lastScreen != 20 &&
									GameState.lastScreen != 23 &&
									GameState.lastScreen != 13) {
									if (!GameState.menuFromObjectives && (GameState.previousScreen != 22 ||
										GameState.lastScreen != 0)) {
										if (GameState.previousScreen != 20 &&
											GameState.previousScreen != 18) GameState.goToScreen(8, true, true);
										else GameState.goToScreen(GameState.previousScreen, true, true);
									} else {
										GameState.goToScreen(22, true, true);
									}
								} else GameState.goToScreen(GameState.lastScreen, true, true);
								GameState.lastScreen = 0;
								// Returns so that resuming skips the menu sound and redraw below.
								// lastScreen is reset to 0 first.
								return;
							case 1:
								GameState.showTextDialog(12, 0, 54);
								GameState.menuOrigin = 1;
								break;
							case 2: {
								if (GameState.countObjectives() != 0) {
									GameState.goToScreen(22, true, true);
									GameState.objectivesFromMenu = true;
								} else
									TriggerRunner.showMessage(GameState.getText(1306), 0, true, true, 0);
								break;
							}
							case 3:
								Formatter.updateSoundOption(false, true);
								break;
							case 5:
								GameState.showTextDialog(14, 0, 52);
								break;
							case 4:
								GameState.optionIndex = 0;
								GameState.goToScreen(27, true, true);
								break;
							case 7:
								GameState.menuOrigin = 1;
								GameState.showTextDialog(10, 0, 67);
								break;
							case 6:
								GameState.menuOrigin = 1;
								GameState.showTextDialog(8, 0, 51);
								break;
						}
						TriggerRunner.playSound(14, 1);
						GameState.dirty = true;
					}
				} else {
					int key;
					if ((key = GameState.pollInput()) == 2) {
						if (GameState.menuSel < GameState.activeMenu.length - 1) GameState.menuSel++;
						if (GameState.menuSel > GameState.menuTop + 4 - 1) GameState.menuTop++;
						if (GameState.menuSel > GameState.activeMenu.length) {
							GameState.menuSel = 0;
							GameState.menuTop = 0;
						}
						TriggerRunner.playSound(14, 1);
						GameState.dirty = true;
					} else if (key == 1) {
						if (GameState.menuSel > 0) GameState.menuSel--;
						if (GameState.menuSel < GameState.menuTop) GameState.menuTop--;
						if (GameState.menuSel < 0) {
							GameState.menuSel = GameState.activeMenu.length;
							GameState.menuTop = GameState.activeMenu.length - 4;
						}
						TriggerRunner.playSound(14, 1);
						GameState.dirty = true;
					}
					if (key == 5 || key == 18) {
						int entry = GameState.menuSel;
						if (GameState.menuFromObjectives) if (entry >= 2)
							entry = entry + 1;
						// Outside mode 1 the entry numbers differ: 5 and 6 open dialogs 8 and 10,
						// and resuming also handles lastScreen 10 and clears menuFromObjectives
						// when it goes back to 22.
						switch (entry) {
							case 5:
								GameState.menuOrigin = 1;
								GameState.showTextDialog(8, 0, 51);
								break;
							case 3:
								Formatter.updateSoundOption(false, true);
								break;
							case 4:
								GameState.optionIndex = 0;
								GameState.goToScreen(27, true, true);
								break;
							case 0:
								GameState.stopSound(false);
								if (GameState.lastScreen == 10) {
									GameState.goToScreen(10, true, true);
									GameState.dirty = true;
								} else if (GameState.lastScreen == 12) TriggerRunner.showPendingDialog();
								else if (GameState.lastScreen != 17 && GameState.lastScreen != 18 &&
									GameState.lastScreen != 20 &&
									GameState.lastScreen != 23 &&
									GameState.lastScreen != 13) {
									if (!GameState.menuFromObjectives && (GameState.previousScreen != 22 ||
										GameState.lastScreen != 0)) {
										if (GameState.previousScreen != 20 &&
											GameState.previousScreen != 18) GameState.goToScreen(8, true, true);
										else GameState.goToScreen(GameState.previousScreen, true, true);
									} else {
										GameState.goToScreen(22, true, true);
										GameState.menuFromObjectives = false;
									}
								} else GameState.goToScreen(GameState.lastScreen, true, true);
								TriggerRunner.playSoundIfEnabled(2, -1);
								GameState.lastScreen = 0;
								return;
							case 1:
								GameState.showTextDialog(12, 0, 54);
								GameState.menuOrigin = 1;
								break;
							case 6:
								GameState.menuOrigin = 1;
								GameState.showTextDialog(10, 0, 67);
								break;
							case 2: {
								if (GameState.countObjectives() != 0) {
									GameState.goToScreen(22, true, true);
									GameState.objectivesFromMenu = true;
								} else
									TriggerRunner.showMessage(GameState.getText(1306), 0, true, true, 0);
								break;
							}
						}
						TriggerRunner.playSound(14, 1);
						GameState.dirty = true;
					}
					break;
				}
				break;
			case 3:
				if (GameState.dirty) {
					GameState.setColor(GameState.BACKGROUND);
					GameState.fillRect(0, 0, 240, 320);
					// pickActiveMenu is called when the first draw happens before a menu was
					// chosen.
					if (GameState.activeMenu == null) Formatter.pickActiveMenu();
					int rowY = 85;
					// The up arrow shows past the first entry and the down arrow before the last,
					// at y 55 and 275.
					if (GameState.menuSel > 0)
						GameState.sprites[6].draw(GameState.gfx, 26, 120, 55, 0);
					if (GameState.menuSel < GameState.activeMenu.length - 1)
						GameState.sprites[6].draw(GameState.gfx, 27, 120, 275, 0);
					GameState.fonts[0].setPalette(0);
					// Draws four rows from menuTop, 50 pixels apart from y 85. activeMenu must
					// have at least menuTop + 4 rows, and the selected row uses the sprite frame
					// after its own.
					for (int j = GameState.menuTop; j < 4 + GameState.menuTop; j++) {
						if (GameState.menuSel != j)
							GameState.sprites[6].draw(GameState.gfx, GameState.activeMenu[j][0], 120,
								rowY, 0);
						else
							GameState.sprites[6].draw(GameState.gfx, GameState.activeMenu[j][0] + 1, 120,
								rowY, 0);
						boolean showsSoundLabel = false;
						// Row 3, or row 2 in the menu opened from the objectives, shows soundLabel
						// instead of its label. After that shift the row maps to selection 3, which
						// calls updateSoundOption.
						if (j >= 2) {
							showsSoundLabel = false;
							int shift = 0;
							if (GameState.menuFromObjectives) shift = 1;
							if (j == 3 - shift || j == 3 - shift) showsSoundLabel = true;
						}
						if (showsSoundLabel) GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.soundLabel.toUpperCase(), 120, rowY, 3);
						else GameState.fonts[0].drawText(0, GameState.gfx,
							GameState.getText(GameState.activeMenu[j][1]).toUpperCase(), 120, rowY,
							3);
						rowY += 50;
					}
					TriggerRunner.drawSoftKeys(true, false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Advances a shared keyIndex through a key sequence by one polled key per call and returns
	 * true on the call that completes it. With keys {3, 3, 5}, three matching calls give true on
	 * the third. A wrong key resets progress to 0, no key (-1) keeps it, and exitKeys and
	 * cheatKeys share the same keyIndex.
	 */
	public static boolean matchKeys(int[] keys) {
		int key;
		if ((key = GameState.pollInput()) != -1) {
			if (key != keys[GameState.keyIndex]) {
				GameState.keyIndex = 0;
				return false;
			}
			if (++GameState.keyIndex >= keys.length) {
				GameState.keyIndex = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * researchTech and pendingTimer are set before the switch to screen 8.
	 */
	public final static void startResearch() {
		// The cost is scaled by difficulty through techCost before research starts.
		GameState.pendingTimer = Formatter.techCost(GameState.researchTech =
			GameState.entryIds[GameState.listSlot]);
		GameState.goToScreen(8, true, true);
		TriggerRunner.playSound(26, 1);
	}

	/**
	 * Returns the first slot whose level equals level, or -1 when none does.
	 */
	static int findSlot(int level) {
		for (int i = 0; i < GameState.slotLevel.length; i++) {
			if (GameState.slotLevel[i] == level) return i;
		}
		return -1;
	}

	/**
	 * itemFrame is 26 for the attached entry and 40 otherwise, or 25 in tabMode 0. labelCount is
	 * reset around six blank labels, so earlier values are cleared and new labels start at 0.
	 */
	private static void updateInfo() {
		byte entryKind = GameState.entries[GameState.selIndex][0];
		byte entryIndex = GameState.entries[GameState.selIndex][1];
		boolean isProduction = GameState.selectedUnit.production != null &&
			GameState.selectedUnit.production.kind == entryKind &&
			entryIndex == GameState.selectedUnit.production.get(4);
		GameState.loadItem(8, 22);
		GameState.itemSheet = 33;
		GameState.itemFrame = isProduction ? 26 : 40;
		GameState.attachedSelected = isProduction;
		// tabMode 0 swaps the plain frame 40 for 25, and tabMode 1 swaps 25 back to 40. The
		// production frame 26 is not changed here.
		if (GameState.tabMode == 0 && GameState.itemFrame == 40) GameState.itemFrame = 25;
		if (GameState.tabMode == 1 && GameState.itemFrame == 25) GameState.itemFrame = 40;
		GameState.storeItem(8, 22);
		GameState.setVisible(8, 24, isProduction);
		if (isProduction) GameState.setText(8, 24,
			String.valueOf(Formatter.buyPrice(GameState.selectedUnit.production)));
		// labelCount is the position setLabel fills next.
		GameState.labelCount = 0;
		for (int z = 0; z < 6; z++) Formatter.showValue(-1, -1);
		GameState.labelCount = 0;
		if (entryKind != 4) {
			GameState.setVisible(8, 6, true);
			Unit item =
				isProduction ? GameState.selectedUnit.production : GridLogic.findTemplate(entryKind, 4, entryIndex, false);
			GameState.setText(8, 15,
				String.valueOf(Formatter.buyPrice(item)));
			GameState.setVisible(8, 15, true);
			// Units use name text 1082 plus the index, and other kinds use 1058 plus the index.
			GameState.setItemTextId(8, 13, entryIndex + (entryKind == 1 ? 1082 : 1058));
			int baseDefense = item.get(12);
			int baseAttack = item.get(31);
			int attackRange = item.get(10);
			int moves = item.get(32);
			// Air units show no move value.
			if (item.isAirUnit()) moves = 0;
			int resource = item.get(35);
			int extraValue = item.get(17);
			if (item.isCombatUnit()) {
				int owner = GameState.selectedUnit.get(0);
				// The bonus is a percentage added with integer math: baseDefense 10 and a value of 25 give
				// 10 + 250 / 100 = 12.
				int defense = baseDefense + baseDefense * AiScript.getUniqueUnitBonus(entryIndex, owner) / 100;
				int attack = baseAttack + baseAttack * AiScript.getUniqueUnitBonus(entryIndex, owner) / 100;
				if (defense != 0) Formatter.showValue(1097, defense);
				if (attack != 0) Formatter.showValue(1096, attack);
			}
			// moves is shown in tenths with the rest dropped, so 35 shows 3. attackRange appears only
			// above 1.
			if (moves != 0) Formatter.showValue(1095, moves / 10);
			if (attackRange > 1) Formatter.showValue(1098, attackRange);
			if (extraValue > 0) Formatter.showValue(1100, extraValue);
			if (resource != -1) {
				// The resource label is greyed when the city lacks that resource.
				GameState.setLabel(1101, GameState.getText(resource + 1268),
					GameState.selectedUnit.lacksResource(entryKind, entryIndex));
			}
		} else {
			GameState.setVisible(8, 6, false);
			GameState.setVisible(8, 15, false);
			// Extras use name text 1055 plus the index and hide the price and stat rows.
			GameState.setItemTextId(8, 13, entryIndex + 1055);
		}
	}

	/**
	 * Sets the flag that clearFlag later clears, disabling item 21 at the same time.
	 */
	final static void markRefresh() {
		GameState.refreshFlag = 1;
	}

	/**
	 * Kind 4 entries set cityFocus and detach the current unit; other kinds move the unit to the
	 * tile.
	 */
	public final static void applySelection() {
		byte entryKind = GameState.entries[GameState.selIndex][0];
		byte entryIndex = GameState.entries[GameState.selIndex][1];
		if (entryKind == 4) {
			GameState.selectedUnit.cityFocus = entryIndex;
			GameState.selectedUnit.production = null;
		} else {
			GameState.selectedUnit.setProductionByType(entryKind, entryIndex);
		}
	}

	/**
	 * groupIdx maps a resource to the tech that makes it usable. -1 passes through as "no
	 * resource", and resetCounts reads that as needing no tech.
	 */
	public static int techForResource(int resource) {
		if (resource == -1) return -1;
		return GameState.groupIdx[resource];
	}

	/**
	 * Opens every still-locked member of the first group headed by id. Each is granted to the
	 * player and then to the AI side, and the groups those members head are handled the same way by recursion.
	 */
	public final static void unlockGroup(int id) {
		// Only the first group whose head is id is handled, because the return follows it. Members
		// that are already unlocked are skipped, and so are the groups they head.
		for (int i = 0; i < GameState.groups.length; i++)
			if (GameState.groups[i][0] == id) {
				for (int j = 2; j < GameState.groups[i].length; j++) {
					byte member = GameState.groups[i][j];
					if (!GameState.unlocked[member]) {
						GameState.grantTech(member, true);
						GameState.grantTech(member, false);
						Formatter.unlockGroup(member);
					}
				}
				return;
			}
	}

	/**
	 * Every city on the map refreshes its era sprite, whatever its owner.
	 */
	public static void refreshCitySprites() {
		for (int i = 0; i < GameState.units.size; i++) {
			Unit unit;
			if ((unit = (Unit) GameState.units.items[i]).isCity())
				unit.updateEraSprite();
		}
	}

	/**
	 * Frees every tile-effect slot through clearSlot.
	 */
	public static void resetAllSlots() {
		for (int i = 0; i < GameState.slotLevel.length; i++)
			Formatter.clearSlot(i);
	}

	/**
	 * Nulls each row and then the array, so productionScreen must rebuild the list before entries
	 * is read again.
	 */
	public final static void clearCache() {
		byte[][] rows;
		if ((rows = GameState.entries) != null) {
			for (int i = 0; i < rows.length; i++)
				rows[i] = null;
		}
		GameState.entries = null;
		GameState.refreshView(true);
	}

	/**
	 * Same row choice as isReady, but tests value 1, the value markResearchable writes.
	 */
	public final static boolean isResearchable(int id, boolean forPlayer) {
		int row = forPlayer ? 0 : 1;
		if (GameState.stateMatrix[row][id] == 1) return true;
		return false;
	}

	/**
	 * gameMode 4 and 5 open the production screen straight in the item list.
	 */
	private static boolean isMenuMode() {
		if (GameState.gameMode == 4 || GameState.gameMode == 5) return true;
		return false;
	}

	/**
	 * tabMode 0 uses frames 25 and 26, and tabMode 1 uses 40 and 41, the higher frame marking the
	 * current production. The confirm key buys only on frame 41.
	 */
	private static void applySelectionState() {
		byte entryKind = GameState.entries[GameState.selIndex][0];
		byte entryIndex = GameState.entries[GameState.selIndex][1];
		boolean isProduction = GameState.selectedUnit.production != null &&
			GameState.selectedUnit.production.kind == entryKind &&
			entryIndex == GameState.selectedUnit.production.get(4);
		GameState.loadItem(8, 22);
		if (GameState.tabMode == 0) GameState.itemFrame = isProduction ? 26 : 25;
		if (GameState.tabMode == 1) GameState.itemFrame = isProduction ? 41 : 40;
		GameState.storeItem(8, 22);
	}

	/**
	 * Wraps a single argument so that every placeholder in src gets that same argument.
	 */
	public static String formatMessage(String src, String arg) {
		return formatMessage(src, new String[] { arg });
	}

	/**
	 * Applies the era advance just chosen to a civ: the advances act through
	 * TriggerRunner.isAdvanceOwned when a city's yields are recomputed, so here the civ's cities
	 * take their unit and building states again and the research rate follows the cities' stat 23.
	 */
	static void applyEra(int civ) {
		for (int i = 0; i < GameState.units.size; i++) {
			Unit unit = (Unit) GameState.units.items[i];
			if (unit.isCity() && unit.get(0) == civ) unit.refreshStates();
		}
		// The research rate is updated only when the civ is the player.
		if (civ == GameState.playerCiv) GameState.researchRate = GridLogic.sumStatistic(civ, 23);
	}

	/**
	 * Refreshes what depends on a newly founded city: the founder's resource counts were just
	 * rebuilt, so every city takes its unit and building states again, and the research rate
	 * follows the player's cities.
	 */
	static void refreshAll() {
		GameState.refreshCityStates();
		GameState.researchRate = GridLogic.sumStatistic(GameState.playerCiv, 23);
	}

	/**
	 * Advances the tutorial step when a player worker arrives; the trigger pass of this frame sees it
	 * as UI event 16 (condition 25).
	 */
	static void advanceTutorial() {
		GameState.tutorialStep++;
		GameState.tutorialAdvanced = true;
	}

	/** Marks the map view for an update after a city is destroyed. */
	static void setDirty(boolean dirty) {
		GameState.redrawAll = dirty;
		// Only sets dirty; passing false never clears a pending redraw.
		GameState.dirty = GameState.dirty || dirty;
	}
}
