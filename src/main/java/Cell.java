import javax.microedition.lcdui.Graphics;

/**
 * A map cell. A cell made by copyTemplate carries a template's terrain values, and units and the
 * owning city are added later.
 */
public class Cell {
	int x;
	int y;
	int moveCost;
	boolean highlighted;
	boolean marked;
	int requiredTech;
	int groupId;
	int groupKey;
	int resource;
	int amount;
	int terrain;
	int tileId; // the tile drawn; an improvement or city tile keeps the tile it replaced (GridLogic.replaceCell)
	int templateId; // the template the cell was made from (createTile), which the save rebuilds it from
	int height;
	int score;
	int state;
	Unit owner;
	int layer;
	int buildTurns;
	boolean revealed; // the player has seen the cell (fog); saved with the map
	int defense;
	int food;
	int shields;
	int trade;
	int bonusFood;
	int bonusShields;
	int bonusTrade;
	int bonusRequirement;
	int improvementType;
	int baseType;
	private UnitList units = new UnitList(); // units on the cell
	private int cursor; // getFirstUnit / getNextUnit position

	/** Owner civ of the tile, -1 none. */
	int getOwnerId() {
		return owner == null ? -1 : owner.getOwner();
	}

	/** A city stands on the cell. */
	boolean hasCity() {
		// Only a unit whose isCity() holds counts as a city here. An owner set by claimTile does
		// not make this true.
		for (int i = 0; i < units.size; i++) {
			if (((Unit) units.items[i]).isCity()) {
				return true;
			}
		}
		return false;
	}

	/** The player has seen the cell. */
	boolean isRevealed() {
		return revealed;
	}

	/** Water (terrain 1): no site for a city or an improvement. */
	boolean isWater() {
		return terrain == 1;
	}

	/** The unit cannot stand here: water, or a cell that cannot be entered. */
	boolean isImpassableFor(Unit u) {
		return terrain == 1 || moveCost <= 0;
	}

	/** Units already stand here. */
	boolean isLocked() {
		return hasUnits();
	}

	/** Draws the tile at pixel x, y (its centre): a placeholder fill by terrain and frame tileId of the terrain sheet; g null = the map buffer. */
	void drawCell(Graphics g, int px, int py) {
		Graphics target = GameState.mapTarget(g);
		// Water takes its colour even when improved. A land tile without an improvement gets the
		// darker green.
		target.setColor(terrain == 1 ? 0x1C3C78 : improvementType != -1 ? 0x3C6428 : 0x2C5020);
		target.fillRect(px - GameState.tileW / 2, py - GameState.rowHeight / 2, GameState.tileW, GameState.rowHeight);
		GameState.tileImages[0].setPalette(0);
		GameState.drawTile(target, GameState.tileImages[0], tileId, px, py, 0, false);
	}

	/** Clears list, adds the cell's units and returns their count. */
	int collectUnits(UnitList list) {
		list.clear();
		UnitList.add(units, list);
		return units.size;
	}

	/** A fresh copy of this tile template (no position, no units). */
	Cell copyTemplate() {
		Cell copy = new Cell();
		copy.moveCost = moveCost;
		copy.requiredTech = requiredTech;
		copy.groupId = groupId;
		copy.groupKey = groupKey;
		copy.resource = resource;
		copy.amount = amount;
		copy.terrain = terrain;
		copy.tileId = tileId;
		// templateId takes the template's tileId, so the copy still names its template after its
		// own tileId is replaced.
		copy.templateId = tileId;
		copy.height = height;
		copy.state = state;
		copy.layer = layer;
		copy.buildTurns = buildTurns;
		copy.defense = defense;
		copy.food = food;
		copy.shields = shields;
		copy.trade = trade;
		copy.bonusFood = bonusFood;
		copy.bonusShields = bonusShields;
		copy.bonusTrade = bonusTrade;
		copy.bonusRequirement = bonusRequirement;
		copy.improvementType = improvementType;
		copy.baseType = baseType;
		return copy;
	}

	/** One value of a tile template record of the level pack (keys in its header). */
	void setTemplateValue(String key, int value) {
		// Unknown keys throw, so a misspelt key stops the level load instead of leaving the field
		// at 0.
		if (key.equals("t")) {
			terrain = value;
		} else if (key.equals("m")) {
			moveCost = value;
		} else if (key.equals("d")) {
			defense = value;
		} else if (key.equals("f")) {
			food = value;
		} else if (key.equals("s")) {
			shields = value;
		} else if (key.equals("r")) {
			trade = value;
		} else if (key.equals("b")) {
			baseType = value;
		} else if (key.equals("i")) {
			improvementType = value;
		} else if (key.equals("g")) {
			groupId = value;
		} else if (key.equals("k")) {
			groupKey = value;
		} else if (key.equals("o")) {
			resource = value;
		} else if (key.equals("a")) {
			amount = value;
		} else if (key.equals("n")) {
			buildTurns = value;
		} else if (key.equals("p")) {
			requiredTech = value;
		} else if (key.equals("q")) {
			bonusRequirement = value;
		} else if (key.equals("bf")) {
			bonusFood = value;
		} else if (key.equals("bs")) {
			bonusShields = value;
		} else if (key.equals("br")) {
			bonusTrade = value;
		} else if (key.equals("h")) {
			height = value;
		} else {
			throw new IllegalArgumentException("tile key " + key);
		}
	}

	/** The first unit on the cell (starts the walk of getNextUnit), null none. */
	Unit getFirstUnit() {
		// There is one cursor per cell. A walk started inside another walk of the same cell
		// restarts the outer one.
		cursor = 0;
		return units.size > 0 ? (Unit) units.items[0] : null;
	}

	/** The next unit of the walk started by getFirstUnit, null at the end. */
	Unit getNextUnit() {
		// The cursor is pre-incremented, so the first call after getFirstUnit returns items[1].
		// Past the end it keeps returning null.
		return ++cursor < units.size ? (Unit) units.items[cursor] : null;
	}

	/** 1 = the player has seen the cell. */
	void setVisibility(int visibility) {
		revealed = visibility == 1;
	}

	/** The tile carries a built improvement. */
	boolean hasImprovement() {
		return improvementType != -1;
	}

	boolean hasUnits() {
		return units.size > 0;
	}

	void removeUnit(Unit u) {
		units.remove(u);
	}

	void addUnit(Unit u) {
		// A unit sits on a cell's stack at most once, so a repeated add leaves one entry.
		if (!units.contains(u)) {
			units.add(u);
		}
	}

	/** A city owns the cell or units stand on it. */
	boolean isOccupied() {
		// owner is the city that claimed the tile (GameState.claimTile), so a claimed empty tile
		// counts as occupied.
		return owner != null || hasUnits();
	}

	/** No rule of the game marks a cell captured, so trigger condition 34 never holds. */
	boolean isCaptured() {
		return false;
	}

	/** Trigger action 9 sets a cell field; no field of the cell is named by an index, so it changes nothing. */
	void setField(int field, int value) {
	}

	/** Rough terrain (a defence bonus) also adds to the damage of a unit attacking from it. */
	boolean hasTerrainBonus() {
		return defense > 0;
	}

	/** The cell carries a resource. */
	boolean isBonusTile() {
		return resource != -1;
	}

	/** A unit that still defends the cell (a city first, then a combat unit), or null. */
	Unit getDefender() {
		Unit defender = null;
		for (int i = 0; i < units.size; i++) {
			Unit u = (Unit) units.items[i];
			// A living city (stats[8] > 0) is returned at once, even if a combat unit came earlier
			// in the stack. Otherwise the first living combat unit is the defender.
			if (u.get(8) > 0 && u.isCity()) {
				return u;
			}
			if (u.get(8) > 0 && u.isCombatUnit() && defender == null) {
				defender = u;
			}
		}
		return defender;
	}
}
