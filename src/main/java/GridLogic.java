/**
 * Grid and tile helper routines.
 */
public final class GridLogic {

    /**
     * Find the nearest friendly unit of the given kind that passes the requested neighbour checks.
     */
    public static final Unit findCheapestMatch(Unit preferredUnit, int preferredTile, boolean checkBlocking, boolean checkTargeted, boolean checkNonblocking) {
      Unit bestUnit = null;
      int best = Integer.MAX_VALUE;

      for (int i = 0; i < GameState.units.size; i++) {
    	Unit u = (Unit) GameState.units.items[i];
    	if (u.isCity()) {
          // Stat 0 is compared with preferredTile as a unit kind, not as a cell index.
          if (u.get(0) == preferredTile) {
    		Cell tile = cellAt(u.x, u.y);
    		boolean notTargeted = !u.isSameTile(preferredUnit);
    		boolean result = notTargeted;
    		// When checkTargeted is set, the blocking-neighbour test replaces the accumulated
    		// result rather than being and-ed with it; this is only equivalent because the check
    		// runs first.
    		if (checkTargeted) {
    			result = notTargeted && !hasBlockingNeighbor(tile);}
    		if (checkNonblocking) {
    			result = result && !hasNonBlockingNeighbor(tile);}
    		if (result) {
    			int dist = GameState.getDistance(preferredUnit, u);
    			// A strict less-than keeps the earliest unit in list order when distances tie. The
    			// result is null if no unit qualifies.
    			if (dist < best) {
    				best = dist;
    				bestUnit = u;}
    			}
              }
    	}}

      return bestUnit;
    }

    
    public static Cell takeRandomTarget(Cell startCell) {
        GameState.selected.clear(); 
        for (int i = 0; i < GameState.tileCells.length; i++) {
            int score = GameState.tileCells[i].priority;
            if ((GameState.tileCells[i].groupId == startCell.groupKey) &&
            		((score == -1) || (Formatter.isReady(score, startCell.getOwnerId() == GameState.playerCiv))))          {
                GameState.selected.add(GameState.tileCells[i].getUnit());}}
        if (GameState.selected.size > 0) {
        	int index = GameState.randomInt(0, GameState.selected.size);  
        	// The list is filled with the units returned by getUnit(), but each element is cast to
        	// Cell here.
        	return (Cell) GameState.selected.items[index];}
        return null;
    }


    /**
     * True if more than one unit of the requested kind (blocking or not) with a positive stat 8 stands on the cell.
     */
    public static boolean hasMultipleStacked(int x, int y, boolean friendly) {
	    Cell tile = cellAt(x, y);
	    int count = 0;
	    // Iteration relies on the cell's internal cursor through getFirstUnit and getNextUnit, so
	    // a nested walk over the same cell would disturb it.
	    for (Unit u = tile.getFirstUnit(); u != null; u = tile.getNextUnit()) {
		    if ((friendly && u.isCombatUnit() && !u.isCity()) || (!friendly && !u.isCombatUnit())) {
		        if (u.get(8) > 0) {
		        	count++;}}
	    }
	    // The method returns true only when two or more units match; a single match gives false.
	    return count > 1;
    }

    public static int countTilesOfKind(int kind, boolean stacked) {
        int kindCount = 0; 
        for (int i = 0; i < GameState.units.size; i++) {
        	Unit p = (Unit) GameState.units.items[i];
        	if (p.isRecruit() && (p.get(0) == kind)) {
        		kindCount++;}}
        // Stacked tiles are counted with side 0 and added on top of the count of hostile units, so
        // a unit can be counted twice.
        return kindCount + (stacked ? countStackedTiles(kind, 0, false) : 0);
    }

  /**
   * Look up the row/column offset of the given direction in the neighbour pattern of row sx.
   */
  public static void locateInPattern(int sx, int sy, int[] buffer) {
    int parity = GameState.getRowOffset(sx) % 2;
    // Rows with an even offset read pattern rows 0-2 and odd ones rows 3-5, so hex rows alternate
    // between two neighbour tables. The output is the matching row index minus one, giving an
    // offset of -1, 0 or 1; if no entry equals the direction the buffer keeps its previous
    // contents.
    for (int dy = parity * 3; dy < 3 + parity * 3; dy++) {
      for (int dx = 0; dx < 3; dx++)
        if (GameState.pattern[dy][dx] == sy) { buffer[0] = dy - parity * 3 - 1; buffer[1] = dx - 1; }}
  }

  /**
   * Find the first side-0 unit with status -2 that is owned by the player.
   */
  static Unit findFreeTile() {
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

  
  public static boolean hasNonBlockingNeighbor(Cell tile) {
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
  int cy = (y + GameState.scrollY + GameState.rowHeight / 2) / GameState.rowHeight;
  // Even rows are shifted by half a tile width before dividing, so the column depends on the row
  // parity computed above.
  int cx = (x + GameState.scrollX + (1 - (cy % 2)) * GameState.tileW / 2) / GameState.tileW;
  buffer[0] = cy; 
  buffer[1] = cx;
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
    static final int countMatchingTiles(int kind, int owner) {
    	int count = 0;
    	for (int i = 0; i < GameState.units.size; i++) {
            Unit cur = (Unit) GameState.units.items[i];
            if ((cur.get(0) == kind) && (cur.get(34) == owner))  
            	{count++;}
    	}
    	return count;
    }
    
    /**
     * Count the side-0 units of the given kind whose side-1 target has the given stat 4.
     */
    static final int countStackedTiles(int id, int side, boolean scan) {
    	int count = 0;
    	for (int i = 0; i < GameState.units.size; i++) {
    		Unit cur = (Unit) GameState.units.items[i];
    		if (cur.get(0) == id) {
    			if ((cur.kind == 0) && (cur.production != null) && (cur.production.kind == 1)) {
    				if (cur.production.get(4) == side) {
    					count++;}
    			}}
        }
    	return count;
  }
    
    static final int distanceBetween(Unit a, Cell b) {
          return GameState.hexDistance(a.x, a.y, b.x, b.y);}
    

    
    static boolean activateRegionHelper(UnitList buf, int x, int y, int player, int depth) {
    	return GameState.tryMoveUnit(buf, x, y, player, depth, -1, 0, true, 7, false);
    }
    
    public static boolean hasAdjacentMatch(Cell start, int side, int status, Unit parent) {
    	Cell tile = start;
        for (Unit u = tile.getFirstUnit(); u != null; u = tile.getNextUnit()) {
            if (u.kind == 1 && ((status == -1) || (u.get(4) == status)) && (u != parent)) {
            	return true;}}
        return false; 
	}
    
    static boolean isBorderCell(int px, int py) {
    return !(px >= 1 && px < GameState.width - 1 && py >= 1 && py < GameState.height - 1);
}
    
    
    static void setAllFlags(boolean f) {
	for (int i = 0; i < GameState.flags.length; i++) {
		// Every flag is stored as the negation of f.
		GameState.flags[i] = !f;
	}}
    
  
    public static void clearFlags() {
        for (int i = 0; i < GameState.units.size; i++) {
        	Unit u = (Unit) GameState.units.items[i];
        	u.hasAttacked = false;
        }
    }

    public static boolean hasBlockingNeighbor(Cell tile) {
    	    Unit u = tile.getFirstUnit();
    	    do {
    	        if (u != null && u.isCombatUnit()) {
    	            return true;}
    	    } while ((u = tile.getNextUnit()) != null);
    	    return false;
  }

    static boolean matchesFilter(Cell tile, int state, int player) {
    	boolean neutral = false;
    	boolean own = false;
    	boolean anyStatic = false;
    	boolean ownOwner = false;
    	boolean hostileOwner = false;
    	boolean neutralSame = false;
    	boolean neutralOwner = false;

        Unit u = tile.getFirstUnit();
        int ownerRef = tile.getOwnerId();
    	// neutralOwner is set when either side is unset (-1), the owner is the player, or the two
    	// are enemies.
    	if ((player == -1) || (ownerRef == -1) || 
    	   (ownerRef == player) || GameLogic.areEnemies(player, ownerRef))
    		neutralOwner = true;

        
        while (u != null) {
        	
            // Each unit falls into exactly one of three classes (friendly, blocking, other), and
            // is then split by whether its owner differs from the player.
            if (u.isCity()) {
            	if (player != u.getType()) {
            		own = true;}
            	else {ownOwner = true;}
            }
            
            else if (u.isCombatUnit()) {
        		if (player != u.getType()) {
        			anyStatic = true;}
        		else {hostileOwner = true;}
        	}
        		else {
        			if (player != u.getType()) {
        				neutral = true;}
        			else {neutralSame = true;}
        	}
            
            u = tile.getNextUnit();
        } 

        // Evaluate restrictions
        boolean result = true;
        // Bit 1 assigns the result rather than combining it, so it must be tested first. The other
        // bits each further restrict it, and bit 0x40 requires neutralOwner instead of forbidding
        // a flag.
        if ((state & 1) != 0) {
        result = !anyStatic;
        }
        if ((state & 2) != 0) {
        	result = result && !neutral;
        }	
        if ((state & 4) != 0) {
        	result = result && !own;
        }
        if ((state & 0x10) != 0) {
        	result = result && !hostileOwner;
        }	
        if ((state & 8) != 0) {
        	result = result && !neutralSame;
        }	
        if ((state & 0x20) != 0) {
        	result = result && !ownOwner;
        }	
        if ((state & 0x40) != 0) {
        	result = result && neutralOwner;
        }
        
  
        return result;
   }

    
    static boolean isInnerCell(int px, int py) {
	return px > 4 && px < GameState.width - 4 && py > 4 && py < GameState.height - 4;
    }

    public static final void offsetCell(int x, int y, int i, int[] buf) {
    // The pattern is looked up with x as the row and i as the direction, then the offsets are
    // added to x and y. The result can fall outside the grid, so callers check inBounds before
    // indexing cells.
    locateInPattern(x, i, buf);
    buf[0] += x;
    buf[1] += y;
  }
    
        
    static int cellToPixelX(int cx, int cy) {
    return cx * GameState.rowHeight - GameState.scrollY;
}
    
    public static boolean hasTarget(Cell tile, boolean checkStatic) {
        if (checkStatic) {
          // When checkStatic is set, only owner ids below 3 count as a target.
          if ((tile.ownerId != -1) && (tile.ownerId < 3)) {
            return true;
          }	
          return false;
        } 
        if (tile.ownerId != -1) {
          return true;
        }
        return false;
      }
    
    public static final void selectTile(Unit u) {
        u.selected = true;
        GameState.selectedUnit = u;
        GameState.lastUnit = u;
        u.turnActions++;
        boolean tryMove = false;
        if (TriggerRunner.isOwnedByPlayer(GameState.selectedUnit)) {
 
            if (GameState.selectedUnit.isCombatUnit()) {
              if (GameState.autoMove) {
                // This condition reduces to being non-friendly or being able to act.
                if (!u.isCity() || (u.isCity() && u.ready)) {
                  tryMove = GameState.hasTargets(GameState.selectedUnit, 1, GameState.selected);
                }  
              }
              if (tryMove) {
                GameState.processList(GameState.selected);
              }
              
            }	else if (GameState.selectedUnit.isRecruit()) {
              GameState.needRefresh = true;
            } 
        	
        }
        
        GameState.applyStep(1, false);
        GameState.dirty = true;
      }
    
    
    static int sumStatistic(int kind, int stat) {
	    int total = 0;
	    for (int i = 0; i < GameState.units.size; i++) {
	    	Unit p = (Unit) GameState.units.items[i];
	    	if (p.get(0) == kind) {
	    		total += p.get(stat);}
	    	}
	    return total;}
    
    
    
    public static final boolean isFilled(int x, int y) {
    Cell tile = cellAt(x, y);
    return tile.hasUnits();
}

    static boolean inBounds(int x, int y) {
    return x >= 0 && x < GameState.width && y >= 0 && y < GameState.height;
}

    static final int interpolate(int a, int b, int t, int limit, boolean quad) {
      // The interpolation is integer with truncation, for example a=0, b=10, t=1, limit=3 gives 3.
      // A limit of zero throws, and the quad flag is ignored.
      return a + (b - a) * t / limit;}
    
    
    public static final boolean activateRegion(int x, int y, int depth) {
    boolean updated = false;
    UnitList cells = collectReachable(x, y, null, depth);
    for (int i = 0; i < cells.size; i++) {
      Cell c = (Cell) cells.items[i];
      if (!c.isRevealed()) {
        updated = true;
        c.setVisibility(1);
        c.highlighted = true;
        // After marking a cell, it and its immediate neighbours are flagged dirty so they are
        // redrawn.
        collectReachable(c.x, c.y, GameState.scratchCells, 1);
        for (int j = 0; j < GameState.scratchCells.size; j++) {
          ((Cell) GameState.scratchCells.items[j]).highlighted = true;}
        }
      }
    if (updated) {
      GameState.needRefresh = true;
      GameState.redrawAll();}
    
    return updated;
  }
    
    public static void relocateCell(Cell tile) {
        // Only dirty cells are relocated.
        if (!tile.isAvailable()) {
            return; 
        }

        Cell fresh = GameState.createTile(tile.groupId);
        // The replacement cell inherits the terrain, tile id, height and coordinates of the old
        // one.
        replaceCell(tile.x, tile.y, fresh);

        // The score below is read from the old tile object after it has been swapped out of the
        // grid.
        int score = tile.ownerId;
        int owner = Formatter.lookupGroup(score);
        int ownership = tile.getOwnerId();

        if ((tile.ownerId != -1) &&
            ((owner == -1) || (Formatter.isReady(owner, ownership == GameState.playerCiv)))) {
            // The tile's value is removed from the owner's score.
            Formatter.addCount(ownership, tile.ownerId, -tile.amount);
        }

        int value = tile.x;
        int owner2 = tile.y;
        GameState.refreshTile(value, owner2, true);
    }
    

    public static final Cell cellAt(int x, int y) {
    // Off-grid coordinates return null, and callers such as isFilled and findLinkedTile
    // dereference the result without a null check.
    if (inBounds(x, y)) {
      return GameState.cellGrid[x][y];}
    return null;
}

    public static int countUnlinkedTiles(int kind) {
        int plainCount = 0; 
        for (int i = 0; i < GameState.units.size; i++) {
        	Unit p = (Unit) GameState.units.items[i];
        	if (p.kind == 0) {
        		if (p.get(0) == kind) {
        			plainCount++;}}
        }
        return plainCount;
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
    
    
    static Unit findLinkedTile(int x, int y) {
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
    static void propagateDepth(Cell origin, UnitList findSpace) {
        for (int i = 0; i < 6; i++) {
            offsetCell(origin.x, origin.y, i, GameState.neighborBuf);
            if (inBounds(GameState.neighborBuf[0], GameState.neighborBuf[1])) {
                Cell tile = GameState.cellGrid[GameState.neighborBuf[0]][GameState.neighborBuf[1]];
                if ((tile.moveCost > 0) && !findSpace.contains(tile)) {
                    Cell tmpCell = tile;
                    // The score starts at Integer.MIN_VALUE and becomes the best neighbour score
                    // already in findSpace minus this cell's weight. For example, neighbours
                    // scored 10 and 7 with weight 3 give 7.
                    tile.score = Integer.MIN_VALUE;

                    for (int j = 0; j < 6; j++) {
                        offsetCell(tmpCell.x, tmpCell.y, j, GameState.neighborBuf);
                        if (inBounds(GameState.neighborBuf[0], GameState.neighborBuf[1])) {
                            Cell nb = GameState.cellGrid[GameState.neighborBuf[0]][GameState.neighborBuf[1]];
                            if (findSpace.contains(nb)) {
                                int d = nb.score - tmpCell.moveCost;
                                if (d > tmpCell.score) tmpCell.score = d;
                            }}
                        }
                    // The cell is added before recursing so that later calls skip it. Recursion
                    // continues only while the score stays positive, which bounds the depth by the
                    // accumulated weights.
                    findSpace.add(tile);
                    if (tile.score > 0) propagateDepth(tile, findSpace);
                }}
            }
        }
    
    
    public static final Unit findTileByKind(int side, int status, int value, boolean wantBase) {
        for (int i = 0; i < GameState.unitPool.size; i++) {
        	Unit p = (Unit) GameState.unitPool.items[i];
        	if (p.kind == side) {
        		if (p.get(4) == value) {
        			if (wantBase) {
        				return p.copy();}
        			return p;
                }}
        }
        return null;
    }
    
    

    public static int countSolidOfType(int kind) {
        int kindCount = 0; 
        for (int i = 0; i < GameState.units.size; i++) {
        	Unit p = (Unit) GameState.units.items[i];
        	if ((p.isCombatUnit()) && (p.kind == 1) && (p.get(0) == kind)) {
        		kindCount++;}}
        return kindCount;
    }


    public static final void enableAllFlags() {
    GameState.applyFlags(true);
  }
    
    
    public static void refreshCell(int x, int y, boolean flag, int value) {
	    GameState.queueMove(x, y, flag, 0, value);
    }
    

    public static final boolean overlapsRect(int px, int py, int x, int y, int w, int h) {
    // Each test is widened by the radius so that partial overlaps count as hits.
    int range = GameState.getRadius(GameState.tileW, GameState.rowHeight);
    return px + range > x && px - range < x + w && py + range > y && py - range < y + h;
}
 

    
    static int cellToPixelY(int cx, int cy) {
        // Odd rows are shifted right by half a tile width.
        return cy * GameState.tileW + (GameState.tileW * (cx % 2) / 2);}
  

    static void commitSelection() {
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
    
    public static final void updateTile(int x, int y, Unit p) {
    Cell tile = cellAt(x, y);
    GameState.claimTile(tile, p);
}
    


    public static boolean hasMovableTile(int x, int y, boolean passive) {
        Cell tile = cellAt(x, y);
        // This overwrites the shared selected list.
        tile.setUnits(GameState.selected);
        for (int i = 0; i < GameState.selected.size; i++) {
        	Unit p = (Unit) GameState.selected.items[i];
            if (p.kind == 1) {
              if ((passive && p.isCombatUnit()) || (!passive && !p.isCombatUnit())) {
                if (!TriggerRunner.isOwnedByPlayer(p)) {
                  return true;}
              }
            }
     }
        return false;
    }
    
    static void toCellPixel(int cx, int cy, int[] buffer) {
	    buffer[0] = cellToPixelY(cx, cy) - GameState.scrollX;
	    buffer[1] = cellToPixelX(cx, cy);    
}
   

    static int rowTopPixel(int cx, int cy) {
    return cellToPixelY(cx, cy) - GameState.scrollX;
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
				activateRegion(u.x, u.y, u.getVisionRange());
			}
		}
		TriggerRunner.updateUnitSelection();
		GameState.redrawAll();
	}
}
