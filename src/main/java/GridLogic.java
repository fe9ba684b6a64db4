/**
 * Grid and tile helper routines.
 */
public final class GridLogic {

    /**
     * Find the nearest friendly unit of the given kind that passes the requested neighbour checks.
     */
    public static final Unit findNearestCity(Unit fromUnit, int civ, boolean checkBlocking, boolean requireNoCombatUnit, boolean requireNoNonCombatUnit) {
      Unit bestUnit = null;
      int bestDistance = Integer.MAX_VALUE;

      for (int i = 0; i < GameState.units.size; i++) {
    	Unit u = (Unit) GameState.units.items[i];
    	if (u.isCity()) {
          // Stat 0 is compared with civ as the owner, not as a cell index.
          if (u.get(0) == civ) {
    		Cell tile = cellAt(u.x, u.y);
    		boolean notOnSameCell = !u.isSameTile(fromUnit);
    		boolean qualifies = notOnSameCell;
    		// When requireNoCombatUnit is set, the combat-unit test replaces the accumulated
    		// result rather than being and-ed with it; this is only equivalent because the check
    		// runs first.
    		if (requireNoCombatUnit) {
    			qualifies = notOnSameCell && !hasCombatUnit(tile);}
    		if (requireNoNonCombatUnit) {
    			qualifies = qualifies && !hasNonCombatUnit(tile);}
    		if (qualifies) {
    			int dist = GameState.getDistance(fromUnit, u);
    			// A strict less-than keeps the earliest unit in list order when distances tie. The
    			// result is null if no unit qualifies.
    			if (dist < bestDistance) {
    				bestDistance = dist;
    				bestUnit = u;}
    			}
              }
    	}}

      return bestUnit;
    }

    
    public static Cell pickRandomImprovement(Cell startCell) {
        GameState.scratchList.clear(); 
        for (int i = 0; i < GameState.tileCells.length; i++) {
            int requiredTech = GameState.tileCells[i].requiredTech;
            if ((GameState.tileCells[i].groupId == startCell.groupKey) &&
            		((requiredTech == -1) || (Formatter.isReady(requiredTech, startCell.getOwnerId() == GameState.playerCiv))))          {
                GameState.scratchList.add(GameState.tileCells[i].copyTemplate());}}
        if (GameState.scratchList.size > 0) {
        	// The list is filled with the template copies returned by copyTemplate(), so each element is
        	// cast to Cell here.
        	return (Cell) GameState.scratchList.items[GameState.randomInt(0, GameState.scratchList.size)];}
        return null;
    }


    /**
     * True if more than one unit of the requested kind (combat or not) with a positive stat 8 stands on the cell.
     */
    public static boolean hasMultipleStacked(int x, int y, boolean combat) {
	    Cell tile = cellAt(x, y);
	    int count = 0;
	    // Iteration relies on the cell's internal cursor through getFirstUnit and getNextUnit, so
	    // a nested walk over the same cell would disturb it.
	    for (Unit u = tile.getFirstUnit(); u != null; u = tile.getNextUnit()) {
		    if ((combat && u.isCombatUnit() && !u.isCity()) || (!combat && !u.isCombatUnit())) {
		        if (u.get(8) > 0) {
		        	count++;}}
	    }
	    // The method returns true only when two or more units match; a single match gives false.
	    return count > 1;
    }

    public static int countRecruits(int civ, boolean includeInProduction) {
        int count = 0; 
        for (int i = 0; i < GameState.units.size; i++) {
        	Unit unit = (Unit) GameState.units.items[i];
        	if (unit.isRecruit() && (unit.get(0) == civ)) {
        		count++;}}
        // Cities producing unit type 0 are added on top of the count of recruits when
        // includeInProduction is set.
        return count + (includeInProduction ? countCitiesProducing(civ, 0, false) : 0);
    }

  /**
   * Look up the row/column offset of the given direction in the neighbour pattern of the row.
   */
  public static void locateInPattern(int row, int direction, int[] buffer) {
    int parity = GameState.getRowOffset(row) % 2;
    // Rows with an even offset read pattern rows 0-2 and odd ones rows 3-5, so hex rows alternate
    // between two neighbour tables. The output is the matching row index minus one, giving an
    // offset of -1, 0 or 1; if no entry equals the direction the buffer keeps its previous
    // contents.
    for (int dy = parity * 3; dy < 3 + parity * 3; dy++) {
      for (int dx = 0; dx < 3; dx++)
        if (GameState.pattern[dy][dx] == direction) { buffer[0] = dy - parity * 3 - 1; buffer[1] = dx - 1; }}
  }

  /**
   * Find the first kind-0 unit with cityFocus -2 that is owned by the player.
   */
  static Unit findIdleCity() {
    Unit u = null;
    for (int i = 0; i < GameState.units.size; i++) {
	    u = (Unit) GameState.units.items[i]; 
	    if (u.kind == 0) {
	    	if ((u.cityFocus == -2) && TriggerRunner.isOwnedByPlayer(u)) {
	    		// The blocked flag is global, so when it is set no unit can be returned at all.
	    		if (!GameState.blocked) {
	    			return u;}}	
	    	}}
    return null;
  }

  
  public static boolean hasNonCombatUnit(Cell tile) {
	    Unit u = tile.getFirstUnit();
	    // The do-while also handles an empty cell, because u is null-checked before use.
	    do {
	        if (u != null && !u.isCombatUnit()) {
	            return true;}
	    } while ((u = tile.getNextUnit()) != null);
    return false;
  }

  /**
   * Convert pixel coordinates to (row, column) cell indices.
   */
  static void toCellCoords(int x, int y, int[] buffer) {
  // Adding half a tile height before dividing rounds to the nearest row rather than truncating.
  int row = (y + GameState.scrollY + GameState.rowHeight / 2) / GameState.rowHeight;
  // Even rows are shifted by half a tile width before dividing, so the column depends on the row
  // parity computed above.
  int col = (x + GameState.scrollX + (1 - (row % 2)) * GameState.tileW / 2) / GameState.tileW;
  buffer[0] = row; 
  buffer[1] = col;
}
  
  

    /**
     * Collect the cells within the given number of steps of (x, y).
     */
    public static final UnitList collectReachable(int x, int y, UnitList buf, int depth) {
        // A supplied buffer is cleared and reused, so any earlier contents are lost to the caller.
        UnitList out = buf != null ? buf : new UnitList();
        out.clear();
        out.add(GameState.cellGrid[x][y]);
        for (int step = 0; step < depth; step++) {
            // The size is captured before the loop so that cells added in this step are only
            // expanded in the next one; each step therefore grows the set by exactly one ring.
            // Depth 0 returns just the start cell.
            int count = out.size;
            for (int i = 0; i < count; i++) {
                Cell base = (Cell) out.items[i];
                for (int dir = 0; dir < 6; dir++) {
                    offsetCell(base.x, base.y, dir, GameState.neighborBuf);
                    // The contains check keeps each cell in the list at most once, but it is a
                    // linear scan, so cost grows with the square of the number of cells collected.
                    if (inBounds(GameState.neighborBuf[0], GameState.neighborBuf[1]) && !out.contains(GameState.cellGrid[GameState.neighborBuf[0]][GameState.neighborBuf[1]]))
                        out.add(GameState.cellGrid[GameState.neighborBuf[0]][GameState.neighborBuf[1]]);}
            }
        }
        return out;
      }
    
    
    /**
     * Count the units whose stat 0 and stat 34 match the given values.
     */
    static final int countUnitsOfRole(int civ, int role) {
    	int count = 0;
    	for (int i = 0; i < GameState.units.size; i++) {
            Unit unit = (Unit) GameState.units.items[i];
            if ((unit.get(0) == civ) && (unit.get(34) == role))  
            	{count++;}
    	}
    	return count;
    }
    
    /**
     * Count the kind-0 units of the given civ whose kind-1 production has the given stat 4.
     */
    static final int countCitiesProducing(int civ, int unitType, boolean scan) {
    	int count = 0;
    	for (int i = 0; i < GameState.units.size; i++) {
    		Unit city = (Unit) GameState.units.items[i];
    		if (city.get(0) == civ) {
    			if ((city.kind == 0) && (city.production != null) && (city.production.kind == 1)) {
    				if (city.production.get(4) == unitType) {
    					count++;}
    			}}
        }
    	return count;
  }
    
    static final int distanceBetween(Unit a, Cell b) {
          return GameState.hexDistance(a.x, a.y, b.x, b.y);}
    

    
    static boolean canReach(UnitList path, int x, int y, int targetX, int targetY) {
    	return GameState.findPath(path, x, y, targetX, targetY, -1, 0, true, 7, false);
    }
    
    public static boolean hasOtherUnitOfType(Cell tile, int kind, int unitType, Unit excluded) {
        for (Unit u = tile.getFirstUnit(); u != null; u = tile.getNextUnit()) {
            if (u.kind == 1 && ((unitType == -1) || (u.get(4) == unitType)) && (u != excluded)) {
            	return true;}}
        return false; 
	}
    
    static boolean isBorderCell(int px, int py) {
    return !(px >= 1 && px < GameState.width - 1 && py >= 1 && py < GameState.height - 1);
}
    
    
    static void setAllFlags(boolean off) {
	for (int i = 0; i < GameState.flags.length; i++) {
		// Every flag is stored as the negation of off.
		GameState.flags[i] = !off;
	}}
    
  
    public static void clearFlags() {
        for (int i = 0; i < GameState.units.size; i++) {
        	Unit u = (Unit) GameState.units.items[i];
        	u.hasAttacked = false;
        }
    }

    public static boolean hasCombatUnit(Cell tile) {
    	    Unit u = tile.getFirstUnit();
    	    do {
    	        if (u != null && u.isCombatUnit()) {
    	            return true;}
    	    } while ((u = tile.getNextUnit()) != null);
    	    return false;
  }

    static boolean matchesFilter(Cell tile, int mask, int civ) {
    	boolean foreignNonCombat = false;
    	boolean foreignCity = false;
    	boolean foreignCombat = false;
    	boolean ownCity = false;
    	boolean ownCombat = false;
    	boolean ownNonCombat = false;
    	boolean territoryAllowed = false;

        Unit u = tile.getFirstUnit();
        int cellOwner = tile.getOwnerId();
    	// territoryAllowed is set when either side is unset (-1), the owner is civ, or the two
    	// are enemies.
    	if ((civ == -1) || (cellOwner == -1) || 
    	   (cellOwner == civ) || GameLogic.areEnemies(civ, cellOwner))
    		territoryAllowed = true;

        
        while (u != null) {
        	
            // Each unit falls into exactly one of three classes (city, combat, other), and
            // is then split by whether its owner differs from civ.
            if (u.isCity()) {
            	if (civ != u.getOwner()) {
            		foreignCity = true;}
            	else {ownCity = true;}
            }
            
            else if (u.isCombatUnit()) {
        		if (civ != u.getOwner()) {
        			foreignCombat = true;}
        		else {ownCombat = true;}
        	}
        		else {
        			if (civ != u.getOwner()) {
        				foreignNonCombat = true;}
        			else {ownNonCombat = true;}
        	}
            
            u = tile.getNextUnit();
        } 

        // Evaluate restrictions
        boolean result = true;
        // Bit 1 assigns the result rather than combining it, so it must be tested first. The other
        // bits each further restrict it, and bit 0x40 requires territoryAllowed instead of forbidding
        // a flag.
        if ((mask & 1) != 0) {
        result = !foreignCombat;
        }
        if ((mask & 2) != 0) {
        	result = result && !foreignNonCombat;
        }	
        if ((mask & 4) != 0) {
        	result = result && !foreignCity;
        }
        if ((mask & 0x10) != 0) {
        	result = result && !ownCombat;
        }	
        if ((mask & 8) != 0) {
        	result = result && !ownNonCombat;
        }	
        if ((mask & 0x20) != 0) {
        	result = result && !ownCity;
        }	
        if ((mask & 0x40) != 0) {
        	result = result && territoryAllowed;
        }
        
  
        return result;
   }

    
    static boolean isInnerCell(int px, int py) {
	return px > 4 && px < GameState.width - 4 && py > 4 && py < GameState.height - 4;
    }

    public static final void offsetCell(int x, int y, int direction, int[] buf) {
    // The pattern is looked up with x as the row and the direction, then the offsets are
    // added to x and y. The result can fall outside the grid, so callers check inBounds before
    // indexing cells.
    locateInPattern(x, direction, buf);
    buf[0] += x;
    buf[1] += y;
  }
    
        
    static int cellScreenY(int row, int col) {
    return row * GameState.rowHeight - GameState.scrollY;
}
    
    public static boolean hasResource(Cell tile, boolean firstThreeOnly) {
        if (firstThreeOnly) {
          // When firstThreeOnly is set, only resources below 3 count.
          if ((tile.resource != -1) && (tile.resource < 3)) {
            return true;
          }	
          return false;
        } 
        if (tile.resource != -1) {
          return true;
        }
        return false;
      }
    
    public static final void selectUnit(Unit u) {
        u.selected = true;
        GameState.selectedUnit = u;
        GameState.lastUnit = u;
        u.turnActions++;
        boolean targetsFound = false;
        if (TriggerRunner.isOwnedByPlayer(GameState.selectedUnit)) {
 
            if (GameState.selectedUnit.isCombatUnit()) {
              if (GameState.autoMove) {
                // This condition reduces to being a non-city or being able to act.
                if (!u.isCity() || (u.isCity() && u.ready)) {
                  targetsFound = GameState.hasTargets(GameState.selectedUnit, 1, GameState.scratchList);
                }  
              }
              if (targetsFound) {
                GameState.highlightTargets(GameState.scratchList);
              }
              
            }	else if (GameState.selectedUnit.isRecruit()) {
              GameState.needRefresh = true;
            } 
        	
        }
        
        GameState.applyStep(1, false);
        GameState.dirty = true;
      }
    
    
    static int sumStatistic(int civ, int stat) {
	    int total = 0;
	    for (int i = 0; i < GameState.units.size; i++) {
	    	Unit unit = (Unit) GameState.units.items[i];
	    	if (unit.get(0) == civ) {
	    		total += unit.get(stat);}
	    	}
	    return total;}
    
    
    
    public static final boolean isFilled(int x, int y) {
    return cellAt(x, y).hasUnits();
}

    static boolean inBounds(int x, int y) {
    return x >= 0 && x < GameState.width && y >= 0 && y < GameState.height;
}

    static final int interpolate(int a, int b, int t, int limit, boolean quad) {
      // The interpolation is integer with truncation, for example a=0, b=10, t=1, limit=3 gives 3.
      // A limit of zero throws, and the quad flag is ignored.
      return a + (b - a) * t / limit;}
    
    
    public static final boolean revealArea(int x, int y, int depth) {
    boolean revealedAny = false;
    UnitList cells = collectReachable(x, y, null, depth);
    for (int i = 0; i < cells.size; i++) {
      Cell c = (Cell) cells.items[i];
      if (!c.isRevealed()) {
        revealedAny = true;
        c.setVisibility(1);
        c.highlighted = true;
        // After marking a cell, it and its immediate neighbours are flagged dirty so they are
        // redrawn.
        collectReachable(c.x, c.y, GameState.scratchCells, 1);
        for (int j = 0; j < GameState.scratchCells.size; j++) {
          ((Cell) GameState.scratchCells.items[j]).highlighted = true;}
        }
      }
    if (revealedAny) {
      GameState.needRefresh = true;
      GameState.redrawAll();}
    
    return revealedAny;
  }
    
    public static void removeImprovement(Cell tile) {
        // Only cells with an improvement are replaced.
        if (!tile.hasImprovement()) {
            return; 
        }

        Cell fresh = GameState.createTile(tile.groupId);
        // The replacement cell inherits the terrain, tile id, height and coordinates of the old
        // one.
        replaceCell(tile.x, tile.y, fresh);

        // The resource below is read from the old tile object after it has been swapped out of the
        // grid.
        int requiredTech = Formatter.techForResource(tile.resource);
        int ownerCiv = tile.getOwnerId();

        if ((tile.resource != -1) &&
            ((requiredTech == -1) || (Formatter.isReady(requiredTech, ownerCiv == GameState.playerCiv)))) {
            // The tile's value is removed from the owner's score.
            Formatter.addCount(ownerCiv, tile.resource, -tile.amount);
        }

        GameState.refreshTile(tile.x, tile.y, true);
    }
    

    public static final Cell cellAt(int x, int y) {
    // Off-grid coordinates return null, and callers such as isFilled and cityAt
    // dereference the result without a null check.
    if (inBounds(x, y)) {
      return GameState.cellGrid[x][y];}
    return null;
}

    public static int countCities(int civ) {
        int cityCount = 0; 
        for (int i = 0; i < GameState.units.size; i++) {
        	Unit unit = (Unit) GameState.units.items[i];
        	if (unit.kind == 0) {
        		if (unit.get(0) == civ) {
        			cityCount++;}}
        }
        return cityCount;
    }
    
    
    public static final void getNeighbors(int x, int y, Cell[] out) {
    for (int i = 0; i < 6; i++) {
      offsetCell(x, y, i, GameState.neighborBuf);
      if (inBounds(GameState.neighborBuf[0], GameState.neighborBuf[1])) {
        out[i] = cellAt(GameState.neighborBuf[0], GameState.neighborBuf[1]);
      } else {
        out[i] = null;}
    }
}
    

    public static final void replaceCell(int cx, int cy, Cell tile) {
        Cell old = GameState.cellGrid[cx][cy];
        tile.terrain = old.terrain;
        tile.tileId = old.tileId;
        tile.height = old.height;
        tile.x = cx;
        tile.y = cy;
        // The owning city, the fog and the units standing there belong to the place, not to the tile.
        tile.owner = old.owner;
        tile.revealed = old.revealed;
        // so do a road (its layer and halved move cost) and a city-site mark
        if (old.layer != 0) {
            tile.layer = old.layer;
            tile.moveCost = old.moveCost;
        }
        tile.marked = old.marked;
        for (Unit u = old.getFirstUnit(); u != null; u = old.getNextUnit()) {
            tile.addUnit(u);
        }
        GameState.cellGrid[cx][cy] = tile;
        if (GameState.cursorCell == old) {
            GameState.cursorCell = tile;
        }
      }
    
    
    static Unit cityAt(int x, int y) {
	    Cell tile = cellAt(x, y);
	    Unit u = tile.getFirstUnit();
	    do {
		    if (u != null && u.isCity()) {
			    return u;}
    } while ((u = tile.getNextUnit()) != null);
    return null;
}
    
    
    /**
     * Compute recursive "depth" metrics.
     */
    static void propagateDepth(Cell origin, UnitList region) {
        for (int i = 0; i < 6; i++) {
            offsetCell(origin.x, origin.y, i, GameState.neighborBuf);
            if (inBounds(GameState.neighborBuf[0], GameState.neighborBuf[1])) {
                Cell tile = GameState.cellGrid[GameState.neighborBuf[0]][GameState.neighborBuf[1]];
                if ((tile.moveCost > 0) && !region.contains(tile)) {
                    // The score starts at Integer.MIN_VALUE and becomes the best neighbour score
                    // already in region minus this cell's weight. For example, neighbours
                    // scored 10 and 7 with weight 3 give 7.
                    tile.score = Integer.MIN_VALUE;

                    for (int j = 0; j < 6; j++) {
                        offsetCell(tile.x, tile.y, j, GameState.neighborBuf);
                        if (inBounds(GameState.neighborBuf[0], GameState.neighborBuf[1])) {
                            Cell nb = GameState.cellGrid[GameState.neighborBuf[0]][GameState.neighborBuf[1]];
                            if (region.contains(nb)) {
                                int candidateScore = nb.score - tile.moveCost;
                                if (candidateScore > tile.score) tile.score = candidateScore;
                            }}
                        }
                    // The cell is added before recursing so that later calls skip it. Recursion
                    // continues only while the score stays positive, which bounds the depth by the
                    // accumulated weights.
                    region.add(tile);
                    if (tile.score > 0) propagateDepth(tile, region);
                }}
            }
        }
    
    
    public static final Unit findTemplate(int kind, int typeStat, int type, boolean asCopy) {
        for (int i = 0; i < GameState.unitPool.size; i++) {
        	Unit template = (Unit) GameState.unitPool.items[i];
        	if (template.kind == kind) {
        		if (template.get(4) == type) {
        			if (asCopy) {
        				return template.copy();}
        			return template;
                }}
        }
        return null;
    }
    
    

    public static int countCombatUnits(int civ) {
        int count = 0; 
        for (int i = 0; i < GameState.units.size; i++) {
        	Unit unit = (Unit) GameState.units.items[i];
        	if ((unit.isCombatUnit()) && (unit.kind == 1) && (unit.get(0) == civ)) {
        		count++;}}
        return count;
    }


    public static final void enableAllFlags() {
    GameState.applyFlags(true);
  }
    
    
    public static void refreshCell(int x, int y, boolean flag, int value) {
	    GameState.queueCellRefresh(x, y, flag, 0, value);
    }
    

    public static final boolean overlapsRect(int px, int py, int x, int y, int w, int h) {
    // Each test is widened by the radius so that partial overlaps count as hits.
    int range = GameState.getRadius(GameState.tileW, GameState.rowHeight);
    return px + range > x && px - range < x + w && py + range > y && py - range < y + h;
}
 

    
    static int cellWorldX(int row, int col) {
        // Odd rows are shifted right by half a tile width.
        return col * GameState.tileW + (GameState.tileW * (row % 2) / 2);}
  

    static void commitPendingPath() {
    // An empty queue leaves the unit's orders and the move state unchanged.
    if (GameState.pendingList.size == 0) return;
    // The queue, planned from the unit's cell, replaces its orders and the unit starts along them.
    GameState.selectedUnit.clearOrders();
    UnitList.add(GameState.pendingList, GameState.selectedUnit.orders);
    GameState.pendingList.clear();
    GameState.selectedUnit.targetY = -1;
    GameState.selectedUnit.targetX = -1;
    GameState.selectedUnit.startMoving();
    GameState.selectedUnit.dirty = false;
    if (GameState.moveState == 2) {
      // Move state 2 drops back to 1 only while the unit still has moves left.
      if (GameState.selectedUnit.mp > 0) GameState.moveState = 1;
    }
  }    
    
    public static final void claimTileAt(int x, int y, Unit city) {
    GameState.claimTile(cellAt(x, y), city);
}
    


    public static boolean hasForeignUnit(int x, int y, boolean combat) {
        Cell tile = cellAt(x, y);
        // This overwrites the shared scratch list.
        tile.collectUnits(GameState.scratchList);
        for (int i = 0; i < GameState.scratchList.size; i++) {
        	Unit unit = (Unit) GameState.scratchList.items[i];
            if (unit.kind == 1) {
              if ((combat && unit.isCombatUnit()) || (!combat && !unit.isCombatUnit())) {
                if (!TriggerRunner.isOwnedByPlayer(unit)) {
                  return true;}
              }
            }
     }
        return false;
    }
    
    static void toCellPixel(int row, int col, int[] buffer) {
	    buffer[0] = cellWorldX(row, col) - GameState.scrollX;
	    buffer[1] = cellScreenY(row, col);    
}
   

    static int cellScreenX(int row, int col) {
    return cellWorldX(row, col) - GameState.scrollX;
}

	/** True for a water cell (terrain 1). */
	static boolean isWaterTile(int x, int y) {
		return cellAt(x, y).terrain == 1;
	}

	/**
	 * Refreshes the map state that depends on ownership after the player converts a unit: the fog
	 * lifts around every unit of the player, the player's cities look for targets again, and the
	 * map is redrawn.
	 */
	static void refreshOwnership() {
		for (int i = 0; i < GameState.units.size; i++) {
			Unit u = (Unit) GameState.units.items[i];
			if (u.kind == 1 && TriggerRunner.isOwnedByPlayer(u)) {
				revealArea(u.x, u.y, u.getVisionRange());
			}
		}
		TriggerRunner.updateCityTargetFlags();
		GameState.redrawAll();
	}
}
