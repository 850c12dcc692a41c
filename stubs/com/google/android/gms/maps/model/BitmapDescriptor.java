// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

/** An image for the renderer, which is not rebuilt: it carries nothing. */
public final class BitmapDescriptor
{
}
