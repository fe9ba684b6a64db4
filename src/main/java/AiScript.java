/**
 * Runs small byte programs stored per script in GameState.scriptCode that test conditions and then
 * change diplomacy, production or unit orders. runScript finds an entry record, runs its numbered
 * command against shared GameState, and recurses into that record's success or failure entry. The
 * chain ends on an entry of -1, or it waits when a dialog command suspends it. Per-civ bit flags
 * and level bytes carry diplomatic state, and both the commands and declareWar read and write
 * them. The class also pages script text into a panel (showPagedText, then advanceTextPage, ended
 * by closePagedText), advances turns with contact checks and random spawns, ticks a research
 * timer, and keeps slot rows and text id lookups.
 */
public final class AiScript {

    /**
     * Restarts a script that command 16 in runScript left in state 2. The entry 0 passed here only
     * has to get past the -1 guard: for a suspended script, runScript replaces it with the entry
     * kept in scriptState slot 1.
     */
    static final void resumeIfSuspended(int scriptId) {
        if (GameState.scriptState[scriptId][0] == 2) {
            runScript(scriptId, 0);
        }
    }

    /**
     * Each civ has one bit word in flagBits. Bit 0 is set by declareWar and read by isAtPeace, and
     * bit 2 is set by declareWar and on first sight in advanceTurn. Setting a bit that is already
     * set changes nothing.
     */
    static final void setFlag(int civ, int bit) {
        GameState.flagBits[civ] |= 1 << bit;
    }

    private static void clearFlag(int civ, int bit) {
        GameState.flagBits[civ] &= ~(1 << bit);
    }

    /**
     * Commands 11 to 13 can set, clear or test any bit number a script supplies, so bits beyond
     * the ones named here may be in use.
     */
    static final boolean testFlag(int civ, int bit) {
        return (GameState.flagBits[civ] & 1 << bit) != 0;
    }

    static void refreshDisplay() {
        GameState.refreshGame(true);
    }

    /**
     * Runs one entry of script scriptId and then, by recursion, the entry it names next, so a
     * chain of n steps nests n calls. scriptState[id] holds the run state in slot 0, the current
     * entry in slot 1, and the success and failure targets in slots 2 and 3. An id or entry of -1
     * ends the chain. Any exception is caught and printed, which stops the chain; this covers an
     * unknown command and an entry id that no record has.
     */
    static final void runScript(int scriptId, int entry) {
        if (scriptId == -1 || entry == -1) {
            return;
        }

        try {
            // scriptIndex is shared. Nested runs started by commands 9, 10, 22, 23 and 42
            // overwrite it, which is why the check after the switch uses the scriptId parameter
            // instead.
            GameState.scriptIndex = scriptId;

            switch (GameState.scriptState[GameState.scriptIndex][0]) {
                // State 0 falls through into case 1, so a fresh script both becomes state 1 and
                // records the entry. A script already in state 1 only records the new entry.
                case 0:
                    GameState.scriptState[GameState.scriptIndex][0] = 1;
                case 1:
                    GameState.scriptState[GameState.scriptIndex][1] = (byte) entry;
                    break;
                // A waiting script goes back to state 1, and the entry passed in is replaced by
                // the stored one.
                case 2:
                    GameState.scriptState[GameState.scriptIndex][0] = 1;
                    entry = GameState.scriptState[GameState.scriptIndex][1];
            }

            byte[] code = GameState.scriptCode[GameState.scriptIndex];

            // Skip entries (length byte first, id byte second) until the wanted id
            int pos = 0;
            byte length = code[pos++];

            for (byte id = code[pos++]; id != entry; id = code[pos++]) {
                // length counts its own byte and the id byte, so skipping length - 2 lands on the
                // next record's length byte. Example: a record of length 9 at offset 0 has its id
                // at offset 1, pos is 2 here, and 2 + 7 = 9 is the next length byte. If no record
                // has the id, pos runs past the array and the exception handler ends the run.
                pos += length - 2;
                length = code[pos++];
            }

            // The command number is read as a big-endian 16-bit value. The short cast makes any
            // value with a high byte of 0x80 or more negative, and a negative value lands in the
            // default case.
            int command = (short) ((code[pos++] & 255) << 8 | code[pos++] & 255);
            // A record is laid out as length, id, two command bytes, argument count, the
            // arguments, then the success and failure entry ids. Nothing checks that length agrees
            // with this layout.
            int argCount = code[pos++];

            for (int k = 0; k < argCount; ++k) {
                // scriptArgs is a single shared buffer, so a nested run started by a command
                // overwrites it. The commands that start another script read no arguments after
                // doing so.
                GameState.scriptArgs[k] = code[pos++];
            }

            byte nextOnSuccess = code[pos++];
            byte nextOnFailure = code[pos];
            // The branch targets are kept in scriptState so they survive while a dialog opened by
            // command 16 has the run waiting.
            GameState.scriptState[GameState.scriptIndex][2] = nextOnSuccess;
            GameState.scriptState[GameState.scriptIndex][3] = nextOnFailure;
            // Commands that only act report true, so the chain follows nextOnSuccess. Test
            // commands report their condition.
            boolean result = false;

            commands:
            switch (command) {
                case 0:
                    result = testFlag(GameState.scriptCiv, 0);
                    break;
                case 1: {
                    // When argument 0 or argument 1 equals 1, the power of findStrongestCity's
                    // pick for the turn civ or the player civ is added. Argument 2 is a ratio in
                    // tenths.
                    boolean addTurnBest = GameState.scriptArgs[0] == 1;
                    boolean addLocalBest = GameState.scriptArgs[1] == 1;
                    byte ratio = GameState.scriptArgs[2];
                    int ownStrength = SaveStore.countStrength(GameState.scriptCiv, false, true, true, true, true, true);
                    int localStrength = SaveStore.countStrength(GameState.playerCiv, false, true, true, true, true, true);
                    Unit best;
                    if (addTurnBest && (best = SaveStore.findStrongestCity(GameState.turnCiv)) != null) {
                        ownStrength += best.getPower();
                    }

                    if (addLocalBest && (best = SaveStore.findStrongestCity(GameState.playerCiv)) != null) {
                        localStrength += best.getPower();
                    }

                    // Example: localStrength 40 and ratio 15 give 40 * 15 / 10 = 60, so
                    // ownStrength must be at least 61. Integer division truncates, and with a
                    // ratio of 0 any positive own strength passes.
                    result = ownStrength > localStrength * ratio / 10;
                    break;
                }
                case 2:
                    // Flag 1 is only set while warMode is on, but the command reports true either
                    // way.
                    if (GameState.warMode) {
                        setFlag(GameState.scriptCiv, 1);
                    }

                    result = true;
                    break;
                case 3:
                    clearFlag(GameState.scriptCiv, 1);
                    result = true;
                    break;
                case 4:
                    result = testFlag(GameState.scriptCiv, 1);
                    break;
                case 5:
                    result = GameState.alertMode;
                    break;
                case 6:
                    result = GameState.warMode;
                    break;
                case 7:
                    declareWarIfAtPeace(GameState.scriptCiv);
                    GameState.dirty = true;
                    result = true;
                    break;
                case 8: {
                    // Also writes 10 to level byte 0, as declareWar does, but clears flag 0, which
                    // isAtPeace reads. It then evicts units from both this civ's and the player's
                    // territory.
                    int civ = GameState.scriptCiv;
                    setLevelByte(civ, 0, 10);
                    clearFlag(civ, 0);
                    GameState.lastTarget = civ;
                    ++GameState.captureCount;
                    TriggerRunner.updateCityTargetFlags();
                    pushOutUnitsFromTerritory(civ);
                    pushOutUnitsFromTerritory(GameState.playerCiv);
                    GameState.dirty = true;
                    result = true;
                    break;
                }
                case 9:
                    // Commands 9, 10, 22, 23 and 42 start a fixed script at its first record,
                    // which is the id in byte 1 of its code (see getFirstEntryId). The nested
                    // chain runs to its end or suspension before this chain goes on. Commands 23
                    // and 42 start the same script 5.
                    runScript(10, GameState.scriptCode[10][1]);
                    result = true;
                    break;
                case 10:
                    runScript(9, GameState.scriptCode[9][1]);
                    result = true;
                    break;
                case 11:
                    // In commands 11 to 15, argument 0 chooses the flag bit or level byte index.
                    // Command 14 also takes the value from argument 1.
                    setFlag(GameState.scriptCiv, GameState.scriptArgs[0]);
                    result = true;
                    break;
                case 12:
                    clearFlag(GameState.scriptCiv, GameState.scriptArgs[0]);
                    result = true;
                    break;
                case 13:
                    result = testFlag(GameState.scriptCiv, GameState.scriptArgs[0]);
                    break;
                case 14:
                    setLevelByte(GameState.scriptCiv, GameState.scriptArgs[0], GameState.scriptArgs[1]);
                    result = true;
                    break;
                case 15:
                    result = GameState.levelBytes[GameState.scriptCiv][GameState.scriptArgs[0]] == 0;
                    break;
                case 16: {
                    // Argument 0 is an offset from dialog menu 22, the same menu advanceTurn opens
                    // on first contact. Setting state 2 makes the check after the switch return
                    // without following a branch, so the chain waits for resumeIfSuspended.
                    int menu = GameState.scriptArgs[0] + 22;
                    byte option = GameState.scriptArgs[1];
                    GameState.optionIndex = GameState.scriptIndex;
                    if (GameState.scriptIndex != -1) {
                        GameState.scriptState[GameState.scriptIndex][0] = 2;
                    }

                    GameLogic.openDiplomacyDialog(menu, option, GameState.scriptCiv);
                    result = true;
                    break;
                }
                case 17:
                    result = testFlag(GameState.scriptCiv, 2);
                    break;
                case 18:
                    GameState.focusOn(GameState.cursorCell.x, GameState.cursorCell.y, true);
                    result = true;
                    break;
                case 19:
                    // Command 19 adds rewardAmount to gold without any check. Command 20 charges
                    // getPrice of the same amount, and fails without touching gold when the price
                    // cannot be paid.
                    GameState.gold += GameState.rewardAmount;
                    GameState.refreshGame(true);
                    GameState.dirty = true;
                    result = true;
                    break;
                case 20: {
                    int price = GameState.getPrice(GameState.rewardAmount);
                    if (GameState.gold >= price) {
                        GameState.gold -= price;
                        GameState.refreshGame(true);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }
                case 21:
                    result = GameState.activeUnit.partner != null;
                    break;
                case 22:
                    runScript(4, GameState.scriptCode[4][1]);
                    result = true;
                    break;
                case 23:
                    runScript(5, GameState.scriptCode[5][1]);
                    result = true;
                    break;
                case 24: {
                    int cities = GridLogic.countCities(GameState.scriptCiv);
                    int combatUnits = GridLogic.countCombatUnits(GameState.scriptCiv);
                    // When isEvenSideState is true, at least three combat units are needed per city.
                    // Otherwise two are needed: for example, with 4 cities, 8 combat units are
                    // enough.
                    result = isEvenSideState(GameState.civType) ? combatUnits >= cities * 3 : combatUnits >= cities << 1;
                    break;
                }
                case 25: {
                    // Command 25 fails before scoring any city in either of two cases:
                    // ownedFlags[1][0] is set, or countRecruits for the script civ is positive.
                    if (GameState.ownedFlags[1][0]) {
                        result = false;
                        break;
                    }

                    if (GridLogic.countRecruits(GameState.scriptCiv, true) > 0) {
                        result = false;
                        break;
                    }

                    int score = 0;

                    for (int k = 0; k < GameState.units.size; ++k) {
                        Unit unit;
                        if ((unit = (Unit) GameState.units.items[k]).isCity()
                                && unit.get(0) == GameState.scriptCiv) {
                            // Example: stat 1 of 10 and stat 27 of 8 give a surplus of 2 and an
                            // excess of 1. On the low side that adds 2 * 2 + 10 = 14; otherwise it
                            // adds 2 * 5 + 10 = 20. A civ with no cities scores 0 and fails.
                            int surplus = unit.get(1) - unit.get(27);
                            int excess = unit.get(27) - 7;
                            // Stat 27 above 7 adds 10 per point, and below 7 it subtracts. The
                            // surplus of stat 1 over stat 27 is weighted 2 or 5 depending on
                            // isLowSideState. The result passes only if the total over all
                            // qualifying units is positive.
                            score += isLowSideState(GameState.civType) ? (surplus << 1) + excess * 10 : surplus * 5 + excess * 10;
                        }
                    }

                    result = score > 0;
                    break;
                }
                case 26: {
                    int civ = GameState.scriptCiv;
                    // Workers of the script civ, plus its cities producing type 1, are compared
                    // with a limit computed from the turn civ's land, and the two civs can differ.
                    int workers = 0;

                    for (int k = 0; k < GameState.units.size; ++k) {
                        Unit unit;
                        if ((unit = (Unit) GameState.units.items[k]).isWorker()
                                && unit.get(0) == civ) {
                            ++workers;
                        }
                    }

                    int total = workers + GridLogic.countCitiesProducing(civ, 1, false);
                    int turnCiv = GameState.turnCiv;
                    int ownedCells = SaveStore.collectOwnedCells(turnCiv);
                    // candidateCells is a shared scratch list. It is cleared and refilled with the
                    // turn civ's improved cells so that its size gives their count.
                    GameState.candidateCells.clear();

                    for (int row = 0; row < GameState.width; ++row) {
                        for (int col = 0; col < GameState.height; ++col) {
                            Cell cell;
                            if ((cell = GameState.cellGrid[row][col]).getOwnerId() == turnCiv && cell.hasImprovement()) {
                                GameState.candidateCells.add(cell);
                            }
                        }
                    }

                    int unimprovedCells = ownedCells - GameState.candidateCells.size;
                    // Example: 2 cities and 30 owned cells, 10 of them improved, give
                    // unimprovedCells 20 and amount (38 - 30) / 2 + 20 = 24. Adding half the
                    // divisor rounds to the nearest whole: (24 + 5) / 10 = 2, and on the low side
                    // (24 + 7) / 15 = 2. So command 26 passes only while total is at most 1.
                    int amount = (GridLogic.countCities(turnCiv) * 19 - ownedCells) / 2 + unimprovedCells;
                    int divisor;
                    int limit;
                    if (isLowSideState(GameState.civType)) {
                        divisor = 15;
                        limit = (amount + (divisor >> 1)) / divisor;
                    } else {
                        divisor = 10;
                        limit = (amount + (divisor >> 1)) / divisor;
                    }

                    result = total < limit;
                    break;
                }
                case 27:
                    GameState.activeUnit.setProductionByType(1, 0);
                    result = true;
                    break;
                case 28: {
                    Unit city;
                    if ((city = GameState.activeUnit).isUnitAvailable(1)) {
                        city.setProductionByType(1, 1);
                    }
                    result = true;
                    break;
                }
                case 29: {
                    Unit city = GameState.activeUnit;
                    // The side state decides which strategy runs first. The other one is only
                    // tried when the first finds nothing available.
                    if (isEvenSideState(GameState.civType)) {
                        result = tryApplyFirst(city);
                        if (!result) {
                            result = tryAssignBest(city);
                        }
                    } else {
                        result = tryAssignBest(city);
                        if (!result) {
                            result = tryApplyFirst(city);
                        }
                    }
                    break;
                }
                case 30:
                    result = false;
                    break;
                case 31:
                    result = true;
                    break;
                case 32: {
                    int rangedCount = GridLogic.countUnitsOfRole(GameState.scriptCiv, 1);
                    int meleeCount = GridLogic.countUnitsOfRole(GameState.scriptCiv, 2);
                    // Commands 32 to 34 require the count of kind 1 to exceed a multiple of
                    // another kind. The multiplier is smaller when isEvenSideState is true. For
                    // example, in command 33 it is ×4 rather than ×6.
                    result = isEvenSideState(GameState.civType) ? rangedCount > meleeCount << 1 : rangedCount > meleeCount << 2;
                    break;
                }
                case 33: {
                    int rangedCount = GridLogic.countUnitsOfRole(GameState.scriptCiv, 1);
                    int siegeCount = GridLogic.countUnitsOfRole(GameState.scriptCiv, 4);
                    // Example on the other side: 2 units of kind 4 require more than 12 of kind 1.
                    result = isEvenSideState(GameState.civType) ? rangedCount > siegeCount << 2 : rangedCount > siegeCount * 6;
                    break;
                }
                case 34: {
                    int rangedCount = GridLogic.countUnitsOfRole(GameState.scriptCiv, 1);
                    int skirmisherCount = GridLogic.countUnitsOfRole(GameState.scriptCiv, 3);
                    result = isEvenSideState(GameState.civType) ? rangedCount > skirmisherCount << 1 : rangedCount > skirmisherCount * 3;
                    break;
                }
                case 35: {
                    Unit city;
                    // Counts the automated units of the active city's owner. The command passes
                    // while getCivTotal for that owner is larger than this count.
                    int civTotal = GameState.getCivTotal((city = GameState.activeUnit).getOwner());
                    int civ = city.getOwner();
                    int commanded = 0;

                    for (int k = 0; k < GameState.units.size; ++k) {
                        Unit other;
                        if ((other = (Unit) GameState.units.items[k]).getOwner() == civ
                                && other.isAutomated()) {
                            ++commanded;
                        }
                    }

                    result = civTotal > commanded;
                    break;
                }
                case 36:
                    result = tryProduceRanged(GameState.activeUnit);
                    break;
                case 37: {
                    Unit city;
                    Unit best;
                    // Commands 37 to 40 ask findBestUnitToBuild for kinds 2, 4, 3 and 5
                    // respectively. Command 36 asks for kind 1 through tryProduceRanged.
                    if ((best = TriggerRunner.findBestUnitToBuild(city = GameState.activeUnit, 2)) != null) {
                        city.setProduction(best);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }
                case 38: {
                    Unit city;
                    Unit best;
                    if ((best = TriggerRunner.findBestUnitToBuild(city = GameState.activeUnit, 4)) != null) {
                        city.setProduction(best);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }
                case 39: {
                    Unit city;
                    Unit best;
                    if ((best = TriggerRunner.findBestUnitToBuild(city = GameState.activeUnit, 3)) != null) {
                        city.setProduction(best);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }
                case 40: {
                    Unit city;
                    Unit best;
                    if ((best = TriggerRunner.findBestUnitToBuild(city = GameState.activeUnit, 5)) != null) {
                        city.setProduction(best);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }
                case 41: {
                    Unit city = GameState.activeUnit;
                    Unit best = null;

                    // A city for which no kind from 1 to 6 yields a unit gets no production.
                    for (int kind = 1; kind < 7 && best == null; kind++) {
                        best = TriggerRunner.findBestUnitToBuild(city, kind);
                    }
                    // The fixed scan runs first so that the random retry below is entered only
                    // after some kind has yielded a unit. The random pick then decides which kind
                    // is actually produced.
                    if (best == null) {
                        result = false;
                        break;
                    }
                    do {
                        // This loop retries random kinds from 1 to 6 until one yields a unit;
                        // randomInt's upper bound is exclusive, so kind 7 is never tried.
                        best = TriggerRunner.findBestUnitToBuild(city, GameState.randomInt(1, 7));
                    } while (best == null);

                    city.setProduction(best);
                    result = true;
                    break;
                }
                case 42:
                    runScript(5, GameState.scriptCode[5][1]);
                    result = true;
                    break;
                case 43: {
                    // Each state 0 unit of the script civ that has no partner looks for a nearest
                    // unit, first with findNearestUnit's third argument 1 and then with 2. A found
                    // unit on the same cell joins it; one elsewhere is set moving only if canReach
                    // succeeds for its orders. If nothing is found, the unit's production is
                    // replaced by kind 1, unless it is already producing a ranged unit.
                    for (int k = 0; k < GameState.units.size; ++k) {
                        Unit unit;
                        if ((unit = (Unit) GameState.units.items[k]).get(0) == GameState.scriptCiv
                                && unit.state == 0
                                && unit.partner == null) {
                            Unit nearest;
                            if ((nearest = GameState.findNearestUnit(unit, GameState.scriptCiv, 1, Integer.MAX_VALUE)) == null) {
                                nearest = GameState.findNearestUnit(unit, GameState.scriptCiv, 2, Integer.MAX_VALUE);
                            }

                            if (nearest != null) {
                                if (nearest.y == unit.y && nearest.x == unit.x) {
                                    nearest.tryJoin(unit, false);
                                } else if (GridLogic.canReach(nearest.orders, nearest.x, nearest.y, unit.x, unit.y)) {
                                    nearest.startMoving();
                                }
                            } else if (unit.production == null || !unit.production.isRanged()) {
                                GameState.dropProduction(unit, true);
                                tryProduceRanged(unit);
                            }
                        }
                    }

                    result = true;
                    break;
                }
                case 44:
                    result = GameLogic.pickTarget(GameState.targetUnit, true, true);
                    break;
                case 45:
                    result = GameLogic.pickTarget(GameState.targetUnit, true, false);
                    break;
                case 46:
                    result = GameLogic.pickTarget(GameState.targetUnit, false, false);
                    break;
                case 47: {
                    Unit unit;
                    Cell cell;
                    // Command 47 needs the target's own cell to be marked and also to pass
                    // isPlacementValid.
                    result = (cell = GridLogic.cellAt((unit = GameState.targetUnit).x, unit.y)).marked
                            && GameLogic.isPlacementValid(unit, cell);
                    break;
                }
                case 48:
                    result = GameLogic.isOnValidPlacement(GameState.targetUnit);
                    break;
                case 49: {
                    Unit unit = GameState.targetUnit;
                    GameState.candidateCells.clear();

                    // Cells are visited with row bounded by width and col bounded by height, the
                    // same way as in command 26.
                    for (int row = 0; row < GameState.width; ++row) {
                        for (int col = 0; col < GameState.height; ++col) {
                            Cell cell;
                            if ((cell = GridLogic.cellAt(row, col)).marked) {
                                GameState.candidateCells.add(cell);
                            }
                        }
                    }

                    // Sort the marked cells by distance to the unit
                    boolean sorted = false;

                    // Example of this bubble sort: distances 5, 2, 3 become 2, 5, 3 and then 2, 3,
                    // 5 in the first pass, and a second pass with no swap ends the loop. Equal
                    // distances never swap, so ties keep scan order.
                    while (!sorted) {
                        sorted = true;

                        for (int k = 0; k < GameState.candidateCells.size - 1; ++k) {
                            Cell current = (Cell) GameState.candidateCells.items[k];
                            Cell next = (Cell) GameState.candidateCells.items[k + 1];
                            if (GridLogic.distanceBetween(unit, current) > GridLogic.distanceBetween(unit, next)) {
                                GameState.candidateCells.set(next, k);
                                GameState.candidateCells.set(current, k + 1);
                                sorted = false;
                            }
                        }
                    }

                    // The nearest marked cell that has a path and for which startMoving succeeds
                    // wins. The command reports true even when no cell does.
                    for (int k = 0; k < GameState.candidateCells.size; ++k) {
                        Cell cell;
                        if ((cell = (Cell) GameState.candidateCells.items[k]) != null
                                && GameState.findPath(unit.orders, unit.x, unit.y, cell.x, cell.y,
                                GameState.scriptCiv, 0, true, 79, true)
                                && unit.startMoving()) {
                            break;
                        }
                    }

                    result = true;
                    break;
                }
                case 50:
                    GameState.targetUnit.setStateIdle();
                    result = true;
                    break;
                case 51: {
                    Unit unit = GameState.targetUnit;
                    byte range = GameState.scriptArgs[0];
                    // Argument 1 of -1 turns off the power test, 1 asks for a stronger enemy, and
                    // any other value asks for a weaker one. Argument 2 is the ratio in tenths.
                    boolean compare = GameState.scriptArgs[1] != -1;
                    boolean stronger = GameState.scriptArgs[1] == 1;
                    byte ratio = GameState.scriptArgs[2];
                    result = false;

                    for (int k = 0; k < GameState.units.size; ++k) {
                        Unit other = (Unit) GameState.units.items[k];
                        if ((unit != null && other != null ? GameLogic.areEnemies(unit.getOwner(), other.getOwner()) : false)
                                && GameState.getDistance(unit, other) <= range) {
                            // Only the first enemy found within range decides the result. Example:
                            // unit power 20 and ratio 12 give 20 * 12 / 10 = 24, so stronger needs
                            // more than 24 and weaker needs less than 24. A null target never
                            // counts as an enemy, so the result stays false.
                            result = !compare ? true : (stronger ? other.getPower() > unit.getPower() * ratio / 10 : other.getPower() < unit.getPower() * ratio / 10);
                            break;
                        }
                    }
                    break;
                }
                // This case must stay directly above case 52 because it falls through. After
                // trying to move toward a match, it always goes on to the join with the city on the
                // unit's cell, and that step sets the result.
                case 65: {
                    Unit unit = GameState.targetUnit;
                    // Argument 0 of 0 passes true and then false as findNearestCity's last two
                    // arguments; any other value passes false and then true.
                    boolean requireNoCombatUnit = GameState.scriptArgs[0] == 0;
                    Unit city;
                    if ((city = GridLogic.findNearestCity(unit, GameState.turnCiv, true, requireNoCombatUnit, !requireNoCombatUnit)) != null
                            && GameState.findPath(unit.orders, unit.x, unit.y, city.x, city.y,
                            unit.getOwner(), 0, true, 63, true)) {
                        unit.startMoving();
                    }
                }
                // falls through
                case 52: {
                    Unit unit;
                    Unit city;
                    if ((city = GridLogic.cityAt((unit = GameState.targetUnit).x, unit.y)) == null) {
                        result = false;
                    } else {
                        // A partner already attached to the city is sent to a random position
                        // before the unit joins. Without a city on the unit's cell, command 52
                        // fails.
                        if (city.partner != null) {
                            GameLogic.pickRandomPosition(city.partner);
                        }

                        unit.tryJoin(city, false);
                        result = true;
                    }
                    break;
                }
                case 53:
                    GameState.targetUnit.setState(4);
                    result = true;
                    break;
                case 54:
                    result = GameState.targetUnit.get(0) == GameState.playerCiv;
                    break;
                case 55:
                    GameLogic.pickRandomPosition(GameState.targetUnit);
                    result = true;
                    break;
                case 56:
                    GameState.targetUnit.setState(5);
                    result = true;
                    break;
                case 57:
                    GameLogic.tryAttackTarget(GameState.targetUnit);
                    result = true;
                    break;
                case 58: {
                    Unit unit;
                    Unit city;
                    // Command 58 succeeds once a path to the nearest city of the player civ is
                    // found. The return value of startMoving is not checked.
                    if ((city = GridLogic.findNearestCity(unit = GameState.targetUnit, GameState.playerCiv, true, false, false))
                            != null
                            && GameState.findPath(unit.orders, unit.x, unit.y, city.x, city.y,
                            unit.getOwner(), 0, true, 63, true)) {
                        unit.startMoving();
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }
                case 59: {
                    Unit unit = GameState.targetUnit;
                    Cell cell = GridLogic.cellAt(unit.x, unit.y);
                    boolean acts;
                    // Units of civ 4 always act; others act only when randomInt(0, 3) returns 0.
                    // Pillaging also needs movement points, an improvement and an enemy cell
                    // owner, but the result only reports whether the unit acted.
                    if (acts = unit.getOwner() == 4 || GameState.randomInt(0, 3) == 0) {
                        if (unit.mp > 0
                                && cell.hasImprovement()
                                && GameLogic.areEnemies(unit.getOwner(), cell.getOwnerId())) {
                            unit.pillageTile();
                        }
                    }

                    result = acts;
                    break;
                }
                case 60: {
                    Unit unit;
                    (unit = GameState.targetUnit).acted = false;
                    unit.targetX = -1;
                    unit.targetY = -1;
                    result = true;
                    break;
                }
                case 61:
                    result = true;
                    break;
                case 62: {
                    Unit unit = GameState.targetUnit;
                    Cell cell = GridLogic.cellAt(unit.x, unit.y);
                    // getFirstUnit and getNextUnit walk the units on the cell. The loop stops at
                    // the first same-owner combat unit, or when getNextUnit returns null.
                    Unit other = cell.getFirstUnit();
                    Unit found;

                    while (true) {
                        if (other != null && SaveStore.isSameOwner(unit, other) && other.isCombatUnit()) {
                            found = other;
                            break;
                        }

                        if ((other = cell.getNextUnit()) == null) {
                            found = null;
                            break;
                        }
                    }

                    // With no such unit the command passes. Otherwise it passes while stat 8 is
                    // below half of stat 9: stat 9 of 10 gives a bound of 5, so stat 8 of 4 passes
                    // and 5 fails.
                    result = found == null ? true : found.get(8) < found.get(9) >> 1;
                    break;
                }
                case 63: {
                    Unit unit = GameState.targetUnit;
                    GameState.candidateCells.clear();

                    // candidateCells is reused here to hold units: the same-owner combat units
                    // that are neither air units nor cities.
                    for (int k = 0; k < GameState.units.size; ++k) {
                        Unit other;
                        if (SaveStore.isSameOwner(other = (Unit) GameState.units.items[k], unit)
                                && other.isCombatUnit() && !other.isAirUnit() && !other.isCity()) {
                            GameState.candidateCells.add(other);
                        }
                    }

                    int bestCost = Integer.MAX_VALUE;
                    Unit closest = null;

                    for (int k = 0; k < GameState.candidateCells.size; ++k) {
                        Unit candidate = (Unit) GameState.candidateCells.items[k];
                        int cost;
                        // Strict less-than keeps the first of equally cheap candidates. A cost of
                        // Integer.MAX_VALUE never qualifies, so closest stays null when every cost
                        // is that high.
                        if ((cost = GameState.findPathCost(unit, candidate)) < bestCost) {
                            bestCost = cost;
                            closest = candidate;
                        }
                    }

                    if (closest != null && GridLogic.canReach(closest.orders, closest.x, closest.y, unit.x, unit.y)) {
                        closest.startMoving();
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }
                case 64: {
                    Unit unit = GameState.targetUnit;
                    (new StringBuffer()).append("try send unit ").append(unit).append(" to near city");
                    Unit city;
                    if ((city = GridLogic.findNearestCity(unit, GameState.turnCiv, true, false, false)) != null) {
                        // Each neighbour of the nearest turn-civ city is tried in order. A cell
                        // qualifies when it holds no unit of the same combat class as the moving
                        // unit and findPath succeeds.
                        GridLogic.getNeighbors(city.x, city.y, GameState.neighborCells);

                        for (int k = 0; k < GameState.neighborCells.length; ++k) {
                            if (GameState.neighborCells[k] != null) {
                                Cell neighbor = GameState.neighborCells[k];
                                if ((unit.isCombatUnit() ? !GridLogic.hasCombatUnit(neighbor)
                                        : !GridLogic.hasNonCombatUnit(neighbor))
                                        && GameState.findPath(unit.orders, unit.x, unit.y,
                                        GameState.neighborCells[k].x, GameState.neighborCells[k].y,
                                        unit.getOwner(), 0, true, 127, false)) {
                                    // The last entry of the found path is dropped before moving.
                                    // break commands then leaves the switch with result true,
                                    // which skips the false assignment below.
                                    unit.orders.truncate(unit.orders.size - 1);
                                    unit.startMoving();
                                    result = true;
                                    break commands;
                                }
                            }
                        }
                    }

                    result = false;
                    break;
                }
                case 66:
                    result = true;
                    break;
                default:
                    throw new Exception(new StringBuffer().append("AI COMMAND IS NOT DEF: ").append(command).toString());
            }

            // If a command 16 in this run set state 2, returning here leaves the chain waiting
            // instead of following a branch.
            if (GameState.scriptState[scriptId][0] == 2) {
                return;
            }

            // Each branch recurses. A next entry of -1 makes that call return at once, which ends
            // the chain.
            if (!result) {
                runScript(scriptId, nextOnFailure);
            } else {
                runScript(scriptId, nextOnSuccess);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the text of a script on a page chosen by mode. Mode 1 uses page 24, mode 4 uses page 5
     * slot 2, and any other mode uses page 25 slot 1. It also sets up the paging timer that
     * advanceTextPage steps through.
     */
    public static final void showPagedText(int textId, int mode) {
        String text = GameState.getText(textId);
        int page = 25;
        int slot = 1;
        switch (mode) {
            case 1:
                page = 24;
                slot = 1;
                break;

            case 4:
                page = 5;
                slot = 2;
        }

        // In gameMode 4 the text is passed through Formatter.formatMessage together with
        // getLabel's text.
        if (isInMode()) {
            text = Formatter.formatMessage(text, getLabel(1, 2));
        }

        GameState.loadItem(page, slot);
        // Element 0 of the layout is taken as the text's size measure and is split into pages of
        // linesPerPage.
        short[] wrappedLines = GameState.fonts[0].wrapText(text, GameState.itemWidth, false);
        // textPage is only reset when no text is open, so a reload from advanceTextPage keeps the
        // page being read.
        if (GameState.textPage == -1) {
            GameState.textPage = 0;
        }

        // Ceiling division: 7 lines at 3 per page give 7 / 3 = 2, plus 1 for the remainder, so 3
        // pages. 6 lines give exactly 2.
        GameState.textPageCount = wrappedLines[0] / GameState.linesPerPage + (wrappedLines[0] % GameState.linesPerPage == 0 ? 0 : 1);
        GameState.firstLine = GameState.textPage * GameState.linesPerPage;
        GameState.lineCount = GameState.linesPerPage;
        // The page window in firstLine and lineCount is written back into the item before the text
        // is set.
        GameState.storeItem(page, slot);
        GameState.setText(page, slot, text);
        // These fields record which item holds the text, so advanceTextPage and closePagedText can
        // find it, and loadedTextId lets a needed reload display the same text again.
        GameState.scriptBoxLayout = page;
        GameState.scriptBoxItem = slot;
        GameState.loadedTextId = textId;
        GameState.setPanelState(GameState.scriptBoxLayout, 2);
        GameState.inWait = false;
        GameState.setPageFlag(36, true);
        GameState.setPageFlag(14, true);
        GameState.setPageFlag(32, true);
        TriggerRunner.playSound(29, 1);
    }

    /**
     * Reads candidateCells just after collectOwnedCells for the civ, and evicts the units from
     * each cell listed there.
     */
    private static void pushOutUnitsFromTerritory(int civ) {
        SaveStore.collectOwnedCells(civ);

        for (int k = 0; k < GameState.candidateCells.size; ++k) {
            Cell cell = (Cell) GameState.candidateCells.items[k];
            TriggerRunner.evictUnits(cell);
        }

    }

    /**
     * Moves the displayed text one page forward each time flag 5 is set. After the last page, it
     * closes the display and clears the page flags set in showPagedText.
     */
    static void advanceTextPage() {
        if (GameState.mode != 1) {
            return;
        }

        if (!isPagedTextOpen()) {
            return;
        }

        // The layout is rebuilt from the stored text id and loadMode before any key press is
        // handled.
        if (GameState.needsReload) {
            showPagedText(GameState.loadedTextId, GameState.loadMode);
            GameState.needsReload = false;
        }

        if (GameState.isKeyDown(5)) {
            // The page number is advanced first and then checked, so a key press on the last page
            // closes the text instead of moving on.
            if (++GameState.textPage < GameState.textPageCount) {
                GameState.loadItem(GameState.scriptBoxLayout, GameState.scriptBoxItem);
                GameState.firstLine = GameState.textPage * GameState.linesPerPage;
                GameState.lineCount = GameState.linesPerPage;
                GameState.storeItem(GameState.scriptBoxLayout, GameState.scriptBoxItem);

                TriggerRunner.playSound(29, 1);
            } else {
                // closePagedText sets textPage to -1, so isPagedTextOpen becomes false and later
                // calls return early.
                closePagedText();
                GameState.inWait = true;
                GameState.dirty = true;
                GameState.setPanelState(36, 2);
                GameState.setPanelState(14, 2);
                GameState.setPanelState(32, 2);
            }

            // The view refresh and clearAll run after either branch of a key press.
            GameState.refreshView(false);
            GameLogic.clearAll();
        }

    }

    /**
     * declareWar is only called when areEnemies reports the turn civ and this civ as not enemies.
     */
    static final void declareWarIfAtPeace(int civ) {
        if (!GameLogic.areEnemies(GameState.turnCiv, civ)) {
            declareWar(civ);
        }

    }

    /**
     * Sets flag 2, which advanceTurn tests before opening dialog 22, and flag 0 with level byte 0
     * set to 10. It clears flags 3 to 6 and counts spawnCount up on every call. Combat units of
     * the civ that are neither cities nor attached to a partner lose their orders and current
     * action.
     */
    static final void declareWar(int civ) {
        if (!testFlag(civ, 2)) {
            setFlag(civ, 2);
        }

        setLevelByte(civ, 0, 10);
        setFlag(civ, 0);
        clearFlag(civ, 3);
        clearFlag(civ, 4);
        clearFlag(civ, 5);
        clearFlag(civ, 6);
        ++GameState.spawnCount;

        for (int k = 0; k < GameState.units.size; ++k) {
            Unit unit;
            if ((unit = (Unit) GameState.units.items[k]).getOwner() == civ && unit.isCombatUnit()
                    && !unit.isCity() && unit.partner == null) {
                unit.clearOrders();
                unit.resetAction();
            }
        }

        GameState.setEnabled(25, false);
    }

    /**
     * Only works while timerTarget is not -1. civOrder is read up to a -1 entry or its end,
     * skipping the player civ and civ 4, and statistic 23 of the remaining civs is averaged.
     */
    public static void tickTimer() {
        if (GameState.timerTarget != -1) {
            int index = 0;
            int count = 0;
            int sum = 0;

            byte civ;
            do {
                civ = GameState.civOrder[index];
                index++;
                if (civ != GameState.playerCiv && civ != 4 && civ != -1) {
                    sum += GridLogic.sumStatistic(civ, 23);
                    ++count;
                }
            } while (civ != -1 && index < GameState.civOrder.length);

            // Example: two counted civs with sums 6 and 10 average 8, taking timerCount from 20 to
            // 12. With no counted civ the average is 0, and the timer does not move.
            int average = count > 0 ? sum / count : 0;

            GameState.timerCount -= average;

            if (GameState.timerCount <= 0) {
                // When the count runs out, timerTarget is granted and cleared. timerState becomes
                // 2 if Formatter.allDone(false) holds, and 0 otherwise.
                GameState.grantTech(GameState.timerTarget, false);
                if (Formatter.allDone(false)) {
                    GameState.timerTarget = -1;
                    GameState.timerState = 2;
                } else {
                    GameState.timerTarget = -1;
                    GameState.timerState = 0;
                }
            }
        }

    }

    /**
     * Text counts as open while textPage is 0 or more; closePagedText sets it to -1.
     */
    public static boolean isPagedTextOpen() {
        return GameState.mode == 1 && GameState.textPage >= 0;
    }

    /**
     * eraChoices holds three values per era, and only the first of each triple is used here.
     * Example: value 30 over a maximum of 120 gives 25 percent, which the shift halves to 12 when
     * playerCiv is 16. Eras beyond the table return -1.
     */
    static int getEraThreshold(int era) {
        if (era >= GameState.eraChoices.length / 3) {
            return -1;
        }

        int value = GameState.eraChoices[era * 3];
        int percent = value * 100 / GameState.maxValues[GameState.pageIndex];
        return GameState.playerCiv == 16 ? percent >> 1 : percent;
    }

    public static void setScriptCiv(int civ) {
        GameState.scriptCiv = civ;
    }

    public static void setCoords(int x, int y) {
        GameState.coordX = x;
        GameState.coordY = y;
    }

    public static void closePagedText() {
        GameState.textPage = -1;
        GameState.textPageCount = -1;
        clearPanels();
        // Only a positive layout is reset; -1 means that no text box was set up.
        if (GameState.scriptBoxLayout > 0) {
            GameLogic.resetLayer(GameState.scriptBoxLayout);
        }

        GameState.scriptBoxLayout = -1;
        GameState.scriptBoxItem = -1;
    }

    public static final String getLabel(int kind, int index) {
        // Both arguments are ignored, and the label always comes from getNameTextId(1, 2).
        return GameState.getText(getNameTextId(1, 2));
    }

    public static final int getSlot(int row, int index) {
        return GameState.slots[row][index];
    }

    /**
     * A value of -1 marks an empty slot, and every other value counts as filled.
     */
    public static final int countFilled(int row) {
        int filled = 0;

        for (int k = 0; k < GameState.slots[row].length; ++k) {
            if (GameState.slots[row][k] != -1) {
                ++filled;
            }
        }

        return filled;
    }

    public static final void clearSlotRow(int row) {
        for (int k = 0; k < GameState.slots[row].length; ++k) {
            GameState.slots[row][k] = -1;
        }

    }

    /**
     * slotKeys holds pairs, with the key at an even index and the value after it. In row 0, a
     * value whose key is locked is not stored. Otherwise the value goes into the first -1 slot,
     * unless the same value appears before that slot in a row other than 2. Row 2 accepts
     * duplicates, and a full row drops the value without any signal.
     */
    public static final void assignSlot(int value, int row) {
        byte key = -1;

        int slot;
        for (int k = slot = 0; k < GameState.slotKeys.length; k += 2) {
            if (GameState.slotKeys[k + 1] == value) {
                key = GameState.slotKeys[k];
                break;
            }
        }

        if (row != 0 || key == -1 || !GameState.slotLocked[key]) {
            for (slot = 0; slot < GameState.slots[row].length; ++slot) {
                if (GameState.slots[row][slot] == value && row != 2) {
                    return;
                }

                if (GameState.slots[row][slot] == -1) {
                    GameState.slots[row][slot] = value;
                    return;
                }
            }

        }
    }

    /**
     * The bonus is civTable[civ][1] when type is that civ's unique type in civTable[civ][0], and 0
     * otherwise.
     */
    public static final int getUniqueUnitBonus(int type, int civ) {
        return isUniqueUnit(type, civ) ? GameState.civTable[civ][1] : 0;
    }

    /**
     * Example: kind 4 with type 2 gives 1054, and kind 1 with type 2 gives 539 unless 2 is the
     * player civ's unique type.
     */
    public static final int getNameTextId(int kind, int type) {
        if (kind == 3) {
            return type + 1026;
        } else if (kind == 4) {
            return type + 1052;
        } else {
            // Kind 3 maps to text ids from 1026, kind 4 from 1052, and any other kind from 537.
            // When the type matches the local civ, its civTable entry is used instead.
            return isUniqueUnit(type, GameState.playerCiv) ? GameState.civTable[GameState.playerCiv][2] : type + 537;
        }
    }

    /**
     * Picks one entry from the row entryTable[entryIndex] by a random index. advanceTurn uses it
     * for both of its civ 4 spawns.
     */
    private static int pickBarbarianType() {
        int index = GameState.randomInt(0, GameState.entryTable[GameState.entryIndex].length);
        return GameState.entryTable[GameState.entryIndex][index];
    }

    public static final boolean isUniqueUnit(int type, int civ) {
        return GameState.civTable[civ][0] == type;
    }

    /**
     * Byte 0 of a script is the first record's length and byte 1 is its id, so this is the entry a
     * script starts at.
     */
    static final int getFirstEntryId(int scriptId) {
        return GameState.scriptCode[scriptId][1];
    }

    /**
     * isEvenSideState is true for side states 0 and 2, and isLowSideState is true for 0 and 1. State 0
     * therefore takes both variants, and state 3 takes neither.
     */
    public static boolean isEvenSideState(int side) {
        return GameState.sideState[side] == 0 || GameState.sideState[side] == 2;
    }

    private static boolean isLowSideState(int side) {
        return GameState.sideState[side] == 0 || GameState.sideState[side] == 1;
    }

    /**
     * Turns off page flags 24 and 25, the pages showPagedText uses for mode 1 and for modes other
     * than 1 and 4.
     */
    public static void clearPanels() {
        GameState.setPageFlag(24, false);
        GameState.setPageFlag(25, false);
    }

    public static final boolean isInMode() {
        return GameState.gameMode == 4;
    }

    /**
     * declareWar sets flag 0 and command 8 clears it.
     */
    public static boolean isAtPeace(int civ) {
        return !testFlag(civ, 0);
    }

    /**
     * The value is cast to a byte, so values above 127 wrap to negative numbers.
     */
    private static void setLevelByte(int civ, int index, int value) {
        GameState.levelBytes[civ][index] = (byte) value;
    }

    /**
     * Ends the current civ's turn and starts the one TriggerRunner.nextCiv gives: units of the new
     * civ start their turn, and units of the civ that just played heal. Most of the remaining work
     * runs only when the new turn belongs to the player civ. The selection clear at the end runs
     * on every call.
     */
    static final void advanceTurn() {
        if (GameState.turnCiv == GameState.playerCiv) {
            GameController.finishTurn();
        }

        GameLogic.paintScreen(GameState.gfx);
        GameLogic.disableLayer(32);
        int previousCiv = GameState.turnCiv;
        GameState.turnCiv = TriggerRunner.nextCiv();

        for (int k = 0; k < GameState.units.size; ++k) {
            Unit unit;
            if ((unit = (Unit) GameState.units.items[k]).get(0) == GameState.turnCiv) {
                unit.startTurn();
            } else if (unit.get(0) == previousCiv) {
                unit.healTurn();
            }
        }

        if (GameState.turnCiv == GameState.playerCiv) {
            ++GameState.turnsPlayed;
            GameState.pendingRefresh = false;
            GameController.recountTotals();
            GameState.refreshGame(true);
            TriggerRunner.updateCityTargetFlags();

            for (int k = 0; k < GameState.units.size; ++k) {
                Unit unit;
                // First pass: each player-owned unit in state 0 flags every enemy unit within its
                // vision range. Nothing here clears flagged.
                if ((unit = (Unit) GameState.units.items[k]).state == 0
                        && TriggerRunner.isOwnedByPlayer(unit)) {
                    int range = unit.getVisionRange();

                    for (int m = 0; m < GameState.units.size; ++m) {
                        Unit other;
                        if (!TriggerRunner.isOwnedByPlayer(other = (Unit) GameState.units.items[m])
                                && GameLogic.areEnemies(unit.get(0), other.get(0))
                                && GameState.getDistance(unit, other) <= range
                                && !other.flagged) {
                            other.flagged = true;
                        }
                    }
                }
            }

            // Second pass: a unit of a civ other than the player and civ 4 that is within vision
            // of any player unit sets that civ's flag 2 and opens menu 22. The flag test keeps the
            // dialog from opening twice for one civ.
            for (int k = 0; k < GameState.units.size; ++k) {
                Unit unit;
                if (TriggerRunner.isOwnedByPlayer(unit = (Unit) GameState.units.items[k])) {
                    int range = unit.getVisionRange();

                    for (int m = 0; m < GameState.units.size; ++m) {
                        Unit other;
                        int civ;
                        if ((civ = (other = (Unit) GameState.units.items[m]).get(0)) != 4
                                && !TriggerRunner.isOwnedByPlayer(other)
                                && !testFlag(civ, 2)
                                && GameState.getDistance(unit, other) <= range) {
                            setFlag(civ, 2);
                            GameLogic.openDiplomacyDialog(22, -1, civ);
                        }
                    }
                }
            }

            // Each player turn takes researchRate from pendingTimer. When pendingTimer reaches 0,
            // the tech is granted and researchTech is set back to -1.
            if (GameState.researchTech > -1 && (GameState.pendingTimer -= GameState.researchRate) <= 0) {
                GameState.grantTech(GameState.researchTech, true);
                GameState.researchTech = -1;
                TriggerRunner.playSound(26, 1);
            }

            GameState.refreshView(true);
            GameLogic.activate(32);
            GameState.setEnabled(22, false);

            // On difficulty 4, when civ 4 owns no combat units, there is a 20 in 100 chance of
            // placing a civ 4 unit on the player's capital cell. Without a capital nothing is
            // placed.
            if (GameState.difficulty == 4 && GridLogic.countCombatUnits(4) == 0 && GameState.randomInt(0, 100) < 20) {
                int playerCiv = GameState.playerCiv;
                Unit capital = null;

                for (int k = 0; k < GameState.units.size; ++k) {
                    Unit candidate;
                    if ((candidate = (Unit) GameState.units.items[k]).isCity()
                            && candidate.isCapital()
                            && candidate.get(0) == playerCiv) {
                        capital = candidate;
                        break;
                    }
                }

                if (capital != null) {
                    int row = capital.x;
                    int col = capital.y;
                    GameState.placeUnit(pickBarbarianType(), 4, row, col, 3, true);
                }
            }

            // Outside mode 1 there is a 5 in 100 chance of a civ 4 unit on a random cell with
            // terrain 0 and no owner. Rows and columns are drawn from 1 upward, so index 0 is
            // never picked, and the target stays at -1 if every try fails.
            if (GameState.mode != 1 && GameState.randomInt(0, 100) < 5) {
                int barbarianType = pickBarbarianType();
                int[] target = GameState.targetCell;
                int attempts = 0;
                int maxAttempts = GameState.height * GameState.width;
                target[0] = -1;
                target[1] = -1;

                // Look for a random empty cell, giving up after as many tries as there are cells
                while (attempts < maxAttempts) {
                    attempts++;
                    int row = GameState.randomInt(1, GameState.width);
                    int col = GameState.randomInt(1, GameState.height);
                    Cell cell;
                    if ((cell = GridLogic.cellAt(row, col)).terrain == 0 && cell.owner == null) {
                        target[0] = row;
                        target[1] = col;
                        break;
                    }
                }

                if (GameState.targetCell[0] != -1) {
                    GameState.placeUnit(barbarianType, 4, GameState.targetCell[0], GameState.targetCell[1], 3, false);
                }
            }

            // When gameTimer exceeds lastTimer by more than gold, a 30 in 100 chance destroys one
            // randomly chosen player combat unit in state 1.
            if (GameState.gameTimer - GameState.lastTimer > GameState.gold && GameState.randomInt(0, 100) < 30) {
                GameState.deployList.clear();

                for (int k = 0; k < GameState.units.size; ++k) {
                    Unit unit;
                    if ((unit = (Unit) GameState.units.items[k]).state == 1
                            && TriggerRunner.isOwnedByPlayer(unit) && unit.isCombatUnit()) {
                        GameState.deployList.add(unit);
                    }
                }

                if (GameState.deployList.size != 0) {
                    int index = GameState.randomInt(0, GameState.deployList.size);
                    Unit unit = (Unit) GameState.deployList.items[index];

                    Formatter.addTileFx(unit.x, unit.y, 5, true);
                    TriggerRunner.destroyUnit(unit, true);
                    GameController.recountTotals();
                    GameState.refreshGame(true);
                }
            }
        }

        // Clears the selection at the end of every turn change, whichever civ plays next.
        if (GameState.hasSelection) {
            GameState.selectedUnit.selected = false;
            GameState.refreshTile(GameState.selectedUnit.x, GameState.selectedUnit.y, true);
            GameState.selectedUnit = null;
            GameState.hasSelection = false;
        }
    }

    /**
     * Takes the first available building from list 6 of buildOrder, the list that tryAssignBest
     * always visits last.
     */
    private static boolean tryApplyFirst(Unit city) {
        for (int k = 0; k < GameState.buildOrder[6].length; ++k) {
            byte item = GameState.buildOrder[6][k];
            if (city.isBuildingAvailable(item)) {
                city.setProductionByType(3, item);
                return true;
            }
        }

        return false;
    }

    private static boolean tryAssignBest(Unit city) {
        byte[][] order = new byte[GameState.buildOrder.length][];

        int firstListPriority;
        int secondListPriority;
        int thirdListPriority;
        // Example: on the low side the lists are visited in the order 1, 2, 0, 3, 4, 5, 6
        // (priorities 5, 4, 3, 2, 1, 1, -1); otherwise the order is 2, 0, 1, 3, 4, 5, 6.
        if (isLowSideState(GameState.civType)) {
            secondListPriority = 5;
            thirdListPriority = 4;
            firstListPriority = 3;
        } else {
            thirdListPriority = 5;
            firstListPriority = 4;
            secondListPriority = 3;
        }
        byte[] priorities = new byte[7];
        priorities[0] = (byte) firstListPriority;
        priorities[1] = (byte) secondListPriority;
        priorities[2] = (byte) thirdListPriority;
        priorities[3] = 2;
        priorities[4] = 1;
        priorities[5] = 1;
        priorities[6] = -1;

        // Order the build lists by descending priority
        for (int k = 0; k < order.length; ++k) {
            // Taking the first strict maximum lets ties keep index order, so lists 4 and 5 with
            // priority 1 are visited in that order. Each picked priority is set to -2, below list
            // 6's -1, so later rounds skip it and list 6 is taken last.
            byte highest = priorities[0];
            int highestIndex = 0;

            for (int m = 1; m < priorities.length; ++m) {
                if (priorities[m] > highest) {
                    highest = priorities[m];
                    highestIndex = m;
                }
            }

            priorities[highestIndex] = -2;
            order[k] = GameState.buildOrder[highestIndex];
        }

        // The first available building in that list order becomes production of type 3. When none
        // is available it returns false, so command 29 can try the other strategy.
        for (int k = 0; k < order.length; ++k) {
            for (int m = 0; m < order[k].length; ++m) {
                if (city.isBuildingAvailable(order[k][m])) {
                    city.setProductionByType(3, order[k][m]);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets production to findBestUnitToBuild's pick for kind 1. Command 36 uses this, and so does
     * command 43 for units that find nothing nearby.
     */
    static final boolean tryProduceRanged(Unit city) {
        Unit best;
        if ((best = TriggerRunner.findBestUnitToBuild(city, 1)) != null) {
            city.setProduction(best);
            return true;
        } else {
            return false;
        }
    }
}
