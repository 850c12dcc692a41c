/*
 * Runs the scenario editor: a Google map in a MapView on which the units of two forces, victory
 * locations, terrain zones and an optional custom image map are placed, moved, selected and shown
 * or hidden. onCreateView inflates the layout and wires the action buttons, then the map arrives
 * later in onMapReady, which draws the scenario's overlays and works out whether anything is still
 * unplaced. Most buttons only set act.action and a status prompt, and the next map click is
 * carried out by onMapClick according to that mode, which then usually resets the mode and calls
 * EnableActions. Context menus are built and read according to the menu field, so it must be set
 * before openContextMenu. Custom-map selection is chained through delayed messages to this
 * fragment's own handler.
 */
package ralravan.wargameconstructor2;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.Utilities.ACTION;
import ralravan.wargameconstructor2.Utilities.MENU;
import ralravan.wargameconstructor2.Utilities.SHOW_ORDER;
import ralravan.wargameconstructor2.Utilities.TerrainType;
import ralravan.wargameconstructor2.data.Graphic;
import ralravan.wargameconstructor2.data.SerializableLatLng;
import ralravan.wargameconstructor2.data.Terrain;
import ralravan.wargameconstructor2.data.Unit;
import ralravan.wargameconstructor2.data.Unit.UnitSize;
import ralravan.wargameconstructor2.data.VictoryLocation;
import ralravan.wargameconstructor2.utilties.EditNumberDialog;
import ralravan.wargameconstructor2.utilties.QuestionDialog;
import ralravan.wargameconstructor2.utilties.ScenarioEditDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the map's ready, camera, click and long-click listener. Editing state lives in fields
 * shared by the button handler, the click handler and the context menus, while the scenario itself
 * is read from and written to act.currentScenario.
 */
@SuppressLint("NewApi")
public class EditFragment extends Fragment implements OnMapReadyCallback, OnCameraChangeListener,
                                                      OnMapClickListener, OnMapLongClickListener {
	/**
	 * Owning activity, supplying currentScenario, the shared action mode, toasts and command
	 * messages. It is set by the one-argument constructor or by setActivity, and onCreateView
	 * dereferences it at once.
	 */
	public MainActivity act = null;
	/**
	 * Null until onMapReady; refresh, UpdateMap and CreatePoint all draw on it.
	 */
	public GoogleMap map;
	private MapView mapView;
	private ProgressBar wait;
	/**
	 * Root of the inflated layout; every findViewById here and the context-menu anchor use it.
	 */
	View currentView = null;

	/**
	 * Current selection and target of the next PlaceUnit click. findNextUnplacedUnit and
	 * findNextUnplacedVL overwrite these two fields as a side effect.
	 */
	public Unit selectedUnit = null;
	public VictoryLocation selectedVL = null;
	/**
	 * One circle reused for every highlight: created once at (0,0) in LoadScenarioUnits, then only
	 * moved and resized.
	 */
	protected Circle unitHighlight = null;

	/**
	 * Decides which menu onCreateContextMenu builds and how onContextItemSelected reads the chosen
	 * item id.
	 */
	private MENU menu = MENU.NONE;
	private TerrainType selectedTerrainType = TerrainType.OpenGround;

	/**
	 * Vertices of the zone being drawn, or the points of the existing zone picked by a click;
	 * UpdateMap draws one marker per entry.
	 */
	private List<LatLng> zonePoints = new ArrayList<LatLng>();
	/**
	 * Vertex markers now on the map; each UpdateMap deletes all of them and rebuilds them from
	 * zonePoints.
	 */
	private List<Graphic> graphicList = new ArrayList<Graphic>();
	private boolean showTerrain = true;
	/**
	 * Index into the scenario's terrain zones of the zone picked by a click, or -1. onMapLongClick
	 * uses it to choose between deleting that zone and deleting the scenario.
	 */
	private int selectedTerrain = -1;

	/**
	 * Start point of a distance measurement; while null, the next Measure click sets it instead of
	 * measuring.
	 */
	private LatLng basePoint = null;
	/**
	 * Gates most buttons in EnableActions. It is true only once no unit, VL or custom map anchor
	 * is left to place.
	 */
	private boolean allUnitsPlaced = false;
	private boolean showCommandLevel = true;

	@SuppressWarnings("unused")
	private boolean paused = false;
	/**
	 * Re-entry guard for onMapClick, set while a click is handled and cleared at its end.
	 */
	private boolean working = false;

	/* Handles the delayed command messages sent by this fragment */
	private Handler mResponseHandler = new Handler() {

		/* Gets called on every message that is received */
		@Override
		public void handleMessage(Message msg) {
			// Both commands carry the activity in msg.obj, as SendCommandMessage in this class
			// sends them.
			if (msg != null) {
				// cmd_SELECTCUSTOMMAP follows choosing "Custom" as map type: it switches to the
				// file-picker menu and reopens the context menu on this fragment's view.
				if (msg.what == Utilities.cmd_SELECTCUSTOMMAP) {
					final MainActivity act = (MainActivity) msg.obj;
					// The menu must be switched before openContextMenu so that onCreateContextMenu
					// lists the image files.
					menu = MENU.CUSTOMMAP_MENU;
					act.openContextMenu(currentView);
				}
				// cmd_SETCUSTOMMAPWIDTH follows picking a map image file: it asks for the map width
				// in km, offering 100 as the default.
				if (msg.what == Utilities.cmd_SETCUSTOMMAPWIDTH) {
					final MainActivity act = (MainActivity) msg.obj;
					try {
						final EditNumberDialog enDialog = new EditNumberDialog(act, "Custom Map Width (in km)", String.valueOf(100), "Ok", "Cancel");
						OnClickListener listener = new OnClickListener() {
							public void onClick(View v) {
								enDialog.dismiss();
								if (((Button) v).getId() == R.id.btnOK) {
									// Only the OK button stores the width; any other button just
									// closes the dialog and leaves customMapWidth at the 0 set
									// when Custom was chosen.
									act.currentScenario.customMapWidth = (int) enDialog.getEditText();
								}
							}
						};
						enDialog.setListener(listener);
						enDialog.show();
					}
					catch (Exception e) {
					}
				}
			}
		}
	};

	/**
	 * Leaves act null; setActivity has to run before onCreateView, which reads act.action.
	 */
	public EditFragment() {
		super();
	}

	public EditFragment(MainActivity ma) {
		act = ma;
	}

	@Override
	public void onCameraChange(CameraPosition pos) {
		// Every camera move is written into the scenario so LoadScenarioUnits can restore the view
		// later; the zoom is truncated, so 14.8 is stored as 14.
		act.currentScenario.zoomLevel = (int) pos.zoom;
		act.currentScenario.baseCentroid = new SerializableLatLng(pos.target);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("mapOverlayView_FRAG", "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initDrawView stores this same view into currentView again and caches the map progress
		// bar from it.
		currentView = inflater.inflate(R.layout.play_master, container, false);
		View view = currentView;
		// Inflate the layout for this fragment
		Log.d("EDIT_FRAG", "onCreateView");
		initDrawView(currentView);

		mapView = (MapView) currentView.findViewById(R.id.mapview);
		// MapView needs its lifecycle forwarded by hand: onCreate here, and onResume, onPause,
		// onDestroy and onLowMemory further down.
		mapView.onCreate(savedInstanceState);

		/* Context menus for map type, terrain and custom map selection */
		this.registerForContextMenu(currentView);
		view.setOnCreateContextMenuListener(this);

		// Needs currentView and act, so it runs only after inflation.
		setupActions();

		// A new scenario opens the settings dialog straight away. refresh is looked up by
		// reflection and handed to the dialog as its callback.
		if (this.act.action == ACTION.CreateNew) {
			Method callback = null;
			try {
				// getMethod finds only public methods, so renaming refresh or adding parameters
				// leaves the dialog with a null callback.
				callback = EditFragment.class.getMethod("refresh", new Class[] {});
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			ScenarioEditDialog soDlg = new ScenarioEditDialog(this.act, this, callback);
			soDlg.show();
		}

		// The map arrives later in onMapReady; nothing before this line may touch the map field.
		mapView.getMapAsync(this);

		/* clear the ACTION extra data & return the fragment view */
		act.action = ACTION.None;
		return currentView;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		// Maps must be initialised before BitmapDescriptorFactory builds the ground-overlay images
		// used by the overlays.
		MapsInitializer.initialize(act);
		ImageControl.InitGoogle();
		setStatus("Edit Scenario!");

		/* Make the Map Work */
		map.setOnMapLongClickListener(this);
		map.setOnCameraChangeListener(this);
		map.setOnMapClickListener(this);
		map.getUiSettings().setMapToolbarEnabled(true);

		map.setMapType(act.currentScenario.getMapType());
		/* A marker click is handled like a click on the map at the marker position */
		map.setOnMarkerClickListener(new OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				onMapClick(marker.getPosition());
				return false;
			}
		});

		map.getUiSettings().setAllGesturesEnabled(true);
		mapView.setKeepScreenOn(true);

		LoadScenarioUnits();
		// Overlays are drawn first, then placement is checked. The first call always runs and
		// resets selectedUnit; the later calls run only when the earlier ones find nothing.
		if (findNextUnplacedUnit() == null && findNextUnplacedVL() == null && isCustomMapPlaced() == true) {
			allUnitsPlaced = true;
		}
		EnableActions();
	}

	private void setStatus(String message) {
		TextView txtTool = (TextView) currentView.findViewById(R.id.txtStatus);
		txtTool.setText(message);
	}

	/**
	 * Returns false only for a custom map (mapType 0) that has a file name but no anchor yet.
	 * Built-in map types, or mapType 0 with an empty file name, count as placed. Example: mapType
	 * 0, file chosen, anchor null gives false; once a PlaceUnit click sets the anchor, it gives
	 * true.
	 */
	private boolean isCustomMapPlaced() {
		boolean retVal = true;

		if (act.currentScenario.mapType == 0 && act.currentScenario.getAnchorPos() == null
				&& act.currentScenario.customMapFileName.length() > 0) {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Fills the four info lines from selectedUnit, which must be non-null. The ".0" pattern gives
	 * one decimal with no leading zero (0.5 becomes ".5", 12.34 becomes "12.3"), and "00" pads
	 * whole numbers to two digits (5 becomes "05").
	 */
	private void setUnitStatus() {

		Unit unit = selectedUnit;

		DecimalFormat fmt = new DecimalFormat(".0");
		DecimalFormat ifmt = new DecimalFormat("00");

		TextView txtStatus = (TextView) currentView.findViewById(R.id.txtStatus);
		TextView txt1 = (TextView) currentView.findViewById(R.id.txtLine1);
		TextView txt2 = (TextView) currentView.findViewById(R.id.txtLine2);
		TextView txt3 = (TextView) currentView.findViewById(R.id.txtLine3);
		TextView txt4 = (TextView) currentView.findViewById(R.id.txtLine4);

		txtStatus.setText("Selected Unit...");

		txt1.setText("Unit: " + unit.Name);
		txt2.setText("Attack FP: " + fmt.format(unit.attackFP) + "   Defense FP: " + fmt.format(unit.defenseFP)
				+ "  Fortification: " + ifmt.format(unit.fortification) + "%");
		txt3.setText("Damage: " + ifmt.format(unit.damage) + "%   Supply: " + ifmt.format(unit.supply) + "%    Fatigue: "
				+ ifmt.format(unit.fatigue) + "%");
		txt4.setText("Orders:");
	}

	/**
	 * Draws the custom map, each unit in both forces' unitList, the victory locations and the
	 * terrain onto the map, then restores the saved camera. It is called from onMapReady and again
	 * from refresh.
	 */
	private void LoadScenarioUnits() {

		if (act.currentScenario.mapType == 0 && act.currentScenario.customMapFileName != null
				&& act.currentScenario.customMapFileName.length() > 0) {
			act.currentScenario.CreateOverlay(map, true);
		}

		/* Create the Units of both Forces */
		for (Unit unit : act.currentScenario.force[0].unitList) {
			unit.CreateOverlay(map, true);
		}
		for (Unit unit : act.currentScenario.force[1].unitList) {
			unit.CreateOverlay(map, true);
		}

		/* Create Victory Locations on the Map */
		for (VictoryLocation vl : act.currentScenario.vlList) {
			vl.CreateOverlay(map, act, true);
		}

		for (Terrain t : act.currentScenario.terrainList) {
			t.Init(map, false);
		}

		// The null check keeps later refresh calls from adding a second highlight circle.
		if (unitHighlight == null) {
			LatLng pos = new LatLng(0, 0);
			CircleOptions coption = new CircleOptions().center(pos).radius(100).strokeColor(0xffffff00).strokeWidth(4)
					.visible(true).zIndex(SHOW_ORDER.HIGHLIGHT.getId());
			unitHighlight = map.addCircle(coption);
		}

		act.currentScenario.InitTerrainZones(map, true);

		// baseCentroid is kept current by onCameraChange, so the editor reopens at the last viewed
		// position and zoom.
		if (act.currentScenario.baseCentroid != null) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(act.currentScenario.baseCentroid.getLatLng(),
					act.currentScenario.zoomLevel);
			map.animateCamera(cameraUpdate);
		}
	}

	/**
	 * Moves command units, bottom up, to the mean position of their placed children and redraws
	 * their symbol. It returns the unit's position, or null, so a parent counts only positioned
	 * children. Example: children at lat/lng (10,20) and (12,24) put the command unit at (11,22).
	 * With a single placed child there is no averaging, and the command unit keeps any earlier
	 * position at full opacity.
	 */
	private LatLng RepostionCommandUnits(Unit unit) {
		double x = 0, y = 0;
		int count = 0;
		float transparency = 0;

		for (Unit u : unit.childUnits) {
			LatLng pos = RepostionCommandUnits(u);
			if (pos != null) {
				count++;
				x += pos.longitude;
				y += pos.latitude;
			}
		}

		if (unit.isCommandUnit() && count > 1) {
			// LatLng takes latitude first, so the averaged latitude sum y comes before the
			// longitude sum x.
			LatLng pos = new LatLng(y / count, x / count);
			unit.setPos(pos);
			transparency = (float) 0.5;
		}

		// Runs after the children so a parent's average uses the children's updated positions;
		// units that have no position are not drawn.
		if (unit.isCommandUnit() && unit.getPos() != null) {

			unit.RemoveOverlays();

			// The ground overlay size is given in metres and scales with the size factor: a factor
			// of 2 gives a 60 by 40 m symbol.
			int sizeFactor = UnitSize.getSizeFactor(unit.unitSize.getId());
			GroundOverlayOptions boption = new GroundOverlayOptions()
					.image(BitmapDescriptorFactory.fromBitmap(ImageControl.getUnitSymbol(unit)))
					.position(unit.getPos(), sizeFactor * 30, sizeFactor * 20).bearing(0).transparency(transparency)
					.zIndex(SHOW_ORDER.UNIT.getId());

			unit.setOverlay(map.addGroundOverlay(boption));
		}

		return unit.getPos();
	}

	public void setActivity(MainActivity act) {
		this.act = act;
	}

	/**
	 * Callback for ScenarioEditDialog. It reapplies the map type and title and redraws the
	 * scenario. It can only clear allUnitsPlaced, and only when a custom map still awaits its
	 * anchor.
	 */
	public void refresh() {
		map.setMapType(act.currentScenario.getMapType());
		act.UpdateTitle("Scenario: " + act.currentScenario.Name);
		LoadScenarioUnits();
		if (isCustomMapPlaced() == false) {
			allUnitsPlaced = false;
		}
		EnableActions();
	}

	/* Sets up the edit action buttons */
	public void setupActions() {
		Typeface.createFromAsset(act.getAssets(), "fonts/material-icon-font.ttf");

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				// Relies on consecutive button ids from btnEdit1, so the id offset is the action
				// index: btnEdit1 + 3 gives 3, the Move action.
				int buttonNo = v.getId() - R.id.btnEdit1;
				EditButtonPressed(buttonNo);
			}
		};

		// Configure Action buttons all at once
		for (int i = 0; i < ImageControl.EditIDs.length; i++) {
			ImageButton btn = (ImageButton) currentView.findViewById(R.id.btnEdit1 + i);
			btn.setImageBitmap(ImageControl.edit_bitmaps[i]);
			btn.setOnClickListener(listener);
		}
		// Layout buttons beyond the defined actions, up to index 19, are hidden; ids with no view
		// are skipped.
		for (int i = ImageControl.EditIDs.length; i < 20; i++) {
			ImageButton btn = (ImageButton) currentView.findViewById(R.id.btnEdit1 + i);
			if (btn != null) {
				btn.setVisibility(View.GONE);
			}
		}

		// Shows the button strip and hides the progress bar.
		this.setPlayMode(false);
	}

	/**
	 * Recomputes every button's image and enabled state. Place is enabled only while something is
	 * unplaced. Move needs everything placed plus a selected unit or VL, or a custom map. Actions
	 * 0, 1 and 4 to 9 need everything placed. Disabled buttons show the edit_bitmaps_g image.
	 */
	public void EnableActions() {
		Bitmap bm = null;
		for (int i = 0; i < ImageControl.EditIDs.length; i++) {
			boolean enable = true;
			/*
			 * 0-Scenario Settings, 1-SaveAs, 2-Place, 3-Move, 4-Open, 5-Terrain, 6-Show Command Units,
			 * 7-Show Terrain, 8-Map, 9-Measure
			 */
			switch (i) {
			case 0: //Scenario Settings
			case 1: //Save As
			case 4: //Open
			case 5: //Add Terrain
			case 6: //Command Level
			case 7: //Show Terrain
			case 8: //Map Type
			case 9: //Measure
				if (allUnitsPlaced) {
					bm = ImageControl.edit_bitmaps[i];
				} else {
					bm = ImageControl.edit_bitmaps_g[i];
					enable = false;
				}
				break;

			case 2: //Place
				if (allUnitsPlaced) {
					bm = ImageControl.edit_bitmaps_g[i];
					enable = false;
				} else {
					bm = ImageControl.edit_bitmaps[i];
				}
				break;

			case 3: //Move
				// Example: with everything placed and nothing selected, Move stays enabled only
				// when mapType is 0, so the custom map can be re-centred.
				if (allUnitsPlaced && (selectedUnit != null || selectedVL != null || act.currentScenario.mapType == 0)) {
					bm = ImageControl.edit_bitmaps[i];
				} else {
					bm = ImageControl.edit_bitmaps_g[i];
					enable = false;
				}
				break;
			}
			ImageButton btn = (ImageButton) currentView.findViewById(R.id.btnEdit1 + i);
			btn.setImageBitmap(bm);
			btn.setEnabled(enable);
		}
	}

	/**
	 * Searches depth-first, in child order, for the first non-command descendant without a
	 * position. Command units are searched through but never returned, and null means the subtree
	 * is fully placed.
	 */
	private Unit getNextUnplacedUnit(Unit unit) {
		Unit retVal = null;

		for (Unit u : unit.childUnits) {
			if (!u.isCommandUnit() && u.getPos() == null) {
				retVal = u;
				break;
			}
			retVal = getNextUnplacedUnit(u);
			if (retVal != null) {
				break;
			}
		}
		return retVal;
	}

	/**
	 * Checks force 0 before force 1, each top-level unit before its subtree. The result is stored
	 * in selectedUnit as well as returned; null means every non-command unit has a position.
	 */
	private Unit findNextUnplacedUnit() {
		selectedUnit = null;

		for (Unit unit : act.currentScenario.force[0].unitList) {
			if (!unit.isCommandUnit() && unit.getPos() == null) {
				selectedUnit = unit;
				break;
			}
			selectedUnit = getNextUnplacedUnit(unit);
			if (selectedUnit != null) {
				break;
			}
		}
		if (selectedUnit == null) {
			for (Unit unit : act.currentScenario.force[1].unitList) {

				if (!unit.isCommandUnit() && unit.getPos() == null) {
					selectedUnit = unit;
					break;
				}
				selectedUnit = getNextUnplacedUnit(unit);
				if (selectedUnit != null) {
					break;
				}
			}
		}
		return selectedUnit;
	}

	/* Applies the command level visibility to all child command units */
	private Unit recurseCommandUnitVisibility(Unit unit) {
		Unit retVal = null;

		for (Unit u : unit.childUnits) {
			if (u.isCommandUnit()) {
				if (u.getOverlay() != null) {
					u.getOverlay().setVisible(showCommandLevel);
				}
				recurseCommandUnitVisibility(u);
			}
		}

		return retVal;
	}

	/**
	 * Shows or hides each command unit's overlay in both forces according to showCommandLevel,
	 * skipping units with no overlay yet. It is re-run after placements because overlays newly
	 * added by RepostionCommandUnits start visible.
	 */
	private void CommandUnitVisibility() {
		for (Unit unit : act.currentScenario.force[0].unitList) {
			if (unit.isCommandUnit()) {
				if (unit.getOverlay() != null) {
					unit.getOverlay().setVisible(showCommandLevel);
				}
				recurseCommandUnitVisibility(unit);
			}
		}
		for (Unit unit : act.currentScenario.force[1].unitList) {
			if (unit.isCommandUnit()) {
				if (unit.getOverlay() != null) {
					unit.getOverlay().setVisible(showCommandLevel);
				}
				recurseCommandUnitVisibility(unit);
			}
		}
	}

	/**
	 * Finds the first VL in list order with no position and stores it in selectedVL as well.
	 */
	private VictoryLocation findNextUnplacedVL() {
		selectedVL = null;

		for (VictoryLocation vl : act.currentScenario.vlList) {
			if (vl.getPos() == null) {
				selectedVL = vl;
				break;
			}
		}
		return selectedVL;
	}

	/**
	 * Maps a button index to its action. Most actions only set act.action and a status prompt; the
	 * following map click in onMapClick carries them out.
	 */
	public void EditButtonPressed(int button) {
		switch (button) {
		case 0: // Edit Scenario Settings
			if (allUnitsPlaced) {
				Method callback = null;
				try {
					callback = EditFragment.class.getMethod("refresh", new Class[] {});
				}
				catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				ScenarioEditDialog soDlg = new ScenarioEditDialog(this.act, this, callback);
				soDlg.show();
			} else {
				act.makeToast("Position un-placed Units and Victory Locations First!", 5000);
			}
			break;
			
		case 1: // Save - Save As
			// Sends cmd_OOB with the scenario to the activity, which handles it from there.
			act.SendCommandMessage(Utilities.cmd_OOB, act.currentScenario);
			break;

		case 2: // Place Unit/VL
			// When a custom map still lacks its anchor, it is placed before any unit, and the next
			// click sets the anchor.
			if (act.currentScenario.mapType == 0 && act.currentScenario.getAnchorPos() == null) {
				//Handle Custom Map
				setStatus("Touch Map to Place/Center Custom Map");
				act.action = ACTION.PlaceUnit;
			} else {
				// Each press queues one item: force 0 units first, then force 1, then victory
				// locations.
				selectedUnit = findNextUnplacedUnit();
				if (selectedUnit != null) {
					setStatus("Touch Map to Place: (" + selectedUnit.parentForce.ForceName + ") " + selectedUnit.Name);
					act.action = ACTION.PlaceUnit;
				} else {
					selectedVL = findNextUnplacedVL();
					if (selectedVL != null) {
						setStatus("Touch Map to Place VL: " + selectedVL.Name);
						act.action = ACTION.PlaceUnit;
					}else {
						/* All Units Have Now Been Placed */
						allUnitsPlaced = true;
					}
				}
			}
			break;

		case 3: // Move Unit/VL
			// Reuses PlaceUnit mode. A selected unit takes priority over a selected VL, and both
			// over the custom map.
			if (allUnitsPlaced) {
				if (selectedUnit != null) {
					setStatus("Touch Map to Move: " + selectedUnit.Name);
					act.action = ACTION.PlaceUnit;
				} else if (selectedVL != null) {
					setStatus("Touch Map to Place VL: " + selectedVL.Name);
					act.action = ACTION.PlaceUnit;
				} else if (act.currentScenario.mapType == 0 && act.currentScenario.customMapFileName.length() > 0) {
					//Handle Custom Map
					act.currentScenario.customMapAnchorPos = null;
					setStatus("Touch Map to Center the Custom Map");
					act.action = ACTION.PlaceUnit;
				}
			} else {
				act.makeToast("Position un-placed Units and Victory Locations First!", 5000);
			}
			break;

		case 4: //Open
			// Sends cmd_VL with the scenario to the activity.
			act.SendCommandMessage(Utilities.cmd_VL, act.currentScenario);
			break;

		case 5: //Add Terrain
			if (allUnitsPlaced) {
				// The same button starts and finishes a zone. The first press picks the type
				// through the context menu; the second press saves the vertices drawn since.
				if (act.action == ACTION.DrawTerrainZone) {
					/* Save the zone and return to normal edit mode */
					if (zonePoints.size() > 1) {
						act.currentScenario.getTerrainZones().add(new Terrain("zone", map, selectedTerrainType, zonePoints));
						UpdateMap();
						setStatus("New " + this.selectedTerrainType.name() + " Terrain Zone Added");
						act.makeToast("Terrain Added", 5000);
						zonePoints.clear();
						act.action = ACTION.None;
					} else {
						act.makeToast("More Vertices Needed to Make a Zone", 5000);
					}
				} else {
					/* Get terrain they want dialog */
					menu = MENU.TERRAINTYPE_MENU;
					this.act.openContextMenu(currentView);
					// Forces existing zones visible while a new one is drawn.
					showTerrain = true;
				}
			} else {
				act.makeToast("Position un-placed Units and Victory Locations First!", 5000);
			}
			break;
			
		case 6: //Hide and Show Command Level Units
			if (showCommandLevel == true) {
				setStatus("Hiding Command Level Units");
				showCommandLevel = false;
			} else {
				setStatus("Showing Command Level Units");
				showCommandLevel = true;
			}
			// Applies the toggled flag to every command unit overlay right away.
			CommandUnitVisibility();
			break;

		case 7: // Show Terrain Zones
			if (showTerrain) {
				showTerrain = false;
			} else {
				showTerrain = true;
			}
			// UpdateMap passes showTerrain to each zone and redraws the vertex markers.
			UpdateMap();
			break;
			
		case 8: // Get Map Type - Custom or Satelite, etc
			// The map-type menu opens without checking placement here, though EnableActions greys
			// this button until everything is placed.
			menu = MENU.MAPTYPE_MENU;
			this.act.openContextMenu(currentView);
			break;
			
		case 9: //Measure Distance on Map
			if (allUnitsPlaced) {
				setStatus("Touch Spots on the Map to Measure Distance");
				act.action = ACTION.Measure;
				// Clearing basePoint makes the next click the start point and the one after it the
				// end point.
				basePoint = null;
			} else {
				act.makeToast("Position un-placed Units and Victory Locations First!", 5000);
			}
			break;

		default:
			break;
		}
	}

	public void cleanUp() {
	}

	public void GameOver() {
		this.act.finish();
	}

	/**
	 * Caches the map progress bar and records the view as currentView.
	 */
	protected void initDrawView(View view) {
		wait = (ProgressBar) view.findViewById(R.id.progressMap);
		currentView = view;
	}

	public void UpdateToolLabel(String label) {
	}

	@Override
	public void onPause() {
		// Pauses the MapView before the fragment itself pauses; onResume below resumes it first as
		// well.
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// Shows an alert before passing the low-memory signal on to the fragment and the MapView.
		Utilities.Alert(act, "Low Memory");
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}

	/* Shows either the progress bar or the action buttons */
	private void setPlayMode(boolean set) {
		HorizontalScrollView scroll = (HorizontalScrollView) currentView.findViewById(R.id.horizontalScrollView1);
		ProgressBar bar = (ProgressBar) currentView.findViewById(R.id.playProgress);
		// true shows the progress bar in place of the button strip; false does the reverse.
		if (set == true) {
			bar.setVisibility(ProgressBar.VISIBLE);
			scroll.setVisibility(ProgressBar.GONE);
		} else {
			bar.setVisibility(ProgressBar.GONE);
			scroll.setVisibility(ProgressBar.VISIBLE);
		}
	}

	private void Vibrate(int milliseconds) {
		// Short haptic tick after a successful pick; it is skipped when no vibrator service is
		// returned.
		Vibrator myVib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
		if (myVib != null) {
			myVib.vibrate(milliseconds);
		}
	}

	/**
	 * Depth-first hit test. Children are tried before the unit itself, so the first hit in that
	 * order wins, and command units are never returned. The touch distance depends on unit size
	 * and is compared with Utilities.GetDistance, whose result Measure mode shows in km.
	 */
	private Unit FindUnit(Unit unit, LatLng pos) {
		Unit newUnit = null;
		for (Unit u : unit.childUnits) {
			newUnit = FindUnit(u, pos);
			if (newUnit != null) {
				break;
			}
		}
		if (newUnit == null && !unit.isCommandUnit()) {
			double distance = Utilities.GetDistance(unit.getPos(), pos);

			if (distance <= UnitSize.getTouchDistance(unit.unitSize.getId())) {
				newUnit = unit;
			}
		}
		return newUnit;
	}

	/**
	 * Follows parentUnit links to the root. It returns the unit itself when it has no parent, so
	 * the result is never null.
	 */
	private Unit findTopUnit(Unit unit) {
		Unit retVal = unit;

		if (unit.parentUnit != null) {
			retVal = findTopUnit(unit.parentUnit);
		}

		return retVal;
	}

	private void HighlightUnit(Unit unit) {
		if (unit != null) {
			unitHighlight.setCenter(unit.getPos());
			// The touch distance is in km and the circle radius in metres, hence the factor of
			// 1000: 0.5 km gives a 500 m circle. A null unit leaves the highlight where it was.
			unitHighlight.setRadius(UnitSize.getTouchDistance(unit.unitSize.getId()) * 1000.0d);
		}
	}

	private void HighlightVL(VictoryLocation vl) {
		if (vl != null) {
			unitHighlight.setCenter(vl.getPos());
			// Uses the VL's size with the same km-to-metre scaling as units.
			unitHighlight.setRadius(UnitSize.getTouchDistance(vl.size.getId()) * 1000.0d);
		}
	}

	/**
	 * Carries out a click according to act.action. None selects a unit, VL or terrain zone;
	 * DrawTerrainZone adds a vertex; PlaceUnit places the custom map, the selected unit or the
	 * selected VL; Measure sets the start point or shows a distance. Marker clicks are routed here
	 * too.
	 */
	@Override
	public void onMapClick(LatLng pos) {
		boolean found = false;

		/* Ignore clicks while a previous click is still being handled */
		if (!working) {
			working = true;

			switch (act.action) {
			case None:
				if (allUnitsPlaced) {
					// A new selection click drops any zone points shown before and the zone
					// selection.
					zonePoints.clear();
					this.selectedTerrain = -1;
					Unit unit = null;
					VictoryLocation vLoc = null;

					// Units are searched before VLs, force 0 before force 1. A unit hit ends the
					// click, because the break leaves the switch.
					for (Unit u : act.currentScenario.force[0].unitList) {
						unit = FindUnit(u, pos);
						if (unit != null) {
							break;
						}
					}
					if (unit == null) {
						for (Unit u : act.currentScenario.force[1].unitList) {
							unit = FindUnit(u, pos);
							if (unit != null) {
								break;
							}
						}
					}
					if (unit != null) {
						selectedUnit = unit;
						HighlightUnit(selectedUnit);
						setUnitStatus();
						Vibrate(25);
						break;
					}

					// Unlike units, every VL is checked, and the last one in range wins.
					for (VictoryLocation vl : act.currentScenario.vlList) {
						double distance = Utilities.GetDistance(vl.getPos(), pos);
						if (distance <= UnitSize.getTouchDistance(vl.size.getId())) {
							vLoc = vl;
						}
					}

					if (vLoc != null) {
						selectedVL = vLoc;
						HighlightVL(selectedVL);
						// Picking a VL clears the unit selection, but picking a unit leaves
						// selectedVL as it was; Move prefers the unit.
						selectedUnit = null;
						setStatus("Victory Location: " + selectedVL.Name);
						Vibrate(25);
						break;
					}

					// Zones are selectable only while shown. The first zone containing the point
					// is copied into zonePoints for display, and its index is kept for deletion by
					// long press.
					if (found == false && showTerrain) {
						//Look for an existing Terrain Area
						int ii = 0;
						for (Terrain t : act.currentScenario.getTerrainZones()) {
							if (t.ContainsPoint(pos, act.currentScenario.zoomLevel)) {
								for (SerializableLatLng ll : t.points) {
									zonePoints.add(ll.getLatLng());
								}
								setStatus("Terrain Zone: " + t.type.name());
								Vibrate(25);
								UpdateMap();
								selectedTerrain = ii;
								break;
							}
							ii++;
						}
					}
					// With no zone hit, this clears the old vertex markers, since zonePoints was
					// emptied above.
					UpdateMap();

				} else {
					act.makeToast("Position un-placed Units and Victory Locations First!", 5000);
				}
				break;

			case DrawTerrainZone:
				// Each click adds one vertex and redraws every marker.
				zonePoints.add(pos);
				UpdateMap();
				break;

			case PlaceUnit:

				// An unanchored custom map takes the click before any unit or VL.
				if (!isCustomMapPlaced()) {
					act.currentScenario.setAnchorPos(pos);
					act.currentScenario.CreateOverlay(map, true);
				} else if (selectedUnit != null) {

					selectedUnit.setPos(pos);
					// Both the current and the base position are set to the clicked point.
					selectedUnit.setBasePos(pos);
					selectedUnit.CreateOverlay(map, true);
					// Command positions are re-averaged from the root of the placed unit's tree.
					Unit parent = findTopUnit(selectedUnit);
					if (parent != null) {
						//Update Command Location
						RepostionCommandUnits(parent);
					}
					HighlightUnit(selectedUnit);
					UpdateMap();
				} else if (selectedVL != null) {
					selectedVL.setPos(pos);
					selectedVL.CreateOverlay(map, act, true);
					HighlightVL(selectedVL);
				}
				// This check also overwrites selectedUnit with the next unplaced unit or null,
				// and, when no unit remains, selectedVL as well. After a move with everything
				// placed, nothing stays selected.
				if (findNextUnplacedUnit() != null || findNextUnplacedVL() != null || isCustomMapPlaced() == false) {
					allUnitsPlaced = false;
					setStatus("There are More Units/VL's to Position");
				} else {
					allUnitsPlaced = true;
					setStatus("No More Units or VL's to Position");
				}
				CommandUnitVisibility();
				// Each placement handles a single click; Place or Move must be pressed again for
				// the next one.
				act.action = ACTION.None;
				break;

			case Measure:
				if (this.basePoint == null) {
					this.basePoint = pos;
					setStatus("Base Point Set.. Touch Spot to Measure Distance");
				} else {
					DecimalFormat fmt = new DecimalFormat(".0");
					double distance = Utilities.GetDistance(basePoint, pos);
					// Example: points 2.34 km apart show "Distance: 2.3km". The mode then returns
					// to None, and a new Measure press clears the start point.
					setStatus("Distance: " + fmt.format(distance) + "km");
					act.action = ACTION.None;
				}
				break;

			default:
				break;
			}
			// Cleared after handling so the next click is accepted. EnableActions then reflects
			// any change in selection or placement.
			working = false;
			EnableActions();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the menu named by the menu field. Every item uses that menu's id as group and its
		// 1-based position as item id, which onContextItemSelected maps back.
		super.onCreateContextMenu(menu, v, menuInfo);

		switch (this.menu) {
		case MAPTYPE_MENU:
			menu.setHeaderTitle("Choose Map Type");
			menu.setHeaderIcon(R.drawable.flag01);
			menu.add(this.menu.getId(), 1, 1, "Normal");
			menu.add(this.menu.getId(), 2, 2, "Satellite");
			menu.add(this.menu.getId(), 3, 3, "Hybrid");
			menu.add(this.menu.getId(), 4, 4, "Terrain");
			menu.add(this.menu.getId(), 5, 5, "Custom");
			break;

		case TOPLEVELUNITSIZE_MENU:
			menu.setHeaderTitle("Choose Operations Level");
			menu.setHeaderIcon(R.drawable.flag01);
			menu.add(this.menu.getId(), 1, 1, "Army");
			menu.add(this.menu.getId(), 2, 2, "Corps");
			menu.add(this.menu.getId(), 3, 3, "Division");
			menu.add(this.menu.getId(), 4, 4, "Brigade");
			menu.add(this.menu.getId(), 5, 5, "Regiment");
			menu.add(this.menu.getId(), 6, 6, "Battalion");
			menu.add(this.menu.getId(), 7, 7, "Company");
			menu.add(this.menu.getId(), 8, 8, "Platoon");
			menu.add(this.menu.getId(), 9, 9, "Section");
			menu.add(this.menu.getId(), 10, 10, "Squad");
			break;

		case TERRAINTYPE_MENU:
			menu.setHeaderTitle("Choose Terrain");
			menu.setHeaderIcon(R.drawable.exclzone_add);
			menu.add(this.menu.getId(), 1, 1, "Open Ground");
			menu.add(this.menu.getId(), 2, 2, "Forest");
			menu.add(this.menu.getId(), 3, 3, "Water");
			menu.add(this.menu.getId(), 4, 4, "Bridge");
			menu.add(this.menu.getId(), 5, 5, "Impassable");
			menu.add(this.menu.getId(), 6, 6, "Elevated Ground");
			menu.add(this.menu.getId(), 7, 7, "Road");
			menu.add(this.menu.getId(), 8, 8, "Urban");
			menu.add(this.menu.getId(), 9, 9, "River");
			menu.add(this.menu.getId(), 10, 10, "Fortress");
			break;

		case CUSTOMMAP_MENU:
			menu.setHeaderTitle("Choose Custom Map Image File");
			menu.setHeaderIcon(R.drawable.flag01);
			// Lists the files in WCS/MapImages on external storage, with item k+1 for fileList[k].
			// When list() returns null, as for a missing folder, only the header is shown.
			File folder = new File(Environment.getExternalStorageDirectory() + "/WCS/MapImages");
			if (folder != null) {
				String[] fileList = folder.list();
				if (fileList != null) {
					String fileName;
					int size = fileList.length;
					for (int k = 0; k < size; k++) {
						fileName = fileList[k];
						menu.add(this.menu.getId(), k + 1, k + 1, fileName);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Dispatches on the menu field, not on the item's group, so menu must still hold the value
	 * used to build the open menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		/* Handle the choice made in the active context menu */
		float visibility = 2.0f;

		switch (menu) {
		case MAPTYPE_MENU:
			switch (item.getItemId())
			{
			case 1:
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				act.currentScenario.mapType = GoogleMap.MAP_TYPE_NORMAL;
				act.currentScenario.customMapFileName = "";
				act.currentScenario.customMapWidth = 0;
				act.currentScenario.customMapAnchorPos = null;
				act.currentScenario.RemoveOverlays();
				break;

			case 2:
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				act.currentScenario.mapType = GoogleMap.MAP_TYPE_SATELLITE;
				act.currentScenario.customMapFileName = "";
				act.currentScenario.customMapWidth = 0;
				act.currentScenario.customMapAnchorPos = null;
				act.currentScenario.RemoveOverlays();
				break;

			case 3:
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				act.currentScenario.mapType = GoogleMap.MAP_TYPE_HYBRID;
				act.currentScenario.customMapFileName = "";
				act.currentScenario.customMapWidth = 0;
				act.currentScenario.customMapAnchorPos = null;
				act.currentScenario.RemoveOverlays();
				break;

			case 4:
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				act.currentScenario.mapType = GoogleMap.MAP_TYPE_TERRAIN;
				act.currentScenario.customMapFileName = "";
				act.currentScenario.customMapWidth = 0;
				act.currentScenario.customMapAnchorPos = null;
				act.currentScenario.RemoveOverlays();
				break;

			case 5:
				// Custom shows satellite imagery underneath, while mapType 0 marks the scenario as
				// custom. Clearing allUnitsPlaced leaves only Place enabled until the image is
				// anchored, and the file menu opens 100 ms later through the handler.
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				act.currentScenario.mapType = 0;
				act.currentScenario.customMapFileName = "";
				act.currentScenario.customMapWidth = 0;
				act.currentScenario.customMapAnchorPos = null;
				act.currentScenario.RemoveOverlays();
				allUnitsPlaced = false;
				EnableActions();
				SendCommandMessage(Utilities.cmd_SELECTCUSTOMMAP, act);
				break;
			}
			break;

		case TOPLEVELUNITSIZE_MENU:
			switch (item.getItemId()) {

			case 1:
				act.currentScenario.topLevelUnitSize = UnitSize.ARMY.getId();
				// The visibility range shrinks with the chosen level, from 100 for Army down to 1
				// for Squad, and is stored after the switch.
				visibility = 100.0f;
				break;

			case 2:
				act.currentScenario.topLevelUnitSize = UnitSize.CORPS.getId();
				visibility = 70.0f;
				break;

			case 3:
				act.currentScenario.topLevelUnitSize = UnitSize.DIVISION.getId();
				visibility = 50.0f;
				break;

			case 4:
				act.currentScenario.topLevelUnitSize = UnitSize.BRIGADE.getId();
				visibility = 40.0f;
				break;

			case 5:
				act.currentScenario.topLevelUnitSize = UnitSize.REGIMENT.getId();
				visibility = 30.0f;
				break;

			case 6:
				act.currentScenario.topLevelUnitSize = UnitSize.BATTALION.getId();
				visibility = 20.0f;
				break;

			case 7:
				act.currentScenario.topLevelUnitSize = UnitSize.COMPANY.getId();
				visibility = 10.0f;
				break;

			case 8:
				act.currentScenario.topLevelUnitSize = UnitSize.PLATOON.getId();
				visibility = 5.0f;
				break;

			case 9:
				act.currentScenario.topLevelUnitSize = UnitSize.SECTION.getId();
				visibility = 2.5f;
				break;

			case 10:
				act.currentScenario.topLevelUnitSize = UnitSize.SQUAD.getId();
				visibility = 1.0f;
				break;
			}
			act.currentScenario.visibilty_range = visibility;
			break;

		case TERRAINTYPE_MENU:
			switch (item.getItemId())
			{
			case 1:
				selectedTerrainType = TerrainType.OpenGround;
				break;
				
			case 2:
				selectedTerrainType = TerrainType.Forest;
				break;

			case 3:
				selectedTerrainType = TerrainType.Water;
				break;
				
			case 4:
				selectedTerrainType = TerrainType.Bridge;
				break;
				
			case 5:
				selectedTerrainType = TerrainType.Impassable;
				break;
				
			case 6:
				selectedTerrainType = TerrainType.ElevatedGround;
				break;
				
			case 7:
				selectedTerrainType = TerrainType.Road;
				break;
				
			case 8:
				selectedTerrainType = TerrainType.Urban;
				break;
				
			case 9:
				selectedTerrainType = TerrainType.River;
				break;
				
			case 10:
				selectedTerrainType = TerrainType.Fortress;
				break;
			}
			// Any terrain choice enters drawing mode; clicks add vertices until the terrain button
			// is pressed again.
			act.action = ACTION.DrawTerrainZone;
			setStatus("Touch Map to Draw Terrain Zone: - Press Terrain Zone button again to Create");
			break;

		case CUSTOMMAP_MENU:
			File folder = new File(Environment.getExternalStorageDirectory() + "/WCS/MapImages");
			if (folder != null) {
				String[] fileList = folder.list();
				if (fileList != null) {
					// Lists the folder again and indexes it by item id minus one, matching how
					// onCreateContextMenu numbered the files: item 1 is fileList[0].
					act.currentScenario.customMapFileName = fileList[item.getItemId() - 1];
					SendCommandMessage(Utilities.cmd_SETCUSTOMMAPWIDTH, act);
				}
			}
			break;
		}
		return false;
	}

	@Override
	public void onMapLongClick(LatLng pos) {

		// A zone picked by a prior click is deleted here; with no zone picked, a long press offers
		// to delete the whole scenario instead.
		if (this.selectedTerrain >= 0) {
			final QuestionDialog d = new QuestionDialog(act, "Terrain Zone", "Delete Selected Zone ?", "Yes", "No", false);
			OnClickListener listen = new OnClickListener() {
				@Override
				public void onClick(View view) {
					d.dismiss();
					if (((Button) view).getId() == R.id.btnPositive) {
						// The overlay is removed before the list entry, while the index still
						// points at the same zone.
						act.currentScenario.getTerrainZones().get(selectedTerrain).deleteOverlay();
						act.currentScenario.getTerrainZones().remove(selectedTerrain);
						selectedTerrain = -1;
					}
					// Either answer clears the zone's points and redraws. After No,
					// selectedTerrain is kept, so another long press asks again.
					zonePoints.clear();
					UpdateMap();
				}
			};
			d.setListener(listen);
			d.show();

		} else {

			final QuestionDialog dd = new QuestionDialog(act, act.currentScenario.Name, "Delete Current Scenario ?", "Yes", "No",
					false);
			OnClickListener listen = new OnClickListener() {
				@Override
				public void onClick(View view) {
					dd.dismiss();
					if (((Button) view).getId() == R.id.btnPositive) {
						// Deletion itself is left to the activity, which receives the scenario
						// with cmd_DELETESCENARIO.
						act.SendCommandMessage(Utilities.cmd_DELETESCENARIO, act.currentScenario);
					}
				}
			};
			dd.setListener(listen);
			dd.show();
		}
	}

	/**
	 * Draws one vertex marker scaled to the visible region: 30 m per km of the screen diagonal.
	 * Example: a 4 km diagonal gives 120 m squares, which keeps markers at a similar on-screen
	 * size across zoom levels.
	 */
	public void CreatePoint(LatLng pos) {
		LatLngBounds myBounds = map.getProjection().getVisibleRegion().latLngBounds;
		LatLng ne = myBounds.northeast;
		LatLng sw = myBounds.southwest;
		double distance = Utilities.GetDistance(sw, ne);
		int size = (int) (distance * 30);

		Graphic point = new Graphic(act, Graphic.TYPE.POINT, pos, size, size);

		GroundOverlayOptions boption = new GroundOverlayOptions().image(ImageControl.point).position(pos, size, size)
				.transparency((float) .05).zIndex(SHOW_ORDER.POINT.getId());

		point.setOverlayOptions(boption);

		point.createOverlay(map);

		// Tracked so the next UpdateMap can delete it.
		graphicList.add(point);

	}

	/**
	 * Called after any change to zonePoints or showTerrain. It rebuilds the vertex markers from
	 * scratch and reapplies zone visibility.
	 */
	private void UpdateMap() {
		for (Graphic g : graphicList) {
			g.deleteOverlay();
		}
		graphicList.clear();
		for (Terrain t : act.currentScenario.getTerrainZones()) {
			t.showZone(showTerrain);
		}
		if (zonePoints.size() > 0) {
			for (LatLng ll : zonePoints) {
				CreatePoint(ll);
			}
		}
	}

	private void SendCommandMessage(int command, Object obj) {
		final Message msg = new Message();
		msg.obj = obj;
		msg.what = command;
		// Posts to this fragment's own handler after 100 ms, unlike act.SendCommandMessage, which
		// goes to the activity. The follow-up dialog or menu then opens from a later message
		// rather than inside the current menu callback.
		mResponseHandler.sendMessageDelayed(msg, 100);
	}
}
