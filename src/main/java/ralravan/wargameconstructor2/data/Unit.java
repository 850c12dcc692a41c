/*
 * Models one unit of a turn-based wargame drawn on a Google Map, holding its position, combat and
 * supply values, orders, and a tree of child units under a command unit. A command unit has no
 * position of its own: CreateOverlay and ExecuteOrders recurse into living children and place the
 * command at the mean of their positions. Split turns a unit into a command over four smaller
 * children placed around it, and ReformIfReady folds them back into one. InitializeOrders resets
 * per-turn values and works out supply or air refuelling, while ExecuteOrders moves the unit
 * through Orders and updates fortification, fatigue and bridge work. Messages collect per unit in
 * a turn result map through AddResults, and Deserialize walks the tree to restore the stored
 * positions.
 */
package ralravan.wargameconstructor2.data;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

import ralravan.wargameconstructor2.ImageControl;
import ralravan.wargameconstructor2.MapFragment;
import ralravan.wargameconstructor2.Utilities;
import ralravan.wargameconstructor2.Utilities.SHOW_ORDER;
import ralravan.wargameconstructor2.Utilities.TerrainType;
import ralravan.wargameconstructor2.data.Orders.OrderType;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Unit implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Frame index into ImageControl.battleSymbol, cycled 0 to 3 by showBattle and reset whenever a
	 * battle overlay is created.
	 */
	private transient int battleStep;
	
	/**
	 * Stored as a serializable wrapper; getPos converts it back and returns null until a position
	 * is set.
	 */
	public SerializableLatLng pos = null;
	/**
	 * Home point that CheckforAirReFuel routes air units back to; Split gives each child the
	 * parent's base or, if there is none, the child's own starting spot.
	 */
	public SerializableLatLng basePos = null;	
	public Force parentForce = null;	
	public Unit parentUnit = null;
	public List<Unit> childUnits = new ArrayList<Unit>();
	public int missionAllocationID = 0;
	public Orders orders = new Orders();
	/**
	 * Stores the flag passed to setVisible before spectator mode forces drawing, so isVisible
	 * reports the value given rather than what is drawn.
	 */
	private boolean visibleToOpposition = true;
	
	protected transient GroundOverlay overlay = null;
	protected transient  GroundOverlay battleoverlay = null;
	/**
	 * Transient fields get Java defaults after deserialization, not these initializers; for
	 * example bridgeBaseCell comes back as 0, which the bridge checks treat the same as -1 because
	 * they test for <= 0.
	 */
	protected transient float movementRemaining = 0f;
	public transient float preTurnDamage = 0f;
	private transient int lastTurnVisible = 99;
	private transient boolean engaged = false;
	public transient int distanceFromTarget = 0;
	/**
	 * Set when Split or ReformIfReady run without a map; the next ExecuteOrders call builds the
	 * overlays and clears it.
	 */
	public transient boolean delayedOverlayCreate = false;
	public transient int bridgeBaseCell = -1;
	/**
	 * Key of the cell that completed a bridge; together with bridgeBaseCell, values of 0 or less
	 * mean no such cell yet.
	 */
	public int doneBuildingBridgeCell = -1;

	
	public String ID = UUID.randomUUID().toString();
	public String Name = "New Regiment";
	public UnitSize unitSize = UnitSize.REGIMENT;
	public int unitSymbol = 1;
	public boolean useFlagSymbol = false;
	private boolean commandUnit = false;
	
	public UnitType unitType = UnitType.INFANTRY;
	
	public float unitMovement = 10;
	public float unitRange = 0.5f;
	
	public float attackFP = 40f;
	public float defenseFP = 60f;
	
	/**
	 * Enum setting kept separate from the float fortification below, which ExecuteOrders raises
	 * while defending and clears on movement.
	 */
	public Fortification unitFortification = Fortification.MOBILE;
	public String imageFileName = "";
	
	public float supply = 100f;
	public float fortification = 0.0f;
	public float fatigue  = 0.0f;
	public float damage  = 0.0f;
	
	private boolean destroyed = false;
	/**
	 * True after construction; children made by Split get false, and getCanSplit also reports
	 * false for naval units.
	 */
	private boolean canSplit;
	
	/**
	 * A new unit has no position, so CreateOverlay draws nothing for it until setPos is called.
	 */
	public Unit()
	{
		orders = new Orders();
		canSplit = true;
		
		pos = null;
		basePos = null;
		bridgeBaseCell = -1;
	}
	
	 public GroundOverlay getOverlay() {
			return overlay;
		}
		public void setOverlay(GroundOverlay overlay) {
			this.overlay = overlay;
		}
		
		public GroundOverlay getBattleOverlay() {
			return battleoverlay;
		}
		public void setBattleOverlay(GroundOverlay overlay) {
			this.battleoverlay = overlay;
		}
		
/**
 * Draws children first and sums the positions that living, non-command children return. A command
 * unit then takes the mean of those as its position; for example, children at (10, 20) and (12,
 * 24) put it at (11, 22). A command with no such child is left with no position, so nothing is
 * drawn and null is returned. Commands with a position use transparency 0.6 and other units 0.2.
 */
public LatLng CreateOverlay(GoogleMap map, boolean removeExisting)
{
	double x = 0, y = 0;
	int count = 0;
	float transparency = 0.2f;
	
	for (Unit u : childUnits)
	{
		if (!u.isDestroyed())
		{
			LatLng pos = u.CreateOverlay(map, removeExisting);
			
			if (pos != null)
			{
				if (!u.isCommandUnit())
				{
					count++;
					x += pos.longitude;
					y += pos.latitude;
				}
			}
		}
	}
	
	if (isCommandUnit())
	{
		// Assigns the field, not the local at 114 or 134, so a command's position is always
		// rebuilt from its children.
		pos = null;
		
		if (count > 0)
		{
			LatLng pos = new LatLng(y/count,x/count);
			setPos(pos);
			transparency = 0.6f;
		}
	}		
	
	// Ground size in metres is 30 by 20 times this factor; a REGIMENT, factor 80, is drawn 2400 by
	// 1600 metres.
	int sizeFactor = UnitSize.getSizeFactor(unitSize.getId());
	
	// RemoveOverlays also drops the battle overlay, so redrawing here makes the next block rebuild
	// it.
	if ((getOverlay() == null || removeExisting) && getPos() != null)
	{
		RemoveOverlays();
		
		GroundOverlayOptions boption = new GroundOverlayOptions()
					.image(BitmapDescriptorFactory.fromBitmap(ImageControl.getUnitSymbol(this)))
					.position(getPos(), (float)(sizeFactor*30), (float)(sizeFactor*20))
					.bearing(0.0f)
					.transparency(transparency)
					.zIndex(SHOW_ORDER.UNIT.getId());
					
			this.setOverlay(map.addGroundOverlay(boption));			
		}
		
		// The battle overlay starts hidden; showBattle makes it visible and steps its frames.
		if (battleoverlay == null && getPos() != null)
		{			
			GroundOverlayOptions boption = new GroundOverlayOptions()
						.image(ImageControl.battleSymbol[0])
						.position(getPos(), (float)(sizeFactor*30), (float)(sizeFactor*20))
						.bearing(0.0f)
						.transparency(0.1f)
						.visible(false)
						.zIndex(SHOW_ORDER.BATTLE.getId());
			
			this.battleStep = 0;				
			this.setBattleOverlay(map.addGroundOverlay(boption));			
		}
		
	return getPos();
}


public LatLng getPos()
{
	LatLng retVal = null;
	if (pos != null)
		retVal = pos.getLatLng();
	
	return retVal;
}

public LatLng getBasePos()
{
	LatLng retVal = null;
	if (basePos != null)
		retVal = basePos.getLatLng();
	
	return retVal;
}

public int getBridgeBaseCell()
{
	return bridgeBaseCell;
}

/**
 * Spectator mode forces drawing, and a command forwards the possibly forced flag to every child. A
 * command's overlay shows only when both visible and commandLevelVisible are true. Other units
 * show their own overlay, then recompute their parent's overlay from the siblings.
 */
public void setVisible(boolean visible, boolean commandLevelVisible, boolean spectatorMode)
{
	visibleToOpposition = visible;
	
	if (spectatorMode) 
		visible = true;
	
	if (isCommandUnit())
	{	
		if (overlay != null)
			overlay.setVisible(!visible || !commandLevelVisible ? false:true);
		
		for (Unit u : childUnits)
			u.setVisible(visible, commandLevelVisible, spectatorMode);
		
		return;
	}
	
	if (overlay != null)
		overlay.setVisible(visible);
	
	// Any visible sibling shows the parent overlay, but meeting a command sibling forces it hidden
	// and stops the scan. This unit's new value counts because it was stored at 199.
	boolean anyVisible = false;
	
	if (parentUnit != null)
	{
		for (Unit u : parentUnit.childUnits)
		{
			if (u.isVisible())
				anyVisible = true;
			
			if (u.isCommandUnit())
			{
				anyVisible = false;
				break;
			}
		}
		
		if (parentUnit.overlay != null)
			parentUnit.overlay.setVisible(!anyVisible || !commandLevelVisible ? false:true);
	}
}

public boolean isVisible()
{
	return visibleToOpposition;
}


public void setPos(LatLng pos)
{
	this.pos = new SerializableLatLng(pos);
	
	if (overlay != null)
		overlay.setPosition(pos);
}

/**
 * A null position is ignored and the previous base kept.
 */
public void setBasePos(LatLng pos)
{
	if (pos != null)
		basePos = new SerializableLatLng(pos);
}

public void setBridgeBaseCell(int cell)
{
	this.bridgeBaseCell = cell;
}

/**
 * Removes both overlays from the map and clears the references, so the next CreateOverlay creates
 * fresh ones.
 */
public void RemoveOverlays()
{
	if (overlay != null)
		overlay.remove();
	
	if (battleoverlay != null)
		battleoverlay.remove();
	
	overlay = null;
	battleoverlay = null;	
}

/**
 * Creates four children one size smaller (id + 1), at bearings 45, 135, 225 and 315 and half the
 * touch distance from this unit. Each child gets a quarter of attack and defense, and copies
 * supply, fatigue and damage. Example: a REGIMENT (touch 1.5) makes BATTALIONs 0.75 away, and
 * attackFP 40 becomes 10 each. newsize must be a valid UnitSize id, and parentForce must be set
 * because it names the children and gives the flag.
 */
public void Split(GoogleMap map, HashMap<Unit, List<String>> turnResults)
{
	int newsize = unitSize.getId() + 1;

	double distance = UnitSize.getTouchDistance(unitSize.getId()) / 2D;
	double bearing = 45;

	for (int i = 0; i < 4; i++)
	{
		Unit unit = new Unit();
		
		unit.parentForce = parentForce;
		
		unit.unitSize = UnitSize.fromInt(newsize);
		unit.Name = Name + ", " + parentForce.getNextUnitName(unit.unitSize);
		
		unit.commandUnit = false;
		unit.unitType = unitType;
		unit.useFlagSymbol = useFlagSymbol;
		unit.unitSymbol = unitSymbol;
		
		unit.unitMovement = unitMovement;
		unit.unitRange = unitRange;
		
		unit.attackFP = attackFP / 4f;
		unit.defenseFP = defenseFP / 4f;
		unit.fortification = fortification;
		
		unit.parentUnit = this;
		
		unit.supply = supply;
		unit.fatigue  = fatigue;
		unit.damage  = damage;
		unit.orders = new Orders();
		
		unit.visibleToOpposition = visibleToOpposition;
		
		// Children cannot split again; ReformIfReady restores canSplit on the parent only.
		unit.setCanSplit(false);
		unit.preTurnDamage = preTurnDamage;
		
		unit.movementRemaining = unitMovement;
		unit.missionAllocationID = 0;
		
		LatLng ll = Utilities.calculateNewPostionFromBearingDistance(getPos(), bearing, distance);
		if (getBasePos() != null)
			unit.setBasePos(getBasePos());
		else
			unit.setBasePos(ll);
		
		unit.bridgeBaseCell = -1;
		unit.setPos(ll);		
		
		bearing += 90;
		
		childUnits.add(unit);
	}
	
	// This unit becomes a command shown with its force's flag; from now on its position comes from
	// its children.
	this.useFlagSymbol = true;
	this.commandUnit = true;
	this.unitSymbol = this.parentForce.forceFlag;
	this.setCanSplit(false);
	
	if (map != null)
		CreateOverlay(map, true);
	else
		this.delayedOverlayCreate = true;
	
	// If every sibling under this unit's parent is now a command, the parent's own overlay is
	// removed.
	if (parentUnit != null)
	{
		boolean removeIt = true;
		
		for (Unit u : this.parentUnit.childUnits)
		{
			if (u.isCommandUnit() == false)
			{
				removeIt = false;
				break;
			}
		}
		
		if (removeIt)
			parentUnit.RemoveOverlays();
	}
	
	// turnResults may be null here, and then no message is recorded.
	if (turnResults != null)
		this.AddResults(turnResults,  "Splitting into " + UnitSize.getName(newsize) + " sized units");
}

/**
 * Called on a child with its parent as unit; the reach uses this child's size, so a BATTALION
 * child gives 0.75 * 121 = 90.75. Destroyed children are passed over. Living children beyond that
 * block reforming, and those within twice that are ordered to move to the parent's position.
 * When all are within reach, the parent's attack and defense become the sums over living
 * children, supply and damage their means, fortification resets to 0, and every child is marked
 * destroyed.
 */
public boolean ReformIfReady(Unit unit, GoogleMap map)
{
	boolean allInRange = true;
	
	double touchDistance = UnitSize.getTouchDistance(unitSize.getId()) * 121.0;
		
	for (Unit child : unit.childUnits)
	{
		if (child.isDestroyed()) continue;
		double toTarget = Utilities.GetDistance(child.getPos(), unit.getPos());	
		
		if (toTarget > touchDistance)
		{
			allInRange = false;
			
			if (toTarget < (2 * touchDistance)) //move towards the unit if not all that far...
			{
				child.orders.clearRoute();
				child.orders.addPointToRoute(unit.getPos());
				child.orders.setTarget(null);
				child.orders.setType(OrderType.MOVE);
			}
		}
	}
	
	if (allInRange)
	{
		// Turning the parent back into a plain unit makes its running ExecuteOrders clear its
		// child list at 762.
		unit.commandUnit = false;
		unit.canSplit = true;
		unit.useFlagSymbol = false;
		unit.attackFP = 0;
		unit.defenseFP = 0;
		unit.supply = 0;
		unit.damage = 0;
		unit.fortification = 0;
		
		int count = 0;
		
		for (Unit child : unit.childUnits)
		{
			unitSymbol = child.unitSymbol;
			
			if (!child.isDestroyed())
			{
				unit.attackFP += child.attackFP;
				unit.defenseFP += child.defenseFP;
				unit.supply += child.supply;
				unit.damage += child.damage;
				unit.unitSymbol = child.unitSymbol;
							
				count++;
				
				child.setDestroyed();
			}
		}
		
		unit.supply /= count;
		unit.damage /= count;
		
		if (map != null)
			unit.CreateOverlay(map, true);
		else
			unit.delayedOverlayCreate = true;
	}
	
	return allInRange;
}

public boolean isDestroyed()
{
	return destroyed;
}

public boolean isCommandUnit()
{
	return commandUnit;
}

/**
 * Clearing the command flag also drops every child.
 */
public void setCommandUnit(boolean commandUnit)
{
	this.commandUnit = commandUnit;
	if (!commandUnit)
		this.childUnits.clear();
}

/**
 * Shows the battle overlay at the given point, sized 20 by 20 times the given size's factor, and
 * advances one frame per call: 0, 1, 2, 3, then back to 0. Nothing happens until CreateOverlay has
 * made the battle overlay.
 */
public void showBattle(boolean show, LatLng pos, UnitSize size)
{
	if (battleoverlay != null)
	{
		if (show)
		{
			int sizeFactor = UnitSize.getSizeFactor(size.getId());
				
			battleoverlay.setImage(ImageControl.battleSymbol[this.battleStep]);
			battleoverlay.setPosition(pos);
			battleoverlay.setDimensions((float)(sizeFactor*20), (float)(sizeFactor*20));
			
			battleoverlay.setVisible(true);	
			
			this.battleStep++;
			
			if (battleStep > 3)
				battleStep = 0;
		}
		else
		{
			battleoverlay.setVisible(false);	
		}
	}
}

/**
 * Calls UpdateSerializable on both stored positions, then repeats down every child and on the
 * orders.
 */
public void Deserialize()
{
	if (pos != null) pos.UpdateSerializable();
	if (basePos != null) basePos.UpdateSerializable();
	
	for (Unit unit : childUnits)
	{
		unit.Deserialize();
	}
	
	orders.Deserialize();	
}

/**
 * Nothing in this class clears the flag again, and the overlays are removed at once.
 */
public void setDestroyed()
{
	destroyed = true;
	RemoveOverlays();
}

/**
 * Naval units fight only naval units and air units only air units, in both directions; all other
 * pairs return true. For example, ARTILLERY against NAVAL gives false.
 */
public boolean canAttack(Unit e_unit)
{
	boolean retVal = true;
	
	if (unitType == UnitType.NAVAL && e_unit.unitType != UnitType.NAVAL)
		retVal = false;
	else if (unitType == UnitType.AIR && e_unit.unitType != UnitType.AIR)
		retVal = false;
	else if (e_unit.unitType == UnitType.NAVAL && unitType != UnitType.NAVAL)
		retVal = false;
	else if (e_unit.unitType == UnitType.AIR && unitType != UnitType.AIR)
		retVal = false;
	
	return retVal;
}

/**
 * Resets movement, the damage baseline and the engaged flag. Supply refills to 100 when scn.supply
 * is 1 or the unit is a supply unit. Otherwise a living non-command unit routes to its nearest
 * supply unit; if the route ends within twice that unit's touch distance, supply rises by 100 /
 * route length, capped at 100. Air units take the refuel check instead. Children are always
 * processed.
 */
public void InitializeOrders(MapFragment frag, Scenario scn, 
		HashMap<Unit, List<String>> turnResults, HashMap<Integer, GridCell> terrainMap)
{
	Log.d("WarGame","init orders unit: " + this.Name);
	
	movementRemaining = unitMovement;
	preTurnDamage = damage;
	engaged = false;
	boolean supplyLine = false;
	
	List<LatLng> route = new ArrayList<LatLng>();
	
	if (unitType != UnitType.AIR)
	{	
		if (scn.supply == 1 || unitType == UnitType.SUPPLY)
		{
			supply = 100f;
		}
		else if (!isCommandUnit() && !isDestroyed() && parentForce != null)
		{
			Unit closestSU = null;
			// Only supply units closer than this value are considered.
			double closestDistance = 9999999; 
			
			List<Unit> supplyUnits = parentForce.getSupplyUnits();
			for (Unit su : supplyUnits)
			{
				if (!su.isCommandUnit() && !su.isDestroyed())
				{
					double distance = Utilities.GetDistance(getPos(), su.getPos());
					if (distance < closestDistance)
					{
						closestDistance = distance;
						closestSU = su;
					}
				}
			}
			
			if (closestSU != null)
			{
				Log.d("WarGame","find supply route");
				route = orders.findSupplyRouteToTargetPoint(scn, this, closestSU.getPos(), terrainMap);
				
				if (route.size() > 0)
				{
					Log.d("WarGame","got supply route");
					LatLng ll = route.get(route.size() - 1);
					double distance = Utilities.GetDistance(ll, closestSU.getPos());
					
					if (distance < UnitSize.getTouchDistance(closestSU.unitSize.getId()) * 2)
					{
						// Supply lines are drawn only for force 0, or for every force in hot-seat
						// or spectator mode.
						if (parentForce.equals(scn.force[0]) || frag.act.hotSeatMode || frag.act.spectatorMode) 
							frag.HighlightUnitSupply(this, route);	
												
						// Integer division: a 4-point route adds 25, a 3-point route 33, and any
						// route longer than 100 points adds nothing.
						supply += (float)(100 / route.size());
						supplyLine = true;
						
						if (supply > 100) supply = 100f;
					}
				}
			}
			
			if (!supplyLine)
				AddResults(turnResults, "No Supply Line !");
		}
		
		for (Unit u : childUnits)
			u.InitializeOrders(frag, scn, turnResults, terrainMap);		
	}
	else
	{
		CheckforAirReFuel(scn, terrainMap, turnResults);
		
		for (Unit u : childUnits)
			u.InitializeOrders(frag, scn, turnResults, terrainMap);
		
		return;
	}
}

/**
 * Applies only to living, non-command air units with a force. On RTB, reaching within touch
 * distance of base refuels to 100 and switches to RESERVE; otherwise the route to base is rebuilt.
 * Any other order destroys the unit at 0 supply or sends it home below 40.
 */
public void CheckforAirReFuel(Scenario scn, HashMap<Integer, GridCell> terrainMap, 
		HashMap<Unit, List<String>> turnResults)
{
	if (unitType == UnitType.AIR  && !isCommandUnit() && !isDestroyed() && parentForce != null)
	{	
		if (orders.getType() == OrderType.RTB)
		{
			double distance = Utilities.GetDistance(getPos(), getBasePos());							
			if (distance < UnitSize.getTouchDistance(this.unitSize.getId()))
			{
				supply = 100.0f;
				this.AddResults(turnResults,  "Refueled and in Reserve");
				orders.setType(Orders.OrderType.RESERVE);
			}
			else
			{
				orders.findRouteToTargetPoint(scn, this, getBasePos(), terrainMap);
			}
		}
		else
		{
			if (supply <= 0)
			{
				setDestroyed();
				this.AddResults(turnResults,  "Out of Fuel.. Unit Destroyed!");
			}
			else if (supply < 40.0f)
			{
				orders.setType(Orders.OrderType.RTB);			
				
				orders.findRouteToTargetPoint(scn, this, getBasePos(), terrainMap);
				
				this.AddResults(turnResults,  "Low on Fuel.. Returning to Base");
			}
		}
	}
}

/**
 * Only engineers not on BLOWBRIDGE. On impassable, water or river terrain, the first such cell
 * becomes the bridge base and is turned into Bridge, and the call returns true for as long as the
 * unit stays on such terrain. After a base exists, the first other non-bridge cell reached is
 * marked done, turned into Bridge, and returns true once.
 */
public boolean CheckforBridgeBuilding(Scenario scn, HashMap<Integer, GridCell> terrainMap, 
		 HashMap<Unit, List<String>> turnResults)
{
	boolean retVal = false;
	
	if (isEngineerUnit() && !isCommandUnit() && orders.getType() != Orders.OrderType.BLOWBRIDGE && !isDestroyed() && parentForce != null)
	{	
		GridCell cell = orders.getCell(terrainMap, getPos());
		
		if (cell.terrain == TerrainType.Impassable || cell.terrain == TerrainType.Water || cell.terrain == TerrainType.River)
		{	
			if (bridgeBaseCell <= 0)
			{
				bridgeBaseCell =  cell.getKey();
				doneBuildingBridgeCell = -1;
				cell.terrain = TerrainType.Bridge;
			}
			
			retVal = true;
		}
		else
		{
			if (bridgeBaseCell > 0 && doneBuildingBridgeCell <= 0 && cell.terrain != TerrainType.Bridge)
			{		
				doneBuildingBridgeCell = cell.getKey();
				cell.terrain = TerrainType.Bridge;
				
				retVal = true;
			}
		}
	}
	
	return retVal;
}

/**
 * Marks every Bridge cell in the 3 by 3 block around cell with 0 for force 0 and 1 otherwise. Keys
 * are row * 1000 + col, so row 12, col 34 checks keys 11033 to 13035.
 */
private void SetBridgeCharges(GridCell cell,  HashMap<Integer, GridCell> terrainMap, boolean force0)
{
	int whichForce = 0;
	if (!force0)
		whichForce = 1;
	
	for (int r = cell.row - 1; r <= cell.row + 1; r++)
	{
		for (int c = cell.col - 1; c <= cell.col + 1; c++)
		{
			int key = r  * 1000 + c;		
			GridCell gc = terrainMap.get(key);
			
			if (gc != null && gc.terrain == TerrainType.Bridge)
				gc.demoChargesSet = whichForce;	
		}
	}
}

/**
 * Engineers on BLOWBRIDGE or RETREAT standing on a Bridge cell set charges around it;
 * ExecuteOrders then charges 0.75 times the step distance.
 */
public boolean CheckforSetBridgeCharges(Scenario scn, HashMap<Integer, GridCell> terrainMap, 
		 HashMap<Unit, List<String>> turnResults)
{
	boolean retVal = false;
	
	if (isEngineerUnit() && !isCommandUnit() 
			&& (orders.getType() == Orders.OrderType.BLOWBRIDGE || orders.getType() == Orders.OrderType.RETREAT) 
			&& !isDestroyed() && parentForce != null)
	{	
		GridCell cell = orders.getCell(terrainMap, getPos());
		
		if (cell.terrain == TerrainType.Bridge)
		{
			SetBridgeCharges(cell, terrainMap, parentForce == scn.force[0]? true:false);
			retVal = true;	
		}
	}
	
	return retVal;
}

/**
 * Collects matching non-command units from the tree; command units are never added themselves.
 */
private void UnitsWithOrders(Unit unit, List<Unit> listwithOrders, OrderType type)
{
	if (unit.isCommandUnit() == false)
	{
		if (unit.orders.getType() == type)
			listwithOrders.add(unit);
	}
	else
	{
		for (Unit child : unit.childUnits)
			UnitsWithOrders(child, listwithOrders, type);
	}
}

/**
 * Runs one movement step. A command runs its living children and then moves to the mean position
 * of those still alive. Other units first drop a destroyed target (DEFEND, or RTB for air) and
 * turn RETREAT into a route away from enemies, then move by order type.
 */
public void ExecuteOrders(MapFragment frag, HashMap<Integer, GridCell> gridMap, 
		HashMap<Unit, List<String>> turnResults, int step)
{
	float distanceMoved;
	float distance;
	
	// New overlays are visible by default, so the stored visibility is applied again right after
	// they are built.
	if (delayedOverlayCreate)
	{
		this.CreateOverlay(frag.map, true);
		delayedOverlayCreate = false;
		this.setVisible(visibleToOpposition,  frag.showCommandLevel, frag.act.spectatorMode);
	}
	
	if (isCommandUnit())
	{
		double x = 0, y = 0;
		int count = 0;
		
		for (Unit u : childUnits)
		{
			if (!u.isDestroyed())
			{
				u.ExecuteOrders(frag, gridMap, turnResults, step);
				
				if (!u.isDestroyed())
				{
					count++;
					LatLng pos = u.getPos();
					
					if (pos != null)
					{
						x += pos.longitude;
						y += pos.latitude;
					}
				}
			}
		}
		
		// A child's RECALL may have reformed this command through ReformIfReady, making it a plain
		// unit again, so its consumed children are dropped.
		if (!isCommandUnit())
		{
			childUnits.clear();
			return;
		}
		
		if (count > 0)
		{
			LatLng pos = new LatLng(y/count,x/count);
			setPos(pos);
		}
		
		return;
	}
	
	DecimalFormat dformat = new DecimalFormat("0.0");

	
	if (orders.getTarget() != null)
	{
		if (orders.getTarget().isDestroyed())
		{
			orders.setTarget(null);
			orders.setType(OrderType.DEFEND);
			
			if (unitType == UnitType.AIR)
				orders.setType(OrderType.RTB);
		}
	}
	
	if (orders.getType() == OrderType.RETREAT)
	{
		List<Unit> defenders = orders.EnemyUnitsInRange(frag, this);
		
		double totEast = 0, totNorth = 0;
		int count = 0;
		
		for (Unit u : defenders)
		{
			double b = Math.toRadians(Utilities.GetBearing(this.getPos(), u.getPos()));
			totEast += Math.sin(b);
			totNorth += Math.cos(b);
			count++;
		}
		
		if (count > 0)
		{
			// head directly away from the average bearing of the enemies in range, averaged as
			// directions so that 350 and 10 give 0
			int bearing = (int)Math.toDegrees(Math.atan2(totEast, totNorth)) + 180;
			// Example: enemies at 200 and 260 average 230; adding 180 gives 50. atan2 lies in
			// (-180, 180], so the result stays within (0, 360].
			
			float retreatDistance = (float)UnitSize.getTouchDistance(this.unitSize.getId()) * 5;
	
			LatLng target = Utilities.calculateNewPostionFromBearingDistance(this.getPos(), bearing, retreatDistance);
										
			orders.findRouteToTargetPoint(frag.act.currentScenario, this, 
													target, gridMap);	
			
			String direction = Utilities.getDirection(bearing);
			
			this.AddResults(turnResults,  "Retreating towards the " + direction);			
		}	
		else
		{
			orders.setType(OrderType.DEFEND);
		}
	}

	
	switch (orders.getType())
	{
	case MOVE:
	case DEFEND:	
	case RETREAT:
	case SCOUT:
	case RTB:
	case OCCUPY:
	case BLOWBRIDGE:
		
		// Terrain factor, halved when supply is below 20. Remaining movement grows by mFactor / 20
		// of itself, and the step is unitMovement * mFactor / 20, capped by what remains. Example:
		// movement 10, factor 1 and remaining 10 give remaining 10.5 and a step of 0.5.
		float mFactor = orders.getMovementFactor(gridMap, getPos(), unitType);	
		if (supply < 20f)
			mFactor = (float)(mFactor * 0.5);
		movementRemaining += (movementRemaining * mFactor / 20.0f);
			
		distance = unitMovement * mFactor / 20;
		if (distance > movementRemaining) 
			distance = movementRemaining;
			
		distanceMoved = orders.Move(frag, distance, this, gridMap, orders.getType(), turnResults, step);
		
		if (distanceMoved > 0)
			fortification = 0;
			
		movementRemaining -= distanceMoved;
		
		if (distanceMoved > 0)
		{
			fortification = 0;				
		}
		else
		{
			// A stationary DEFEND unit gains 0.005 fortification per step, so 200 idle steps reach
			// the cap of 1. An unengaged unit also recovers 0.05 fatigue, floored at 0.
			if (orders.getType() == OrderType.DEFEND)
			{	
				fortification += 0.005;
				
				if (fortification > 1.0f)
					fortification = 1.0f;
			}
			
			if (!engaged)
			{
				fatigue -= 0.05;
				
				if (fatigue < 0.0f)
					fatigue = 0.0f;
			}
		}
		
		// Checked every step, so a low-fuel air unit can switch to RTB partway through a turn.
		CheckforAirReFuel(frag.act.currentScenario, gridMap, turnResults);	
		
		// Bridge building costs 2.5 times the step distance from the remaining movement, floored
		// at 0.
		if (this.CheckforBridgeBuilding(frag.act.currentScenario, gridMap, turnResults))
		{
			movementRemaining -= distance *2.5;
			
			if (movementRemaining < 0)
				movementRemaining = 0;
		}
		
		if (this.CheckforSetBridgeCharges(frag.act.currentScenario, gridMap, turnResults))
		{
			movementRemaining -= distance *0.75;
			
			if (movementRemaining < 0)
				movementRemaining = 0;
		}
		
		break;	
				
	case ATTACK:
	case SKIRMISH:
	case RECALL:	 	 
		
		if (orders.getTarget() != null)
		{
			if (orders.getTarget().isDestroyed())
			{
				orders.setTarget(null);
				orders.setType(OrderType.DEFEND);
			}
			else
			{
				// The route to the target's current position is rebuilt only on step 0.
				if (step == 0)
				{
					orders.findRouteToTargetPoint(frag.act.currentScenario, this, orders.getTarget().getPos(), gridMap);
				}
				
				float touchDistance = (float)UnitSize.getTouchDistance(this.unitSize.getId()) + this.unitRange;	
				float dToTarget =  (float)Utilities.GetDistance(this.getPos(), orders.getTarget().getPos());
					
				// Within 1.2 times reach plus range, a RECALL tries to reform parentUnit, whatever
				// the target is, so parentUnit must be set for such units.
				if (orders.getType() ==  OrderType.RECALL && dToTarget <= touchDistance * 1.2)
				{
					if (this.ReformIfReady(parentUnit, frag.map))
					{
						parentUnit.AddResults(turnResults,  "Reforming " + UnitSize.getName(parentUnit.unitSize.getId()));
					}
				}
			}
		}
		
		// Units other than RECALL drop their route when the path is blocked.
		if (orders.getType() !=  OrderType.RECALL)
			if (orders.isPathBlocked(frag, this, null))
				orders.clearRoute();
		
		mFactor = orders.getMovementFactor(gridMap, getPos(), unitType);
		if (supply < 20f)
			mFactor = (float)(mFactor * 0.5);
		movementRemaining += (movementRemaining * mFactor / 20.0f);
		
		distance = unitMovement * mFactor / 20;
		if (distance > movementRemaining) 
			distance = movementRemaining;
			
		distanceMoved = orders.Move(frag, distance, this, gridMap, orders.getType(), turnResults, step);
		
		if (distanceMoved > 0)
			fortification = 0;
			
		movementRemaining -= distanceMoved;
		
		if (distanceMoved > 0)
		{
			fortification = 0;				
		}
		
		CheckforAirReFuel(frag.act.currentScenario, gridMap, turnResults);
	
		break;
		
	// Reserve units do not move and recover 0.5 fatigue per step, ten times the idle rate.
	case RESERVE:
		fatigue -= 0.5;
		
		if (fatigue < 0)
			fatigue = 0;
		
		break;
	}
	

}

/**
 * Reach is the sum of both touch distances plus this unit's range; REGIMENT (1.5), BATTALION
 * (0.75) and range 0.5 give 2.75. Destroyed or command units are never in range.
 */
public boolean inRange(Unit unit)
{
	boolean retVal = false;
	
	LatLng from = getPos();
	double fringe = UnitSize.getTouchDistance(this.unitSize.getId());	
	
	double u_fringe = UnitSize.getTouchDistance(unit.unitSize.getId());
	
	if (!unit.isDestroyed() && !unit.isCommandUnit())
	{
		LatLng to = unit.getPos();
		float dist = (float) Utilities.GetDistance(from, to);
	
		if (dist <= fringe + u_fringe + this.unitRange)
			retVal = true;	
	}
	
	return retVal;
}

public int getLastTurnVisible()
{
	return lastTurnVisible;
}

public void setLastTurnVisible(int lastTurnVisible)
{
	this.lastTurnVisible = lastTurnVisible;
}

public boolean isSupplyUnit()
{
	boolean retVal = false;
	
	if (unitType == UnitType.SUPPLY)
		retVal = true;

	return retVal;
}

public boolean isNavalUnit()
{
	boolean retVal = false;
	
	if (unitType == UnitType.NAVAL)
		retVal = true;

	return retVal;
}

public boolean isArtilleryUnit()
{
	boolean retVal = false;
	
	if (unitType == UnitType.ARTILLERY)
		retVal = true;

	return retVal;
}

public boolean isEngineerUnit()
{
	boolean retVal = false;
	
	if (unitType == UnitType.ENGINEER)
		retVal = true;

	return retVal;
}

public boolean isAirUnit()
{
	boolean retVal = false;
	
	if (unitType == UnitType.AIR)
		retVal = true;

	return retVal;
}

public boolean isEngaged()
{
	return engaged;
}

public void setEngaged(boolean engaged)
{
	this.engaged = engaged;
}

/**
 * Keeps one list per unit and skips a message already in it. Unit does not override equals, so
 * keys match by object identity.
 */
public void AddResults(HashMap<Unit, List<String>> turnResults, String message)
{
	if (turnResults.containsKey(this))
	{
		List<String> list = turnResults.get(this);
		
		boolean add = true;
		
		for (String m : list)
		{
			if (m.equals(message))
			{
				add = false;
				break;
			}
		}
		 
		if (add)
		{
			list.add(message);
			turnResults.put(this, list);
		}
	}
	else
	{
		List<String> list = new ArrayList<String>();
		list.add(message);
		
		turnResults.put(this, list);
	}
}

/**
 * With no template, movement is 2 times the scenario's hours per turn, scaled by type: 1.5 times
 * for armor and artillery, 2 times for naval and cavalry, 0 for air and supply. Hours 3 give 6,
 * and armor 9. ENGINEER takes only the movement and keeps its other values. With a template, only
 * type, strength, movement, range and symbol are copied.
 */
public void setDefaults(Scenario scn, Unit baseUnit)
{
	if (baseUnit == null) // defaulting for a new unit
	{
		double hpt = scn.getBaseHoursPerTurn();
		
		unitMovement = (float)(2 * hpt);
		
		switch (unitType)
		{
		case INFANTRY:
			attackFP = 50;
			defenseFP = 60;
			unitRange = 0.1f;
			
			unitSymbol = 1;
			break;
			
		case ARMOR:
			unitMovement = (float)(unitMovement * 1.5);
			
			attackFP = 80;
			defenseFP = 40;
			unitRange = 1;
			
			unitSymbol = 2;
			break;
			
		case NAVAL:
			unitMovement *= 2;
			
			attackFP = 30;
			defenseFP = 30;
			unitRange = 10;
			
			unitSymbol = 5;
			break;
			
		case AIR:
			unitMovement = 0;
			attackFP = 20;
			defenseFP = 20;
			unitRange = 200;
		
			unitSymbol = 6;
			break;
			
		case ARTILLERY:
			unitMovement = (float)(unitMovement * 1.5);
			
			attackFP = 30;
			defenseFP = 20;
			unitRange = 10;
			
			unitSymbol = 3;
			break;
			
		case CAVALRY:
			unitMovement *= 2;
			
			attackFP = 40;
			defenseFP = 30;
			unitRange = 0.1f;
			
			unitSymbol = 0;
			break;
			
		case SUPPLY:			
			unitMovement = 0;			
			attackFP = 2;
			defenseFP = 10;
			unitRange = 0.1f;
			
			unitSymbol = 4;
			break;	
			
		default:
			break;
		}		
	}
	else
	{
		unitType = baseUnit.unitType;
		attackFP = baseUnit.attackFP;
		unitMovement = baseUnit.unitMovement;
		defenseFP = baseUnit.defenseFP;
		unitRange = baseUnit.unitRange;
		unitSymbol = baseUnit.unitSymbol;
		useFlagSymbol = baseUnit.useFlagSymbol;
	}
}


public void setCanSplit(boolean canSplit) 
{
	this.canSplit = canSplit;
}

/**
 * Naval units never report that they can split.
 */
public boolean getCanSplit()
{
	boolean retVal = canSplit;
	if (this.unitType == UnitType.NAVAL)
		retVal = false;
	
	return retVal;
}

/**
 * Ids equal declaration order, so getName(getId()) and fromInt(getId()) match; fromInt indexes by
 * ordinal and throws for ids outside 0 to 7.
 */
public enum UnitType
{
    INFANTRY(0),
    ARMOR(1),
    NAVAL(2),
    AIR(3), 
    ARTILLERY(4),
    CAVALRY(5),
    SUPPLY(6),
    ENGINEER(7);

    private final int id;
    private static final int amount = EnumSet.allOf(UnitType.class).size();
    private static UnitType [] val;
    static
    {
        val = new UnitType[UnitType.amount];
        for (UnitType q : EnumSet.allOf(UnitType.class))
        {
            val[q.ordinal()] = q; 
        }
    }

    private UnitType(int id) { this.id = id; }
    public int getId() { return id; }
    public static String getName(int id)
    {
    	String [] names = {"Infantry", "Armor", "Naval", "Air", "Artillery", "Cavalry", "Supply", "Engineer"};
    	return names[id];
    }
    public static UnitType fromInt(int i)
    {
        return UnitType.val[i];
    }
}

public enum Fortification
{
    MOBILE(0),
    ATTACK(1),
    DEFENDING(2),
    DUG_IN(3),
    FORTIFIED(4),
    ENTRENCHED(5);

    private final int id;
    private static final int amount = EnumSet.allOf(Fortification.class).size();
    private static Fortification [] val;
    static
    {
        val = new Fortification[Fortification.amount];
        for (Fortification q : EnumSet.allOf(Fortification.class))
        {
            val[q.ordinal()] = q; 
        }
    }

    private Fortification(int id) { this.id = id; }
    public int getId() { return id; }
    public static String getName(int id)
    {
    	String [] names = {"Mobile", "Attack", "Defending", "Dug In", "Fortified", "Entrenched"};
    	return names[id];
    }
    public static Fortification fromInt(int i)
    {
        return Fortification.val[i];
    }
}

/**
 * Ids run from 0, the largest, to 9, the smallest; Split moves one id down this list.
 */
public enum UnitSize
{
    ARMY(0),
    CORPS(1),
    DIVISION(2),
    BRIGADE(3),
    REGIMENT(4),
    BATTALION(5),
    COMPANY(6),
    PLATOON(7),
    SECTION(8),
    SQUAD(9);
  

    private final int id;
    private static final int amount = EnumSet.allOf(UnitSize.class).size();
    private static UnitSize [] val;
    static
    {
        val = new UnitSize[UnitSize.amount];
        for (UnitSize q : EnumSet.allOf(UnitSize.class))
        {
            val[q.ordinal()] = q; 
        }
    }

    private UnitSize(int id) { this.id = id; }
    public int getId() { return id; }
    public static String getName(int id)
    {
    	String [] names = {"Army", "Corps","Division","Brigade","Regiment","Battalion","Company","Platoon","Section","Squad"};
    	return names[id];
    }
    
    /**
     * Halves from 1280 down to 20, then 5, 2 and 1; unknown ids give 1.
     */
    public static int getSizeFactor(int id)
    {
    	int retVal = 1;
    	
    	switch (id)
    	{
    		case 0:retVal = 1280;break;
    		case 1:retVal = 640;break;
    		case 2:retVal = 320;break;
    		case 3:retVal = 160;break;
    		case 4:retVal = 80;break;
    		case 5:retVal = 40;break;
    		case 6:retVal = 20;break;
    		case 7:retVal = 5;break;
    		case 8:retVal = 2;break;
    		case 9:retVal = 1;break;
    	}
    	
    	return retVal;
    }
    
    /**
     * Halves from 25 down to 0.375, then 0.09, 0.045 and 0.0225; unknown ids give 1.
     */
    public static double getTouchDistance(int id)
    {
    	double retVal = 1D;
    	
    	switch (id)
    	{
    		case 0:retVal = 25D;break;
    		case 1:retVal = 12D;break;
    		case 2:retVal = 6D;break;
    		case 3:retVal = 3D;break;
    		case 4:retVal = 1.5;break;
    		case 5:retVal = 0.75;break;
    		case 6:retVal = 0.375;break;
    		case 7:retVal = 0.09;break;
    		case 8:retVal = 0.045;break;
    		case 9:retVal = 0.0225;break;
    	}
    	
    	return retVal;
    }
    public static UnitSize fromInt(int i)
    {
        return UnitSize.val[i];
    }
}

}
