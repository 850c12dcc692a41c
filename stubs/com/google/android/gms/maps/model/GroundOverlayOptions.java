// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions
{
	BitmapDescriptor image;
	LatLng position;
	float width, height, bearing, transparency, zIndex;
	boolean visible = true;

	public GroundOverlayOptions image(BitmapDescriptor image) { this.image = image; return this; }
	public GroundOverlayOptions position(LatLng position, float width, float height)
	{
		this.position = position;
		this.width = width;
		this.height = height;
		return this;
	}
	public GroundOverlayOptions bearing(float bearing) { this.bearing = bearing; return this; }
	public GroundOverlayOptions transparency(float transparency) { this.transparency = transparency; return this; }
	public GroundOverlayOptions visible(boolean visible) { this.visible = visible; return this; }
	public GroundOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
	public boolean isVisible() { return visible; }
}
