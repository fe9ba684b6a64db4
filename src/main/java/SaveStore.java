/*
 * Saves and restores the whole game session as one packed byte stream in a device record store,
 * and also holds helpers for capturing and destroying cities, combat damage, army strength, view
 * scrolling and item marking. Writers and readers share GameState.buffer with the cursor pair
 * bufPos and bitPos: booleans are packed one bit at a time, and every byte or short first calls
 * alignByte to move to a whole byte. saveGame and loadGame must keep exactly the same field order
 * and the same conditions, because the stream carries no tags. Links between units and cells are
 * stored as indices into GameState.units, and the loader resolves them in later passes once every
 * unit exists. The other helpers work on shared GameState lists, grids and counters, so their
 * results depend on what those hold when called.
 */
import javax.microedition.rms.RecordStore;

public final class SaveStore {
	/**
	 * Detaches the production and destroys the partner, then destroys the owner's other units
	 * on the city's cell. cityFocus -2 records that the production was removed here.
	 */
	private static void clearUnitLinks(Unit city) {
		// The owner is read before anything is destroyed; the loop below skips the city by
		// identity, since it shares that owner.
		int ownerId = city.get(0);
		if (city.production != null) {
			if (city.production.get(35) != -1) {
				Formatter.addCount(city.production.get(0), city.production.get(35), 1);
			}
			// The production is dropped only after addCount has read its fields.
			city.production = null;
			city.cityFocus = -2;
		}
		if (city.partner != null) {
			TriggerRunner.destroyUnit(city.partner, false);
			city.partner = null;
		}
		// GameState.cityCellUnits is a shared list that is refilled for this cell here, so
		// whatever it held from earlier calls doesn't matter.
		TriggerRunner.collectCellUnits(city.x, city.y, GameState.cityCellUnits);
		for (int index = 0; index < GameState.cityCellUnits.size; index++) {
			Unit other = (Unit) GameState.cityCellUnits.items[index];
			if ((other != city) && (other.get(0) == ownerId)) {
				TriggerRunner.destroyUnit(other, false);
			}
		}
	}

	/**
	 * Only kind-0 units with power above 0 are considered. The result is null when there are none,
	 * and on a tie the first unit found wins.
	 */
	public static Unit findStrongestCity(int owner) {
		Unit best = null;
		int bestValue = 0;
		for (int index = 0; index < GameState.units.size; index++) {
			Unit unit = (Unit) GameState.units.items[index];
			int value;
			// The assignment inside the condition runs only for kind-0 units of that owner,
			// because && stops at the first false test.
			if ((unit.kind == 0) && (unit.get(0) == owner) && ((value = unit.getPower()) > bestValue)) {
				best = unit;
				bestValue = value;
			}
		}
		return best;
	}

	/**
	 * Reads two bytes, low byte first, and returns 0 to 65535. Callers that saved negative values
	 * cast the result to short, so -1 written as FF FF reads as 65535 and casts back to -1.
	 */
	private static int readShort() {
		alignByte();
		return GameState.buffer[GameState.bufPos++] & 0xFF | (GameState.buffer[GameState.bufPos++] & 0xFF) << 8;
	}

	/**
	 * Each row's own length is used, so rows of different lengths are all cleared.
	 */
	static void clearFlags(boolean[][] flags) {
		for (int row = 0; row < flags.length; row++) {
			for (int col = 0; col < flags[row].length; col++) {
				flags[row][col] = false;
			}
		}
	}

	/**
	 * The write order and the tests on slot and GameState.gameMode must match loadGame exactly.
	 * One missing or extra field shifts every later read.
	 */
	public static final void saveGame(int slot) {
		GameState.buffer = new byte[15000];
		// The cursor is reset after the new buffer is made, so writing starts at byte 0, bit 0.
		resetCursor();
		// The first nine bytes form the header, which loadGame can read on its own with
		// headerOnly.
		writeByte(GameState.playerCiv);
		writeByte(GameState.playerCount);
		writeByte(GameState.turnsPlayed);
		writeByte(GameState.difficulty);
		writeByte(GameState.mapType);
		writeByte(GameState.era);
		writeByte(GameState.mapSize);
		writeByte(GameState.gameSpeed);
		writeByte(GameState.scenario);
		// These 11 flags pack one bit each, filling one byte and three bits of the next. The next
		// whole-byte write aligns past the rest of that byte.
		writeBit(GameState.soundOn);
		writeBit(GameState.musicOn);
		writeBit(GameState.vibrationOn);
		writeBit(GameState.hintsOn);
		writeBit(GameState.autoEndTurn);
		writeBit(GameState.showGrid);
		writeBit(GameState.fastAnimations);
		writeBit(GameState.confirmMoves);
		writeBit(GameState.tutorialDone);
		writeBit(GameState.alertMode);
		writeBit(GameState.autoSave);
		GameState.writeArray(GameState.unlocked);
		GameState.writeArray(GameState.ownedFlags[0]);
		GameState.writeArray(GameState.ownedFlags[1]);
		GameState.writeArray(GameState.revealedRegions);
		// Slot 3 leaves out this palette, and loadGame applies the same test. A record must
		// therefore be loaded into the slot it was saved from.
		if (slot != 3) {
			GameState.writeArray(GameState.palettes[8]);
		}
		// Only the low 16 bits of each value are kept, low byte first.
		writeShort(GameState.scrollX);
		writeShort(GameState.scrollY);
		writeShort(GameState.researchTech);
		writeShort(GameState.gold);
		writeShort(GameState.pendingTimer);
		writeShort(GameState.taxRate);
		writeShort(GameState.researchRate);
		writeShort(GameState.luxuryRate);
		writeShort(GameState.kills);
		writeShort(GameState.year);
		writeShort(GameState.turnLimit);
		writeByte(GameState.mode);
		GameState.writeArray(GameState.stateMatrix);
		writeByte(GameState.anarchyTurns);
		writeByte(GameState.eraValue);
		writeShort(GameState.timerCount);
		writeByte(GameState.warCount);
		writeByte(GameState.allianceCount);
		writeByte(GameState.lastEvent);
		writeByte(GameState.timerState);
		writeByte(GameState.eventTimer);
		writeShort(GameState.timerTarget);
		writeBytes(GameState.advancesOwned);
		GameState.writeArray(GameState.populationLost);
		writeBytes(GameState.flagBits);
		GameState.writeArray(GameState.levelBytes);
		writeByte(GameState.questState);
		writeShort(GameState.questTarget);
		writeByte(GameState.questStep);
		writeByte(GameState.tutorialStep);
		GameState.writeArray(GameState.triggerData);
		// aiPlans is written only outside game mode 1, and the campaign block below only in mode
		// 1. loadGame tests GameState.gameMode the same way, so it must already hold the saved
		// mode before loading.
		if (GameState.gameMode != 1) {
			GameState.writeArray(GameState.aiPlans);
		}
		GameState.writeArray(GameState.objectiveGrid);
		writeByte(GameState.historyIndex);
		GameState.writeArray(GameState.scriptState);
		writeByte(GameState.borderVersion);
		writeBytes(GameState.wonderOwners);
		writeBytes(GameState.wonderProgress);
		writeBytes(GameState.wonderCities);
		writeByte(GameState.victorCiv);
		writeByte(GameState.victoryStage);
		GameState.writeArray(GameState.unitsLost);
		// savedOnce is set before its bit is written, so the record always carries true here.
		GameState.savedOnce = true;
		writeBit(true);
		if (GameState.gameMode == 1) {
			writeByte(GameState.campaignLevel);
			writeShort(GameState.campaignScore);
			writeBytes(GameState.campaignUnlocks);
			writeBytes(GameState.campaignRewards);
			writeBytes(GameState.campaignMedals);
			GameState.writeArray(GameState.campaignTimes);
			writeBytes(GameState.campaignStars);
			GameState.writeArray(GameState.campaignNames);
			GameState.writeArray(GameState.campaignSeen);
			GameState.writeArray(GameState.campaignDone);
			GameState.writeArray(GameState.campaignFlags);
			writeBit(GameState.campaignStarted);
			writeBit(GameState.campaignWon);
			// One bit is written per entry of item list 32, in entry order. countEntries(32) must
			// give the same count at load time.
			for (int entry = 0; entry < GameState.countEntries(32); entry++) {
				GameState.loadItem(32, entry);
				writeBit(GameState.itemVisible);
			}
			writeBit(GameState.hintShown);
			// The text follows only when the flag bit before it is set, which is how the reader
			// knows whether to read a string.
			if (GameState.hintShown) {
				writeString(GameState.hintBuffer.toString());
			}
		}
		// Units are written in list order, and each unit's position in GameState.units is the
		// index that the cell and link sections below refer to.
		writeShort(GameState.units.size);
		for (int index = 0; index < GameState.units.size; index++) {
			Unit unit = (Unit) GameState.units.items[index];
			// Position and kind take one byte each and are read back unsigned, as 0 to 255.
			writeByte(unit.spriteId);
			writeByte(unit.x);
			writeByte(unit.y);
			writeByte(unit.kind);
			GameState.writeArray(unit.stats);
			writeByte(unit.hp);
			writeByte(unit.mp);
			writeByte(unit.stamina);
			writeByte(unit.facing);
			writeByte(unit.roadTurns);
			writeByte(unit.level);
			writeByte(unit.extra);
			writeBit(unit.doneMoving);
			writeBit(unit.doneAttacking);
			writeBit(unit.promoted);
			writeBit(unit.upgraded);
			writeBit(unit.visible);
			writeShort(unit.experience);
			writeShort(unit.upkeep);
			writeBit(unit.autoMode);
			// Only kind 0 and kind 1 carry extra fields; any other kind has just the common fields
			// above.
			if (unit.kind == 0) {
				writeByte(unit.stock);
				writeBytes(unit.unitStates);
				writeBytes(unit.buildingStates);
				writeByte(unit.cityFocus);
				int productionKind;
				// -1 marks "no production", and the production fields follow only when a kind was
				// written.
				writeByte((productionKind = unit.production == null ? -1 : unit.production.kind));
				if (productionKind != -1) {
					writeByte(unit.production.get(4));
					writeShort(unit.production.totalTurns);
					writeByte(unit.production.turnsLeft);
				}
			} else if (unit.kind == 1) {
				// Only the animation and the loops left are saved from the animator. loadGame puts
				// them into animId and animLoop rather than into an animator.
				writeByte(unit.animator.getAnimation());
				writeByte(unit.animator.getLoopsLeft());
				writeByte(unit.state);
				writeByte(unit.nextState);
				writeByte(unit.queuedState);
				writeByte(unit.queuedSubState);
				writeByte(unit.subState);
				writeByte(unit.pendingSubState);
				writeShort(unit.destX);
				writeShort(unit.destY);
				writeShort(unit.startX);
				writeShort(unit.startY);
				writeShort(unit.pixelX);
				writeShort(unit.pixelY);
				writeByte(unit.direction);
				writeBit(unit.dirty);
				int buildTileId;
				// -1 marks "no build tile", and buildTurns follows only when there is a build tile.
				writeByte((buildTileId = unit.buildTile == null ? -1 : unit.buildTile.tileId));
				if (buildTileId != -1) {
					writeShort(unit.buildTile.buildTurns);
				}
			}
		}
		// The grid dimensions are one byte each and come before the cells. loadGame sizes the new
		// grid from them, so neither can exceed 255.
		writeByte(GameState.cellGrid.length);
		writeByte(GameState.cellGrid[0].length);
		// Cells are written one row after another, matching the nested loop in loadGame.
		for (int row = 0; row < GameState.cellGrid.length; row++) {
			for (int col = 0; col < GameState.cellGrid[row].length; col++) {
				Cell cell = GameState.cellGrid[row][col];
				writeByte(cell.templateId);
				writeByte(cell.terrain);
				writeBit(cell.revealed);
				writeBit(cell.marked);
				writeByte(cell.moveCost);
				writeByte(cell.tileId);
				writeByte(cell.layer);
				// The index into units is written as one byte, and the loader treats -1 as
				// empty. loadGame reads it unsigned, so indices up to 254 come back as valid
				// units.
				writeByte(GameState.units.indexOf(cell.owner, 0));
			}
		}
		// Links are written in a second pass over the same unit order, after the grid, so every
		// index already names a loaded unit when loadGame resolves it.
		for (int index = 0; index < GameState.units.size; index++) {
			Unit unit = (Unit) GameState.units.items[index];
			// The link is stored as a short index into units, with -1 meaning none.
			writeShort(unit.target == null ? -1 : GameState.units.indexOf(unit.target, 0));
			if (unit.kind == 1) {
				int orderCount;
				// The order count is one byte, and each step stores only the cell's x and y, both
				// read back as unsigned bytes.
				writeByte((orderCount = unit.orders.size));
				if (orderCount > 0) {
					for (int step = 0; step < orderCount; step++) {
						Cell cell = (Cell) unit.orders.items[step];
						writeByte(cell.x);
						writeByte(cell.y);
					}
				}
			} else if (unit.kind == 0) {
				writeShort(unit.partner == null ? -1 : GameState.units.indexOf(unit.partner, 0));
			}
		}
		new StringBuffer().append("RMS Size: ").append(GameState.bufPos);
		String storeName = storeNameFor(slot);
		byte[] data = GameState.buffer;
		// Only the first bufPos bytes are stored, not the whole, possibly grown, buffer.
		int len = GameState.bufPos;
		// The slot's store is opened or created, and the first record it enumerates is
		// overwritten. With no record, nextRecordId throws and the data is added as a new record
		// instead. Any exception from opening, adding or closing is caught, and the method returns
		// without reporting it.
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			try {
				store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, len);
			} catch (Throwable e) {
				store.addRecord(data, 0, len);
			}
			store.closeRecordStore();
			return;
		} catch (Throwable e) {
			return;
		}
	}

	static void resetState() {
		GameState.resetSession(false, true);
	}

	/**
	 * Keeps the low 8 bits of the value; the loader chooses whether to read it as signed or
	 * unsigned.
	 */
	private static void writeByte(int value) {
		alignByte();
		GameState.buffer[GameState.bufPos++] = (byte) value;
	}

	/**
	 * Reads a length short, then that many bytes. A length of 0 gives null, so an empty array and
	 * a null array both load as null.
	 */
	private static byte[] readByteArray() {
		int length;
		if ((length = readShort()) == 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		for (int index = 0; index < length; index++) {
			bytes[index] = readByte();
		}
		return bytes;
	}

	/**
	 * Entries 82 and 83 of settings survive the reset. The result is written back after the save
	 * stores are deleted.
	 */
	public static final void clearAllStores() {
		for (int index = 0; index < GameState.settings.length; index++) {
			if ((index != 82) && (index != 83)) {
				GameState.settings[index] = 0;
			}
		}
		// Only the stores for slots 0 to 2 are deleted; the slot 3 store "rst" stays.
		deleteStore("iplay");
		deleteStore("wt");
		deleteStore("qplay");
		// Setting 4 is set to 1 through GameController after the clear, and then the whole
		// settings table is saved to "CIV".
		GameController.setSetting(4, 1);
		saveCivTable();
	}

	public static void queueCommand(Unit enemy) {
		if (GameState.selectedUnit == null) {
			return;
		}
		// A unit that is neither idle nor moving takes the enemy through setOpponent and
		// queueConversion, and has dirty reset. An idle or moving unit goes straight to
		// beginAttack.
		if (!GameState.selectedUnit.isIdle() && !GameState.selectedUnit.isMoving()) {
			UnitList.add(GameState.pendingList, GameState.selectedUnit.orders);
			GameState.pendingList.clear();
			GameState.selectedUnit.setOpponent(enemy);
			GameState.selectedUnit.queueConversion();
			GameState.selectedUnit.dirty = false;
		} else {
			GameState.selectedUnit.beginAttack(enemy);
		}
	}

	/**
	 * Writes a length short, then one byte per element. null and empty both write length 0, which
	 * the array readers turn back into null.
	 */
	public static final void writeBytes(byte[] data) {
		if ((data == null) || (data.length == 0)) {
			writeShort(0);
		} else {
			writeShort(data.length);
			for (int index = 0; index < data.length; index++) {
				writeByte(data[index]);
			}
		}

	}

	/**
	 * Returns 0 to 255, for fields that must not come back negative.
	 */
	private static int readUnsignedByte() {
		alignByte();
		return GameState.buffer[GameState.bufPos++] & 0xFF;
	}

	public static final void redraw() {
		GameState.invalidate(GameState.paletteIndex);
	}

	/**
	 * Example: attack 10, strength 5, maxStrength 10, factor 4, defense 5 gives (10 + 10*5/10)*4/5
	 * = 12. Attacks by a non-city unit, or by a unit whose owner is not the current player, are
	 * halved first. The minimum of 1 is applied only when strength is positive.
	 */
	public static final int computeDamage(Unit attacker, Unit defender) {
		// Both sides use getAttackStrength, with true for the attacker and false for the defender.
		int attack = attacker.getAttackStrength(true);
		int defense = defender.getAttackStrength(false);
		int maxStrength = attacker.get(9);
		// A city uses field 9 for both strength and maximum, so the ratio is 1 and its attack
		// doubles before the factor: attack 10 becomes 10 + 10 = 20.
		int strength = attacker.isCity() ? maxStrength : attacker.get(8);
		// Halving rounds down, so an attack of 9 becomes 4.
		if ((GameState.playerCiv != attacker.get(0)) || !attacker.isCity()) {
			attack /= 2;
		}
		int factor;
		// The defender test comes first, so a city attacking a city also uses factor 7.
		if (defender.isCity()) {
			factor = 7;
		} else if (attacker.isCity()) {
			factor = 2;
		} else {
			factor = 4;
		}

		// maxStrength and defense are divisors, so both must be nonzero. The multiplications come
		// before each division, and every integer division rounds down.
		int damage = (attack + attack * strength / maxStrength) * factor / defense;
		// A terrain bonus on the attacker's own cell adds one point after the division.
		if (GridLogic.cellAt(attacker.x, attacker.y).hasTerrainBonus()) {
			damage++;
		}

		if (strength > 0) {
			damage = GameState.clampValue(damage, 1);
		}

		return damage;
	}

	static void updateScroll() {
		// The previous position is kept so the end of the method can tell whether this frame moved
		// the view.
		GameState.prevScrollX = GameState.scrollX;
		GameState.prevScrollY = GameState.scrollY;
		if (!Formatter.isExpired(1)) {
			// While timer 1 runs, each axis eases from its current value toward its target, using
			// timers[1] and a span of 1500.
			GameState.scrollX = GridLogic.interpolate(GameState.targetScrollX, GameState.scrollX, (int) GameState.timers[1], 1500, false);
			GameState.scrollY = GridLogic.interpolate(GameState.targetScrollY, GameState.scrollY, (int) GameState.timers[1], 1500, false);
		} else if (GameState.pendingScroll > -1) {
			if (GameState.scrollOrigin == -1) {
				// scrollOrigin keeps the x position from the first pending scroll and is not
				// changed again here until something else sets it back to -1.
				GameState.scrollOrigin = GameState.scrollX;
			}
			int deltaX = 0;
			int deltaY = 0;
			if (GameState.pendingScroll == 0) {
				deltaY = 15;
				GameState.edgeMarkerY = 35;
			} else if (GameState.pendingScroll == 3) {
				deltaY = -15;
				if (GameState.panelOffset > 0) {
					// With a panel open, the bottom marker moves up by the panel offset; an offset
					// of 40 puts it at 275.
					GameState.edgeMarkerY = 315 - GameState.panelOffset;
				} else if (Unit.infoPanelVisible) {
					GameState.edgeMarkerY = 272;
				} else {
					GameState.edgeMarkerY = 315;
				}

			} else if (GameState.pendingScroll == 1) {
				deltaX = 15;
				GameState.edgeMarkerX = 5;
			} else if (GameState.pendingScroll == 2) {
				deltaX = -15;
				GameState.edgeMarkerX = 235;
			}
			// Clearing the request makes it apply once, even if updateScroll runs again before new
			// input.
			GameState.pendingScroll = -1;

			GameState.scrollX -= deltaX;
			GameState.scrollY -= deltaY;
			GameState.pendingList.clear();
			TriggerRunner.refreshView();
			clampScroll();
		}

		// The eased position is clamped here; the edge-scroll branch has already clamped its own
		// result.
		if (!Formatter.isExpired(1)) {
			clampScroll();
		}

		// If a running scroll changed neither axis this frame, for example because clamping holds
		// it at the map edge, timer 1 is set to 0.
		if ((GameState.prevScrollX == GameState.scrollX) && (GameState.prevScrollY == GameState.scrollY) && !Formatter.isExpired(1)) {
			GameState.timers[1] = 0L;
		}

	}

	/**
	 * Signed read, for fields saved from values that can be negative, such as -1.
	 */
	private static byte readByte() {
		alignByte();
		return GameState.buffer[GameState.bufPos++];
	}

	/**
	 * Units in production count at a reduced rate. For example, power 40 with a production percent
	 * of 25 contributes 40*75/100 = 30.
	 */
	static final int countStrength(int owner, boolean includeCities, boolean includeRanged, boolean includeMelee,
			boolean includeSkirmishers, boolean includeSiege, boolean includeProduction) {
		// The first loop counts finished units. The second adds units in production at a share
		// that falls as their production percent rises.
		int total = 0;
		for (int index = 0; index < GameState.units.size; index++) {
			Unit unit = (Unit) GameState.units.items[index];
			// This loop tests none of the ranged, melee, skirmisher or siege flags. Any kind-1
			// unit of one of those types counts, and kind-0 units count only with includeCities.
			if ((unit.get(0) == owner)
					&& ((unit.kind == 0) && includeCities || (unit.kind == 1)
							&& (unit.isRanged() || unit.isMelee() || unit.isSkirmisher() || unit.isSiege()))) {
				total += unit.getPower();
			}
		}

		int productionTotal = 0;
		for (int index = 0; index < GameState.units.size; index++) {
			Unit city = (Unit) GameState.units.items[index];
			if (includeProduction && (city.kind == 0) && (city.get(0) == owner) && (city.production != null)) {
				Unit product = city.production;
				if ((product.kind == 1)
						&& ((product.isRanged() && includeRanged) || (product.isMelee() && includeMelee)
								|| (product.isSkirmisher() && includeSkirmishers) || (product.isSiege() && includeSiege))) {
					// Integer division rounds each unit's share down; power 7 at 50 percent adds
					// 3.
					productionTotal += product.getPower() * (100 - city.production.getProductionPercent()) / 100;
				}
			}
		}

		return total + productionTotal;
	}

	/**
	 * A null string is passed on to writeChars as a null array.
	 */
	public static final void writeString(String text) {
		GameState.writeChars(text != null ? text.toCharArray() : null);
	}

	/**
	 * Returns false only when the store has no data. With headerOnly it stops after the nine
	 * header bytes and leaves the rest of the state untouched.
	 */
	public static final boolean loadGame(int slot, boolean headerOnly) {
		resetCursor();
		GameState.buffer = null;
		if (((GameState.buffer = GameState.readStore(storeNameFor(slot))) == null) || (GameState.buffer.length == 0)) {
			return false;
		}
		GameState.playerCiv = readUnsignedByte();
		GameState.playerCount = readUnsignedByte();
		GameState.turnsPlayed = readUnsignedByte();
		// difficulty and era are read signed, so a saved -1 returns as -1; the other header bytes
		// return as 0 to 255.
		GameState.difficulty = readByte();
		GameState.mapType = readUnsignedByte();
		GameState.era = readByte();
		GameState.mapSize = readUnsignedByte();
		GameState.gameSpeed = readUnsignedByte();
		GameState.scenario = readUnsignedByte();
		if (headerOnly) {
			return true;
		}
		GameState.soundOn = readBit();
		GameState.musicOn = readBit();
		GameState.vibrationOn = readBit();
		GameState.hintsOn = readBit();
		GameState.autoEndTurn = readBit();
		GameState.showGrid = readBit();
		GameState.fastAnimations = readBit();
		GameState.confirmMoves = readBit();
		GameState.tutorialDone = readBit();
		GameState.alertMode = readBit();
		GameState.autoSave = readBit();
		GameState.unlocked = readBoolArray();
		GameState.ownedFlags[0] = readBoolArray();
		GameState.ownedFlags[1] = readBoolArray();
		GameState.revealedRegions = readBoolArray();
		if (slot != 3) {
			// This test mirrors the slot-3 test in saveGame. Each value is four bytes, lowest
			// first, after a single alignment, and a length of 0 leaves palettes[8] null.
			int length;
			int[] values;
			if ((length = readShort()) == 0) {
				values = null;
			} else {
				values = new int[length];
				for (int index = 0; index < length; index++) {
					alignByte();
					values[index] = GameState.buffer[GameState.bufPos++] & 0xFF
							| (GameState.buffer[GameState.bufPos++] & 0xFF) << 8
							| (GameState.buffer[GameState.bufPos++] & 0xFF) << 16
							| (GameState.buffer[GameState.bufPos++] & 0xFF) << 24;
				}
			}
			GameState.palettes[8] = values;
		}
		// Each short is cast back, so values saved as negative, such as -1 written as FF FF,
		// return as -1.
		GameState.scrollX = (short) readShort();
		GameState.scrollY = (short) readShort();
		GameState.researchTech = (short) readShort();
		GameState.gold = (short) readShort();
		GameState.pendingTimer = (short) readShort();
		GameState.taxRate = (short) readShort();
		GameState.researchRate = (short) readShort();
		GameState.luxuryRate = (short) readShort();
		GameState.kills = (short) readShort();
		GameState.year = (short) readShort();
		GameState.turnLimit = (short) readShort();
		GameState.mode = readByte();
		GameState.stateMatrix = readByteMatrix();
		GameState.anarchyTurns = readByte();
		GameState.eraValue = readByte();
		GameState.timerCount = (short) readShort();
		GameState.warCount = readByte();
		GameState.allianceCount = readByte();
		GameState.lastEvent = readByte();
		GameState.timerState = readByte();
		GameState.eventTimer = readByte();
		GameState.timerTarget = (short) readShort();
		GameState.advancesOwned = readByteArray();
		GameState.populationLost = readShortArray();
		GameState.flagBits = readByteArray();
		GameState.levelBytes = readByteMatrix();
		GameState.questState = readByte();
		GameState.questTarget = (short) readShort();
		GameState.questStep = readByte();
		GameState.tutorialStep = readByte();
		GameState.triggerData = readShortMatrix();
		if (GameState.gameMode != 1) {
			GameState.aiPlans = readShortMatrix();
		}
		GameState.objectiveGrid = readShortMatrix();
		GameState.historyIndex = readByte();
		GameState.scriptState = readByteMatrix();
		GameState.borderVersion = readByte();
		GameState.wonderOwners = readByteArray();
		GameState.wonderProgress = readByteArray();
		GameState.wonderCities = readByteArray();
		GameState.victorCiv = readByte();
		GameState.victoryStage = readByte();
		GameState.unitsLost = readShortMatrix();
		// saveGame always writes this bit as true.
		GameState.savedOnce = readBit();
		if (GameState.gameMode == 1) {
			GameState.campaignLevel = readByte();
			GameState.campaignScore = (short) readShort();
			GameState.campaignUnlocks = readByteArray();
			GameState.campaignRewards = readByteArray();
			GameState.campaignMedals = readByteArray();
			GameState.campaignTimes = readShortArray();
			GameState.campaignStars = readByteArray();
			int count;
			String[] names;
			if ((count = readShort()) == 0) {
				names = null;
			} else {
				names = new String[count];
				for (int index = 0; index < count; index++) {
					names[index] = readString();
				}
			}
			GameState.campaignNames = names;
			GameState.campaignSeen = readBoolMatrix();
			GameState.campaignDone = readBoolMatrix();
			GameState.campaignFlags = readBoolArray();
			GameState.campaignStarted = readBit();
			GameState.campaignWon = readBit();
			// countEntries(32) must give the same count it gave when the game was saved, or every
			// bit that follows shifts.
			for (int entry = 0; entry < GameState.countEntries(32); entry++) {
				GameState.setVisible(32, entry, readBit());
			}

			// The assignment stores the flag and also decides whether a string follows. The text
			// goes to setText rather than back into hintBuffer.
			if (GameState.hintShown = readBit()) {
				GameState.setText(27, 2, readString());
			}
		}
		// Units are cleared and rebuilt in the saved order, so the saved indices point to the same
		// units.
		GameState.units.clear();
		int unitCount = readShort();
		for (int index = 0; index < unitCount; index++) {
			int spriteId = readUnsignedByte();
			int unitX = readUnsignedByte();
			int unitY = readUnsignedByte();
			int unitKind = readUnsignedByte();
			Unit unit = new Unit(spriteId, unitX, unitY, unitKind);
			unit.stats = readShortArray();
			unit.hp = readByte();
			unit.mp = readByte();
			unit.stamina = readByte();
			unit.facing = readByte();
			unit.roadTurns = readByte();
			unit.level = readByte();
			unit.extra = readUnsignedByte();
			unit.doneMoving = readBit();
			unit.doneAttacking = readBit();
			unit.promoted = readBit();
			unit.upgraded = readBit();
			unit.visible = readBit();
			// initialize runs before experience, upkeep and the kind-specific fields are
			// restored, so it only sees the fields read above it.
			unit.initialize(false);
			unit.experience = readShort();
			unit.upkeep = readShort();
			unit.autoMode = readBit();
			// Each loaded unit's owner goes to addCiv. Owner 4 is added after the unit loop and
			// again at the end, whatever units exist.
			TriggerRunner.addCiv(unit.get(0));
			if (unit.kind == 0) {
				unit.setCapital(unit.isCapital()); // the city's name label
				unit.stock = readUnsignedByte();
				unit.unitStates = readByteArray();
				unit.buildingStates = readByteArray();
				unit.cityFocus = readByte();
				byte productionKind;
				if ((productionKind = readByte()) != -1) {
					// The production is created only when the saved kind is not -1. Its extra fields
					// are read only in that case, which mirrors the writer.
					unit.production = GridLogic.findTemplate(productionKind, 4, readByte(), true);
					unit.production.totalTurns = (short) readShort();
					unit.production.turnsLeft = readByte();
				}
			} else if (unit.kind == 1) {
				unit.animId = readByte();
				unit.animLoop = readByte();
				unit.state = readByte();
				unit.nextState = readByte();
				unit.queuedState = readByte();
				unit.queuedSubState = readByte();
				unit.subState = readByte();
				unit.pendingSubState = readByte();
				unit.destX = readShort();
				unit.destY = readShort();
				unit.startX = readShort();
				unit.startY = readShort();
				unit.pixelX = (short) readShort();
				unit.pixelY = (short) readShort();
				unit.direction = readByte();
				unit.dirty = readBit();
				byte buildTileId;
				if ((buildTileId = readByte()) != -1) {
					// The build tile is recreated from its tile id and then given its saved turn
					// count.
					unit.buildTile = GameState.createTile(buildTileId);
					unit.buildTile.buildTurns = (short) readShort();
				}
			}
			GameState.units.add(unit);
		}
		TriggerRunner.addCiv(4);
		// width and height size the new grid, and they also bound the grid loops in destroyCity
		// and collectOwnedCells.
		GameState.width = readUnsignedByte();
		GameState.height = readUnsignedByte();
		GameState.cellGrid = new Cell[GameState.width][GameState.height];
		for (int row = 0; row < GameState.cellGrid.length; row++) {
			for (int col = 0; col < GameState.cellGrid[row].length; col++) {
				Cell cell = GameState.createTile(readByte());
				cell.terrain = readByte();
				cell.revealed = readBit();
				cell.marked = readBit();
				cell.moveCost = readByte();
				cell.tileId = readByte();
				cell.layer = readByte();
				// Coordinates come from the grid position, not from the stream, so each cell
				// matches its place in cellGrid[x][y].
				cell.x = row;
				cell.y = col;
				int ownerIndex;
				// The owner index is an unsigned byte, and 255 (-1 written) leaves the cell
				// without an owner.
				if ((ownerIndex = readUnsignedByte()) != 0xFF) {
					cell.owner = (Unit) GameState.units.items[ownerIndex];
				}
				GameState.cellGrid[row][col] = cell;
			}
		}

		// This second pass can look up units by index because all units are already in units.
		for (int index = 0; index < GameState.units.size; index++) {
			Unit unit = (Unit) GameState.units.items[index];
			short linkIndex;
			// A saved -1 reads as 65535, and the short cast turns it back into -1. Any other value
			// indexes units directly.
			if ((linkIndex = (short) readShort()) != -1) {
				unit.target = (Unit) GameState.units.items[linkIndex];
			}
			if (unit.kind == 1) {
				int pathLength;
				// Each step is looked up with cellAt, so the grid must already be loaded; that is
				// why this pass comes after it.
				if ((pathLength = readUnsignedByte()) > 0) {
					for (int step = 0; step < pathLength; step++) {
						unit.orders.add(GridLogic.cellAt(readUnsignedByte(), readUnsignedByte()));
					}

				}
			} else if ((unit.kind == 0) && ((linkIndex = (short) readShort()) != -1)) {
				Unit linked = unit.partner = (Unit) GameState.units.items[linkIndex];
				linked.partner = unit;
			}
		}

		TriggerRunner.addCiv(4);
		return true;
	}

	/**
	 * Stops at the first unit of that owner for which isCity is true; an owner with no units gives
	 * false.
	 */
	public static final boolean hasCity(int owner) {
		for (int index = 0; index < GameState.units.size; index++) {
			Unit unit = (Unit) GameState.units.items[index];
			if ((unit.get(0) == owner) && unit.isCity()) {
				return true;
			}
		}

		return false;
	}

	public static final void deleteStore(String name) {
		try {
			// readStore only checks that the store exists, so deleteRecordStore is called only for
			// a name that has data. Any exception is dropped.
			if (GameState.readStore(name) != null) {
				RecordStore.deleteRecordStore(name);
			}
		} catch (Throwable throwable) {
			return;
		}
	}

	/**
	 * Reads a row count, then each row as a bit array. A count of 0 gives null, and a row of
	 * length 0 comes back as a null row.
	 */
	private static boolean[][] readBoolMatrix() {
		int size;
		if ((size = readShort()) == 0) {
			return null;
		}
		boolean[][] rows = new boolean[size][];
		for (int index = 0; index < size; index++) {
			rows[index] = readBoolArray();
		}

		return rows;
	}

	/**
	 * Reads a length, then one 16-bit code per character. A length of 0 yields null, so an empty
	 * string and a null string both load as null.
	 */
	private static String readString() {
		short[] codes;
		int size;
		if ((size = readShort()) == 0) {
			codes = null;
		} else {
			codes = new short[size];
			for (int index = 0; index < size; index++) {
				codes[index] = (short) readShort();
			}

		}
		if (codes == null) {
			return null;
		}
		char[] chars = new char[codes.length];
		for (int index = 0; index < codes.length; index++) {
			chars[index] = (char) codes[index];
		}
		return new String(chars);
	}

	static boolean isFlagged(boolean[][] flags, Cell cell) {
		// Flag grids are indexed by x first, then y, the same order as cellGrid.
		return flags[cell.x][cell.y];
	}

	public static final void launchProjectile(int fromX, int fromY, int toX, int toY, int durationMs, Sprite sprite, int kind) {
		GameState.startProjectile(fromX, fromY, toX, toY, durationMs, sprite, kind, -1);
	}

	/**
	 * Writes the low 16 bits, low byte first. Values outside -32768 to 65535 lose their upper
	 * bits.
	 */
	public static final void writeShort(int value) {
		alignByte();
		GameState.buffer[GameState.bufPos++] = (byte) value;
		GameState.buffer[GameState.bufPos++] = (byte) (value >> 8);
	}

	static boolean isScrollPending() {
		if (GameState.pendingScroll > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Rounds a quotient up for positive operands: 7 and 2 give 3 + 1 = 4, while 6 and 2 give 3.
	 */
	public static final int ceilDiv(int dividend, int divisor) {
		return dividend / divisor + (dividend % divisor == 0 ? 0 : 1);
	}

	/**
	 * layout == -1 means nothing is marked, so there is nothing to release.
	 */
	private static void releaseMark(int layout, int item) {
		if (layout == -1) {
			return;
		}
		// The release undoes markItem. A flagged item has its flag cleared, an item with a
		// selection depth of 0 or more has the depth lowered, and any other steps its frame back.
		// The edited item is then stored and its marker updated.
		GameState.loadItem(layout, item);
		if (GameState.itemFlag != -1) {
			GameState.setFlag(layout, item, false);
		} else if (GameState.selectionDepth >= 0) {
			GameState.selectionDepth--;
			GameState.refreshSelectionDepth(layout);
		} else {
			GameState.itemFrame--;
		}
		GameState.storeEditedItem(layout, item);
		GameState.updateMarker(layout, item);
	}

	/**
	 * Each group owns ten ids starting at 191 + group * 10. Group 2 checks 211 to 220 and returns
	 * the first that no unit holds in field 7, or 0 when all ten are taken.
	 */
	public static int findFreeNameId(int group) {
		int base = 191 + group * 10;
		for (int offset = 0; offset < 10; offset++) {
			int candidate = base + offset;
			boolean free = true;
			for (int index = 0; index < GameState.units.size; index++) {
				Unit unit = (Unit) GameState.units.items[index];
				if (unit.get(7) != candidate) {
					continue;
				}
				free = false;
				break;
			}

			if (free) {
				return base + offset;
			}
		}

		return 0;
	}

	/**
	 * The previous owner id is captured before the links are cleared, because the capital is
	 * chosen again for that owner afterwards.
	 */
	public static void captureCity(Unit city, Unit captor) {
		int previousOwner = city.getOwner();
		city.previousId = previousOwner;
		clearUnitLinks(city);
		city.set(0, captor.getOwner());
		// The captured city keeps half its maximum strength, shifted right by one, so a maximum of
		// 9 gives 4.
		city.set(8, city.get(9) >> 1);
		// claimTileAt runs only when the player now owns the city.
		if (TriggerRunner.isOwnedByPlayer(city)) {
			GridLogic.claimTileAt(city.x, city.y, city.cellRef());
		}
		// A captured capital loses that status, and the old owner's capital is chosen again from
		// its remaining kind-0 units. This city is no longer among them, because its owner was
		// changed above.
		if (city.isCapital()) {
			city.setCapital(false);
			chooseCapital(previousOwner);
		}
		// If this is now the captor's only city, it becomes the captor's capital.
		if (GridLogic.countCities(city.getOwner()) == 1) {
			city.setCapital(true);
		}
		city.setState(0);
		GameState.raiseEvent(10, false);
		Formatter.rebuildPendingCounts();
		GameLogic.highlightReachable(city.x, city.y, 2);
	}

	public static final void restoreColors() {
		// Copies exactly activePalette.length entries, so the stored palette must be at least that
		// long.
		System.arraycopy(GameState.palettes[GameState.paletteIndex], 0, GameState.activePalette, 0, GameState.activePalette.length);
	}

	public static final void redrawAll() {
		GameState.redrawAll();
	}

	static final int signum(int value) {
		// Returns -1, 0 or 1.
		return value != 0 ? value > 0 ? 1 : -1 : 0;
	}

	public static final void alignByte() {
		// A partly used byte is finished: its remaining bits are skipped and the cursor moves to
		// the next byte. Every whole-byte read and write calls this first.
		if (GameState.bitPos != 0) {
			GameState.bitPos = 0;
			GameState.bufPos++;
		}
		// The buffer doubles before it is full, so a game with many units still fits.
		if (GameState.bufPos + 2 >= GameState.buffer.length) {
			// With the starting 15000 bytes, reaching bufPos 14998 grows the buffer to 30000. This
			// also happens while reading, so a short at the very end stays in range.
			byte[] grown = new byte[GameState.buffer.length * 2];
			System.arraycopy(GameState.buffer, 0, grown, 0, GameState.buffer.length);
			GameState.buffer = grown;
		}
	}

	private static void resetCursor() {
		GameState.bufPos = 0;
		GameState.bitPos = 0;
	}

	public static boolean isSameOwner(Unit first, Unit second) {
		// Either side null gives false; otherwise the owner fields, field 0, are compared.
		if ((first == null) || (second == null)) {
			return false;
		}
		if (first.get(0) == second.get(0)) {
			return true;
		}
		return false;
	}

	public static final void writeBit(boolean value) {
		// Only the bit at bitPos in the current byte is set or cleared, so the earlier bits in
		// that byte are kept.
		if (value) {
			GameState.buffer[GameState.bufPos] |= 1 << GameState.bitPos;
		} else {
			GameState.buffer[GameState.bufPos] &= ~(1 << GameState.bitPos);
		}
		// After the eighth bit the cursor moves to the next byte and alignByte runs, growing the
		// buffer if needed. Because bitPos is already 0, it doesn't skip another byte.
		if (++GameState.bitPos == 8) {
			GameState.bitPos = 0;
			GameState.bufPos++;
			alignByte();
		}
	}

	public static boolean isScrollSettled() {
		// The view counts as settled once timer 1 has expired, or while it runs if both axes
		// already equal the target.
		if (!Formatter.isExpired(1) && ((GameState.targetScrollX != GameState.scrollX) || (GameState.targetScrollY != GameState.scrollY))) {
			return false;
		}
		return true;
	}

	/**
	 * Clears every cell that references the city before marking its own cell empty and revealed.
	 */
	public static void destroyCity(Unit city) {
		// Every cell that references the city loses its owner link before the unit is destroyed,
		// so no cell keeps pointing at it.
		for (int row = 0; row < GameState.width; row++) {
			for (int col = 0; col < GameState.height; col++) {
				Cell cell;
				if ((cell = GridLogic.cellAt(row, col)).owner == city) {
					cell.owner = null;
				}
			}

		}
		GridLogic.removeImprovement(GridLogic.cellAt(city.x, city.y));
		GridLogic.cellAt(city.x, city.y).state = -1;
		GridLogic.cellAt(city.x, city.y).revealed = true;
		// hp and mp are zeroed before clearUnitLinks and destroyUnit run.
		city.hp = 0;
		city.mp = 0;
		clearUnitLinks(city);
		TriggerRunner.destroyUnit(city, false);
		GameState.raiseEvent(10, false);
		Formatter.rebuildPendingCounts();
		// The capital check runs after destroyUnit. chooseCapital then picks among the owner's
		// kind-0 units still in GameState.units.
		if (city.isCapital()) {
			chooseCapital(city.getOwner());
		}
		GameState.mapChanged = true;
		Formatter.setDirty(true);
	}

	public static final void markItem(int layout, int item, boolean mark) {
		if (mark) {
			// At most one item stays marked: a second mark first releases the previous one, and
			// the count goes back down to 1.
			if (++GameState.markCount >= 2) {
				releaseMark(GameState.markedLayout, GameState.markedItem);
				GameState.markCount--;
			}
			GameState.markedLayout = layout;
			GameState.markedItem = item;
			GameState.loadItem(layout, item);
			if (GameState.itemFlag != -1) {
				GameState.setFlag(layout, item, true);
			} else if (GameState.selectionDepth >= 0) {
				GameState.selectionDepth++;
				GameState.refreshSelectionDepth(layout);
			} else {
				GameState.itemFrame++;
			}
			GameState.storeEditedItem(layout, item);
			GameState.updateMarker(layout, item);

			GameState.lastMarkedLayout = layout;
			GameState.lastMarkedItem = item;
		} else {
			// A layout or item of -1 means the one currently marked.
			if (layout == -1) {
				layout = GameState.markedLayout;
			}
			if (item == -1) {
				item = GameState.markedItem;
			}
			GameState.markCount--;
			releaseMark(layout, item);
		}
	}

	static void clampScroll() {
		// Each axis goes through three bounds in turn, so where they conflict the last call wins:
		// the bound at 0 for scrollX and the bound at -34 for scrollY.
		GameState.scrollX = GameState.clampValue(GameState.scrollX, GameState.mapLeft * GameState.tileW);
		GameState.scrollX = GameState.capValue(GameState.scrollX, GameState.mapRight * GameState.tileW - 240 - GameState.tileW / 2);
		GameState.scrollX = GameState.clampValue(GameState.scrollX, 0);
		GameState.scrollY = GameState.clampValue(GameState.scrollY, GameState.mapTop * GameState.rowHeight - 34);
		GameState.scrollY = GameState.capValue(GameState.scrollY, GameState.mapBottom * GameState.rowHeight - GameState.viewBottom);
		GameState.scrollY = GameState.clampValue(GameState.scrollY, -34);
	}

	static final int collectOwnedCells(int owner) {
		// The shared candidateCells list is cleared and refilled, so each call replaces the
		// previous result. The cells stay in the list for the caller, and only their count is
		// returned.
		GameState.candidateCells.clear();
		for (int row = 0; row < GameState.width; row++) {
			for (int col = 0; col < GameState.height; col++) {
				Cell cell;
				if ((cell = GameState.cellGrid[row][col]).getOwnerId() == owner) {
					GameState.candidateCells.add(cell);
				}
			}

		}
		return GameState.candidateCells.size;
	}

	static void markCell(Cell cell, boolean[][] flags) {
		flags[cell.x][cell.y] = true;
	}

	public static final void saveCivTable() {
		// The whole settings array goes to the record named "CIV"; saveSysTable stores
		// firstRunFlags under "SYS" in the same way.
		GameState.saveStore("CIV", GameState.settings);
	}

	public static final void saveSysTable() {
		GameState.saveStore("SYS", GameState.firstRunFlags);
	}

	private static byte[][] readByteMatrix() {
		int size;
		if ((size = readShort()) == 0) {
			// A row count of 0 gives null, and each row is read as a byte array, so an empty row
			// loads as null.
			return null;
		}
		byte[][] rows = new byte[size][];
		for (int index = 0; index < size; index++) {
			rows[index] = readByteArray();
		}

		return rows;
	}

	// Marks the owner's kind-0 unit with the highest combined stats as capital.
	private static void chooseCapital(int owner) {
		Unit best = null;
		int bestValue = 0;
		for (int index = 0; index < GameState.units.size; index++) {
			Unit unit;
			if (((unit = (Unit) GameState.units.items[index]).kind == 0) && (unit.get(0) == owner)) {
				int value;
				// Sums fields 1, 14, 23 and 27. Because bestValue starts at 0, a city whose sum is
				// 0 or less is never chosen, and on a tie the first city found is kept.
				if ((value = unit.get(1) + unit.get(14) + unit.get(23) + unit.get(27)) > bestValue) {
					best = unit;
					bestValue = value;
				}
			}
		}
		if (best != null) {
			best.setCapital(true);
		}
	}

	static boolean isValidTerrain(int layer) {
		// Values whose low bits are 0, 2 or 8 are rejected; every other value passes.
		if ((GameLogic.getLowBits(layer) == 0) || (GameLogic.getLowBits(layer) == 2) || (GameLogic.getLowBits(layer) == 8)) {
			return false;
		}
		return true;
	}

	/**
	 * A length of 0 gives null; each value is a short cast back to keep its sign.
	 */
	private static short[] readShortArray() {
		int size;
		if ((size = readShort()) == 0) {
			return null;
		}
		short[] values = new short[size];
		for (int index = 0; index < size; index++) {
			values[index] = (short) readShort();
		}
		return values;
	}

	public static void orderApproachAttack(Unit enemy) {
		// Unlike queueCommand, this assumes selectedUnit is set and doesn't check it for null.
		UnitList.add(GameState.pendingList, GameState.selectedUnit.orders);
		GameState.pendingList.clear();
		GameState.selectedUnit.setOpponent(enemy);
		GameState.selectedUnit.approachAndAttack();
		GameState.selectedUnit.dirty = false;
	}

	public static final String storeNameFor(int slot) {
		// Slots 0 to 3 map to fixed store names; any other slot gives null.
		switch (slot) {
		case 0:
			return "iplay";
		case 1:
			return "wt";
		case 2:
			return "qplay";
		case 3:
			return "rst";
		default:
			return null;
		}
	}

	private static boolean readBit() {
		// Unlike the other readers, readBit doesn't align first, so consecutive bits share a byte.
		// The next whole-byte read aligns past any partly read byte.
		boolean value = (GameState.buffer[GameState.bufPos] & 1 << GameState.bitPos) != 0;
		if (++GameState.bitPos == 8) {
			GameState.bitPos = 0;
			GameState.bufPos++;
		}

		return value;
	}

	static void centerOnUnit(Unit unit, boolean ease) {
		GameState.scrollToCell(unit.x, unit.y, 120, 160, ease, true, true);
	}

	public static final short[] fillSpriteData(int layout, int item, short[] quad, int offsetX, int offsetY) {
		short[] result = quad;
		// A caller-supplied array is filled and returned, so it can be reused across calls;
		// without one, a new four-element array is made.
		if (result == null) {
			result = new short[4];
		}
		GameState.loadItem(layout, item);
		int height = 0;
		int width = 0;
		// Kind 1 takes its size from the item itself, and kind 12 from its sprite frame. Any other
		// kind gives width and height of 0 at the item position.
		if (GameState.itemKind == 1) {
			height = GameState.itemHeight;
			width = GameState.itemWidth;
		} else if (GameState.itemKind == 12) {
			// While this cell is the one currently marked, the frame is stepped back by one to
			// undo the increment made by markItem.
			int frame = GameState.itemFrame;
			if ((GameState.markActive) && (GameState.selectionDepth < 0) && !GameState.markHidden && (GameState.markedLayout == layout)
					&& (GameState.markedItem == item)) {
				frame--;
			}
			// A frame of -1 gives an all-zero rectangle.
			if (frame == -1) {
				result[0] = 0;
				result[1] = 0;
				result[2] = 0;
				result[3] = 0;
				return result;
			}
			// When the frame has a collision rectangle, the first one sets both the size and the
			// position offset; otherwise the frame's own offset and size are used.
			if (GameState.sprites[GameState.itemSheet].getCollisionCount(frame) > 0) {
				GameState.sprites[GameState.itemSheet].getCollisionRect(frame, 0, GameState.rectBuffer, 0);
				width = GameState.rectBuffer[2];
				height = GameState.rectBuffer[3];
				GameState.itemX += GameState.rectBuffer[0];
				GameState.itemY += GameState.rectBuffer[1];
			} else {
				GameState.itemX += GameState.sprites[GameState.itemSheet].getOffsetX(frame);
				GameState.itemY += GameState.sprites[GameState.itemSheet].getOffsetY(frame);
				height = GameState.sprites[GameState.itemSheet].getHeight(frame);
				width = GameState.sprites[GameState.itemSheet].getWidth(frame);
			}
		}
		// Layout 18, item 1 gets 20 extra pixels of height.
		if ((layout == 18) && (item == 1)) {
			setQuad(result, 0, GameState.itemX + offsetX, GameState.itemY + offsetY, width, height + 20);
		} else {
			setQuad(result, 0, GameState.itemX + offsetX, GameState.itemY + offsetY, width, height);
		}
		return result;
	}

	private static boolean[] readBoolArray() {
		// A length of 0 gives null; otherwise one packed bit is read per element.
		int size;
		if ((size = readShort()) == 0) {
			return null;
		}
		boolean[] values = new boolean[size];
		for (int index = 0; index < size; index++) {
			values[index] = readBit();
		}

		return values;
	}

	private static void setQuad(short[] quad, int offset, int x, int y, int width, int height) {
		// The quad holds x, y, width and height in that order, each narrowed to short.
		quad[0] = (short) x;
		quad[1] = (short) y;
		quad[2] = (short) width;
		quad[3] = (short) height;
	}

	private static short[][] readShortMatrix() {
		int size;
		if ((size = readShort()) == 0) {
			return null;
		}
		short[][] rows = new short[size][];
		for (int index = 0; index < size; index++) {
			rows[index] = readShortArray();
		}

		return rows;
	}

	/**
	 * True while tip id has not been shown yet; the first call marks it shown in settings[64 + id] and
	 * saves record "CIV", so a tip shows once until all data is reset.
	 */
	static boolean isTipNew(int id) {
		if (GameState.settings[64 + id] != 0) {
			return false;
		}
		GameState.settings[64 + id] = 1;
		saveCivTable();
		return true;
	}
}
