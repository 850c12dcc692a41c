package ralravan.wargameconstructor2.ai;

import com.google.android.gms.maps.model.LatLng;

import ralravan.wargameconstructor2.Utilities;
import ralravan.wargameconstructor2.data.Force;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.Terrain;
import ralravan.wargameconstructor2.data.Unit;
import ralravan.wargameconstructor2.data.Unit.UnitType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Contains information about missions on regions as determined by the AI.
 */
public class RegionMission implements Serializable {
    private static final long serialVersionUID = 1L;
    public MISSION_TYPE missionType; // AI Mission Type that will be attempted.
    public Integer regionID; // Region to try doing the mission in.
    public Terrain bridge; // Bridge the mission is done on, if any.
    public float FP_Assigned; // how much FP has actualy been assigned.
    public List<Unit> unitsAssigned = new ArrayList<>(); // Units assigned for the mission by AssignAssets()
    public MISSION_STATUS status;

    /* Creates a pending mission; units are assigned to it using AssignAssets. */
    public RegionMission(int regionID, MISSION_TYPE missionType) {
        // Initial Status will be PENDING until either assets have been allocated or it has been aborted.
        this.regionID = regionID;
        this.missionType = missionType;
        this.FP_Assigned = 0f;
        // Status stays PENDING until AssignAssets sets it to ACTIVE or ABORTED.
        this.status = MISSION_STATUS.PENDING;
        this.bridge = null;
    }


    /**
     * Assign available Units for the designated MissionType.
     * FP_REQ: Amount of FP the mission aims to have assigned.
     * FP_MIN = Minimum amount of FP required to set the mission to ACTIVE.
     */
    public RegionMission AssignAssets(Scenario scn, AI_Region region, float FP_REQ, float FP_MIN, Force ownForce,
    HashMap<Unit, List<String>> turnResults) {
        // First, sort this units in ownForce by their distance from the target!
        List<Unit> units = ownForce.getMissionAvailableUnits(region.containsWater);
        // Distances are measured to the centre of the region's bounds.
        LatLng targetPos = region.bounds.getCenter();
        for (Unit u : units) {
            // The distance is truncated to an int for the comparator, so units whose distances
            // differ by less than one whole unit tie.
            u.distanceFromTarget = (int)Utilities.GetDistance(u.getPos(), targetPos);
        }
        // The sort relies on distanceFromTarget, which the loop above writes onto the shared Unit
        // objects.
        Collections.sort(units, new UnitDistanceComparator());

        // Loop through the units and assign them as needed
        if (region.containsWater) {
            // The callee returns a running total that starts from FP_Assigned, not just the FP it
            // added. This sum equals the mission total only while FP_Assigned starts at 0, as it
            // does after the constructor.
            FP_Assigned += AllocateNavalUnitToMission(this, FP_REQ, units, turnResults);
        } else {
            FP_Assigned += AllocateUnitToMission(this, FP_REQ, units, region.containsRiver, turnResults);
        }

        // For example, FP_MIN 6 with 5 FP gathered aborts the mission and resets FP_Assigned to 0.
        // Units split during allocation stay split.
        if (FP_Assigned < FP_MIN) {
            // If not enough units are available to do the mission,it's outright aborted
            // and its units are released by setting their allocation ID to 0.
            this.status = MISSION_STATUS.ABORTED;
            for (Unit u : this.unitsAssigned) {
                // An allocation ID of 0 marks a unit as free for other missions.
                u.missionAllocationID = 0;
            }
            FP_Assigned = 0;
            unitsAssigned.clear();
        } else {
            // Missions are remembered for their units.
            this.status = MISSION_STATUS.ACTIVE;
            for (Unit u : this.unitsAssigned) {
                // A unit is tied to its mission by region ID.
                u.missionAllocationID = this.regionID;
            }
        }
        return this;
    }

    /**
     * The result is a new list: the desired type first, then all other types, then the undesired
     * type. Distance order is kept within each group. Each unit appears exactly once only while
     * desired and undesired differ.
     */
    private List<Unit> SortUnits(List<Unit> units, UnitType unitTypeDesired, UnitType unitTypeUndesired) {
        List<Unit> retVal = new ArrayList<>();
        for (Unit u : units) { if (u.unitType == unitTypeDesired) retVal.add(u); }
        for (Unit u : units) { if (u.unitType != unitTypeDesired && u.unitType != unitTypeUndesired) retVal.add(u); }
        for (Unit u : units) { if (u.unitType == unitTypeUndesired) retVal.add(u); }
        return retVal;
    }


    /**
     * SCOUT prefers cavalry, OCCUPY prefers infantry, and ATTACK and DEFEND execute the same allocation code.
     * Where the region contains a river, engineers are preferred instead.
     * BLOWBRIDGE takes a single unit of any type.
     */
    public float AllocateUnitToMission(
            RegionMission mission, // Assigned mission
            float FP_REQUIRED, // Total amount of FP that the mission requires.
            List<Unit> sortedUnits, // Sorted list of units (by distance). Sorting is done in AssignAssets.
            boolean regionContainsRiver, // if at least one tile in this region containes a river.
            HashMap<Unit, List<String>> turnResults
            ) {
        // Returns the total FP assigned.
        float FPSum = mission.FP_Assigned;
        boolean missionFPFull = false;
        Unit u;

        switch (mission.missionType) {

            case SCOUT:
                List<Unit> uList = SortUnits(sortedUnits, UnitType.CAVALRY, UnitType.ENGINEER);
                Iterator<Unit> unitIter = uList.iterator();
                while (unitIter.hasNext()) {
                    u = unitIter.next();
                    if (missionFPFull == false) {
                        if (u.unitType == UnitType.CAVALRY) {
                            // Split double strength units if possible.
                            if (u.getCanSplit() && FP_REQUIRED < (u.attackFP * 0.5)) {
                                u.Split(null, turnResults);
                                for (Unit uu : u.childUnits) {
                                    // Children are added while the sum is still short, so the last
                                    // child added may push the total past the requirement.
                                    if (FPSum < FP_REQUIRED) {
                                        FPSum += uu.attackFP;
                                        mission.unitsAssigned.add(uu);
                                    }
                                }
                            } else {
                                FPSum += u.attackFP;
                                mission.unitsAssigned.add(u);
                            }
                            // Fullness is checked only after a whole unit is added, so the total
                            // can overshoot. For example, FP_REQUIRED 5 with two cavalry of FP 4
                            // each ends at 8.
                            if (FPSum >= FP_REQUIRED) missionFPFull = true;
                        }
                    }
                }

                // The second pass takes any remaining land unit except command units, still
                // nearest first within the SortUnits groups.
                if (FPSum < FP_REQUIRED) {
                    unitIter = uList.iterator();
                    while (unitIter.hasNext()) {
                        u = unitIter.next();
                        if ((missionFPFull == false) & (mission.unitsAssigned.contains(u) == false)) {
                            if (u.isNavalUnit() == false && u.isCommandUnit() == false) {
                                if (u.getCanSplit() && FP_REQUIRED < (u.attackFP * 0.5)) {
                                    u.Split(null, turnResults);
                                    for (Unit uu : u.childUnits) {
                                        if (FPSum < FP_REQUIRED) {
                                            FPSum += uu.attackFP;
                                            mission.unitsAssigned.add(uu);
                                        }
                                    }
                                } else {
                                    FPSum += u.attackFP;
                                    mission.unitsAssigned.add(u);
                                }
                            }
                        }
                        if (FPSum >= FP_REQUIRED) missionFPFull = true;
                    }
                }
                break;

            case ATTACK:
            case DEFEND:
                missionFPFull = false;
                List<Unit> unitList;
                // With a river, engineers are tried first and cavalry last. Otherwise cavalry
                // comes first and engineers last. Only naval units are excluded here, so command
                // units can be assigned.
                if (regionContainsRiver) {
                    unitList = SortUnits(sortedUnits, UnitType.ENGINEER, UnitType.CAVALRY);
                } else {
                    unitList = SortUnits(sortedUnits, UnitType.CAVALRY, UnitType.ENGINEER);
                }

                if (FPSum < FP_REQUIRED) {
                    Iterator<Unit> iter = unitList.iterator();
                    while (iter.hasNext()) {
                        u = iter.next();
                        if (missionFPFull == false && mission.unitsAssigned.contains(u) == false) {
                            if (u.isNavalUnit() == false) {
                                // Split double strength units if possible.
                                if (u.getCanSplit() && FP_REQUIRED < (u.attackFP * 0.5)) {
                                    u.Split(null, turnResults);
                                    Iterator<Unit> iter2 = u.childUnits.iterator();
                                    while (iter2.hasNext()) {
                                        Unit uu = iter2.next();
                                        FPSum += uu.attackFP;
                                        mission.unitsAssigned.add(uu);
                                        if (FPSum >= FP_REQUIRED) {
                                            missionFPFull = true;
                                            break;
                                        }
                                    }
                                } else {
                                    FPSum += u.attackFP;
                                    mission.unitsAssigned.add(u);
                                }
                            }
                        }
                        if (FPSum >= FP_REQUIRED) missionFPFull = true;
                    }
                }
                break;

            case OCCUPY:
                missionFPFull = false;
                List<Unit> units2;
                if (regionContainsRiver) {
                    units2 = SortUnits(sortedUnits, UnitType.ENGINEER, UnitType.CAVALRY);
                } else {
                    units2 = SortUnits(sortedUnits, UnitType.INFANTRY, UnitType.ENGINEER);
                }
                
                Iterator<Unit> iter3 = units2.iterator();
                while (iter3.hasNext()) {
                    u = iter3.next();
                    if (missionFPFull == false) {
                        // Even when a river puts engineers at the front of the list, this first
                        // pass takes only infantry. Engineers are reached in the second pass.
                        if (u.unitType == UnitType.INFANTRY) {
                            // Split double strength units if possible.
                            if (u.getCanSplit() && FP_REQUIRED < (u.attackFP * 0.5)) {
                                u.Split(null, turnResults);
                                for (Unit uu : u.childUnits) {
                                    FPSum += uu.attackFP;
                                    mission.unitsAssigned.add(uu);
                                    if (FPSum >= FP_REQUIRED) {
                                        missionFPFull = true;
                                        break;
                                    }
                                }
                            } else {
                                FPSum += u.attackFP;
                                mission.unitsAssigned.add(u);
                            }
                        }
                    }
                    if (FPSum >= FP_REQUIRED) missionFPFull = true;
                }

                if (FPSum < FP_REQUIRED) {
                    Iterator<Unit> iter4 = units2.iterator();
                    while (iter4.hasNext()) {
                        u = iter4.next();
                        if ((missionFPFull == false && mission.unitsAssigned.contains(u) == false)) {
                            if (u.isNavalUnit() == false) {
                                if (u.isCommandUnit() == false) {
                                    // Split double strength units if possible.
                                    if (u.getCanSplit() && FP_REQUIRED < (u.attackFP * 0.5)) {
                                        u.Split(null, turnResults);
                                        for (Unit uu : u.childUnits) {
                                            FPSum += uu.attackFP;
                                            mission.unitsAssigned.add(uu);
                                            if (FPSum >= FP_REQUIRED) {
                                                missionFPFull = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        FPSum += u.attackFP;
                                        mission.unitsAssigned.add(u);
                                    }
                                }
                            }
                        }
                        if (FPSum >= FP_REQUIRED) missionFPFull = true;
                    }
                }
                break;

            // With nothing assigned, any FP_MIN above 0 makes AssignAssets abort this mission.
            case IGNORE:
                // Don't assign units to this mission!
                break;

            case BLOWBRIDGE:
                // Only one unit is required, and it can be a unit of ANY type!
                this.status = MISSION_STATUS.ACTIVE;
                // The nearest unit is taken whatever its type, including naval and command units.
                // With an empty list, nothing is assigned.
                Iterator<Unit> iter5 = sortedUnits.iterator();
                if (iter5.hasNext()) {
                    u = iter5.next();
                    mission.unitsAssigned.add(u);
                    u.missionAllocationID = this.regionID;
                }
                break;
        }
        return FPSum;
    }

    public float AllocateNavalUnitToMission(
            RegionMission mission,
            float FP_REQUIRED,
            List<Unit> units,
            HashMap<Unit, List<String>> turnResults
            ) {
        // Returns the total FP assigned.
        float FPSum = mission.FP_Assigned;
        
        // IGNORE and BLOWBRIDGE have no case here, so water regions return the starting FP
        // unchanged for them.
        switch (mission.missionType) {

            // Naval scouting takes only units whose type is NAVAL, nearest first, stopping once
            // the requirement is met.
            case SCOUT:
                Iterator<Unit> iter1 = units.iterator();
                while (iter1.hasNext()) {
                    Unit u = iter1.next();
                    if (u.unitType == UnitType.NAVAL) {
                        FPSum += u.attackFP;
                        mission.unitsAssigned.add(u);
                        if (FPSum >= FP_REQUIRED) break;
                    }
                }
                break;

            case ATTACK:
            case DEFEND:
                if (FPSum < FP_REQUIRED) {
                    Iterator<Unit> iter2 = units.iterator();
                    while (iter2.hasNext()) {
                        Unit u = iter2.next();
                        if (!mission.unitsAssigned.contains(u)) {
                            if (u.isNavalUnit()) {
                                FPSum += u.attackFP;
                                mission.unitsAssigned.add(u);

                                if (FPSum >= FP_REQUIRED) break;
                            }
                        }
                    }
                }
                break;

            case OCCUPY:
                Iterator<Unit> iter3 = units.iterator();
                while (iter3.hasNext()) {
                    Unit u = iter3.next();
                    if (u.isNavalUnit()) {
                        FPSum += u.attackFP;
                        mission.unitsAssigned.add(u);
                        if (FPSum >= FP_REQUIRED) break;
                    }
                }
                
                if (FPSum < FP_REQUIRED) {
                    Iterator<Unit> iter2 = units.iterator();
                    while (iter2.hasNext()) {
                        Unit u = iter2.next();
                        if (!mission.unitsAssigned.contains(u)) {
                            if (u.isNavalUnit()) {
                                FPSum += u.attackFP;
                                mission.unitsAssigned.add(u);

                                if (FPSum >= FP_REQUIRED) break;
                            }
                        }
                    }
                }
                break;
        }
        return FPSum;
    }


    public class UnitDistanceComparator implements Comparator<Unit> {
        @Override
        public int compare(Unit x, Unit y) {
            // Ascending distance, so the nearest unit comes first. Collections.sort is stable, so
            // units at equal whole-number distance keep their order from getMissionAvailableUnits.
            return x.distanceFromTarget - y.distanceFromTarget;
        }
    }


    public static enum MISSION_STATUS {
        ACTIVE(0), // Mission is active, and enough forces have been assigned to the mission.
        PENDING(1), // Mission has not yet been set.
        ABORTED(2), // Mission is aborted (For instance, due to being low on FP)
        COMPLETED(3); // Mission has been completed and succefully executed.

        private final int id;
        MISSION_STATUS(int id) { this.id = id; }
        public int getId() { return id; }
        private static final int amount = EnumSet.allOf(MISSION_STATUS.class).size();
        private static MISSION_STATUS[] val = new MISSION_STATUS[amount];
        static {
            for (MISSION_STATUS q : EnumSet.allOf(MISSION_STATUS.class)) {
                val[q.ordinal()] = q;
            }
        }
        /**
         * fromInt indexes by ordinal, which matches each id only while ids follow declaration
         * order. An index outside 0..3 throws ArrayIndexOutOfBoundsException.
         */
        public static MISSION_STATUS fromInt(int i) { return val[i]; }
        public static String getName(int id) {
            // The names follow declaration order and must be kept in step when a status is added.
            String[] names = {"Active", "Pending", "Aborted", "Completed"};
            return names[id];
        }
    }

    public static enum MISSION_TYPE {
        SCOUT(0), // Scout mission, preferring cavalry.
        ATTACK(1), // Attack mission.
        DEFEND(2), // Defend mission.
        OCCUPY(3), // Occupy mission, preferring infantry.
        IGNORE(4), // Ignore mission: Explicitly forbid the AI from doing anything about a region.
        BLOWBRIDGE(5) // Blow up a bridge; a single unit of any type is assigned.
        ;

        private final int id;
        MISSION_TYPE(int id) { this.id = id; }
        public int getId() { return id; }
        private static final int amount = EnumSet.allOf(MISSION_TYPE.class).size();
        private static MISSION_TYPE[] val = new MISSION_TYPE[amount];
        static {
            for (MISSION_TYPE q : EnumSet.allOf(MISSION_TYPE.class)) {
                val[q.ordinal()] = q;
            }
        }
        /**
         * Indexed by ordinal, so fromInt(getId()) returns the same constant only while ids follow
         * declaration order. An index outside 0..5 throws ArrayIndexOutOfBoundsException.
         */
        public static MISSION_TYPE fromInt(int i) { return val[i]; }
        public static String getName(int id) {
            // The names follow declaration order and must be kept in step when a mission type is
            // added.
            String[] names = {"Scout", "Attack", "Defend", "Occupy", "Ignore", "Blow Bridge"};
            return names[id];
        }
    }
}
