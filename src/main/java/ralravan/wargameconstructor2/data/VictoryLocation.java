/*
 * Holds one victory location: a serializable position, a point value, a size and the index of the
 * controlling force, drawn on the map as one ground overlay. CreateOverlay sizes that overlay from
 * the unit size, borrowing the first fighting unit's size from the scenario's forces while size is
 * SQUAD, and colours it by controlledBy. The overlay is transient, so after deserialization
 * Deserialize and then CreateOverlay restore it; setPos moves an existing overlay in place.
 */
package ralravan.wargameconstructor2.data;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.ImageControl;
import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.Utilities;

import java.io.Serializable;
import java.util.UUID;

public class VictoryLocation implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public SerializableLatLng pos = null;
	public int value;
	public String ID;
	public String Name;
	public Unit.UnitSize size;
	public int controlledBy;
	
	public transient double rangeToUnit;
	public transient double importance;
	
	protected transient GroundOverlay overlay = null;
	
	/**
	 * controlledBy -1 matches neither force, so CreateOverlay draws it in the default colour.
	 */
	public VictoryLocation()
	{
		this.ID = UUID.randomUUID().toString();
		this.Name = "Victory Location";
		this.pos = null;
		this.value = 25;
		this.controlledBy = -1;
		this.size = Unit.UnitSize.SQUAD;
		this.pos = null;
	}
	
	public GroundOverlay getOverlay() {
		return overlay;
	}

	public void setOverlay(GroundOverlay overlay) {
		this.overlay = overlay;
	}
	
	/**
	 * Returns the position, or null when there is none; an existing overlay is kept unless
	 * removeExisting is set. Width and height in metres are 30 and 20 times the size factor, so a
	 * factor of 2 gives 60 by 40 m.
	 */
	public LatLng CreateOverlay(GoogleMap map, MainActivity act, boolean removeExisting)
	{
		LatLng retVal = null;
		
		float transparency = 0.0f;
		if(this.getOverlay() == null || removeExisting == true)
		{
			if(this.getPos() != null)
			{
				if(this.size == Unit.UnitSize.SQUAD)
				{
					Unit.UnitSize fuSize = getFightingUnitSize(act);
					if(fuSize != null)
					{
						this.size = fuSize;
					}
				}
				
				// Clears any earlier overlay so only one stays on the map.
				RemoveOverlays();
				int sizeFactor = Unit.UnitSize.getSizeFactor(this.size.getId());
				
				int color = act.getResources().getColor(R.color.DarkGoldenrod);
				switch(this.controlledBy)
				{
					case 0: color = ImageControl.force_color[act.currentScenario.force[0].forceColor]; break;
					case 1: color = ImageControl.force_color[act.currentScenario.force[1].forceColor]; break;
				}
				
				GroundOverlayOptions boption = new GroundOverlayOptions()
				.image(BitmapDescriptorFactory.fromBitmap(ImageControl.getVLSymbol(color)))
				.position(this.getPos(), (sizeFactor*30), (sizeFactor*20))
				.bearing(0).transparency(transparency).zIndex(Utilities.SHOW_ORDER.VL.getId());
			
				this.setOverlay(map.addGroundOverlay(boption));
				retVal = this.getPos();
			}
		}
		else
		{
			retVal = this.getPos();
		}
		
		return retVal;
	}
	
	/**
	 * Depth-first: the first non-command unit's size, or null when a command unit has no such
	 * descendant.
	 */
	private Unit.UnitSize findFUSize(Unit unit)
	{
		Unit.UnitSize size = null;
		if(unit.isCommandUnit())
		{
			for(Unit u:unit.childUnits)
			{
				size = findFUSize(u);
				if(size != null){ break; }
			}
		}
		else
		{
			size = unit.unitSize;
		}
		return size;
	}
	
	/**
	 * Searches force 0 before force 1 and returns null when neither has a fighting unit.
	 */
	private Unit.UnitSize getFightingUnitSize(MainActivity act)
	{
		Unit.UnitSize size = null;
		for(Unit unit:act.currentScenario.force[0].unitList)
		{
			size = findFUSize(unit);
			if(size != null){ break;}
		}
		if(size == null)
		{
			for(Unit unit:act.currentScenario.force[1].unitList)
			{
				size = findFUSize(unit);
				if(size != null){ break; }
			}
		}
		return size;
	}
	
	public LatLng getPos()
	{
		LatLng retVal = null;
		if(pos != null)
		{
			retVal = pos.getLatLng();
		}
		
		return retVal;
	}
	
	public void setPos(LatLng pos)
	{
		this.pos = new SerializableLatLng(pos);
		if(overlay != null)
		{
			overlay.setPosition(pos);
		}
	}
	
	public void RemoveOverlays()
	{
		if(overlay != null){ overlay.remove(); }
		overlay = null;
	}
	
	public void Deserialize()
	{
		if(pos != null){ pos.UpdateSerializable(); }
	}
}
