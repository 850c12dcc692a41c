// Stand-in for Google Maps (Play services cannot run here): keeps the map state, nothing is drawn.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer
{
	public static int initialize(Context context)
	{
		return 0;
	}
}
