// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

public final class PolygonOptions
{
	public PolygonOptions addAll(Iterable<LatLng> points) { return this; }
	public PolygonOptions strokeColor(int color) { return this; }
	public PolygonOptions fillColor(int color) { return this; }
	public PolygonOptions strokeWidth(float width) { return this; }
	public PolygonOptions visible(boolean visible) { return this; }
	public PolygonOptions geodesic(boolean geodesic) { return this; }
	public PolygonOptions zIndex(float zIndex) { return this; }
}
