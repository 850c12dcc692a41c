// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle extends MapObject
{
	private LatLng center;
	private double radius;
	private int strokeColor;

	public Circle(List<Object> owner, CircleOptions options)
	{
		super(owner);
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		visible = options.visible;
	}

	public void setCenter(LatLng center) { this.center = center; }
	public void setRadius(double radius) { this.radius = radius; }
	public void setStrokeColor(int color) { this.strokeColor = color; }
}
