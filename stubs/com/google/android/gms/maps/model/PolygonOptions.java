// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions
{
	final List<LatLng> points = new ArrayList<LatLng>();
	int strokeColor, fillColor;
	float strokeWidth, zIndex;
	boolean visible = true, geodesic;

	public PolygonOptions addAll(Iterable<LatLng> points)
	{
		for (LatLng p : points) this.points.add(p);
		return this;
	}
	public PolygonOptions strokeColor(int color) { this.strokeColor = color; return this; }
	public PolygonOptions fillColor(int color) { this.fillColor = color; return this; }
	public PolygonOptions strokeWidth(float width) { this.strokeWidth = width; return this; }
	public PolygonOptions visible(boolean visible) { this.visible = visible; return this; }
	public PolygonOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
	public PolygonOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
}
