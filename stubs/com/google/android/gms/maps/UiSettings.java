// Stand-in for Google Maps (Play services cannot run here): keeps the map state, nothing is drawn.
package com.google.android.gms.maps;

/** Gestures and the toolbar belong to the renderer, which is not rebuilt: the settings are accepted. */
public final class UiSettings
{
	public void setMapToolbarEnabled(boolean enabled) { }
	public void setAllGesturesEnabled(boolean enabled) { }
}
