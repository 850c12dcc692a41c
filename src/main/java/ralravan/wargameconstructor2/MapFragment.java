/*
 * Runs the play screen of a wargame scenario on a Google map: it loads the scenario's unit trees
 * into flat friendly and enemy lists, draws their overlays, and turns toolbar presses and map taps
 * into unit orders. A toolbar press either acts at once or sets act.action, and the next tap in
 * onMapClick finishes the order, such as picking a target or a destination. Terrain analysis needs
 * the grid of cells that a background BUILDGRID task fills; ServiceSuccess then sets gridMapOK and
 * chains the ownership task. Ending a turn hands off to an AI task or to the activity, and the
 * update Runnable then steps act.runStep from 0 to 20, executing orders, updating visibility and
 * checking victory before bridges are settled and front lines are recomputed. Temporary drawings
 * live in graphicList and are removed by type, and per-unit messages for the turn collect in
 * turnResults.
 */
package ralravan.wargameconstructor2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.ai.AI_Data;
import ralravan.wargameconstructor2.ai.AI_Process;
import ralravan.wargameconstructor2.ai.AI_Region;
import ralravan.wargameconstructor2.ai.AI_SitRep;
import ralravan.wargameconstructor2.ai.RegionMission;
import ralravan.wargameconstructor2.data.Graphic;
import ralravan.wargameconstructor2.data.GridCell;
import ralravan.wargameconstructor2.data.Orders;
import ralravan.wargameconstructor2.data.SerializableLatLng;
import ralravan.wargameconstructor2.data.Terrain;
import ralravan.wargameconstructor2.data.Unit;
import ralravan.wargameconstructor2.data.VictoryLocation;
import ralravan.wargameconstructor2.utilties.QuestionDialog;
import ralravan.wargameconstructor2.utilties.ServiceTask;
import ralravan.wargameconstructor2.utilties.UnitReportAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered in onMapReady as the map's click, long-click and camera listener, so taps and camera
 * moves arrive here only once the map exists.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {

	/**
	 * Owning activity holding the scenario, the current action mode and the run state; it must be
	 * set, by the constructor or setActivity, before onCreateView, which already writes
	 * act.action.
	 */
	public MainActivity act = null;
	/**
	 * Every lifecycle callback below forwards to this view, as a MapView requires.
	 */
	private MapView mapView;
	/**
	 * Null until onMapReady, so anything that draws overlays must run after it.
	 */
	public GoogleMap map;
	/**
	 * Root of the inflated layout; every findViewById for status lines and buttons goes through
	 * it.
	 */
	View currentView = null;
	/**
	 * Last unit the player tapped; it can be friendly or enemy, isFriendly decides which orders
	 * apply, and it is cleared at the end of each turn.
	 */
	public Unit selectedUnit = null;
	public VictoryLocation selectedVL = null;
	/**
	 * Chooses which context menu onCreateContextMenu builds and how onContextItemSelected reads
	 * the item ids, so it must be set before act.openContextMenu is called.
	 */
	private Utilities.MENU menu = Utilities.MENU.NONE;
	private Utilities.TerrainType selectedTerrainType = Utilities.TerrainType.OpenGround;
	/**
	 * Holds every temporary overlay: highlights, routes, grid cells, ranges and points.
	 * RemoveGraphics replaces this list with a new one, so a reference kept across that call goes
	 * stale.
	 */
	public List<Graphic> graphicList = new ArrayList<Graphic>();
	private Handler handler;
	private boolean showTerrain = false;
	private boolean showDebug = false;
	private boolean showOwnership = false;
	private boolean showRegionData = false;
	private boolean showWeaponsRanges = false;
	private int selectedTerrain = -1;
	/**
	 * First point of a distance measurement; null means the next tap in Measure mode sets it
	 * instead of measuring.
	 */
	private LatLng basePoint = null;
	/**
	 * Flattened unit tree: each top-level unit of the friendly force followed depth-first by its
	 * descendants, command units included. LoadUnitLists rebuilds it, and enemyUnits below the
	 * same way.
	 */
	public List<Unit> friendlyUnits = new ArrayList<Unit>();
	public List<Unit> enemyUnits = new ArrayList<Unit>();
	/**
	 * Cells filled by the BUILDGRID background task and used for routing, visibility and bridges;
	 * MakeBridge looks cells up by the key row*1000+col.
	 */
	private HashMap<Integer, GridCell> gridMap = new HashMap<Integer, GridCell>(); 
	private ProgressBar wait;
	/**
	 * Target time in milliseconds between ticks of the update Runnable while a turn runs.
	 */
	private int delay = 500;
	/**
	 * Created together on the first processTurn; ai_data1 is built with the enemy list as its own
	 * side and feeds the AI debug display, ai_data2 is its mirror used in spectator mode.
	 */
	private AI_Data ai_data1 = null;
	private AI_Data ai_data2 = null;
	private AI_Region selectedRegion = null;
	/**
	 * Messages per unit for the current turn; cleared when a turn starts and shown by
	 * showTurnResultView.
	 */
	private HashMap<Unit, List<String>> turnResults = new HashMap<Unit, List<String>>(); 
	private boolean paused = false;
	/**
	 * Guard that stops onMapClick from running again while one tap is still being handled.
	 */
	private boolean working = false;
	/**
	 * Becomes true only when ServiceSuccess receives BUILDGRID; move, retreat, bridge routes, end
	 * turn and front lines all wait for it.
	 */
	private boolean gridMapOK = false;
	/**
	 * Cells marking each side's front line, delivered by the OWNERSHIP and UPDATEFRONTLINES tasks
	 * and drawn by ShowFrontLines.
	 */
	private List<GridCell> friendlyLine = null;
	private List<GridCell> enemyLine = null;
	public boolean showCommandLevel = true;
	/**
	 * Reference to this fragment for code inside the anonymous Runnable, where this means the
	 * Runnable itself.
	 */
	MapFragment frag = this;


	/**
	 * No-argument constructor needed when the framework recreates the fragment; act then stays
	 * null until setActivity is called.
	 */
	public MapFragment() {
		super();
	}
	
	
	public MapFragment(MainActivity ma ) {
		super();
		act = ma;
	}
	
	
	/**
	 * Keeps the scenario's saved view in step with the camera, so LoadScenarioUnits can restore
	 * it; the zoom is truncated, so 14.7 is stored as 14.
	 */
	@Override
	public void onCameraChange(CameraPosition pos) {
		act.currentScenario.zoomLevel = (int) pos.zoom;
		act.currentScenario.baseCentroid = new SerializableLatLng(pos.target);	
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("mapOverlayView_FRAG", "onCreate");
	}

	
	/**
	 * Builds the view, wires the context menu and starts async map loading last, so onMapReady
	 * always finds currentView, mapView and handler in place.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.play_master, container, false);
		Log.d("EDIT_FRAG", "onCreateView");
		// Also stores the progress spinner that ToggleWait shows and hides.
		initDrawView(view); //sets up the progress bar and the current view
		currentView = view;
		mapView = (MapView) view.findViewById(R.id.mapview);
		// Created here, before onResume posts the update Runnable to it.
		handler = new Handler();
		// The MapView must receive onCreate before getMapAsync is called.
		mapView.onCreate(savedInstanceState);
		registerForContextMenu(view);
		view.setOnCreateContextMenuListener(this);
		mapView.setKeepScreenOn(true);
		// Starts with no pending action, so the first tap selects a unit.
		act.action = Utilities.ACTION.None;
		mapView.getMapAsync(this);
		return view;
	}

	/**
	 * Sets up the map, then builds the unit lists before anything reads them, draws the scenario,
	 * hides the enemy and starts the grid build; in hot seat state 2 it goes on to run the turn
	 * for the second side.
	 */
	@Override
    public void onMapReady(GoogleMap map) {
		this.map = map;
		MapsInitializer.initialize(act);
		setStatus("Map Ready");
		ImageControl.InitGoogle();
		map.setOnMapLongClickListener(this);
		map.setOnCameraChangeListener(this);
		map.setOnMapClickListener(this);
		UiSettings ui = map.getUiSettings();
		ui.setMapToolbarEnabled(true);
		map.setMapType(act.currentScenario.getMapType());
		map.getUiSettings().setAllGesturesEnabled(true);
		// Must come before the hiding loop below, which walks enemyUnits rather than the scenario
		// lists.
		LoadUnitLists();
		LoadScenarioUnits();
		
		//turn off any enemy units visibility
		for (Unit e_unit : this.enemyUnits) {
			// Command units are skipped here; CommandUnitVisibility handles their overlays. The
			// third argument is true in spectator mode or during the second hot seat side.
			if (!e_unit.isCommandUnit() )
				e_unit.setVisible(false, showCommandLevel, act.spectatorMode || (act.hotSeatMode && act.hotSeatState==2) ) ;
		}
			
		setupActions();
		// Runs in the background; until ServiceSuccess sets gridMapOK, grid-dependent buttons stay
		// greyed.
		BuildGrid();
		// Repeats the same display reset as processTurn, then calls executeTurn instead of the AI;
		// hotSeatState goes back to 0 first so this block runs once per handoff.
		if (act.hotSeatMode && act.hotSeatState == 2) {
			//have the enemy force give orders now
			act.hotSeatState = 0;
			showTerrain = false;
			showDebug = false;
			setStatus("Executing Turn... Please Wait");
			showWeaponsRanges = false;
			RemoveGraphics(Graphic.TYPE.GRID);
			RemoveGraphics(Graphic.TYPE.OWNERSHIP);
			RemoveGraphics(Graphic.TYPE.WEAPONSRANGE);
			turnResults.clear();
			UpdateMap();
			setPlayMode(true);
			updatePlayProgress(0);
			enableActions(false);
			ToggleWait(true);
			//run the turn
			executeTurn();
		}
	}
	
	
	/**
	 * Writes the one-line status text at the top of the toolbar.
	 */
	public void setStatus(String message) {
		
		TextView txtTool = (TextView) this.currentView.findViewById(R.id.txtStatus);
		txtTool.setText(message);
	
	}
	
	
	/**
	 * Accumulator that FillTotals fills to show averages for a command unit.
	 */
	private class UnitTotals {
		
		float totalAttackFP = 0;
		float totalDefenseFP = 0;
		float totalFort = 0;
		float totalDamage = 0;
		float totalSupply = 0;
		float totalFatigue = 0;
		int count = 0;
		
	}
	
	/**
	 * Recurses through command units and adds only leaf units, so count is the number of fighting
	 * units below. Example: two leaves with damage 0.2 and 0.4 give totalDamage 0.6 and count 2,
	 * shown as an average of 30%.
	 */
	private void FillTotals(Unit unit, UnitTotals ut){
		
		if (unit.isCommandUnit()) {
			for(Unit u: unit.childUnits) {
				FillTotals(u, ut);
			}
		} else {
			ut.totalAttackFP += unit.attackFP;
			ut.totalDefenseFP += unit.defenseFP;
			ut.totalDamage += unit.damage;
			ut.totalFatigue += unit.fatigue;
			ut.totalFort += unit.fortification;
			ut.totalSupply += unit.supply;
			ut.count++;
		}
		
	}
	
	
	//updates the information in the toolbar
	private void setUnitStatus() {
		
		Unit	unit = selectedUnit;
		// ".0" prints one decimal with no leading zero (0.5 shows as ".5"); "00" pads to two
		// digits (7 shows as "07").
		DecimalFormat fmt = new DecimalFormat(".0"); 
		DecimalFormat ifmt = new DecimalFormat("00"); 
		TextView txtStatus = (TextView) this.currentView.findViewById(R.id.txtStatus);
		TextView txt1 = (TextView) this.currentView.findViewById(R.id.txtLine1);
		TextView txt2 = (TextView) this.currentView.findViewById(R.id.txtLine2);
		TextView txt3 = (TextView) this.currentView.findViewById(R.id.txtLine3);
		TextView txt4 = (TextView) this.currentView.findViewById(R.id.txtLine4);

		txtStatus.setText("Selected Unit...");
		txt1.setText("Unit: " + unit.Name);
		
		if (unit.isCommandUnit()) {
			UnitTotals ut = new UnitTotals();
			FillTotals(selectedUnit, ut);
			if (ut.count > 0) {
			    txt2.setText("Attack FP: " + fmt.format(ut.totalAttackFP) + "   Defense FP: " + fmt.format(ut.totalDefenseFP) + "  Ave/Fort: " + ifmt.format(ut.totalFort*100f/ut.count) + "%");
				// Damage and fatigue are fractions scaled by 100 for percent, while supply is
				// divided by count without scaling, so supply is printed as already stored.
				txt3.setText("Ave/Dam: " + ifmt.format((int)(ut.totalDamage*100f/ut.count)) + "%   Ave/Supl: " + ifmt.format((int)(ut.totalSupply/ut.count)) + "%    Ave/Fatg: " + ifmt.format((int)(ut.totalFatigue*100f/ut.count)) + "%");
				txt4.setText("Fighting Units: " + String.valueOf(ut.count));
			}
		} else {
		    txt2.setText("Attack FP: " + fmt.format(unit.attackFP) + "   Defense FP: " + fmt.format(unit.defenseFP) + "  Fortification: " + ifmt.format(unit.fortification*100f) + "%");
			txt3.setText("Damage: " + ifmt.format((int)(unit.damage*100f)) + "%   Supply: " + ifmt.format((int)unit.supply) + "%    Fatigue: " + ifmt.format((int)(unit.fatigue*100f)) + "%");
			String orders = "";
			// With no destination, the location text is built from the unit's own position to
			// itself.
			LatLng ll = selectedUnit.orders.getDestination();
			if (ll == null) {
				ll = selectedUnit.getPos();
			}
			String location = act.getLocationString(selectedUnit.getPos(), ll);
			// Order type ids 0 to 11 each get their name; some add the target's name or the
			// location text, and an unknown id leaves the order text empty.
			switch (selectedUnit.orders.getType().getId()) {
			  case 0:
				orders = Orders.OrderType.getName(0) + " to " + location;
				break;
			  case 1:
				orders = Orders.OrderType.getName(1);
				if (selectedUnit.orders.getTarget() != null)
					orders += " " + selectedUnit.orders.getTarget().Name;
				break;
			  case 2:
				orders = Orders.OrderType.getName(2) + " " + location;
				break;
			  case 3:
				orders = Orders.OrderType.getName(3) + " " + location;
				break;
			  case 4:
				orders = Orders.OrderType.getName(4);
				if (selectedUnit.orders.getTarget() != null)
					orders += " " + selectedUnit.orders.getTarget().Name;
				break;
			  case 5:
				orders = Orders.OrderType.getName(5) + " " + location;
				break;
			  case 6:
				orders = Orders.OrderType.getName(6);
				break;
			  case 7:
				orders = Orders.OrderType.getName(7);
			    break;
			  case 8:
				orders = Orders.OrderType.getName(8) + " " + location;
				break;
			  case 9:
				orders = Orders.OrderType.getName(9);
				break;
			  case 10:
				orders = Orders.OrderType.getName(10);
			    break;
			  case 11:
				orders = Orders.OrderType.getName(11) + " " + location;
			    break;
			  default:
				break;	
			}
			txt4.setText("Orders: " + orders);
		}
	}
	
	
	/**
	 * The caller checks selectedRegion for null first. Ownership -1 is shown as Unknown, 2 as
	 * Contested, 0 as Human and any other value as AI.
	 */
	private void setRegionStatus() {
		
		DecimalFormat fmt = new DecimalFormat(".0"); 
		DecimalFormat ifmt = new DecimalFormat("00"); 

		TextView txtStatus = (TextView) this.currentView.findViewById(R.id.txtStatus);
		TextView txt1 = (TextView) this.currentView.findViewById(R.id.txtLine1);
		TextView txt2 = (TextView) this.currentView.findViewById(R.id.txtLine2);
		TextView txt3 = (TextView) this.currentView.findViewById(R.id.txtLine3);
		TextView txt4 = (TextView) this.currentView.findViewById(R.id.txtLine4);
		
		String owner =  "";
		
		switch(selectedRegion.ownership) {
		case -1:
			owner = "Unknown";
			break;
		case 2:
			owner = "Contested";
			break;
		default:
		    if (selectedRegion.ownership == 0)
		    	owner = "Human";
		    else
		    	owner = "AI";
			break;
		}
		
		String mission = selectedRegion.mission.missionType.name();
		// Any mission not ACTIVE is shown as Aborted instead of its type.
		if (selectedRegion.mission.status != RegionMission.MISSION_STATUS.ACTIVE) {
			 mission = "Aborted";
		}
		
		txtStatus.setText("Region: " + selectedRegion.mission.regionID.toString() + " (rank=" + ifmt.format(selectedRegion.rank) + ")");
		txt1.setText("S Status: " + selectedRegion.strategicStatus.name() + "  Local: " + selectedRegion.localStatus.name());
	    txt2.setText("AI FP: " + fmt.format(selectedRegion.attackFPAI) + "  Human FP: " + fmt.format(selectedRegion.attackFPHuman) + "  Impr: " + ifmt.format(selectedRegion.importanceRatingAI));
		txt3.setText("AI AdjFP: " + fmt.format(selectedRegion.adjFPAI) + "  H AdjFP: " + fmt.format(selectedRegion.adjFPHuman) + "  Own: " + owner);
		txt4.setText("FP Rq/As: " + ifmt.format(selectedRegion.FPRequired) + "/" + ifmt.format(selectedRegion.mission.FP_Assigned) + "  Mis: " + mission );
		
		//force highlight of the region's units - debugging
		HighlightMissionUnits(selectedRegion.mission);
	}
	
	
	//Add child units recursively
	private void LoadChildUnits(Unit unit, List<Unit> list) {
		
		int canSplit = act.currentScenario.allowSplits;
		for(Unit u: unit.childUnits) {
			if (canSplit == 0) {
				u.setCanSplit(false);
			}
			list.add(u);
			LoadChildUnits(u, list);
		}
		
	}
	
	/**
	 * Hands gridMap to a background task to fill; ServiceSuccess handles the BUILDGRID result, and
	 * that is where gridMapOK becomes true.
	 */
	private void BuildGrid() {
		
		ServiceTask task = new ServiceTask();
		Object[] obj = {Utilities.ServiceTasks.BUILDGRID,act,this, gridMap};
		task.execute(obj);
		
	}
	
	
	/**
	 * Clears and refills both flat lists from the scenario's top-level unit lists. Splits and
	 * every tick of the update Runnable call it so that new or changed units appear in the lists.
	 */
	public void LoadUnitLists() {
		
		int canSplit = act.currentScenario.allowSplits;
		this.friendlyUnits.clear();
		for(Unit unit: act.currentScenario.FriendlyForce().unitList) {
			if (canSplit == 0) {
				unit.setCanSplit(false);
			}
			this.friendlyUnits.add(unit);
			LoadChildUnits(unit, this.friendlyUnits);
		}
		
		//load any enemy units
		this.enemyUnits.clear();
		for(Unit unit: act.currentScenario.EnemyForce().unitList) {
			if (canSplit == 0) {
				unit.setCanSplit(false);
			}
			this.enemyUnits.add(unit);
			LoadChildUnits(unit, this.enemyUnits);
		}
	}
		

	/**
	 * Shows or hides only command-unit overlays. Friendly command units all follow the flag, while
	 * an enemy command unit is shown only if it is already visible.
	 */
	private void CommandUnitVisibility() {
		
		 if (!showCommandLevel) {
			 //make all command level units invisible
				for(Unit unit: this.friendlyUnits) {
					if (unit.isCommandUnit() && unit.getOverlay() !=null)
						unit.getOverlay().setVisible(false);
				}
				
				for(Unit unit: this.enemyUnits) {
					if (unit.isCommandUnit() && unit.getOverlay() !=null)
						unit.getOverlay().setVisible(false);
				}
				
		 } else   {
			 //make all command level units visible
				for(Unit unit: this.friendlyUnits) {
					if (unit.isCommandUnit() && unit.getOverlay() != null)
						unit.getOverlay().setVisible(true);
				}
				
				for(Unit unit: this.enemyUnits) {
					if (unit.isCommandUnit() && unit.getOverlay() != null && unit.isVisible())
						unit.getOverlay().setVisible(true);
				}
			    
		 }

	}
	
	/**
	 * Hides every enemy leaf, then reveals those within the scenario's visibility range of some
	 * friendly leaf. A target in Forest divides that range by 3 and one on ElevatedGround by 0.66,
	 * each only when the scenario's base terrain differs. Example: with range 3, a unit in forest
	 * is seen within 1, and one on high ground within about 4.5.
	 */
	private void CheckVisibility() {
		
		//make all enemy units  invisible- try to turn on as needed
		for(Unit e_unit: this.enemyUnits) {
			if (e_unit.isVisible() && !e_unit.isCommandUnit())
				e_unit.setVisible(false, showCommandLevel, act.spectatorMode || (act.hotSeatMode && act.hotSeatState==2) );
		}
		
		//cycle through the friendly units, and check each enemy unit
		for(Unit unit: this.friendlyUnits) {
			if (unit.isCommandUnit())
				continue;
			double ts = Unit.UnitSize.getTouchDistance(unit.unitSize.getId());
			for(Unit e_unit: this.enemyUnits) {
				// Enemies already revealed in this pass are skipped, so each is revealed at most
				// once.
				if (e_unit.isVisible() || e_unit.isCommandUnit())
					continue;
				double d = Utilities.GetDistance(unit.getPos(), e_unit.getPos());
				//adjust this modifier based on the scenario's base terrain
				float modifier = 1;
				// A unit within weapons range of the enemy always sees it, whatever the terrain.
				if (unit.inRange(e_unit))
					d = 0;
				else {
					if (e_unit.orders!= null) {
						GridCell cell = e_unit.orders.getCell(this.gridMap, e_unit.getPos());
						if (cell != null) {
							
							if (cell.terrain == Utilities.TerrainType.Forest && act.currentScenario.baseTerrain != Utilities.TerrainType.Forest.getId() )
								modifier = (float) 3;
							if (cell.terrain == Utilities.TerrainType.ElevatedGround && act.currentScenario.baseTerrain != Utilities.TerrainType.ElevatedGround.getId() )
								modifier = (float) 0.66;								
						}
					}
				}
				if ( d <= act.currentScenario.visibilty_range/modifier ) {  //if close, set visible
					// Unlike the hiding call, the third argument here is only spectatorMode.
					e_unit.setVisible(true, showCommandLevel, act.spectatorMode);
				}
			}
		}
	}
	
	
	/**
	 * Changes orders from the damage each unit took during this turn, enemy list first. Thresholds
	 * depend on the order: an attacker losing 0.05 switches to DEFEND silently (the message needs
	 * over 0.1); a skirmisher losing 0.06 switches to DEFEND and then RETREAT. Every unit must
	 * have non-null orders.
	 */
	private void ReactToBattle(HashMap<Unit, List<String>> turnResults) {
		
		for (int i=0; i<2; i++) {
			List<Unit> list = null;
			if (i == 0) {
				list = this.enemyUnits;
			} else {
				list = this.friendlyUnits;
			}
			
			for (Unit unit: list) {
				//see if it took damage while doing this order
				double d = unit.damage - unit.preTurnDamage;
				// Losses of 0.01 or less cause no change.
				if (d >  0.01) {
					switch(unit.orders.getType()) {
					case MOVE: //if moving and taking heavy damage then retreat
						if (d > 0.04) {
					    	unit.orders.setType(Orders.OrderType.RETREAT);
					    	unit.AddResults(turnResults, "Taking Heavy Casualties: Retreating");
						}
					    break;
					case ATTACK: //if attacking and taking damage then defend
					    if (d > 0.03) 
					    	unit.orders.setType(Orders.OrderType.DEFEND);
					    if (d > 0.1)
					    	unit.AddResults(turnResults,"Taking Heavy Casualties: Halting Attack");
						break;
					case DEFEND: //if defending and taking heavy damage then retreat
						if (d > 0.05) {
					    	unit.orders.setType(Orders.OrderType.RETREAT);
					    	unit.AddResults(turnResults, "Taking Heavy Casualties: Retreating");
						}
					    break;
					case SKIRMISH:  //if skirmishing or occupying, defend, and on heavy damage retreat
					case OCCUPY:
					    if (d > 0.02) 
					    	unit.orders.setType(Orders.OrderType.DEFEND);
					    if (d > 0.05) {
					    	unit.orders.setType(Orders.OrderType.RETREAT);
					    	unit.AddResults(turnResults, "Taking Heavy Casualties: Retreating");
					    }
					    break;
					case RESERVE:
					case SCOUT:
						// Equal to the outer test, so any reserve or scout unit that reaches this
						// point retreats.
						if (d > 0.01) {
					    	unit.orders.setType(Orders.OrderType.RETREAT);
					    	unit.AddResults(turnResults, "Attacked while in Reserve: Retreating");
						}
					    break;
					default:  //any other order and taking damage, then retreat
					    if (d > 0.03) {
					    	unit.orders.setType(Orders.OrderType.RETREAT);
					    }
					    break;
					}
				}
			}
		}
	}
	
	/**
	 * Draws the map from scenario data: a custom image overlay only for map type 0 with a
	 * non-empty file name, the top-level non-destroyed units, victory locations and terrain zones,
	 * then restores the saved camera.
	 */
	private void LoadScenarioUnits() {	
		
		if (act.currentScenario.mapType == 0 
				&& act.currentScenario.customMapFileName != null 
				&& act.currentScenario.customMapFileName.length() > 0) 
		{
			act.currentScenario.CreateOverlay(map, true);
		}
		
		for(Unit unit: act.currentScenario.FriendlyForce().unitList) {
			if (!unit.isDestroyed())
				unit.CreateOverlay(map, true);
		}
		
		for(Unit unit: act.currentScenario.EnemyForce().unitList) {
			if (!unit.isDestroyed())
				unit.CreateOverlay(map, true);
		}
		
		for(VictoryLocation vl: act.currentScenario.vlList)
			vl.CreateOverlay(map, act, true);
		
		for(Terrain t: act.currentScenario.terrainList)
			t.Init(map, false);
		
		act.currentScenario.InitTerrainZones(map, true);
		
		// baseCentroid and zoomLevel are kept up to date by onCameraChange.
		if (act.currentScenario.baseCentroid != null) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(act.currentScenario.baseCentroid.getLatLng(), act.currentScenario.zoomLevel);
			map.animateCamera(cameraUpdate);
		}
		UpdateMap();
	}

	
	/**
	 * Used with the no-argument constructor; act is needed before onCreateView.
	 */
	public void setActivity(MainActivity act) {
		this.act = act;
	}

	
	/**
	 * Reapplies map type and title, then redraws scenario overlays after the scenario changed.
	 */
	public void refresh() {
      
		map.setMapType(act.currentScenario.getMapType());
		act.UpdateTitle("Scenario: " + act.currentScenario.Name);
		LoadScenarioUnits();
	}


	
	/**
	 * Sets each toolbar button's image and enabled state from the current game state; greyed
	 * images come from play_bitmaps_g. End turn and front lines need the grid, move needs the grid
	 * and a selection, and recall needs a command unit that cannot split in a scenario that allows
	 * splits.
	 */
	public void EnableActions() {
		
		Bitmap bm = null;
		boolean enable = true;

		for (int i=0; i<ImageControl.PlayIDs.length; i++) {
			enable  = true;
			switch (i) {
			case 0: //end turn
			case 10: //show ownership
				if (gridMapOK) {
					bm = ImageControl.play_bitmaps[i];
				} else {
					bm = ImageControl.play_bitmaps_g[i];
					enable = false;
				}
			    break;
			case 1: //Move
				if (gridMapOK && selectedUnit != null) {
					bm = ImageControl.play_bitmaps[i];
				} else {
					bm = ImageControl.play_bitmaps_g[i];
					enable = false;
				}
				break;
			case 2: //Attack	
			case 3: //Defend 
				if (selectedUnit != null) {
					bm = ImageControl.play_bitmaps[i];
				} else {
					bm = ImageControl.play_bitmaps_g[i];
					enable = false;
				}
				break;
			case 4: //Split 
				if (selectedUnit != null && selectedUnit.getCanSplit()) {
					bm = ImageControl.play_bitmaps[i];					
				} else {
					bm = ImageControl.play_bitmaps_g[i];
					enable = false;
				}
				break;
			case 5: //Recall 
				if (selectedUnit != null && selectedUnit.isCommandUnit() && !selectedUnit.getCanSplit() && act.currentScenario.allowSplits != 0) {
					bm = ImageControl.play_bitmaps[i];					
				} else {
					bm = ImageControl.play_bitmaps_g[i];
					enable = false;
				}
				break;
			case 6: //Destroy Bridge 
				if (selectedUnit != null && !selectedUnit.isCommandUnit() && selectedUnit.isEngineerUnit()) {
					bm = ImageControl.play_bitmaps[i];
				} else {
					bm = ImageControl.play_bitmaps_g[i];
					enable = false;
				}
				break;
			// Display toggles and measuring are available at any time.
			case 7:  //command level units
			case 8:  // Show Terrain
			case 9:  // Weapons Range
			case 11: //measure
				bm = ImageControl.play_bitmaps[i];
				break;
			case 12: //turn results
				if (act == null)
					break;
				if (act.currentScenario == null)
					break;
				// Turn results exist only after the first turn.
				if (act.currentScenario.currentTurn  > 0) {
					bm = ImageControl.play_bitmaps[i];
				} else {
					bm = ImageControl.play_bitmaps_g[i];
					enable = false;
				}
				break;
			case 13: //map type
				// Map type 0 uses the custom image, so switching the base map type is disabled.
				if (act.currentScenario.mapType == 0) {
					bm = ImageControl.play_bitmaps_g[i];
					enable = false;
				}
				else
					bm = ImageControl.play_bitmaps[i];
				break;
			}
				
			// Relies on the button ids being consecutive from ImageButton01, matching the index i.
			ImageButton btn = (ImageButton)this.currentView.findViewById(R.id.ImageButton01+i);
			if (bm != null)
				btn.setImageBitmap(bm);
			btn.setEnabled(enable);
		}
	}
	
	
	/**
	 * One listener serves all buttons and turns a button's id offset from ImageButton01 back into
	 * the index EditButtonPressed expects. Buttons past the play set up to 20 are hidden, and the
	 * null check covers ids absent from the layout.
	 */
	public void setupActions() {
		
		//OnClickListener to use for button action listeners
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int buttonNo = v.getId() - R.id.ImageButton01;
				EditButtonPressed(buttonNo);
			}
		};
		
		//Add the click listener to each button and set the image for the first row of buttons
		for (int i=0; i<ImageControl.PlayIDs.length; i++) {
			ImageButton btn = (ImageButton)this.currentView.findViewById(R.id.ImageButton01+i);
			btn.setImageBitmap(ImageControl.play_bitmaps[i]);
			btn.setOnClickListener(listener);
		}
		
		//hide extra action buttons
		for (int i=ImageControl.PlayIDs.length; i<20; i++) {
			ImageButton btn = (ImageButton)this.currentView.findViewById(R.id.ImageButton01+i);
			if (btn != null)
				btn.setVisibility(View.GONE);
		}
		setPlayMode(false);
		EnableActions();
	}
	

	/**
	 * Blanket switch used while a turn runs; it does not change images, and EnableActions
	 * afterwards restores the per-button rules.
	 */
	public void enableActions(boolean enable) {
		
		for (int i=0; i<ImageControl.PlayIDs.length; i++) {
			ImageButton btn = (ImageButton)this.currentView.findViewById(R.id.ImageButton01+i);
			btn.setEnabled(enable);
		}
	}

	
	/**
	 * True only for units in the current flattened friendly list, so the list must be rebuilt
	 * after splits.
	 */
	private boolean isFriendly(Unit unit) {
		
		boolean retVal = false;
		if (this.friendlyUnits.contains(unit))
			retVal = true;
		return retVal;
	}

	
	/**
	 * Draws each side's front-line cells in its force colour with alpha 75 of 255; force 0 is
	 * friendly and force 1 enemy. It only adds OWNERSHIP graphics and leaves existing ones in
	 * place.
	 */
	private void ShowFrontLines() {
		
		if (this.friendlyLine != null)
		{
			int color = ImageControl.force_color[act.currentScenario.force[0].forceColor];
			color = Color.argb(75, Color.red(color), Color.green(color), Color.blue(color));		
			
			for(GridCell cell : this.friendlyLine) {
				Graphic grid = new Graphic(this.map, Graphic.TYPE.OWNERSHIP, cell.bounds, color);
				graphicList.add(grid);
			}
		}
		
		//enemy line
		if (this.enemyLine != null) 
		{
			int color = ImageControl.force_color[act.currentScenario.force[1].forceColor];
			color = Color.argb(75, Color.red(color), Color.green(color), Color.blue(color));		
			
			for(GridCell cell : this.enemyLine) {
				Graphic grid = new Graphic(this.map, Graphic.TYPE.OWNERSHIP, cell.bounds, color);
				graphicList.add(grid);
			}
		}
	}

	
	/**
	 * Maps a toolbar index to its action. Move, attack, measure and bridge demolition only set
	 * act.action, and the next map tap completes them in onMapClick; defend, split, recall and the
	 * display toggles act at once.
	 */
	public void EditButtonPressed(int button) {
	
		switch (button) {
		
		case 0: //end turn
			act.action = Utilities.ACTION.None;
		    // In hot seat mode the activity decides whose turn it is; otherwise the AI plays the
		    // other side through processTurn.
		    if (act.hotSeatMode) {
		    	act.HotSeatController();
		    } else {
		    	processTurn();
		    }
			break;
		case 1: //orders: move		
			// Orders are given only to friendly units; gridMapOK is checked later in onMapClick.
			if (this.selectedUnit != null && isFriendly(this.selectedUnit)) {
			    setStatus("Touch Location for " + this.selectedUnit.Name + " to Move to");
			    act.action = Utilities.ACTION.Move;
			}
			break;
		case 2: //orders: attack 
		    if (this.selectedUnit != null && isFriendly(this.selectedUnit)) {
		    	setStatus("Select Enemy Unit for " + this.selectedUnit.Name + " to Attack");
		    	act.action = Utilities.ACTION.Attack;
		    }
		    
		    break;
		case 3: //orders: defend
		    if (this.selectedUnit != null && isFriendly(this.selectedUnit)) {
		    	selectedUnit.orders.setType(Orders.OrderType.DEFEND);
		    	selectedUnit.orders.clearRoute();
		    	// A command unit passes DEFEND down to every leaf below it, with routes cleared
		    	// and no target.
		    	if (selectedUnit.isCommandUnit()) {
		    		OrderChildUnits(selectedUnit, selectedUnit, Orders.OrderType.DEFEND);
		    	}
		    	this.setUnitStatus();
		    	HighlightUnit(this.selectedUnit);
		   	    setStatus("Ordering " + this.selectedUnit.Name + " to Defend");
		    }
		    break;
		case 4: //split
			act.action = Utilities.ACTION.None;
			// A leaf can split only when the scenario allows it, the unit is still splittable and
			// it is not already squad-sized.
			if (act.currentScenario.allowSplits != 0 && this.selectedUnit != null && !selectedUnit.isCommandUnit() && selectedUnit.getCanSplit() && selectedUnit.unitSize != Unit.UnitSize.SQUAD) {
				selectedUnit.Split(map, null);
				// Reads the first new child, so Split must have created at least one.
				setStatus("Splitting " + selectedUnit.Name + " into " + Unit.UnitSize.getName(selectedUnit.childUnits.get(0).unitSize.getId()) + " sized Units");
				
				// Rebuilds the flat lists so the new children can be selected and take part in
				// turns.
				LoadUnitLists();
			}
			break;
		case 5: //recall
			// Each direct child is ordered to RECALL with its parent as target; naval command
			// units are excluded.
			if (this.selectedUnit != null && this.selectedUnit.isCommandUnit() && !selectedUnit.getCanSplit() && selectedUnit.unitType != Unit.UnitType.NAVAL) {
				for (Unit u: selectedUnit.childUnits) {
					u.orders.setType(Orders.OrderType.RECALL);
					u.orders.setTarget(u.parentUnit);
					setStatus("Recalling " + selectedUnit.Name + "'s " + Unit.UnitSize.getName(selectedUnit.childUnits.get(0).unitSize.getId()) + "s");
				}
			}
			break;
		case 6: //Blow Bridges (Destroy Bridge)
			// Only a friendly engineer leaf; the order type is set now, and the next tap picks
			// where to move and set charges.
			if (this.selectedUnit != null && !this.selectedUnit.isCommandUnit() && this.selectedUnit.isEngineerUnit() && this.isFriendly(this.selectedUnit)) {
			    selectedUnit.orders.setType(Orders.OrderType.BLOWBRIDGE);
		    	this.setUnitStatus();
		    	HighlightUnit(this.selectedUnit);
		 	    setStatus("Touch Location for " + this.selectedUnit.Name + " to Move to (setting charges)");
			    act.action = Utilities.ACTION.BlowBridges;
			}
			break;
		case 7: //turn on/off command level units
			if (showCommandLevel) {
				setStatus("Hiding Command Level Units");
				showCommandLevel = false;
			} else {
				setStatus("Showing Command Level Units");
				showCommandLevel = true;
			}
			CommandUnitVisibility();
			break;
		case 8: //turn on/off enhanced terrain display
			act.action = Utilities.ACTION.None;
			// Turning terrain off also drops the front-line drawing and its flag, since both share
			// the enhanced display.
			if (showTerrain) {
				setStatus("Turning off Enhanced Terrain Display");
				showTerrain = false;
				RemoveGraphics(Graphic.TYPE.OWNERSHIP);
				showOwnership = false;
				UpdateMap();
			} else { 
				showTerrain = true;
				setStatus("Turning On Enhanced Terrain Display");
			}
			UpdateMap();
			break;
		case 9: //turn on/off Weapons Ranges
			act.action = Utilities.ACTION.None;
			if (showWeaponsRanges ) {
				showWeaponsRanges  = false;
				setStatus("Turning Off Weapons Range Display");
			} else { 
				showWeaponsRanges = true;
				setStatus("Turning On Weapons Range Display");
			}
			// Rebuilds the range circles from current positions, or only removes them when turned
			// off.
			WeaponsRangeOn(showWeaponsRanges);
			break;
		case 10: //turn on/off Show Ownership
			// Front lines come from the ownership task, which starts only after the grid exists.
			if (gridMapOK) { 
				act.action = Utilities.ACTION.None;
				if (showOwnership) {
					setStatus("Hiding Front Lines");
					showOwnership = false;
				    RemoveGraphics(Graphic.TYPE.OWNERSHIP);
				    UpdateMap();
				} else { 
					showOwnership = true;
					setStatus("Showing Front Lines");
					ShowFrontLines();
				}
				UpdateMap();
			}
			break;
		case 11: //distance measure
			setStatus("Touch Spots on the Map to Measure Distance");
			act.action = Utilities.ACTION.Measure;
			// Cleared so the first tap of this measurement sets the base point.
			basePoint = null;
			break;
		case 12: //turn results
			// menu must be set before opening, since onCreateContextMenu builds its items from it.
			this.menu = Utilities.MENU.FORCE_MENU;
			act.openContextMenu(currentView);
			break;
		case 13: //map type
			this.menu = Utilities.MENU.MAPTYPE_MENU;
			act.openContextMenu(currentView);
			break;
		// Toggles AI debug drawing: yellow rectangles for the AI regions from ai_data1, which
		// exists only after the first processTurn, and a coloured cell for every non-open-ground
		// grid cell. While on, map taps select regions.
		case 14: //AI Debug - Show regions
			act.action = Utilities.ACTION.None;
			if (showDebug) {
				setStatus("Turning off AI Debug Display");
				showDebug = false;
				RemoveGraphics(Graphic.TYPE.GRID);
				RemoveGraphics(Graphic.TYPE.OWNERSHIP);
				UpdateMap();
			} else { 
				showDebug = true;
				setStatus("Turning On Enhanced Terrain Display");
				if (this.ai_data1 != null) {
					//draw the grid map
					for(AI_Region region : ai_data1.regionMap.values()) {
						Graphic grid = new Graphic(this.map, Graphic.TYPE.GRID, region.bounds, Color.YELLOW);
						graphicList.add(grid);
					}
				}
				
				if (this.gridMap !=null ){
					for(GridCell cell : gridMap.values()) {
						//display trees and stuff cells
						if (cell.terrain != Utilities.TerrainType.OpenGround ) { 
							Graphic grid = new Graphic(this.map, Graphic.TYPE.GRID, cell.bounds, Terrain.getTerrainColor(cell.terrain));
							graphicList.add(grid);
						}
					}
				}
			}
			UpdateMap();
			break;
	    default:
		   break;
		}
	}

	
	@Override
	public void onMapLongClick(LatLng arg0) {
		
	}

	/**
	 * Completes whatever act.action is pending. Every path must reset working before leaving, as
	 * the early return in debug mode does, or later taps are ignored.
	 */
	@Override
	public void onMapClick(LatLng pos) {
		Unit unit = null;

		if (this.working == false) 
			this.working = true;
		else
			return;
		
		switch(act.action) {
		case None: //check for Unit in the area
			// In debug mode taps pick an AI region from ai_data1 instead of a unit.
			if (showDebug ) {
				this.selectedRegion = ai_data1.getRegion(pos);
				if (this.selectedRegion != null) {
					setRegionStatus();
				}
				this.working = false;
				return;
			}
			
			unit = null;
			
			//check each top level friendly unit first
			for(Unit u: this.friendlyUnits) {
				//don't allow user to select command units
				if (u.isCommandUnit() || u.isDestroyed())
					continue;
				double distance = Utilities.GetDistance(u.getPos(), pos);
				// Touch distance grows with unit size and is in the same kilometre units as
				// GetDistance, as the km shown by Measure makes plain.
				double touchDist = Unit.UnitSize.getTouchDistance(u.unitSize.getId());
				if (distance <= touchDist) {
					unit = u;
					break;
				}
			}

			if (unit == null && showCommandLevel) {//try looking for the topLevel units
				for (Unit u: this.friendlyUnits) {
					if (u.isCommandUnit() && u.isVisible() && u.getOverlay() != null) {
						double distance = Utilities.GetDistance(u.getPos(), pos);
						double touchDist = Unit.UnitSize.getTouchDistance(u.unitSize.getId());
						if (distance <= touchDist) {
							unit = u;
							break;
						}
					}
				}
			}	
		    if (unit == null) { //try looking for enemy units now
			    for (Unit u: this.enemyUnits) {
				    if (!u.isCommandUnit() && u.isVisible()) {
				    	double distance = Utilities.GetDistance(u.getPos(), pos);
						double touchDist = Unit.UnitSize.getTouchDistance(u.unitSize.getId());
						if (distance <= touchDist) {
							unit = u;
							break;
						}
					}
				}
		    }

			
			if (unit != null) {
				selectedUnit = unit;
				HighlightUnit(this.selectedUnit);
				setUnitStatus();
				// A short buzz confirms a selection; a miss leaves the previous selection in
				// place.
				this.Vibrate(25);
			} 
			UpdateMap();
			break;
		// Picks a visible enemy leaf as target. If no enemy is hit, act.action stays Attack so the
		// player can tap again.
		case Attack:									
			//team up against one unit
			
			//check each enemy unit hit click
			unit = null;
			for(Unit u: this.enemyUnits) {
				//don't allow user to select command units
				if (u.isCommandUnit() || !u.isVisible())
					continue;
				double distance = Utilities.GetDistance(u.getPos(), pos);
				double touchDist = Unit.UnitSize.getTouchDistance(u.unitSize.getId());
				if (distance <= touchDist) {
					
					unit = u;
					break;
				}
			}

			if (unit != null) {
				if (!this.selectedUnit.isCommandUnit() ) {
				    this.selectedUnit.orders.setType(Orders.OrderType.ATTACK);
					this.selectedUnit.orders.clearRoute();
					this.selectedUnit.orders.setTarget(unit);
				} else {  //command unit orders - so lets order underlings
					OrderChildUnits(this.selectedUnit, unit, Orders.OrderType.ATTACK);
				}
				HighlightUnit(this.selectedUnit);
			    setUnitStatus();
			    UpdateMap();
			    if (selectedUnit.isCommandUnit())
					this.setStatus("Attacking " + unit.Name);
			    
				act.action = Utilities.ACTION.None;
			}
			
			break;
		// Like Attack, but a leaf's existing route is kept.
		case Skirmish:
			//check each enemy unit - hit click
			unit = null;
			for(Unit u: this.enemyUnits) {
				//don't allow user to select command units
				if (u.isCommandUnit() || !u.isVisible())
					continue;
				double distance = Utilities.GetDistance(u.getPos(), pos);
				double touchDist = Unit.UnitSize.getTouchDistance(u.unitSize.getId());
				if (distance <= touchDist) {
					
					unit = u;
					break;
				}
			}

			if (unit != null) {
				if (!this.selectedUnit.isCommandUnit() ) {
				    this.selectedUnit.orders.setType(Orders.OrderType.SKIRMISH);
					this.selectedUnit.orders.setTarget(unit);
				} else {  //command unit orders - so lets order underlings
					OrderChildUnits(this.selectedUnit, unit, Orders.OrderType.SKIRMISH);
				}
				setUnitStatus();
				UpdateMap();
				act.action = Utilities.ACTION.None;
			}
			break;
		// Needs the grid for routing. The selected unit's order becomes RETREAT even when it is a
		// command unit; a leaf gets a computed route drawn, and a command unit's leaves are routed
		// by MoveChildUnits.
		case Retreat:
			if (gridMapOK) {
				DecimalFormat fmt = new DecimalFormat(".0");
				// Drops earlier route drawings so only the new routes remain.
				RemoveGraphics(Graphic.TYPE.ROUTE);				
				selectedUnit.orders.setType(Orders.OrderType.RETREAT);
				//find route automatically
				if (!selectedUnit.isCommandUnit() ) { //single unit orders
					double d = selectedUnit.orders.findRouteToTargetPoint(act.currentScenario, selectedUnit, pos, gridMap);
					Graphic g = new Graphic(map, this.selectedUnit, selectedUnit.orders);
					graphicList.add(g);
					this.setUnitStatus();
				    String location = act.getLocationString(selectedUnit.getPos(), pos);
					setStatus("Retreat: " + location);			
				} else { //command unit orders
					MoveChildUnits(this.selectedUnit, pos, Orders.OrderType.RETREAT);
				}
				UpdateMap();
				act.action = Utilities.ACTION.None;
			} 
			break;
		// Two taps: the first stores the base point, the second shows the straight-line distance
		// and ends the mode.
		case Measure:
			if (basePoint == null) {
				basePoint = pos;
				setStatus("Base Point Set.. Touch Spot to Measure Distance");
			} else {
				DecimalFormat fmt = new DecimalFormat(".0");
				double distance = Utilities.GetDistance(basePoint, pos);
				setStatus("Distance: " + fmt.format(distance) + "km");
				act.action = Utilities.ACTION.None;
			}
			break;
		// Same as Retreat but with MOVE; the route comes from findRouteToTargetPoint over gridMap.
		case Move:
			if (gridMapOK) {
				DecimalFormat fmt = new DecimalFormat(".0");
				RemoveGraphics(Graphic.TYPE.ROUTE);				
				selectedUnit.orders.setType(Orders.OrderType.MOVE);
				//draw route
				if (!selectedUnit.isCommandUnit() ) { //single unit orders
					double d = selectedUnit.orders.findRouteToTargetPoint(act.currentScenario, selectedUnit, pos, gridMap);
					Graphic g = new Graphic(map, this.selectedUnit, selectedUnit.orders);
					graphicList.add(g);
					this.setUnitStatus();
				    String location = act.getLocationString(selectedUnit.getPos(), pos);
					setStatus("Move: " + location);			
				} else { //command unit orders
					MoveChildUnits(this.selectedUnit, pos, Orders.OrderType.MOVE);
				}
				UpdateMap();
				act.action = Utilities.ACTION.None;
			}
			break;
		// Routes only a leaf unit; this mode is entered only for friendly engineer leaves.
		case BlowBridges:
			if (gridMapOK) {
				DecimalFormat fmt = new DecimalFormat(".0");
				RemoveGraphics(Graphic.TYPE.ROUTE);				
				selectedUnit.orders.setType(Orders.OrderType.BLOWBRIDGE);
				//draw route
				if (!selectedUnit.isCommandUnit() ) { //single unit orders
					double d = selectedUnit.orders.findRouteToTargetPoint(act.currentScenario, selectedUnit, pos, gridMap);
					Graphic g = new Graphic(map, this.selectedUnit, selectedUnit.orders);
					graphicList.add(g);
					this.setUnitStatus();
				    String location = act.getLocationString(selectedUnit.getPos(), pos);
					setStatus("Destroy Bridges: " + location);			
				}
				UpdateMap();
				act.action = Utilities.ACTION.None;
			}
			break;
		default:
		    break;
		}
		// Releases the guard for the next tap.
		this.working = false;
	}

	
	/**
	 * Routes every leaf below unit to the target, offset by the leaf's position relative to its
	 * immediate parent so the formation is kept. Example: a child 0.01 degrees north of its parent
	 * sent to (50.00, 8.00) is routed to (50.01, 8.00).
	 */
	private void MoveChildUnits(Unit unit, LatLng target, Orders.OrderType order) {
		
		for(Unit u : unit.childUnits) {
			if (u.isCommandUnit()) 
					MoveChildUnits(u, target, order);
			else {
				//single unit orders - fix up the target to account for like placement in command unit
				LatLng childTarget = target;
				if (u.parentUnit != null) {
					double offsetLat = u.getPos().latitude -  u.parentUnit.getPos().latitude;
					double offsetLng = u.getPos().longitude -  u.parentUnit.getPos().longitude;
					childTarget = new LatLng(target.latitude + offsetLat, target.longitude + offsetLng);
				}
				u.orders.setType(order);
				u.orders.findRouteToTargetPoint(act.currentScenario, u, childTarget, gridMap);
				Graphic g = new Graphic(map, u, u.orders);
				graphicList.add(g);
			}
		}
	}

	
	/**
	 * Gives every leaf below unit the order, clearing its route; the target is set for any order
	 * except DEFEND.
	 */
	private void OrderChildUnits(Unit unit, Unit target, Orders.OrderType order) {
		
		for(Unit u : unit.childUnits) {
			if (u.isCommandUnit()) 
					OrderChildUnits(u, target, order);
			else {
				u.orders.clearRoute();
				if (order != Orders.OrderType.DEFEND)
					u.orders.setTarget(target);
				u.orders.setType(order);
			}
		}
	}

	
	/**
	 * Builds the menu chosen by this.menu. Items use this.menu's id as group and ids from 1, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int i = 1;
		int flag = 0;

		switch (this.menu) {
		case MAPTYPE_MENU:
			menu.setHeaderTitle("Choose Map Type");
			menu.setHeaderIcon(R.drawable.flag01);
			menu.add(this.menu.getId(), 1, i++, "Normal");
			menu.add(this.menu.getId(), 2, i++, "Satellite");
			menu.add(this.menu.getId(), 3, i++, "Hybrid");
			menu.add(this.menu.getId(), 4, i++, "Terrain");
			
			break;
		case TERRAINTYPE_MENU:
			menu.setHeaderTitle("Choose Default Terrain");
			menu.setHeaderIcon(R.drawable.exclzone_add);
			menu.add(this.menu.getId(), 1, i++, "Open Ground");
			menu.add(this.menu.getId(), 2, i++, "Forest");
			menu.add(this.menu.getId(), 3, i++, "Water");
			menu.add(this.menu.getId(), 4, i++, "Bridge");
			menu.add(this.menu.getId(), 5, i++, "Impassable");
			menu.add(this.menu.getId(), 6, i++, "Elevated Ground");
			menu.add(this.menu.getId(), 7, i++, "Road");
			menu.add(this.menu.getId(), 8, i++, "Urban");
			break;
		case FORCE_MENU:
			
			menu.setHeaderTitle("Choose Force to View");
			// Picks the flag drawable by offsetting from flag01, so flag resources must have
			// consecutive ids.
			flag = R.drawable.flag01 + act.currentScenario.force[0].forceFlag;
			menu.setHeaderIcon(flag);
			menu.add(this.menu.getId(), 1, i++, act.currentScenario.force[0].getName());
			menu.add(this.menu.getId(), 2, i++, act.currentScenario.force[1].getName());
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Acts on the chosen item for the current menu. Returning false lets other menu handlers also
	 * see the item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		switch (this.menu) {
		case MAPTYPE_MENU:
			switch (item.getItemId()) {
				case 1:
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					break;
				case 2:
				    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				    break;
				case 3:
				    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				    break;
				case 4:
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					break;
			}			
			break;
		case TERRAINTYPE_MENU:
			switch (item.getItemId()) {	
				case 1: 
					selectedTerrainType = Utilities.TerrainType.OpenGround;
					break;
				case 2:
					selectedTerrainType = Utilities.TerrainType.Forest;
					break;
				case 3:
					selectedTerrainType = Utilities.TerrainType.Water;
					break;
				case 4:
					selectedTerrainType = Utilities.TerrainType.Bridge;
					break;
				case 5:
					selectedTerrainType = Utilities.TerrainType.Impassable;
					break;
				case 6:
					selectedTerrainType = Utilities.TerrainType.ElevatedGround;
					break;
				case 7:
					selectedTerrainType = Utilities.TerrainType.Road;
					break;
				case 8:
					selectedTerrainType = Utilities.TerrainType.Urban;
					break;
				case 9:
					selectedTerrainType = Utilities.TerrainType.River;
					break;
				}
				// Any terrain choice puts the map into zone drawing mode.
				act.action = Utilities.ACTION.DrawTerrainZone;
				this.setStatus("Touch Map to Draw Terrain Zone: - Press Terrain Zone button again to Create");
				break;
		// Item 1 is force 0 and item 2 is force 1, matching the menu order.
		case FORCE_MENU:
			switch (item.getItemId()) {
			case 1:
				showTurnResultView(0);
				break;
			case 2:
				showTurnResultView(1);
				break;
			}			
			break;
		default: 
			break;
		}
		return false;
	}

	
	/**
	 * Marks a tapped point with an image sized to the visible map: 30 times the view's
	 * corner-to-corner distance in kilometres, used as metres. Example: a 2 km diagonal gives a 60
	 * m square. UpdateMap removes these points again.
	 */
	public void CreatePoint(LatLng pos) {
		
		LatLngBounds myBounds  = map.getProjection().getVisibleRegion().latLngBounds;
		LatLng ne = myBounds.northeast;
		LatLng sw = myBounds.southwest;
		
		double distance = Utilities.GetDistance(sw, ne);
		int size = (int) (30 * distance);
		
		Graphic point = new Graphic(act, Graphic.TYPE.POINT, pos, size, size);
		GroundOverlayOptions boption = new GroundOverlayOptions()
		.image(ImageControl.point)
		.position(pos, size, size)
		.transparency((float)0.05)
		.zIndex(Utilities.SHOW_ORDER.POINT.getId());
		point.setOverlayOptions(boption);
		point.createOverlay(map);
		graphicList.add(point);
	}


	/**
	 * Deletes the map overlays of one type and keeps the rest in a new list.
	 */
	private void RemoveGraphics(Graphic.TYPE type)	{
		
		List<Graphic> newList = new ArrayList<Graphic>();
		for(Graphic g: graphicList) {
			if (g.type == type) {
				g.deleteOverlay();
			} else {
				newList.add(g);
			}
		}
		graphicList = newList;
	}

	/**
	 * Deletes every temporary overlay, used at the start of each executed turn.
	 */
	private void ClearGraphics() {
		
		for(Graphic g: graphicList) { 
			g.deleteOverlay();
		}
		graphicList.clear();
	}

	
	/**
	 * Drops tap points, shows terrain zones according to showTerrain with bridges always shown,
	 * and refreshes the toolbar.
	 */
	public void UpdateMap() {

		RemoveGraphics(Graphic.TYPE.POINT);

		for(Terrain t: act.currentScenario.getTerrainZones()) {
			if (t.isBridge())
				t.showZone(true); //bridges always show
			else
			t.showZone(showTerrain);
		}
		
		EnableActions();
	}

	
	public void cleanUp() {
		
	}


	public void UpdateToolLabel(String label) {

	}


	/**
	 * Removing the queued Runnable stops the tick loop while paused; onResume starts it again.
	 */
	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
		handler.removeCallbacks(update);
	}


	public void GameOver() {
		act.finish();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	
	@Override
	public void onLowMemory() {
		Utilities.Alert(act, "Low Memory");
		super.onLowMemory();
		mapView.onLowMemory();
	}

	
	/**
	 * Starting the loop here means it also polls every delay*5 ms while no turn runs, so a turn
	 * started elsewhere by setting act.runState is picked up.
	 */
	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
		handler.post(update);
	}


	/**
	 * Caches the map spinner and the root view used by the toolbar lookups.
	 */
	protected void initDrawView(View view) {
		wait = (ProgressBar)view.findViewById(R.id.progressMap);
		currentView = view;
	}

	
	/**
	 * During a turn the progress bar takes the place of the button strip.
	 */
	private void setPlayMode(boolean set) {
		HorizontalScrollView scroll = (HorizontalScrollView) currentView.findViewById(R.id.horizontalScrollView1);
		ProgressBar bar = (ProgressBar) currentView.findViewById(R.id.playProgress);
		if (set) {
			bar.setVisibility(View.VISIBLE);
			scroll.setVisibility(View.INVISIBLE);
		} else {
			bar.setVisibility(View.INVISIBLE);
			scroll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Skips vibration when the service is not available.
	 */
	private void Vibrate(int milliseconds) {
		final Vibrator myVib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
	  
		if (myVib != null)
		   myVib.vibrate(milliseconds);
	}
  
	//Find unit recursively
	private Unit FindUnit(Unit unit, LatLng pos) {
		
		Unit newUnit = null;
		
		for(Unit u: unit.childUnits) {
			newUnit = FindUnit(u, pos);
			if (newUnit != null)
				break;
		}
		
		if (newUnit == null && !unit.isCommandUnit()) {
			double distance = Utilities.GetDistance(unit.getPos(), pos);
			if (distance <= Unit.UnitSize.getTouchDistance(unit.unitSize.getId()) ) {
				newUnit = unit;
			}
		}
		
		return newUnit;
	}


	/**
	 * Follows parent links up to the root of the unit's tree.
	 */
	private Unit findTopUnit(Unit unit) {
		Unit retVal = unit;
		
		if (unit.parentUnit != null) {
			retVal = findTopUnit(unit.parentUnit);
		}
		
		return retVal;
	}


	
	/**
	 * Marks every descendant with a yellow ring (alpha 100) and its order route; the radius is the
	 * touch distance in kilometres times 1000, in metres.
	 */
	private void HighlightChildUnits(Unit unit) {
		
		for(Unit u: unit.childUnits) {
			Graphic g = new Graphic(this.map, Graphic.TYPE.HIGHLIGHT, u.getPos(), 0);
			g.setRadius(Unit.UnitSize.getTouchDistance(u.unitSize.getId())*1000);
			g.setStrokeColor(Color.argb(100, 255, 255, 0));			
			graphicList.add(g);
			Graphic g1 = new Graphic(this.map, u, u.orders);
			graphicList.add(g1);
			if (u.isCommandUnit()) {
				HighlightChildUnits(u);
			}
		}
	}
	
	
	/**
	 * Clears earlier highlights and routes, then rings the unit and draws its route, including all
	 * units below a command unit.
	 */
	private void HighlightUnit(Unit unit) {
		
		if (unit != null) {
			RemoveGraphics(Graphic.TYPE.HIGHLIGHT);
			RemoveGraphics(Graphic.TYPE.ROUTE);
			
			Graphic g = new Graphic(this.map, Graphic.TYPE.HIGHLIGHT, unit.getPos(), 0);
			g.setRadius(Unit.UnitSize.getTouchDistance(unit.unitSize.getId())*1000);
			graphicList.add(g);
			Graphic g1 = new Graphic(this.map, unit, unit.orders);
			graphicList.add(g1);
			if (unit.isCommandUnit()) {
				HighlightChildUnits(unit);
			}
		}
	}
	
	
	/**
	 * Rings each unit assigned to an AI mission and draws its route, replacing earlier highlights.
	 */
	private void HighlightMissionUnits(RegionMission mission) {
		
		if (mission != null) {
			RemoveGraphics(Graphic.TYPE.HIGHLIGHT);
			RemoveGraphics(Graphic.TYPE.ROUTE);
			for (Unit unit: mission.unitsAssigned) {
				Graphic g = new Graphic(this.map, Graphic.TYPE.HIGHLIGHT, unit.getPos(), 0);
				g.setRadius(Unit.UnitSize.getTouchDistance(unit.unitSize.getId())*1000);
				graphicList.add(g);
				Graphic g1 = new Graphic(this.map, unit, unit.orders);
				graphicList.add(g1);
			}
		}
	}

	
	/**
	 * Draws a supply route for a unit; it does not clear earlier drawings.
	 */
	public void HighlightUnitSupply(Unit unit, List<LatLng> route) {
		
		if (unit != null) {
			Graphic g = new Graphic(this.map, unit, route);
			graphicList.add(g);
		}
	}

	
	/**
	 * Rebuilds range circles for non-destroyed leaves, enemies only when visible. The radius is
	 * touch distance plus unitRange, in kilometres times 1000: 0.5 plus 2 gives 2500 m.
	 */
	private void WeaponsRangeOn(boolean on) {
		
		RemoveGraphics(Graphic.TYPE.WEAPONSRANGE);
		if (on) {
			for(Unit unit: this.friendlyUnits) {
				if (!unit.isDestroyed() && !unit.isCommandUnit()) {
					Graphic g = new Graphic(this.map, Graphic.TYPE.WEAPONSRANGE, unit.getPos(), 0);
					double range = unit.unitRange;
					g.setRadius( (Unit.UnitSize.getTouchDistance(unit.unitSize.getId())+range) *1000);
					graphicList.add(g);
				}
			}
			for(Unit unit: this.enemyUnits) {
				if (!unit.isDestroyed() && !unit.isCommandUnit() && unit.isVisible()) {
					Graphic g = new Graphic(this.map, Graphic.TYPE.WEAPONSRANGE, unit.getPos(), 0);
					double range = unit.unitRange;
					g.setRadius( (Unit.UnitSize.getTouchDistance(unit.unitSize.getId())+range) * 1000);
					graphicList.add(g);
				}
			}
		}
	}
	
	
	/**
	 * Sizes the ring from the location's size using the unit-size touch distances.
	 */
	private void HighlightVL(VictoryLocation vl) {
		
		if (vl != null) {
			RemoveGraphics(Graphic.TYPE.HIGHLIGHT);

			Graphic g = new Graphic(this.map, Graphic.TYPE.HIGHLIGHT, vl.getPos(), 0);
			g.setRadius(Unit.UnitSize.getTouchDistance(vl.size.getId())*1000);
			graphicList.add(g);
		}
	}
	
	
	/**
	 * Clears battle images on both sides when a turn ends.
	 */
	public void TurnOffBattleImages() {
		
		for(Unit u: this.friendlyUnits){
		    u.showBattle(false, null, u.unitSize);
		}
		
		for(Unit u: this.enemyUnits){
		    u.showBattle(false, null, u.unitSize);
		}
	}
	
	
	/**
	 * Destroys each leaf below unit, and unit itself, that stands in a cell now Impassable,
	 * meaning a blown bridge; getCell must find a cell for each such unit.
	 */
	private void DestroyUnitsOnBridge(Unit unit, HashMap<Unit, List<String>> turnResults) { 
		
		for (Unit u: unit.childUnits) {
			DestroyUnitsOnBridge(u, turnResults);
		}
		
		if (!unit.isCommandUnit() && !unit.isDestroyed()) {
			GridCell cell = unit.orders.getCell(gridMap, unit.getPos());
			if (cell.terrain == Utilities.TerrainType.Impassable) {
				//bridge destroyed, kill the unit
				unit.setDestroyed();
				unit.AddResults(turnResults, "Destroyed in Bridge Detonation!");
			}
		}
	}
	
	
	/**
	 * Checks only the force's top-level units against the bridge; a null bridge counts as empty.
	 */
	private boolean UnitsOnBridge(Terrain bridge, int force) {
		
		boolean retVal = false;
		if (bridge == null)
			return retVal;
		
		for (Unit u: act.currentScenario.force[force].unitList) {
			if (bridge.ContainsUnit(u,  act.currentScenario.zoomLevel)) {
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Each cell with demoChargesSet other than -1 holds the index of the force that set charges;
	 * the bridge zone containing the cell is blown only when that force has no units on it. The
	 * cell becomes Impassable even if no Bridge zone contains it, but the sweep that destroys
	 * units runs only if some Bridge zone was converted.
	 */
	public void BlowBridges(HashMap<Unit, List<String>> turnResults) {
		
		Log.d("WarGame", "BlowBridges");
		boolean destroyed = false;
		Terrain bridge = null;
		
		for (GridCell cell : this.gridMap.values()) {
			//check each cell, if demo charges set, blow up that sucker
			if (cell.demoChargesSet != -1) {
				//find bridge
				for (Terrain t: act.currentScenario.getTerrainZones()) {
					if (t.ContainsPoint(cell.getCenter(), act.currentScenario.zoomLevel)) {
						bridge = t;
						break;
					}
				}
				//Check for units of this force on the bridge, and do not destroy bridge if units are present
				int friendly = cell.demoChargesSet;
				if (!UnitsOnBridge(bridge, friendly)) {
					//Blow it up!
					cell.terrain = Utilities.TerrainType.Impassable;
					cell.demoChargesSet = -1;
					int key = cell.getKey();
					this.gridMap.put(key, cell);
					for (Terrain t: act.currentScenario.getTerrainZones()) {
						if (t.type == Utilities.TerrainType.Bridge && t.ContainsPoint(cell.getCenter(), act.currentScenario.zoomLevel)) {
							// The zone keeps its shape but is redrawn as a blown bridge.
							t.type = Utilities.TerrainType.BlownBridge;
							t.deleteOverlay();
							t.SetInMap(map);
							act.makeToast("Bridge Destroyed!", 5000);
							destroyed = true;
						}
					}
				}
			}
		}
		// With no bridge blown, no unit can be caught in a blast.
		if (!destroyed)
			return;
		
        //destroy any units on the bridge when blown
		for(Unit u: act.currentScenario.force[0].unitList) {
			DestroyUnitsOnBridge(u, turnResults);
		}
		for(Unit u: act.currentScenario.force[1].unitList) {
			DestroyUnitsOnBridge(u, turnResults);
		}
		
	}


	/**
	 * Turns grid cells into Bridge terrain: it scans the row/column box between the two cells
	 * widened by one on every side and converts the cells whose centre lies in the zone. Example:
	 * cells at row 10 and row 12 in column 5 scan rows 9 to 13 and columns 4 to 6, 15 keys. The
	 * key assumes fewer than 1000 columns.
	 */
	private void MakeBridge(GridCell start, GridCell end, Terrain t) {
		
		int rMax, rMin, cMax, cMin;
		if (start.row > end.row) {
			rMax = start.row;
			rMin = end.row;
		} else {
			rMax = end.row;
			rMin = start.row;
		}
		if (start.col > end.col) {
			cMax = start.col;
			cMin = end.col;
		} else {
			cMax = end.col;
			cMin = start.col;
		}
		
		//convert all the cells to "bridge" within the bridge terrain zone
		for (int r = rMin-1; r <= rMax+1; r++) {
			for (int c = cMin-1; c <= cMax+1; c++) {
				int key = r*1000+c;
				GridCell gc = this.gridMap.get(key);
				if (gc != null && t.ContainsPoint(gc.getCenter(), act.currentScenario.zoomLevel)) {
					gc.terrain = Utilities.TerrainType.Bridge; 
				}
			}
		}
	}
	
	
	/**
	 * Replaces any zone with this name (case ignored). When the unit has reached its finishing
	 * cell, a two-point Bridge zone from its base cell to that cell is made, grid cells are
	 * converted and both cell keys reset to -1; otherwise progress is only reported while the unit
	 * is on dry ground.
	 */
	public void buildBridge(String name, Unit unit, GridCell cell, HashMap<Unit, List<String>> turnResults) {
		
		Terrain sel = null;
		//find the bridge terrain with the current zone name and delete it
		for(Terrain t: act.currentScenario.getTerrainZones()) {
			if (t.Name.equalsIgnoreCase(name)) {
				t.deleteOverlay();
				sel = t;
				break;
			}
		}
		if (sel != null)
			act.currentScenario.getTerrainZones().remove(sel);

		//Add a new bridge terrain zone from the starting cell to destination cell by 2 points
		List<LatLng> zonePoints = new ArrayList<LatLng>();
		// The base cell key must exist in gridMap, or getCenter below has no cell to use.
		GridCell gc = this.gridMap.get(unit.getBridgeBaseCell());
		zonePoints.add(gc.getCenter()); //start here
		
		if (unit.doneBuildingBridgeCell > 0) {
			
			unit.AddResults(turnResults, "Completed Bridge");
			gc = this.gridMap.get(unit.doneBuildingBridgeCell);
			zonePoints.add(gc.getCenter()); //finish here
			Terrain t = new Terrain(name, this.map, Utilities.TerrainType.Bridge, zonePoints);
			gc = this.gridMap.get(unit.getBridgeBaseCell());
			//make the new bridge
			MakeBridge(gc, this.gridMap.get(unit.doneBuildingBridgeCell), t);
			
			unit.bridgeBaseCell = -1;
			unit.doneBuildingBridgeCell = -1;
			act.currentScenario.getTerrainZones().add(t);
		}
		else if (cell.terrain != Utilities.TerrainType.River && cell.terrain != Utilities.TerrainType.Water && cell.terrain != Utilities.TerrainType.Bridge) {
		    unit.AddResults(turnResults,"Constructing Bridge");
		}
	}


	/**
	 * Checks both sides for units with a bridge base cell set. The zone name joins the unit's name
	 * and that cell key, so repeated calls for the same bridge reuse one name and buildBridge
	 * replaces the older zone.
	 */
	public void BuildBridges(HashMap<Unit, List<String>> turnResults) {
		
		Log.d("WarGame", "buildBriges");
		//see if any units were building a brige and if so make it
		for (Unit u : this.friendlyUnits) {
			//check for bridgebase set
			if (u.getBridgeBaseCell() > 0) {
				String terrainName = u.Name + " " + String.valueOf(u.getBridgeBaseCell());
			    GridCell cell = u.orders.getCell(this.gridMap, u.getPos());
                if (cell!=null) {
                	buildBridge(terrainName, u, cell, turnResults);
                    UpdateMap(); //show bridge
                }
			}
		}
		for (Unit u : this.enemyUnits) {
			//check for bridgebase set
			if (u.getBridgeBaseCell() > 0) {
				String terrainName = u.Name + " " + String.valueOf(u.getBridgeBaseCell());
                GridCell cell = u.orders.getCell(this.gridMap, u.getPos());
                if (cell!=null) {
                	buildBridge(terrainName, u, cell, turnResults);
                    UpdateMap(); //show bridge
                }
			}
		}
	}
	
	
/***
 * This code runs the Scenario, calling start turn, etc.
 */

	//runnable that moves the units and reports updates
	public Runnable update = new Runnable() {
	
		Unit unit;
		Unit e_unit;
		
		public void run() {

		   long start = System.currentTimeMillis();

		   if (act.runState == 1) {

			   int force = 0;
			   if (act.hotSeatMode && act.runStep == 0) {
				   // A turn counter of -1 is treated as 0, so the first hot seat turn is 1.
				   if (act.currentScenario.currentTurn == -1)
					   act.currentScenario.currentTurn = 0;
				   act.currentScenario.currentTurn++;
			   }
			   Log.d("WarGame", "tick: " + String.valueOf(act.runStep));
			   // The side that moves first alternates: an even turn starts with force 1, an odd
			   // turn with force 0; the loop then swaps sides.
			   force = act.currentScenario.currentTurn%2 == 0 ? 1 : 0;
			   // Planned routes are removed once units have been moving for a few ticks.
			   if (act.runStep == 4)
				   RemoveGraphics(Graphic.TYPE.ROUTE);

			   int numForces = 2;
			   for ( int side = 0; side < numForces; side++) {
				   	Log.d("WarGame", "side: " + String.valueOf(side));
				    for(Unit unit: act.currentScenario.force[force].unitList) {
				    	Log.d("WarGame", "unit: " + unit.Name);
				    	if (!unit.isDestroyed()) {
				    		// Orders are set up only on the first tick of a turn; later ticks just
				    		// execute them.
				    		if (act.runStep == 0) {
				    			Log.d("WarGame", "init orders: ");
				    		    unit.InitializeOrders(frag, act.currentScenario, turnResults, gridMap); //find targets for unit
				    		}
				    		if (unit.orders != null)
				    			Log.d("WarGame", "orders: " + unit.orders.getType().name());
				    		unit.ExecuteOrders((MapFragment) act.fragment, gridMap, turnResults, act.runStep); //this is the main run step
				    	    //check to see if the unit fired, and if so, create the overlay
				    		if (unit.delayedOverlayCreate) {
				    			unit.CreateOverlay(map, true);
				    			unit.delayedOverlayCreate = false;
				    		}
				   	    }
				    }
				    Log.d("WarGame", "loadunitlist ");
				    LoadUnitLists();  //need to do this to remove destroyed Units
				    Log.d("WarGame", "checkvisibility");
				    CheckVisibility(); //do unit visibility
				    Log.d("WarGame", "reacttoBattle");
				    ReactToBattle(turnResults);  //change any orders as a result of combat
				   force = (force == 0) ? 1 : 0;
			   }
		       act.runStep++;
		   	   Log.d("WarGame", "update progress");
			   updatePlayProgress(act.runStep);
			   Log.d("WarGame", "eval results");
			   if (evaluateResults(turnResults)) {
				   // Ending the game jumps to step 20 so the end-of-turn block below runs in this
				   // same tick.
				   act.runStep = 20;
				   setStatus("** Game Complete **");
			   }
		   }

		   long end = System.currentTimeMillis();
		   // Turn over: the fast loop stops, bridges are built and then blown, controls come back,
		   // and the front-line task is started in the background.
		   if (act.runStep >= 20)  {
				act.runState = 0;
				act.runStep = 0;
			    DecimalFormat fmt = new DecimalFormat("0"); 
			    TurnOffBattleImages();
			    BuildBridges(turnResults);
			    BlowBridges(turnResults);
				setPlayMode(false);
				ToggleWait(false);
				enableActions(true);
				selectedUnit = null;
				EnableActions();
				setStatus("End of Turn #" + fmt.format(act.currentScenario.currentTurn));
			    ServiceTask task = new ServiceTask();
			    Object[] obj = { Utilities.ServiceTasks.UPDATEFRONTLINES, act, frag, gridMap};
			    task.execute(obj);
			    if (act.hotSeatMode)
			    	act.hotSeatState = 0;
			
		   }

		   if (act.runState == 1) {
			   // Keeps ticks near delay apart: a tick that took 120 ms waits 380 ms, and one
			   // slower than delay runs again at once; while idle the loop polls every 2500 ms.
			   handler.postDelayed(update, Math.max(delay-(end-start),0));
		   } else {
			   handler.postDelayed(update, delay*5);
		   }
		}
	};

	
	private void ToggleWait(boolean show) {
		
		if (show)
			wait.setVisibility(View.VISIBLE);
		else 
			wait.setVisibility(View.INVISIBLE);
	}
	

	/**
	 * The maximum of 20 matches the step at which the update loop ends a turn.
	 */
	private void updatePlayProgress(int step) {
		
		 ProgressBar bar = (ProgressBar) currentView.findViewById(R.id.playProgress);
		 bar.setMax(20);
		 bar.setProgress(step);
	}


	/**
	 * Opens a dialog listing this turn's messages for the units of force 0 or 1.
	 */
	private void showTurnResultView(final int force) {
		
		UnitReportAdapter adapter = new UnitReportAdapter(act, this.turnResults, act.currentScenario.force[force]);
		final Dialog dialog = new Dialog(getActivity());
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.unit_report);
		    
		ExpandableListView view = (ExpandableListView) dialog.findViewById(R.id.expandableListView1);
		view.setAdapter(adapter);

		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View view) {
		     dialog.dismiss();
		  }
		});

		dialog.show();
	}


	/**
	 * Returns true when the game is over. Point totals are summed before this call's captures, so
	 * a capture counts at the next evaluation. A leaf ground unit within touch distance of a
	 * location takes it, and friendly units are checked first, so if both sides reach one
	 * location, the enemy ends up holding it. Units with damage over 0.9 or below 0 are destroyed.
	 */
	public boolean evaluateResults(HashMap<Unit, List<String>> turnResults) {
		//****  Evaluate Results
		
		Log.d("WarGame", "evaluateResults");
		int vlFriendlyTotal = 0;
		int vlEnemyTotal = 0;
		int totalVP = 0;
		int friendlyUnitCount = 0;
		int enemyUnitCount = 0;
		boolean isOver = false;
		
		for(VictoryLocation vl: act.currentScenario.vlList) {
			if (vl.controlledBy == 0)
				vlFriendlyTotal += vl.value;
			if (vl.controlledBy == 1)
				vlEnemyTotal += vl.value;
			totalVP += vl.value;
		}
		
		//look for unit proximity to VL and capture it
		for (Unit u : this.friendlyUnits) {
			if (u.isDestroyed() || u.isCommandUnit() || u.isAirUnit())
				continue;
			double fringe = Unit.UnitSize.getTouchDistance(u.unitSize.getId());
			for(VictoryLocation vl: act.currentScenario.vlList) {
				double distance = Utilities.GetDistance(u.getPos(), vl.getPos());
				if (distance <= fringe) {
					if (vl.controlledBy != 0) {
						u.AddResults(turnResults, "Captured " + vl.Name);
					    vl.controlledBy = 0;
					    vl.CreateOverlay(this.map, act, true);
					}
				}  
			}
			if (u.damage > 0.9 || u.damage < 0) {
				u.setDestroyed();
				u.AddResults(turnResults, "Unit Destroyed");
			}
			else
				friendlyUnitCount++;
		}
		
		for (Unit u : this.enemyUnits) {
			if (u.isDestroyed() || u.isCommandUnit() || u.isAirUnit())
				continue;
			double fringe = Unit.UnitSize.getTouchDistance(u.unitSize.getId());
			for(VictoryLocation vl: act.currentScenario.vlList) {
				double distance = Utilities.GetDistance(u.getPos(), vl.getPos());
				if (distance <= fringe) {
					if (vl.controlledBy != 1) {
						u.AddResults(turnResults, "Captured " + vl.Name);
					    vl.controlledBy = 1;
					    vl.CreateOverlay(this.map, act, true);
					}
				}  
			}
			if (u.damage > 0.9 || u.damage < 0) {
				u.setDestroyed();
				u.AddResults(turnResults, "Unit Destroyed");
			}
			else
				enemyUnitCount++;
		}
		
		//check if either force has been destroyed
		if (enemyUnitCount == 0) {
			Utilities.Alert(act, "Victory!, " +  act.currentScenario.force[0].ForceName + " forces have Destroyed All " + act.currentScenario.force[1].ForceName + " Units");
			isOver = true;
		}
		if (friendlyUnitCount == 0) {
			Utilities.Alert(act, "Defeat!, " +  act.currentScenario.force[1].ForceName + " forces have Destroyed All " + act.currentScenario.force[0].ForceName + " Units");
			isOver = true;
		}
		
		//now check score
		int needed = act.currentScenario.victoryPointsNeededSide1;
		// Each side wins on reaching its percentage of all points. Example: locations worth 10, 20
		// and 30 with force 0 holding the last two give 50 of 60, about 83%, which beats a need of
		// 75. Several alerts can fire in one call.
		if (totalVP > 0) {
			if ((double)vlFriendlyTotal/totalVP*100 >= needed) {
				Utilities.Alert(act, "Victory!, " +  act.currentScenario.force[0].ForceName + " has Achieved thier Goals for this Scenario!");
				isOver = true;
			}
			needed = act.currentScenario.victoryPointsNeededSide2;

			if ((double)vlEnemyTotal/totalVP*100 >= needed) {
				Utilities.Alert(act, "Defeat!, " +  act.currentScenario.force[1].ForceName + " has Achieved thier Goals for this Scenario!");
				isOver = true;
			}
		}
		
		// On reaching the turn limit the scenario's default winner is announced.
		if (act.currentScenario.maxTurns <= act.currentScenario.currentTurn) {
			int winner = act.currentScenario.defWinner;
			String name = act.currentScenario.force[winner].ForceName;
			Utilities.Alert(act, name + " has held on to win this Scenario!");
			isOver = true;
		}
		return isOver;
	}

	
	/**
	 * Starts executing a turn after clearing all temporary drawings. In spectator mode with
	 * nothing running, runState 2 marks the AI as busy and the AI task runs with ai_data2;
	 * otherwise runStep is reset and the activity is asked to run the turn.
	 */
	public void executeTurn() {
		
		ClearGraphics();
		if (act.runState == 0 && act.spectatorMode) {
			act.runState = 2;
			Object[] obj = { act, wait, this, ai_data2, gridMap, turnResults };
			AI_Process ai = new AI_Process();
			ai.execute(obj);
		} else {
			act.runStep = 0;
			act.SendCommandMessage(Utilities.cmd_RUN_HOTSEAT, act.currentScenario);
		}
	}
	
	
    /**
     * Does nothing until the grid exists. Turns off the overlays, clears last turn's messages,
     * switches the toolbar to progress mode and hands the turn to the AI task.
     */
    private void processTurn() {
		
		if (gridMapOK) {
			showTerrain = false;
			showDebug = false;
			setStatus("Executing Turn... Please Wait");
			showWeaponsRanges = false;
			RemoveGraphics(Graphic.TYPE.GRID);
			RemoveGraphics(Graphic.TYPE.OWNERSHIP);
			RemoveGraphics(Graphic.TYPE.WEAPONSRANGE);
			turnResults.clear();
			UpdateMap();
			setPlayMode(true);
			updatePlayProgress(0);
			enableActions(false);
			ToggleWait(true);
			//AI run all the units
			AI_Process ai = new AI_Process();
			// Created once and reused on later turns; the two objects see the same lists from
			// opposite sides, flagged true and false.
			if (this.ai_data1 == null) {
			    //first, build all the units lists
			    this.ai_data1 = new AI_Data(act, this.enemyUnits, this.friendlyUnits, true);
			    this.ai_data2 = new AI_Data(act, this.friendlyUnits, this.enemyUnits, false);

			}
			Object[] obj = { act, wait, this, this.ai_data1, this.gridMap, turnResults };
		    ai.execute(obj);
		}
	}
	

	//Calculates the SitRep information arrays for the strategicAI module.
	private void resetSitRepInfo() {
		
		if (gridMapOK)	{
			AI_SitRep ai = new AI_SitRep();
			Object[] obj = { act, wait, this, this.ai_data1, this.gridMap, turnResults };
		    ai.execute(obj);
		}
	}

	
	/**
	 * Handles finished background tasks. BUILDGRID enables grid features, reveals nearby enemies
	 * and starts the ownership task; OWNERSHIP stores the front lines; UPDATEFRONTLINES stores
	 * them, redraws them if shown and, in hot seat mode, asks the first force for orders.
	 */
	public void ServiceSuccess(Utilities.ServiceTasks t, List<GridCell> friendlyLine, List<GridCell> enemyLine) {
		
		if (t == Utilities.ServiceTasks.BUILDGRID) {
			setStatus("Map Initialized !");
			this.gridMapOK = true;
			CheckVisibility();
			UpdateMap();
			ServiceTask task = new ServiceTask();
			Object[] obj = { Utilities.ServiceTasks.OWNERSHIP, act, this, this.gridMap};
			task.execute(obj);
		}
		if (t == Utilities.ServiceTasks.OWNERSHIP) {
			setStatus("Front Lines Established !");
			this.friendlyLine = friendlyLine;
			this.enemyLine = enemyLine;
		}
		if (t == Utilities.ServiceTasks.UPDATEFRONTLINES) {
			this.friendlyLine = friendlyLine;
			this.enemyLine = enemyLine;
			if (this.showOwnership) {
				ShowFrontLines();
			}
			if (act.hotSeatMode) {
				final QuestionDialog d = new QuestionDialog(act, "HotSeat Orders", "Give Orders to " + act.currentScenario.force[0].getName(), "Ok", "", false);
								
				View.OnClickListener listen = new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				};
				d.setListener(listen);
				d.show();
			}
		}
	}

	
	/**
	 * Any task other than BUILDGRID is reported as an ownership failure.
	 */
	public void ServiceFailure(Utilities.ServiceTasks t) {
		
		if (t == Utilities.ServiceTasks.BUILDGRID) {
			setStatus("Map Initialization Failed");
		} else {
			setStatus("Map Ownership Failed");		
		}
	}

}
