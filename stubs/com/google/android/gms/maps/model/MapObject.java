// Stand-in for Google Maps (Play services cannot run here): plain model class, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/** What every shape on the stand-in map shares: the map's list holds it until remove(). */
public abstract class MapObject
{
	private final List<Object> owner;
	protected boolean visible = true;

	protected MapObject(List<Object> owner)
	{
		this.owner = owner;
		owner.add(this);
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void remove()
	{
		owner.remove(this);
	}
}
