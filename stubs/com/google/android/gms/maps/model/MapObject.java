// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/** A shape on the stand-in map: the map's list holds it until remove(). Nothing is drawn, so its look is not kept. */
public abstract class MapObject
{
	private final List<Object> owner;

	protected MapObject(List<Object> owner)
	{
		this.owner = owner;
		owner.add(this);
	}

	public void setVisible(boolean visible) { }

	public void remove()
	{
		owner.remove(this);
	}
}
