// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends MapObject
{
	private final List<LatLng> points;

	public Polyline(List<Object> owner, PolylineOptions options)
	{
		super(owner);
		points = new ArrayList<LatLng>(options.points);
	}
}
