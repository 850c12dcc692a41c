// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay extends MapObject
{
	private BitmapDescriptor image;
	private LatLng position;
	private float width, height;

	public GroundOverlay(List<Object> owner, GroundOverlayOptions options)
	{
		super(owner);
		image = options.image;
		position = options.position;
		width = options.width;
		height = options.height;
		visible = options.visible;
	}

	public void setPosition(LatLng position) { this.position = position; }
	public void setImage(BitmapDescriptor image) { this.image = image; }
	public void setDimensions(float width, float height)
	{
		this.width = width;
		this.height = height;
	}
}
