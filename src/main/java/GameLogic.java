/*
 * Static game rules and drawing built around shared GameState fields. Workers pick build targets
 * through pickTarget, and units pick fights through tryAttackTarget, which uses rankTargets and
 * the sort helpers to reorder GameState.targetUnits into priority groups. Both reuse the shared
 * scratch lists candidateCells, nearbyUnits and targetUnits rather than their own. The diplomacy
 * dialog, objectives screen (states 0 to 3) and paged hint text set GameState fields that later
 * draw calls read. Each layerStates word packs a 16-bit high field and a 16-bit low state, read
 * and written only through the bit helpers and setState.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLogic {

    /**
     * Chooses where the unit moves next.
     * First tries the target offered by the unit's own cell; otherwise
     * filters the candidate cells, sorts them by distance and moves toward
     * the first one that can be reached.
     */
    static final boolean pickTarget(Unit worker, boolean onlyResourceCells, boolean onlyResourceKindsBelow3) {
        int i;

        // Target offered by the cell the unit stands on
        Cell ownCell = GridLogic.cellAt(worker.x, worker.y);
        // A null result means the own cell offers nothing to build, so the search falls through to
        // the candidate list even if the cell itself would pass isValidTarget.
        Cell buildTile = GridLogic.pickRandomImprovement(ownCell);

        if (buildTile != null && isValidTarget(ownCell, worker)) {
            worker.startBuild(buildTile);
            return true;
        }

        // rangeLimits[0] caps how far a kept candidate may be from the worker; -1 switches the cap
        // off, as the filter below tests.
        int maxDistance = GameState.rangeLimits[0];
        // The filter below works on GameState.candidateCells in place right after this call,
        // shrinking whatever list it finds there.
        SaveStore.collectOwnedCells(worker.get(0));

        // Filter candidates
        i = 0;
        // i advances only when a cell is kept. After removeAt(i) the next cell has shifted into
        // slot i and is tested without incrementing. Example: with [A, B, C] and B rejected, i
        // stays 1 and C is tested next at index 1.
        while (i < GameState.candidateCells.size) {
            Cell candidate = (Cell) GameState.candidateCells.items[i];

            // A cell is kept only when it offers an improvement, passes isValidTarget, holds a
            // resource if onlyResourceCells is set (onlyResourceKindsBelow3 is passed through to
            // hasResource), and lies within maxDistance.
            if (GridLogic.pickRandomImprovement(candidate) != null
                    && isValidTarget(candidate, worker)
                    && (!onlyResourceCells || GridLogic.hasResource(candidate, onlyResourceKindsBelow3))
                    && (maxDistance == -1 || GridLogic.distanceBetween(worker, candidate) <= maxDistance)) {
                i++;
                continue;  // keep
            }
            GameState.candidateCells.removeAt(i);
        }

        // With no candidate left the worker gets no new order.
        if (GameState.candidateCells.size < 1) {
            return false;
        }

        // Sort candidates by distance (bubble sort, ascending)
        boolean isSorted = false;

        // Passes repeat until one makes no swap, and distances are recomputed on every comparison.
        // Equal distances are never swapped, so cells at the same distance keep their filtered
        // order. Example: distances [5, 2, 3] become [2, 5, 3], then [2, 3, 5] in the first pass,
        // and the second pass confirms the order.
        while (!isSorted) {
            isSorted = true;
            for (i = 0; i < GameState.candidateCells.size - 1; i++) {
                Cell cellA = (Cell) GameState.candidateCells.items[i];
                Cell cellB = (Cell) GameState.candidateCells.items[i + 1];
                int distanceA = GridLogic.distanceBetween(worker, cellA);
                int distanceB = GridLogic.distanceBetween(worker, cellB);
                if (distanceB < distanceA) {
                    // Each cell is written into the other's slot, completing the swap.
                    GameState.candidateCells.set(cellB, i);
                    GameState.candidateCells.set(cellA, i + 1);
                    isSorted = false;
                }
            }
        }

        // Move toward the nearest candidate with a short enough path
        for (i = 0; i < GameState.candidateCells.size; i++) {
            Cell candidate = (Cell) GameState.candidateCells.items[i];
            // findPath writes into worker.orders. A candidate is accepted only if a path is found,
            // the number of entries left in orders is no more than the straight distance, and
            // startMoving succeeds. Example: a cell at distance 4 reached by a 6-entry path is
            // rejected, and the next nearest cell is tried.
            if (candidate != null
                    && GameState.findPath(worker.orders, worker.x, worker.y, candidate.x, candidate.y,
                            worker.getOwner(), 0, true, 79, true)
                    && worker.orders.size <= GridLogic.distanceBetween(worker, candidate)
                    && worker.startMoving()) {
                return true;
            }
        }

        // Every candidate failed the path test, so no order was started.
        return false;
    }

    /**
     * Checks if the current page is valid.
     *
     * @return true if the current page is valid, false otherwise
     */
    public static final boolean hasCurrentPage() {
        // resetPage sets textPage to -1 and loadPageTable sets it to 0, so this tells whether a
        // paged text has been loaded since the last reset.
        return GameState.textPage >= 0;
    }

    /**
     * Sets up the label, icons and reward for the selected menu option.
     *
     * @param dialog  Dialog id (22..30) the menu belongs to
     * @param variant Variant of the menu
     * @param civ     Civ the dialog is about
     */
    static final void openDiplomacyDialog(int dialog, int variant, int civ) {
        boolean showsTribute = false;
        boolean useTextId = true;
        boolean inverseRatio = false;
        // iconIndex and iconFrame stay -1 for any case that does not set them, and they are still
        // stored to GameState below. Dialogs 25 and 30, for example, leave iconIndex at -1.
        int iconIndex = -1;
        int iconFrame = -1;
        // The random offset is added to each case's text base, so one of several neighbouring
        // texts is shown. Cases 28 and 30 overwrite textId with a fixed id instead, and case 29
        // ignores it.
        int textId = GameState.randomInt(0, 3);
        String buildText = null;

        // An id outside 22..30 leaves textId as the bare random offset, shows that text, and sets
        // both icon values to -1.
        switch (dialog) {
            case 22: {
                textId += 1151;
                iconIndex = 36;
                iconFrame = 32;
                break;
            }
            case 23: {
                textId += 1157;
                iconIndex = 38;
                iconFrame = 32;
                break;
            }
            case 24: {
                textId += 1154;
                iconIndex = 38;
                iconFrame = 42;
                break;
            }
            case 25: {
                iconFrame = 40;
                // For dialog 25 the variant only picks the text base, and variant 4 also turns on
                // the tribute. That variant shares base 1172 with variant 1 of dialog 26, which
                // also shows a tribute.
                switch (variant) {
                    case 0: {
                        textId += 1160;
                        break;
                    }
                    case 1: {
                        textId += 1163;
                        break;
                    }
                    case 2: {
                        textId += 1166;
                        break;
                    }
                    case 3: {
                        textId += 1169;
                        break;
                    }
                    case 4: {
                        textId += 1172;
                        showsTribute = true;
                        break;
                    }
                    case 5: {
                        textId += 1175;
                        break;
                    }
                    case 6: {
                        textId += 1178;
                        break;
                    }
                    case 7: {
                        textId += 1181;
                        break;
                    }
                    case 8: {
                        textId += 1184;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 26: {
                iconIndex = 52;
                switch (variant) {
                    case 0: {
                        iconFrame = 32;
                        textId += 1187;
                        break;
                    }
                    case 1: {
                        showsTribute = true;
                        iconFrame = 42;
                        textId += 1172;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 27: {
                // Dialog 27 always shows a tribute worked out with the inverse ratio. Its variant
                // only picks the text base, in the order 1190, 1196, 1199, 1193.
                showsTribute = true;
                inverseRatio = true;
                iconIndex = 52;
                iconFrame = 42;
                switch (variant) {
                    case 0: {
                        textId += 1190;
                        break;
                    }
                    case 1: {
                        textId += 1196;
                        break;
                    }
                    case 2: {
                        textId += 1199;
                        break;
                    }
                    case 3: {
                        textId += 1193;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 28: {
                iconIndex = 22;
                iconFrame = 24;
                textId = 65;
                break;
            }
            case 29: {
                iconIndex = 22;
                iconFrame = 24;
                String[] values = new String[2];
                // The amount shown is whatever rewardAmount holds from an earlier tribute dialog,
                // because showsTribute stays false here and the amount is not recomputed.
                values[0] = "" + GameState.rewardAmount;
                // The second placeholder is the text at id civ + 135.
                values[1] = GameState.getText(civ + 135);
                // This screen builds its text from a format instead of a text id, so buildText is
                // shown. For a variant outside 0..3 buildText stays null.
                useTextId = false;
                switch (variant) {
                    case 0: {
                        buildText = GameState.buildText(1205, values);
                        break;
                    }
                    case 1: {
                        buildText = GameState.buildText(1206, values);
                        break;
                    }
                    case 2: {
                        // Variants 2 and 3 show the civ's text in both placeholders rather than
                        // the reward amount.
                        values[0] = values[1];
                        buildText = GameState.buildText(1207, values);
                        break;
                    }
                    case 3: {
                        values[0] = values[1];
                        buildText = GameState.buildText(1208, values);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 30: {
                iconFrame = 26;
                switch (variant) {
                    case 0: {
                        textId = 1203;
                        break;
                    }
                    case 1: {
                        textId = 1204;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }

        // When useTextId is false and the variant was outside 0..3, buildText is still null when
        // it is passed on.
        if (useTextId) {
            GameState.showConfirm(dialog, civ, GameState.getText(textId));
        } else {
            GameState.showConfirm(dialog, civ, buildText);
        }

        // These are written on every call, so a dialog with no icon resets the previous icon
        // values to -1 and turns the tribute flag off.
        GameState.iconIndex = iconIndex;
        GameState.iconFrame = iconFrame;
        GameState.showsTribute = showsTribute;

        // Compute the reward from the strength ratio
        if (showsTribute) {
            // Row 1 of the value table belongs to the inverse ratio (civ over player), row 0 to
            // player over civ.
            int row = inverseRatio ? 1 : 0;
            // Adding 1 to each count keeps the division below from dividing by zero when a side
            // counts nothing.
            int civStrength = SaveStore.countStrength(civ, true, true, true, true, true, true) + 1;
            int playerStrength = SaveStore.countStrength(GameState.playerCiv, true, true, true, true, true, true) + 1;
            // rewardTier picks the column; the row depends on which side is the numerator.
            int baseValue = GameState.tributeValues[row][GameState.rewardTier];

            // Scenario 11 doubles the base value before the ratio is applied.
            if (GameState.scenario == 11) {
                baseValue <<= 1;
            }
            // Integer division is used. The ratio is then held between 1 and 10, so before the
            // adjustment below the reward is 1 to 10 times the base. Example with the inverse
            // ratio: civ 26 and player 6 give 4, and a base of 50 gives 200.
            int ratio = inverseRatio ? civStrength / playerStrength : playerStrength / civStrength;
            if (ratio == 0) {
                ratio = 1;
            } else if (ratio > 10) {
                ratio = 10;
            }
            int reward = ratio * baseValue;
            // A player playing civ 10 has the inverse-ratio tribute cut by a quarter, with the cut
            // rounded down. Example: 150 loses 150 / 4 = 37 and becomes 113.
            if (inverseRatio && GameState.playerCiv == 10) {
                reward -= reward / 4;
            }

            GameState.rewardAmount = reward;
        }
    }

    /**
     * Items 1, 0 and 3 of layout 14 are made visible, and item 1 gets text id 1102 plus the tip,
     * so tip 9 from addObjective shows text 1111. The tip starts again at frame 0, and both
     * redrawAll and menuPending are set.
     */
    public static final void showTip(int tip) {
        GameState.tipIndex = tip;
        GameState.setVisible(14, 1, true);
        GameState.setVisible(14, 0, true);
        GameState.setVisible(14, 3, true);

        GameState.setItemTextId(14, 1, 1102 + GameState.tipIndex);
        GameState.tipFrame = 0;
        GameState.redrawAll = true;
        GameState.menuPending = true;
    }

    public static int getHighBits(int layer) {
        // The shift is masked because Java's >> carries the sign bit down. Example: a word of
        // 0x00020004 gives 2.
        return (GameState.layerStates[layer] >> 16) & 0xffff;
    }

    public static void setHighBits(int layer, int bits) {
        // The bits are ORed in, so this can only add bits to the high field and never clears them.
        // Example: a high field of 2 followed by setHighBits(layer, 1) gives 3. Bits above 16 in
        // the argument are shifted out of the int.
        GameState.layerStates[layer] |= (bits << 16);
    }

    /**
     * @return true if the low state of the entry lies between 1 and 7
     */
    public static boolean isLowStateActive(int layer) {
        // Of the states written in this file, 4 (from activate) counts as active, while 0 and 8
        // (the reset states in setState) do not.
        int state = GameState.layerStates[layer] & 0xffff;
        return state > 0 && state < 8;
    }

    /**
     * Paints the offscreen graphics that will be copied to the screen buffer
     * later.
     *
     * @param g Offscreen graphics object
     */
    public static final void paintScreen(Graphics g) {
        // Panel 29 is drawn with the clip set to the whole 240 by 320 screen, between a pushClip
        // and popClip pair.
        GameController.pushClip();
        GameState.setClip(0, 0, 240, 320);
        GameState.drawPanel(g, 29, 0, 0);
        GameController.popClip();
    }

    public static final void addObjective(int objective, int row) {
        // The slot values in a row run up to the first zero, and countFilledSlots relies on that.
        for (int slot = 0; slot < GameState.objectiveGrid[row].length; slot++) {
            if (GameState.objectiveGrid[row][slot] != 0) {
                continue;
            }

            // The objective is stored negated in the first empty slot. Negative slots are the ones
            // objectivesScreen later selects. If the row is full nothing happens.
            GameState.objectiveGrid[row][slot] = (short) (-objective);

            // The sound and tip 9 play only when a free slot was found.
            TriggerRunner.playSound(18, 1);
            showTip(9);
            return;
        }
    }

    public static boolean isEngagedOrInCity(Unit unit) {
        // A unit with any target counts as engaged. Otherwise the cell it stands on decides
        // through hasCity. tryAttackTarget uses this to pass over such units unless they are
        // cities.
        if (unit.target != null) {
            return true;
        }
        return GridLogic.cellAt(unit.x, unit.y).hasCity();
    }

    /**
     * Resets an entry, clearing its special flag first if it has one.
     *
     * @param layer id of the entry
     */
    public static void resetLayer(int layer) {
        // updateSpecialFlag may rewrite activeStateMask, but clearSpecialFlag then sets it to 0.
        // State 8 also makes setState call resetSlot.
        if (updateSpecialFlag(layer)) {
            clearSpecialFlag(layer);
        }
        setState(layer, 8);
    }

    /**
     * Checks if an id belongs to the special types.
     *
     * @param layer id to check
     * @return true if the id is one of the special types, false otherwise
     */
    public static boolean isSpecialType(int layer) {
        // Only these eight ids have their flagsSet entry tested by updateSpecialFlag.
        return layer == 25 || layer == 27
                || layer == 24 || layer == 6
                || layer == 0 || layer == 26
                || layer == 30 || layer == 9;
    }

    /**
     * Resets all flags and objects.
     */
    public static void resetAll() {
        for (int k = 0; k < GameState.stateTable.length; k++) {
            for (int j = 0; j < GameState.layerStates.length; j++) {
                // Each entry of row k keeps the high 16 bits of the matching layerStates word,
                // with the low state set to zero.
                GameState.stateTable[k][j] = getHighBits(j) << 16;
                setState(k, 0);
            }
            clearAll();
        }
    }

    /**
     * Resets the page system.
     *
     * @param keepEffects false to also switch the effects off
     */
    public static final void resetPage(boolean keepEffects) {
        if (!keepEffects) {
            // With keepEffects true, fxActive is left as it was.
            GameState.fxActive = false;
        }

        GameState.setEnabled(27, true);
        // -1 makes hasCurrentPage false until loadPageTable sets the page back to 0.
        GameState.textPage = -1;
        GameState.textPageCount = -1;
    }

    /**
     * Swaps every kind-1 ranged unit at or after start to the front of the rest of targetUnits and
     * returns the index just past them, so calls can be chained into priority groups. Example:
     * from 0, [melee, ranged, city, ranged] becomes [ranged, ranged, city, melee] and 2 is
     * returned. The relative order of the other units may change.
     */
    private static int sortRangedFirst(int start) {
        for (int i = start; i < GameState.targetUnits.size; ++i) {
            Unit unit = (Unit) GameState.targetUnits.items[i];
            if (unit.kind != 1 || !unit.isRanged()) {
                continue;
            }

            Unit swapped = (Unit) GameState.targetUnits.items[start];
            GameState.targetUnits.set(unit, start);
            GameState.targetUnits.set(swapped, i);
            ++start;
        }
        return start;
    }

    static final boolean isValidTarget(Cell cell, Unit worker) {
        // pickTarget applies this same test both to the cell the worker stands on and to every
        // candidate cell.
        return GameState.isAllowed(cell, worker) && !GameState.isCellBusy(cell)
                && !GridLogic.hasOtherUnitOfType(cell, 1, 1, worker)
                && !cell.isWater();
    }

    /**
     * Same swap partition as sortRangedFirst, grouping kind-1 siege units.
     */
    private static int sortSiegeFirst(int start) {
        for (int i = start; i < GameState.targetUnits.size; ++i) {
            Unit unit = (Unit) GameState.targetUnits.items[i];
            if (unit.kind != 1 || !unit.isSiege()) {
                continue;
            }

            Unit swapped = (Unit) GameState.targetUnits.items[start];
            GameState.targetUnits.set(unit, start);
            GameState.targetUnits.set(swapped, i);
            ++start;
        }
        return start;
    }

    public static final void enableFrameTiming() {
        GameState.runFrameTiming = true;
    }

    /**
     * Moves the unit toward a random reachable map position.
     *
     * @param unit Unit to move
     */
    static final void pickRandomPosition(Unit unit) {
        int y;
        int x;
        Cell cell;

        // Retry until a free, reachable cell is found
        do {
            // Both coordinates come from randomInt with bounds 2 and the map dimension minus 2,
            // keeping the draw away from the map edges. The loop repeats until the cell is
            // passable for the unit, not locked, and accepted by canReach.
            y = GameState.randomInt(2, GameState.height - 1 - 1);
            x = GameState.randomInt(2, GameState.width - 1 - 1);
            cell = GridLogic.cellAt(x, y);
        } while (cell.isImpassableFor(unit) || cell.isLocked()
                || !GridLogic.canReach(unit.orders, unit.x, unit.y, x, y));

        // unit.orders is passed to canReach in the loop, and nothing else touches it before
        // startMoving.
        unit.startMoving();
    }

    public static void disableLayer(int layer) {
        GameState.setEnabled(layer, false);
    }

    public static void showLayer(int layer) {
        GameState.setPanelState(layer, 2);
    }

    /**
     * Loads a new page table.
     */
    public static void loadPageTable() {
        // The same loadItem and storeItem bracketing around firstLine and lineCount is used in
        // showSelectedObjective for item 4 of layout 30.
        GameState.loadItem(27, 2);

        // The first entry of the wrapText result is used as the line count of hintBuffer wrapped
        // to itemWidth.
        short[] info = GameState.fonts[0].wrapText(GameState.hintBuffer.toString(), GameState.itemWidth, false);

        GameState.textPage = 0;
        // Page count rounds up the line count from the layout: with linesPerPage 8 and 17 lines this
        // gives 17 / 8 = 2 plus 1 for the remainder, 3 pages; 16 lines give exactly 2.
        GameState.textPageCount = (info[0] / GameState.linesPerPage) + (info[0] % GameState.linesPerPage == 0 ? 0 : 1);
        // Since textPage was just set to 0, firstLine always starts at 0 here.
        GameState.firstLine = GameState.textPage * GameState.linesPerPage;
        GameState.lineCount = GameState.linesPerPage;
        GameState.storeItem(27, 2);
    }

    /**
     * Checks if a special entry is flagged and updates the active state mask.
     *
     * @param layer id of the entry
     * @return true if the entry is special and flagged, false otherwise
     */
    public static boolean updateSpecialFlag(int layer) {
        boolean flagged = false;
        // activeStateMask is written only when the id is special and flagged: 65 for ids 24, 25
        // and 27, and 0 for the other special ids. In any other case the mask is left unchanged.
        if (isSpecialType(layer) && GameState.flagsSet[layer]) {
            flagged = true;
            if (layer == 25 || layer == 24) {
                GameState.activeStateMask = 65;
            } else if (layer == 27) {
                GameState.activeStateMask = 65;
            } else {
                GameState.activeStateMask = 0;
            }
        }
        return flagged;
    }

    /**
     * Paints the level layer in the offscreen graphics.
     *
     * @param g          Offscreen graphics object
     * @param clipX      X-coordinate of the clipping region
     * @param clipY      Y-coordinate of the clipping region
     * @param clipWidth  Width of the clipping region
     * @param clipHeight Height of the clipping region
     * @param onlyMarked true to paint only highlighted or marked cells
     */
    public static final void paintLayer(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, boolean onlyMarked) {
        GameController.pushClip();

        // On screen 8 with the unit info panel showing, painting is limited to a band starting at
        // y 34 with a height of 243.
        if (GameState.screenId == 8 && Unit.infoPanelVisible) {
            GameState.setClip(0, 34, 240, 243);
        }

        // Get the visible cell boundaries
        GridLogic.toCellCoords(0, 0, GameState.minCell);
        // minCell, maxCell and pixelOrigin get the cell coordinates of the top-left, top-right and
        // bottom-left screen corners. minCell gives both lower bounds, pixelOrigin's x gives the
        // upper column bound, and maxCell's y gives the upper row bound.
        GridLogic.toCellCoords(240, 0, GameState.maxCell);
        GridLogic.toCellCoords(0, 320, GameState.pixelOrigin);

        // Pick tile boundaries
        int tileMinX = GameState.minCell[0] - 1;
        // The bounds are widened by one cell below and two cells above the corner cells.
        int tileMinY = GameState.minCell[1] - 1;

        // Visible range lying beyond the map, Integer.MAX_VALUE if none
        int offMapColumnLimit = tileMinX < 0 ? tileMinX : Integer.MAX_VALUE;
        // A negative low bound is kept before clamping, so the strip beyond the low map edge can
        // be filled. If the high bound later passes the map size it replaces this value, so when a
        // view overflows both sides only the high side is filled.
        int offMapRowLimit = tileMinY < 0 ? tileMinY : Integer.MAX_VALUE;

        if (tileMinX < 0)
            tileMinX = 0;
        if (tileMinY < 0)
            tileMinY = 0;

        int tileMaxX = GameState.pixelOrigin[0] + 2;
        int tileMaxY = GameState.maxCell[1] + 2;

        // Example: with width 20 and tileMaxX 23, the limit becomes 23, columns 20 to 22 get the
        // filler, and tileMaxX is clamped to 20.
        if (tileMaxX > GameState.width)
            offMapColumnLimit = tileMaxX;
        if (tileMaxY > GameState.height)
            offMapRowLimit = tileMaxY;

        if (tileMaxX > GameState.width)
            tileMaxX = GameState.width;
        if (tileMaxY > GameState.height)
            tileMaxY = GameState.height;

        // On screen 17 the area beyond the map edges is filled with tile 3
        if (GameState.screenId == 17) {
            // Columns beyond the map
            if (offMapColumnLimit != Integer.MAX_VALUE) {
                // Here x runs over the off-map columns. Rows cover the clamped visible range,
                // stretched toward the off-map rows when rows overflow too, so corner areas are
                // filled as well.
                int y1 = tileMinY;
                int y2 = tileMaxY;
                int x1;
                int x2;

                if (offMapColumnLimit < 0) {
                    x1 = offMapColumnLimit;
                    x2 = 0;
                } else {
                    x1 = GameState.width;
                    x2 = offMapColumnLimit;
                }
                if (offMapRowLimit != Integer.MAX_VALUE) {
                    if (offMapRowLimit < 0) {
                        y1 = offMapRowLimit;
                    } else {
                        y2 = offMapRowLimit;
                    }
                }
                for (int xIndex = x1; xIndex < x2; ++xIndex) {
                    for (int yIndex = y1; yIndex < y2; ++yIndex) {
                        int pixelX;
                        int pixelY;
                        // Without a Graphics object, positions come from cellWorldX and rowHeight
                        // instead of screen pixels.
                        if (g != null) {
                            GridLogic.toCellPixel(xIndex, yIndex, GameState.pixelBuffer);
                            pixelX = GameState.pixelBuffer[0];
                            pixelY = GameState.pixelBuffer[1];
                        } else {
                            pixelX = GridLogic.cellWorldX(xIndex, yIndex);
                            pixelY = xIndex * GameState.rowHeight;
                        }

                        // Only tiles overlapping the clip rectangle given by the caller are drawn.
                        if (GridLogic.overlapsRect(pixelX, pixelY, clipX, clipY, clipWidth, clipHeight)) {
                            GameState.drawTile(g, GameState.tileImages[3], 0, pixelX, pixelY, 0, true);
                        }
                    }
                }
            }
            // Rows beyond the map
            if (offMapRowLimit != Integer.MAX_VALUE) {
                int x1 = tileMinX;
                int x2 = tileMaxX;
                int y1;
                int y2;

                if (offMapRowLimit < 0) {
                    y1 = offMapRowLimit;
                    y2 = 0;
                } else {
                    y1 = GameState.height;
                    y2 = offMapRowLimit;
                }
                if (offMapColumnLimit != Integer.MAX_VALUE) {
                    if (offMapColumnLimit < 0) {
                        x1 = offMapColumnLimit;
                    } else {
                        x2 = offMapColumnLimit;
                    }
                }
                for (int xIndex = x1; xIndex < x2; ++xIndex) {
                    for (int yIndex = y1; yIndex < y2; ++yIndex) {
                        int pixelX;
                        int pixelY;
                        if (g != null) {
                            GridLogic.toCellPixel(xIndex, yIndex, GameState.pixelBuffer);
                            pixelX = GameState.pixelBuffer[0];
                            pixelY = GameState.pixelBuffer[1];
                        } else {
                            pixelX = GridLogic.cellWorldX(xIndex, yIndex);
                            pixelY = xIndex * GameState.rowHeight;
                        }

                        if (GridLogic.overlapsRect(pixelX, pixelY, clipX, clipY, clipWidth, clipHeight)) {
                            GameState.drawTile(g, GameState.tileImages[3], 0, pixelX, pixelY, 0, true);
                        }
                    }
                }
            }
        }

        Cell cell;
        // One UnitList is reused for every cell. collectUnits returns how many entries it filled,
        // and only that many are read.
        UnitList cellUnits = new UnitList();
        for (int x = tileMinX; x < tileMaxX; ++x) {
            for (int y = tileMinY; y < tileMaxY; ++y) {
                // With onlyMarked set, cells that are neither highlighted nor marked are skipped
                // entirely, including the tile 3 fill below.
                if ((cell = GameState.cellGrid[x][y]) == null || onlyMarked && !cell.highlighted && !cell.marked) {
                    continue;
                }

                int pixelX;
                int pixelY;

                if (g != null) {
                    GridLogic.toCellPixel(x, y, GameState.pixelBuffer);
                    pixelX = GameState.pixelBuffer[0];
                    pixelY = GameState.pixelBuffer[1];
                } else {
                    pixelX = GridLogic.cellWorldX(x, y);
                    pixelY = x * GameState.rowHeight;
                }

                if (GridLogic.overlapsRect(pixelX, pixelY, clipX, clipY, clipWidth, clipHeight)) {
                    // Cells without a building and the last column get tile 3
                    if (!cell.isRevealed() || x == GameState.width - 1) {
                        // An unrevealed cell, or any cell in the map's last column, gets tile 3
                        // only, with no borders or units.
                        drawSprite(g, GameState.tileImages[3], 0, pixelX, pixelY, 0);
                        continue;
                    }

                    // Draw base tile
                    cell.drawCell(g, pixelX, pixelY);
                    // Draw selection marker
                    if (cell.marked && GameState.selectedUnit != null && GameState.selectedUnit.isRecruit()) {
                        // Marker tile 13 appears on marked cells only while the selected unit is a
                        // recruit.
                        drawSprite(g, GameState.tileImages[13], 0, pixelX, pixelY, 0);
                    }

                    // Every drawn cell gets six border edges, one for each direction 0 to 5.
                    for (int direction = 0; direction < 6; ++direction) {
                        GameState.drawBorderEdge(g, cell, direction, GameState.dirtyFlag);
                    }
                    // Draw units
                    int unitCount = cell.collectUnits(cellUnits);
                    for (int i = 0; i < unitCount; ++i) {
                        Unit unit = (Unit) cellUnits.items[i];
                        // A ranged unit in state 1 is hidden unless its subState is 2.
                        if (unit.isRanged() && unit.state == 1 && unit.subState != 2) {
                            continue;
                        }

                        unit.drawIcon(pixelX, pixelY, GameState.dirtyFlag);
                    }
                }
            }
        }

        GameController.popClip();
    }

    /**
     * Sprite 15 goes five pixels below the point. While layer 17's low state is active, sprite 21
     * is drawn with frame 22, or frame 23 when focus is on layer 17. Sprite 24 frame 2 and the
     * number in font 0 come last. The last parameter is not read.
     */
    private static void drawStepNumber(Graphics g, int px, int py, int number, int unused) {
        GameState.sprites[15].setPalette(0);
        GameState.sprites[15].draw(g, 0, px, py + 5, 0);
        if (isLowStateActive(17)) {
            int frame = 22;
            if (GameState.focusActive && GameState.focusLayer == 17) {
                frame = 23;
            }
            GameState.sprites[21].draw(g, frame, px, py, 0);
        }
        GameState.sprites[24].draw(g, 2, px, py, 0);
        GameState.fonts[0].drawText(0, g, String.valueOf(number), px, py, 3);
    }

    /**
     * Civ 4 is hostile to every other civ. For any other pair, only a pair that includes the
     * player can be enemies, and the non-player side's isAtPeace decides. Example: with playerCiv
     * 2, civs 2 and 7 are enemies unless isAtPeace(7) holds, while civs 5 and 7 never are.
     */
    public static boolean areEnemies(int civ, int otherCiv) {
        if (civ == otherCiv) {
            return false;
        }

        if (civ != 4 && otherCiv != 4) {
            if (civ == GameState.playerCiv || otherCiv == GameState.playerCiv) {
                return !AiScript.isAtPeace(((civ == GameState.playerCiv) ? otherCiv : civ));
            }

            return false;
        }

        return true;
    }

    public static void clearSpecialFlag(int layer) {
        // The mask is set to 0 whichever id is cleared.
        GameState.flagsSet[layer] = false;
        GameState.activeStateMask = 0;
    }

    /**
     * Paints the planned path of the selected unit with the turn numbers.
     *
     * @param g Offscreen graphics object
     */
    static void paintPlannedPath(Graphics g) {
        // The cells in pendingList are in route order. The first segment is drawn from the
        // selected unit to items[0].
        UnitList path = GameState.pendingList;
        if (path.size < 1) {
            return;
        }

        GameState.fonts[0].setPalette(0);
        // A unit standing on a blocked cell starts with a cooldown of 10
        if (GridLogic.cellAt(GameState.selectedUnit.x, GameState.selectedUnit.y).hasCity()
                && GameState.selectedUnit.mp == 0) {
            // This writes the unit's mp: a unit in a city with 0 mp gets 10, which the turn count
            // below then reads as moves left this turn.
            GameState.selectedUnit.mp = 10;
        }
        Cell firstCell = (Cell) path.items[0];
        int selectedX = GridLogic.cellScreenX(GameState.selectedUnit.x, GameState.selectedUnit.y);
        int selectedY = GridLogic.cellScreenY(GameState.selectedUnit.x, GameState.selectedUnit.y);
        int stepX = GridLogic.cellScreenX(firstCell.x, firstCell.y);
        int stepY = GridLogic.cellScreenY(firstCell.x, firstCell.y);
        drawPathLine(g, stepX, stepY, selectedX, selectedY, 15);

        Cell cell = (Cell) path.items[0];
        // Entering a city owned by the player costs nothing; every other cell adds its moveCost.
        int spentMoves = 0;
        if (cell.getOwnerId() != GameState.playerCiv || !cell.hasCity()) {
            spentMoves = cell.moveCost;
        }
        // Turn numbering starts at 1 while the unit still has mp, and at 2 otherwise.
        int turn = GameState.selectedUnit.mp > 0 ? 1 : 2;

        // A one-cell path never enters the loop, so its badge is drawn here.
        if (path.size == 1) {
            drawStepNumber(g, stepX, stepY, turn, 2);
        }
        for (int step = 0; step < path.size - 1; ++step) {
            // The budget is mp in turn 1 and stat 32 afterwards. It is checked before the next
            // cost is added, so the number lands on the cell where the budget ran out. Example: mp
            // 3 and three cells costing 2 each: 1 is printed at the second cell and the badge 2 at
            // the last.
            int remainingMoves = (turn == 1) ? GameState.selectedUnit.mp : GameState.selectedUnit.get(32);
            if (remainingMoves - spentMoves <= 0) {
                GameState.fonts[0].drawText(0, g, String.valueOf(turn), stepX, stepY, 3);
                spentMoves = 0;
                ++turn;
            }
            Cell next = (Cell) path.items[step + 1];
            stepX = GridLogic.cellScreenX(next.x, next.y);
            stepY = GridLogic.cellScreenY(next.x, next.y);
            if (next.getOwnerId() != GameState.playerCiv || !next.hasCity()) {
                spentMoves += next.moveCost;
            }
            Cell previous = (Cell) path.items[step];
            drawPathLine(g, stepX, stepY, GridLogic.cellScreenX(previous.x, previous.y),
                    GridLogic.cellScreenY(previous.x, previous.y), 15);

            // The last cell always gets the badge with the turn it is reached in.
            if (step == path.size - 2) {
                drawStepNumber(g, stepX, stepY, turn, 2);
            }
        }
    }

    static void paintMap(Graphics g, boolean onlyDirty) {
        GameState.drawMapLayer(g, onlyDirty);
    }

    /**
     * Groups units of kind 0, with no further test, using the same swap partition as the other
     * sort helpers.
     */
    private static int sortCitiesFirst(int start) {
        for (int i = start; i < GameState.targetUnits.size; ++i) {
            Unit unit = (Unit) GameState.targetUnits.items[i];
            if (unit.kind != 0) {
                continue;
            }

            Unit swapped = (Unit) GameState.targetUnits.items[start];
            GameState.targetUnits.set(unit, start);
            GameState.targetUnits.set(swapped, i);
            ++start;
        }
        return start;
    }

    static final boolean isOnValidPlacement(Unit unit) {
        return isPlacementValid(unit, GridLogic.cellAt(unit.x, unit.y));
    }

    /**
     * Reads the same low half that isLowStateActive tests and setState writes.
     */
    public static int getLowBits(int layer) {
        return GameState.layerStates[layer] & 0xffff;
    }

    static final boolean tryAttackTarget(Unit attacker) {
        // distances runs parallel to nearbyUnits, which this method reads but does not fill. -1
        // marks a unit that is not a valid enemy.
        int[] distances = new int[GameState.nearbyUnits.size];
        for (int i = 0; i < GameState.nearbyUnits.size; ++i) {
            Unit other = (Unit) GameState.nearbyUnits.items[i];
            // An enemy qualifies if it is a city, or if it has no target and does not stand on a
            // city cell.
            if (areEnemies(attacker.getOwner(), other.getOwner()) && (other.isCity() || !isEngagedOrInCity(other))) {
                distances[i] = GameState.findPathCost(attacker, other);
                continue;
            }
            distances[i] = -1;
        }
        GameState.targetUnits.clear();
        int targetsInRange = 0;
        for (int i = 0; i < distances.length; ++i) {
            int pathCost = distances[i];
            // Only positive costs up to the attacker's stat 10 count, so a cost of 0 is never in
            // range.
            if (pathCost > 0 && pathCost <= attacker.get(10)) {
                GameState.targetUnits.add(GameState.nearbyUnits.items[i]);
                ++targetsInRange;
            }
        }
        if (targetsInRange == 0) {
            // Nothing in range: head for the closest reachable enemy
            Unit closestEnemy = null;
            int closestIndex;
            do {
                // Each pass takes the smallest non-negative distance, then marks it -1 so the next
                // pass moves on if findPath fails. When distances[0] is -1, the first non-negative
                // entry replaces it. Example: [-1, 6, 3] gives index 2 first, and if there is no
                // path, index 1.
                int lowerDistance = distances[0];
                int index = 0;

                for (int i = 1; i < distances.length; ++i) {
                    if (lowerDistance < 0 || distances[i] < lowerDistance && distances[i] >= 0) {
                        lowerDistance = distances[i];
                        index = i;
                    }
                }

                // When every entry is negative nothing reachable is left, and -1 ends the search.
                if (lowerDistance < 0) {
                    index = -1;
                }
                closestIndex = index;
                if (index == -1) {
                    break;
                }
                closestEnemy = (Unit) GameState.nearbyUnits.items[closestIndex];
                distances[closestIndex] = -1;
            } while (!GameState.findPath(attacker.orders, attacker.x, attacker.y, closestEnemy.x, closestEnemy.y,
                    attacker.getOwner(), 0, true, 87, false));

            if (closestIndex != -1) {
                attacker.setOpponent(closestEnemy);

                // A non-combatant target is queued for conversion instead of attacked.
                if (closestEnemy.isNonCombatant()) {
                    attacker.queueConversion();
                } else {
                    attacker.approachAndAttack();
                }

                return true;
            }
            return false;
        }
        // Targets are ranked before the survival filter, so the in-range search below reaches the
        // highest-priority group first.
        rankTargets(attacker);

        // For owner 4 the survival check is skipped and every ranked target is kept.
        if (attacker.getOwner() != 4) {
            // Drop targets whose counter-attack would kill the unit
            int i = 0;
            while (i < GameState.targetUnits.size) {
                Unit other = (Unit) GameState.targetUnits.items[i];

                int score;
                // Stat 8 of the target is lowered only to simulate its strike back, and it is put
                // back on both paths that change it.
                int savedHealth = other.get(8);
                int dealt = SaveStore.computeDamage(attacker, other);
                int remaining = other.get(8) - dealt;
                // A kill scores MAX_VALUE. A strike back that takes the attacker's stat 8 to zero
                // or below scores MIN_VALUE and removes the target. Example: 5 dealt on 12 health
                // leaves 7; if that target then deals 9 to an attacker with 8, the target is
                // dropped.
                if (remaining <= 0) {
                    score = Integer.MAX_VALUE;
                } else {
                    // Simulate the strike back with the damaged health
                    other.set(8, GameState.clampValue(remaining, 0));
                    int taken = SaveStore.computeDamage(other, attacker);
                    if (attacker.get(8) - taken <= 0) {
                        other.set(8, savedHealth);
                        score = Integer.MIN_VALUE;
                    } else {
                        other.set(8, savedHealth);
                        score = dealt - taken;
                    }
                }

                if (score == Integer.MIN_VALUE) {
                    GameState.targetUnits.removeAt(i);
                    continue;
                }
                i++;
            }
        }

        if (GameState.targetUnits.size < 1) {
            return false;
        }

        int k = 0;
        Unit candidate;
        boolean inRange;
        // Takes the first remaining target, in the order rankTargets set, whose distance is within
        // stat 10.
        do {
            candidate = (Unit) GameState.targetUnits.items[k];
            k++;
            inRange = GameState.distanceTo(attacker, candidate, false) <= attacker.get(10);
        } while (!inRange && k < GameState.targetUnits.size);

        // If no remaining target is within distance, the result is false even though some were
        // within path cost.
        if (inRange) {
            if (candidate.isNonCombatant()) {
                attacker.setOpponent(candidate);
                attacker.queueConversion();
            } else {
                attacker.beginAttack(candidate);
            }

            return true;
        }

        return false;
    }

    /**
     * Fills the title and the paged detail text of the selected slot.
     */
    private static void showSelectedObjective() {
        // The flat selected index is split into row and column by the row width, taken as the
        // index of the first empty slot in row 0, or the row's length when it is full.
        int titleId = GameState.objectiveTextId(GameState.objectiveGrid[GameState.selectedIndex / countFilledSlots(0)][GameState.selectedIndex % countFilledSlots(0)]);
        // Example of the split above: if row 0 has 4 filled slots, selectedIndex 6 reads row 1,
        // slot 2.
        String title = GameState.getText(titleId);

        // In AiScript mode the title is formatted with label (1, 2).
        if (AiScript.isInMode()) {
            title = Formatter.formatMessage(title, AiScript.getLabel(1, 2));
        }

        // selectedLabel is the text that the scrolling label in state 3 draws.
        GameState.selectedLabel = title;

        GameState.setText(30, 3, title);

        // Now to the lower additional info
        String detailFormat;
        int firstTitleId = 0;
        int firstDetailId = 0;

        // For text variant 1 the detail id is the scenario's first detail id plus the title's
        // offset from its first title id. Example: scenario 5 with titleId 5156 gives 5165 + 2 =
        // 5167. An unlisted scenario leaves both bases at 0, so the detail id equals titleId.
        if (GameState.textVariant == 1) {
            switch (GameState.scenario) {
                case 4: {
                    firstTitleId = 4123;
                    firstDetailId = 4130;
                    break;
                }
                case 5: {
                    firstTitleId = 5154;
                    firstDetailId = 5165;
                    break;
                }
                case 6: {
                    firstTitleId = 6157;
                    firstDetailId = 6161;
                    break;
                }
                case 7: {
                    firstTitleId = 7180;
                    firstDetailId = 7183;
                    break;
                }
                case 8: {
                    firstTitleId = 8202;
                    firstDetailId = 8205;
                    break;
                }
                case 9: {
                    firstTitleId = 9223;
                    firstDetailId = 9224;
                    break;
                }
                case 10: {
                    firstTitleId = 10244;
                    firstDetailId = 10245;
                    break;
                }
                case 11: {
                    firstTitleId = 11271;
                    firstDetailId = 11273;
                    break;
                }
                case 12: {
                    firstTitleId = 12303;
                    firstDetailId = 12307;
                    break;
                }
                case 13: {
                    firstTitleId = 13320;
                    firstDetailId = 13325;
                    break;
                }
                case 14: {
                    firstTitleId = 14345;
                    firstDetailId = 14349;
                    break;
                }
                case 15: {
                    firstTitleId = 15370;
                    firstDetailId = 15371;
                    break;
                }
                default: {
                    break;
                }
            }
            detailFormat = GameState.getText(firstDetailId + (titleId - firstTitleId));
        } else {
            detailFormat = GameState.getText(1118);
        }
        if (AiScript.isInMode()) {
            detailFormat = Formatter.formatMessage(detailFormat, AiScript.getLabel(1, 2));
        }

        String detail;
        // Title 14348 fills two placeholders with civStats 0 and 1. Every other title gets the
        // count from countAiLosses.
        switch (titleId) {
            case 14348: {
                String[] values = new String[2];
                values[0] = String.valueOf(GameState.civStats[0]);
                values[1] = String.valueOf(GameState.civStats[1]);
                detail = Formatter.formatMessage(detailFormat, values);
                break;
            }
            default: {
                detail = Formatter.formatMessage(detailFormat, "" + TriggerRunner.countAiLosses());
                break;
            }
        }

        GameState.setText(30, 4, detail);

        // Prepare paging of the detail text
        GameState.loadItem(30, 4);

        short[] info = GameState.fonts[0].wrapText(detail, GameState.itemWidth, false);

        GameState.pageTotalCount = (info[0] / 10) + (info[0] % 10 == 0 ? 0 : 1);
        GameState.firstLine = GameState.objectivesPage * 10;
        GameState.lineCount = 10;
        GameState.storeItem(30, 4);
    }

    /**
     * Each group sorter gets the index where the previous group ended, so the innermost call's
     * group lands at the front. A kind-0 attacker orders ranged, melee, skirmishers, siege, with
     * no city group. Attackers of any other kind except 1 leave the list as filled.
     */
    static final void rankTargets(Unit attacker) {
        if (attacker.kind == 0) {
            sortSiegeFirst(sortSkirmishersFirst(sortMeleeFirst(sortRangedFirst(0))));
            return;
        }
        if (attacker.kind == 1) {
            // Stat 34 picks the order. 1: cities, ranged, melee, siege, skirmishers. 2:
            // skirmishers, siege, melee, ranged, cities. 3: melee, ranged, cities, skirmishers,
            // siege. 4: cities, skirmishers, siege, melee, ranged. Any other value leaves the list
            // unchanged.
            switch (attacker.get(34)) {
                case 1: {
                    sortSkirmishersFirst(sortSiegeFirst(sortMeleeFirst(sortRangedFirst(sortCitiesFirst(0)))));
                    return;
                }
                case 2: {
                    sortCitiesFirst(sortRangedFirst(sortMeleeFirst(sortSiegeFirst(sortSkirmishersFirst(0)))));
                    return;
                }
                case 3: {
                    sortSiegeFirst(sortSkirmishersFirst(sortCitiesFirst(sortRangedFirst(sortMeleeFirst(0)))));
                    return;
                }
                case 4: {
                    sortRangedFirst(sortMeleeFirst(sortSiegeFirst(sortSkirmishersFirst(sortCitiesFirst(0)))));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    public static void enableItem(int layout, int item) {
        GameState.setItemEnabled(layout, item, true);
    }

    /**
     * State 0 prepares the screen, 1 shows the hidden soft keys again, 2 handles keys, and 3
     * draws. Any other value does nothing.
     */
    public static final void objectivesScreen(int state) {
        switch (state) {

            case 0: {
                GameState.renderIntro = true;
                SaveStore.restoreColors();

                // Soft keys 3 and 4 of layout 32 are hidden if they are visible. softKeyA and
                // softKeyB record this so that state 1 can show them again.
                GameState.softKeyA = false;
                GameState.loadItem(32, 3);
                if (GameState.itemVisible) {
                    GameState.setVisible(32, 3, false);
                    GameState.softKeyA = true;
                }

                GameState.softKeyB = false;
                GameState.loadItem(32, 4);
                if (GameState.itemVisible) {
                    GameState.setVisible(32, 4, false);
                    GameState.softKeyB = true;
                }

                GameState.setPanelState(30, 4);

                GameState.menuPending = false;

                // Compute number of options
                GameState.objectiveCount = GameState.countObjectives();

                GameState.loadItem(31, 0);

                // The height of item 0 of layout 31 becomes the vertical step between entries in
                // state 3.
                GameState.baseSpacing = GameState.itemHeight;

                // Select the first negative slot of each row
                for (int i = 0; i < GameState.objectiveGrid.length; i++) {
                    for (int slot = 0; slot < GameState.objectiveGrid[i].length; slot++) {
                        // The break leaves only the inner loop, so the last row that holds a
                        // negative slot sets selectedIndex. With no negative slot, selectedIndex
                        // keeps its earlier value.
                        if (GameState.objectiveGrid[i][slot] < 0) {
                            GameState.selectedIndex = slot + i * countFilledSlots(0);
                            break;
                        }
                    }
                }

                // Reset menu scroller and page
                GameState.pageTotalCount = 0;
                GameState.objectivesPage = 0;
                showSelectedObjective();
                GameState.dirty = true;

                // Both arrows are hidden when there is exactly one objective.
                GameState.setVisible(30, 8, GameState.objectiveCount != 1);
                GameState.setVisible(30, 9, GameState.objectiveCount != 1);

                GameState.setItemFrame(30, 6, 4);
                GameState.setVisible(30, 6, true);

                if (!GameState.canReturn) {
                    GameState.menuFromObjectives = false;
                    return;
                }
                break;
            }

            case 1: {
                // Re-show the soft keys
                if (GameState.softKeyA) {
                    GameState.setVisible(32, 3, true);
                    GameState.softKeyA = false;
                }

                if (GameState.softKeyB) {
                    GameState.setVisible(32, 4, true);
                    GameState.softKeyB = false;
                }

                GameState.objectivesFromMenu = false;
                break;
            }

            case 2: {
                // While a text page is open, keys are ignored unless the previous screen was 14 or
                // 8.
                if (hasCurrentPage()
                        && GameState.previousScreen != 14
                        && GameState.previousScreen != 8) {
                    return;
                }

                int key = GameState.pollInput();
                // Key 18 queues the current screen and opens screen 14, unless the objectives were
                // opened from the menu.
                if (key == 18 && !GameState.objectivesFromMenu) {
                    GameState.queueScreen(GameState.screenId);
                    GameState.menuFromObjectives = true;
                    GameState.goToScreen(14, true, true);
                    return;
                }

                // Key 19 returns to screen 14 when opened from the menu and to screen 8 otherwise,
                // with focus on item 6 of layout 30.
                if (key == 19) {
                    GameState.focusLayer = 30;
                    GameState.focusItem = 6;

                    TriggerRunner.playSound(12, 1);

                    GameState.goToScreen(GameState.objectivesFromMenu ? 14 : 8, true, true);

                    GameState.renderIntro = true;

                    return;
                }

                // Keys 4 and 3 move the detail text one page forward or back, staying within
                // pageTotalCount.
                if (key == 4
                        && GameState.objectivesPage < GameState.pageTotalCount - 1) {
                    GameState.objectivesPage += 1;
                    showSelectedObjective();
                    GameState.dirty = true;
                }

                if (key == 3
                        && GameState.objectivesPage > 0) {
                    GameState.objectivesPage -= 1;
                    showSelectedObjective();
                    GameState.dirty = true;
                }

                // pollInput is called again for each direction, unlike the single key value used
                // above.
                if (GameState.pollInput() == 1) {
                    // Changing the selection resets the page and page count. dirty then makes
                    // showSelectedObjective below recompute pageTotalCount for the new entry.
                    if (GameState.selectedIndex > 0) {
                        GameState.selectedIndex -= 1;
                        TriggerRunner.playSound(14, 1);
                        GameState.pageTotalCount = 0;
                        GameState.objectivesPage = 0;
                        GameState.dirty = true;
                    }
                }
                if (GameState.pollInput() == 2) {
                    if (GameState.selectedIndex < GameState.objectiveCount - 1) {
                        GameState.selectedIndex += 1;
                        TriggerRunner.playSound(14, 1);
                        GameState.pageTotalCount = 0;
                        GameState.objectivesPage = 0;
                        GameState.dirty = true;
                    }
                }

                // showSelectedObjective runs again whenever something changed, so the title and
                // page count follow the latest selection and page.
                if (GameState.dirty) {
                    showSelectedObjective();
                }
                return;
            }

            case 3: {
                if (GameState.dirty) {

                    // Report on whether the arrows should be enabled
                    GameState.setVisible(30, 8, GameState.objectiveCount != 1 && GameState.selectedIndex != 0);
                    GameState.setVisible(30, 9, GameState.objectiveCount != 1 && GameState.objectiveCount - 1 != GameState.selectedIndex);

                    GameState.drawPanel(GameState.gfx, 30, 0, 0);

                    GameState.setVisible(31, 1, false);
                    GameState.loadItem(31, 1);
                    int labelX = GameState.itemX;
                    int labelY = GameState.itemY;

                    GameState.labelScrolling = true;
                    GameState.loadItem(31, 0);
                    int menuX = GameState.itemX;
                    int menuY = GameState.itemY;

                    int visibleItems = 0;

                    for (int i = 0; i < GameState.objectiveGrid.length; i++) {
                        // Show at most two entries
                        for (int j = 0; j < GameState.objectiveGrid[i].length && visibleItems <= 1 && GameState.objectiveGrid[i][j] != 0; j++) {
                            int titleId = GameState.objectiveTextId(GameState.objectiveGrid[i][j]);

                            // Item 2 of layout 31 is shown only for slots holding a positive
                            // value.
                            GameState.setVisible(31, 2, GameState.objectiveGrid[i][j] > 0);
                            // Flat index of this entry, using the same row width as
                            // showSelectedObjective so that it compares with selectedIndex.
                            int index = j + i * countFilledSlots(0);
                            GameState.setVisible(31, 3, index == GameState.selectedIndex);
                            String title = GameState.getText(titleId);
                            if (AiScript.isInMode()) {
                                title = Formatter.formatMessage(title, AiScript.getLabel(1, 2));
                            }

                            GameState.setText(31, 1, title);

                            // With up to two objectives each entry is drawn at its own index.
                            // Otherwise a window starting one entry before the selection is used.
                            // Example: selectedIndex 3 draws index 2 at offset 0 and index 3 at
                            // offset 1, and visibleItems stops the loop after two entries.
                            if (GameState.objectiveCount <= 2) {
                                GameState.drawPanel(GameState.gfx, 31, menuX, menuY + (index * GameState.baseSpacing));
                                GameState.rowX = menuX;
                                GameState.rowY = menuY + (index * GameState.baseSpacing);
                                visibleItems++;
                            } else if (GameState.selectedIndex <= 1) {
                                GameState.drawPanel(GameState.gfx, 31, menuX, menuY + (index * GameState.baseSpacing));
                                visibleItems++;
                                GameState.rowX = menuX;
                                GameState.rowY = menuY + (index * GameState.baseSpacing);
                            } else if (index >= GameState.selectedIndex - 1) {
                                // Keep the entry before the selection visible
                                GameState.drawPanel(GameState.gfx, 31, menuX, menuY + ((index - (GameState.selectedIndex - 1)) * GameState.baseSpacing));
                                visibleItems++;
                                GameState.rowX = menuX;
                                GameState.rowY = menuY + ((index - (GameState.selectedIndex - 1)) * GameState.baseSpacing);
                            } else {
                                // rowY of -1 keeps the label block below from drawing for entries
                                // outside the window.
                                GameState.rowY = -1;
                            }

                            if (GameState.rowY > 0 && GameState.labelScrolling) {
                                GameController.pushClip();
                                GameState.setClip(30, GameState.rowY - 7 + labelY, 180, 15);
                                GameState.setColor(-15783832);
                                GameState.fillRect(30, GameState.rowY - 7 + labelY, 180, 15);
                                GameState.fonts[0].drawText(GameState.gfx, title, menuX + labelX, GameState.rowY + labelY, 3);
                                GameController.popClip();
                            }
                        }
                    }

                    // Draw scroller and page number
                    if (GameState.objectivesPage > 0) {
                        // The page arrows sit at x 5 and 235, y 160. The counter below shows, for
                        // example, 1/3 on the first of three pages.
                        GameState.sprites[33].draw(GameState.gfx, 27, 5, 160, 0);
                    }

                    if (GameState.objectivesPage < GameState.pageTotalCount - 1) {
                        GameState.sprites[33].draw(GameState.gfx, 28, 235, 160, 0);
                    }

                    // pageTotalCount is 0 until showSelectedObjective has computed it, so the
                    // counter can read 1/0.
                    GameState.fonts[0].drawText(0, GameState.gfx, "" + (GameState.objectivesPage + 1) + "/" + GameState.pageTotalCount, 120, 310, 3);
                }

                if (GameState.labelScrolling) {

                    // The scrolling label goes on row 38 for the first entry and on row 58 for any
                    // other.
                    if (GameState.selectedIndex == 0) {
                        GameState.rowY = 38;
                    } else {
                        GameState.rowY = 58;
                    }

                    // Scroll the long label text
                    GameState.rowX = 30;
                    GameController.pushClip();
                    GameState.setClip(GameState.rowX, GameState.rowY - 7, 240 - 2 * GameState.rowX, 15);
                    GameState.setColor(-15783832);
                    GameState.fillRect(GameState.rowX, GameState.rowY - 7, 240 - 2 * GameState.rowX, 15);
                    // The label starts at x 240 minus labelScrollX inside a 180-pixel band
                    // starting at x 30, and moves one pixel left on each call.
                    GameState.fonts[0].drawText(GameState.gfx, GameState.selectedLabel, 240 - GameState.labelScrollX, GameState.rowY, 6);

                    // When labelScrollX passes the text width plus 180, it goes back to 60, which
                    // starts the text again at the right edge of the band.
                    GameState.labelScrollX += 1;
                    GameState.textWidth = Sprite.lastWidth();
                    if (GameState.labelScrollX > GameState.textWidth + 240 - 2 * GameState.rowX) {
                        GameState.labelScrollX = 2 * GameState.rowX;
                    }

                    // Short labels are drawn centered instead
                    if (GameState.textWidth < 240 - 2 * GameState.rowX) {
                        // A label narrower than 180 pixels is redrawn centered at x 120, and
                        // scrolling stops until state 3 sets labelScrolling again.
                        GameState.setColor(-15783832);
                        GameState.fillRect(GameState.rowX, GameState.rowY - 7, 240 - 2 * GameState.rowX, 15);
                        GameState.fonts[0].drawText(GameState.gfx, GameState.selectedLabel, 120, GameState.rowY, 3);

                        GameState.labelScrolling = false;
                    }
                    GameController.popClip();
                }

                // Panel 28 is drawn only when the objectives were not opened from the menu.
                if (!GameState.objectivesFromMenu) {
                    GameState.drawPanel(GameState.gfx, 28, 0, 0);
                }
                if (GameState.showOverlay) {
                    GameState.drawPanel(GameState.gfx, 32, 0, 0);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public static void activate(int layer) {
        // State 4 lies in 1 to 7, so isLowStateActive reports it. The high field is set to 2 only
        // if it was 0.
        setState(layer, 4);
        if (getHighBits(layer) == 0) {
            setHighBits(layer, 2);
        }
    }

    /**
     * Same partition as sortRangedFirst, grouping kind-1 melee units.
     */
    private static int sortMeleeFirst(int start) {
        for (int i = start; i < GameState.targetUnits.size; ++i) {
            Unit unit = (Unit) GameState.targetUnits.items[i];
            if (unit.kind != 1 || !unit.isMelee()) {
                continue;
            }

            // Swap with the entry at the start position and advance it
            Unit swapped = (Unit) GameState.targetUnits.items[start];
            GameState.targetUnits.set(unit, start);
            GameState.targetUnits.set(swapped, i);
            ++start;
        }
        return start;
    }

    /**
     * Same partition as sortRangedFirst, grouping kind-1 skirmishers.
     */
    private static int sortSkirmishersFirst(int start) {
        for (int i = start; i < GameState.targetUnits.size; ++i) {
            Unit unit = (Unit) GameState.targetUnits.items[i];
            if (unit.kind != 1 || !unit.isSkirmisher()) {
                continue;
            }

            Unit swapped = (Unit) GameState.targetUnits.items[start];
            GameState.targetUnits.set(unit, start);
            GameState.targetUnits.set(swapped, i);
            ++start;
        }
        return start;
    }

    public static void setState(int layer, int state) {
        // The high field is kept and the low half replaced. A state wider than 16 bits would be
        // ORed into the high field. Example: a high field of 2 with state 4 gives 0x00020004.
        // States 0 and 8 also reset the slot.
        GameState.layerStates[layer] = getHighBits(layer) << 16 | state;

        if (state == 0 || state == 8) {
            GameState.resetSlot(layer);
        }
    }

    /**
     * Draws a frame of a sprite at the specified location.
     */
    public static void drawSprite(Graphics g, Sprite sprite, int frame, int px, int py, int unused) {
        // The last parameter is not read, and dirtyFlag is passed on to drawTile.
        GameState.drawTile(g, sprite, frame, px, py, 0, GameState.dirtyFlag);
    }

    public static void clearAll() {
        int i;
        // Every flag is cleared and the mask reset, with the same effect on the mask as
        // clearSpecialFlag.
        for (i = 0; i < GameState.flagsSet.length; i++) {
            GameState.flagsSet[i] = false;
        }
        GameState.activeStateMask = 0;
    }

    public static final void highlightReachable(int x, int y, int range) {
        // Every cell that collectReachable leaves in candidateCells is highlighted. Cells
        // highlighted earlier are not cleared here.
        GridLogic.collectReachable(x, y, GameState.candidateCells, range);

        for (int i = 0; i < GameState.candidateCells.size; i++) {
            ((Cell) GameState.candidateCells.items[i]).highlighted = true;
        }

        GameState.dirtyFlag = true;
    }

    public static boolean isPlacementValid(Unit unit, Cell cell) {
        // Example: with width 20, x must be 3 to 17, and y must be 2 to height minus 3.
        if (!(cell.x >= 3 && cell.x < GameState.width - 2
                && cell.y >= 2 && cell.y < GameState.height - 2)) {
            return false;
        }

        Unit other;
        for (int i = 0; i < GameState.nearbyUnits.size; ++i) {
            other = (Unit) GameState.nearbyUnits.items[i];
            // Any city among nearbyUnits within distance 3 of the cell rules it out.
            if (other.isCity() && GridLogic.distanceBetween(other, cell) <= 3) {
                return false;
            }
        }

        // A cell that has an owner is allowed only when isAllowed holds for this unit.
        if (cell.getOwnerId() != -1 && !GameState.isAllowed(cell, unit)) {
            return false;
        }

        return true;
    }

    /**
     * Markers are placed at equal fractions of the way from start toward end. Example: length 45
     * with spacing 15 gives count 3, with markers at 0, 1/3 and 2/3 of the way and none at the
     * end. paintPlannedPath passes the later cell as start, so frame 0 marks that cell.
     */
    private static void drawPathLine(Graphics g, int startX, int startY, int endX, int endY, int spacing) {
        int diffX = endX - startX;
        int diffY = endY - startY;
        int length = GameState.sqrt(diffX * diffX + diffY * diffY);
        // One marker every spacing pixels along the line. If the line is shorter than spacing, count is
        // 0 and nothing is drawn, which also keeps the division below from hitting 0.
        int count = length / spacing;
        // Only the first marker uses frame 0; the others use frame 1.
        for (int j = 0; j < count; j++) {
            int markerX = startX + j * diffX / count;
            int markerY = startY + j * diffY / count;
            int frame = (j == 0 ? 0 : 1);
            GameState.sprites[24].draw(g, frame, markerX, markerY, 0);
        }
    }

    /**
     * @return index of the first empty slot in the row, or the row's length if there is none
     */
    static int countFilledSlots(int row) {
        // This count serves as the row width for flat indexing. A zero stops the count even if
        // later slots hold values. Example: [-5, 3, 0, 7] gives 2.
        for (int i = 0; i < GameState.objectiveGrid[row].length; i++) {
            if (GameState.objectiveGrid[row][i] == 0) {
                return i;
            }
        }
        return GameState.objectiveGrid[row].length;
    }

}
