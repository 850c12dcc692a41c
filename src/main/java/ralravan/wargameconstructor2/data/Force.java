/*
 * Holds one side of a scenario: its name, flag, colour and a tree of units whose top level is
 * unitList and whose deeper levels hang off each unit's childUnits. Methods walk that tree
 * recursively, treating command units as containers and other units as leaves, to count units,
 * gather supply units or units free for a mission, reset mission allocations and roll firepower up
 * into commanders. It also keeps one counter per unit size so generated unit names keep counting
 * up. Being Serializable, it is stored whole inside a scenario; Deserialize passes that step on to
 * each top-level unit.
 */
package ralravan.wargameconstructor2.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Force implements Serializable {
	
	public String ForceName = "Default";
	public List<Unit> unitList = new ArrayList<Unit>();
	public int forceFlag;
	public int forceColor;
	
	/**
	 * One counter per unit size for generated names, each starting at 1; clone copies them so a
	 * copy continues the same numbering.
	 */
	private int nextArmy = 1;
	private int nextCorps = 1;
	private int nextDivision = 1;
	private int nextBrigade = 1;
	private int nextRegiment = 1;
	private int nextBattalion = 1;
	private int nextCompany = 1;
	private int nextPlatoon = 1;
	private int nextSection = 1;
	private int nextSquad = 1;
	
	public Force(){
		
	}
	
	public Force(String name, int flag, int color){
		this.ForceName = name;
		this.forceFlag = flag;
		this.forceColor = color;
	}
	
	@Override
	public Force clone(){
		Force clone = new Force();
		clone.ForceName = this.ForceName;
		clone.forceFlag = this.forceFlag;
		clone.forceColor = this.forceColor;
		clone.nextArmy = this.nextArmy;
		clone.nextCorps = this.nextCorps;
		clone.nextDivision = this.nextDivision;
		clone.nextBrigade = this.nextBrigade;
		clone.nextRegiment = this.nextRegiment;
		clone.nextBattalion = this.nextBattalion;
		clone.nextCompany = this.nextCompany;
		clone.nextPlatoon = this.nextPlatoon;
		clone.nextSection = this.nextSection;
		clone.nextSquad = this.nextSquad;
		// The list is new but holds the same Unit objects, so changing a unit through the clone
		// changes the original too.
		for (Unit u : this.unitList){
			clone.unitList.add(u);
		}
		return clone;
	}
	
	/**
	 * Each call uses up one number for that size: the third BRIGADE request returns "3rd Brigade"
	 * and leaves nextBrigade at 4. A size with no case here yields an empty name.
	 */
	public String getNextUnitName(Unit.UnitSize type){

		String name = "";
		int next;
		switch (type) {
		case ARMY:
			next = nextArmy;
			nextArmy ++;
			name = String.valueOf(next) + getSuffix(next) + " Army";
			break;
		case CORPS:
			next = nextCorps;
			nextCorps ++;
			name = String.valueOf(next) + getSuffix(next) + " Corps";
			break;
		case DIVISION:
	    	next = nextDivision;
	    	nextDivision ++;
	    	name = String.valueOf(next) + getSuffix(next) + " Division";
			break;
		case BRIGADE:
	    	next = nextBrigade;
	    	nextBrigade ++;
	    	name = String.valueOf(next) + getSuffix(next) + " Brigade";
			break;
		case REGIMENT:
	    	next = nextRegiment;
	    	nextRegiment ++;
	    	name = String.valueOf(next) + getSuffix(next) + " Regiment";
			break;
		case BATTALION:
	    	next = nextBattalion;
	    	nextBattalion ++;
	    	name = String.valueOf(next) + getSuffix(next) + " Battalion";
			break;
		case COMPANY:
	    	next = nextCompany;
	    	nextCompany ++;
	    	// Companies 1 to 12 get phonetic-alphabet names; from 13 on they fall back to
	    	// ordinals, e.g. "13th Company".
	    	switch (next){
			case 1:
		    	name = "Alpha Company";
		    	break;
			case 2:
		    	name = "Bravo Company";
		    	break;
			case 3:
		    	name = "Charlie Company";
		    	break;
			case 4:
		    	name = "Delta Company";
		    	break;
			case 5:
		    	name = "Echo Company";
		    	break;
			case 6:
		    	name = "Foxtrot Company";
		    	break;
			case 7:
		    	name = "Golf Company";
		    	break;
			case 8:
		    	name = "Hotel Company";
		    	break;
			case 9:
		    	name = "India Company";
		    	break;
			case 10:
		    	name = "Juliett Company";
		    	break;
			case 11:
		    	name = "Kilo Company";
		    	break;
			case 12:
		    	name = "Lima Company";
		    	break;
			default:
		    	name = String.valueOf(next) + getSuffix(next) + " Company";
		    	break;
			}
		    break;
		case PLATOON:
	    	next = nextPlatoon;
	    	nextPlatoon ++;
	    	name = String.valueOf(next) + getSuffix(next) + " Platoon";
			break;
		case SECTION:
	    	next = nextSection;
	    	nextSection ++;
	    	name = String.valueOf(next) + getSuffix(next) + " Section";
			break;
		case SQUAD:
	    	next = nextSquad;
	    	nextSquad ++;
	    	name = String.valueOf(next) + getSuffix(next) + " Squad";
			break;
		}
		return name;
	}
	/**
	 * Examples: 112 % 100 is 12, so "th"; 22 ends in 2, so "nd"; 101 % 100 is 1, so "st".
	 */
	private String getSuffix(int value) {
		// 11, 12 and 13 take "th" despite their last digit
		if (value % 100 >= 11 && value % 100 <= 13) {
			return "th";
		}
		String suf = "";
		// A negative value leaves a negative remainder that matches no case, so the suffix is
		// empty.
		switch(value % 10){case 0: suf = "th"; break;
		case 1: suf = "st"; break;
		case 2: suf = "nd"; break;
		case 3: suf = "rd"; break;
		case 4: suf = "th"; break;
		case 5: suf = "th"; break;
		case 6: suf = "th"; break;
		case 7: suf = "th"; break;
		case 8: suf = "th"; break;
		case 9: suf = "th"; break;		
		}
		return suf;
	}
	
	/**
	 * Counts only non-command units; a command child adds the count of its own subtree instead of
	 * 1. A brigade holding two battalions and a regiment of three companies gives 5.
	 */
	private int UpdateChildUnitCount(Unit parent){
		int count = 0;
		for (Unit u : parent.childUnits){
			if (!u.isCommandUnit()){
				count ++;
			}else{
				count += UpdateChildUnitCount(u);
			}
		}
		return count;
	}
	
	public int getUnitCount(){
		int count = 0;
		for (Unit u : unitList){
			if (!u.isCommandUnit()){
				count ++;
			}else{
				count += UpdateChildUnitCount(u);
			}
		}
		return count;
	}
	
	public void Deserialize(){
		for (Unit u : unitList)
		{
			u.Deserialize();
		}
	}
	
	/**
	 * Passes through command, non-supply and destroyed units to their children; a live non-command
	 * supply unit is added and its own children are not searched.
	 */
	private void getChildSupplyUnits(Unit parent, List<Unit> list){
		if (parent.isCommandUnit() || parent.unitType != Unit.UnitType.SUPPLY || parent.isDestroyed()){
			for (Unit u : parent.childUnits){
				getChildSupplyUnits(u, list);
			}
		}else{
			list.add(parent);
		}
	}
	
	public List<Unit> getSupplyUnits(){
		List<Unit> retVal = new ArrayList<Unit>();
		for (Unit u : unitList){
			if (u.unitType == Unit.UnitType.SUPPLY && !u.isCommandUnit() && !u.isDestroyed()){
				retVal.add(u);
			}else{
				for(Unit a : u.childUnits){
					getChildSupplyUnits(a, retVal);
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Searches only the top-level list, not nested child units; null when no ID matches.
	 */
	public Unit getUnit(String ID){
		Unit retVal = null;
		for (Unit u : unitList){
			if (u.ID.equals(ID)){
				retVal = u;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Position within the top-level list, or -1 when absent.
	 */
	public int getUnitIndex(String ID) {
		int retVal = -1;
		int index = 0;
		for (Unit u : unitList) {
			if (u.ID.equals(ID)) {
				retVal = index;
				break;
			}
			index++;
		}
		return retVal;
	}
	
	public String getName() {
		return ForceName;
	}
	
	public void setName(String string) {
		ForceName = string;
	}

	/**
	 * Only command units are zeroed and rebuilt; a top-level non-command unit keeps its own
	 * firepower.
	 */
	public void ConsolodateUnitFP() {
		for (Unit u : unitList){
			if (u.isCommandUnit()) {
				u.attackFP = 0;
				u.defenseFP = 0;
				RecurseConsolodateUnitFP(u);
			}
		}
	}
	
	/**
	 * A command child is zeroed and summed before its totals are added, so a brigade with
	 * battalions of attack 4 and 6 becomes 10, and a division holding that brigade and a battalion
	 * of 3 becomes 13.
	 */
	public void RecurseConsolodateUnitFP(Unit parent) {
		for (Unit u : parent.childUnits){
			if (u.isCommandUnit()) {
				u.attackFP = 0;
				u.defenseFP = 0;
				RecurseConsolodateUnitFP(u);
			}
			parent.attackFP += u.attackFP;
			parent.defenseFP += u.defenseFP;
		}
	}
	
	public void RecurseResetTempMissionAllocation(Unit parentUnit){
		for (Unit u : parentUnit.childUnits){
			if (u.isCommandUnit()) {
				RecurseResetTempMissionAllocation(u);
			}
			u.missionAllocationID = 0;
		}
	}
	
	/**
	 * Clears the allocation on every unit in the tree, command units included, making all of them
	 * free again.
	 */
	public void ResetTempMissionAllocation(){
		for(Unit u : unitList){
			if (u.isCommandUnit()){
				RecurseResetTempMissionAllocation(u);
			}
			u.missionAllocationID = 0;
		}
	}
	
	/**
	 * Adds a unit only if it is a non-command unit that is not destroyed, not allocated (ID 0) and
	 * not supply; when containsWater is true it must also be naval or artillery.
	 */
	public void RecurseGetMissionAvailableUnits(Unit parentUnit, List<Unit> unitList, boolean containsWater){
		for (Unit u : parentUnit.childUnits){
			if (u.isCommandUnit()){
				RecurseGetMissionAvailableUnits(u, unitList, containsWater);
			}else{
				if (!u.isDestroyed() && u.missionAllocationID == 0 && !u.isSupplyUnit() && (!containsWater || (u.isNavalUnit() || u.isArtilleryUnit()))){
					unitList.add(u);
				}
			}
		}
	}
	
	public List<Unit> getMissionAvailableUnits(boolean containsWater){
		List<Unit> unitList = new ArrayList<Unit>();
		for (Unit u : this.unitList){
			if (u.isCommandUnit()){
				RecurseGetMissionAvailableUnits(u, unitList, containsWater);
			}else{
				if (!u.isDestroyed() && u.missionAllocationID == 0 && !u.isSupplyUnit() && (!containsWater || (u.isNavalUnit() || u.isArtilleryUnit()))){
					unitList.add(u);
				}
			}
		}
		return unitList;
	}
	
	/**
	 * Fixed so stored scenario blobs stay readable while this class changes compatibly.
	 */
	private static final long serialVersionUID = 1L;
}
