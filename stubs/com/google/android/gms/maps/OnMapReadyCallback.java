// Stand-in for Google Maps (Play services cannot run here): keeps the map state, nothing is drawn.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap map);
}
