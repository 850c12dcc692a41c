// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends MapObject
{
	private final List<LatLng> points;

	public Polygon(List<Object> owner, PolygonOptions options)
	{
		super(owner);
		points = new ArrayList<LatLng>(options.points);
		visible = options.visible;
	}
}
