// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay extends MapObject
{
	public GroundOverlay(List<Object> owner)
	{
		super(owner);
	}

	public void setPosition(LatLng position) { }
	public void setImage(BitmapDescriptor image) { }
	public void setDimensions(float width, float height) { }
}
