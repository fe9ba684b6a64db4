/*
 * Models both cities (kind 0) and map units (kind 1) in one class, with their numeric attributes
 * in the stats array and their behaviour in a tick-driven state machine. Callers schedule a state
 * with transition, setState or the start/queue methods, and the next update call commits it and
 * runs the matching case, so every change takes effect one tick later. startTurn and healTurn
 * reset per-turn values, recompute city yields through recalcCityStats and count down production,
 * builds and roads, which update then completes. paint and paintHealth draw units and the city
 * info panel, sharing the static infoPanelVisible and clearSelection flags across all units.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {
	/**
	 * 0 makes isCity true and 1 marks a map unit; deliverProduct also accepts 3 for a finished
	 * building.
	 */
	int kind;
	/**
	 * state and subState are the committed pair that update switches on; nextState and
	 * pendingSubState hold the pair written by transition until the next update copies them over.
	 */
	int state;
	int nextState;
	/**
	 * Follow-up state run after a path is walked, for example an attack queued by
	 * approachAndAttack; -1 means nothing is queued.
	 */
	int queuedState;
	int queuedSubState;
	int subState;
	int pendingSubState;
	int spriteId;
	/**
	 * Milliseconds left in the current move or flight leg, counted down from progressMax; position
	 * follows the share progressMax - progress of progressMax.
	 */
	int progress;
	int progressMax;
	int auxCounter;
	int y;
	int x;
	/**
	 * Tile the unit was last redrawn on, so a finished step can refresh both the tile left and the
	 * tile entered.
	 */
	private int savedTileY;
	private int savedTileX;
	int destX;
	int destY;
	int startX;
	int startY;
	/**
	 * Point (homeX, 0) on the approach line where a flying unit ends its exit leg.
	 */
	private int homeX;
	private int homeY;
	int pixelX;
	int pixelY;
	/**
	 * All four start at -1; hasActivity treats cachedOrderD other than -1 as pending work.
	 */
	int cachedOrderA;
	int cachedOrderC;
	int cachedOrderD;
	int cachedOrderB;
	int spareX;
	/**
	 * When set, the next update moves queuedState and queuedSubState into the pending pair before
	 * committing.
	 */
	private boolean hasQueued;
	/**
	 * Set on a defender that was in state 5 when attacked; resolveCombat then cuts its damage to
	 * 70 percent.
	 */
	private boolean fortified;
	/**
	 * Movement points: units reload stats[32] each turn, cities 100, and each step spends the
	 * cell's moveCost.
	 */
	int mp;
	/**
	 * A copy of the template being built, never the template itself; its turnsLeft and totalTurns
	 * count the build down.
	 */
	Unit production;
	int totalTurns;
	byte turnsLeft;
	/**
	 * -2 means no production and no focus (the panel shows its idle item), -1 is set when
	 * production starts; recalcCityStats reads 0 (no upkeep), 1 (a quarter of trade to shields)
	 * and 2 (a quarter of trade to income).
	 */
	int cityFocus;
	int lastAttackTurn;
	Unit target;
	Unit partner;
	/**
	 * Path cells in walking order; item 0 is the next step and is removed when it is entered.
	 */
	UnitList orders = new UnitList();
	TileFx animator;
	Cell buildTile;
	int roadTurns;
	boolean selected;
	boolean attacking;
	boolean highlighted;
	boolean autoMode;
	boolean ready;
	boolean hasAttacked;
	boolean dirty;
	private String label;
	int turnActions;
	int spareIndex = -1;
	/**
	 * Last values turned into text, so paint builds a new string only when the number changes.
	 */
	private int cachedStrength;
	private int cachedSize;
	private String strengthText;
	private String sizeText;
	/**
	 * Indexed by the stat constants used throughout; set stores through a short cast, so values
	 * outside the short range wrap.
	 */
	public short[] stats = new short[55];
	/**
	 * Per-type availability for a city: 0 unavailable, 1 available, 2 built, 3 blocked for lack of
	 * a resource; allocated only for cities initialized while not loading.
	 */
	byte[] unitStates;
	byte[] buildingStates;
	private Unit linkedUnit;
	private boolean locked;
	public int animId;
	public int animLoop;
	/**
	 * Shared by every unit: set when a city panel is drawn, cleared in startTurn for a city with
	 * production.
	 */
	public static boolean infoPanelVisible = false;
	public static boolean clearSelection = false;
	/**
	 * Animation frame before this tick's advance, the lower bound findProjectileFrame scans from.
	 */
	private int animStart;
	/**
	 * Milliseconds until the next shot of a city volley (combat subState 4).
	 */
	private int shotDelay;
	int shotCount;
	public boolean onScreen = false;
	/**
	 * Makes the first movement tick keep the current pixel position instead of snapping to destX
	 * and destY.
	 */
	private boolean skipNextMove = false;
	/**
	 * Times a non-player unit found its arrival tile overfull; past 3 the unit is destroyed.
	 */
	private int blockedCount;

	public final int get(int stat) {
		return stats[stat];
	}

	public final void set(int stat, int value) {
		stats[stat] = (short) value;
	}

	public final void add(int stat, int amount) {
		stats[stat] += amount;
	}

	/**
	 * Adds percent of the current value with integer division: 40 at 10 becomes 44, and 20 at -75
	 * becomes 20 - 15 = 5.
	 */
	public final void adjust(int stat, int percent) {
		stats[stat] += stats[stat] * percent / 100;
	}

	private void saveTilePosition() {
		savedTileY = y;
		savedTileX = x;
	}

	/**
	 * Pixel position comes from the grid: horizontal from GridLogic.cellWorldX and vertical from x
	 * times the row height, so x selects the row here.
	 */
	public Unit(int spriteId, int x, int y, int kind) {
		this.spriteId = spriteId;
		pixelX = GridLogic.cellWorldX(x, y);
		pixelY = x * GameState.rowHeight;
		this.y = y;
		this.x = x;
		saveTilePosition();
		cachedOrderC = -1;
		cachedOrderA = -1;
		cachedOrderB = -1;
		cachedOrderD = -1;
		selected = false;
		this.kind = kind;
		transition(0, 0);
		queuedState = -1;
		queuedSubState = -1;
		hasQueued = false;
		linkedUnit = null;
		locked = false;
		lastAttackTurn = -1;
		cityFocus = -2;
	}

	/**
	 * Only identity, position, kind and stats carry over; animator, production, orders and the
	 * state arrays start fresh in the copy.
	 */
	public final Unit copy() {
		Unit unit = new Unit(spriteId, x, y, kind);
		System.arraycopy(stats, 0, unit.stats, 0, stats.length);
		return unit;
	}

	/**
	 * Sets up sprites always, and with complete true also claims land, allocates city state and
	 * fills starting stats, or for units starts the idle animation and loads movement points.
	 */
	public final void initialize(boolean complete) {
		if (isCity()) {
			updateEraSprite();
		} else {
			if (animator == null) {
				animator = new TileFx();
			}
			animator.setSprite(GameState.unitSprites[spriteId]);
		}
		if (complete) {
			if (isCity()) {
				set(27, 0);
				UnitList tiles = GameState.tempTiles;
				GameState.tempTiles.clear();
				tiles.add(GameState.cellGrid[x][y]);
				GridLogic.claimTileAt(x, y, this);
				// One pass claims a single ring: the city tile plus each in-bounds, unowned
				// neighbour of the six, evicting any units standing there.
				for (int pass = 0; pass < 1; pass++) {
					// only the tiles present before this pass are expanded
					int size = tiles.size;
					for (int i = 0; i < size; i++) {
						Cell cell = (Cell) tiles.items[i];
						for (int dir = 0; dir < 6; dir++) {
							GridLogic.offsetCell(cell.x, cell.y, dir, GameState.tempCoords);
							if (GridLogic.inBounds(GameState.tempCoords[0], GameState.tempCoords[1])
									&& !tiles.contains(GameState.cellGrid[GameState.tempCoords[0]][GameState.tempCoords[1]])
									&& GridLogic.cellAt(GameState.tempCoords[0], GameState.tempCoords[1]).owner == null) {
								tiles.add(GameState.cellGrid[GameState.tempCoords[0]][GameState.tempCoords[1]]);
								GridLogic.claimTileAt(GameState.tempCoords[0], GameState.tempCoords[1], this);
								TriggerRunner.evictUnits(GameState.cellGrid[GameState.tempCoords[0]][GameState.tempCoords[1]]);
							}
						}
					}
				}
				// Marks tiles within 2 of the new city, after its territory is set.
				GameLogic.highlightReachable(x, y, 2);
				if (!GameState.isLoading) {
					unitStates = new byte[11];
					buildingStates = new byte[24];
					// Each starting building is marked built and its template stats are added to
					// the city's own stats.
					for (int i = 0; i < GameState.startBuildings.length; i++) {
						short building = GameState.startBuildings[i];
						setBuildingState(building, 2);
						applyBuildingStats(building);
					}
				}
				// getGrowthThreshold indexes growthTable with size - 1, so the size must be set before
				// stats[25].
				if (stats[1] == 0) {
					set(1, GameState.startCitySize);
				}
				set(26, 0);
				set(24, 0);
				set(25, getGrowthThreshold());
				// Also advances growth and may extend the border, so initialize counts as the
				// city's first turn of growth.
				recalcCityStats();
				mp = 100;
			} else {
				setAnimation(stats[36], -1);
				// With advance 3 owned, combat units get 10 percent more on stats 12 and 31: 20
				// becomes 22.
				if (isCombatUnit() && TriggerRunner.isAdvanceOwned(3)) {
					adjust(12, 10);
					adjust(31, 10);
				}
				mp = stats[32];
			}
			pixelX = GridLogic.cellWorldX(x, y);
			pixelY = x * GameState.rowHeight;
			dirty = false;
		}
	}

	private void setAnimation(int animation, int loop) {
		if (animator != null) {
			animId = animation;
			animLoop = loop;
			animator.play(animation, loop);
		}
	}

	public final void applyAnimation() {
		if (animator != null) {
			animator.play(animId, animLoop);
		}
	}

	public final void updateEraSprite() {
		// Eras 0 to 2 use sprite 8, later eras sprite 9.
		if (GameState.era < 3) {
			spriteId = 8;
			return;
		}
		spriteId = 9;
	}

	public final void drawIcon(int px, int py, boolean flag) {
		// Units joined to a city (9), flying (12) or about to die (nextState 8) are not drawn
		// unless selected.
		if (state != 9 && state != 12 && nextState != 9 && nextState != 12 && nextState != 8 || selected) {
			if (kind == 0) {
				short size = stats[1];
				// City frame by size: 1 to 5 uses frame 0, 6 to 10 frame 1, 11 and up frame 2;
				// size 7 draws frame 1.
				GameState.drawTile(null, GameState.unitSprites[spriteId], size < 6 ? 0 : size < 11 ? 1 : 2, px, py, 0, flag);
				return;
			}
			if (kind == 1) {
				GameState.drawTile(null, GameState.unitSprites[spriteId], animator.getAnimation(), px, py, 0, flag);
			}
		}
	}

	public final void drawAnimation(int px, int py) {
		if (state != 9 && nextState != 9) {
			if (kind == 1) {
				animator.setPosition(px, py);
				animator.paint();
			}
		}
	}

	public final void paint(Graphics graphics, int px, int py, boolean showInfo) {
		if (state != 9 && nextState != 9 || selected) {
			// Only cities get this branch: the selected city when showInfo is set, a city with
			// production, or a ready player city while moves are pending.
			if ((showInfo && this == GameState.selectedUnit || isCity() && production != null
					|| ready && GameState.movesPending && TriggerRunner.isOwnedByPlayer(this)) && isCity()) {
				boolean canFire = ready && GameState.movesPending && TriggerRunner.isOwnedByPlayer(this);
				if (canFire) {
					GameController.pushClip();
					// infoPanelVisible is static and shared by every unit. Once one city has drawn
					// its panel, later cities only draw health and return. startTurn clears it for a
					// city with production.
					if (infoPanelVisible) {
						GameState.setClip(0, 34, 240, 243);
					}
					// Frame 1 marks the city the highlight currently points to.
					int frame = GameState.highlightActive && GameState.highlightedUnit == this ? 1 : 0;
					GameState.sprites[26].draw(graphics, frame, px, py - 35, 0);
					GameController.popClip();
				}
				if (infoPanelVisible) {
					paintHealth(graphics, px, py + 10);
					GameController.resetClip();
					return;
				}
				GameState.setVisible(12, 1, isCapital());
				boolean producing = production != null;
				// The panel text is filled for the selected city or any player city; strength is
				// the full value with bonuses (base false).
				if (this == GameState.selectedUnit || TriggerRunner.isOwnedByPlayer(this)) {
					int strength = getAttackStrength(false);
					if (cachedStrength != strength) {
						cachedStrength = strength;
						strengthText = new StringBuffer().append("").append(cachedStrength).toString();
					}
					if (cachedSize != stats[1]) {
						cachedSize = stats[1];
						sizeText = new StringBuffer().append("").append(cachedSize).toString();
					}
					GameState.setText(12, 2, label);
					GameState.setText(12, 7, sizeText);
					GameState.setText(12, 3, strengthText);
					GameState.setItemFrame(12, 0, 1);
					if (TriggerRunner.isOwnedByPlayer(this)) {
						boolean hasProduction = production != null;
						if (hasProduction) {
							GameState.setText(12, 11, String.valueOf(production.turnsLeft));
						}
						GameState.setVisible(12, 11, hasProduction);
						GameState.setVisible(12, 9, hasProduction);
					} else {
						GameState.setVisible(12, 11, false);
						GameState.setVisible(12, 9, false);
					}
					if (producing) {
						// percent is the share of turns still left, so the arc shrinks as
						// production advances: 3 of 4 turns left gives 75 and a sweep of -90
						// degrees from 90.
						int percent = production.getProductionPercent();
						GameState.loadItem(12, 8);
						GameState.itemColor = -16711936;
						GameState.arcStart = 90;
						GameState.arcSweep = -(360 * (100 - percent) / 100);
						GameState.arcMode = true;
						GameState.storeItem(12, 8);
						GameState.setVisible(12, 8, true);
						GameState.setVisible(12, 10, false);
					} else if (cityFocus == -2) {
						GameState.setVisible(12, 8, false);
						GameState.setVisible(12, 10, true);
					} else {
						GameState.setVisible(12, 8, false);
					}
				}
				if (canFire || this == GameState.selectedUnit || TriggerRunner.isOwnedByPlayer(this) && producing) {
					GameController.pushClip();
					GameState.clearRect(0, 277, 240, 43);
					GameState.sprites[13].draw(graphics, 8, 0, 278, 0);
					GameState.drawPanel(graphics, 12, 106, 350);
					infoPanelVisible = true;
					GameController.popClip();
					// Once the panel covers the bottom strip, the visible map ends at 272.
					if (infoPanelVisible && GameState.viewBottom > 272) {
						GameState.viewBottom = 272;
					}
					// A pending deselect is applied only after the panel has been drawn once.
					if (clearSelection) {
						clearSelection = false;
						GameState.selectedUnit = null;
					}
					GameState.endDraw();
				}
			}
			// selection marker, not shown on the player's own cities
			if (selected && !(isCity() && stats[0] == GameState.playerCiv)
					&& (!infoPanelVisible || py <= 278) && (GameState.popupCount <= 0 || py <= 110)) {
				GameState.sprites[15].setPalette(kind == 0 ? 2 : 0);
				GameState.markerAnims[2].setPosition(px, py + 13);
				GameState.markerAnims[2].paint();
			}
			// Highlight marker, skipped for a unit joined to a partner; both markers are kept off
			// the panel strip and off the lower screen while popups are open.
			if (highlighted && (partner == null || kind != 1) && (!infoPanelVisible || py <= 278)
					&& (GameState.popupCount <= 0 || py <= 110)) {
				GameState.sprites[15].setPalette(1);
				GameState.sprites[15].draw(graphics, 1, px, py + 13, 0);
			}
			// Dying units draw their death animation here, redrawing their tile each frame.
			if (kind == 1 && (state == 8 || nextState == 8)) {
				GameState.refreshTile(x, y, true);
				animator.setPosition(px, py);
				animator.paint();
			}
			paintHealth(graphics, px, py + 10);
			GameController.resetClip();
		}
	}

	/**
	 * Full-health units get only a small status mark; damaged ones get a bar scaled to stats[8]
	 * over stats[9].
	 */
	private void paintHealth(Graphics graphics, int px, int py) {
		if (state == 8) {
			return;
		}
		// Units inside a city tile never show a bar, so the city's own bar stands alone.
		if (GridLogic.cellAt(x, y).hasCity() && !isCity()) {
			return;
		}
		if (infoPanelVisible && py > 277) {
			return;
		}
		short hp = stats[8];
		short maxHp = stats[9];
		if (hp == maxHp) {
			if (!selected && !highlighted) {
				// Units not owned by the player always show marker frame 10 at full health.
				if (!TriggerRunner.isOwnedByPlayer(this)) {
					GameState.sprites[13].draw(graphics, 10, px, py - 33, 0);
					return;
				}
				boolean hasPendingWork;
				if (isCity()) {
					hasPendingWork = production != null;
				} else {
					int turnsNeeded;
					// A unit building shows work for as long as its build tile has turns left.
					if (state == 10 && buildTile != null) {
						turnsNeeded = buildTile.buildTurns;
					} else if (orders.size == 0) {
						turnsNeeded = 0;
					} else {
						// count the turns the queued path takes
						int cost = ((Cell) orders.items[0]).moveCost;
						// Trace with mp 15, stats[32] 30 and three steps of cost 10: cost reaches
						// 20 on the second step, 15 - 20 is not positive, so turns becomes 1 and
						// the marker shows; a single step with points left gives 0.
						int turns = mp > 0 ? 0 : 1;
						if (orders.size != 1) {
							for (int i = 0; i < orders.size - 1; i++) {
								int points;
								if (turns == 0) {
									points = mp;
								} else {
									points = stats[32];
								}
								if (points - cost <= 0) {
									cost = 0;
									turns++;
								}
								cost += ((Cell) orders.items[i + 1]).moveCost;
							}
						}
						turnsNeeded = turns;
					}
					hasPendingWork = GameState.clampValue(turnsNeeded, 0) > 0;
				}
				if (hasPendingWork) {
					GameState.sprites[13].draw(graphics, 11, px, py - 33, 0);
				}
				return;
			}
			return;
		}
		GameState.loadItem(13, 1);
		int width = GameState.itemWidth;
		GameState.loadItem(13, 4);
		// One color for the player's units and another for the rest.
		GameState.itemColor = TriggerRunner.isOwnedByPlayer(this) ? -16711936 : -65536;
		// Bar width is the full width times hp over maxHp: width 20 at 3 of 10 hp gives 6.
		GameState.itemWidth = width * hp / maxHp;
		GameState.storeItem(13, 4);
		GameState.drawPanel(graphics, 13, px, py);
	}

	/**
	 * stats[11] equal to 1 marks a unit that may attack and block enemy combat units.
	 */
	public final boolean isCombatUnit() {
		return stats[11] == 1;
	}

	/**
	 * stats[34] holds the combat role tested by the next six methods, values 0 to 5.
	 */
	public final boolean isNonCombatant() {
		return stats[34] == 0;
	}

	public final boolean isRanged() {
		return stats[34] == 1;
	}

	public final boolean isMelee() {
		return stats[34] == 2;
	}

	public final boolean isSkirmisher() {
		return stats[34] == 3;
	}

	public final boolean isSiege() {
		return stats[34] == 4;
	}

	public final boolean isAirUnit() {
		return stats[34] == 5;
	}

	public final int getPower() {
		return stats[8] * stats[12];
	}

	/**
	 * With base true, melee, siege and air units use stats[31] and the others stats[12]; with base
	 * false air units use stats[31], the rest stats[12], plus stats[40] as a flat bonus.
	 */
	public final int getAttackStrength(boolean base) {
		int bonus = 0;
		int terrain = 0;
		int partnerBonus = 0;
		short value;
		if (!isMelee() && !isSiege() && !isAirUnit()) {
			value = stats[12];
		} else {
			value = stats[31];
		}
		if (!base) {
			if (isAirUnit()) {
				value = stats[31];
			} else {
				value = stats[12];
			}
			bonus = stats[40];
		}
		// A city adds size / 4, an era and side defense share, and a quarter of its joined unit's
		// stats[12].
		if (isCity()) {
			if (partner != null) {
				partnerBonus = partner.stats[12] / 4;
			}
			int side = TriggerRunner.isOwnedByPlayer(this) ? 0 : 1;
			bonus = bonus + stats[1] / 4 + GameState.eraDefense[GameState.era] * GameState.sideDefense[side] / 100;
		}
		short bonusRequirement = stats[39];
		if (bonusRequirement != -1 && Formatter.isReady(bonusRequirement, TriggerRunner.isOwnedByPlayer(this))) {
			bonus++;
		}
		// Terrain defense counts only while defending, or always for a city.
		if (!attacking || isCity()) {
			Cell cell = GridLogic.cellAt(x, y);
			terrain = cell == null ? 0 : cell.defense;
		}
		// rankThresholds is read as pairs (experience threshold, percent bonus); the odd entry of
		// the unit's band is its rank bonus.
		int percent = terrain + GameState.rankThresholds[(getRankBand() << 1) + 1];
		if (TriggerRunner.isOwnedByPlayer(this) && (GameState.aiLevel == 3 || GameState.aiLevel == 4)) {
			percent -= 30;
		}
		short owner = stats[0];
		short type = stats[4];
		if (AiScript.isUniqueUnit(type, owner)) {
			percent += AiScript.getUniqueUnitBonus(type, owner);
		}
		// Trace: value 10, bonus 2, terrain 25, rank bonus 0 gives 10 + 2 + 10 * 25 / 100 = 14; a
		// player city with advance 7 then gets 14 + 4 = 18.
		int strength = value + bonus + partnerBonus + value * percent / 100;
		if (TriggerRunner.isOwnedByPlayer(this) && isCity() && TriggerRunner.isAdvanceOwned(7)) {
			strength += strength * 30 / 100;
		}
		return strength;
	}

	public final int getOwner() {
		return stats[0];
	}

	/**
	 * Scans the threshold pairs from the top and returns the highest band whose threshold
	 * stats[38] reaches: with {0,0, 10,5, 30,10}, experience 12 gives band 1; below every
	 * threshold gives 0.
	 */
	private int getRankBand() {
		short experience = stats[38];
		for (int i = GameState.rankThresholds.length - 2; i >= 0; i -= 2) {
			if (experience >= GameState.rankThresholds[i]) {
				return i >> 1;
			}
		}
		return 0;
	}

	/**
	 * Awards stats[38] through gainExperience: 2 to a survivor whose opponent also survived, 3 to a
	 * survivor whose opponent fell. With oneSided true, a surviving defender gets 1 instead.
	 */
	private static void awardExperience(Unit attacker, Unit defender, boolean oneSided) {
		if (attacker.stats[8] > 0) {
			if (defender.stats[8] > 0) {
				attacker.gainExperience(2);
			} else {
				attacker.gainExperience(3);
			}
		}
		if (defender.stats[8] > 0) {
			if (oneSided) {
				defender.gainExperience(1);
				return;
			}
			if (attacker.stats[8] > 0) {
				defender.gainExperience(2);
				return;
			}
			defender.gainExperience(3);
		}
	}

	/**
	 * Jumps stats[38] straight to the threshold of the next band up, regardless of experience
	 * already gained.
	 */
	private void advanceRank(int amount) {
		int rank = getRankBand() + 1;
		set(38, GameState.rankThresholds[rank << 1]);
	}

	/**
	 * Cities and owner 4 gain nothing, and units two bands from the top stop gaining. Owner 5
	 * gains a quarter more, so 4 becomes 5 but 3 stays 3. Crossing into a new band heals the unit
	 * to full.
	 */
	private void gainExperience(int amount) {
		if (!isCity()) {
			if (stats[0] != 4) {
				int band = getRankBand();
				if (band >= (GameState.rankThresholds.length >> 1) - 2) {
					return;
				}
				if (stats[0] == 5) {
					amount += amount / 4;
				}
				add(38, amount);
				if (getRankBand() > band) {
					short maxHp = stats[9];
					if (stats[8] < maxHp) {
						heal(maxHp);
						new StringBuffer().append("Unit ").append(toString()).append("HP restored");
					}
				}
			}
		}
	}

	public final void update(int elapsed) {
		int screenX = pixelX - GameState.scrollX;
		int screenY = pixelY - GameState.scrollY;
		// Visible when the screen position lies within 0..240 across and 34..320 down, the rows
		// under the top bar.
		onScreen = screenX < 0 ? false : screenY < 34 ? false : screenX > 240 ? false : screenY <= 320;
		// Automated units with no activity skip the state machine; units of type 1 with points
		// left run AI script 3 with targetUnit and civType set for that run.
		if (autoMode && !hasActivity()) {
			if (mp > 0 && kind == 1) {
				switch (stats[4]) {
					case 1:
						GameState.targetUnit = this;
						GameState.civType = getOwner();
						AiScript.runScript(3, GameState.scriptCode[3][1]);
						GameState.targetUnit = null;
						break;
					default:
						break;
				}
			}
			return;
		}
		// Leaving state 9 unlinks the unit and its city from each other before the new state is
		// committed.
		if (nextState != state && state == 9) {
			if (partner != null) {
				partner.partner = null;
			}
			partner = null;
		}
		// A queued follow-up overrides whatever transition set, which is how resetAction at
		// arrival still leads into a queued attack.
		if (hasQueued) {
			hasQueued = false;
			if (queuedState != -1) {
				nextState = queuedState;
				queuedState = -1;
				if (queuedSubState != -1) {
					pendingSubState = queuedSubState;
					queuedSubState = -1;
				}
			}
		}
		if (nextState != state || subState != pendingSubState) {
			state = nextState;
			subState = pendingSubState;
		}
		if (animator != null) {
			// The frame before advancing is kept so findProjectileFrame can scan the frames passed
			// during this tick.
			animStart = animator.getFrame();
			animator.advance(elapsed);
		}
		// Any unit whose stats[8] drops to 0 switches to the shared death animation and state 8
		// once; an opponent still in combat is released.
		if (state != 8 && stats[8] <= 0) {
			if (animator == null) {
				animator = new TileFx();
			}
			animator.setSprite(GameState.unitSprites[5]);
			animator.play(8, 1);
			transition(8, 0);
			if (target != null && target.isInCombat()) {
				target.resetAction();
			}
			new StringBuffer().append("Unit die: ").append(x).append(" ").append(y);
			GameState.refreshTile(x, y, true);
		}
		switch (state) {
			case 0:
				return;
			case 1:
				processMove();
				return;
			case 3:
				return;
			case 4:
				// State 4 spends the rest of the turn's points and returns to state 0 on the next
				// tick.
				mp = 0;
				GameState.raiseEvent(18, false);
				transition(0, 0);
				return;
			case 6:
				switch (subState) {
					case 0:
						// The attack starts only when the target is not already fighting, is an
						// enemy, is alive and is within stats[10]; a target that is busy in combat
						// is simply waited for.
						if (target != null && !target.isInCombat() && attacking) {
							if (GameLogic.areEnemies(stats[0], target.stats[0]) && target.stats[8] > 0
									&& GameState.getDistance(this, target) <= stats[10]) {
								target.fortified = target.state == 5;
								// Non-melee, non-siege attackers start an exchange (subState 2)
								// only if ranged or skirmisher; other roles stay in subState 0.
								if (!isMelee() && !isSiege()) {
									if (!isRanged() && !isSkirmisher()) {
										break;
									}
									playAttackAnim();
									transition(6, 2);
									// A skirmisher spends 10 points, any other attacker all of
									// them.
									mp = GameState.clampValue(mp - (isSkirmisher() ? 10 : mp), 0);
									hasAttacked = true;
									if (target.isCity()) {
										target.transition(6, 4);
										target.target = this;
										break;
									}
									// The defender's reaction follows its role: melee answers with
									// subState 1, ranged with 2, others wait in 3; a city target
									// answers with a volley (4).
									int reaction = 3;
									if (target.isMelee()) {
										reaction = 1;
									} else if (target.isRanged()) {
										reaction = 2;
									}
									target.transition(6, reaction);
									target.target = this;
									if (target.isCombatUnit() && !isSiege()) {
										target.playAttackAnim();
									}
									break;
								}
								// Melee and siege strike one-sided: the attacker plays subState 1,
								// or 4 for a city, while the defender waits in subState 3.
								transition(6, isCity() ? 4 : 1);
								playAttackAnim();
								target.transition(6, 3);
								mp = 0;
								target.target = this;
								hasAttacked = true;
								if (TriggerRunner.isOwnedByPlayer(this)) {
									GameState.attackedUnits.add(target);
								}
								break;
							}
							resetAction();
							break;
						}
						if (target == null) {
							resetAction();
						}
						break;
					case 1:
						if (animator != null) {
							// When the attack animation ends an attacker resolves one-sided
							// damage; a defender that was only reacting just drops its orders.
							if (animator.isFinished()) {
								if (attacking) {
									resolveCombat(this, target);
									awardExperience(this, target, true);
								} else {
									clearOrders();
								}
								hasQueued = true;
								resetAction();
								break;
							}
							// While the animation plays, a passed frame marked for projectiles
							// launches a shot from the sprite offset, mirrored by flag bits 1
							// (horizontal) and 2 (vertical), aimed a quarter down the target's
							// bounds.
							int frameId = findProjectileFrame();
							if (frameId != -1) {
								Sprite sprite = animator.getSprite();
								int frame = animator.getFrame();
								int offsetX = sprite.getFrameX(frameId, 0);
								int offsetY = sprite.getFrameY(frameId, 0);
								int flags = sprite.getFlags(animator.getAnimation(), frame);
								if ((flags & 1) != 0) {
									offsetX = -offsetX;
								}
								if ((flags & 2) != 0) {
									offsetY = -offsetY;
								}
								target.getBounds(GameState.tempRect, target.pixelX, target.pixelY);
								int aimX = target.pixelX;
								int aimY = GameState.tempRect[1] + GameState.tempRect[3] / 4;
								SaveStore.launchProjectile(pixelX + offsetX, pixelY + offsetY, aimX, aimY, 200,
										GameState.unitSprites[5], stats[13]);
								playAttackSound();
							}
						}
						break;
					case 2:
						if (animator != null && animator.isFinished()) {
							if (attacking) {
								// Order matters because a striker killed by the first call cannot
								// kill in the second: a city target strikes first, otherwise the
								// attacker.
								if (target.isCity()) {
									resolveCombat(target, this);
									resolveCombat(this, target);
								} else {
									resolveCombat(this, target);
									resolveCombat(target, this);
								}
								awardExperience(target, this, false);
								// A beaten or captured defender lets the attacker move in: the
								// cell becomes its only order and one point is added so
								// stepAlongPath may take the step.
								if (SaveStore.isSameOwner(target, this) || target.stats[8] <= 0) {
									// defender beaten: move into its tile
									boolean wasCity = target.isCity();
									clearOrders();
									setAnimation(stats[36], -1);
									Cell cell = GridLogic.cellAt(target.x, target.y);
									orders.add(cell);
									mp++;
									// Another defender left on the cell turns the move into a
									// conversion attempt through queueConversion.
									target = cell.getDefender();
									if (target == null) {
										if (orders.size > 0) {
											transition(1, 0);
											if (!wasCity) {
												saveTilePosition();
												subState = 1;
												processMove();
											}
										}
										break;
									}
									queueConversion();
									break;
								}
							} else {
								clearOrders();
							}
							hasQueued = true;
							resetAction();
						}
						break;
					case 3:
						// A waiting defender returns to idle as soon as its attacker leaves
						// combat.
						if (target != null && !target.isInCombat()) {
							hasQueued = true;
							clearOrders();
							resetAction();
						}
						break;
					case 4:
						shotDelay -= elapsed;
						// Three shots 50 ms apart, each with the same random offset of -10..10
						// applied to both ends, then 400 ms before the volley resolves.
						if (shotDelay <= 0 && shotCount < 3) {
							shotCount++;
							GameState.projectileVisible = false;
							// Shots from a city on an unrevealed cell are launched without being
							// shown.
							if (GameState.cellGrid[x][y].isRevealed()) {
								GameState.projectileVisible = true;
							}
							getBounds(GameState.tempRect, pixelX, pixelY);
							int jitterX = GameState.randomInt(-10, 10);
							int jitterY = GameState.randomInt(-10, 10);
							int fromX = GameState.tempRect[0] + GameState.tempRect[2] / 2 + jitterX;
							int fromY = GameState.tempRect[1] + GameState.tempRect[3] / 2 + jitterY;
							target.getBounds(GameState.tempRect, target.pixelX, target.pixelY);
							int toX = GameState.tempRect[0] + GameState.tempRect[2] / 2 + jitterX;
							int toY = GameState.tempRect[1] + GameState.tempRect[3] / 3 + jitterY;
							SaveStore.launchProjectile(fromX, fromY, toX, toY, 400, GameState.unitSprites[5], stats[13]);
							shotDelay = 50;
							if (shotCount == 3) {
								shotDelay = 400;
							}
						}
						if (shotCount == 3 && shotDelay < 0) {
							if (attacking) {
								shotCount = 0;
								hasQueued = true;
								resolveCombat(this, target);
								awardExperience(this, target, true);
								resetAction();
								break;
							}
							// A defending city waits until its attacker has left combat before
							// going idle.
							if (!target.isInCombat()) {
								shotCount = 0;
								hasQueued = true;
								resetAction();
							}
						}
						break;
					case 5:
						// Conversion works only once both units share a tile; a friendly target
						// just ends the action.
						if (target != null && target.x == x && target.y == y) {
							short owner = stats[0];
							short targetOwner = target.stats[0];
							if (!GameLogic.areEnemies(targetOwner, owner)) {
								clearOrders();
								resetAction();
								break;
							}
							GameState.raiseEvent(23, false);
							target.set(0, owner);
							// A recruit is replaced by the unit findTemplate returns. Other
							// units keep their identity but lose their orders and their points for
							// this turn.
							if (target.isRecruit()) {
								Unit converted = target;
								Unit replacement = GridLogic.findTemplate(1, 4, 1, true);
								replacement.set(0, converted.stats[0]);
								replacement.x = converted.x;
								replacement.y = converted.y;
								replacement.pixelX = converted.pixelX;
								replacement.pixelY = converted.pixelY;
								replacement.initialize(true);
								replacement.mp = 0;
								TriggerRunner.destroyUnit(converted, false);
								GameState.addUnit(replacement);
							} else {
								target.cancelOrders();
								target.mp = 0;
							}
							if (TriggerRunner.isOwnedByPlayer(this)) {
								GridLogic.refreshOwnership();
							}
						}
						resetAction();
						break;
					default:
						break;
				}
				return;
			case 7:
				return;
			case 8:
				// Air units are removed on the first dying tick, others when the death animation
				// ends; losses are counted per owner and type.
				if (animator != null) {
					if (isAirUnit() || animator.isFinished()) {
						GameState.raiseEvent(15, false);
						GameState.unitsLost[stats[0]][stats[4]]++;
						TriggerRunner.destroyUnit(this, false);
					}
					// On screen, a dying unit plays the effect and adds a tile effect every tick
					// it is still processed.
					if (isOnScreen()) {
						GameState.playEffect(25, 1);
						Formatter.addTileFx(x, y, 6, true);
						return;
					}
				}
				break;
			case 9:
				return;
			case 10:
				// Building stops if the tile has passed to another owner. buildTurns is counted
				// down in startTurn, not here.
				if (GridLogic.cellAt(x, y).getOwnerId() != getOwner()) {
					resetAction();
					return;
				}
				if (buildTile.buildTurns <= 0) {
					GridLogic.replaceCell(x, y, buildTile);
					int resource = buildTile.resource;
					int tech;
					// A resource on the new tile is credited when it needs no tech or the tech is
					// ready; owner 18 gets a quarter more, so 4 becomes 5.
					if (resource != -1 && ((tech = Formatter.techForResource(resource)) == -1
							|| Formatter.isReady(tech, TriggerRunner.isOwnedByPlayer(this)))) {
						int count = buildTile.amount;
						if (stats[0] == 18) {
							count += count / 4;
						}
						Formatter.addCount(stats[0], buildTile.resource, count);
					}
					hasQueued = true;
					resetAction();
					GameState.raiseEvent(16, false);
					GameState.builtTiles.add(buildTile);
					GameState.refreshTile(x, y, true);
					return;
				}
				break;
			case 11:
				// The road is done once startTurn has counted roadTurns down: the cell keeps it in
				// layer 1 and costs half its points to enter.
				if (subState == 2 && roadTurns <= 0) {
					Cell cell = GridLogic.cellAt(x, y);
					cell.layer = 1;
					cell.moveCost = GameState.clampValue(cell.moveCost / 2, 1);
					hasQueued = true;
					resetAction();
					GameState.raiseEvent(16, false);
					GameState.refreshTile(x, y, true);
				}
				break;
			case 12:
				switch (subState) {
					case 0:
						// The flight waits for the camera to settle before choosing its approach.
						if (SaveStore.isScrollSettled()) {
							int angle = 25;
							int entryOffsetX = -130;
							int anim = 22;
							if (stats[4] == 9) {
								anim = 23;
							}
							GridLogic.toCellPixel(x, y, GameState.tempCoords);
							// A target on the left half of the screen is approached from the other
							// side, at 155 degrees, with a mirrored animation choice.
							if (GameState.tempCoords[0] < 120) {
								angle = 155;
								entryOffsetX = 370;
								if (stats[4] == 9) {
									anim = 10;
								} else {
									anim = 5;
								}
							}
							setAnimation(anim, -1);
							// fixed-point line through the target at the approach angle
							int slope = GameState.tan(GameState.angleFromDegrees(angle));
							destX = GridLogic.cellWorldX(x, y);
							destY = x * GameState.rowHeight;
							int intercept = GameState.fixedSub(GameState.toFixed(GameState.flightBaseY - destY), slope * destX);
							// The line is written as flightBaseY - Y = slope * X + intercept, so
							// setting Y to 0 gives homeX.
							homeX = GameState.fromFixed(GameState.fixedDiv(GameState.fixedSub(GameState.toFixed(GameState.flightBaseY), intercept), slope));
							homeY = 0;
							int[] coords = GameState.tempCoords;
							coords[0] = entryOffsetX + GameState.scrollX;
							coords[1] = 450 + GameState.scrollY;
							int edgeX = GameState.tempCoords[0];
							int edgeY = GameState.flightBaseY - GameState.fromFixed(GameState.fixedAdd(slope * edgeX, intercept));
							int bottomX = GameState.fromFixed(GameState.fixedDiv(GameState.fixedSub(
									GameState.toFixed(GameState.flightBaseY - GameState.tempCoords[1]), intercept), slope));
							int bottomY = GameState.tempCoords[1];
							// Entry is the nearer of two points on the line: where it meets column
							// entryOffsetX + cameraX, or row 450 + cameraY.
							if (distance(edgeX, edgeY, destX, destY) < distance(bottomX, bottomY, destX, destY)) {
								startX = edgeX;
								startY = edgeY;
							} else {
								startX = bottomX;
								startY = bottomY;
							}
							// Flight time is three milliseconds per pixel: 200 pixels gives
							// progressMax 600.
							progress = progressMax = distance(startX, startY, destX, destY) * 300 / 100;
							transition(12, 1);
							pixelX = startX;
							pixelY = startY;
						}
						break;
					case 1:
						transition(12, 2);
						break;
					case 2:
						pixelX = GridLogic.interpolate(startX, destX, progressMax - progress, progressMax, false);
						pixelY = GridLogic.interpolate(startY, destY, progressMax - progress, progressMax, false);
						// With under 100 ms left, the unit fires at the target and turns toward
						// (homeX, 0) for the exit leg.
						if (progress < 100) {
							attacking = true;
							getBounds(GameState.tempRect, pixelX, pixelY);
							int fromX = GameState.tempRect[0] + (GameState.tempRect[2] << 1) / 4;
							int fromY = GameState.tempRect[1] + (GameState.tempRect[3] << 1) / 4;
							SaveStore.launchProjectile(fromX, fromY, destX, destY, 2000, GameState.unitSprites[5], stats[13]);
							playAttackSound();
							startX = pixelX;
							startY = pixelY;
							destX = homeX;
							destY = 0;
							progressMax = distance(startX, startY, destX, destY) * 300 / 100;
							progress = progressMax;
							transition(12, 3);
							// On a successful chance(20) roll, the cell's attack is applied to the
							// unit and it switches to dying.
							if (GameController.chance(20)) {
								TriggerRunner.applyAttack(GridLogic.cellAt(x, y), this);
								transition(8, 0);
							}
						}
						break;
					case 3:
						pixelX = GridLogic.interpolate(startX, destX, progressMax - progress, progressMax, false);
						pixelY = GridLogic.interpolate(startY, destY, progressMax - progress, progressMax, false);
						if (GameController.chance(20)) {
							TriggerRunner.applyAttack(GridLogic.cellAt(x, y), this);
							transition(8, 0);
						}
						break;
					default:
						break;
				}
				// Only the two moving legs count progress down; it stops at 0.
				if (subState != 2 && subState != 3) {
					break;
				}
				progress -= elapsed;
				progress = GameState.clampValue(progress, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * Owner 0 units see one tile further, owner 7 cities three further.
	 */
	final int getVisionRange() {
		int range = stats[21];
		short owner = stats[0];
		if (owner == 0 && !isCity()) {
			range++;
		}
		if (owner == 7 && isCity()) {
			range += 3;
		}
		return range;
	}

	private void processMove() {
		switch (subState) {
			// First movement tick: switches to stepping, and skipNextMove keeps the unit where it
			// is drawn instead of jumping to a stale destination.
			case 0:
				transition(1, 1);
				progress = 0;
				skipNextMove = true;
				saveTilePosition();
				return;
			case 1:
				if (!skipNextMove) {
					pixelX = destX;
					pixelY = destY;
				} else {
					skipNextMove = false;
				}
				if (stats[0] == GameState.playerCiv) {
					GridLogic.revealArea(x, y, stats[21]);
				}
				// No step taken: an empty path goes to arrival (3); a path left over means the
				// unit ran out of points and waits in subState 2.
				if (!stepAlongPath()) {
					if (orders.size == 0) {
						transition(1, 3);
						if (GameState.selectedUnit == this) {
							GameState.refreshSelection(true);
						}
					} else {
						transition(1, 2);
						if (GameState.selectedUnit == this) {
							GameState.refreshSelection(true);
						}
					}
					pixelX = destX;
					pixelY = destY;
					GameState.refreshTile(savedTileX, savedTileY, true);
					GameState.refreshTile(x, y, true);
					saveTilePosition();
					if (GameState.scenario == 5 && TriggerRunner.isOwnedByPlayer(this) && isWorker()) {
						Formatter.advanceTutorial();
					}
					// Running out of points at the end of a path raises event 18, as for an attack
					// or build start.
					if (mp == 0) {
						GameState.raiseEvent(18, false);
						return;
					}
					break;
				}
				if (!skipNextMove) {
					pixelX = destX;
					pixelY = destY;
					GameState.refreshTile(savedTileX, savedTileY, true);
					GameState.refreshTile(x, y, true);
					saveTilePosition();
					return;
				}
				break;
			case 2:
				// Waiting for points: once mp is positive the walk resumes, and a step that fails
				// ends in arrival.
				if (mp > 0 && !stepAlongPath()) {
					transition(1, 3);
					return;
				}
				break;
			case 3:
				// On arrival at a tile already holding another unit of the same combat class, the
				// unit gives up its orders and moves to the first of the six neighbours that can
				// be entered and is not full.
				if (GridLogic.hasMultipleStacked(x, y, isCombatUnit())) {
					clearOrders();
					target = null;
					Cell freeCell = null;
					for (int dir = 0; dir < 6; dir++) {
						GridLogic.offsetCell(x, y, dir, GameState.tempCoords);
						Cell cell = GridLogic.cellAt(GameState.tempCoords[0], GameState.tempCoords[1]);
						if (cell != null && cell.moveCost > 0
								&& !GridLogic.isFilled(GameState.tempCoords[0], GameState.tempCoords[1])) {
							freeCell = cell;
							break;
						}
					}
					if (freeCell != null) {
						if (!TriggerRunner.isOwnedByPlayer(this)) {
							blockedCount++;
							if (blockedCount > 3) {
								if (blockedCount > 0) {
									new StringBuffer()
											.append("Chet me em roj..................................................: ")
											.append(blockedCount);
								}
								blockedCount = 0;
								TriggerRunner.destroyUnit(this, false);
								return;
							}
						}
						orders.add(freeCell);
						startMoving();
						break;
					}
					resetAction();
					return;
				}
				// hasQueued lets a queued attack or conversion start next tick; with no target the
				// unit also goes idle.
				hasQueued = true;
				if (target == null) {
					resetAction();
				}
				break;
			default:
				break;
		}
	}

	public final void setOpponent(Unit opponent) {
		target = opponent;
	}

	/**
	 * Points must still be positive before each step, so the last step may overdraw: mp 15 with
	 * two steps of 10 passes (15, then 5). An empty path always passes.
	 */
	public final boolean canAffordPath(UnitList path) {
		int remaining = mp;
		for (int i = 0; i < path.size; i++) {
			if (remaining <= 0) {
				return false;
			}
			remaining -= ((Cell) path.items[i]).moveCost;
		}
		return true;
	}

	/**
	 * Unlike clearOrders, also leaves automation, drops the build tile and returns the unit to
	 * idle.
	 */
	public final void cancelOrders() {
		autoMode = false;
		queuedState = -1;
		queuedSubState = -1;
		orders.clear();
		buildTile = null;
		resetAction();
	}

	private void playAttackAnim() {
		// Attack animations sit 11 after the idle animation stats[36] and play once instead of
		// looping.
		setAnimation(11 + stats[36], 1);
	}

	/**
	 * Tests world position against the 240 by 320 view, including the top bar that onScreen
	 * excludes.
	 */
	private boolean isOnScreen() {
		return pixelX >= GameState.scrollX && pixelY >= GameState.scrollY
				&& pixelX <= GameState.scrollX + 240 && pixelY <= GameState.scrollY + 320;
	}

	private void playAttackSound() {
		if (attacking && isOnScreen()) {
			int effect = -1;
			// Cities in eras 0 to 3 use effect 13; unit sounds follow stats[4], and types without
			// an entry stay silent.
			if (isCity()) {
				switch (GameState.era) {
					case 0:
					case 1:
					case 2:
					case 3:
						effect = 13;
						break;
					default:
						break;
				}
			} else {
				switch (stats[4]) {
					case 2:
						effect = 15;
						break;
					case 3:
						effect = 23;
						break;
					case 4:
						effect = 13;
						break;
					case 5:
						effect = 17;
						break;
					case 6:
						effect = 30;
						break;
					case 7:
						effect = 16;
						break;
					case 9:
						effect = 21;
						break;
					case 10:
						effect = 11;
						break;
					default:
						break;
				}
			}
			if (effect != -1) {
				GameState.playEffect(effect, 1);
			}
		}
	}

	/**
	 * Returns the current frame id when this tick advanced past at least one frame and the current
	 * frame's first module has type 5; otherwise -1.
	 */
	private int findProjectileFrame() {
		Sprite sprite = animator.getSprite();
		int frame = animator.getFrame();
		for (int i = animStart; i < frame; i++) {
			int frameId = animator.currentFrameId();
			if (sprite.getModuleType(sprite.getModule(frameId, 0)) == 5) {
				return frameId;
			}
		}
		return -1;
	}

	private static void resolveCombat(Unit attacker, Unit defender) {
		int damage = SaveStore.computeDamage(attacker, defender);
		// Fortification cuts damage to 70 percent with integer division: 10 becomes 7.
		if (defender.fortified) {
			damage = damage * 7 / 10;
		}
		int hp = defender.stats[8] - damage;
		// An attacker already at 0 cannot kill: the defender keeps 1 hp.
		if (hp <= 0 && attacker.stats[8] <= 0) {
			hp = 1;
		}
		defender.set(8, GameState.clampValue(hp, 0));
		if (hp <= 0) {
			if (defender.isCity()) {
				// Melee and siege attackers leave a beaten city at 1 hp; other roles capture it,
				// or for owner 4 outside scenario 12 destroy it.
				if (!attacker.isMelee() && !attacker.isSiege()) {
					int owner = attacker.getOwner();
					// The player's capture waits for dialog 19 when confirmCapture is set, with
					// the pair kept in pendingUnit and pendingCaptor.
					if (owner == GameState.playerCiv) {
						GameState.pendingUnit = defender;
						GameState.pendingCaptor = attacker;
						if (GameState.confirmCapture) {
							GameState.showDialog(19, 4, null);
						} else {
							SaveStore.captureCity(defender, attacker);
						}
					} else if (owner == 4 && GameState.scenario != 12) {
						SaveStore.destroyCity(defender);
					} else {
						SaveStore.captureCity(defender, attacker);
					}
				} else {
					defender.set(8, 1);
				}
			} else {
				if (TriggerRunner.isOwnedByPlayer(attacker)) {
					if (attacker.stats[0] == 2) {
						GameState.kills++;
						GameState.killsChanged = true;
					} else if (attacker.stats[0] == 9) {
						GameState.gold++;
					}
				}
				if (attacker.stats[0] == 13 && !attacker.isCity()) {
					attacker.heal(2);
				}
			}
		}
		// A city that fired uses up its ready flag for the turn.
		if (attacker.isCity() && attacker.attacking) {
			attacker.ready = false;
			GameState.raiseEvent(17, false);
		}
	}

	/**
	 * Takes the unit off its cell and sets the target coordinates; the flight itself runs in state
	 * 12 of update.
	 */
	public final void flyTo(Cell cell) {
		selected = false;
		transition(12, 0);
		GridLogic.cellAt(x, y).removeUnit(this);
		GameState.refreshTile(x, y, true);
		x = cell.x;
		y = cell.y;
	}

	/**
	 * Euclidean distance with GameState.sqrt: offsets 30 and 40 give the square root of 2500.
	 */
	private static int distance(int x1, int y1, int x2, int y2) {
		return GameState.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	public final void setState(int newState) {
		transition(newState, 0);
	}

	/**
	 * Only records the next pair; update commits it, and isAnimating reports true until then.
	 */
	private void transition(int newState, int newSubState) {
		nextState = newState;
		pendingSubState = newSubState;
	}

	public final void pillageTile() {
		if (mp > 0) {
			Cell cell = GridLogic.cellAt(x, y);
			GridLogic.removeImprovement(cell);
			mp = 0;
			if (TriggerRunner.isOwnedByPlayer(this)) {
				GameState.pillagedCells.add(cell);
				// Loot scales with the difficulty rate: rate 100 gives 30, and owner 20 gets half
				// again, 45.
				int loot = 30 * GameState.difficultyRates[GameState.difficulty] / 100;
				if (stats[0] == 20) {
					loot += loot / 2;
				}
				GameState.gold += loot;
			}
		}
	}

	public final void resetAction() {
		target = null;
		attacking = false;
		fortified = false;
		transition(0, 0);
		if (animator != null) {
			setAnimation(stats[36], -1);
		}
		// A selected unit out of points refreshes the selection display.
		if (GameState.selectedUnit == this && mp <= 0) {
			GameState.refreshSelection(true);
		}
	}

	public final boolean tryJoin(Unit city, boolean quiet) {
		// Only a combat unit joins, and only a city without a partner; the unit then sits in state
		// 9, hidden from drawing.
		if (city.partner == null && isCombatUnit()) {
			GameState.raiseEvent(13, false);
			city.partner = this;
			partner = city;
			transition(9, 0);
			if (selected) {
				GameState.refreshSelection(true);
			}
			if (!GameState.isLoading) {
				GameState.refreshTile(x, y, true);
			}
			return true;
		}
		return false;
	}

	public final void clearOrders() {
		queuedState = -1;
		queuedSubState = -1;
		orders.clear();
	}

	private boolean isBusyState() {
		// States 3, 4 and 5 count as busy for isBusy and hasActivity.
		if (state != 3 && state != 4 && state != 5) {
			return false;
		}
		return true;
	}

	public final void setStateIdle() {
		transition(3, 0);
		orders.clear();
	}

	public final void startBuild(Cell tile) {
		// A build needs points left this turn; buildTurns of the tile is counted down in startTurn
		// and finished in update.
		if (mp <= 0) {
			return;
		}
		buildTile = tile;
		transition(10, 0);
		setAnimation(stats[36], -1);
		GameState.raiseEvent(18, false);
		if (isOnScreen() && TriggerRunner.isOwnedByPlayer(this)) {
			TriggerRunner.playSoundOnce(28, 1);
		}
	}

	/**
	 * Starts a road on the unit's cell (state 11, subState 2); it takes one turn more than the
	 * cell's move cost in tens, counted down in startTurn. A cell with a road (layer 1) gets none.
	 */
	public final void startRoad() {
		Cell cell = GridLogic.cellAt(x, y);
		if (mp <= 0 || cell.layer != 0) {
			return;
		}
		roadTurns = 1 + cell.moveCost / 10;
		transition(11, 2);
		setAnimation(stats[36], -1);
		GameState.raiseEvent(18, false);
	}

	public final boolean isWorker() {
		return kind == 1 && stats[4] == 1;
	}

	public final boolean isRecruit() {
		return kind == 1 && stats[4] == 0;
	}

	public final boolean isCity() {
		return kind == 0;
	}

	public final boolean isSameTile(Unit other) {
		return x == other.x && y == other.y;
	}

	public final void beginAttack(Unit other) {
		if (mp > 0 && isCombatUnit()) {
			target = other;
			shotDelay = 0;
			ready = false;
			attacking = true;
			// A skirmisher's attack costs 10 points, taken when the attack state fires.
			if (!isSkirmisher()) mp = 0;
			GameState.raiseEvent(18, false);
			transition(6, 0);
			playAttackSound();
		}
	}

	/**
	 * Cells are paid in order until points run out; units matter only on the cell where points run
	 * out and on the last cell.
	 */
	public final boolean isPathClear(UnitList path) {
		int remaining = mp;
		for (int i = 0; i < path.size; i++) {
			Cell cell = (Cell) path.items[i];
			if (remaining <= 0) {
				break;
			}
			remaining -= cell.moveCost;
			int count = cell.collectUnits(GameState.tempUnits);
			for (int k = 0; k < count; k++) {
				Unit unit = (Unit) GameState.tempUnits.items[k];
				if (remaining > 0 && i != path.size - 1) {
					continue;
				}
				// A combat unit is blocked by any living combat unit other than a city of its own
				// owner; a non-combatant is blocked by other non-combatants and by any foreign
				// unit.
				if (isCombatUnit() && unit.isCombatUnit()
						&& (!unit.isCity() || unit.isCity() && !SaveStore.isSameOwner(this, unit))
						&& unit.stats[8] > 0) {
					return false;
				}
				if (isNonCombatant() && (unit.isNonCombatant() || !SaveStore.isSameOwner(this, unit))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Replaces this unit with a new city on its tile, owned by the same side; the city is the
	 * capital when its owner has no city yet.
	 */
	public final Unit foundCity() {
		Unit city = GridLogic.findTemplate(0, 4, 0, true);
		Cell cell = GridLogic.cellAt(x, y);
		city.set(7, SaveStore.findFreeNameId(stats[0]));
		city.set(0, stats[0]);
		city.x = x;
		city.y = y;
		city.pixelX = pixelX;
		city.pixelY = pixelY;
		city.setCapital(GridLogic.countCities(stats[0]) == 0);
		city.initialize(true);
		if (TriggerRunner.isOwnedByPlayer(city)) {
			GridLogic.revealArea(x, y, 3);
			GridLogic.selectUnit(city);
		}
		TriggerRunner.destroyUnit(this, false);
		// An improvement on the tile is swapped for a tile chosen by its base type, and that
		// tile's resource amount is taken back from its owner.
		if (cell.improvementType != -1) {
			Cell replacement = null;
			switch (cell.baseType) {
				case 0:
					replacement = GameState.createTile(26);
					GridLogic.replaceCell(cell.x, cell.y, replacement);
					break;
				case 1:
					replacement = GameState.createTile(28);
					GridLogic.replaceCell(cell.x, cell.y, replacement);
					break;
				case 2:
					replacement = GameState.createTile(27);
					GridLogic.replaceCell(cell.x, cell.y, replacement);
					break;
				default:
					break;
			}
			if (replacement != null) {
				int tech = Formatter.techForResource(replacement.resource);
				int owner = replacement.getOwnerId();
				if (replacement.resource != -1 && (tech == -1 || Formatter.isReady(tech, owner == GameState.playerCiv))) {
					Formatter.addCount(owner, replacement.resource, -replacement.amount);
				}
			}
		}
		Formatter.resetCounts(city.getOwner());
		GameState.addUnit(city);
		GameState.raiseEvent(12, false);
		GridLogic.collectReachable(x, y, GameState.tempTiles, 3);
		for (int i = 0; i < GameState.tempTiles.size; i++) {
			Cell tile = (Cell) GameState.tempTiles.items[i];
			if (tile.marked) {
				tile.marked = false;
			}
		}
		Formatter.refreshAll();
		if (TriggerRunner.isOwnedByPlayer(city)) {
			GameController.centerView();
			GameState.refreshView(true);
		}
		// The first unit on the tile in state 5 joins the new city as its partner.
		for (Unit unit = cell.getFirstUnit(); unit != null; unit = cell.getNextUnit()) {
			if (unit.state == 5) {
				unit.tryJoin(city, false);
				break;
			}
		}
		// The city's tile becomes 20 points dearer to enter.
		cell.moveCost += 20;
		recalcCityStats();
		GameState.refreshTile(x, y, true);
		return city;
	}

	public final void approachAndAttack() {
		short range = stats[10];
		// Drops as many cells from the end of the path as the attack range: range 2 on a path of 5
		// leaves 3 steps.
		for (int i = 0; i < range && orders.size > 0; i++) {
			orders.removeAt(orders.size - 1);
		}
		queuedState = 6;
		queuedSubState = 0;
		attacking = true;
		// Without a path left, the unit goes straight to arrival, where hasQueued starts the
		// queued attack.
		if (!startMoving()) {
			transition(1, 3);
		}
		playAttackSound();
	}

	public final void queueConversion() {
		queuedState = 6;
		queuedSubState = 5;
		if (!startMoving()) {
			transition(1, 3);
		}
	}

	public final boolean startMoving() {
		if (orders.size > 0) {
			// Clearing hasQueued holds the queued state back until arrival sets it again.
			hasQueued = false;
			transition(1, 0);
			return true;
		}
		return false;
	}

	private boolean stepAlongPath() {
		if (orders.size > 0 && mp > 0) {
			int remaining = mp;
			boolean canStep = false;
			for (int i = 0; i < orders.size; i++) {
				Cell cell = (Cell) orders.items[i];
				int count = cell.collectUnits(GameState.tempUnits);
				short owner = stats[0];
				short cellOwner = cell.owner != null ? cell.owner.stats[0] : -1;
				// Cells owned by a side that is neither this owner nor its enemy end the scan.
				if (!(cellOwner == -1 || owner == cellOwner || GameLogic.areEnemies(owner, cellOwner))) {
					break;
				}
				// The scan accepts the step once it finds, while points remain, a cell that is
				// empty or whose occupants let this unit pass; the unit then always moves to item
				// 0.
				if (count == 0 && remaining > 0) {
					canStep = true;
					break;
				}
				if (count > 0 && remaining > 0) {
					boolean passable = true;
					for (int k = 0; k < count; k++) {
						Unit unit = (Unit) GameState.tempUnits.items[k];
						if (passable && isCombatUnit() && unit.isCombatUnit()
								&& (!unit.isCity() || unit.isCity() && !SaveStore.isSameOwner(this, unit))
								&& unit.stats[8] > 0) {
							passable = false;
						}
						if (passable && !isCombatUnit() && !unit.isCombatUnit()) {
							passable = false;
						}
						// A non-combatant, or a combat unit with no target facing a non-combatant,
						// cannot pass units of another owner.
						if (passable && (!isCombatUnit() || isCombatUnit() && target == null && unit.isNonCombatant())
								&& !SaveStore.isSameOwner(this, unit)) {
							passable = false;
						}
					}
					if (passable) {
						canStep = true;
						break;
					}
				}
				remaining -= cell.moveCost;
			}
			if (canStep) {
				Cell next = (Cell) orders.items[0];
				orders.removeAt(0);
				// Entering a city of one's own owner costs no points.
				if (next.getOwnerId() != stats[0] || !next.hasCity()) {
					mp -= next.moveCost;
				}
				mp = GameState.clampValue(mp, 0);
				short duration;
				// Non-player units crossing unrevealed cells move in 10 ms; others take stats[54]
				// ms, or 300 when that is 0.
				if (!TriggerRunner.isOwnedByPlayer(this) && !next.revealed) {
					duration = 10;
				} else if ((duration = stats[54]) == 0) {
					duration = 300;
				}
				int fromX = x;
				int fromY = y;
				buildTile = null;
				if (fromY != next.y || fromX != next.x) {
					GridLogic.cellAt(x, y).removeUnit(this);
					y = next.y;
					x = next.x;
					GridLogic.cellAt(x, y).addUnit(this);
					startX = GridLogic.cellWorldX(fromX, fromY);
					startY = fromX * GameState.rowHeight;
					destX = GridLogic.cellWorldX(x, y);
					destY = x * GameState.rowHeight;
					progressMax = duration;
					progress = duration;
					setAnimation(stats[36], -1);
					transition(1, 1);
				}
				return true;
			}
			// A blocked path is dropped entirely.
			orders.clear();
			return false;
		}
		return false;
	}

	/**
	 * Writes x, y, width and height into bounds, from the first collision box of frame 0 of the
	 * current animation, or from the frame's own bounds when it has none.
	 */
	public final void getBounds(short[] bounds, int px, int py) {
		Sprite sprite = animator == null ? GameState.unitSprites[spriteId] : animator.getSprite();
		int frame = 0;
		int flags = 0;
		if (animator != null) {
			frame = animator.getSprite().getFrameOf(animator.getAnimation(), 0);
			flags = sprite.getFlags(animator.getAnimation(), 0);
		}
		if (sprite.getCollisionCount(frame) > 0) {
			sprite.getCollisionRect(frame, 0, GameState.tempCoords, flags);
			GameState.tempCoords[0] += px;
			GameState.tempCoords[1] += py;
		} else {
			sprite.getFrameBounds(GameState.tempCoords, frame, px, py, flags);
			GameState.tempCoords[2] -= GameState.tempCoords[0];
			GameState.tempCoords[3] -= GameState.tempCoords[1];
		}
		bounds[0] = (short) GameState.tempCoords[0];
		bounds[1] = (short) GameState.tempCoords[1];
		bounds[2] = (short) GameState.tempCoords[2];
		bounds[3] = (short) GameState.tempCoords[3];
	}

	public final void healTurn() {
		switch (kind) {
			case 0:
				if (stats[8] < stats[9]) {
					heal(1);
				}
				break;
			case 1:
				// Units heal only with points left: 3 on an own healing site, 2 elsewhere in own
				// territory, 1 outside it.
				if (mp > 0 && stats[8] < stats[9]) {
					Cell cell = GridLogic.cellAt(x, y);
					if (cell.getOwnerId() == stats[0]) {
						if (GameState.isHealingSite(cell)) {
							heal(3);
						} else {
							heal(2);
						}
					} else {
						heal(1);
					}
					// A unit in state 5 without a partner returns to idle once fully healed.
					if (stats[8] == stats[9] && state == 5 && partner == null) {
						resetAction();
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	public final void startTurn() {
		hasAttacked = false;
		switch (kind) {
			case 0:
				mp = 100;
				recalcCityStats();
				applyTurnEffects();
				if (production != null) {
					// Production finishes when its countdown reaches 0; the city then returns to
					// no focus (-2).
					production.turnsLeft--;
					if (production.turnsLeft <= 0) {
						production.turnsLeft = 0;
						production.totalTurns = 0;
						deliverProduct(production);
						if (TriggerRunner.isOwnedByPlayer(production) && production.kind == 1) {
							GameState.playEffect(27, 1);
						}
						// A finished player unit of type 9 that is an air unit reveals the area
						// within 2 of each unrevealed enemy city.
						if (production.stats[4] == 9 && production.isAirUnit()
								&& production.stats[0] == GameState.playerCiv) {
							for (int i = 0; i < GameState.units.size; i++) {
								Unit unit = (Unit) GameState.units.items[i];
								if (unit.kind == 0 && unit.stats[0] != GameState.playerCiv
										&& !GameState.cellGrid[unit.x][unit.y].isRevealed()) {
									GameState.tempTiles.clear();
									GridLogic.collectReachable(unit.x, unit.y, GameState.tempTiles, 2);
									for (int k = 0; k < GameState.tempTiles.size; k++) {
										((Cell) GameState.tempTiles.items[k]).setVisibility(1);
									}
								}
							}
						}
						production = null;
						cityFocus = -2;
					}
					infoPanelVisible = false;
				}
				break;
			case 1:
				mp = stats[32];
				// Owner 14 skirmishers get 10 more points.
				if (stats[0] == 14 && isSkirmisher()) {
					mp += 10;
				}
				if (autoMode && state == 3) {
					resetAction();
				}
				// Build and road countdowns are kept here; update finishes the work on the unit's
				// next tick.
				if (buildTile != null) {
					buildTile.buildTurns--;
				}
				if (state == 11 && subState == 2) {
					roadTurns--;
					new StringBuffer().append("Build road ").append(roadTurns).append(" turns...");
				}
				turnActions = 0;
				return;
			default:
				break;
		}
	}

	/**
	 * Healing never goes above stats[9].
	 */
	private void heal(int amount) {
		set(8, GameState.capValue(stats[8] + amount, stats[9]));
	}

	private void deliverProduct(Unit item) {
		short type = item.stats[4];
		if (item.kind == 1) {
			if (item.isCombatUnit()) {
				// Buildings 4 and 12 each raise a new combat unit by one rank band.
				if (hasBuilding(4)) {
					item.advanceRank(1);
				}
				if (hasBuilding(12)) {
					item.advanceRank(1);
				}
			}
			GameState.spawnUnit(item, stats[0], x, y);
		} else if (item.kind == 3) {
			setBuildingState(type, 2);
			applyBuildingStats(type);
			if (TriggerRunner.isOwnedByPlayer(this)) {
				TriggerRunner.playSoundOnce(24, 1);
			}
		}
		GameState.raiseEvent(14, false);
		GameState.recentUnits.add(item);
		// Production ends the city's action state, back to idle.
		resetAction();
	}

	public final boolean isCapital() {
		return stats[30] == 1;
	}

	public final void setCapital(boolean capital) {
		set(30, capital ? 1 : 0);
		label = GameState.getText(stats[7]);
	}

	/**
	 * Adds the building template's stats 40 to 52 to the city's own stats once, when the building
	 * is completed.
	 */
	private void applyBuildingStats(int building) {
		Unit template = GridLogic.findTemplate(3, 4, building, false);
		add(40, template.stats[40]);
		add(41, template.stats[41]);
		add(42, template.stats[42]);
		add(43, template.stats[43]);
		add(44, template.stats[44]);
		add(45, template.stats[45]);
		add(46, template.stats[46]);
		add(47, template.stats[47]);
		add(49, template.stats[49]);
		add(50, template.stats[50]);
		add(51, template.stats[51]);
		add(52, template.stats[52]);
		add(48, template.stats[48]);
	}

	/**
	 * Each call adds one turn's growth to stats[24] and border points to stats[20], and may grow
	 * the city or its border. Any call advances the city as well as recomputing it; initialize and
	 * startTurn both call it. Flat yields are summed first and the percentages are applied only at
	 * the end, so they scale tile and building yields too.
	 */
	final void recalcCityStats() {
		int shieldPercent = 0;
		int tradePercent = 0;
		int happinessPercent = 0;
		int incomePercent = 0;
		int costPercent = 0;
		// Capitals get fixed base values and a border point each turn; other cities reset those
		// stats each turn.
		if (isCapital()) {
			set(15, 3);
			set(23, GameState.capitalIncome);
			set(14, 3);
			set(19, 1);
			add(20, 1);
			if (stats[0] == 6) {
				tradePercent = 20;
			}
		} else {
			set(15, 0);
			set(19, 0);
			set(23, 0);
			set(14, 1);
		}
		if (stats[0] == 8) {
			add(19, 2);
			add(20, 2);
		}
		set(2, 0);
		add(14, GameState.baseTrade);
		set(18, GameState.baseFood);
		if (stats[0] == 19 && isCapital()) {
			adjust(18, 50);
		}
		// Yields of every tile this city owns, plus bonus yields on tiles whose required tech is
		// ready.
		for (int row = 0; row < GameState.width; row++) {
			for (int col = 0; col < GameState.height; col++) {
				Cell cell = GameState.cellGrid[row][col];
				if (cell.owner == this) {
					add(14, cell.trade);
					add(18, cell.food);
					add(15, cell.shields);
					if (TriggerRunner.isAdvanceOwned(5) && cell.isBonusTile()) {
						add(23, 1);
					}
					if (cell.bonusRequirement != -1 && Formatter.isReady(cell.bonusRequirement, TriggerRunner.isOwnedByPlayer(this))) {
						add(14, cell.bonusTrade);
						add(18, cell.bonusFood);
						add(15, cell.bonusShields);
					}
				}
			}
		}
		short size = stats[1];
		if (buildingStates != null) {
			for (int i = 0; i < buildingStates.length; i++) {
				if (hasBuilding(i)) {
					Unit building = GridLogic.findTemplate(3, 4, i, false);
					add(14, building.stats[51]);
					add(18, building.stats[41]);
					add(15, building.stats[49]);
					add(19, building.stats[44]);
					add(20, building.stats[44]);
					add(2, building.stats[47]);
					// Income per building grows with size in tenths: stats[42] of 5 at size 8 adds
					// 4.
					add(23, size * building.stats[42] / 10);
					happinessPercent += building.stats[45];
					incomePercent += building.stats[43];
				}
			}
		}
		if (TriggerRunner.isAdvanceOwned(0)) {
			add(18, 2);
			if (isCapital()) {
				add(19, 5);
			}
		}
		if (TriggerRunner.isAdvanceOwned(2)) {
			add(15, 3);
			if (isCapital()) {
				add(15, stats[1] >> 1);
			}
		}
		if (TriggerRunner.isAdvanceOwned(7)) {
			add(19, 5);
		}
		if (TriggerRunner.isAdvanceOwned(8)) {
			add(14, 5);
		}
		if (TriggerRunner.isAdvanceOwned(4)) {
			add(2, 5);
			costPercent -= 25;
		}
		if (TriggerRunner.isAdvanceOwned(1)) {
			add(14, 1);
			add(19, 1);
		}
		if (TriggerRunner.isAdvanceOwned(9) && isCapital()) {
			shieldPercent += 25;
		}
		int shieldTotalPercent = shieldPercent + stats[50];
		// Size beyond stats[27] adds that much trade.
		int surplus = stats[1] - stats[27];
		if (surplus > 0) {
			add(14, surplus);
		}
		add(23, size);
		if (cityFocus == 2) {
			add(23, stats[14] / 4);
		}
		if (stats[0] == 3) {
			incomePercent += 10;
		}
		if (cityFocus == 1) {
			add(15, stats[14] / 4);
		}
		int upkeep;
		if (GameState.scenario == 4) {
			upkeep = 0;
		} else if (cityFocus == 0) {
			upkeep = 0;
		} else {
			// Upkeep is half the size rounded toward zero: size 7 costs 3, skipped in scenario 4
			// or focus 0.
			upkeep = -stats[1] / 2;
		}
		add(2, upkeep);
		// With advance 4 the balance moves a quarter toward zero: -8 becomes -6.
		adjust(2, costPercent);
		add(24, getGrowth());
		if (TriggerRunner.isOwnedByPlayer(this) && GameState.scenario != 4) {
			if (GameState.aiLevel == 2) {
				// Player growth is cut by 75 percent at level 2 (8 becomes 2) and stopped at
				// levels 3 and 4.
				adjust(24, -75);
			} else if (GameState.aiLevel == 3 || GameState.aiLevel == 4) {
				set(24, 0);
			}
			if (GameState.aiLevel == 0) {
				tradePercent = 25;
			} else if (GameState.aiLevel == 3) {
				tradePercent = -50;
			}
		}
		// Stored growth past the threshold adds one size and keeps the rest: 25 against 20 leaves
		// 5.
		if (stats[24] >= stats[25]) {
			if (TriggerRunner.isOwnedByPlayer(this)) {
				GameState.raiseEvent(11, false);
			}
			add(1, 1);
			add(24, -stats[25]);
			set(25, getGrowthThreshold());
		}
		// Negative stored growth shrinks the city, never below size 1, and restarts storage at 0.
		if (stats[24] < 0) {
			if (stats[1] > 1) add(1, -1);
			int side = TriggerRunner.isOwnedByPlayer(this) ? 0 : 1;
			GameState.shrinkCounts[side]++;
			set(25, getGrowthThreshold());
			set(24, 0);
		}
		// stats[27] - 7 picks the border cost, held within the table; the cost is scaled by 100
		// over the difficulty rate, so 30 at rate 150 needs 20 points.
		int index = stats[27] - 7;
		if (index < 0) {
			index = 0;
		} else if (index >= GameState.borderCosts.length) {
			index = GameState.borderCosts.length - 1;
		}
		int borderCost = GameState.borderCosts[index] * 100 / GameState.difficultyRates[GameState.difficulty];
		if (stats[20] >= borderCost) {
			// grow the border onto the best free neighbouring tile
			add(20, -borderCost);
			Cell best = null;
			int bestScore = Integer.MIN_VALUE;
			for (int row = 0; row < GameState.width; row++) {
				for (int col = 0; col < GameState.height; col++) {
					Cell owned = GameState.cellGrid[row][col];
					if (owned.owner != null && owned.owner == this) {
						for (int dir = 0; dir < 6; dir++) {
							GridLogic.offsetCell(owned.x, owned.y, dir, GameState.tempCoords);
							if (GridLogic.inBounds(GameState.tempCoords[0], GameState.tempCoords[1])
									&& !GridLogic.isWaterTile(GameState.tempCoords[0], GameState.tempCoords[1])
									&& GameState.cellGrid[GameState.tempCoords[0]][GameState.tempCoords[1]].owner == null) {
								Cell candidate = GameState.cellGrid[GameState.tempCoords[0]][GameState.tempCoords[1]];
								// Food counts 5 per unit when the city's food yield is 3 or less,
								// else 15; resources add 30 or 10. Only tiles within hex distance
								// 2 of the city compete, and the first of equal scores wins.
								int foodWeight = stats[18] <= 3 ? 5 : 15;
								int score = candidate.food * foodWeight + candidate.shields * 7 + candidate.trade * 10;
								if (GridLogic.hasResource(candidate, true)) {
									score += 30;
								} else if (GridLogic.hasResource(candidate, false)) {
									score += 10;
								}
								if (score > bestScore && GameState.hexDistance(x, y, candidate.x, candidate.y) <= 2) {
									best = candidate;
									bestScore = score;
								}
							}
						}
					}
				}
			}
			if (best != null) {
				GameState.claimTile(best, this);
				TriggerRunner.evictUnits(best);
				GameLogic.highlightReachable(best.x, best.y, 1);
				if (stats[0] == GameState.playerCiv) {
					GridLogic.revealArea(best.x, best.y, 1);
				}
			}
		}
		// Percentages are applied last, so they scale every flat yield added above.
		adjust(15, shieldTotalPercent);
		adjust(19, happinessPercent);
		adjust(20, happinessPercent);
		adjust(23, incomePercent);
		adjust(12, 0);
		adjust(14, tradePercent);
	}

	public final int getGrowthThreshold() {
		// Size picks the table entry, capped at the last, scaled by difficulty; owner 11 needs a
		// quarter less: 60 becomes 45.
		int index = stats[1] - 1;
		if (index >= GameState.growthTable.length) {
			index = GameState.growthTable.length - 1;
		}
		int cost = GameState.growthTable[index] * GameState.difficultyRates[GameState.difficulty] / 100;
		if (stats[0] == 11) {
			cost -= cost / 4;
		}
		return cost;
	}

	public final boolean hasBuilding(int building) {
		return buildingStates[building] == 2;
	}

	public final boolean isBuildingAvailable(int building) {
		return buildingStates[building] == 1;
	}

	public final void setBuildingState(int building, int value) {
		buildingStates[building] = (byte) value;
	}

	public final void setUnitState(int unitType, int value) {
		unitStates[unitType] = (byte) value;
	}

	/**
	 * Sets the city's unit and building states from its owner's techs and resources: a template
	 * whose required tech (stats[3], -1 none) the owner's side knows is available (1), or blocked (3)
	 * while the owner has none of its resource stats[35]; otherwise 0. Built buildings (2) stay.
	 */
	final void refreshStates() {
		if (unitStates == null) {
			return;
		}
		for (int i = 0; i < unitStates.length; i++) {
			setUnitState(i, stateFor(GridLogic.findTemplate(1, 4, i, false)));
		}
		for (int i = 0; i < buildingStates.length; i++) {
			if (!hasBuilding(i)) {
				setBuildingState(i, stateFor(GridLogic.findTemplate(3, 4, i, false)));
			}
		}
	}

	private int stateFor(Unit template) {
		if (template == null
				|| template.stats[3] != -1 && !Formatter.isReady(template.stats[3], TriggerRunner.isOwnedByPlayer(this))) {
			return 0;
		}
		if (template.stats[35] != -1 && GameState.counts[stats[0]][template.stats[35]] <= 0) {
			return 3;
		}
		return 1;
	}

	/**
	 * A city's turn effects, after its yields are recomputed: the player's treasury takes the city's
	 * gold balance stats[2], and the unit and building states follow techs and resources.
	 */
	private void applyTurnEffects() {
		if (TriggerRunner.isOwnedByPlayer(this)) {
			GameState.gold += stats[2];
			GameState.refreshGame(true);
		}
		refreshStates();
	}

	/**
	 * Indexed by the unit's type stats[4].
	 */
	public final int getUnitState(Unit unit) {
		return unitStates[unit.stats[4]];
	}

	public final boolean isUnitAvailable(int unitType) {
		return unitStates[unitType] == 1;
	}

	/**
	 * Category 1 reads unit states, any other category building states.
	 */
	public final boolean lacksResource(int category, int index) {
		if (category == 1) {
			return unitStates[index] == 3;
		}
		return buildingStates[index] == 3;
	}

	public final int getGrowth() {
		// Food minus 2 per size: food 11 at size 4 gives 3.
		return stats[18] - 2 * stats[1];
	}

	public final int getTurnsToGrow() {
		int growth;
		// Zero growth returns -1 instead of a turn count; otherwise the gap to the threshold over
		// growth, rounded up: 15 at 4 gives 4.
		if ((growth = getGrowth()) == 0) {
			return -1;
		}
		return SaveStore.ceilDiv(stats[25] - stats[24], growth);
	}

	public final boolean isBusy() {
		// True in states 3, 4 or 5, with production, or with no points left while in state 0, 7,
		// 10 or 11.
		if (!isBusyState() && (mp != 0 || state != 0 && state != 7 && state != 10 && state != 11) && production == null) {
			return false;
		}
		return true;
	}

	public final boolean isAnimating() {
		// True while stepping (not while waiting for points), while a transition is pending, or in
		// combat.
		return state == 1 && subState != 2 || state != nextState || subState != pendingSubState || isInCombat();
	}

	public final boolean isInCombat() {
		if (state != 6 && nextState != 6) {
			return false;
		}
		return true;
	}

	public final boolean isInFlight() {
		return state == 12;
	}

	public final boolean hasActivity() {
		if (!isBusyState() && state == 0 && nextState == 0 && orders.size <= 0 && cachedOrderD == -1 && production == null) {
			return false;
		}
		return true;
	}

	public final void setProductionByType(int category, int index) {
		setProduction(GridLogic.findTemplate(category, 4, index, false));
	}

	/**
	 * Copies the template, so the build countdown never touches it. Turns are the cost over
	 * stats[14] rounded up: cost 50 at 14 gives 4. Units with a resource use up one of their
	 * owner's count.
	 */
	public final void setProduction(Unit item) {
		if (item == null) {
			return;
		}
		production = item.copy();
		cityFocus = -1;
		int turns;
		if (production != null) {
			turns = SaveStore.ceilDiv(production.getProductionCost(), stats[14]);
		} else {
			turns = -1;
		}
		production.turnsLeft = (byte) turns;
		production.totalTurns = production.turnsLeft;
		transition(7, 0);
		if (production.kind == 1 && production.stats[35] != -1) {
			Formatter.addCount(stats[0], production.stats[35], -1);
		}
	}

	public final void finishProduction() {
		deliverProduct(production);
		production = null;
		cityFocus = -2;
	}

	public final int getProductionPercent() {
		// Share of turns left, as used for the panel arc: 3 of 4 gives 75.
		return turnsLeft * 100 / totalTurns;
	}

	public final int getProductionCost() {
		// Cost stats[5] scaled by 100 over the difficulty rate: 60 at rate 120 gives 50.
		return stats[5] * 100 / GameState.difficultyRates[GameState.difficulty];
	}

	public final int getRemainingCost() {
		return turnsLeft * getProductionCost() / totalTurns;
	}

	public final int getTurnsLeft() {
		return turnsLeft;
	}

	public final String toString() {
		String text;
		// Cities print their name text stats[7]; units print their type text, offset by 537, and
		// their tile.
		if (kind == 0) {
			text = new StringBuffer().append("< City: ").append(GameState.getText(stats[7])).append(" >").toString();
		} else {
			text = new StringBuffer().append("< Unit: ").append(GameState.getText(537 + stats[4])).append("(").append(x).append(", ").append(y)
					.append(") >").toString();
		}
		return text;
	}

	// ---- state that the save record, the triggers and the AI read ----

	/** Owner before the last capture. */
	int previousId;
	/** Set on enemy units that the player's units saw at the start of a turn. */
	boolean flagged;
	boolean wounded;
	boolean acted;
	int targetX = -1;
	int targetY = -1;
	int hp;
	int stamina;
	int facing;
	int level;
	int extra;
	int experience;
	int upkeep;
	int stock;
	int direction;
	boolean doneMoving;
	boolean doneAttacking;
	boolean promoted;
	boolean upgraded;
	boolean visible;

	final Unit cellRef() {
		return this;
	}

	final int attackRange() {
		return stats[10];
	}

	final boolean isIdle() {
		return !hasActivity();
	}

	/**
	 * True in every movement subState, including waiting for points, unlike isAnimating.
	 */
	final boolean isMoving() {
		return state == 1;
	}

	final boolean isHealing() {
		return state == 3;
	}

	final boolean isVisible() {
		return GridLogic.cellAt(x, y).isRevealed();
	}

	/**
	 * Same test as isBusy.
	 */
	final boolean isLocked() {
		return isBusy();
	}

	final boolean isAutomated() {
		return autoMode;
	}
}
