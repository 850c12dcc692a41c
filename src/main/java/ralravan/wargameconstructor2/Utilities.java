/*
 * Static helpers for the game screens: a one-shot location read that fills the shared lat and lon
 * fields, two dismiss-only dialogs, distance and bearing math on map coordinates, a
 * point-in-quadrilateral test, and int-coded enums. GetBearing builds on GetAngle, and
 * getClosestFriendlyVL ranks candidates with GetDistance. Each enum with fromInt fills a lookup
 * array in a static block and indexes it by ordinal.
 */
package ralravan.wargameconstructor2;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import ralravan.wargameconstructor2.data.VictoryLocation;
import ralravan.wargameconstructor2.utilties.QuestionDialog;

import java.util.EnumSet;
import java.util.List;

public final class Utilities 
{
	public static final int cmd_MAINMENU = 0;
	public static final int cmd_LOADSCENARIO = 1;
	public static final int cmd_EDITSCENARIO = 2;
	public static final int cmd_CREATESCENARIO = 3;
	public static final int cmd_LOADMAPVIEW = 4;
	public static final int cmd_OOB = 5;
	public static final int cmd_VL = 6;
	public static final int cmd_DELETESCENARIO = 7;
	public static final int cmd_RATEIT = 8;
	public static final int cmd_UPGRADE = 9;
	public static final int cmd_SELECTCUSTOMMAP = 10;
	public static final int cmd_SETCUSTOMMAPWIDTH = 11;
	public static final int cmd_FORUM = 12;
	public static final int cmd_RUN_HOTSEAT = 13;
	
	public static final int DEFAULT_BUFFER_SIZE = 4096;
	
	public static final Market market = Market.GOOGLE;
	
	/**
	 * Both stay at -1 until _getLocation stores a fix, and go back to -1 when no fix is available.
	 */
	public static double lat = -1, lon = -1;
	public static final String PREFS_NAME = "WCSPrefFile";

	public static void _getLocation(Context c)
	{
		LocationManager locationManager;
		Criteria crta;
		String bestprovider;
		Location location;
		
		locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		crta = new Criteria();
		bestprovider = locationManager.getBestProvider(crta, false);
		location = locationManager.getLastKnownLocation(bestprovider);
		LocationListener loc_listener = new LocationListener() {


		    public void onLocationChanged(Location l) {}

		    public void onProviderEnabled(String p) {}

		    public void onProviderDisabled(String p) {}

		    public void onStatusChanged(String p, int status, Bundle extras) {}
		 };
		// Updates are requested with zero time and distance thresholds, and the last known fix is
		// read again afterwards, then the updates are stopped. The listener ignores every callback.
		locationManager.requestLocationUpdates(bestprovider, 0, 0, loc_listener);
		location = locationManager.getLastKnownLocation(bestprovider);
		locationManager.removeUpdates(loc_listener);
		// getLastKnownLocation can return null when the provider has no fix; the resulting
		// NullPointerException is what resets lat and lon to -1.
		try
		{
			lat = location.getLatitude ();
			lon = location.getLongitude ();
		}
		catch ( NullPointerException e )
		{
			lat = -1.0;
			lon = -1.0;
		}
	}
	
	/**
	 * Linear scan over VLs whose controlledBy equals forceIndex. Strict less-than keeps the first
	 * of equal distances, so with friendly VLs at 3 km and 5 km the 3 km one wins. An empty list
	 * or one with no friendly VL returns null. The 999999 km start is above any distance
	 * GetDistance can produce on the globe.
	 */
	public static VictoryLocation getClosestFriendlyVL(int forceIndex, List<VictoryLocation> vlList, LatLng pt)
	{
		float distance;
		double minDistance = 999999.0;
		VictoryLocation retVal = null;
		
		for (VictoryLocation vl : vlList)
		{
			if (vl.controlledBy == forceIndex)
			{
				distance = (float)GetDistance(pt, vl.getPos());
				if (distance < minDistance)
				{
					retVal = vl;
					minDistance = distance;
				}
			}
		}
		
		return retVal;
	}
	
	public static void Victory(MainActivity act, String title, String message)
	{
		final QuestionDialog d;
		
		d = new QuestionDialog(act, title, message, "OK", "Close", false);
		d.turnOffPositive();
		// The listener only dismisses the dialog, so the close button is the only way the dialog
		// reacts; d is final so the inner class can reach it.
		View.OnClickListener listen2 = new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	d.dismiss();
		    }
		};
		
		d.setListener(listen2);
		d.show();
	}
	
	public static void Alert(Context act, String message)
	{
		final QuestionDialog d;
		
		d = new QuestionDialog(act, "Wargame Constructor Alert", message, "OK", "Close", false);
		d.turnOffPositive();
		View.OnClickListener listen2 = new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	d.dismiss();
		    }
		};
		
		d.setListener(listen2);
		d.show();
	}
	
    /**
     * The loop halves once per level above 0. Zoom 0 gives about 156543 m per pixel and zoom 1
     * about 78271.5; a negative zoom also returns the undivided 156543.
     */
    public static double getMetersPerPixel(int zoomLevel)
    {
    	double metersPerPixel;
    	
    	metersPerPixel = 40075004.0 / 256; // Equator length in meters over one tile width
		for (int i=0 ; i<zoomLevel ; i++)
			metersPerPixel /= 2;
    	
    	return metersPerPixel;
    }

	/**
	 * Even-odd ray test over exactly four corners held in parallel lat and lon lists, which need
	 * at least four entries. j starts at 3, so the edges are 3-0, 0-1, 1-2, 2-3. Each edge that
	 * straddles the point's latitude and lies at a greater longitude flips retVal. The division
	 * runs only when the straddle test passed, so the two latitudes differ and it cannot divide by
	 * zero. Example: corners (0,0),(0,1),(1,1),(1,0) and point (0.5,0.5): only edge 1-2 passes
	 * (crossing longitude 1), so the result is true.
	 */
	public static boolean PointInBounds(LatLng pos, List<Double> lat, List<Double> lon)
	{
		boolean retVal = false;
		
		int j = 3;
		for (int i=0 ; i<4 ; j = i++) 
		{
		  if ( ((lat.get(i) > pos.latitude) != (lat.get(j) > pos.latitude)) && (pos.longitude < (lon.get(j) - lon.get(i)) * (pos.latitude - lat.get(i)) / (lat.get(j) - lat.get(i)) + lon.get(i)) )
			  if (retVal)
				  retVal = false;
			  else
				  retVal = true;
		}
		return retVal;
	}
	/**
	 * Every id here equals its ordinal, so fromInt(x.getId()) returns x; an index outside 0..14
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public enum ACTION
	{
		None(0),
		CreateNew(1),
		OOB(2),
		Edit(3),
		VL(4),
		DrawTerrainZone(5),
		PlaceUnit(6),
		Attack(7),
		Skirmish(8),
		Retreat(9),
		Measure(10),
		Move(11),
		BlowBridges(12),
		Play(13),
		Forum(14);
		private ACTION(int c) {
			id = c;
		}
			
		public int getId(){
			return this.id;
		}
		/**
		 * Enum constants are created before these static fields, so EnumSet.allOf already sees
		 * every constant when the table is filled.
		 */
		private static final int amount = EnumSet.allOf(ACTION.class).size();
		private static final ACTION val[] = new ACTION[amount];
		static
		{
			for (ACTION q : EnumSet.allOf(ACTION.class))
				val[q.ordinal()] = q;
		}
		public static ACTION fromInt(int i)
		{
			return val[i];
		}

		private final int id;
	}

	public enum Orders
	{
		MOVE(0),
		ATTACK(1),
		DEFEND(2),
		RETREAT(3),
		SKIRMISH(4),
		SCOUT(5),
		RANGED_ATTACK(6),
		RESERVE(7);
		private Orders(int c) {
			id = c;
		}

		public int getId(){
			return this.id;
		}

		/**
		 * The names follow declaration order, so getName(RANGED_ATTACK.getId()) gives "Ranged
		 * Attack"; c outside 0..7 throws.
		 */
		public static String getName(int c){
			String[] name = {
				"Move",
				"Attack",
				"Defend",
				"Retreat",
				"Skirmish",
				"Scout",
				"Ranged Attack",
				"Reserve"
				};

			return name[c];
		}

		private static final int amount = EnumSet.allOf(Orders.class).size();
		private static final Orders val[] = new Orders[amount];
		static
		{
			for (Orders q : EnumSet.allOf(Orders.class))
				val[q.ordinal()] = q;
		}
		public static Orders fromInt(int i)
		{
			return val[i];
		}

		private final int id;
	}

	public enum MENU
	{
		NONE(0),
		MAPTYPE_MENU(1),
		TERRAINTYPE_MENU(2),
		WAYPOINT_MENU(3),
		ORDERS_MENU(4),
		FORCE_MENU(5),
		TOPLEVELUNITSIZE_MENU(6),
		CUSTOMMAP_MENU(7);
		private MENU(int c) {
			id = c;
		}
			
		public int getId(){
			return this.id;
		}
		private static final int amount = EnumSet.allOf(MENU.class).size();
		private static final MENU val[] = new MENU[amount];
		static
		{
			for (MENU q : EnumSet.allOf(MENU.class))
				val[q.ordinal()] = q;
		}
		public static MENU fromInt(int i)
		{
			return val[i];
		}

		private final int id;
	}

	public enum TerrainType
	{
		OpenGround(0),
		Forest(1),
		Water(2),
		Bridge(3),
		Impassable(4),
		ElevatedGround(5),
		Road(6),
		Urban(7),
		River(8),
		Fortress(9),
		BlownBridge(10);
		private TerrainType(int c) {
			id = c;
		}

		public int getId(){
			return this.id;
		}
		private static final int amount = EnumSet.allOf(TerrainType.class).size();
		private static final TerrainType val[] = new TerrainType[amount];
		static
		{
			for (TerrainType q : EnumSet.allOf(TerrainType.class))
				val[q.ordinal()] = q;
		}
		public static TerrainType fromInt(int i)
		{
			return val[i];
		}

		private final int id;
	}

	public enum StrategicStatus
	{
		StrongOffensive,
		Offensive,
		Neutral,
		Defensive,
		StrongDefensive
	}
	
	/**
	 * Here ids differ from ordinals and are not in declaration order, while fromInt takes an
	 * ordinal: fromInt(2) returns ROUTE, whose id is 3.
	 */
	public enum SHOW_ORDER
	{
		MAP (0),
		TERRAIN (1),
		ROUTE (3),
		VL (5),
		WAYPOINTLINE (2),
		POINT (9),
		UNIT (10),
		BATTLE (12),
		HIGHLIGHT (15),
		NOTHING (300),
		SMOKE (320),
		HIT (400);
		
		private static final int amount = EnumSet.allOf(SHOW_ORDER.class).size();
		private static final SHOW_ORDER val[] = new SHOW_ORDER[amount];
		static
		{
			for (SHOW_ORDER q : EnumSet.allOf(SHOW_ORDER.class))
				val[q.ordinal()] = q;
		}
		public static SHOW_ORDER fromInt(int i)
		{
			return val[i];
		}

		private SHOW_ORDER(int c) 
		{
			id = c;
		}
			
		public int getId()
		{
			return this.id;
		}
		
		private final int id;
	}
	
	public enum ServiceTasks
	{
		PURCHASE,
		BUILDGRID,
		OWNERSHIP,
		UPDATEFRONTLINES,
		GETFORUMPOSTS,
		UPDATEFORUMPOST,
		DELETEFORUMPOST,
		CREATEUSER,
		GETUSER
	}

	public enum Market
	{
		GOOGLE,
		AMAZON
	}
	
	/**
	 * Returns 0 when either point is null. Worked values: a target due east gives atan2 of 0 and
	 * so 0; a target due north gives 90, negated to -90, wrapped to 270.
	 */
	public static double GetAngle(LatLng from, LatLng to)
	{
		double angle = 0.0;
		
		if (from != null && to != null)
		{
			//Do not feel very good about using Euclidean formula instead of Haversine formula.
			//But this is used for calculating a rotation angle and is only an approximation, and 
			//the data rotated looks good enough... less calculation is a plus
			double dY = to.latitude - from.latitude;
			double dX = to.longitude - from.longitude;
		    angle = Math.toDegrees(Math.atan2(dY, dX)) * -1;	// * -1 to get North = 0 degrees (y is negative on a Mercator Projection)
		    		    
		    // atan2 yields -180..180, so after negation this wrap puts the result in 0 up to but
		    // not including 360.
		    if (angle < 0.0)
		    {
		        angle = 360.0 + angle;
		    }
		}
	    
	    return angle;
	}
	
	/**
	 * Shifts GetAngle by 90: due east becomes 90, due south 180, due north 270+90 = 360, which is
	 * not above 360 and is returned as 360 rather than 0.
	 */
	public static double GetBearing(LatLng from, LatLng to)
	{
		double angle = GetAngle(from, to) + 90.0;
		
		if (angle > 360.0)
			angle -= 360.0;
		return angle;
	}
	 
	/**
	 * Haversine distance in kilometres, 0 when either point is null. Example: one degree of
	 * latitude at the same longitude gives dLat 0.017453, a about 7.615e-5, c 0.017453, d about
	 * 111.19 km.
	 */
	public static double GetDistance(LatLng from, LatLng to)
	{
		double R = 6371; // Radius of the earth in km
		double d = 0.0;
		
		if (from != null && to != null)
		{
			double dLat = (to.latitude-from.latitude) * (Math.PI / 180.0);
			double dLon = (to.longitude-from.longitude) * (Math.PI/180.0); 
			double a = 
			    Math.sin(dLat/2) * Math.sin(dLat/2) +
			    Math.cos(from.latitude * (Math.PI/180.0)) * Math.cos(to.latitude * (Math.PI/180.0)) * 
			    Math.sin(dLon/2) * Math.sin(dLon/2)
			    ; 
			double c = 2 * Math.asin(Math.sqrt(a));
			d = R * c; // Distance in km
		}

		return d;
	}
	
	/**
	 * Distance is in kilometres and bearing in degrees clockwise from north, matching
	 * GetDistance's radius. Example: bearing 0 and 111.19 km moves the latitude up by about one
	 * degree and leaves the longitude unchanged, since the atan2 term is then 0.
	 */
	public static LatLng calculateNewPostionFromBearingDistance(LatLng pos, double bearing, double distance)
	{
		LatLng retVal;
		double R = 6371; // Radius of the earth in km
		double lat = pos.latitude;
		double lng = pos.longitude;
		double lat2 = Math.asin(Math.sin(lat*(Math.PI/180.0)) * Math.cos(distance/R) +
                Math.cos(lat*(Math.PI/180.0)) * Math.sin(distance/R)*Math.cos(bearing*(Math.PI/180.0)) );
		double lng2 = lng*(Math.PI/180.0) + Math.atan2(Math.sin(bearing*(Math.PI/180.0)) * Math.sin(distance/R) * Math.cos(lat*(Math.PI/180.0)),
                Math.cos(distance/R)-Math.sin(lat*(Math.PI/180.0))*Math.sin(lat2));
		lat2 *= (180 / Math.PI);
		lng2 *= (180 / Math.PI);
		retVal = new LatLng(lat2, lng2);
		
		return retVal;
	}
	
	/**
	 * Eight 45-degree sectors centred on the compass points; each test overwrites the previous
	 * one. Because the tests use greater-than, a boundary value belongs to the lower sector: 22.5
	 * is North, 100 is East, and anything above 337.5 wraps back to North, as do negative inputs.
	 */
	public static String getDirection(double bearing)
	{
		String retVal = "North";
		double angle = 22.5;
		
		if (bearing > angle)
			retVal = "Northeast";
		if (bearing > (angle+45.0))
			retVal = "East";
		if (bearing > (angle+90.0))
			retVal = "Southeast";
		if (bearing > (angle+135.0))
			retVal = "South";
		if (bearing > (angle+180.0))
			retVal = "Southwest";
		if (bearing > (angle+225.0))
			retVal = "West";
		if (bearing > (angle+270.0))
			retVal = "Northwest";
		if (bearing > (angle+315.0))
			retVal = "North";
		
		return retVal;
	}
}
