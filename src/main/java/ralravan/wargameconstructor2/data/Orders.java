/*
 * Holds one unit's orders: the order type, an optional target unit, a target position and a route
 * of waypoints, plus the per-turn logic that acts on them. The routing methods map positions onto
 * a 100 by 100 grid laid over the bounds of the cell stored under key -1, where each cell has the
 * key row*1000+col. They keep only the cells a unit type may enter and grow a route toward the
 * target by greedy best-cell steps. Move spends a distance budget along that route, calling
 * CanMove, which marks grid cells as owned by the moving side. For engaging orders Move calls
 * Attack, which changes the damage, supply and fatigue fields of both sides' units through the
 * bonus tables and writes casualty text into turnResults. Move then replaces the route with the
 * waypoints it has not used.
 */
package ralravan.wargameconstructor2.data;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.MapFragment;
import ralravan.wargameconstructor2.Utilities;
import ralravan.wargameconstructor2.Utilities.TerrainType;
import ralravan.wargameconstructor2.data.Unit.UnitSize;
import ralravan.wargameconstructor2.data.Unit.UnitType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

// Unit Orders

@SuppressLint("UseSparseArrays")
public class Orders implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant's id matches its declaration position, 0 through 10. Because of this, getName
	 * and fromInt can index arrays by either the id or the ordinal.
	 */
	public enum OrderType {
		MOVE(0),
		ATTACK(1),
		DEFEND(2),	
		RETREAT(3),	
		SKIRMISH(4),	
		SCOUT(5),	
		RTB(6),	
		RESERVE(7), 
		OCCUPY(8), 
		RECALL(9),
		BLOWBRIDGE(10);
    	
		/**
		 * The constants are already built when these static fields initialise, so EnumSet.allOf
		 * sees all eleven. val becomes an ordinal-indexed lookup table that the static block
		 * fills.
		 */
		private static final int amount = EnumSet.allOf(OrderType.class).size();
		private static OrderType[] val = new OrderType[amount];
		private final int id;
		static
		{
				for (OrderType q : EnumSet.allOf(OrderType.class)) {
					val[q.ordinal()] = q;
				}
		}
		private OrderType(int id){this.id = id;  }
		public int getId() { return this.id; }
		/**
		 * Indexes a fixed label array in id order, so getName(6) gives "Return to Base". An id
		 * outside 0..10 throws ArrayIndexOutOfBoundsException.
		 */
		@SuppressWarnings("unused")
		public static String getName(int id)
		{
			String[] names = {
					"Move", "Attack", "Defend", "Retreat", "Skirmish", "Scout", 
					"Return to Base", "Reserve","Occupy","Recall", "Destroy Bridge"
				};
			return names[id];	
		}
		/**
		 * Reverse of ordinal(). For example, fromInt(10) gives BLOWBRIDGE. Any value outside 0..10
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public static OrderType fromInt(int i){
			return OrderType.val[i];
		}
	}
	
	
	/**
	 * Set by setTarget and Recall and read back by getTarget. Deserialize does not touch it.
	 */
	private Unit unitToAttack = null;
	private SerializableLatLng targetPos = null;
	/**
	 * New orders start as RESERVE. Move switches this field to OCCUPY, RESERVE or DEFEND once a
	 * MOVE, RETREAT or BLOWBRIDGE route is empty.
	 */
	private OrderType type = OrderType.RESERVE;
	/**
	 * Waypoints in travel order. Move consumes them from the front. findRouteToTargetPoint and
	 * Move both assign a new list here, so a list obtained earlier from getRoute no longer
	 * reflects later changes.
	 */
	private List<SerializableLatLng> route = new ArrayList<SerializableLatLng>();
	
	/**
	 * Calls UpdateSerializable on the target position, when one is set, and on each route point.
	 */
	public void Deserialize(){
		if(targetPos != null)targetPos.UpdateSerializable();
		for (SerializableLatLng pos : route){
			pos.UpdateSerializable();
		}
	}

	public List<SerializableLatLng> getRoute(){
		return route;
	}
	
	public void setType(OrderType type){
		this.type = type;
	}
	public OrderType getType(){
		return type;
	}

	public void setTarget(Unit target){
		this.unitToAttack = target;
	}
	public Unit getTarget(){
		return this.unitToAttack;
	}
	
	public void clearRoute(){
		route.clear();
	}
	
	/**
	 * Returns null when the route is empty. Callers in Move then fall back to the unit's own
	 * position.
	 */
	public LatLng getDestination(){
		LatLng ll = null;
		if (route.size() > 0){
			ll = route.get(route.size()-1).getLatLng();
		}
		return ll;
	}
	
	public void addPointToRoute(LatLng pos){
		route.add(new SerializableLatLng(pos));
	}
	
	/**
	 * Computes the grid row and column of a point and shows them in an alert.
	 */
	@SuppressWarnings("unused")
	public void getRowCol(MainActivity act, LatLng target, HashMap<Integer, GridCell> terrainMap){
		int row = getRow(target,terrainMap);
		int col = getCol(target,terrainMap);
		Utilities.Alert(act, "Row/Col = " + String.valueOf(row) + "/" + String.valueOf(col));
	}
	
	/**
	 * Returns null when the computed row/column has no entry, for example when the position lies
	 * outside the grid bounds.
	 */
	public GridCell getCell(HashMap<Integer, GridCell> terrainMap, LatLng pos){
		int row = getRow(pos,terrainMap);
		int col = getCol(pos,terrainMap);
		// Keys stay unique while the column stays below 1000. Positions inside the bounds give
		// rows and columns of 0 to 100, so this holds. For example, row 25, column 40 gives key
		// 25040.
		Integer key = row * 1000 + col;	
		return terrainMap.get(key);
	}
	
	/**
	 * Collects every existing cell inside the box whose south-west and north-east corners lie the
	 * given distance from pos along the 225° and 45° bearings. Keys with no cell are skipped.
	 */
	private List<GridCell> getCells(HashMap<Integer, GridCell> terrainMap, LatLng pos, double distance){
		List<GridCell> retVal = new ArrayList<GridCell>();
		// These corners come from diagonal bearings, so the box extends about 0.7 of the distance
		// north, south, east and west of pos.
		LatLng sw = Utilities.calculateNewPostionFromBearingDistance(pos, 225, distance); 
		LatLng ne = Utilities.calculateNewPostionFromBearingDistance(pos, 45, distance); 
		int rowStart = getRow(sw,terrainMap);
		int colStart = getCol(sw,terrainMap);
		int rowEnd = getRow(ne,terrainMap);
		int colEnd = getCol(ne,terrainMap);
		
		for (int row = rowStart; row <= rowEnd; row++){
			for (int col = colStart; col <= colEnd; col++){
				Integer key = row * 1000 + col;	
				GridCell cell = terrainMap.get(key);
				if(cell !=null){
					retVal.add(cell);
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Reports whether the unit may stand at pos. It also marks cells as owned by the given side.
	 * AIR units always pass and claim nothing. A position with no grid cell returns false without
	 * claiming anything.
	 */
	public boolean CanMove(HashMap<Integer, GridCell> terrainMap, LatLng pos, Unit unit, int side, double touchDistance){
		boolean retVal = false;
		
		if (unit.unitType == UnitType.AIR){
			retVal = true;
		}else{
			GridCell cell = getCell(terrainMap,pos);
			if(cell != null){
				// Ownership is set before the terrain rules are checked, so the cell is claimed
				// even when the move is refused.
				cell.owner = side;
				TerrainType tt = cell.terrain;

				// An engineer on a BLOWBRIDGE or RETREAT order is kept off river (2), impassable
				// (4) and water (8) cells. Under any other order it may enter every terrain.
				if(unit.unitType == UnitType.ENGINEER){
					if((unit.orders.getType() == Orders.OrderType.BLOWBRIDGE) ||
					   (unit.orders.getType() == Orders.OrderType.RETREAT)){
						switch(tt.getId()){
							case 2: //River
							case 4: //Impassable
							case 8: //Water
								retVal = false;
								break;
							default:
								retVal = true;
						}		
					}else{
						retVal = true;
					}
				}else if (unit.unitType == UnitType.NAVAL){
					retVal = false;
					switch(tt.getId()){
						case 2: //River
						case 3: //Bridge
						case 8: //Water
							retVal = true;
							break;
					}
				}else{
					retVal = true;
					switch(tt.getId()){
						case 2: //River
						case 4: //Impassable
						case 8: //Water
							retVal = false;
							break;
					}
				}
				
				// Each cell in the touch-distance box around pos is claimed too. This happens
				// whether or not the move is allowed.
				List<GridCell> cells = getCells(terrainMap,pos,touchDistance);
				for(GridCell c : cells){
					c.owner = side;
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Returns a speed multiplier for the terrain at pos. It is 1.0 for AIR units and for positions
	 * with no grid cell. For example, a land unit gets 1.5 on a bridge, 0.66 in forest and 0.0 on
	 * a river.
	 */
	public float getMovementFactor(HashMap<Integer, GridCell> terrainMap, LatLng pos, UnitType type){
		float retVal = 1.0f;
		if (type == UnitType.AIR){
			retVal = 1.0f;
		}else{
			GridCell cell = getCell(terrainMap,pos);
			if(cell != null){
				TerrainType tt = cell.terrain;
	
				// For naval units the multiplier is 0 except on river, bridge or water, where it
				// is 1.
				if(type == UnitType.NAVAL){
					retVal = 0.0f;
					switch(tt.getId()){
						case 2: //River
							retVal = 1.0f;
							break;
						case 3: //Bridge
							retVal = 1.0f;
							break;
						case 8: //Water
							retVal = 1.0f;
							break;
						default:
							break;
					}
				}else if (type == UnitType.ENGINEER) {
					switch(tt.getId()){
						case 6: //Fortress
						case 3: //Bridge
					 		retVal = 1.5f;
					 		break;
						case 5: //Urban
					 		retVal = 0.5f;
							break;
						case 4: //Impassable
							retVal = 0.2f;
							break;
						case 2: //River
							retVal = 0.2f;
							break;
						case 8: //Water
							retVal = 0.2f;
							break;
						case 1: //Forest
							retVal = 0.66f;
							break;
						default:
							break;
					}
				}else{
					// Other ground units: fortress and bridge 1.5, urban 0.5, forest 0.66,
					// impassable and river 0. Any other terrain, water included, keeps 1.0.
					switch(tt.getId()){
						case 6: //Fortress
						case 3: //Bridge
					 		retVal = 1.5f;
					 		break;
						case 5: //Urban
					 		retVal = 0.5f;
							break;
						case 4: //Impassable
							retVal = 0.0f;
							break;
						case 2: //River
							retVal = 0.0f;
							break;
						case 1: //Forest
							retVal = 0.66f;
							break;
						default:
							break;
					}
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Alternative route builder. It rebuilds the route from the centres of the cells that
	 * GetBestPath returns, using a map filtered by unit type.
	 */
	@SuppressLint("UseSparseArrays")
	public float GA_findRouteToTargetPoint (Scenario scn, Unit unit, LatLng target, HashMap<Integer, GridCell> terrainMap){
		route.clear();
		float distance = 0;
		LatLng unitPos = unit.getPos();
		route.add(new SerializableLatLng(unitPos));
		GridCell cell = terrainMap.get(-1);
		// The cell under key -1 must exist; its bounds decide whether grid routing applies. If the
		// target is outside the bounds, the route is simply [unit position, target] and the
		// straight-line distance is returned.
		if (cell.bounds.contains(target)){
			HashMap<Integer, GridCell> availMap;
			switch(unit.unitType){
				case NAVAL:
					availMap = getTerrainCellsNaval(terrainMap) ;
					break;
				case AIR:
					availMap = getTerrainCellsAll(terrainMap) ;
					break;
				case ENGINEER:
					availMap = getTerrainCellsEngineer(terrainMap) ;
					break;
				default:
					availMap = getTerrainCellsLand(terrainMap) ;
					break;
			}
			
			// The filtered maps store cells by row*1000+col only, so the bounds cell is put back
			// under -1 for code that reads that key from this map.
			availMap.put(-1, cell);

			GA ga = new GA(availMap, unitPos, target, 100);
			route.clear();
			for (GridCell c : ga.GetBestPath()){
				route.add(new SerializableLatLng(c.getCenter()));
			}
			// Within the bounds the return value is a fixed 20.0, whatever the path length.
			distance = 20.0f;
		}else{
			route.add(new SerializableLatLng(target));
			distance = (float)Utilities.GetDistance(unitPos,target);	
		}
		return distance;
	}
	
	/**
	 * Tests whether the straight step from the current cell (row,col) to candidate (r,c) passes
	 * only through cells in availMap. Neighbours within one row and one column always pass. For
	 * example, from (10,14) toward (10,10), cells (10,13), (10,12) and (10,11) must all be
	 * present.
	 */
	public boolean TerrainAvail(int r, int c,int row, int col, HashMap<Integer, GridCell> availMap){
		boolean retVal = true;
		int incX = r - row;
		int incY = c - col;
		if ((Math.abs(incX) > 1) || ( Math.abs(incY) > 1)){
			int i = r; int k = c;
			Integer key = i * 1000 + k;	
			GridCell cell = availMap.get(key);	
			retVal = false;
			// Starts at the candidate and moves one step in each axis toward the current cell. The
			// current cell itself is never looked up, because findRouteToTargetPoint has already
			// removed it from availMap; reaching its coordinates ends the walk with true.
			while (cell != null){
				if (row > i) i++;
				if (row < i) i--;
				if (col > k) k++;
				if (col < k) k--;
				if ((i == row) && (k == col)){
					cell = null;	
					retVal = true;
				}else{
					key = i * 1000 + k;	
					cell = availMap.get(key);	
				}
			}
		}
		
		return retVal;
	}
	
	// Make sure the path between cell and its parent does not violate terrain rules
	@SuppressLint("UseSparseArrays")
	private boolean verifyPath(GridCell cell, HashMap<Integer, GridCell> walkBackMap, HashMap<Integer, GridCell> availMap){
		// Checks the rectangle of cells between a cell and its parent. Every visited key must
		// appear in walkbackMap or availMap, or the path is rejected. A cell with no parent in
		// walkbackMap passes.
		boolean retVal = true;
		int r = cell.row;
		int c = cell.col;
		GridCell parent = walkBackMap.get(cell.parent);
		if (parent != null){
			int p_r = parent.row;
			int p_c = parent.col;
			
			// The steps point from the cell toward its parent. The parent's own row and column are
			// excluded by the != bounds. When the cell shares a row or column with its parent, the
			// outer or inner loop runs zero times.
			int inc_r = 1;
			int inc_c = 1;
			if (r > p_r) inc_r = -1;
			if (c > p_c) inc_c = -1;
			for (int i = r; i != p_r; i += inc_r){
				for (int k = c; k != p_c; k += inc_c){
					int key = i * 1000 + k;	
					GridCell checkCell = walkBackMap.get(key);	
					if (checkCell == null){
						checkCell = availMap.get(key);
						if (checkCell == null){
							retVal = false;
							return false;
						}
					}
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Re-parents cell to whichever of its eight neighbours in walkbackMap gives a lower
	 * accumulated cost. Its G_Adj and F are updated in place.
	 */
	@SuppressLint("UseSparseArrays")
	private void checkBetterParent(HashMap<Integer, GridCell> walkBackMap, GridCell cell){
		int r = cell.row;
		int c = cell.col;
		
		for (int i = r - 1; i <= r + 1; i++){
			for (int k = c - 1; k <= c + 1; k++){
				int key = i * 1000 + k;	
				if (key != cell.getKey()){
					GridCell wbCell = walkBackMap.get(key);
					if (wbCell != null){
						// For example, with a neighbour G_Adj of 5, a cell G of 2 and a current
						// G_Adj of 9: 5+2 < 9, so the cell takes that neighbour as parent, G_Adj
						// becomes 7 and F becomes H+7.
						if ((wbCell.G_Adj + cell.G) < cell.G_Adj){
							cell.parent = wbCell.getKey();
							cell.G_Adj = wbCell.G_Adj + cell.G;
							cell.F = cell.H + cell.G_Adj;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds a grid route from the unit toward target with a greedy best-first search. Each step
	 * picks the lowest-sorted candidate within five rows and columns of the current cell, then
	 * rebuilds the path from parent links. It returns G+H of the last cell reached, the
	 * straight-line distance when the target is off the grid, or 0 when the unit's cell is not in
	 * the filtered map.
	 */
	@SuppressLint("UseSparseArrays")
	public float findRouteToTargetPoint (Scenario scn, Unit unit, LatLng target, HashMap<Integer, GridCell> terrainMap){
		route.clear();
		float distance = 0;
		boolean hasTerrain =  false;
		// verifyPath is applied only when the scenario has terrain entries. Without them, any
		// candidate that passes TerrainAvail can be chosen.
		if (scn.terrainList.size() > 0) hasTerrain = true;
		LatLng unitPos = unit.getPos();
		route.add(new SerializableLatLng(unitPos));
		// Off-grid target: the route becomes [unit position, target] and no grid search runs.
		if (!terrainMap.get(-1).bounds.contains(target)){
			route.add(new SerializableLatLng(target));
			distance = (float)Utilities.GetDistance(unitPos,target);
		}else{
			getCellDistance(terrainMap);
			HashMap<Integer, GridCell> availMap;
			switch(unit.unitType){
				case NAVAL:
					availMap = getTerrainCellsNaval(terrainMap) ;
					break;
				case AIR:
					availMap = getTerrainCellsAll(terrainMap) ;
					break;
				case ENGINEER:
					// An engineer on BLOWBRIDGE is routed over land cells only, although under
					// other orders it may use every cell.
					if(unit.orders.type == OrderType.BLOWBRIDGE){
						availMap = getTerrainCellsLand(terrainMap) ;
					}else{
						availMap = getTerrainCellsEngineer(terrainMap) ;
					}
					break;
				default:
					availMap = getTerrainCellsLand(terrainMap) ;
					break;
			}
			int row = getRow(unitPos,terrainMap);
			int col = getCol(unitPos,terrainMap);
			int t_row = getRow(target,terrainMap);
			int t_col = getCol(target,terrainMap);
			
			HashMap<Integer,List<GridCell>> routeMap = new HashMap<Integer,List<GridCell>>();

			Integer key = row * 1000 + col;	
			GridCell startCell = availMap.get(key);
			
			// If the unit's own cell was filtered out, the route keeps just the unit position and
			// 0 is returned.
			if (startCell != null){
				startCell.parent = -1;
				List<GridCell> openList = new ArrayList<GridCell>();
				openList.add(startCell);
				routeMap.put(startCell.parent,openList);
				// Removing visited cells from availMap keeps later steps from choosing them again.
				// Because of this, each loop pass either advances to a new cell or stops.
				availMap.remove(startCell.getKey());
				
				// With a radius of 5, each step looks at an 11 by 11 block, up to 120 cells
				// besides the current one.
				int inc = 5;	
				boolean foundPath = false;
				GridCell lastCell = startCell;
				boolean modifiedPath = false;
				
				HashMap<Integer,GridCell> walkbackMap = new HashMap<Integer,GridCell>();
				// Runs until the current row and column equal the target's. It also stops when no
				// candidate survives, which ends it at a dead end.
				while ((row != t_row) || (col != t_col) ){
					List<GridCell> openList1 = new ArrayList<GridCell>();
					GridCell cell;
					Integer parent_key = (Integer)lastCell.getKey();
					for (int i = row-inc; i <= row+inc; i++){
						for (int k = col-inc; k <= col+inc; k++){
							key = i * 1000 + k;	
							if (!key.equals(parent_key)){
								cell = availMap.get(key);
								if (cell != null){
									// Candidates that cannot be reached in a straight line through
									// available cells are left out of this step entirely.
									if (TerrainAvail(i,k,row,col,availMap)){
										// The cost update is applied to a copy, so the shared
										// GridCell in terrainMap keeps its own cost fields.
										GridCell cell1 = new GridCell(cell);
										cell1.UpdateDistance2(lastCell.getCenter(),target, lastCell.G_Adj,scn.baseTerrain);
										cell1.parent = parent_key;

										// walkbackMap keeps, for each key, the copy with the
										// lowest G_Adj seen so far. The path rebuild follows
										// parent keys through it.
										GridCell wbCell = walkbackMap.get(key);
										if (wbCell != null){
											if (wbCell.G_Adj > cell1.G_Adj){
												walkbackMap.put(key, cell1);
												checkBetterParent(walkbackMap, cell1);
											}
										}else{
											walkbackMap.put(key, cell1);
											checkBetterParent(walkbackMap, cell1);
										}
										openList1.add(cell1);
									}
								}
							}
						}
					}
					
					GridCell bestCell = null;
					if (!openList1.isEmpty()){
						// Candidates are ordered with PathComparator_F, and the search takes the
						// front entry that passes verifyPath.
						Collections.sort(openList1, new PathComparator_F());
					}	
					while ((bestCell == null) && (!openList1.isEmpty())){
						bestCell = openList1.get(0);
						// Each rejected candidate sets modifiedPath. That later turns off
						// smoothing, so the route keeps exactly the verified cell centres.
						if (hasTerrain && !verifyPath(bestCell, walkbackMap, availMap)){ 
							openList1.remove(0);
							bestCell = null;
							modifiedPath = true;
						}
					}
					
					if (bestCell != null){
						availMap.remove(bestCell.getKey());
						row = bestCell.row; col = bestCell.col; 
						lastCell = bestCell;
					}else{
						break;	
					}
				}
				
				GridCell cell = lastCell;
				// foundPath only controls truncation below. Reaching a dead end still yields a
				// partial route to the best cell reached.
				if ((cell.row == t_row) && (cell.col == t_col)){
					foundPath = true;
				}
				
				route.clear();
				List<SerializableLatLng> newroute = new ArrayList<SerializableLatLng>();
				// Follows parent keys back from the last cell. The start cell has parent -1 and is
				// never in walkbackMap, so the rebuilt route begins at the first step cell, not at
				// the unit's position.
				while ((cell!= null) && (cell.parent >= 0)){
					LatLng center = cell.getCenter();
					newroute.add(new SerializableLatLng(center));

					GridCell wbCell = walkbackMap.get(cell.parent);
					if (wbCell != null){
						// Each visited entry is removed, so a key is followed at most once and the
						// walk ends even if parent links form a cycle.
						walkbackMap.remove(cell.parent);
						cell = wbCell;
					}else{
						cell = null;
					}
				}
				
				Collections.reverse(newroute);
				int pointCount = 0;
				for (SerializableLatLng pt : newroute){
					route.add(pt);
					pointCount++;
					// Unfinished paths are cut after 51 points (the break runs once pointCount
					// reaches 51). Complete paths keep every point.
					if ((foundPath == false) && (pointCount > 50)){
						break;
					}
				}
				
				if (!modifiedPath){
					route = smoothRoute(route);
				}
				
				// The cost of the final cell reached, not a measured length of the route.
				distance = lastCell.G + lastCell.H;
			}
		}
		return distance;
	}
	
	/**
	 * Replaces each interior point with the midpoint of it and the previous output point, drops
	 * the first point and keeps the last. For example, [A,B,C] becomes [mid(A,B), C]. A single
	 * point is returned unchanged, and an empty list stays empty.
	 */
	private List<SerializableLatLng> smoothRoute(List<SerializableLatLng> rt){
		List<SerializableLatLng> retVal = new ArrayList<SerializableLatLng>();
		LatLng prevLL = null;
		int count = rt.size();
		int ii = 1;
		for (SerializableLatLng pt : rt){
			if (ii < count){
				if(prevLL != null){
			        double lat      = (pt.getLatLng().latitude + prevLL.latitude) / 2.0;
			        double lng = (pt.getLatLng().longitude + prevLL.longitude) / 2.0;
					LatLng midLL = new LatLng(lat,lng);
					retVal.add(new SerializableLatLng(midLL));
					prevLL = midLL;
				}else{
					prevLL = pt.getLatLng();
				}
				ii++;
			}else{
				retVal.add(pt);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Same midpoint smoothing as smoothRoute, on plain LatLng values. For example, [A,B,C,D]
	 * becomes [mid(A,B), mid(mid(A,B),C), D].
	 */
	private List<LatLng> smoothRouteLL(List<LatLng> rt){
		List<LatLng> retVal = new ArrayList<LatLng>();
		LatLng prevLL = null;
		int count = rt.size();
		int ii = 1;
		for (LatLng pt : rt){
			if (ii < count){
				if(prevLL != null){
			        double lat      = (pt.latitude + prevLL.latitude) / 2.0;
			        double lng = (pt.longitude + prevLL.longitude) / 2.0;
					LatLng midLL = new LatLng(lat,lng);
					retVal.add(midLL);
					prevLL = midLL;
				}else{
					prevLL = pt;
				}
				ii++;
			}else{
				retVal.add(pt);
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Finds a supply line for the unit through cells it may supply through, choosing greedily
	 * within two rows and columns per step. It returns up to 51 smoothed points. The list is empty
	 * when the grid bounds are missing or do not contain the target, or when the unit's cell is
	 * unavailable. The route field is not changed.
	 */
	@SuppressLint("UseSparseArrays")
	public List<LatLng> findSupplyRouteToTargetPoint (Scenario scn, Unit unit, LatLng target, HashMap<Integer, GridCell> terrainMap){
		List<LatLng> route = new ArrayList<LatLng>();
		boolean hasTerrain =  false;
		if (scn.terrainList.size() > 0) hasTerrain = true;
		LatLng unitPos = unit.getPos();
		GridCell cell = terrainMap.get(-1);
		// Unlike findRouteToTargetPoint, a missing bounds cell or bounds here gives an empty list
		// instead of a NullPointerException.
		if ((cell == null) || (cell.bounds == null) || (!cell.bounds.contains(target))){
			route.clear();
		}else{
			double cellDistance = getCellDistance(terrainMap);
			int row = getRow(unitPos,terrainMap);
			int col = getCol(unitPos,terrainMap);
			int t_row = getRow(target,terrainMap);
			int t_col = getCol(target,terrainMap);
			HashMap<Integer, GridCell> availMap;
			// Side 1 when the unit belongs to the scenario's second force, otherwise side 0. Cells
			// owned by the other side are then excluded.
			int owner = 0;
			if (scn.force[1].equals(unit.parentForce)){
				owner = 1;
			}
			availMap = getTerrainCellsSupply(owner, terrainMap);
			
			HashMap<Integer,List<GridCell>> routeMap = new HashMap<Integer,List<GridCell>>();

			Integer key = row * 1000 + col;	
			GridCell startCell = availMap.get(key);
			
			if (startCell != null){
				startCell.parent = -1;
				List<GridCell> openList = new ArrayList<GridCell>();
				openList.add(startCell);
				routeMap.put(startCell.parent,openList);
				availMap.remove(startCell.getKey());
				
				// A radius of 2 gives a 5 by 5 search block per step.
				int inc = 2;	
				GridCell lastCell = startCell;
				
				while ((row != t_row) || (col != t_col) ){
					List<GridCell> openList1 = new ArrayList<GridCell>();
					Integer parent_key = lastCell.getKey();
					for (int i = row-inc; i <= row+inc; i++){
						for (int k = col-inc; k <= col+inc; k++){
							key = i * 1000 + k;	
							if (!key.equals(parent_key)){
								cell = availMap.get(key);
								if (cell != null){
									//Calculate cost of cell based on G, H and hasTerrain
									GridCell cell1 = new GridCell(cell);
									cell1.UpdateDistance2(lastCell.getCenter(),target, lastCell.G_Adj, scn.baseTerrain);
									
									// Look-ahead along the bearing to the target. A missing cell 4
									// cell-widths ahead adds 2 cell widths to F, and road or
									// bridge there subtracts 0.5. Only when that cell exists is
									// the point 8 widths ahead checked: missing adds 1, road or
									// bridge subtracts 0.2.
									if (hasTerrain){
										double forwardBearing = Utilities.GetBearing(cell1.getCenter(), target);
										//check just ahead of cell
										LatLng forwardPos = Utilities.calculateNewPostionFromBearingDistance(cell1.getCenter(), forwardBearing, 4 * cellDistance); 
										int f_row = getRow(forwardPos,terrainMap);
										int f_col = getCol(forwardPos,terrainMap);
										int f_key = f_row * 1000 + f_col;	
										GridCell forwardCell = availMap.get(f_key);
										if (forwardCell == null){
											cell1.F += 2 * cellDistance;
										}else{
											if ((forwardCell.terrain == Utilities.TerrainType.Road) ||
												(forwardCell.terrain == Utilities.TerrainType.Bridge) ){
												cell1.F -= 0.5 * cellDistance;
											}
											forwardPos = Utilities.calculateNewPostionFromBearingDistance(cell1.getCenter(), forwardBearing, 8 * cellDistance); 
											f_row = getRow(forwardPos,terrainMap);
											f_col = getCol(forwardPos,terrainMap);
											f_key = f_row * 1000 + f_col;	
											forwardCell = availMap.get(f_key);
											if (forwardCell == null){
												cell1.F += 1 * cellDistance;
											}else{
												if ((forwardCell.terrain == Utilities.TerrainType.Road) ||
													(forwardCell.terrain == Utilities.TerrainType.Bridge) ){
													cell1.F -= 0.2 * cellDistance;
												}
											}											
										}
									}
									// No walkback map is kept here. Every candidate records the
									// key of the current cell as its parent.
									cell1.parent = parent_key;
									openList1.add(cell1);
								}
							}
						}
					}
					
					GridCell bestCell = null;
					if (!openList1.isEmpty()){
						Collections.sort(openList1, new PathComparator_F());
						bestCell = openList1.get(0);
						// The whole sorted candidate list is stored under the chosen cell's key,
						// and the walk-back reads it from there.
						routeMap.put(bestCell.getKey(), openList1);
					}	
					
					if (bestCell != null){
						availMap.remove(bestCell.getKey());
						row = bestCell.row; col = bestCell.col; 
						lastCell = bestCell;
					}else{
						break;	
					}
				}
				
				cell = lastCell;
				
				route.clear();
				List<SerializableLatLng> newroute = new ArrayList<SerializableLatLng>();
				while ((cell!= null) && (cell.parent >= 0)){
					LatLng center = cell.getCenter();
					newroute.add(new SerializableLatLng(center));

					// Steps back by taking, from the list stored under the parent key, the
					// candidate with the lowest G_Adj. That may be a different cell from the one
					// chosen at that step. The walk ends at a parent of -1 or a key with no stored
					// list.
					List<GridCell> openList1 = routeMap.get(cell.parent);
					cell = null;
					float minG = 999999;
					if (openList1 != null){
						for (GridCell c : openList1){
							if (c.G_Adj < minG){
								cell = c;
								minG = c.G_Adj;
							}
						}
					}
				}
				
				Collections.reverse(newroute);
				int pointCount = 0;
				for (SerializableLatLng pt : newroute){
					route.add(pt.getLatLng());
					pointCount++;
					// At most 51 points are kept, whether or not the target was reached.
					if (pointCount > 50 ){
						break;
					}
				}
				
				route = smoothRouteLL(route);
				
				@SuppressWarnings("unused")
				float distance = lastCell.G + lastCell.H;
			}
		}
		return route;
	}

	/**
	 * Keeps cells not owned by the enemy of owner (owner 0 means enemy 1, any other owner means
	 * enemy 0) that also pass canSupply. The cell under key -1 is kept only if it passes too.
	 */
	HashMap<Integer, GridCell> getTerrainCellsSupply(int owner, HashMap<Integer, GridCell> terrainMap){
		HashMap<Integer, GridCell> map = new HashMap<Integer, GridCell>();	
		int enemy = 1;
		if (owner == 1) enemy = 0;
		for (GridCell cell : terrainMap.values()){
			if ((cell.owner != enemy) && (cell.canSupply())){
				Integer key = cell.row * 1000 + cell.col;	
				map.put(key, cell);
			}
		}
		return map;
	}
	
	/**
	 * Water, river and bridge cells, re-keyed by row*1000+col.
	 */
	public HashMap<Integer, GridCell> getTerrainCellsNaval(HashMap<Integer, GridCell> terrainMap){
		HashMap<Integer, GridCell> map = new HashMap<Integer, GridCell>();	
		for (GridCell cell : terrainMap.values()){
			if ((cell.terrain == TerrainType.Water) || 
				(cell.terrain == TerrainType.River) || 
				(cell.terrain == TerrainType.Bridge) 
			   ){
				Integer key = cell.row * 1000 + cell.col;	
				map.put(key, cell);
			}
		}
		return map;
	}

	/**
	 * Every cell passes, so this yields the same map as getTerrainCellsAll.
	 */
	public HashMap<Integer, GridCell> getTerrainCellsEngineer(HashMap<Integer, GridCell> terrainMap){
		HashMap<Integer, GridCell> map = new HashMap<Integer, GridCell>();	
		for (GridCell cell : terrainMap.values()){
			Integer key = cell.row * 1000 + cell.col;	
			map.put(key, cell);
		}
		return map;
	}
	
	/**
	 * Everything except water, river, impassable and blown-bridge cells.
	 */
	public HashMap<Integer, GridCell> getTerrainCellsLand(HashMap<Integer, GridCell> terrainMap){
		HashMap<Integer, GridCell> map = new HashMap<Integer, GridCell>();	
		for (GridCell cell : terrainMap.values()){
			if ((cell.terrain != TerrainType.Water) && 
			    (cell.terrain != TerrainType.River) &&
			    (cell.terrain != TerrainType.Impassable) &&
			    (cell.terrain != TerrainType.BlownBridge)
			    )
			{
				Integer key = cell.row * 1000 + cell.col;	
				map.put(key, cell);
			}
		}
		return map;
	}

	public HashMap<Integer, GridCell> getTerrainCellsAll(HashMap<Integer, GridCell> terrainMap){
		HashMap<Integer, GridCell> map = new HashMap<Integer, GridCell>();	
		for (GridCell cell : terrainMap.values()){
			Integer key = cell.row * 1000 + cell.col;	
			map.put(key, cell);
		}
		return map;
	}
	
	/**
	 * Splits the bounds' latitude span into 100 rows counted from the south-west corner. For
	 * example, bounds from 10.0 to 11.0 give a row height of 0.01, so latitude 10.255 is row 25.
	 * The northern edge itself maps to row 100.
	 */
	public int getRow(LatLng pos, HashMap<Integer, GridCell> terrainMap) {
		GridCell cell = terrainMap.get(-1);
		double size = (Math.abs(cell.bounds.northeast.latitude-cell.bounds.southwest.latitude))/100;	
		int row = (int)(Math.abs(pos.latitude-cell.bounds.southwest.latitude)/size);
		return row;
	}

	/**
	 * Same as getRow along longitude, counted from the western edge.
	 */
	public int getCol(LatLng pos, HashMap<Integer, GridCell> terrainMap) {
		GridCell cell = terrainMap.get(-1);
		double size = (Math.abs(cell.bounds.northeast.longitude-cell.bounds.southwest.longitude))/100;
		int col = (int)(Math.abs(pos.longitude-cell.bounds.southwest.longitude)/size);
		return col;
	}
	
	/**
	 * Measures from the bounds centre to a point one row north and one column east, then doubles
	 * it. That gives twice one cell's diagonal length, in the units GetDistance returns.
	 */
	public double getCellDistance(HashMap<Integer, GridCell> terrainMap) {
		GridCell cell = terrainMap.get(-1);
        double lng_inc = Math.abs( cell.bounds.northeast.longitude - cell.bounds.southwest.longitude)/100; 
        double lat_inc = Math.abs( cell.bounds.northeast.latitude - cell.bounds.southwest.latitude)/100; 
        LatLng center = cell.bounds.getCenter();
        LatLng to = new LatLng(center.latitude + lat_inc,center.longitude+lng_inc);
        return Utilities.GetDistance(center, to) * 2;
	}
	
	/**
	 * Lists opposing units that are neither destroyed nor command units and lie within reach.
	 * Reach is the sum of both units' touch distances plus this unit's range.
	 */
	public List<Unit> EnemyUnitsInRange(MapFragment frag, Unit unit){
		List<Unit> list = new ArrayList<Unit>();
		LatLng from = unit.getPos();
		int side = 0;
		if (unit.parentForce.equals(frag.act.currentScenario.force[0])){
			side = 0;
		}else{
			side = 1;
		}
		// The unit's side is 0 when its force is the scenario's first force, otherwise 1. A unit
		// on the player's side is checked against enemyUnits, any other unit against
		// friendlyUnits.
		List<Unit> units = frag.friendlyUnits;
		if (side == frag.act.currentScenario.side){
			units = frag.enemyUnits;  // A unit on the player's side faces the enemy units
		}
		
		double fringe = UnitSize.getTouchDistance(unit.unitSize.getId());

		for (Unit u: units){
			if (!u.isDestroyed() && !u.isCommandUnit()){
				LatLng to = u.getPos();
				float dist = (float)Utilities.GetDistance(from, to);	
				double u_fringe = UnitSize.getTouchDistance(u.unitSize.getId());
				if (dist <= (fringe + u_fringe + unit.unitRange)){
					list.add(u);
				}		
			}
		}
		return list;
	}
	
	/**
	 * Same range test as EnemyUnitsInRange, keeping only targets whose effective defence does not
	 * exceed this unit's effective attack.
	 */
	public List<Unit> WeakEnemyUnitsInRange(MapFragment frag, Unit unit){
		List<Unit> list = new ArrayList<Unit>();
		LatLng from = unit.getPos();
		int side = 0;
		if (unit.parentForce.equals(frag.act.currentScenario.force[0])){
			side = 0;
		}else{
			side = 1;
		}
		List<Unit> units = frag.friendlyUnits;
		if (side == frag.act.currentScenario.side){
			units = frag.enemyUnits;  // A unit on the player's side faces the enemy units
		}
		
		double fringe = UnitSize.getTouchDistance(unit.unitSize.getId());
		// For example, attackFP 10 with damage 0.2 and fatigue 0.1 gives 10*0.8*0.9 = 7.2.
		double FP = unit.attackFP * (1.0f - unit.damage) * (1.0 - unit.fatigue);
		
		for (Unit u: units){
			if (!u.isDestroyed() && !u.isCommandUnit()){
				LatLng to = u.getPos();
				float dist = (float)Utilities.GetDistance(from, to);	
				double u_fringe = UnitSize.getTouchDistance(u.unitSize.getId());
				if (dist <= (fringe + u_fringe + unit.unitRange)){
					double e_FP = u.defenseFP * (1.0f - u.damage) * (1.0f + u.fortification/100.0f) * (1.0-u.fatigue);
					// A defender with defenseFP 8, damage 0.25, fortification 20 and fatigue 0
					// scores 8*0.75*1.2 = 7.2. It is included, since ties count as weak.
					if (FP >= e_FP){
						list.add(u);
					}
				}		
			}
		}
		return list;
	}
	
	/**
	 * Lists opposing units not already among defendingUnits that can reach this unit. Each one's
	 * reach uses its own unitRange, not the attacker's.
	 */
	public List<Unit> getEnemySupportUnits(MapFragment frag, Unit unit, List<Unit> defendingUnits){
		List<Unit> list = new ArrayList<Unit>();

		int side = 0;
		if (unit.parentForce.equals(frag.act.currentScenario.force[0])){
			side = 0;
		}else{
			side = 1;
		}
		List<Unit> units = frag.friendlyUnits;
		if (side == frag.act.currentScenario.side){
			units = frag.enemyUnits;  // A unit on the player's side faces the enemy units
		}
		
		LatLng from = unit.getPos();
		double u_fringe = UnitSize.getTouchDistance(unit.unitSize.getId());
		
		for (Unit u: units){
			if (!u.isDestroyed() && !u.isCommandUnit() && !defendingUnits.contains(u)){
				LatLng to = u.getPos();
				double fringe = UnitSize.getTouchDistance(u.unitSize.getId());
				float dist = (float)Utilities.GetDistance(from, to);	
				if (dist <= (fringe + u_fringe + u.unitRange)){
					list.add(u);
				}		
			}
		}
		return list;
	}

	/**
	 * Returns a multiplier for the defender's firepower. It starts at 1.0 and gains terrain and
	 * matchup bonuses. If either unit has no grid cell it stays 1.0. For example, infantry in
	 * forest on elevated ground against cavalry attacking from lower ground scores 1+0.3+0.5+0.1 =
	 * 1.9.
	 */
	private float GetDefenseBonus(Unit defender, Unit attacker, HashMap<Integer, GridCell> terrainMap){
		float bonus = 1.0f;
		
		GridCell defenderCell = getCell(terrainMap, defender.getPos());
		GridCell attackerCell = getCell(terrainMap, attacker.getPos());
		if ((defenderCell != null) && (attackerCell != null)){
			TerrainType ttD = defenderCell.terrain;
			//Bonus for elevation advantage
			if ((ttD == TerrainType.ElevatedGround) && 
				(attackerCell.terrain != TerrainType.ElevatedGround)) 
			{
				bonus += 0.3;
			}
			
			// A fortress adds 2.0, which stacks with any elevation and matchup bonuses.
			if (ttD == TerrainType.Fortress) bonus += 2.0f;

			switch(defender.unitType){
				case INFANTRY:
					switch(attacker.unitType){
						case ARMOR:
							switch(ttD){
								case Urban:
									bonus += 0.25;
									break;
								default:
									break;
							} 
							break;
						case CAVALRY:
						case SUPPLY:
							bonus += 0.5;
							break;
						default:
							break;
					}
					switch(ttD){
						case Forest:
							bonus += 0.1;
							break;
						default:
							break;
					}  
					break;
				case ARMOR:
					break;
				case AIR:
					break;
				case SUPPLY:
					break;
				case NAVAL:
					switch(attacker.unitType){
						case INFANTRY:
						case CAVALRY:
						case SUPPLY:
						case ENGINEER:
							bonus += 3.0;
							break;
						default:
							break;
					}  
					break;
				case ENGINEER:
					break;
				case ARTILLERY:
					switch(attacker.unitType){
						case ARMOR:
							bonus += 0.15;
							break;
						case AIR:
							bonus += 0.2;
							break;
						default:
						break;
					}  
					break;
				case CAVALRY:
					break;
				default:
					break;
			}
			
			// A retreating defender loses every bonus, including fortress and elevation.
			if (defender.orders.type == OrderType.RETREAT){
				bonus = 1.0f;
			}
		}
		return bonus;
	}//GetDefenseBonus(Unit defender, Unit attacker, HashMap<Integer, GridCell> terrainMap)
	
	/**
	 * True on bridge, impassable, river and water. Attacks on an engineer standing on these
	 * terrains get large bonuses.
	 */
	private boolean WorkingOnBridge(TerrainType tt) {
		boolean retVal = false;
		switch(tt){
			case Bridge:
			case Impassable:
			case River:
			case Water:
				retVal = true;
				break;
			default:
				break;
		}
		return retVal;
	}
	
	/**
	 * Returns a multiplier for the attacker's firepower, built from the attacker/defender type
	 * pair and the defender's terrain. It is 1.0 when either unit has no grid cell. For example,
	 * armor against retreating infantry gives (1+0.25)*2 = 2.5, which falls to 1.25 if that
	 * infantry holds a fortress.
	 */
	private float GetAttackerBonus(Unit attacker, Unit defender, HashMap<Integer, GridCell> terrainMap){
		float bonus = 1.0f;
		
		GridCell defenderCell = getCell(terrainMap, defender.getPos());
		GridCell attackerCell = getCell(terrainMap, attacker.getPos());
		if ((defenderCell != null) && (attackerCell != null)){
			TerrainType ttD = TerrainType.OpenGround;
		
			if (defenderCell != null) ttD = defenderCell.terrain;
			switch(attacker.unitType){
				case INFANTRY:
					switch(defender.unitType){
						case ARMOR:
							switch(ttD){
								case Forest:
									bonus += 0.1;
									break;
								case Urban:
									bonus += 0.25;
									break;
								default:
									break;
							} 
							break;
						case AIR:
							bonus += 3.0;
							break;
						case CAVALRY:
						case SUPPLY:
							bonus += 0.25;
							break;
						case ENGINEER:
							if (WorkingOnBridge(ttD)){
								   bonus += 8.0;
							}
							break;
						default:
						break;
					}  
					// The retreat multiplier is applied after the additive bonuses, so it doubles
					// them too.
					if (defender.orders.type == OrderType.RETREAT){
						bonus *= 2.0f;
					}
					break;
				case ARMOR:
					switch(defender.unitType){
						case INFANTRY:
						case CAVALRY:
						case SUPPLY:
							bonus += 0.25;
							break;
						case AIR:
							bonus += 3.0;
							break;
						case ENGINEER:
							if (WorkingOnBridge(ttD)){
								   bonus += 10.0;
							}else{
								bonus += 0.3;
							}
							break;
						default:
						break;
					}  
					if (defender.orders.type == OrderType.RETREAT){
						bonus *= 2.0f;
					}
					break;
				case AIR:
					switch(ttD){
						case OpenGround:
							bonus += 0.2;
							break;
						case Bridge:
						case Road:
						case Water:
							bonus += 0.3;
							break;
						default:
							break;
					}
					switch(defender.unitType){
						case ARMOR:
						case NAVAL:
							bonus += 0.15;
							break;
						case AIR:
							bonus += 1.0;
							break;
						case ENGINEER:
							if (WorkingOnBridge(ttD)){
								   bonus += 6.0;
							}
							break;
						case SUPPLY:
							bonus += 0.30;
						default:
						break;
					}  
					break;
				case SUPPLY:
					break;
				case NAVAL:
					switch(defender.unitType){
						case CAVALRY:
						case INFANTRY:
						case SUPPLY:
							bonus += 0.3;
							break;
						case AIR:
							bonus += 3.0;
							break;
						case ENGINEER:
							if (WorkingOnBridge(ttD)){
								   bonus += 5.0;
							}else{
								bonus += 0.3;
							}
						default:
						break;
					}  
					break;
				case ENGINEER: 
					break;
				case ARTILLERY:
					switch(defender.unitType){
						case INFANTRY:
						case CAVALRY:
							bonus += 0.15;
							break;
						case AIR:
							bonus += 3.0;
							break;
						case SUPPLY:
							bonus += 0.3;
							break;
						case ENGINEER:
							if (WorkingOnBridge(ttD)){
								   bonus += 10.0;
							}else{
								bonus += 0.15;
							}
						default:
						break;
					}  
					break;
				case CAVALRY:
					switch(defender.unitType){
						case AIR:
							bonus += 3.0;
							break;
						case ARTILLERY:
							bonus += 0.25;
							break;
						case SUPPLY:
							bonus += 0.3;
							break;
						case ENGINEER:
							if (WorkingOnBridge(ttD)){
								   bonus += 6.0;
							}
						default:
						break;
					}  
					if (defender.orders.type == OrderType.RETREAT){
						bonus *= 3.0f;
					}
					break;
				default:
					break;
			}  
			
			// Halving comes last, so it also divides any retreat multiplier.
			if (ttD == TerrainType.Fortress) bonus /= 2.0;

		}
		return bonus;
	}//GetAttackerBonus
	
	/**
	 * Reports whether some non-command unit other than this one, from defendingUnits, stands
	 * closer than 90% of the two units' summed touch distances. For example, touch distances 0.5
	 * and 0.3 give a threshold of 0.72. When defendingUnits is null, the in-range enemies are
	 * used.
	 */
	public boolean isPathBlocked(MapFragment frag, Unit unit, List<Unit> defendingUnits){
		boolean retVal = false;
		double fringe = UnitSize.getTouchDistance(unit.unitSize.getId());
		LatLng from = unit.getPos();
		if (defendingUnits == null){
			defendingUnits = EnemyUnitsInRange(frag,unit);
		}
		// Measures from the next route point instead of the current position, so only units in the
		// way of the coming step count.
		if (unit.orders.route.size() > 0){
			SerializableLatLng next = unit.orders.route.get(0);
			if (next != null){
				from = next.getLatLng();
			}
		}
		
		for (Unit u: defendingUnits){
			if ((u.isCommandUnit()) || (u ==  unit)){	
			}else{
				double u_fringe = UnitSize.getTouchDistance(u.unitSize.getId());
				LatLng to = u.getPos();	
				double d = Utilities.GetDistance(from,to);
				if (d < (fringe + u_fringe) * 0.9){
					retVal = true;
					break;
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Resolves one combat round. The unit hits each in-range enemy with its firepower split evenly
	 * among them and may take return fire. Both sides then pay supply and fatigue. Opposing
	 * support units in range also fire on the unit. Damage, supply and fatigue are changed in
	 * place and the results are added to turnResults.
	 */
	private void Attack(MapFragment frag, Unit unit, HashMap<Integer, GridCell> terrainMap, HashMap<Unit,List<String>>  turnResults, int step){
		unit.setEngaged(true);	
			List<Unit> defendingUnits = EnemyUnitsInRange(frag, unit);
	
		float defendFP = 0f;
		
		OrderType orderType = unit.orders.type;
		float supplyCostFactor = 0.0f;
		float fatiqueCostFactor = 0.0f;
		float baseDamage = 0.001f;
		float baseSupportDamage = 0.0005f;

		// Order sets base damage, the unit's supply multiplier and fatigue cost. For example,
		// ATTACK uses 0.001, 0.99 and 0.0015, while OCCUPY uses 0.00015, 0.998 and 0.00045.
		switch (orderType){
			case MOVE: case RETREAT: case RECALL: case SCOUT:
				baseDamage = 0.0001f;
				supplyCostFactor = 0.995f;
				fatiqueCostFactor = 0.00055f;
				break;
			case ATTACK:
				baseDamage = 0.001f;
				supplyCostFactor = 0.99f;
				fatiqueCostFactor = 0.0015f;
				break;
			case DEFEND:
				baseDamage = 0.00025f;
				supplyCostFactor = 0.992f;
				fatiqueCostFactor = 0.00085f;
				break;
			case SKIRMISH:
				baseDamage = 0.0005f;
				supplyCostFactor = 0.992f;
				fatiqueCostFactor = 0.00095f;
				break;
			case OCCUPY:
				baseDamage = 0.00015f;
				supplyCostFactor = 0.998f;
				fatiqueCostFactor = 0.00045f;
				break;
		}
		
		// Raising a factor below 1 to a power makes it smaller, so heavy units spend more. For
		// example, 0.99 becomes about 0.985 for armor and 0.980 for air.
		switch(unit.unitType){
			case ARMOR: case ARTILLERY:
				supplyCostFactor = (float)Math.pow(supplyCostFactor, 1.5);
				break;
			case AIR:
				supplyCostFactor = (float)Math.pow(supplyCostFactor, 2.0);
				break;
		}

		// Reduce damage by up to 40% is supply is < 40
		float supplyFactor = 1.0f;
		if (unit.supply < 40) supplyFactor = 0.6f;
		// Effective attack before bonuses. For example, attackFP 10, damage 0.1, supply 30 (factor
		// 0.6) and fatigue 0 give 10*0.9*0.6 = 5.4.
		float baseAttackFP = unit.attackFP * (1.0f - unit.damage) * supplyFactor * (1.0f - unit.fatigue);
		float attackBonus;
		float attackFP;
		float defenseBonus;
		float damage;
		float defendersupplyCostFactor;
		String attackType;
		
		for(Unit u: defendingUnits){
			LatLng pos;
			// Ranged types show the battle at the defender's position. Others show it at the
			// centre of the box spanning both units.
			if ((unit.unitType == Unit.UnitType.ARTILLERY) || 
				(unit.unitType == Unit.UnitType.AIR) ||
				(unit.unitType == Unit.UnitType.NAVAL) 
				){
				pos = u.getPos();
			}else{
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(unit.getPos());
				builder.include(u.getPos());
				LatLngBounds bounds = builder.build();
				pos = bounds.getCenter();
			}
			
			unit.showBattle(true, pos, u.unitSize);
			u.setEngaged(true);

			attackBonus = GetAttackerBonus(unit,u,terrainMap);
			// With three defenders and a bonus of 1.5, a base of 5.4 gives 5.4*1.5/3 = 2.7 against
			// each.
			attackFP = baseAttackFP * attackBonus / defendingUnits.size();
			
			// Reduce damage by 40% if supply is < 40
			supplyFactor = 1.0f;
			if (u.supply < 40) supplyFactor = 0.6f;
			defenseBonus = GetDefenseBonus(u,unit,terrainMap);

			// defendFP is added to, not reset, on each pass. So each defender's damage ratio uses
			// the summed defence of itself and the defenders handled before it.
			defendFP += u.defenseFP * (1.0f - u.damage) * (1.0f + u.fortification/100.0f) * supplyFactor *  (1.0 - u.fatigue) *
					    defenseBonus;
			
			// Damage scales with the attack/defence ratio. For example, 0.001*(2.7/5.4) = 0.0005
			// added to the defender.
			damage = baseDamage * (attackFP/defendFP);
			u.damage += damage;
			
			// Consume supplies based on number of defending units
			defendersupplyCostFactor = 0.9985f;
			switch(unit.unitType){
				case ARMOR:
					defendersupplyCostFactor = (float)Math.pow(defendersupplyCostFactor, 2.0);  //Armor needs more supply
	    			attackType = "Direct"; 
	    			break;
				case ARTILLERY: case NAVAL:
					defendersupplyCostFactor = (float)Math.pow(defendersupplyCostFactor, 2.0);  //Artillery needs more supply
	    			attackType = "Shelling"; 
	    			break;
				case AIR: 						
					defendersupplyCostFactor = (float)Math.pow(defendersupplyCostFactor, 3.0);  //Aircraft needs more supply
					attackType = "Bombing"; 
					break;
				default:
	   				attackType = "Direct";
	    			break;
			}
			
			// The defender's supply loss is split across the number of defenders. For example,
			// armor's 0.9985² ≈ 0.997 with two defenders keeps 0.003/2 + 0.997 ≈ 0.9985 of supply.
			u.supply = u.supply * ((1.0f - defendersupplyCostFactor)/defendingUnits.size() + defendersupplyCostFactor);
			u.fatigue += fatiqueCostFactor / defendingUnits.size();
			
			unit.AddResults(turnResults, "Attacking " + u.Name);
			u.AddResults(turnResults, "Receiving " + attackType +" Attack from " + unit.Name);
			ReportCasualties(unit, u, turnResults);
			
			// If enemy unit is in range, then it can return fire
			if (u.inRange(unit)){
				// Return fire uses the inverse ratio, with the same base damage and the running
				// defendFP.
				damage = baseDamage * (defendFP/attackFP);
				unit.damage += damage;
				unit.AddResults(turnResults, "Taking return fire from " + u.Name);
				ReportCasualties(u, unit, turnResults);
			}
		}
		
		//Apply attacker supply and fatique consumption
		unit.supply *= supplyCostFactor;
		// The attacker's supply and fatigue cost is paid once per round, however many defenders
		// there were, even none.
		unit.fatigue += fatiqueCostFactor;
		
		//Apply supply and fatigue consumption for support units
		List<Unit> supportUnits = getEnemySupportUnits(frag, unit, defendingUnits);
		// Support fire always costs the supporting unit 0.00055 fatigue, whatever this unit's
		// order.
		fatiqueCostFactor = 0.00055f;
		String attackType1;
		for (Unit u: supportUnits){
			//attacker is the support unit
	    	supplyFactor = 1.0f; // Reduce damage by up to 40% is supply is < 40
	    	if (u.supply < 40) supplyFactor = 0.6f;
			attackBonus = GetAttackerBonus(u,unit,terrainMap);
			attackFP = u.attackFP * (1.0f - u.damage) * supplyFactor * (1.0f - u.fatigue) * attackBonus;
			supplyFactor = 1.0f; // Reduce damage by up to 40% is supply is < 40
			if (unit.supply < 40) supplyFactor = 0.6f;
			defenseBonus = GetDefenseBonus(unit,u,terrainMap);
			defendFP = unit.defenseFP * (1.0f - unit.damage) * supplyFactor * (1 - unit.fatigue) * defenseBonus;
			// Support fire uses half the normal base damage, 0.0005, times its own attack/defence
			// ratio.
			damage = baseSupportDamage * (attackFP/defendFP);
			unit.damage += damage;
			defendersupplyCostFactor = 0.9985f;
			
			switch(u.unitType){
				case ARMOR:
					defendersupplyCostFactor = (float)Math.pow(defendersupplyCostFactor, 2.0);  //Armor needs more supply
	    			attackType1 = "support fire"; 
	    			break;
				case ARTILLERY: case NAVAL:
					defendersupplyCostFactor = (float)Math.pow(defendersupplyCostFactor, 2.0);  //Artillery needs more supply
	    			attackType1 = "support shelling"; 
	    			break;
				case AIR: 							
					defendersupplyCostFactor = (float)Math.pow(defendersupplyCostFactor, 3.0);  //Aircraft needs more supply
					attackType1 = "ground attack"; 
					break;
				default:
	   				attackType1 = "support fire";
	    			break;
	    	}

			unit.AddResults(turnResults, "Taking " + attackType1 + " from " + u.Name);
			ReportCasualties(u, unit, turnResults);
			
			u.supply = u.supply * defendersupplyCostFactor;
			u.fatigue += fatiqueCostFactor;
			LatLng pos;
			if ((u.unitType == Unit.UnitType.ARTILLERY) || 
				(u.unitType == Unit.UnitType.AIR) ||
				(u.unitType == Unit.UnitType.NAVAL) 
				){
				pos = unit.getPos();
			}else{
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(unit.getPos());
				builder.include(u.getPos());
				LatLngBounds bounds = builder.build();
				pos = bounds.getCenter();
			}
			u.showBattle(true, pos, u.unitSize);
		}
	}
	
	/**
	 * Grades the damage the defender has taken since preTurnDamage and writes matching lines for
	 * both units. At or below 0.005 nothing is written, above it the grade is light, above 0.02
	 * moderate and above 0.05 heavy. For example, 0.03 gives moderate. Since the measure is
	 * cumulative for the turn, later calls report the total so far.
	 */
	private void ReportCasualties(Unit attacker, Unit defender, HashMap<Unit,List<String>>  turnResults){
		float casualtyRatio = defender.damage - defender.preTurnDamage;
		if (casualtyRatio > 0.005){
			String casualtyString1 = "Inflicting light casualaties on " + defender.Name;
			String casualtyString2 = "Taking light casualaties from " + attacker.Name;
			if (casualtyRatio > 0.02){
				casualtyString1 = "Inflicting moderate casualties on " + defender.Name;
				casualtyString2 = "Taking moderate casualaties from " + attacker.Name;
			}
			if (casualtyRatio > 0.05){
				casualtyString1 = "Inflicting heavy casualties on " + defender.Name;
				casualtyString2 = "Taking heavy casualaties from " + attacker.Name;
			}
			attacker.AddResults(turnResults, casualtyString1);
			defender.AddResults(turnResults, casualtyString2);
		}
	}

	/**
	 * Runs one movement step. It charges supply, handles the order (fighting, reporting or
	 * switching order type), then spends up to dist along the route unless the way is blocked. The
	 * unit's position and the route are updated, and the distance actually moved is returned.
	 */
	public float Move(MapFragment frag, float dist, Unit unit, HashMap<Integer, 
			GridCell> terrainMap, OrderType order, HashMap<Unit,List<String>>  turnResults, int step){
		
		float moved = 0.0f;
		LatLng from = unit.getPos();

		List<SerializableLatLng> new_route = new ArrayList<SerializableLatLng>();
		float moveFactor = 1.0f;
		
		int side = 0;
		if (frag.act.currentScenario.force[1].equals(unit.parentForce)){
			side = 1;
		}

		List<Unit> defenders;
		boolean blocked = false;
		
		// Reduce supplies based on movement
		double supplyCostFactor = 0.999f;
		// Supply is charged before anything else, every step, even if the unit ends up blocked or
		// does not move.
		switch(unit.unitType){
			case ARMOR:
				supplyCostFactor = 0.998f;
				break;
			case ARTILLERY:
				supplyCostFactor = 0.998f;
				break;
			case AIR:
				supplyCostFactor = 0.97f; 
				break;
		}
		
		unit.supply = (float) (unit.supply * supplyCostFactor);
		
		// ATTACK, DEFEND, SKIRMISH and OCCUPY do not advance while any enemy is in range; they
		// fight instead. RECALL and RETREAT never fight here.
		switch(order){
			case ATTACK:
			case DEFEND:
			case SKIRMISH:
			case OCCUPY:
				if (EnemyUnitsInRange(frag,unit).size() > 0){
					blocked = true;
					Attack(frag,unit,terrainMap, turnResults,step);
				}
				break;	
			case RECALL:
				if (step == 1){
					LatLng ll = unit.orders.getDestination();
					if (ll == null){
						ll = unit.getPos();
					}
					String location = frag.act.getLocationString(unit.getPos(), ll);
					unit.AddResults(turnResults, "Recalled back to " + location);
				}
				break;
			case RETREAT:
				// An emptied RETREAT route turns the orders into RESERVE. MOVE turns into OCCUPY
				// and BLOWBRIDGE into DEFEND the same way below.
				if (route.size() < 1){
					type = OrderType.RESERVE;
				}
				// Don't allow while blowing up a bridge
				unit.bridgeBaseCell = -1;
				if (step == 1){
					LatLng ll = unit.orders.getDestination();
					if (ll == null){
						ll = unit.getPos();
					}
					String location = frag.act.getLocationString(unit.getPos(), ll);
					unit.AddResults(turnResults, "Retreating to " + location);
				}
				break;
			case MOVE:
				if (route.size() < 1){
					type = OrderType.OCCUPY;
				}
				if (step == 1){
					LatLng ll = unit.orders.getDestination();
					if (ll == null){
						ll = unit.getPos();
					}
					String location = frag.act.getLocationString(unit.getPos(), ll);
				 	unit.AddResults(turnResults, "Moving to " + location);
				}
				defenders = EnemyUnitsInRange(frag,unit);
				if (defenders.size() > 0){
					Attack(frag,unit,terrainMap,turnResults,step);
	    			// The blocking check uses the defenders found before the attack, so units
	    			// destroyed in this round may still block.
	    			if (isPathBlocked(frag, unit, defenders)){
	    				blocked = true;
	    			} 
				}
				break;
			case SCOUT:
				if (step == 1){
					LatLng ll = unit.orders.getDestination();
					if (ll == null){
						ll = unit.getPos();
					}
					String location = frag.act.getLocationString(unit.getPos(), ll);
				 	unit.AddResults(turnResults, "Scouting to " + location);
				}				
				defenders = EnemyUnitsInRange(frag,unit);
				// A scout fights only when exactly one weak enemy is in reach. Otherwise it is
				// stopped only if units sit on its next waypoint.
				if (WeakEnemyUnitsInRange(frag,unit).size() == 1){
					Attack(frag,unit, terrainMap,turnResults,step);
	    			if (isPathBlocked(frag, unit, defenders)){
	    				blocked = true;
	    			} 
				}else{
					if ((route.size() > 0) && isPathBlocked(frag, unit, defenders)){
						blocked = true;
					}
				}
				break;
			case BLOWBRIDGE:
				if (route.size() < 1){
					type = OrderType.DEFEND;
				}
				if (step == 1){
					LatLng ll = unit.orders.getDestination();
					if (ll == null){
						ll = unit.getPos();
					}
					String location = frag.act.getLocationString(unit.getPos(), ll);
				 	unit.AddResults(turnResults, "Moving to " + location);
				}
				defenders = EnemyUnitsInRange(frag,unit);
				if (defenders.size() > 0){
	    			if (isPathBlocked(frag, unit, defenders)){
	    				blocked = true;
	    			} 
				}
				break;
				
		}
		
		// Cells within the unit size touch distance of each new position are claimed by its side
		double touchDistance =  UnitSize.getTouchDistance(unit.unitSize.getId());
		
		// Walks the waypoints from the current position. Legs are taken whole until the next one
		// would use up dist. The unit is then placed partway along it, and the remaining waypoints
		// are carried over. For example, with dist 3 and legs of 2 and 2, the unit reaches the
		// first point, moves 1 further, and the route becomes [that position, second point, later
		// points].
		if (!blocked){
			for (SerializableLatLng sll : route){
				LatLng to = sll.getLatLng();
				if (from != null){
					if (moved < dist){
						float d = (float)Utilities.GetDistance(from, to);
						// This leg uses up the budget. The new position and the leg's end are
						// kept, and moved is set to dist, so every later waypoint takes the append
						// branch.
						if (moved + d >= dist){
							float dist2 = (dist - moved) * moveFactor;
							LatLng newPos = Utilities.calculateNewPostionFromBearingDistance(from, (float)Utilities.GetBearing(from, to), dist2);
							if (CanMove(terrainMap, newPos, unit, side,touchDistance)){
								unit.setPos(newPos);
								new_route.add(new SerializableLatLng(newPos));
								new_route.add(new SerializableLatLng(to));
								moved = dist;
							}else{
								// A refused position ends the walk. The route becomes only what
								// was collected so far, which is empty if no leg finished, and the
								// unit stays at its last accepted position.
								break;
							}
						}else{
							float dist2 = d * moveFactor;
							LatLng newPos = Utilities.calculateNewPostionFromBearingDistance(from, (float)Utilities.GetBearing(from, to), dist2);
							if (CanMove(terrainMap, newPos, unit, side,touchDistance)){
								unit.setPos(newPos);
								moved += d;
							}else{
								break;
							}
						}
					}else{
						new_route.add(new SerializableLatLng(to));
					}
				}
				from = to;
			}
			// After a blocked step the route is left unchanged. Otherwise the old list is replaced
			// by the remaining waypoints.
			route = new_route;
		}
		return moved;
	}

	/**
	 * Makes the given unit the target and sets the order type to RECALL. The route is left as it
	 * is.
	 */
	public void Recall(Unit unit){
		setTarget(unit);
		type = OrderType.RECALL;
	}
}
