// Stand-in for Google Maps (Play services cannot run here): keeps the map state, nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera, the listeners and a list of added shapes without drawing anything, and turns
 * taps from MapView into coordinates around the current camera.
 */
public final class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener { void onMapClick(LatLng point); }
	public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
	public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

	/** Every shape added and not yet removed. */
	public final List<Object> shapes = new ArrayList<Object>();
	private final UiSettings uiSettings = new UiSettings();
	private final MapView view;
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMapClickListener clickListener;
	private OnMapLongClickListener longClickListener;
	private OnCameraChangeListener cameraListener;

	GoogleMap(MapView view)
	{
		this.view = view;
	}

	public void setMapType(int type) { mapType = type; }
	public UiSettings getUiSettings() { return uiSettings; }

	public void setOnMapClickListener(OnMapClickListener listener) { clickListener = listener; }
	public void setOnMapLongClickListener(OnMapLongClickListener listener) { longClickListener = listener; }
	public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraListener = listener; }
	/**
	 * The listener is dropped here, so marker clicks never reach it, unlike the real map, which
	 * calls it.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) { }

	/**
	 * Options are ignored and the shape keeps no look, whereas the real map draws each shape as
	 * its options describe.
	 */
	public Circle addCircle(CircleOptions options) { return new Circle(shapes); }
	public GroundOverlay addGroundOverlay(GroundOverlayOptions options) { return new GroundOverlay(shapes); }
	public Polygon addPolygon(PolygonOptions options) { return new Polygon(shapes); }
	public Polyline addPolyline(PolylineOptions options) { return new Polyline(shapes); }

	/**
	 * The camera jumps at once and the listener runs before this returns, whereas the real map
	 * animates over time.
	 */
	public void animateCamera(CameraUpdate update)
	{
		camera = new CameraPosition(update.target, update.zoom);
		if (cameraListener != null) cameraListener.onCameraChange(camera);
	}

	public Projection getProjection()
	{
		return new Projection(this);
	}

	/** Web Mercator with 256-pixel tiles at zoom 0: the point under view pixel (x, y). */
	LatLng fromScreenLocation(float x, float y)
	{
		double scale = 256 * Math.pow(2, camera.zoom);
		double cx = (camera.target.longitude + 180) / 360 * scale;
		double sin = Math.sin(Math.toRadians(camera.target.latitude));
		double cy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
		double px = cx + x - view.getWidth() / 2.0;
		double py = cy + y - view.getHeight() / 2.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / scale))));
		return new LatLng(lat, px / scale * 360 - 180);
	}

	VisibleRegion visibleRegion()
	{
		LatLng sw = fromScreenLocation(0, view.getHeight());
		LatLng ne = fromScreenLocation(view.getWidth(), 0);
		return new VisibleRegion(new LatLngBounds(sw, ne));
	}

	void click(float x, float y)
	{
		if (clickListener != null) clickListener.onMapClick(fromScreenLocation(x, y));
	}

	void longClick(float x, float y)
	{
		if (longClickListener != null) longClickListener.onMapLongClick(fromScreenLocation(x, y));
	}
}
