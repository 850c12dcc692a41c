/*
 * Holds the AI's per-turn view of one rectangular grid region of the map and turns it into orders
 * for the AI's units. A turn runs in stages. setUnitsIntoRegions fills the region's unit and
 * victory-location lists from its bounds, and calcValues sums effective firepower and ownership
 * from them. figureRating then reads adjacent regions' values from the shared region map to score
 * importance and local status. setAI_Mission picks a RegionMission and has it assign units, and
 * issueOrders writes an order and a turn-result line for each assigned unit. The public counters
 * and statuses are shared state that RegionMission receives through this, so they must be
 * recomputed before each use.
 */
package ralravan.wargameconstructor2.ai;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ralravan.wargameconstructor2.MapFragment;
import ralravan.wargameconstructor2.Utilities;
import ralravan.wargameconstructor2.Utilities.StrategicStatus;
import ralravan.wargameconstructor2.data.Force;
import ralravan.wargameconstructor2.data.GridCell;
import ralravan.wargameconstructor2.data.Orders;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.Terrain;
import ralravan.wargameconstructor2.data.Unit;
import ralravan.wargameconstructor2.data.VictoryLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * One instance per grid cell; humanSide and aiSide record which force index each player uses, and
 * every per-side sum and lookup below goes through them rather than fixed indices.
 */
public class AI_Region
{
    /**
     * Effective attack firepower of the AI units in this region, recalculated by calcValues; the
     * next three fields hold the same sum for the human side and for defense.
     */
    public float attackFPAI = 0;
    public float attackFPHuman = 0;
    public float defendFPAI = 0;
    public float defendFPHuman = 0;
    /**
     * Half the combined attack and defense firepower of each adjacent region, summed by
     * figureRating; it is only correct once the neighbours have run calcValues.
     */
    public float adjFPAI = 0;
    public float adjFPHuman = 0;
    /**
     * Sum of the value of every victory location inside the bounds, set by calcValues.
     */
    public int VL_Points = 0;
    /**
     * Counts of live, non-command supply units per side, kept as floats because figureRating
     * multiplies them into ratings.
     */
    public float supplyUnitsAI = 0;
    public float supplyUnitsHuman = 0;
    /**
     * Victory-location tallies from calcValues; controlledBy of -1 counts as unowned.
     */
    public int numVL = 0;
    public int numOwnedVLAI = 0;
    public int numOwnedVLHuman = 0;
    public int numUnOwnedVL = 0;
    public int ownership = 0; // -1: unowned, humanSide / aiSide: owned by that side, 2: contested
    public float percentHumanOwned = 0;
    /**
     * Importance scores from figureRating; a call rewrites only the rating for the side chosen by
     * isAI, and the other keeps its earlier value.
     */
    public int importanceRatingAI = 0;
    public int importanceRatingHuman = 0;
    public int rank = 0;
    /**
     * Firepower that setAI_Mission asks the mission to gather; it starts from a quarter of the
     * scenario's smallest original unit firepower, so even a region with no enemy gets a non-zero
     * request.
     */
    public float FPRequired = 0;
    /**
     * Status handed down by setAI_Mission; localStatus is instead derived by figureRating from the
     * firepower ratio in and around this region, and it steers target choice in issueOrders.
     */
    public StrategicStatus strategicStatus = StrategicStatus.Neutral;
    public StrategicStatus localStatus = StrategicStatus.Neutral;
    /**
     * Units inside the bounds, rebuilt by setUnitsIntoRegions and searched by
     * getClosestVulnerableUnit; addAIUnit and addHumanUnit append without duplicates.
     */
    private List<Unit> aiUnits = new ArrayList<>();
    private List<Unit> humanUnits = new ArrayList<>();
    public List<VictoryLocation> vlList = new ArrayList<>();
    /**
     * Bridge and defensible terrain in the region; this class only reads these lists, and
     * evacuateBehindBridge acts only when bridgeList holds exactly one entry.
     */
    public List<Terrain> bridgeList = new ArrayList<>();
    public List<Terrain> defensibleTerrainList = new ArrayList<>();
    /**
     * Mission chosen by the last setAI_Mission call; issueOrders does nothing while it is null.
     */
    public RegionMission mission = null;
    /**
     * containsRiver lets engineers try bridge moves in issueOrders, doubles the AI importance
     * rating and is passed to AllocateUnitToMission.
     */
    public boolean containsWater = false;
    public boolean containsRiver = false;

    /**
     * Region ids are 1-based and numbered row by row across a grid gridSize cells wide, as the
     * arithmetic in isAdjacent requires.
     */
    private int region_id;
    public LatLngBounds bounds;
    private int gridSize;
    public int humanSide, aiSide;

    /**
     * baseHuman true makes the human player force 0 and the AI force 1; false swaps the two
     * indices.
     */
    public AI_Region(int region, LatLngBounds bounds, boolean baseHuman, int gridSize)
    {
        this.region_id = region;
        this.bounds = bounds;
        this.gridSize = gridSize;

        if(baseHuman)
        {
            this.humanSide = 0;
            this.aiSide = 1;
        }
        else
        {
            this.humanSide = 1;
            this.aiSide = 0;
        }
    }

    /**
     * List.contains uses Unit.equals, so a unit already present is skipped and the list stays
     * duplicate-free.
     */
    public void addAIUnit(Unit u)
    {
        if(!aiUnits.contains(u))
            aiUnits.add(u);
    }

    public void addHumanUnit(Unit u)
    {
        if(!humanUnits.contains(u))
            humanUnits.add(u);
    }

    /**
     * Converts both 1-based ids into 1-based row and column and reports adjacency when each
     * differs by at most one, so diagonal neighbours count and an id compared with itself returns
     * true. Example with gridSize 4: id 5 gives row 2, col 1, and id 2 gives row 1, col 2, so they
     * are adjacent; id 8 (row 2, col 4) is not adjacent to id 5.
     */
    public boolean isAdjacent(int Id)
    {
        boolean retVal = false;

        int row = region_id / this.gridSize;
        // An exact multiple of gridSize is the last cell of its row, so the row is raised only
        // when there is a remainder; id 4 with gridSize 4 stays in row 1, col 4-0 = 4.
        if (region_id % this.gridSize > 0) ++row;
        int col = region_id - ((row - 1) * this.gridSize);

        int row2 = Id / gridSize;
        if (Id % this.gridSize > 0) ++row2;
        int col2 = Id - ((row2 - 1) * this.gridSize);

        if (Math.abs(row - row2) < 2 && Math.abs(col - col2) < 2)
            retVal = true;

        return retVal;
    }

    /**
     * Returns the nearest victory location in this region that is controlled by side or by nobody
     * (-1), or null if none qualifies; a location 9999 or more away is never chosen.
     */
    private VictoryLocation GetClosestVPPosition(Unit unit, int side)
    {
        VictoryLocation selectedVL = null;
        float closestDistance = 9999;

        for (VictoryLocation vl : vlList)
        {
            if (vl.controlledBy == side || vl.controlledBy == -1)
            {
                LatLng to = vl.getPos();
                float distance = (float)Utilities.GetDistance(unit.getPos(), to);

                if(distance < closestDistance)
                {
                    selectedVL = vl;
                    closestDistance = distance;
                }
            }
        }
        return selectedVL;
    }

    /**
     * Same bounds test that the class uses internally for units and victory locations.
     */
    public boolean Contains(LatLng pos)
    {
        boolean retVal = false;
        if(this.bounds.contains(pos))
            retVal = true;

        return retVal;
    }

    public void setStatus(StrategicStatus status)
    {
        this.strategicStatus = status;
    }

    /**
     * Searches this region's human or AI list for the closest unit whose raw defenseFP is at most
     * FP, skipping self and command units. Callers pass a scaled attack value as FP, so it acts as
     * a risk threshold; null means nothing qualified within 9999.
     */
    private Unit getClosestVulnerableUnit(int side, float FP, Unit self)
    {
        Unit retVal = null;
        float closestDistance = 9999;
        List<Unit> list;

        // Any side value other than humanSide selects the AI list.
        if(side == this.humanSide) list = humanUnits; else list = aiUnits;

        for(Unit u: list)
            if(FP >= u.defenseFP && u != self && !u.isCommandUnit())
            {
                LatLng to = u.getPos();
                float distance = (float) Utilities.GetDistance(self.getPos(), to);
                if(distance < closestDistance)
                {
                    retVal = u;
                    closestDistance = distance;
                }
            }

        return retVal;
    }

    /**
     * Nearest terrain centre in defensibleTerrainList, or null when the list is empty.
     */
    private Terrain getClosestDefensiveTerrain(Unit u)
    {
        Terrain retVal = null;
        float distance = 1000000000;

        for(Terrain t : this.defensibleTerrainList)
        {
            float d = (float)Utilities.GetDistance(u.getPos(), t.getCenter());
            if(d < distance)
            {
                retVal = t;
                distance = d;
            }
        }

        return retVal;
    }

    /**
     * Rebuilds the region's unit and victory-location lists from whole-force lists each turn.
     * Clearing first drops units that have moved out or been destroyed since the last call; each
     * unit is placed by its own position only.
     */
    public void setUnitsIntoRegions(Scenario scn, List<Unit> aiUnits1, List<Unit> humanUnits1)
    {
        this.aiUnits.clear();
        this.humanUnits.clear();
        this.vlList.clear();

        for(Unit u : aiUnits1)
            if(!u.isCommandUnit() && !u.isDestroyed() && this.bounds.contains(u.getPos()))
                this.aiUnits.add(u);

        for(Unit u : humanUnits1)
            if(!u.isCommandUnit() && !u.isDestroyed() && this.bounds.contains(u.getPos()))
                this.humanUnits.add(u);

        // Victory locations are filtered from the whole scenario list, so vlList only holds those
        // inside the bounds.
        for(VictoryLocation vl : scn.vlList)
            if(this.bounds.contains(vl.getPos()))
                this.vlList.add(vl);
    }

    /**
     * Sums effective firepower per side, tallies victory locations and derives ownership; it must
     * run for every region before any figureRating call, because figureRating reads neighbours'
     * sums.
     */
    public void calcValues()
    {
        this.attackFPAI = 0;
        this.attackFPHuman = 0;
        this.defendFPAI = 0;
        this.defendFPHuman = 0;
        this.ownership = -1;

        for (Unit unit : this.aiUnits)
            if (!unit.isDestroyed() && !unit.isCommandUnit())
            {
                // Effective firepower scales the base value by remaining strength, freshness and
                // supply percent. Example: attackFP 10, damage 0.2, fatigue 0.1 and supply 50 give
                // 10*0.8*0.9*0.5 = 3.6; defense is also multiplied by fortification+1, so
                // fortification 1 doubles it.
                this.attackFPAI += unit.attackFP * (1 - unit.damage) * (1 - unit.fatigue) * (unit.supply / 100f);
                this.defendFPAI += unit.defenseFP * (1 - unit.damage) * (1 - unit.fatigue) * (unit.supply / 100f) * (unit.fortification + 1);
            }

        for (Unit unit : this.humanUnits)
            if (!unit.isDestroyed() && !unit.isCommandUnit())
            {
                this.attackFPHuman += unit.attackFP * (1 - unit.damage) * (1 - unit.fatigue) * (unit.supply / 100f);
                this.defendFPHuman += unit.defenseFP * (1 - unit.damage) * (1 - unit.fatigue) * (unit.supply / 100f) * (unit.fortification + 1);
            }

        this.VL_Points = 0;
        this.numOwnedVLAI = 0;
        this.numOwnedVLHuman = 0;
        this.numUnOwnedVL = 0;
        this.numVL = 0;

        for(VictoryLocation vl : vlList)
        {
            this.VL_Points += vl.value;
            this.numVL++;
            // The three tests are independent; a controlledBy that matches neither side index nor
            // -1 adds only to numVL and VL_Points.
            if(vl.controlledBy == this.aiSide)
                ++this.numOwnedVLAI;
            if(vl.controlledBy == this.humanSide)
                ++this.numOwnedVLHuman;
            if(vl.controlledBy == -1)
                ++this.numUnOwnedVL;
        }

        // Ownership comes from firepower present, not from who controls the victory locations: AI
        // firepower alone gives aiSide, human alone gives humanSide, both give 2 (contested) and
        // neither leaves -1.
        if (this.attackFPAI + this.defendFPAI > 0)
            this.ownership = aiSide;

        if (this.attackFPHuman + this.defendFPHuman > 0)
            if (this.ownership == aiSide) this.ownership = 2; else this.ownership = this.humanSide;
    }

    /**
     * Scores this region's importance for one side and, for the AI, classifies local strength. It
     * reads bridges from the scenario terrain list, this region's supply units and the firepower
     * and VL points of every adjacent region in regionMap, so calcValues must already have run on
     * all of them.
     */
    public void figureRating(HashMap<Integer, AI_Region> regionMap, boolean isAI, List<Terrain> terrainList)
    {
        int adjVL_Points = 0;

        this.supplyUnitsAI = 0;
        this.supplyUnitsHuman = 0;
        this.adjFPAI = 0;
        this.adjFPHuman = 0;
        int nbrBridges = 0;

        // Bridges are counted by their terrain centre lying within the bounds, independently of
        // bridgeList.
        for(Terrain t : terrainList)
        {
            if (t.type == Utilities.TerrainType.Bridge)
            {
                LatLng pos = t.getCenter();
                if (this.bounds.contains(pos))
                    ++nbrBridges;
            }
        }

        for (Unit unit : this.aiUnits)
            if (unit.isSupplyUnit() && !unit.isDestroyed() && !unit.isCommandUnit())
                this.supplyUnitsAI += 1;

        for (Unit unit : this.humanUnits)
            if (unit.isSupplyUnit() && !unit.isDestroyed() && !unit.isCommandUnit())
                this.supplyUnitsHuman += 1;

        // Neighbour firepower is halved, so a force next door weighs less than one inside; the id
        // check excludes this region, which isAdjacent alone would accept.
        for (AI_Region region : regionMap.values())
            if (region.region_id != this.region_id && this.isAdjacent(region.region_id))
            {
                this.adjFPAI += (region.attackFPAI + region.defendFPAI) / 2f;
                this.adjFPHuman += (region.attackFPHuman + region.defendFPHuman) / 2f;
                adjVL_Points += region.VL_Points;
            }

        // Importance is summed as a double, so the base product below is truncated only when cast
        // to int.
        double totalVLImportance = 0;
        for(VictoryLocation vl : this.vlList)
            totalVLImportance += vl.importance;

        if (isAI)
        {
            // Base AI score is VL points times summed VL importance, plus 100 per bridge. Example:
            // VL_Points 10, importance 2 and one bridge give 10*2+100 = 120. If the AI has no
            // firepower here or next door, the rating stays at this base and localStatus keeps its
            // earlier value.
            this.importanceRatingAI = (int)(this.VL_Points * totalVLImportance + nbrBridges * 100);
            if (this.attackFPAI + this.defendFPAI + this.adjFPAI != 0)
            {
                // importanceRatingAI is an int, so each compound assignment truncates. Enemy
                // firepower inside raises the score; then an empty region adds the mean of
                // adjacent firepower, a contested one doubles, and a one-sided one adds 30% of the
                // other side's adjacent firepower.
                this.importanceRatingAI += this.attackFPHuman + this.defendFPHuman;
                switch (this.ownership)
                {
                    case -1:
                        this.importanceRatingAI += (this.adjFPHuman + this.adjFPAI) / 2f;
                        break;
                    case 2:
                        this.importanceRatingAI *= 2;
                        break;
                    default:
                        if (this.ownership == this.humanSide)
                        {
                            if (this.adjFPAI > 0)
                                this.importanceRatingAI += this.adjFPAI * .3;
                        }
                        else
                        {
                            if (this.adjFPHuman > 0)
                                this.importanceRatingAI += this.adjFPHuman * .3;
                        }

                        break;
                }

                // Bridges multiply rather than add here. Continuing the example in a human-owned
                // region with human firepower 20, no adjacent AI firepower and two supply units:
                // 140*(1+1) = 280, plus 200 gives 480, doubled to 960 if containsRiver.
                this.importanceRatingAI *= (nbrBridges + 1);
                this.importanceRatingAI += (this.supplyUnitsAI + this.supplyUnitsHuman) * 100;

                if(this.containsRiver)
                    this.importanceRatingAI *= 2;

                // Ratio of AI to human strength, each side counting 30% of its adjacent firepower;
                // with no human strength the ratio stays 1 and the status is StrongOffensive.
                double defense = this.attackFPHuman + this.defendFPHuman + this.adjFPHuman * .3;
                double ratio = 1;

                if (defense > 0)
                    ratio = (this.attackFPAI + this.defendFPAI + this.adjFPAI * .3) / defense;

                // Thresholds step down: a ratio of 1 or more is StrongOffensive, 0.8–1 Offensive,
                // 0.6–0.8 Neutral, 0.4–0.6 Defensive and below 0.4 StrongDefensive. Example: AI 30
                // plus 0.3*10 adjacent = 33 against human 50 gives 0.66, so Neutral.
                this.localStatus = StrategicStatus.StrongOffensive;
                if(ratio < 1) this.localStatus = StrategicStatus.Offensive;
                if(ratio < .8) this.localStatus = StrategicStatus.Neutral;
                if(ratio < .6) this.localStatus = StrategicStatus.Defensive;
                if(ratio < .4) this.localStatus = StrategicStatus.StrongDefensive;
            }
        }
        else
        {
            // The human-side rating uses adjacent VL points instead of importance and bridges, and
            // it never sets localStatus. Example: VL_Points 5 and adjacent points 20 give 500+200
            // = 700 before the firepower terms.
            this.importanceRatingHuman = this.VL_Points * 100 + adjVL_Points * 10;
            if (this.attackFPHuman + this.defendFPHuman + this.adjFPHuman != 0)
            {
                this.importanceRatingHuman += this.attackFPAI + this.defendFPAI;
                switch (this.ownership)
                {
                    case -1:
                        this.importanceRatingHuman += this.adjFPAI;
                        break;
                    case 2:
                        this.importanceRatingHuman *= 2;
                        break;
                    default:
                        if (this.ownership == this.humanSide)
                        {
                            if (this.adjFPHuman > 0)
                                this.importanceRatingHuman += (this.adjFPHuman + this.adjFPAI) / 2f;
                        }
                        else
                        {
                            if (this.adjFPAI > 0)
                                this.importanceRatingHuman += this.adjFPAI;
                        }

                        break;
                }
                if (this.supplyUnitsAI + this.supplyUnitsHuman > 0)
                    this.importanceRatingHuman += (this.supplyUnitsAI + this.supplyUnitsHuman) * 100;
            }
        }
    }

    /**
     * Walks a unit tree depth-first, children before their parent, and collects live non-command
     * units that are not already in uList.
     */
    private void getOtherFightingUnits(Unit unit, List<Unit> otherList, List<Unit> uList)
    {
        for(Unit u : unit.childUnits)
            getOtherFightingUnits(u, otherList, uList);

        if(!unit.isDestroyed() && !unit.isCommandUnit() && !uList.contains(unit))
            otherList.add(unit);
    }

    /**
     * True when any top-level unit of the AI force is an engineer; child units are not searched.
     */
    private boolean hasEngineerUnit(Scenario scn)
    {
        boolean retVal = false;
        Force aiForce = scn.force[aiSide];

        for(Unit u : aiForce.unitList)
            if(u.isEngineerUnit())
            {
                retVal = true;
                break;
            }

        return retVal;
    }

    /**
     * Tries to pull the AI back across a single bridge. It needs exactly one bridge here, an
     * engineer among the top-level AI units and at least one unit on the far side. It then creates
     * a BLOWBRIDGE mission for those units and sets every other live, non-command AI unit, at any
     * depth, to DEFEND. It returns true only when the mission was created, which setAI_Mission
     * reports as 1.
     */
    public boolean evacuateBehindBridge(Scenario scn, Force aiForce, HashMap<Unit, List<String>> turnResults)
    {
        boolean retVal = false;
        if(bridgeList.size() == 1)
        {
            if(hasEngineerUnit(scn))
            {
                List<Unit> uList = haveUnitsOnOppositeSide(scn, aiForce);
                int count = uList.size();
                if (count > 0)
                {
                    this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.BLOWBRIDGE);
                    mission.AllocateUnitToMission(mission, 0, uList, containsRiver, turnResults);
                    // The bridge is stored after allocation; AllocateUnitToMission itself receives
                    // only the unit list and the river flag.
                    this.mission.bridge = bridgeList.get(0);

                    retVal = true;
                    List<Unit> otherList = new ArrayList<>();

                    for(Unit u : aiForce.unitList)
                        getOtherFightingUnits(u, otherList, uList);

                    for(Unit u : otherList)
                    {
                        u.missionAllocationID = this.mission.regionID;

                        // Clearing the route after DEFEND leaves each remaining unit holding its
                        // current position.
                        u.orders.setType(Orders.OrderType.DEFEND);
                        u.orders.clearRoute();
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Sends every unit the AI force reports as mission-available (argument false) toward this
     * region's centre with a MOVE order and logs the move; it does not check whether the unit is
     * already there.
     */
    public void setAI_MissionForUnassignedUnits(MapFragment frag, Scenario scn, HashMap<Integer, GridCell> terrainMap, HashMap<Unit, List<String>> turnResults)
    {
        List<Unit> availableUnits = scn.force[this.aiSide].getMissionAvailableUnits(false);
        LatLng target = this.bounds.getCenter();

        for(Unit u : availableUnits)
        {
            u.orders.findRouteToTargetPoint(scn, u, target, terrainMap);
            u.orders.setType(Orders.OrderType.MOVE);
            u.AddResults(turnResults, "Move to " + frag.act.getLocationString(u.getPos(), target));
        }
    }

    /**
     * Chooses and staffs this region's mission from ownership and the given strategic status,
     * storing both the mission and FPRequired. FPMinimum is a fraction of FPRequired passed to
     * AssignAssets as the lowest acceptable strength; the most offensive stances ask for the
     * smallest fraction. Returns 1 when a defensive status led to a bridge evacuation, otherwise
     * 0.
     */
    public int setAI_Mission(StrategicStatus strategicStatus, Scenario scn, HashMap<Unit, List<String>> turnResults)
    {
        int retVal = 0;
        Force aiForce = scn.force[this.aiSide];
        this.strategicStatus = strategicStatus;
        float FPMinimum;

        switch(this.ownership)
        {
            case 2:
                // Contested: offensive missions are sized on human defense and defensive ones on
                // human attack, each plus 10% of adjacent human firepower. Example: a smallest
                // original unit FP of 8 gives base 2; StrongOffensive with defendFPHuman 20 and
                // adjFPHuman 10 gives 2+24+1 = 27, with minimum 8.1.
                this.FPRequired = scn.getSmallestOriginalUnitFP() / 4f;
                switch (strategicStatus)
                {
                    case StrongOffensive:
                        this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.ATTACK);
                        this.FPRequired += (float)(defendFPHuman * 1.2 + adjFPHuman * .1);
                        FPMinimum = this.FPRequired * .3f;
                        this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                        break;
                    case Offensive:
                        this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.ATTACK);
                        this.FPRequired += (float)(defendFPHuman * 1.1 + adjFPHuman * .1);
                        FPMinimum = this.FPRequired * .4f;
                        this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                        break;
                    case Neutral:
                        this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.OCCUPY);
                        this.FPRequired += (float)(defendFPHuman * 1.0 + adjFPHuman * .1);
                        FPMinimum = this.FPRequired * .5f;
                        this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                        break;
                    case Defensive:
                        // Defensive statuses first try to evacuate behind a bridge and build a
                        // DEFEND mission only when that fails.
                        if(evacuateBehindBridge(scn, aiForce, turnResults))
                            retVal = 1;
                        else
                        {
                            this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.DEFEND);
                            this.FPRequired += (float)(attackFPHuman * 1.1 + adjFPHuman * .1);
                            FPMinimum = this.FPRequired * .5f;
                            this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                        }
                        break;
                    case StrongDefensive:
                        if(evacuateBehindBridge(scn, aiForce, turnResults))
                            retVal = 1;
                        else
                        {
                            this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.DEFEND);
                            this.FPRequired += (float)(attackFPHuman * 1.2 + adjFPHuman * .1);
                            FPMinimum = this.FPRequired * .5f;
                            this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                        }
                        break;
                }
                break;
            case -1:
                // Unowned: scout if AI firepower sits next door or any VL here is human-held or
                // unowned; required and minimum strength are both the base quarter of the smallest
                // unit.
                if (this.adjFPAI > 0 || (this.numOwnedVLHuman + this.numUnOwnedVL) > 0)
                {
                    this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.SCOUT);
                    this.FPRequired = scn.getSmallestOriginalUnitFP() / 4f;
                    this.mission.AssignAssets(scn, this, this.FPRequired, this.FPRequired, aiForce, turnResults);

                    // When AssignAssets leaves the scout ABORTED, an OCCUPY mission is tried with
                    // the same strength.
                    if (this.mission.status == RegionMission.MISSION_STATUS.ABORTED)
                    {
                        this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.OCCUPY);
                        this.mission.AssignAssets(scn, this, this.FPRequired, this.FPRequired, aiForce, turnResults);
                    }
                }
                else
                {
                    // Otherwise no firepower is requested and the mission is IGNORE.
                    this.FPRequired = 0;
                    this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.IGNORE);
                }
                break;
            default:
                // Human-owned: acted on only if AI firepower sits in an adjacent region; required
                // strength scales on human defense, from 60% for StrongOffensive up to 120% for
                // StrongDefensive.
                if (this.ownership == this.humanSide)
                {
                    if (this.adjFPAI > 0)
                    {
                        this.FPRequired = scn.getSmallestOriginalUnitFP() / 4f;
                        switch(strategicStatus)
                        {
                            case StrongOffensive:
                                this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.ATTACK);
                                this.FPRequired += (float)(defendFPHuman * .6 + adjFPHuman * .1);
                                FPMinimum = this.FPRequired * .3f;
                                this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                                break;
                            case Offensive:
                                this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.ATTACK);
                                this.FPRequired += (float)(defendFPHuman * .75 + adjFPHuman * .1);
                                FPMinimum = this.FPRequired * .4f;
                                this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                                break;
                            case Neutral:
                                this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.OCCUPY);
                                this.FPRequired += (float)(defendFPHuman * 1.0 + adjFPHuman * .1);
                                FPMinimum = this.FPRequired * .5f;
                                this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                                break;
                            case Defensive:
                                if(evacuateBehindBridge(scn, aiForce, turnResults))
                                    retVal = 1;
                                else
                                {
                                    this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.DEFEND);
                                    this.FPRequired += (float)(defendFPHuman * 1.1 + adjFPHuman * .1);
                                    FPMinimum = this.FPRequired * .5f;
                                    this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                                }
                                break;
                            case StrongDefensive:
                                if(evacuateBehindBridge(scn, aiForce, turnResults))
                                    retVal = 1;
                                else
                                {
                                    this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.DEFEND);
                                    this.FPRequired += (float)(defendFPHuman * 1.2 + adjFPHuman * .1);
                                    FPMinimum = this.FPRequired * .5f;
                                    this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                                }
                                break;
                        }
                    }
                    else
                    {
                        this.FPRequired = 0;
                        this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.IGNORE);
                    }
                }
                else
                {
                    // AI-owned: no human units are inside, so the request grows only with adjacent
                    // human firepower, from 10% to 50% as the stance turns defensive, always with
                    // a half minimum.
                    this.FPRequired = scn.getSmallestOriginalUnitFP() / 4f;
                    switch(strategicStatus)
                    {
                        case StrongOffensive:
                            this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.ATTACK);
                            this.FPRequired += (float)(adjFPHuman * .1);
                            FPMinimum = this.FPRequired * .5f;
                            this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                            break;
                        case Offensive:
                            this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.ATTACK);
                            this.FPRequired += (float)(adjFPHuman * .2);
                            FPMinimum = this.FPRequired * .5f;
                            this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                            break;
                        case Neutral:
                            this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.OCCUPY);
                            this.FPRequired += (float)(adjFPHuman * .3);
                            FPMinimum = this.FPRequired * .5f;
                            this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                            break;
                        case Defensive:
                            if(evacuateBehindBridge(scn, aiForce, turnResults))
                                retVal = 1;
                            else
                            {
                                this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.DEFEND);
                                this.FPRequired += (float)(adjFPHuman * .4);
                                FPMinimum = this.FPRequired * .5f;
                                this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                            }
                            break;
                        case StrongDefensive:
                            if(evacuateBehindBridge(scn, aiForce, turnResults))
                                retVal = 1;
                            else
                            {
                                this.mission = new RegionMission(this.region_id, RegionMission.MISSION_TYPE.DEFEND);
                                this.FPRequired += (float)(adjFPHuman * .5);
                                FPMinimum = this.FPRequired * .5f;
                                this.mission.AssignAssets(scn, this, this.FPRequired, FPMinimum, aiForce, turnResults);
                            }
                            break;
                    }
                }
                break;
        }
        return retVal;
    }

    private List<Unit> haveUnitsOnOppositeSide(Scenario scn, Force aiForce)
    {
        // collects the units on the far side of each bridge; engineers are added even when none of their units are there

        List<Unit> unitList = new ArrayList<Unit>();
        // The AI force's index is found by equality with force 0; anything else is treated as
        // index 1.
        int forceIndex = 1;
        if(scn.force[0].equals(aiForce))
            forceIndex = 0;

        for(Terrain t : bridgeList)
        {
            // A result of 0 skips the bridge; otherwise the far side is the negated value,
            // compared below with sideOfBridge results.
            int friendlySideOfBridge = t.determineFriendlySide(forceIndex, scn.vlList);

            if(friendlySideOfBridge != 0)
            {
                int oppositeSide = friendlySideOfBridge * -1;
                for(Unit u : aiForce.unitList)
                    if(!buildUnitsOnSideOfLine(u, oppositeSide, t, unitList))
                        if(u.isEngineerUnit())
                            unitList.add(u);

            }
        }
        return unitList;
    }

    /**
     * Routes the unit to the victory location that Utilities.getClosestFriendlyVL picks for
     * forceIndex among this region's locations, and logs the move. It sets no order type, so the
     * unit keeps its current one; it returns false when no location qualifies.
     */
    private boolean moveToClosestVP(MapFragment frag, Scenario scn, Unit unit, int forceIndex, HashMap<Integer, GridCell> terrainMap, HashMap<Unit, List<String>> turnResults)
    {
        boolean retVal = false;
        VictoryLocation vl = Utilities.getClosestFriendlyVL(forceIndex, this.vlList, unit.getPos());
        if(vl != null)
        {
            LatLng target = vl.getPos();

            unit.orders.findRouteToTargetPoint(scn, unit, target, terrainMap);
            unit.AddResults(turnResults, "Move to " + frag.act.getLocationString(unit.getPos(), target));
            retVal = true;
        }
        return retVal;
    }

    /**
     * Bridge step for engineers in a river region, judged on the first bridge only. For ATTACK and
     * OCCUPY, an engineer still on the friendly side heads to the closest location for the enemy
     * index; for DEFEND, one on the other side heads to a location for its own force. True means a
     * route was set, and issueOrders then skips its normal handling for that unit.
     */
    private boolean lookToBuildBridge(MapFragment frag, Unit unit, HashMap<Integer, GridCell> terrainMap, HashMap<Unit, List<String>> turnResults)
    {
        boolean retVal = false;
        if(bridgeList.size() > 0)
        {
            Scenario scn = frag.act.currentScenario;
            Terrain bridge = bridgeList.get(0);
            int forceIndex = 1, enemyIndex = 0;
            if(scn.force[0].equals(unit.parentForce))
            {
                forceIndex = 0;
                enemyIndex = 1;
            }
            int friendlySideOfBridge = bridge.determineFriendlySide(forceIndex, scn.vlList);
            int unitSide = bridge.sideOfBridge(unit.getPos());

            switch(this.mission.missionType)
            {
                case ATTACK:
                case OCCUPY:
                    if(unitSide == friendlySideOfBridge)
                        if(moveToClosestVP(frag, scn, unit, enemyIndex, terrainMap, turnResults))
                            retVal = true;
                    break;
                case DEFEND:
                    if(unitSide != friendlySideOfBridge)
                        if(moveToClosestVP(frag, scn, unit, forceIndex, terrainMap, turnResults))
                            retVal = true;
                    break;
            }
        }
        return retVal;
    }

    /**
     * Adds u when it is a live land combat unit on the requested side; for command, naval or
     * destroyed units, their children are checked instead. It returns true if u or any descendant
     * was added, which lets haveUnitsOnOppositeSide fall back to adding an engineer.
     */
    private boolean buildUnitsOnSideOfLine(Unit u, int side, Terrain t, List<Unit> unitList)
    {
        boolean added = false;

        if(!u.isDestroyed() && !u.isCommandUnit() && !u.isNavalUnit())
        {
            int s = t.sideOfBridge(u.getPos());
            if(side == s)
            {
                unitList.add(u);
                added = true;
            }
        }
        else
            for(Unit child : u.childUnits)
                if(buildUnitsOnSideOfLine(child, side, t, unitList))
                    added = true;

        return added;
    }

    /**
     * Writes orders for each unit the current mission assigned. Units outside the bounds are first
     * sent to the region centre. Units inside get mission-specific orders, usually a target unit
     * to attack or a point to route to, plus a line in turnResults.
     */
    public void issueOrders(MapFragment frag, HashMap<Integer, GridCell> terrainMap, HashMap<Unit, List<String>> turnResults)
    {
        LatLng target = null;
        Unit unitTarget = null;
        // Unseeded; used only for the random wander bearing of scouts.
        Random rnd = new Random();

        if(this.mission != null)
            for(Unit unit : this.mission.unitsAssigned)
            {
                boolean ordersDone = false;
                // target is reset for each unit, so one unit's destination never carries over to
                // the next.
                target = null;

                if(this.bounds.contains(unit.getPos()))
                {
                    boolean lookToBuildBridge = false;
                    // Only engineers in a river region try bridge moves before their mission
                    // behaviour.
                    if(unit.isEngineerUnit() && containsRiver)
                        lookToBuildBridge = true;

                    boolean actionTaken;

                    switch(this.mission.missionType)
                    {
                        case SCOUT:
                            // Scouts head for the nearest VL held by the human side or by nobody.
                            // Failing that, they attack a human unit no stronger than their own
                            // attackFP, and failing that they wander twice their touch distance on
                            // a random bearing 0–359; a touch distance of 100 gives a point 200
                            // away.
                            VictoryLocation vl = GetClosestVPPosition(unit, this.humanSide);
                            if(vl != null)
                            {
                                target = vl.getPos();
                                unit.AddResults(turnResults, "Moving to " + vl.Name);
                            }
                            if(target == null)
                            {
                                unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP, unit);
                                if(unitTarget != null)
                                {
                                    unit.orders.setType(Orders.OrderType.ATTACK);
                                    unit.orders.setTarget(unitTarget);
                                    unit.AddResults(turnResults, "Attacking " + unitTarget.Name);
                                    ordersDone = true;
                                }
                                if(!ordersDone)
                                {
                                    int bearing = rnd.nextInt(360);
                                    double distance = Unit.UnitSize.getTouchDistance(unit.unitSize.getId()) * 2;
                                    target = Utilities.calculateNewPostionFromBearingDistance(unit.getPos(), bearing, distance);
                                }
                            }
                            // Here ordersDone means an attack target was set, so the route and
                            // SCOUT type are applied only to point targets.
                            if(!ordersDone)
                            {
                                unit.orders.findRouteToTargetPoint(frag.act.currentScenario, unit, target, terrainMap);
                                unit.orders.setType(Orders.OrderType.SCOUT);
                                unit.AddResults(turnResults, "Scout to " + frag.act.getLocationString(unit.getPos(), target));
                            }
                            break;
                        case ATTACK:
                            actionTaken = false;
                            if(lookToBuildBridge)
                                actionTaken = lookToBuildBridge(frag,unit, terrainMap, turnResults);

                            if(!actionTaken)
                            {
                                // In a contested region the unit attacks the nearest human unit
                                // whose defenseFP is at most its attackFP scaled by localStatus,
                                // from ×10 when StrongOffensive down to ×0.5 when StrongDefensive.
                                // Example: attackFP 6 at Neutral accepts defenseFP up to 12.
                                if (this.ownership == 2)
                                {
                                    switch (this.localStatus)
                                    {
                                        case StrongOffensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * 10, unit);
                                            break;
                                        case Offensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * 5, unit);
                                            break;
                                        case Neutral:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * 2, unit);
                                            break;
                                        case Defensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * .75f, unit);
                                            break;
                                        case StrongDefensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * .5f, unit);
                                            break;
                                    }

                                    if(unitTarget != null)
                                    {
                                        unit.orders.setTarget(unitTarget);
                                        unit.orders.setType(Orders.OrderType.ATTACK);
                                        unit.AddResults(turnResults, "Attacking " + unitTarget.Name);
                                        ordersDone = true;
                                    }
                                    else
                                    {
                                        // With no attackable enemy, the old route is dropped and,
                                        // unless the unit is engaged, it closes up on the nearest
                                        // AI unit within the same ×10 threshold; otherwise it goes
                                        // for the nearest human-held or unowned VL.
                                        unit.orders.clearRoute();
                                        unitTarget = null;

                                        if(!unit.isEngaged())
                                            unitTarget = getClosestVulnerableUnit(this.aiSide, unit.attackFP * 10, unit);

                                        if(unitTarget != null)
                                        {
                                            int bearing = (int)Utilities.GetBearing(unit.getPos(), unitTarget.getPos());
                                            // Stops short by both units' touch distances so the
                                            // two end up just touching; if they already overlap, a
                                            // distance of 0 or less leaves target null and the
                                            // unit attacks in place.
                                            double distance = Utilities.GetDistance(unit.getPos(), unitTarget.getPos()) - Unit.UnitSize.getTouchDistance(unit.unitSize.getId()) - Unit.UnitSize.getTouchDistance(unitTarget.unitSize.getId());

                                            if(distance > 0)
                                                target = Utilities.calculateNewPostionFromBearingDistance(unit.getPos(), bearing, distance);
                                        }
                                        else
                                        {
                                            vl = GetClosestVPPosition(unit, this.humanSide);
                                            if(vl != null)
                                            {
                                                target = vl.getPos();
                                                unit.AddResults(turnResults, "Moving to " + vl.Name);
                                            }
                                        }

                                        if(!ordersDone)
                                        {
                                            if(target != null)
                                                unit.orders.findRouteToTargetPoint(frag.act.currentScenario, unit, target, terrainMap);
                                            else
                                                target = unit.getPos();

                                            unit.orders.setType(Orders.OrderType.ATTACK);
                                            unit.AddResults(turnResults, "Attack " + frag.act.getLocationString(unit.getPos(), target));
                                            ordersDone = true;
                                        }
                                    }
                                }
                                else
                                {
                                    // Uncontested: head for the nearest VL held by the human side
                                    // or by nobody.
                                    vl = GetClosestVPPosition(unit, this.humanSide);

                                    if(vl != null)
                                    {
                                        target = vl.getPos();
                                        unit.AddResults(turnResults, "Moving to " + vl.Name);
                                    }

                                    // With no such VL, the existing destination is kept. Only when
                                    // the unit is within touch distance of it, or has none, is the
                                    // route cleared and the order made ATTACK; otherwise its
                                    // current orders stand.
                                    if(target == null)
                                    {
                                        target = unit.orders.getDestination();

                                        double distance;
                                        if(target != null)
                                            distance = Utilities.GetDistance(unit.getPos(), target);
                                        else
                                            target = unit.getPos();

                                        distance = Utilities.GetDistance(unit.getPos(), target);
                                        double touchDistance = Unit.UnitSize.getTouchDistance(unit.unitSize.getId());

                                        if(distance < touchDistance)
                                        {
                                            unit.orders.clearRoute();
                                            unit.orders.setType(Orders.OrderType.ATTACK);
                                            unit.AddResults(turnResults, "Attack " + frag.act.getLocationString(unit.getPos(), target));
                                        }
                                        ordersDone = true;
                                    }
                                }

                                // Reached only when a VL was chosen above, so this routes the unit
                                // there with an ATTACK order.
                                if(!ordersDone)
                                {
                                    if(target != null)
                                        unit.orders.findRouteToTargetPoint(frag.act.currentScenario, unit, target, terrainMap);
                                    else
                                        target = unit.getPos();

                                    unit.orders.setType(Orders.OrderType.ATTACK);
                                    unit.AddResults(turnResults, "Attack " + frag.act.getLocationString(unit.getPos(), target));
                                }
                            }
                            break;
                        case DEFEND:
                            actionTaken = false;
                            if(lookToBuildBridge)
                                actionTaken = lookToBuildBridge(frag,unit, terrainMap, turnResults);

                            if(!actionTaken)
                            {
                                // Defenders use lower thresholds than attackers, ×3 down to ×0.25,
                                // so they take on fewer enemy units.
                                if (this.ownership == 2)
                                {
                                    switch (this.localStatus)
                                    {
                                        case StrongOffensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * 3, unit);
                                            break;
                                        case Offensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP, unit);
                                            break;
                                        case Neutral:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * 0.5f, unit);
                                            break;
                                        case Defensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * .35f, unit);
                                            break;
                                        case StrongDefensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * .25f, unit);
                                            break;
                                    }

                                    if(unitTarget != null)
                                    {
                                        unit.orders.setTarget(unitTarget);
                                        unit.orders.setType(Orders.OrderType.ATTACK);
                                        unit.AddResults(turnResults, "Attacking " + unitTarget.Name);
                                        ordersDone = true;
                                    }
                                    else
                                    {
                                        // Otherwise the unit falls back, in order, to the nearest
                                        // AI unit, the nearest defensible terrain, then a VL if it
                                        // still has no point, and takes DEFEND at the chosen point
                                        // or in place.
                                        unit.orders.clearRoute();
                                        unitTarget = null;

                                        if(!unit.isEngaged())
                                            unitTarget = getClosestVulnerableUnit(this.aiSide, unit.attackFP * 10, unit);

                                        if(unitTarget != null)
                                        {
                                            int bearing = (int)Utilities.GetBearing(unit.getPos(), unitTarget.getPos());
                                            double distance = Utilities.GetDistance(unit.getPos(), unitTarget.getPos()) - Unit.UnitSize.getTouchDistance(unit.unitSize.getId()) - Unit.UnitSize.getTouchDistance(unitTarget.unitSize.getId());

                                            if(distance > 0)
                                                target = Utilities.calculateNewPostionFromBearingDistance(unit.getPos(), bearing, distance);
                                        }
                                        else
                                        {
                                            Terrain t = getClosestDefensiveTerrain(unit);

                                            if(t != null)
                                                target = t.getCenter();
                                        }
                                        if(target == null)
                                        {
                                            vl = GetClosestVPPosition(unit, this.humanSide);
                                            if(vl != null)
                                            {
                                                target = vl.getPos();
                                                unit.AddResults(turnResults, "Moving to " + vl.Name);
                                            }
                                        }

                                        if(target != null)
                                            unit.orders.findRouteToTargetPoint(frag.act.currentScenario, unit, target, terrainMap);
                                        else
                                            target = unit.getPos();

                                        unit.orders.setType(Orders.OrderType.DEFEND);
                                        unit.AddResults(turnResults, "Defend " + frag.act.getLocationString(unit.getPos(), target));
                                        ordersDone = true;
                                    }
                                }
                                else
                                {
                                    // Uncontested defenders follow the attack branch: nearest
                                    // human-held or unowned VL, else they hold at their current
                                    // destination once within touch distance.
                                    vl = GetClosestVPPosition(unit, this.humanSide);

                                    if(vl != null)
                                    {
                                        target = vl.getPos();
                                        unit.AddResults(turnResults, "Moving to " + vl.Name);
                                    }

                                    if(target == null)
                                    {
                                        double distance;
                                        target = unit.orders.getDestination();

                                        if(target != null)
                                            distance = Utilities.GetDistance(unit.getPos(), target);
                                        else
                                        {
                                            target = unit.getPos();
                                            distance = 0;
                                        }

                                        double touchDistance = Unit.UnitSize.getTouchDistance(unit.unitSize.getId());
                                        if(distance < touchDistance)
                                        {
                                            unit.orders.clearRoute();
                                            unit.orders.setType(Orders.OrderType.DEFEND);
                                            unit.AddResults(turnResults, "Defend " + frag.act.getLocationString(unit.getPos(), target));
                                        }
                                        ordersDone = true;
                                    }
                                }

                                if(!ordersDone)
                                {
                                    if(target != null)
                                        unit.orders.findRouteToTargetPoint(frag.act.currentScenario, unit, target, terrainMap);
                                    else
                                        target = unit.getPos();

                                    unit.orders.setType(Orders.OrderType.DEFEND);
                                    unit.AddResults(turnResults, "Defend " + frag.act.getLocationString(unit.getPos(), target));
                                }
                            }
                            break;
                        case OCCUPY:
                            actionTaken = false;
                            if(lookToBuildBridge)
                                actionTaken = lookToBuildBridge(frag,unit, terrainMap, turnResults);

                            if(!actionTaken)
                            {
                                // Contested occupiers use thresholds from ×4 to ×0.5; with no
                                // target they take DEFEND orders, not OCCUPY, toward a nearby AI
                                // unit, defensible terrain or a VL.
                                if (this.ownership == 2)
                                {
                                    switch (this.localStatus)
                                    {
                                        case StrongOffensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * 4, unit);
                                            break;
                                        case Offensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * 2, unit);
                                            break;
                                        case Neutral:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * 1.25f, unit);
                                            break;
                                        case Defensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * .75f, unit);
                                            break;
                                        case StrongDefensive:
                                            unitTarget = getClosestVulnerableUnit(this.humanSide, unit.attackFP * .5f, unit);
                                            break;
                                    }

                                    if(unitTarget != null)
                                    {
                                        unit.orders.setTarget(unitTarget);
                                        unit.orders.setType(Orders.OrderType.ATTACK);
                                        unit.AddResults(turnResults, "Attacking " + unitTarget.Name);
                                        ordersDone = true;
                                    }
                                    else
                                    {
                                        unit.orders.clearRoute();
                                        unitTarget = null;

                                        if(!unit.isEngaged())
                                            unitTarget = getClosestVulnerableUnit(this.aiSide, unit.attackFP * 10, unit);

                                        if(unitTarget != null)
                                        {
                                            int bearing = (int)Utilities.GetBearing(unit.getPos(), unitTarget.getPos());
                                            double distance = Utilities.GetDistance(unit.getPos(), unitTarget.getPos()) - Unit.UnitSize.getTouchDistance(unit.unitSize.getId()) - Unit.UnitSize.getTouchDistance(unitTarget.unitSize.getId());

                                            if(distance > 0)
                                                target = Utilities.calculateNewPostionFromBearingDistance(unit.getPos(), bearing, distance);
                                        }
                                        else
                                        {
                                            Terrain t = getClosestDefensiveTerrain(unit);

                                            if(t != null)
                                                target = t.getCenter();

                                            if(target == null)
                                            {
                                                vl = GetClosestVPPosition(unit, this.humanSide);
                                                if(vl != null)
                                                {
                                                    target = vl.getPos();
                                                    unit.AddResults(turnResults, "Moving to " + vl.Name);
                                                }
                                            }
                                        }

                                        if(target != null)
                                            unit.orders.findRouteToTargetPoint(frag.act.currentScenario, unit, target, terrainMap);
                                        else
                                            target = unit.getPos();

                                        unit.orders.setType(Orders.OrderType.DEFEND);
                                        unit.AddResults(turnResults, "Defending " + frag.act.getLocationString(unit.getPos(), target));
                                        ordersDone = true;
                                    }
                                }
                                else
                                {
                                    // Uncontested occupiers prefer the nearest defensible terrain
                                    // over a VL; only the final block below gives the OCCUPY
                                    // order.
                                    Terrain t = getClosestDefensiveTerrain(unit);

                                    if(t != null)
                                        target = t.getCenter();

                                    if(target == null)
                                    {
                                        vl = GetClosestVPPosition(unit, this.humanSide);
                                        if(vl != null)
                                        {
                                            target = vl.getPos();
                                            unit.AddResults(turnResults, "Moving to " + vl.Name);
                                        }
                                    }
                                    // With neither terrain nor VL, the unit keeps its destination
                                    // and switches to DEFEND only once within touch distance of
                                    // it.
                                    if(target == null)
                                    {
                                        target = unit.orders.getDestination();
                                        double distance;

                                        if(target != null)
                                            distance = Utilities.GetDistance(unit.getPos(), target);
                                        else
                                        {
                                            target = unit.getPos();
                                            distance = 0;
                                        }

                                        double touchDistance = Unit.UnitSize.getTouchDistance(unit.unitSize.getId());
                                        if(distance < touchDistance)
                                        {
                                            unit.orders.clearRoute();
                                            unit.orders.setType(Orders.OrderType.DEFEND);
                                            unit.AddResults(turnResults, "Defending " + frag.act.getLocationString(unit.getPos(), target));
                                        }
                                        ordersDone = true;
                                    }
                                }

                                if(!ordersDone)
                                {
                                    if(target != null)
                                        unit.orders.findRouteToTargetPoint(frag.act.currentScenario, unit, target, terrainMap);
                                    else
                                        target = unit.getPos();

                                    unit.AddResults(turnResults, "Occupying " + frag.act.getLocationString(unit.getPos(), target));
                                    unit.orders.setType(Orders.OrderType.OCCUPY);
                                }
                            }
                            break;
                        case BLOWBRIDGE:
                            // Blow-bridge units head for the nearest VL held by the AI or by
                            // nobody; engineers get BLOWBRIDGE and the rest MOVE. With no such VL,
                            // the unit's orders are left unchanged.
                            vl = GetClosestVPPosition(unit, this.aiSide);
                            if(vl != null)
                            {
                                target = vl.getPos();
                                unit.orders.findRouteToTargetPoint(frag.act.currentScenario, unit, target, terrainMap);
                                if(unit.isEngineerUnit())
                                {
                                    unit.orders.setType(Orders.OrderType.BLOWBRIDGE);
                                    unit.AddResults(turnResults, "Move to blow bridge " +  frag.act.getLocationString(unit.getPos(), target));
                                }
                                else
                                {
                                    unit.orders.setType(Orders.OrderType.MOVE);
                                    unit.AddResults(turnResults, "Move to cross bridge " + frag.act.getLocationString(unit.getPos(), target));
                                }
                            }
                            break;
                    }
                }
                else
                {
                    // Unit outside the region: MOVE is set first, so a unit whose destination
                    // already lies inside the bounds keeps its route and simply moves on.
                    target = unit.orders.getDestination();

                    unit.orders.setType(Orders.OrderType.MOVE);
                    if(target == null || !this.bounds.contains(target))
                    {
                        // Otherwise the unit is routed to the region centre and then given the
                        // mission's order type; a BLOWBRIDGE unit keeps MOVE.
                        target = this.bounds.getCenter();
                        Unit parentUnit = unit.parentUnit;

                        unit.orders.findRouteToTargetPoint(frag.act.currentScenario, unit, target, terrainMap);
                        unit.AddResults(turnResults, "Move to " + frag.act.getLocationString(unit.getPos(), target));

                        switch(this.mission.missionType)
                        {
                            case SCOUT:
                                unit.orders.setType(Orders.OrderType.SCOUT);
                                break;
                            case ATTACK:
                                unit.orders.setType(Orders.OrderType.ATTACK);
                                break;
                            case DEFEND:
                                unit.orders.setType(Orders.OrderType.DEFEND);
                                break;
                            case OCCUPY:
                                unit.orders.setType(Orders.OrderType.OCCUPY);
                                break;
                        }
                    }
                }
            }

    }
}
