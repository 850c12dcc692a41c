// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon extends MapObject
{
	public Polygon(List<Object> owner)
	{
		super(owner);
	}
}
