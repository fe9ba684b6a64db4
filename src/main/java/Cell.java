import javax.microedition.lcdui.Graphics;

public class Cell {
	int x;
	int y;
	int moveCost;
	boolean highlighted;
	boolean marked;
	int priority;
	int groupId;
	int groupKey;
	int ownerId;
	int amount;
	int terrain;
	int tileId;
	int height;
	int score;
	int state;
	Unit owner;
	int layer;
	int buildTurns;
	boolean revealed;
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
	int visibleFlag;
	int getOwnerId(){return 0;}
	boolean isBlocked(){return false;}
	boolean isRevealed(){return false;}
	boolean isTerrain(){return false;}
	boolean isTerrainFor(Unit u){return false;}
	boolean isLocked(){return false;}
	void drawCell(Graphics g,int a,int b){}
	int setUnits(UnitList l){return 0;}
	Cell getUnit() { return null; }
	Unit getFirstUnit() { return null; }
	Unit getNextUnit() { return null; }
	void setVisibility(int v) {}
	boolean isAvailable() { return false; }
	boolean hasUnits() { return false; }
	void removeUnit(Unit u){}
	void addUnit(Unit u){}
	boolean isOccupied(){return false;}
	boolean isCaptured(){return false;}
	void setField(int a,int b){}
	boolean hasTerrainBonus() { return false; }
	boolean isBonusTile(){return false;}
	Unit getDefender(){return null;}
}
