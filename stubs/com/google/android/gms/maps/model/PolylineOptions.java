// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
	final List<LatLng> points = new ArrayList<LatLng>();
	int color;
	float width, zIndex;
	boolean geodesic;

	public PolylineOptions add(LatLng point) { points.add(point); return this; }
	public PolylineOptions addAll(Iterable<LatLng> points)
	{
		for (LatLng p : points) this.points.add(p);
		return this;
	}
	public PolylineOptions color(int color) { this.color = color; return this; }
	public PolylineOptions width(float width) { this.width = width; return this; }
	public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
	public PolylineOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
}
