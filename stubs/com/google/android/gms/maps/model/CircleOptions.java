// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

public final class CircleOptions
{
	public CircleOptions center(LatLng center) { return this; }
	public CircleOptions radius(double radius) { return this; }
	public CircleOptions strokeColor(int color) { return this; }
	public CircleOptions strokeWidth(float width) { return this; }
	public CircleOptions visible(boolean visible) { return this; }
	public CircleOptions zIndex(float zIndex) { return this; }
}
