/*
 * Holds a wargame scenario definition: two forces, victory locations, terrain zones, map settings,
 * victory thresholds and turn counters. It is Java-serializable, but its LatLng values live in
 * SerializableLatLng wrappers and child objects, so Deserialize must run after reading before any
 * positions are used. The map overlay is transient and is rebuilt through CreateOverlay. Query
 * methods total up victory control, look up terrain at a point, build camera bounds, find the
 * smallest unit firepower and set the hours per turn. switchSides swaps the roles of the two
 * forces.
 */
package ralravan.wargameconstructor2.data;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ralravan.wargameconstructor2.ImageControl;
import ralravan.wargameconstructor2.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Serializable
public class Scenario implements Serializable {

    /**
     * Changing this value makes previously serialized scenarios unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The ordinal is passed as the third Force constructor argument, so Human is 0 and Computer is
     * 1.
     */
    public enum CONTROLLER    {
        Human,
        Computer
    }

    public String Name, Description;
    /**
     * Always two entries: index 0 is returned by FriendlyForce and index 1 by EnemyForce, and
     * switchSides exchanges them.
     */
    public Force[] force;
    public List<VictoryLocation> vlList;
    public List<Terrain> terrainList;

    public String[] forceID;
    public SerializableLatLng baseCentroid;
    public int zoomLevel;

    /**
     * 0 means a custom image map: getMapType shows it as satellite, and GetScenarioBounds measures
     * from the custom image.
     */
    public int mapType;
    public float visibilty_range;
    public int victoryPointsNeededSide1;
    public int victoryPointsNeededSide2;
    public int defWinner;
    public int supply;
    public int maxTurns;
    public int currentTurn;
    /**
     * Converted with TerrainType.fromInt and used as the default in GetTerrainType where no
     * terrain zone matches.
     */
    public int baseTerrain;
    public int allowSplits;                     // Allow the splitting of units
    public String descriptionDocument;          // Name of a document to display containing details
    public int side;                            // Which side the phone user is playing
    /**
     * Stays 0 until setSmallestUnitFP runs.
     */
    private float smallestUnitFP;
    // custom map
    public int topLevelUnitSize;
    public String customMapFileName;
    public SerializableLatLng customMapAnchorPos;
    /**
     * CreateOverlay multiplies this by 1000 to get the overlay width in metres, so 10 gives a
     * 10000 m wide image.
     */
    public int customMapWidth;
    public boolean hasSwitched;                 // Have the sides been switched in this scenario
    public String ID;                           // ID of the scenario within the database

    /**
     * Builds an editable default: a human force at index 0 and a computer-controlled force at
     * index 1, 100 victory points needed per side, 25 turns, currentTurn -1 and a hybrid map
     * centred on a fixed point.
     */
    public Scenario()    {
        this.Name = "Test Scenario";
        this.Description = "<enter description of the scenario here>";
        this.force = new Force[2];
        this.forceID = new String[2];
        this.visibilty_range = 2;
        this.maxTurns = 25;
        this.victoryPointsNeededSide1 = 100;
        this.victoryPointsNeededSide2 = 100;
        this.currentTurn = -1;
        this.defWinner = 1;
        this.supply = 0;
        this.allowSplits = 1;
        this.descriptionDocument = "Scenarios.html";
        this.side = 0;
        this.smallestUnitFP = 0;

        this.force[0] = new Force("US", 0, 0);
        this.force[1] = new Force("China", 19, CONTROLLER.Computer.ordinal());

        this.vlList = new ArrayList<>();
        this.terrainList = new ArrayList<>();
        this.topLevelUnitSize = -1;
        this.customMapFileName = "";

        baseCentroid = new SerializableLatLng(new LatLng(48.4285, -122.3995));
        zoomLevel = 8;
        // Default is a hybrid map (no custom map)
        this.mapType = GoogleMap.MAP_TYPE_HYBRID;   // 4

        // Create non-serializable list variables
        vlList = new ArrayList<>();
        terrainList = new ArrayList<>();

        this.hasSwitched = false;

        // A new random UUID for every new instance; setID can replace it.
        this.ID = UUID.randomUUID().toString();     // Generate a random ID for this template
    }

    /**
     * Any other value is returned unchanged.
     */
    public int getMapType() {   // map type - a value of 0 falls back to a satellite map
        int retVal = this.mapType;
        if(retVal == 0) {
            retVal = GoogleMap.MAP_TYPE_SATELLITE;
        }
        return retVal;
    }

    public String getName() {   // Return the name of the scenario
        return this.Name;
    }

    // Create the map overlay
    protected transient GroundOverlay overlay = null;
    /**
     * Adds the custom map image as a ground overlay anchored at customMapAnchorPos, replacing the
     * old overlay when removeExisting is true. Nothing is added when there is no anchor, or when
     * an overlay already exists and removeExisting is false. Either way the method returns the
     * anchor position, which may be null.
     */
    public LatLng CreateOverlay(GoogleMap map, boolean removeExisting)   {
        // get rid of any previously created overlays
        Bitmap bm = ImageControl.getCustomMapImage(this.customMapFileName);
        if((overlay == null || removeExisting) && this.getAnchorPos() != null) {
            this.RemoveOverlays();  // make sure no leftover Overlays still exist
            // Float division keeps the image aspect ratio; e.g. an 800x600 bitmap gives 0.75, so a
            // width of 10 makes the overlay 10000 m wide and 7500 m tall.
            float ratio = bm.getHeight() / (float) bm.getWidth();
            GroundOverlayOptions boption = new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromBitmap(bm))
                    .position(this.getAnchorPos(), (float) this.customMapWidth * 1000,
                            (int)((float)this.customMapWidth * 1000f * ratio)) // keep the same ratio as original
                    .visible(true)
                    .zIndex(Utilities.SHOW_ORDER.MAP.getId());

            // Keeping the overlay lets RemoveOverlays and later calls detect and remove it.
            this.setOverlay(map.addGroundOverlay(boption));  // store the overlay for later processing
        }
        return this.getAnchorPos();
    }

    public void setOverlay(GroundOverlay overlay)   {
        this.overlay = overlay;
    }

    /**
     * Safe to call repeatedly: it removes the overlay from the map if one is stored, then always
     * clears the reference.
     */
    public void RemoveOverlays()    {
        if(this.overlay != null) {
            this.overlay.remove();  // remove any overlay from the map
        }

        // clear out current overlays
        this.overlay = null;
    }

    public void setAnchorPos(LatLng pos)    {
        this.customMapAnchorPos = new SerializableLatLng(pos);
    }

    /**
     * Returns null when no anchor was ever set. After deserialization it also depends on
     * Deserialize having rebuilt the wrapped LatLng.
     */
    public LatLng getAnchorPos()   {
        LatLng retVal = null;
        if(customMapAnchorPos != null) {
            retVal = this.customMapAnchorPos.getLatLng();
        }
        return retVal;
    }

    /**
     * Must run after Java deserialization: it rebuilds the transient LatLng values in the
     * centroid, the anchor (if any), both forces, every victory location and every terrain zone.
     * baseCentroid and both force entries must be non-null here.
     */
    public void Deserialize()   {
        this.baseCentroid.UpdateSerializable();
        if(customMapAnchorPos != null) {
            this.customMapAnchorPos.UpdateSerializable();
        }
        this.force[0].Deserialize();
        this.force[1].Deserialize();
        // Create lat/lon for all the vlList after Deserialization
        for(VictoryLocation vl : this.vlList)   {
            vl.Deserialize();
        }
        for(Terrain t : this.terrainList)   {
            t.Deserialize();
        }
    }

    public void setID(String v) {
        this.ID = v;
    }

    public String getID()    {
        return this.ID;
    }

    public void setName(String v)   {
        this.Name = v;
    }

    /**
     * force is a side index (0 or 1). Locations with controlledBy -1 belong to neither side and
     * are never counted.
     */
    public int getOwnedVLs(int force)   {
        int retVal = 0;
        for(VictoryLocation vl : this.vlList)   {
            if(vl.controlledBy == force) retVal += 1;
        }
        return retVal;
    }

    /**
     * Sums the value of each location held by the given side, e.g. locations worth 10 and 25 held
     * by side 1 give 35.
     */
    public int getOwnedVictoryPoints(int force)    {
        int retVal = 0;
        for(VictoryLocation vl : this.vlList)   {
            if(vl.controlledBy == force) retVal += vl.value;
        }
        return retVal;
    }

    public boolean isComplete() {
        return false;
    }

    public Force FriendlyForce() {
        return this.force[0];     // Return the friendly side of the scenario
    }

    public Force EnemyForce() {
        return this.force[1];     // Return the enemy side of the scenario
    }

    /**
     * Passes the same map and visibility flag to each terrain zone in list order.
     */
    public void InitTerrainZones(GoogleMap map, boolean visible)    {
        for(Terrain zone : this.terrainList)    {
            // Initialize
            zone.Init(map, visible);
        }
    }

    public List<Terrain> getTerrainZones() {
        return this.terrainList;
    }

    /**
     * Walks the whole subtree below unit, so every nested child points at the given Force.
     */
    private void resetUnits(Unit unit, Force parent)  {
        unit.parentForce = parent;
        for (Unit u : unit.childUnits) {
            resetUnits(u, parent);
        }
    }

    /**
     * Swaps the two forces, then re-points every unit in both trees at the Force now in its slot.
     * It also flips defWinner (0 becomes 1, and any other value becomes 0), swaps the victory
     * point thresholds, moves each owned victory location to the other side and toggles
     * hasSwitched. Calling it twice restores the original assignment.
     */
    public void switchSides()   {
        Force force0 = this.force[0].clone();
        Force force1 = this.force[1].clone();
        this.force[0] = force1;
        this.force[1] = force0;

        // FIX Parents
        for(Unit u : this.force[0].unitList) {
            resetUnits(u, this.force[0]);
        }
        for(Unit u : this.force[1].unitList) {
            resetUnits(u, this.force[1]);
        }

        if (this.defWinner == 0) {
            this.defWinner = 1;
        } else {
            this.defWinner = 0;
        }

        int tempVP = this.victoryPointsNeededSide1;
        this.victoryPointsNeededSide1 = this.victoryPointsNeededSide2;
        this.victoryPointsNeededSide2 = tempVP;

        // Switch any owned objectives
        for(VictoryLocation vl : vlList)    {
            // Unowned locations (-1) keep their value; 0 and 1 trade places.
            if(vl.controlledBy != -1) {
                if (vl.controlledBy == 0) {
                    vl.controlledBy = 1;
                } else {
                    vl.controlledBy = 0;
                }
            }
        }
        if(this.hasSwitched) {
            this.hasSwitched = false;
        } else {
            this.hasSwitched = true;
        }
    }

    /**
     * Starts from the base terrain. Each terrain zone containing the point overrides the result,
     * so later zones in the list win. The search stops at the first road or bridge that matches,
     * so roads and bridges beat any zone after them.
     */
    public Utilities.TerrainType GetTerrainType(LatLng ll, double tolerance)  {
        Utilities.TerrainType retVal = Utilities.TerrainType.fromInt(this.baseTerrain);
        for(Terrain t : this.terrainList)   {
            // make the tolerance a little larger for rivers and bridges
            double tol = tolerance;
            if(t.type == Utilities.TerrainType.River ||
                    t.type == Utilities.TerrainType.Bridge) {
                // Rivers and bridges get a wider match; e.g. a tolerance of 10 becomes 17.5.
                tol = tolerance * 1.75;
            }
            if(t.ContainsPoint(ll, tol))   {
                retVal = t.type;
                if(retVal == Utilities.TerrainType.Bridge ||
                   retVal == Utilities.TerrainType.Road)  {
                    break;  // if under a road, stop processing the terrain
                }
            }
        }
        return retVal;
    }

    // Recursively add the unit positions to the bounds builder
    private void AddUnitToBuilder(Unit unit, LatLngBounds.Builder bounds)     {
        if (unit.isCommandUnit()) {
            for (Unit u : unit.childUnits) {
                if (!u.isCommandUnit()) {
                    AddUnitToBuilder(u, bounds);
                } else {
                    AddUnitToBuilder(u, bounds);
                }
            }
        } else {
            bounds.include(unit.getPos());
        }
    }

    /**
     * For a custom map (mapType 0), the bounds cover the image around the anchor plus every unit
     * and victory location, with no margin. Otherwise they cover the units and victory locations,
     * widened by 20% of their span on every side. LatLngBounds.Builder needs at least one included
     * point to build.
     */
    public LatLngBounds GetScenarioBounds() {
        // Create bounds for all elements of the scenario
        LatLngBounds retVal;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        if(this.mapType == 0) {

            Bitmap bm = ImageControl.getCustomMapImage(this.customMapFileName);
            float ratio = bm.getHeight() / (float) bm.getWidth();

            // East and west points at half the map width from the anchor; the north and south
            // points below use half the width times the image ratio.
            LatLng hz = Utilities.calculateNewPostionFromBearingDistance(this.getAnchorPos(), 90, this.customMapWidth / 2.0F);
            bounds.include(hz);
            hz = Utilities.calculateNewPostionFromBearingDistance(this.getAnchorPos(), 270, this.customMapWidth / 2.0F);
            bounds.include(hz);
            LatLng vt = Utilities.calculateNewPostionFromBearingDistance(this.getAnchorPos(), 0, this.customMapWidth / 2.0F * ratio);
            bounds.include(vt);
            vt = Utilities.calculateNewPostionFromBearingDistance(this.getAnchorPos(), 180, this.customMapWidth / 2.0F * ratio);
            bounds.include(vt);

            for (Unit u : this.force[0].unitList) {
                if (!u.isCommandUnit()) {
                    bounds.include(u.getPos());
                } else {
                    AddUnitToBuilder(u, bounds);
                }
            }
            for (Unit u : this.force[1].unitList) {
                if (!u.isCommandUnit()) {
                    bounds.include(u.getPos());
                } else {
                    AddUnitToBuilder(u, bounds);
                }
            }
            for (VictoryLocation vl : this.vlList) {
                bounds.include(vl.getPos());
            }
            retVal = bounds.build();
        } else {
            for (Unit u : this.force[0].unitList) {
                if (!u.isCommandUnit()) {
                    bounds.include(u.getPos());
                } else {
                    AddUnitToBuilder(u, bounds);
                }
            }
            for (Unit u : this.force[1].unitList) {
                if (!u.isCommandUnit()) {
                    bounds.include(u.getPos());
                } else {
                    AddUnitToBuilder(u, bounds);
                }
            }
            for (VictoryLocation vl : this.vlList) {
                bounds.include(vl.getPos());
            }

            retVal = bounds.build();
            LatLng ne = retVal.northeast;
            LatLng sw = retVal.southwest;

            // add buffers around the bounds ...
            double lt_inc = Math.abs(ne.latitude - sw.latitude) * 0.20;
            double lg_inc = Math.abs(ne.longitude - sw.longitude) * 0.20;
            ne = new LatLng(ne.latitude + lt_inc, ne.longitude + lg_inc);
            sw = new LatLng(sw.latitude - lt_inc, sw.longitude - lg_inc);
            bounds = new LatLngBounds.Builder();
            bounds.include(ne);
            bounds.include(sw);
            retVal = bounds.build();
        }
        return retVal;
    }

    // Recursive - Find the smallest attack number
    public void RecurseSetSmallestUnitFP(Unit unit)    {
        for(Unit u : unit.childUnits) {
            if(u.isCommandUnit()) {
                RecurseSetSmallestUnitFP(u);
            } else {
                if(u.attackFP < this.smallestUnitFP) {
                    this.smallestUnitFP = u.attackFP;
                }
            }
        }
    }

    // Find the smallest Firepower of any attached unit
    public void setSmallestUnitFP()  {
        // The large seed lets the first real unit replace it. If neither force has a non-command
        // unit, this seed value remains.
        this.smallestUnitFP= 100000000f;
        for(Unit u : this.force[0].unitList) {
            if(u.isCommandUnit()) {
                RecurseSetSmallestUnitFP(u);
            } else {
                if(u.attackFP < this.smallestUnitFP) {
                    this.smallestUnitFP = u.attackFP;
                }
            }
        }
        for(Unit u : this.force[1].unitList) {
            if(u.isCommandUnit()) {
                RecurseSetSmallestUnitFP(u);
            } else {
                if(u.attackFP < this.smallestUnitFP) {
                    this.smallestUnitFP = u.attackFP;
                }
            }
        }
    }

    /**
     * Returns the result of the last setSmallestUnitFP call, or 0 if it has not run.
     */
    public float getSmallestOriginalUnitFP()    {
        return this.smallestUnitFP;
    }

    // Get the number of hours per turn
    public double getBaseHoursPerTurn()  {
        double hpt = 24f;

        if(this.topLevelUnitSize >= 0)   {
            Unit.UnitSize size = Unit.UnitSize.fromInt(this.topLevelUnitSize);
            switch(size) {
                case ARMY:
                case DIVISION:
                case CORPS:
                    hpt = 12f;
                    break;
                case BRIGADE:
                    hpt = 6f;
                    break;
                case REGIMENT:
                case BATTALION:
                    hpt = 3f;
                    break;
                case COMPANY:
                case PLATOON:
                    hpt = 0.5f;
                    break;
                case SQUAD:
                case SECTION:
                    hpt = 0.16;
                    break;
            }
        }
        return hpt;
    }

}
