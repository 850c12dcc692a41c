/*
 * Checks terrain geometry, step costs, movement rules, unit reforming, serialisation, route search
 * and AI region rating directly on the model classes, without starting the activity. The map is
 * needed to build a Terrain, and getMap fetches it before each test. area and line build a square
 * zone and an east–west line near (50, 5), and grid builds small grids from row and column pairs.
 */
package ralravan.wargameconstructor2;

import android.graphics.PointF;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralravan.wargameconstructor2.Utilities.TerrainType;
import ralravan.wargameconstructor2.ai.AI_Region;
import ralravan.wargameconstructor2.data.GA;
import ralravan.wargameconstructor2.data.GridCell;
import ralravan.wargameconstructor2.data.Orders;
import ralravan.wargameconstructor2.data.Route;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.Serializer;
import ralravan.wargameconstructor2.data.Terrain;
import ralravan.wargameconstructor2.data.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terrain rules that movement, the grid and the AI rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	/**
	 * Set by the getMapAsync callback, so it is null until the main looper has been idled.
	 */
	private GoogleMap map;

	@Before
	public void getMap()
	{
		new MapView(RuntimeEnvironment.getApplication(), null).getMapAsync(m -> map = m);
		// Idling the main looper runs the callback that stores the map before the test body uses
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A square area from (50, 5) to (50.1, 5.1). */
	private Terrain area(TerrainType type)
	{
		// The four corners go round the square in order.
		return new Terrain("area", map, type, Arrays.asList(new LatLng(50, 5), new LatLng(50, 5.1), new LatLng(50.1, 5.1), new LatLng(50.1, 5)));
	}

	/** A line along latitude 50.05 from longitude 5 to 5.1. */
	private Terrain line(TerrainType type)
	{
		return new Terrain("line", map, type, Arrays.asList(new LatLng(50.05, 5), new LatLng(50.05, 5.1)));
	}

	@Test
	public void areasContainTheirInsideAndLinesTheirNeighbourhood()
	{
		Terrain forest = area(TerrainType.Forest);
		assertTrue(forest.ContainsPoint(new LatLng(50.05, 5.05), 0.1));
		assertFalse(forest.ContainsPoint(new LatLng(50.2, 5.05), 0.1));
		Terrain river = line(TerrainType.River);
		// 0.001 degrees of latitude is about 111 m, and 0.01 degrees is about 1.1 km. With 0.2 the
		// nearer point counts as on the river and the farther one does not. The checks with 9 and
		// 16 pin how the second argument decides membership for the farther point.
		assertTrue(river.ContainsPoint(new LatLng(50.051, 5.05), 0.2));
		assertFalse(river.ContainsPoint(new LatLng(50.06, 5.05), 0.2));
		assertTrue(river.ContainsPoint(new LatLng(50.06, 5.05), 9));
		assertFalse(river.ContainsPoint(new LatLng(50.06, 5.05), 16));
	}

	@Test
	public void terrainAtAPointIsBaseThenZonesWithRoadsWinning()
	{
		Scenario scn = new Scenario();
		scn.baseTerrain = TerrainType.Water.getId();
		scn.terrainList.add(line(TerrainType.Road));
		scn.terrainList.add(area(TerrainType.Forest));
		assertEquals(TerrainType.Water, scn.GetTerrainType(new LatLng(49, 5.05), 0.1));
		assertEquals(TerrainType.Forest, scn.GetTerrainType(new LatLng(50.02, 5.05), 0.1));
		// Road is listed before Forest yet still wins at 50.05. The result therefore does not come
		// from the last zone added overriding earlier ones.
		assertEquals(TerrainType.Road, scn.GetTerrainType(new LatLng(50.05, 5.05), 0.1));
	}

	@Test
	public void stepCostsFollowTheTerrain()
	{
		LatLngBounds b = new LatLngBounds(new LatLng(50.0, 5.0), new LatLng(50.01, 5.01));
		LatLng from = new LatLng(50.1, 5.005);
		float[] factor = new float[TerrainType.values().length];
		for (TerrainType t : TerrainType.values())
		{
			GridCell cell = new GridCell(b, 0, 0, t);
			// The test passes 2 in, so subtracting 2 leaves only this step's cost. The ratio to
			// open ground's step is the terrain multiplier: if open ground adds c, a forest cell
			// adds 1.33c.
			cell.UpdateDistance2(from, new LatLng(49, 5), 2f, 0);
			GridCell open = new GridCell(b, 0, 0, TerrainType.OpenGround);
			open.UpdateDistance2(from, new LatLng(49, 5), 2f, 0);
			factor[t.ordinal()] = (cell.G_Adj - 2f) / (open.G_Adj - 2f);
			// The total F must stay the sum of the heuristic H and the adjusted cost G_Adj for
			// every terrain.
			assertEquals(cell.H + cell.G_Adj, cell.F, 1e-4);
		}
		assertEquals(0.75f, factor[TerrainType.Road.ordinal()], 1e-4);
		assertEquals(0.75f, factor[TerrainType.Bridge.ordinal()], 1e-4);
		assertEquals(1.33f, factor[TerrainType.Forest.ordinal()], 1e-4);
		assertEquals(1.33f, factor[TerrainType.Urban.ordinal()], 1e-4);
		assertEquals(1.5f, factor[TerrainType.ElevatedGround.ordinal()], 1e-4);
		assertEquals(1f, factor[TerrainType.Water.ordinal()], 1e-4);
	}

	@Test
	public void landAndNavalUnitsPassOnlyTheirTerrain()
	{
		HashMap<Integer, GridCell> grid = new HashMap<Integer, GridCell>();
		LatLngBounds whole = new LatLngBounds(new LatLng(50, 5), new LatLng(51, 6));
		grid.put(-1, new GridCell(whole, -1, -1, TerrainType.Impassable));
		LatLng pos = new LatLng(50.005, 5.005);
		Unit land = new Unit();
		Unit ship = new Unit();
		ship.unitType = Unit.UnitType.NAVAL;
		Orders orders = new Orders();
		for (TerrainType t : TerrainType.values())
		{
			// Key 0 is reused for each terrain, so only one cell besides the whole-map cell is
			// present on each pass.
			grid.put(0, new GridCell(new LatLngBounds(new LatLng(50, 5), new LatLng(50.01, 5.01)), 0, 0, t));
			boolean water = t == TerrainType.Water || t == TerrainType.River;
			boolean landBlocked = water || t == TerrainType.Impassable;
			assertEquals(t.name(), !landBlocked, orders.CanMove(grid, pos, land, 0, 0.1));
			assertEquals(t.name(), water || t == TerrainType.Bridge, orders.CanMove(grid, pos, ship, 0, 0.1));
			// BlownBridge is the one terrain where a land unit may stand but which is left out of
			// the land cells. Water and River block land units but are the only terrains, with
			// Bridge, open to ships.
			assertEquals(t.name(), !landBlocked && t != TerrainType.BlownBridge, orders.getTerrainCellsLand(grid).containsKey(0));
		}
	}

	@Test
	public void bridgeSidesAndUnitsOnTheBridge()
	{
		LatLng start = new LatLng(50.0, 5.0);
		LatLng end = Utilities.calculateNewPostionFromBearingDistance(start, 327, 1);
		Terrain bridge = new Terrain("bridge", map, TerrainType.Bridge, Arrays.asList(start, end));
		// A point 0.5 away at bearing 280 is 47° off the bridge's direction of 327, so it lies
		// ahead of the start, like the far end. Bearing 147 points exactly opposite 327, behind
		// the start, so its side must have the opposite sign.
		assertEquals(bridge.sideOfBridge(end), bridge.sideOfBridge(Utilities.calculateNewPostionFromBearingDistance(start, 280, 0.5)));
		assertEquals(-bridge.sideOfBridge(end), bridge.sideOfBridge(Utilities.calculateNewPostionFromBearingDistance(start, 147, 0.5)));

		Unit division = new Unit();
		Unit brigade = new Unit();
		Unit battalion = new Unit();
		division.setCommandUnit(true);
		brigade.setCommandUnit(true);
		division.childUnits.add(brigade);
		brigade.childUnits.add(battalion);
		battalion.setPos(new LatLng(50.051, 5.05));
		// Only the battalion two levels down has a position, 0.001 degrees from the line.
		// ContainsUnit must therefore look through the command units' children.
		assertTrue(line(TerrainType.Bridge).ContainsUnit(division, 9));
	}

	@Test
	public void splitUnitReformsWithoutItsDestroyedChild()
	{
		Unit parent = new Unit();
		parent.setCommandUnit(true);
		parent.setPos(new LatLng(50, 5));
		for (int i = 0; i < 2; i++)
		{
			Unit child = new Unit();
			child.unitSize = Unit.UnitSize.BATTALION;
			child.parentUnit = parent;
			child.supply = 80;
			parent.childUnits.add(child);
		}
		parent.childUnits.get(0).setPos(new LatLng(50, 5));
		// The destroyed child is 2 degrees of latitude, about 222 km, from the parent, yet
		// reforming must still succeed.
		parent.childUnits.get(1).setPos(new LatLng(52, 5));
		parent.childUnits.get(1).setDestroyed();
		assertTrue(parent.childUnits.get(0).ReformIfReady(parent, null));
		assertFalse(parent.isCommandUnit());
		assertEquals(80, parent.supply, 1e-4);
	}

	@Test
	public void savedBytesReadBackOnlyTheAppsClassesWithRoutes()
	{
		// A java.io.File can be serialised but is not one of the app's classes, and reading it
		// back yields null.
		assertNull(Serializer.deserializeObject(Serializer.serializeObject(new java.io.File("scenario.scn"))));
		Route route = new Route();
		route.addPoint(new PointF(1, 2));
		route.addPoint(new PointF(3, 4));
		Route back = (Route) Serializer.deserializeObject(Serializer.serializeObject(route));
		assertEquals(3f, back.getDestination().x, 0);
		// After the round trip, the route keeps both points: the destination is the last point
		// added and currentPos is still the first.
		assertEquals(1f, back.currentPos.x, 0);
	}

	/** A grid over (50, 5) to (51, 6) holding the whole-map cell and these open cells. */
	private static HashMap<Integer, GridCell> grid(int[][] cells)
	{
		HashMap<Integer, GridCell> grid = new HashMap<Integer, GridCell>();
		grid.put(-1, new GridCell(new LatLngBounds(new LatLng(50, 5), new LatLng(51, 6)), -1, -1, TerrainType.Impassable));
		for (int[] rc : cells)
		{
			// Each cell is 0.01 degrees square, with its south-west corner at 50 + row × 0.01 and
			// 5 + col × 0.01. For example, (1,1) spans 50.01–50.02 and 5.01–5.02.
			LatLng sw = new LatLng(50 + rc[0] * 0.01, 5 + rc[1] * 0.01);
			// Keys are row × 1000 + col, so (1,2) is stored under 1002; columns must stay below
			// 1000 to keep keys distinct.
			grid.put(rc[0] * 1000 + rc[1], new GridCell(new LatLngBounds(sw, new LatLng(sw.latitude + 0.01, sw.longitude + 0.01)), rc[0], rc[1], TerrainType.OpenGround));
		}
		return grid;
	}

	@Test(timeout = 20000)
	public void geneticRouteSearchEndsOnSmallAndBlockedGrids()
	{
		// Cells (1,1) and (1,2) have no other neighbour, so every walk reaches the target.
		int[][] pair = {{1, 1}, {1, 2}};
		// The start is the centre of cell (1,1), and the target is the centre of (1,2).
		LatLng start = new LatLng(50.015, 5.015);
		GA few = new GA(grid(pair), start, new LatLng(50.015, 5.025), 3);
		List<GridCell> best = few.GetBestPath();
		assertEquals(2, best.get(best.size() - 1).col);
		// When start and target are the same point, the best path is empty.
		assertEquals(0, new GA(grid(pair), start, start, 100).GetBestPath().size());
		// Neither the start nor the target at (5,5) lies in the grid of (0,0) and (0,1), so no
		// walk can be built. The timeout catches a search that would never end.
		assertTrue(new GA(grid(new int[][] {{0, 0}, {0, 1}}), start, new LatLng(50.055, 5.055), 100).population.isEmpty());
	}

	@Test
	public void supplyUnitsRaiseTheComputersRatingOfItsRegion()
	{
		AI_Region region = new AI_Region(1, new LatLngBounds(new LatLng(50, 5), new LatLng(50.1, 5.1)), true, 4);
		for (Unit.UnitType type : new Unit.UnitType[] {Unit.UnitType.INFANTRY, Unit.UnitType.SUPPLY})
		{
			Unit unit = new Unit();
			unit.unitType = type;
			unit.attackFP = unit.defenseFP = 10;
			unit.supply = 100;
			unit.setPos(new LatLng(50.05, 5.05));
			// Both units sit at the region's centre; one is infantry and one is supply, each with
			// firepower 10 and full supply.
			region.addAIUnit(unit);
		}
		// calcValues must run before figureRating, which rates the region from those totals.
		region.calcValues();
		HashMap<Integer, AI_Region> regions = new HashMap<Integer, AI_Region>();
		regions.put(1, region);
		region.figureRating(regions, true, new ArrayList<Terrain>());
		assertTrue(region.importanceRatingAI >= 100);
		// The region holds no human units, so the human rating stays 0.
		assertEquals(0, region.importanceRatingHuman);
	}
}
