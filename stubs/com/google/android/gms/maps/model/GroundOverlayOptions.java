// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions
{
	private boolean visible = true;

	public GroundOverlayOptions image(BitmapDescriptor image) { return this; }
	public GroundOverlayOptions position(LatLng position, float width, float height) { return this; }
	public GroundOverlayOptions bearing(float bearing) { return this; }
	public GroundOverlayOptions transparency(float transparency) { return this; }
	public GroundOverlayOptions zIndex(float zIndex) { return this; }
	public GroundOverlayOptions visible(boolean visible)
	{
		this.visible = visible;
		return this;
	}
	public boolean isVisible() { return visible; }
}
