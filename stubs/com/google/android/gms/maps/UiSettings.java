// Stand-in for Google Maps (Play services cannot run here): keeps the map state, nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings
{
	private boolean mapToolbarEnabled, allGesturesEnabled = true;

	public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
	public void setAllGesturesEnabled(boolean enabled) { allGesturesEnabled = enabled; }
}
