package ralravan.wargameconstructor2;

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
import ralravan.wargameconstructor2.data.GridCell;
import ralravan.wargameconstructor2.data.Orders;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.Terrain;
import ralravan.wargameconstructor2.data.Unit;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terrain rules that movement, the grid and the AI rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	private GoogleMap map;

	@Before
	public void getMap()
	{
		new MapView(RuntimeEnvironment.getApplication(), null).getMapAsync(m -> map = m);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A square area from (50, 5) to (50.1, 5.1). */
	private Terrain area(TerrainType type)
	{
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
			cell.UpdateDistance2(from, new LatLng(49, 5), 2f, 0);
			GridCell open = new GridCell(b, 0, 0, TerrainType.OpenGround);
			open.UpdateDistance2(from, new LatLng(49, 5), 2f, 0);
			factor[t.ordinal()] = (cell.G_Adj - 2f) / (open.G_Adj - 2f);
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
			grid.put(0, new GridCell(new LatLngBounds(new LatLng(50, 5), new LatLng(50.01, 5.01)), 0, 0, t));
			boolean water = t == TerrainType.Water || t == TerrainType.River;
			boolean landBlocked = water || t == TerrainType.Impassable;
			assertEquals(t.name(), !landBlocked, orders.CanMove(grid, pos, land, 0, 0.1));
			assertEquals(t.name(), water || t == TerrainType.Bridge, orders.CanMove(grid, pos, ship, 0, 0.1));
			assertEquals(t.name(), !landBlocked && t != TerrainType.BlownBridge, orders.getTerrainCellsLand(grid).containsKey(0));
		}
	}
}
