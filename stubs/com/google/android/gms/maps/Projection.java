// Stand-in for Google Maps (Play services cannot run here): keeps the map state, nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
	private final GoogleMap map;

	Projection(GoogleMap map)
	{
		this.map = map;
	}

	public VisibleRegion getVisibleRegion()
	{
		return map.visibleRegion();
	}
}
