// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker
{
	private final LatLng position;

	public Marker(LatLng position)
	{
		this.position = position;
	}

	public LatLng getPosition()
	{
		return position;
	}
}
