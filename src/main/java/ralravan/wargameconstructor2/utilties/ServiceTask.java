/*
 * Runs map grid jobs for a MapFragment on a background thread. The first argument picks the job,
 * and the next three supply the activity, the fragment and the shared grid map. BUILDGRID refills
 * the map as a 100 by 100 grid over the scenario bounds. OWNERSHIP gives each cell to the side
 * with the nearest ground unit and then finds the front lines, while UPDATEFRONTLINES uses the
 * owners already stored. onPostExecute reports success with both lines, or failure when an
 * exception was caught.
 */
package ralravan.wargameconstructor2.utilties;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.MapFragment;
import ralravan.wargameconstructor2.Utilities;
import ralravan.wargameconstructor2.data.GridCell;
import ralravan.wargameconstructor2.data.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ServiceTask extends AsyncTask <Object, Integer, Long> 
{
	Utilities.ServiceTasks task;
	MapFragment callingFrag = null;
	MainActivity act = null;
	HashMap<Integer, GridCell> gridMap = null;
	/**
	 * Filled only by UpdateFrontLines, so a BUILDGRID success reports both lists empty.
	 */
	List<GridCell> friendlyLine = new ArrayList<>();
	List<GridCell> enemyLine = new ArrayList<>();

	@Override
	protected Long doInBackground(Object... params) 
	{
		task = (Utilities.ServiceTasks) params[0];
		try	
		{
			switch(task)
			{	
				case BUILDGRID:
					act = (MainActivity)params[1];
					callingFrag = (MapFragment)params[2];
					gridMap = (HashMap<Integer, GridCell>) params[3];
					// Clearing first drops cells from an earlier grid before the new one is built.
					gridMap.clear();
					BuildGrid();
					break;
				case OWNERSHIP:
					act = (MainActivity)params[1];
					callingFrag = (MapFragment)params[2];
					gridMap = (HashMap<Integer, GridCell>) params[3];
					FigureOwnership();
					break;
				case UPDATEFRONTLINES:
					act = (MainActivity)params[1];
					callingFrag = (MapFragment)params[2];
					gridMap = (HashMap<Integer, GridCell>) params[3];
					UpdateFrontLines();
					break;
			}
		}
		catch(Exception e)
		{
			// Any exception, including a bad argument cast, becomes -1 and so leads to
			// ServiceFailure.
			return (long)-1;
		}
		return (long)0;
	}
	   
	@Override
	protected void onPostExecute(Long success)
	{
	    switch(task)
		{
			case BUILDGRID:
			case OWNERSHIP :
			case UPDATEFRONTLINES:
				if(success == 0)
					callingFrag.ServiceSuccess(task, friendlyLine, enemyLine);
				else
					callingFrag.ServiceFailure(task);
				break;
		}
	}
	
	@Override
    protected void onCancelled() 
	{
	}	

	private void FigureOwnership()
	{
		LatLngBounds bounds = act.currentScenario.GetScenarioBounds();
		// A unit can claim a cell only within a tenth of the bounds diagonal. With a 20 km
		// diagonal, a cell farther than 2 km from every counted unit stays neutral (-1).
		double baseMinDistance = Utilities.GetDistance(bounds.southwest, bounds.northeast) / 10;

		for(GridCell cell: gridMap.values())
		{
			double minDistance = baseMinDistance;
			int owner = -1;  // -1-neutral, 0-friendly, 1:enemy
			for(Unit u: callingFrag.friendlyUnits)
			{
				if(!u.isCommandUnit() && !u.isDestroyed() && !u.isAirUnit())
				{
					double distance = Utilities.GetDistance(cell.getCenter(), u.getPos());
					if(distance < minDistance)
					{
						minDistance = distance;
						owner = 0;
					}
				}
			}
			// Enemy units are checked second and must be strictly closer, so an exact tie goes to
			// the friendly side.
			for(Unit u: callingFrag.enemyUnits)
			{
				if(!u.isCommandUnit() && !u.isDestroyed() && !u.isAirUnit())
				{
					double distance = Utilities.GetDistance(cell.getCenter(), u.getPos());
					if(distance < minDistance)
					{
						minDistance = distance;
						owner = 1;
					}
				}
			}
			cell.owner = owner;
		}
		UpdateFrontLines();
	}
	
	private void UpdateFrontLines()
	{
		LatLngBounds b = act.currentScenario.GetScenarioBounds();
		for(GridCell cell: gridMap.values())
		{
			// Check if this is on the friendly side of the line
			if(cell.owner == 0)
			{
				// Scans the 3 by 3 block around the cell, the cell itself included; the labeled
				// break stops at the first opposing neighbour, so each cell is added at most once.
				friendly:
				for(int i = cell.row - 1; i <= cell.row + 1; i++)
				{
					for(int k = cell.col - 1; k <= cell.col +1; k++)
					{
						Integer key = i*1000+k;
						GridCell c = gridMap.get(key);
						if(c != null && c.owner == 1)
						{
							// F is reused to hold the distance from the southwest corner, which
							// PathComparator_F sorts on, so each line runs outward from that
							// corner.
							cell.F = (float)Utilities.GetDistance(b.southwest, cell.getCenter());
							friendlyLine.add(cell);
							break friendly;
						}
					}
				}
			}

			// Check if this is on the enemy side of the line
			if(cell.owner == 1)
			{
				enemy:
				for(int i = cell.row - 1; i <= cell.row + 1; i++)
				{
					for(int k = cell.col - 1; k <= cell.col +1; k++)
					{
						Integer key = i*1000+k;
						GridCell c = gridMap.get(key);
						if(c != null && c.owner == 0)
						{
							cell.F = (float)Utilities.GetDistance(b.southwest, cell.getCenter());
							enemyLine.add(cell);
							break enemy;
						}
					}
				}
			}
		}
		
		Collections.sort(friendlyLine, new PathComparator_F());
		Collections.sort(enemyLine, new PathComparator_F());		
	}
	
	
	private void BuildGrid()
	{
		LatLngBounds bounds = act.currentScenario.GetScenarioBounds();
		double lt_inc, lg_inc;
		double base_lt, base_lg;
		double tolerance = -1f;

		// An extra cell covering the whole bounds is stored under key -1, with row and column -1
		// and Impassable terrain.
		GridCell cell = new GridCell(bounds, -1, -1, Utilities.TerrainType.Impassable);
		Integer key = -1;
		gridMap.put(key,  cell);
		
		// Based on the bounds, figure out the row & col size
		lt_inc = (bounds.northeast.latitude - bounds.southwest.latitude) / 100;
		lg_inc = (bounds.northeast.longitude - bounds.southwest.longitude) / 100;
		base_lt = bounds.southwest.latitude;
		base_lg = bounds.southwest.longitude;
			
		// Each step is a hundredth of the span, and cell centres start on the southwest edge. With
		// a 1.0 degree latitude span, row 0 covers -0.005 to +0.005 around the south edge.
		for(int r = 0; r < 100; r++)
		{
			double lt = base_lt + r*lt_inc;
			for(int c = 0; c < 100; c++) 
			{
				// Row times 1000 plus column stays unique while columns stay below 1000; row 3,
				// column 42 gives 3042, the same scheme UpdateFrontLines uses to find neighbours.
				key = r*1000 + c;
				double lg = base_lg + c*lg_inc;

				LatLng sw = new LatLng(lt-lt_inc/2, lg-lg_inc/2);
				LatLng ne = new LatLng(lt+lt_inc/2, lg+lg_inc/2);
				// Computed once from the first cell's diagonal and then reused, since every cell
				// has the same size; -1 marks it as not yet set.
				if(tolerance < 0)
					tolerance = Utilities.GetDistance(sw, ne) * 0.6;

				Utilities.TerrainType tt = act.currentScenario.GetTerrainType(new LatLng(lt,lg), tolerance);
					
				LatLngBounds b = new LatLngBounds(sw, ne);
				cell = new GridCell(b, r, c, tt);
				gridMap.put(key, cell);
			}
		}
	}
}
