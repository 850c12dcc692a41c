/*
 * Keeps one terrain region as a typed list of serializable points and draws it on a Google map: a
 * 20-pixel polyline for bridge, road, river and blown-bridge types, a filled polygon for the rest.
 * The map shapes are transient, so after deserialization Deserialize runs over the points and Init
 * redraws the shape before showZone, deleteOverlay or the hit tests can use it. Line types match a
 * point within a tolerance in metres of the path; area types use an even-odd ray cast over cached
 * coordinates. sideOfBridge and determineFriendlySide sort positions to either side of a line's
 * first point.
 */
package ralravan.wargameconstructor2.data;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import ralravan.wargameconstructor2.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Terrain implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The constructor and Init set only the field matching the type; both are null after
	 * deserialization until Init runs.
	 */
	private transient Polygon polygon = null;
	private transient Polyline polyline = null;
	public String ID;
	public String Name;
	public List<SerializableLatLng> points = new ArrayList<SerializableLatLng>();
	/**
	 * Coordinates cached in parallel for PointInBounds; ContainsPoint refills both only when their
	 * size differs from points, so replacing a point while keeping the count does not refresh
	 * them.
	 */
	private List<Double> latList = new ArrayList<Double>();
	private List<Double> lngList = new ArrayList<Double>();
	public Utilities.TerrainType type;
	
	public Terrain(String name, GoogleMap map, Utilities.TerrainType type, List<LatLng> llPoints)
	{
		// Each LatLng is wrapped so the points survive Java serialization; the list passed in is
		// not kept.
		for(LatLng ll:llPoints)
		{
			SerializableLatLng sll = new SerializableLatLng(ll);
			this.points.add(sll);
		}
		this.type = type;
		this.Name = name;
		int color = getTerrainColor(this.type);
		// Bridges, roads and rivers are drawn as 20-pixel lines and every other type as a filled
		// area. Init and SetInMap repeat this type list, and ContainsPoint tests polygon == null to
		// choose its branch, so keep them all in step.
		if(type == Utilities.TerrainType.Bridge || type == Utilities.TerrainType.Road || type == Utilities.TerrainType.River || type == Utilities.TerrainType.BlownBridge)
		{
			polyline = map.addPolyline(new PolylineOptions().addAll(llPoints).color(color).width(20.0f).zIndex(Utilities.SHOW_ORDER.TERRAIN.getId()));
			polyline.setVisible(true);
		}
		else
		{
			polygon = map.addPolygon(new PolygonOptions().addAll(llPoints).strokeColor(color).fillColor(color).zIndex(Utilities.SHOW_ORDER.TERRAIN.getId()));
			polygon.setVisible(true);
		}
	}
	
	/**
	 * Redraws from the stored points and keeps the new shape in the fields; the visible flag
	 * applies only to area types.
	 */
	public void Init(GoogleMap map, boolean visible)
	{
		List<LatLng> pts = new ArrayList<LatLng>();
		for(SerializableLatLng sll:points)
		{
			pts.add(sll.getLatLng());
		}
		
		int color = getTerrainColor(this.type);
		if(type == Utilities.TerrainType.Bridge || type == Utilities.TerrainType.Road || type == Utilities.TerrainType.River || type == Utilities.TerrainType.BlownBridge)
		{
			polyline = map.addPolyline(new PolylineOptions().addAll(pts).color(color).width(20.0f).zIndex(Utilities.SHOW_ORDER.TERRAIN.getId()));
			polyline.setVisible(true);
		}
		else
		{
			polygon = map.addPolygon(new PolygonOptions().addAll(pts).strokeColor(color).fillColor(color).zIndex(Utilities.SHOW_ORDER.TERRAIN.getId()));
			polygon.setVisible(visible);
		}
	}
	
	/**
	 * Draws the same shape as Init but keeps it only in locals, so showZone and deleteOverlay
	 * cannot later reach it.
	 */
	public void SetInMap(GoogleMap map)
	{
		List<LatLng> pts = new ArrayList<LatLng>();
		for(SerializableLatLng sll:points)
		{
			pts.add(sll.getLatLng());
		}
		int color = getTerrainColor(this.type);
		if(type == Utilities.TerrainType.Bridge || type == Utilities.TerrainType.Road || type == Utilities.TerrainType.River || type == Utilities.TerrainType.BlownBridge)
		{
			Polyline polyline = map.addPolyline(new PolylineOptions().addAll(pts).color(color).width(20.0f).zIndex(Utilities.SHOW_ORDER.TERRAIN.getId()));
			polyline.setVisible(true);
		}
		else
		{
			Polygon polygon = map.addPolygon(new PolygonOptions().addAll(pts).strokeColor(color).fillColor(color).zIndex(Utilities.SHOW_ORDER.TERRAIN.getId()));
			polygon.setVisible(true);
		}
	}
	
	/**
	 * Ids 2 and 8 share a value, as do 4 and 10; any id without a case keeps the initial value.
	 */
	public static int getTerrainColor(Utilities.TerrainType type)
	{
		int retVal = 0x5008009A;
		switch(type.getId())
		{
			case 0:
				retVal = 0x33059600;
				break;
			case 1:
				retVal = 0x33034405;
				break;
			case 2:
				retVal = 0x330000FF;
				break;
			case 3:
				retVal = 0x33D2B48C;
				break;
			case 4:
				retVal = 0x33000000;
				break;
			case 5:
				retVal = 0x33FFA07A;
				break;
			case 6:
				retVal = 0x33FFFFFF;
				break;
			case 7:
				retVal = 0x33FFFFE0;
				break;
			case 8:
				retVal = 0x330000FF;
				break;
			case 9:
				retVal = 0x33FF0000;
				break;
			case 10:
				retVal = 0x33000000;
				break;
		}
		return retVal;
	}
	
	public void showZone(boolean show)
	{
		if (polygon != null)
			polygon.setVisible(show);
		if(polyline != null)
			polyline.setVisible(show);
	}
	
	public void Deserialize()
	{
		for(SerializableLatLng sll:points)
		{
			sll.UpdateSerializable();
		}
	}
	
	public void deleteOverlay()
	{
		if (polygon != null)
			polygon.remove();
		if(polyline != null)
			polyline.remove();
	}
	
	/**
	 * Centre of the bounding box, not the centroid, and null below two points; a line from (0,0)
	 * to (2,4) gives (1,2).
	 */
	public LatLng getCenter()
	{
		LatLng center = null;
		if(points != null && points.size() > 1)
		{
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for(SerializableLatLng sll:points)
			{
				LatLng ll = sll.getLatLng();
				builder.include(ll);
			}
			LatLngBounds bounds = builder.build();
			center = bounds.getCenter();
		}
		
		return center;
	}
	
	public boolean isWater()
	{
		boolean retVal = false;
		if(type == Utilities.TerrainType.Water){ retVal = true; }
		return retVal;
	}
	
	public boolean isRiver()
	{
		boolean retVal = false;
		if(type == Utilities.TerrainType.River){ retVal = true; }
		return retVal;
	}
	
	public boolean isBridge()
	{
		boolean retVal = false;
		if(type == Utilities.TerrainType.Bridge){ retVal = true; }
		return retVal;
	}
	
	public boolean isDefensible()
	{
		boolean retVal = false;
		if(type == Utilities.TerrainType.Fortress || type == Utilities.TerrainType.ElevatedGround){ retVal = true; }
		return retVal;
	}
	
	/**
	 * Returns 0 when Utilities.getClosestFriendlyVL finds no location near the first point,
	 * otherwise that location's side as sideOfBridge reports it.
	 */
	public int determineFriendlySide(int forceIndex, List<VictoryLocation> vlList)
	{
		int retVal = 0;
		VictoryLocation vl = Utilities.getClosestFriendlyVL(forceIndex, vlList, points.get(0).getLatLng());
		if(vl != null){ retVal = sideOfBridge(vl.getPos()); }
		return retVal;
	}
	
	/**
	 * Classifies pt against the line through the first point perpendicular to the first-to-last
	 * bearing: 1 on one side, -1 on the other, 0 exactly on it. Needs at least one point.
	 */
	public int sideOfBridge(LatLng pt)
	{
		int retVal = 0;
		LatLng start = points.get(0).getLatLng();
		LatLng end = points.get(points.size() -1).getLatLng();
		
		// Turning by 90 degrees and wrapping above 360 gives the perpendicular, e.g. 350 becomes
		// 440 and then 80; exactly 360 is left as is.
		double bearing = 90.0 + Utilities.GetBearing(start, end);
		if(bearing > 360){ bearing -= 360.0; }
		end = Utilities.calculateNewPostionFromBearingDistance(start, bearing, 10);
		
		double s = (end.latitude - start.latitude) * pt.longitude + (start.longitude - end.longitude) * pt.latitude + (end.longitude * start.latitude - start.longitude * end.latitude);
		if(s < 0){ retVal = 1; }
		else if(s > 0){ retVal = -1; }
		
		return retVal;
	}
	
	/**
	 * Children are searched first and the search stops at the first hit; a command or destroyed
	 * unit never counts by its own position, though its children can.
	 */
	public boolean ContainsUnit(Unit unit, int zoom)
	{
		boolean retVal = false;
		
		for(Unit u:unit.childUnits)
		{
			retVal = ContainsUnit(u, zoom);
			if(retVal){ break; }
		}
		
		if(!retVal && !unit.isCommandUnit() && !unit.isDestroyed())
		{
			if(ContainsPoint(unit.getPos(), zoom))
			{
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	public boolean ContainsPoint(LatLng pt, int zoomLevel)
	{
		boolean retVal = false;
		if(points != null)
		{
			// A null polygon marks a line type; area types need the constructor or Init to have
			// set polygon first.
			if(polygon == null)
			{
				// Above zoom 15 the tolerance is 100 m, 14–15 gives 200, 12–13 gives 500, 10–11
				// gives 1000 and 9 or below 2000; later checks overwrite earlier ones.
				double tolerance = 100;
				if(zoomLevel <= 15){ tolerance = 200; }
				if(zoomLevel <= 13){ tolerance = 500; }
				if(zoomLevel <= 11){ tolerance = 1000; }
				if(zoomLevel <= 9){ tolerance = 2000; }
				
				List<LatLng> list = new ArrayList<LatLng>();
				for(SerializableLatLng sll:points)
				{
					LatLng ll = sll.getLatLng();
					list.add(ll);
				}
				retVal = PolyUtil.isLocationOnPath(pt, list, false, tolerance);
			}
			else
			{
				if(latList.size() != points.size())
				{
					latList.clear();
					lngList.clear();
					for(SerializableLatLng sll:points)
					{
						LatLng ll = sll.getLatLng();
						latList.add(ll.latitude);
						lngList.add(ll.longitude);
					}
				}
				
				if(PointInBounds(pt, latList, lngList)){ retVal = true; }
			}
		}
		return retVal;
	}
	
	/**
	 * The tolerance here is in kilometres, scaled to metres, so 0.5 gives 500 m; area types ignore
	 * it. An int argument selects the zoom overload instead.
	 */
	public boolean ContainsPoint(LatLng pt, double tolerance)
	{
		boolean retVal = false;
		if(points != null)
		{
			if(polygon == null)
			{				
				List<LatLng> list = new ArrayList<LatLng>();
				for(SerializableLatLng sll:points)
				{
					LatLng ll = sll.getLatLng();
					list.add(ll);
				}
				retVal = PolyUtil.isLocationOnPath(pt, list, false, 1000 * tolerance);
			}
			else
			{
				if(latList.size() != points.size())
				{
					latList.clear();
					lngList.clear();
					for(SerializableLatLng sll:points)
					{
						LatLng ll = sll.getLatLng();
						latList.add(ll.latitude);
						lngList.add(ll.longitude);
					}
				}
				
				if(PointInBounds(pt, latList, lngList)){ retVal = true; }
			}
		}
		return retVal;
	}
	
	/**
	 * Even-odd ray cast: each edge spanning pos's latitude is cut at that latitude and each cut
	 * east of pos flips the result. For the square (0,0),(0,2),(2,2),(2,0) as lat,lng and pos
	 * (1,1), one edge cuts at lng 0 and one at lng 2, so a single flip gives inside.
	 */
	private boolean PointInBounds(LatLng pos, List<Double> lat, List<Double> lon)
    {
        boolean retVal = false;

        for (int i = 0, j = lat.size() - 1; i < lat.size(); j = i++)
        {
            // Differing comparisons mean the edge ends have different latitudes, so the division
            // below never divides by zero.
            if ((lat.get(i) > pos.latitude) != (lat.get(j) > pos.latitude))
            {
                double d = (lon.get(j) - lon.get(i)) * (pos.latitude - lat.get(i)) / (lat.get(j) - lat.get(i)) + lon.get(i);
                if (pos.longitude < d)
                {
                	if(retVal==true){ retVal = false; }
                	else{ retVal = true; }
                }
            }
        }
        return retVal;
    }
}
