// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline extends MapObject
{
	public Polyline(List<Object> owner)
	{
		super(owner);
	}
}
