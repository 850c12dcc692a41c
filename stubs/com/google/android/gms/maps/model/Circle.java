// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle extends MapObject
{
	public Circle(List<Object> owner)
	{
		super(owner);
	}

	public void setCenter(LatLng center) { }
	public void setRadius(double radius) { }
	public void setStrokeColor(int color) { }
}
