package ralravan.wargameconstructor2.ai;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.MapFragment;
import ralravan.wargameconstructor2.Utilities;
import ralravan.wargameconstructor2.Utilities.StrategicStatus;
import ralravan.wargameconstructor2.data.GridCell;
import ralravan.wargameconstructor2.data.Orders;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.Terrain;
import ralravan.wargameconstructor2.data.Unit;
import ralravan.wargameconstructor2.data.VictoryLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * AI data object
 */
public class AI_Data
{
    // tracks the total amount of VPs both forces have
    public int totalVPHuman, totalVPAI, totalAvailableVP;

    // tracks the total current fire potential
    public float totalAttackFPAI, totalAttackFPHuman;
    public float totalDefendFPAI, totalDefendFPHuman;
    /**
     * Both ratios start at 1.0 and keep their previous value whenever the divisor FP in
     * calcStrategicSituation is zero.
     */
    public float forceAttackRatio = 1.0f; // ratio of AIattack/HUMANdefend
    public float forceDefendRatio = 1.0f; // ratio of AIdefense/HUMANattack

    // handle to activity
    private MainActivity act = null;
    private Scenario scn;


    // region map
    public HashMap<Integer, AI_Region> regionMap = new HashMap<>();
    public List<AI_Region> orderedRegionListAI = new ArrayList<AI_Region>();
    public List<AI_Region> orderedRegionListHuman = new ArrayList<AI_Region>();

    // track strategic status
    public StrategicStatus strategicStatusAI = StrategicStatus.Neutral;
    public StrategicStatus strategicStatusHuman = StrategicStatus.Neutral;

    // local copies of unit lists from last time they were checked
    public List<Unit> aiList = null;
    public List<Unit> humanList = null;

    // master VL list
    public List<VictoryLocation> vlList = new ArrayList<>();

    // side information sides are 0-based here
    private int humanSide, aiSide;
    // is a new game
    public boolean isNew = false;

    // determining factor of victory
    public boolean canWinBeingDefensive = false;


    //*** FUNCTIONS ***//

    /**
     * constructor
     */
    public AI_Data (MainActivity act, List<Unit>aiUnits, List<Unit> hUnits, boolean baseHuman)
    {
        // intialize variables
        scn = act.currentScenario;
        this.act = act;
        aiList = aiUnits;
        humanList = hUnits;

        // Sides are 0-based force indexes. baseHuman gives the human force 0, and aiSide is always
        // the other index.
        if (baseHuman) { humanSide = 0; aiSide = 1; } else { humanSide = 1; aiSide = 0; }

        // set whether or not human and AI can win being defensive
        if (act.currentScenario.defWinner == aiSide) canWinBeingDefensive = true;
        if (act.currentScenario.defWinner == humanSide) canWinBeingDefensive = true;

        // set variables
        isNew = true;

        // create regions
        CreateRegions();
    }

    /**
     * function to get the region the unit is in
     * @param unit - unit to use
     * @return returns the region
     */
    private AI_Region GetRegionId (Unit unit)
    {
        AI_Region retVal = null;
        LatLng pos = unit.getPos();

        // search for the unit in the regionMap
        for (AI_Region region : regionMap.values())
        {
            if (region.bounds.contains(pos))
            {
                retVal = region; break;
            }
        }
        return retVal;
    }

    /**
     * Creates the regions based on the size of the map
     */
    private void CreateRegions ()
    {
        // set the region limits
        LatLngBounds bounds = act.currentScenario.GetScenarioBounds();
        // Grid size depends on the combined unit count. For example, 70 units gives a 6 x 6 grid
        // (36 regions), while exactly 60 still gives 5 x 5 (25 regions).
        int unitCt = act.currentScenario.force[0].getUnitCount() + act.currentScenario.force[1].getUnitCount();

        // 5 X 5 grid, 6 X 6 for large forces
        int gridDim = 5;

        if (unitCt > 60) gridDim = 6;

        // get the deltaLat and deltaLong
        double delLat = Math.abs((bounds.northeast.latitude - bounds.southwest.latitude) / gridDim);
        double delLong = Math.abs((bounds.northeast.longitude - bounds.southwest.longitude) / gridDim);
        double startLat = bounds.southwest.latitude;
        double startLong = bounds.southwest.longitude;
        boolean isWater = false;

        // On a water or river base map every region starts as water, and land terrain at its
        // centre clears the flag. On any other base, water terrain at the centre sets it.
        if (act.currentScenario.baseTerrain == Utilities.TerrainType.Water.getId() || act.currentScenario.baseTerrain == Utilities.TerrainType.River.getId()) isWater = true;

        // go through by latitude and longitude gridDim times each
        for (int row = 0; row < gridDim; row++)
        {
            double latitude = startLat + row * delLat;
            for (int col = 0; col < gridDim; col++)
            {
                // generate a new region id
                int regionId = row * gridDim + col + 1;
                double longitude = startLong + col * delLong;
                LatLng swCorner = new LatLng(latitude, longitude);
                LatLng neCorner = new LatLng(latitude + delLat, longitude + delLong);

                LatLngBounds llBounds = new LatLngBounds(swCorner, neCorner);
                AI_Region region = new AI_Region(regionId, llBounds, humanSide == 0, gridDim);
                region.containsWater = isWater;

                // get list of terrain in region
                for (Terrain t : act.currentScenario.terrainList)
                {
                    // Water and river flags are tested only at the region's centre point, not over
                    // its whole area.
                    if (t.ContainsPoint(region.bounds.getCenter(), act.currentScenario.zoomLevel))
                    {
                        if (isWater)
                        {
                            if (!t.isWater()) region.containsWater = false;
                        } else if (t.isWater()) {
                            region.containsWater = true;
                        }

                        if (t.isRiver()) region.containsRiver = true;
                    }

                    // check for bridges and defensible terrain
                    if (t.isBridge() && region.bounds.contains(t.getCenter())) region.bridgeList.add(t);

                    // Defensible terrain is not filtered by position, so every region's list holds
                    // all defensible terrain in the scenario. Bridges, by contrast, are kept only
                    // when their centre lies inside the region.
                    if (t.isDefensible()) region.defensibleTerrainList.add(t);
                }
                // add to the main region map list
                regionMap.put(regionId, region);
            }
        }
    }


    /**
     * gets the region for a position
     * @param pos - postion to check
     * @return region containing the position, or null
     */
    public AI_Region getRegion (LatLng pos)
    {
        // This is null for a position outside every region, and callers skip null.
        AI_Region region = null;

        // search for the region with the point in it
        for (AI_Region r : regionMap.values())
        {
            // check to see if we contain the point

            if (r.Contains(pos))
            {
                region = r; break;
            }
        }
        return region;
    }

    /**
     * consolodates the unit FP values
     * @param scn -scenario to use
     */
    public void consolodateUnitFP (Scenario scn)
    {
        scn.force[0].ConsolodateUnitFP();
        scn.force[1].ConsolodateUnitFP();

        // isNew stays true only until the first FP consolidation after construction.
        isNew = false;
    }

    /**
     * checks the current units that are visible to both
     */
    public void checkForVisibleUnits()
    {
        // An AI unit is added to a region only when at least one live human unit with a known
        // position exists. Human units are added only when they are within sight.
        boolean addIt = true;

        // go through ai units and check to see if human units are visible
        for (Unit unit : aiList)
        {
            if (!unit.isDestroyed())
            {
                LatLng pos = unit.getPos();
                double f1 = Unit.UnitSize.getTouchDistance(unit.unitSize.getId());

                // loop through humans
                for (Unit fUnit : humanList)
                {
                    if (!fUnit.isDestroyed())
                    {
                        LatLng fpos = fUnit.getPos();
                        if (pos != null && fpos != null)
                        {
                            double f2 = Unit.UnitSize.getTouchDistance(fUnit.unitSize.getId());
                            float dist = (float) Utilities.GetDistance(pos, fpos);

                            // add AI unit to local region lists
                            if (addIt) AddUnitToRegion(unit, true);

                            // Sight distance is the scenario range plus both units' touch
                            // distances. For example, a range of 500 with touch distances 50 and
                            // 100 means a pair under 650 apart see each other, and both are
                            // stamped with the current turn.
                            if (dist < scn.visibilty_range + f1 + f2)
                            {
                                // set the last turn visible
                                unit.setLastTurnVisible(scn.currentTurn);
                                fUnit.setLastTurnVisible(scn.currentTurn);

                                // add to local region lists
                                AddUnitToRegion(fUnit, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * add unit to a local region list
     * @param unit - unit to add
     * @param isAI - boolean indicating the side to determine list
     * @return the region the unit is assigned to
     */
    private AI_Region AddUnitToRegion (Unit unit, boolean isAI)
    {
        AI_Region region = getRegion(unit.getPos());

        if (region != null)
        {
            if (isAI)
            {
                region.addAIUnit(unit);
            } else {
                region.addHumanUnit(unit);
            }
        }
        return region;
    }

    /**
     * adds a VL to local region lists
     * @param vl - vl to add
     */
    private void AddVLToRegion (VictoryLocation vl)
    {
        AI_Region region = getRegion(vl.getPos());
        if (region != null) region.vlList.add(vl);
    }

    /**
     * function to determine the current strategic situation of the forces
     * @param scn - scenario to use
     */
    public void calcStrategicSituation (Scenario scn, boolean isAI)
    {
        // reset values
        totalVPAI = 0; totalVPHuman = 0; totalAvailableVP = 0;
        totalAttackFPAI = 0.0f; totalAttackFPHuman = 0.0f;
        totalDefendFPAI = 0.0f; totalDefendFPHuman = 0.0f;

        // compile list of units that are involved
        for (Unit unit : aiList)
        {
            // skip if this is a command unit
            if (!unit.isCommandUnit() && !unit.isDestroyed())
            {
                double retreat = 1.0;
                // Retreating units count at half strength. For example, attackFP 10 with damage
                // 0.2 under RETREAT contributes 10 * 0.8 * 0.5 = 4.
                if (unit.orders.getType() == Orders.OrderType.RETREAT) retreat = 0.5;

                totalAttackFPAI += unit.attackFP * (1.0f - unit.damage) * retreat;
                totalDefendFPAI += unit.defenseFP * (1.0f - unit.damage) * retreat;
            }
        }

        for (Unit unit : humanList)
        {
            // skip if this is a command unit
            if (!unit.isCommandUnit() && !unit.isDestroyed() && scn.currentTurn - unit.getLastTurnVisible() < 3)
            {
                double retreat = 1.0;
                if (unit.orders.getType() == Orders.OrderType.RETREAT) retreat = 0.5;

                totalAttackFPHuman += unit.attackFP * (1.0f - unit.damage) * retreat;
                totalDefendFPHuman += unit.defenseFP * (1.0f - unit.damage) * retreat;
            }
        }

        // calculate what the forceAttackRatio is based on the side
        if (isAI)
        {
            if (totalDefendFPHuman != 0) forceAttackRatio = totalAttackFPAI / totalDefendFPHuman;
            if (totalAttackFPHuman != 0) forceDefendRatio = totalDefendFPAI / totalAttackFPHuman;
        } else {
            if (totalDefendFPAI != 0) forceAttackRatio = totalAttackFPHuman / totalDefendFPAI;
            if (totalAttackFPAI != 0) forceDefendRatio = totalDefendFPHuman / totalAttackFPAI;
        }

        // go through victory locations to state which side is controlling
        for (VictoryLocation vl : scn.vlList)
        {
            if (vl.controlledBy == aiSide) totalVPAI += vl.value;
            if (vl.controlledBy == humanSide) totalVPHuman += vl.value;
            totalAvailableVP += vl.value;

            AddVLToRegion(vl);
        }

        // FIGURE OUT STRATEGIC POSITION BASED ON BOTH VPs and Fire Power

        float rat = 0.0f;

        // rat is always the AI's share of the VPs, even in the human branch. For example, 30 of 50
        // available VPs gives 0.6.
        if (totalAvailableVP > 0) rat = (float) totalVPAI / (float) totalAvailableVP;

        if (isAI)
        {
            // Each later test overrides the earlier ones, so the last one that passes wins. After
            // turn 5 the force tests override the VP result, except when the ratio falls between
            // 0.5 and 0.75.
            if (scn.defWinner == aiSide)
            {
                // winner defends
                strategicStatusAI = StrategicStatus.Neutral;

                // check VP ratios first and force
                if (rat > 0.5) strategicStatusAI = StrategicStatus.Defensive;
                if (rat > 0.9 && forceAttackRatio > 4.0f)
                {
                    strategicStatusAI = StrategicStatus.StrongOffensive;
                }

                // if turn > 5 look at the force situation
                if (scn.currentTurn > 5)
                {
                    if (forceAttackRatio < 0.5) strategicStatusAI = StrategicStatus.StrongDefensive;
                    if (forceAttackRatio > 0.75) strategicStatusAI = StrategicStatus.Defensive;
                    if (forceAttackRatio > 0.9) strategicStatusAI = StrategicStatus.Neutral;
                    if (forceAttackRatio > 1.25) strategicStatusAI = StrategicStatus.Offensive;
                    if (forceAttackRatio > 2.0) strategicStatusAI = StrategicStatus.StrongOffensive;
                }
            } else {
                // Attacker has to "keep up" with VPs
                strategicStatusAI = StrategicStatus.Offensive;

                // If the AI is the attacker, a low force ratio always wins over VP standing. For
                // example, a ratio of 0.5 gives Defensive even when the AI holds few VPs.
                if (rat < 0.5) strategicStatusAI = StrategicStatus.StrongOffensive;

                // if AI is behind on force - go defensive
                if (forceAttackRatio < 0.8) strategicStatusAI = StrategicStatus.Neutral;
                if (forceAttackRatio < 0.6) strategicStatusAI = StrategicStatus.Defensive;
                if (forceAttackRatio < 0.4) strategicStatusAI = StrategicStatus.StrongDefensive;
            }
        } else {

            if (scn.defWinner == humanSide)
            {
                // check VP ratios first and force
                if (rat > 0.5) strategicStatusHuman = StrategicStatus.Defensive;
                if (rat > 0.9 && forceAttackRatio > 4.0f)
                {
                    strategicStatusHuman = StrategicStatus.StrongOffensive;
                }

                // if turn > 5 - based status on force direct
                if (scn.currentTurn > 5)
                {
                    // The human defender leaves the VP-based status only when the ratio exceeds
                    // 3.0 after turn 5.
                    if (forceAttackRatio > 3.0) strategicStatusHuman = StrategicStatus.Neutral;
                    if (forceAttackRatio > 4.0) strategicStatusHuman = StrategicStatus.Offensive;
                }
            } else {
                // Attacker has to "keep up" with VPs
                strategicStatusHuman = StrategicStatus.Offensive;

                if (rat < 0.5) strategicStatusHuman = StrategicStatus.StrongOffensive;

                // if human is behind on force - go defensive
                if (forceAttackRatio < 0.4) strategicStatusHuman = StrategicStatus.Neutral;
                if (forceAttackRatio < 0.2) strategicStatusHuman = StrategicStatus.Defensive;
                if (forceAttackRatio < 0.1) strategicStatusHuman = StrategicStatus.StrongDefensive;
            }
        }

        // figure the importance of VL's

        // importance rises as the range to the closest unit of the chosen side falls;
        // attacking uses our units, defending uses the enemy's
        double total = 0;

        // side selects whose units the VL distances are measured from. Attacking statuses use the
        // AI's units, and defensive ones use the human's.
        int side = aiSide;

        switch (strategicStatusAI )
        {
            case StrongOffensive:
            case Offensive:
            case Neutral:
                // AI is on the offensive
                side = aiSide;
                break;

            case StrongDefensive:
            case Defensive:
                side = humanSide;
                break;
        }


        // determine total range and set range for each VL
        for (VictoryLocation vl : scn.vlList)
        {
            // If the chosen side has no live non-command units, every range is the 9999999
            // sentinel.
            vl.rangeToUnit = DistanceToClosestUnit(side, vl.getPos());
            total += vl.rangeToUnit;
        }

        // figure out importance based on status
        vlList.clear();
        double factor = 0.5;

        // loop through VL's
        for (VictoryLocation vl : scn.vlList)
        {
            // % of total VP (ratio)
            double im1 = (double) (vl.value) / totalAvailableVP;
            // ratio depends on status
            double im2 = total / vl.rangeToUnit;

            // 1a. Aggressive Teams
            switch (this.strategicStatusAI)
            {
                // Strong Offensive - weight down VL's controlled by the chosen side
                case StrongOffensive:
                    if (vl.controlledBy != side)
                    {
                        factor = 1.0;
                    } else {
                        factor = 0.25;
                    }
                    break;

                // Offensive - weight down VL's controlled by the chosen side
                case Offensive:
                    if (vl.controlledBy != side)
                    {
                        factor = 1.0;
                    } else {
                        factor = 0.45;
                    }
                    break;

                // Neutral - consider all VL's
                case Neutral:
                    if (vl.controlledBy != side)
                    {
                        factor = 1.0;
                    } else {
                        factor = 1.0;
                    }
                    break;

                // Defensive Teams
                case Defensive:
                    if (vl.controlledBy != side)
                    {
                        factor = 0.75;
                    } else {
                        factor = 1.0;
                    }
                    break;

                case StrongDefensive:
                    if (vl.controlledBy != side)
                    {
                        factor = 0.5;
                    } else {
                        factor = 1.0;
                    }
                    break;
            }
            // For example, a VL with im1 0.2, im2 6 and factor 1.0 gets importance 1.2.
            vl.importance = im1 * im2 * factor;
            vlList.add(vl);
        }

        // The list is rebuilt on every call and ends up ordered from most to least important.
        Collections.sort(vlList, new VLComparator());
    }

    private class VLComparator implements Comparator <VictoryLocation>
    {
        @Override
        public int compare(VictoryLocation vl1, VictoryLocation vl2)
        {
            // The arguments are swapped so the sort is descending by importance.
            return Double.compare(vl2.importance, vl1.importance);
        }
    }

    /**
     * Function to get the distance to the closest unit to a side
     * @param side = side to check
     * @param pos - position to check
     * @return the distance
     */
    private double DistanceToClosestUnit (int side, LatLng pos)
    {
        // This sentinel is returned unchanged when no unit qualifies.
        double range = 9999999;
        List<Unit> list = aiList;
        if (side == humanSide) list = humanList;

        // loop through all units and determine range
        for (Unit u : list)
        {
            if (!u.isDestroyed() && !u.isCommandUnit())
            {
                double r = Utilities.GetDistance(u.getPos(), pos);
                if (r < range) range = r;
            }
        }
        return range;
    }

    /**
     * function to put units into region maps
     * @param scn - scenario to use
     * @param aiUnits - reference to AI units
     * @param humanUnits - reference to human units
     */
    public void setUnitsIntoRegions (Scenario scn, List<Unit>aiUnits, List<Unit> humanUnits)
    {
        // loop through each region and set units into it
        for (AI_Region region : regionMap.values())
        {
            region.setUnitsIntoRegions(scn, aiUnits, humanUnits);
        }
        // The lists are replaced only after every region has been filled. Later visibility,
        // strategy and distance calls read these references.
        aiList = aiUnits;
        humanList = humanUnits;
    }

    /**
     * function to calculate all the individual regional values
     */
    public void calcRegionalSituations ()
    {
        // loop through each region
        for (AI_Region region : regionMap.values())
        {
            // calculate the region values
            region.calcValues();
        }
    }

    /**
     * function to put calculate regional importance between all regions based on strategic status
     * @param terList - terrain list
     */
    public void calcRegionalImportanceRating (List<Terrain> terList)
    {
        // clear list
        orderedRegionListAI.clear();
        orderedRegionListHuman.clear();

        // loop through each region
        for (AI_Region region : regionMap.values())
        {
            // calculate the importance rating for both sides
            region.figureRating(regionMap, true, terList);
            region.figureRating(regionMap, false, terList);

            // add to lists
            orderedRegionListAI.add(region);
            orderedRegionListHuman.add(region);
        }

        // sort the list
        Collections.sort(orderedRegionListAI, new RegionComparator_AI());
        Collections.sort(orderedRegionListHuman, new RegionComparator_Human());
    }

    /**
     * helper class to do AI comparison of regions
     */
    private class RegionComparator_AI implements Comparator<AI_Region>
    {
        @Override
        public int compare(AI_Region reg1, AI_Region reg2)
        {
            // The integer ratings are subtracted in reverse order, so the highest-rated region
            // sorts first.
            return (reg2.importanceRatingAI - reg1.importanceRatingAI);
        }
    }

    /**
     * helper class to do human comparison of regions
     */
    private class RegionComparator_Human implements Comparator<AI_Region>
    {
        @Override
        public int compare (AI_Region reg1, AI_Region reg2)
        {
            return (reg2.importanceRatingHuman - reg1.importanceRatingHuman);
        }
    }

    /**
     * function to assign missions and create AI orders for all unallocated units
     * @param frag - mapFragment reference
     * @param terMap - terrain grid cells
     * @param scn - scenario reference
     */
    public void useUnallocatedUnits (MapFragment frag, HashMap<Integer, GridCell> terMap, Scenario scn, HashMap<Unit, List<String>> msgList )
    {
        // only the highest-ranked region assigns unallocated units
        for (AI_Region region : orderedRegionListAI) {
            region.setAI_MissionForUnassignedUnits(frag, scn, terMap, msgList);
            break;
        }
    }


    /**
     * function to set mission for each region - each region gets a chance to take available units
     * @param scn - scenario to use
     * @param msgList - message list for units that transfer missions / merge units
     */
    public void setRegionMissions (Scenario scn, HashMap<Unit, List<String>> msgList)
    {
        // loop through region list and clear the missions
        for (AI_Region region : orderedRegionListAI)
        {
            // Last turn's allocations are released before any region claims units again.
            if (region.mission != null)
            {
                // clear mission and clear units allocated to the mission
                region.mission.FP_Assigned = 0;

                for (Unit unit : region.mission.unitsAssigned) unit.missionAllocationID = 0;

                // clear units
                region.mission.unitsAssigned.clear();
            }
        }

        int rank = 1;
        for (AI_Region region : orderedRegionListAI)
        {
            // importance rating rank (1 is most important)
            region.rank = rank++;
            int override = region.setAI_Mission(strategicStatusAI, scn, msgList);

            // A non-zero override ends mission setting for all remaining regions, and every other
            // region's assigned-unit list is emptied.
            if (override != 0)
            {
                // mission override - clear units assigned to the other missions
                for (AI_Region r : orderedRegionListAI)
                {
                    if (r.mission != null && r != region)
                    {
                        // clear units
                        r.mission.unitsAssigned.clear();
                    }
                }
                return;
            }
        }
    }

    /**
     * loops through each region and issues orders for the units in it
     * @param frag - reference to the map fragment
     */
    public void issueRegionOrders (MapFragment frag, HashMap<Integer, GridCell> terMap, HashMap<Unit, List<String>> impMsgs)
    {
        // loop through each region and ask it to issue its orders
        for (AI_Region region : orderedRegionListAI)
        {
            // Regions issue orders in AI importance order, so higher-ranked regions act first.
            region.issueOrders(frag, terMap, impMsgs);
        }
    }
}
