// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

public final class PolylineOptions
{
	public PolylineOptions add(LatLng point) { return this; }
	public PolylineOptions addAll(Iterable<LatLng> points) { return this; }
	public PolylineOptions color(int color) { return this; }
	public PolylineOptions width(float width) { return this; }
	public PolylineOptions geodesic(boolean geodesic) { return this; }
	public PolylineOptions zIndex(float zIndex) { return this; }
}
