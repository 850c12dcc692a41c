/*
 * Robolectric tests that play whole turns through MainActivity (act). Each test builds a scenario
 * with savePlayableScenario, changes it, and stores it again with act.db.addScenario before a
 * dialog button starts play. The tests then select units and give orders by tapping the map and
 * the order buttons, end the turn with ImageButton01, and idle for 15 seconds before checking the
 * turn count, positions, status text and dialogs. The AI tests skip the buttons: they build an
 * AI_Region over act.currentScenario, call issueOrders, and then read the orders set on the units.
 */
package ralravan.wargameconstructor2;

import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.ai.AI_Region;
import ralravan.wargameconstructor2.ai.RegionMission;
import ralravan.wargameconstructor2.data.GridCell;
import ralravan.wargameconstructor2.data.Terrain;
import ralravan.wargameconstructor2.data.VictoryLocation;
import ralravan.wargameconstructor2.data.Orders;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends AppTestBase
{
	/**
	 * Reads the map fragment's status line, which holds the "End of Turn #n" text once a turn has
	 * been resolved.
	 */
	private String status(MapFragment mf)
	{
		return ((TextView) mf.getView().findViewById(R.id.txtStatus)).getText().toString();
	}

	@Test
	public void playATurnAgainstTheComputer()
	{
		Scenario scn = savePlayableScenario("Skirmish");
		scn.visibilty_range = 50;
		// At latitude 50, 0.02 degrees of longitude is about 0.02 × 111.3 km × cos 50° ≈ 1.4 km,
		// so the enemy sits that far east of longitude 5.0.
		scn.force[1].unitList.get(0).setPos(new LatLng(50.0, 5.02));
		act.db.addScenario(scn, false, true);
		MapFragment mf = (MapFragment) play(R.id.btnPositive);
		Unit mine = act.currentScenario.force[0].unitList.get(0);
		int w = mf.getView().findViewById(R.id.mapview).getWidth();
		int h = mf.getView().findViewById(R.id.mapview).getHeight();
		// The map centre is where the player's unit is drawn, as the selectedUnit assertion
		// confirms.
		tapMap(w / 2f, h / 2f, false);
		assertSame(mine, mf.selectedUnit);
		// ImageButton03 puts the map into attack mode, so the next tap picks a target rather than
		// a destination.
		click(mf.getView(), R.id.ImageButton03);
		// 58 pixels right of centre is where the enemy's marker is expected; the ATTACK assertion
		// shows that the tap hit it.
		tapMap(w / 2f + 58, h / 2f, false);
		assertEquals(Orders.OrderType.ATTACK, mine.orders.getType());
		click(mf.getView(), R.id.ImageButton01);
		idleSeconds(15);
		assertEquals(1, act.currentScenario.currentTurn);
		// The attacker moved toward an enemy lying east, so its longitude must now exceed 5.0.
		assertTrue(mine.getPos().longitude > 5.0);
		assertTrue(status(mf), status(mf).startsWith("End of Turn #1"));
		// ImageButton13 opens a menu; its first item shows the turn report as an expandable list.
		click(mf.getView(), R.id.ImageButton13);
		chooseMenuItem(0);
		ExpandableListView report = (ExpandableListView) dialog().findViewById(R.id.expandableListView1);
		ExpandableListAdapter rows = report.getExpandableListAdapter();
		assertTrue(rows.getGroupCount() > 0);
		boolean casualties = false;
		// The first group's children are checked for a message containing " casual", which shows
		// that the attack was resolved as combat.
		for (int c = 0; c < rows.getChildrenCount(0); c++)
			casualties |= ((TextView) rows.getChildView(0, c, false, null, report).findViewById(R.id.item_message)).getText().toString().contains(" casual");
		assertTrue(casualties);
		// Checks recycling: a group view is tinted light grey and then handed back as convertView.
		// The adapter must reset the text to black rather than keep the stale colour.
		View recycled = rows.getGroupView(0, false, null, report);
		((TextView) recycled.findViewById(R.id.itemtext)).setTextColor(Color.LTGRAY);
		assertEquals(Color.BLACK, ((TextView) rows.getGroupView(0, false, recycled, report).findViewById(R.id.itemtext)).getCurrentTextColor());
	}

	/** Plays the scenario with the first unit of each side given this order, one turn long. */
	private Unit playOneTurnWith(Scenario scn, Orders.OrderType order)
	{
		// A visibility range of 50 lets the sides see each other, so the order can act on the
		// enemy.
		scn.visibilty_range = 50;
		act.db.addScenario(scn, false, true);
		MapFragment mf = (MapFragment) play(R.id.btnPositive);
		Unit mine = act.currentScenario.force[0].unitList.get(0);
		// Sets the order directly on the model, bypassing the buttons and map taps.
		mine.orders.setType(order);
		click(mf.getView(), R.id.ImageButton01);
		idleSeconds(15);
		// Returns the player's unit after the turn, so callers can check its supply or position.
		return mine;
	}

	@Test
	public void scoutAttacksAWeakEnemyAndKeepsItsSupply()
	{
		Scenario scn = savePlayableScenario("Recon");
		scn.force[1].unitList.get(0).setPos(new LatLng(50.0, 5.02));
		scn.force[1].unitList.get(0).defenseFP = 1;
		// The enemy gets defence 1 and cannot split, so it stays a single weak target for the
		// scout.
		scn.force[1].unitList.get(0).setCanSplit(false);
		assertTrue(playOneTurnWith(scn, Orders.OrderType.SCOUT).supply > 50);
	}

	@Test
	public void retreatHeadsAwayFromEnemiesOnBothSidesOfNorth()
	{
		Scenario scn = savePlayableScenario("Withdraw");
		LatLng start = scn.force[0].unitList.get(0).getPos();
		Unit west = scn.force[1].unitList.get(0);
		// Puts one enemy at bearing 350 and the other at bearing 10, both due north within 10°. A
		// plain average of 350 and 10 gives 180, which points south, at the opposite side from the
		// enemies. The enemies actually lie north, so a correct retreat lowers latitude.
		west.setPos(Utilities.calculateNewPostionFromBearingDistance(start, 350, 0.6));
		Unit east = new Unit();
		east.parentForce = scn.force[1];
		east.unitSize = Unit.UnitSize.BATTALION;
		// unitSize is set first because the next unit name is chosen from that size.
		east.Name = scn.force[1].getNextUnitName(east.unitSize);
		east.setDefaults(scn, null);
		east.setPos(Utilities.calculateNewPostionFromBearingDistance(start, 10, 0.6));
		scn.force[1].unitList.add(east);
		west.setCanSplit(false);
		east.setCanSplit(false);
		assertTrue(playOneTurnWith(scn, Orders.OrderType.RETREAT).getPos().latitude < start.latitude);
	}

	/** A region from (50, 5) to (50.1, 5.1) of the game being played, the computer on side 1. */
	private AI_Region region(RegionMission.MISSION_TYPE mission)
	{
		// The region must be built after play has started, because setUnitsIntoRegions reads
		// act.currentScenario.
		AI_Region region = new AI_Region(1, new LatLngBounds(new LatLng(50.0, 5.0), new LatLng(50.1, 5.1)), true, 4);
		region.mission = new RegionMission(1, mission);
		region.setUnitsIntoRegions(act.currentScenario, new ArrayList<Unit>(), new ArrayList<Unit>());
		return region;
	}

	/** A grid whose whole-map cell lies elsewhere, so every route goes straight to its target. */
	private static HashMap<Integer, GridCell> farGrid()
	{
		HashMap<Integer, GridCell> grid = new HashMap<Integer, GridCell>();
		// The only cell is under key -1, and it covers latitudes 40 to 41. Its bounds therefore do
		// not cover any test position near latitude 50.
		grid.put(-1, new GridCell(new LatLngBounds(new LatLng(40, 5), new LatLng(41, 6)), -1, -1, Utilities.TerrainType.Impassable));
		return grid;
	}

	@Test
	public void computerEngineerAttackingAcrossARiverHeadsOverTheBridge()
	{
		Scenario scn = savePlayableScenario("Crossing");
		// Moves the scenario's first location to 50.03, 5.06, close to the engineer on the south
		// bank.
		scn.vlList.get(0).setPos(new LatLng(50.03, 5.06));
		for (int side = 0; side < 2; side++)
		{
			VictoryLocation vl = new VictoryLocation();
			vl.controlledBy = side;
			// Side 0 holds the location at 50.08, north of the bridge that spans 50.05 to 50.06.
			// Side 1 holds the one at 50.01, south of it.
			vl.setPos(new LatLng(side == 0 ? 50.08 : 50.01, 5.05));
			scn.vlList.add(vl);
		}
		act.db.addScenario(scn, false, true);
		MapFragment mf = (MapFragment) play(R.id.btnPositive);
		AI_Region region = region(RegionMission.MISSION_TYPE.ATTACK);
		region.containsRiver = true;
		region.ownership = 2;
		region.bridgeList.add(new Terrain("bridge", mf.map, Utilities.TerrainType.Bridge, Arrays.asList(new LatLng(50.05, 5.05), new LatLng(50.06, 5.05))));
		Unit engineer = act.currentScenario.force[1].unitList.get(0);
		engineer.unitType = Unit.UnitType.ENGINEER;
		engineer.setPos(new LatLng(50.03, 5.05));
		// The engineer is assigned to the mission by hand instead of through region sorting.
		region.mission.unitsAssigned.add(engineer);
		region.issueOrders(mf, farGrid(), new HashMap<Unit, List<String>>());
		// The engineer attacks from 50.03 and must be sent on to the side-0 location at 50.08
		// beyond the river, not stop at the bridge itself.
		assertEquals(50.08, engineer.orders.getDestination().latitude, 1e-6);
	}

	@Test
	public void computerScoutsEachChooseTheirOwnTarget()
	{
		Scenario scn = savePlayableScenario("Patrol");
		// Moves the location to latitude 49.0, well outside the region, so it cannot serve as the
		// inside scout's target.
		scn.vlList.get(0).setPos(new LatLng(49.0, 5.0));
		act.db.addScenario(scn, false, true);
		MapFragment mf = (MapFragment) play(R.id.btnPositive);
		AI_Region region = region(RegionMission.MISSION_TYPE.SCOUT);
		Unit outside = act.currentScenario.force[1].unitList.get(0);
		// The outside unit is 0.52 degrees of latitude south of the inside unit, about 58 km.
		outside.setPos(new LatLng(49.5, 5.05));
		Unit inside = new Unit();
		inside.unitSize = Unit.UnitSize.BATTALION;
		inside.setPos(new LatLng(50.02, 5.02));
		region.mission.unitsAssigned.add(outside);
		region.mission.unitsAssigned.add(inside);
		region.issueOrders(mf, farGrid(), new HashMap<Unit, List<String>>());
		assertEquals(Orders.OrderType.SCOUT, inside.orders.getType());
		// The inside scout's destination must lie within 2 of its own position. A target taken
		// from the distant unit or location would fail this check.
		assertTrue(Utilities.GetDistance(inside.getPos(), inside.orders.getDestination()) < 2);
	}

	@Test
	public void hotSeatPlayersAlternateThenTheTurnRuns()
	{
		savePlayableScenario("Duel");
		// Hot-seat play first shows a message dialog, and its positive button hands the map to the
		// first player.
		play(R.id.btnHotSeat);
		assertTrue(dialog().findViewById(R.id.txtMessage) != null);
		clickInDialog(R.id.btnPositive);
		MapFragment mf = (MapFragment) act.fragment;
		click(mf.getView(), R.id.ImageButton01);
		// After the first player ends the turn, the negative button in the following prompt passes
		// control to the second player, as hasSwitched shows.
		clickInDialog(R.id.btnNegative);
		assertTrue(act.currentScenario.hasSwitched);
		mf = (MapFragment) act.fragment;
		click(mf.getView(), R.id.ImageButton01);
		// The second player's end turn is answered with btnCancel, after which the turn resolves.
		clickInDialog(R.id.btnCancel);
		idleSeconds(15);
		assertEquals(1, act.currentScenario.currentTurn);
		assertTrue(status((MapFragment) act.fragment).startsWith("End of Turn #1"));
	}

	@Test
	public void spectatorWatchesTheComputerPlayBothSides()
	{
		savePlayableScenario("Watch");
		// Starting with btnCancel puts the activity in spectator mode, so the computer plays both
		// sides.
		MapFragment mf = (MapFragment) play(R.id.btnCancel);
		assertTrue(act.spectatorMode);
		click(mf.getView(), R.id.ImageButton01);
		idleSeconds(15);
		assertEquals(1, act.currentScenario.currentTurn);
		assertTrue(status(mf).startsWith("End of Turn #1"));
	}

	@Test
	public void gameInProgressIsSavedForLater()
	{
		// With premium on, saving adds a second entry: the expected count of 2 is the original
		// scenario plus the game in progress.
		act.isPremium = true;
		savePlayableScenario("Campaign");
		play(R.id.btnPositive);
		act.onBackPressed();
		idle();
		assertEquals("Save Game for Later ?", ((TextView) dialog().findViewById(R.id.txtMessage)).getText().toString());
		clickInDialog(R.id.btnPositive);
		assertTrue(act.fragment instanceof WelcomeFragment);
		assertEquals(2, act.db.getAllScenarios().size());
		// The saved copy is stored under the current scenario's ID, with "Scenario In-Progress" at
		// the start of its description.
		assertTrue(act.db.getScenario(act.currentScenario.ID).Description.startsWith("Scenario In-Progress"));
	}

	/**
	 * Ends the turn, waits for it to resolve, and returns the text of the alert dialog that is
	 * then showing.
	 */
	private String endTurnAndGetAlert(MapFragment mf)
	{
		click(mf.getView(), R.id.ImageButton01);
		idleSeconds(15);
		return ((TextView) dialog().findViewById(R.id.txtMessage)).getText().toString();
	}

	@Test
	public void defaultWinnerWinsWhenTheLastTurnIsPlayed()
	{
		Scenario scn = savePlayableScenario("Short");
		// With one turn allowed, ending the first turn also ends the game. Neither side has met
		// its goal, so the side that holds on is named winner.
		scn.maxTurns = 1;
		act.db.addScenario(scn, false, true);
		MapFragment mf = (MapFragment) play(R.id.btnPositive);
		assertEquals("China has held on to win this Scenario!", endTurnAndGetAlert(mf));
	}

	@Test
	public void holdingEnoughVictoryPointsWins()
	{
		Scenario scn = savePlayableScenario("Capture");
		// Places the location under the player's first unit, so that unit captures it during the
		// turn.
		scn.vlList.get(0).setPos(scn.force[0].unitList.get(0).getPos());
		scn.victoryPointsNeededSide1 = 50;
		act.db.addScenario(scn, false, true);
		MapFragment mf = (MapFragment) play(R.id.btnPositive);
		assertEquals("Victory!, US has Achieved thier Goals for this Scenario!", endTurnAndGetAlert(mf));
		// Control passes to side 0, the player's force, which gives the US the victory points it
		// needs.
		assertEquals(0, act.currentScenario.vlList.get(0).controlledBy);
	}

	@Test
	public void ordersDefendAttackBlowBridgeSplitAndRecall()
	{
		Scenario scn = savePlayableScenario("Orders");
		scn.visibilty_range = 50;
		// Only an engineer can take the blow-bridge order used later in this test.
		scn.force[0].unitList.get(0).unitType = Unit.UnitType.ENGINEER;
		act.db.addScenario(scn, false, true);
		MapFragment mf = (MapFragment) play(R.id.btnPositive);
		Unit mine = act.currentScenario.force[0].unitList.get(0);
		Unit enemy = act.currentScenario.force[1].unitList.get(0);
		int w = mf.getView().findViewById(R.id.mapview).getWidth();
		int h = mf.getView().findViewById(R.id.mapview).getHeight();
		tapMap(w / 2f, h / 2f, false);
		click(mf.getView(), R.id.ImageButton02);
		// The move point at (+73, −45) pixels is about half the offset of the enemy at (+146,
		// −91).
		tapMap(w / 2f + 73, h / 2f - 45, false);
		assertEquals(Orders.OrderType.MOVE, mine.orders.getType());
		// ImageButton04 replaces the move order with DEFEND without a map tap.
		click(mf.getView(), R.id.ImageButton04);
		assertEquals(Orders.OrderType.DEFEND, mine.orders.getType());
		click(mf.getView(), R.id.ImageButton03);
		tapMap(w / 2f + 146, h / 2f - 91, false);
		assertEquals(Orders.OrderType.ATTACK, mine.orders.getType());
		assertSame(enemy, mine.orders.getTarget());
		// The blow-bridge tap reuses the move point, where a bridge is expected.
		click(mf.getView(), R.id.ImageButton07);
		tapMap(w / 2f + 73, h / 2f - 45, false);
		assertEquals(Orders.OrderType.BLOWBRIDGE, mine.orders.getType());
		// ImageButton05 splits the unit into four child units, and the parent becomes a command
		// unit.
		click(mf.getView(), R.id.ImageButton05);
		assertTrue(mine.isCommandUnit());
		assertEquals(4, mine.childUnits.size());
		click(mf.getView(), R.id.ImageButton08);
		// With ImageButton08 active, a tap 25 pixels above centre reselects the parent command
		// unit.
		tapMap(w / 2f, h / 2f - 25, false);
		assertSame(mine, mf.selectedUnit);
		for (Unit child : mine.childUnits)
		{
			child.fatigue = 0.5f;
			child.orders.addPointToRoute(enemy.getPos());
		}
		// Defending on the parent clears every child's route. The shown average fatigue is the
		// mean of the four children's 0.5 each, displayed as 50%.
		click(mf.getView(), R.id.ImageButton04);
		assertTrue(((TextView) mf.getView().findViewById(R.id.txtLine3)).getText().toString().endsWith("Ave/Fatg: 50%"));
		for (Unit child : mine.childUnits)
			assertTrue(child.orders.getRoute().isEmpty());
		assertTrue(mf.getView().findViewById(R.id.ImageButton06).isEnabled());
		// ImageButton06, enabled once the unit has children, sends each child a RECALL order.
		click(mf.getView(), R.id.ImageButton06);
		for (Unit child : mine.childUnits)
			assertEquals(Orders.OrderType.RECALL, child.orders.getType());
	}
}
