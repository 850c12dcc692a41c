// Stand-in for Google Maps (Play services cannot run here): keeps the map state, nothing is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** The map's view: a tap calls the map-click listener, a long press the long-click listener. */
public class MapView extends FrameLayout
{
	private final GoogleMap map = new GoogleMap(this);
	private final GestureDetector gestures;

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e) { return true; }

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				map.click(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				map.longClick(e.getX(), e.getY());
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return gestures.onTouchEvent(event);
	}

	public void getMapAsync(final OnMapReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run() { callback.onMapReady(map); }
		});
	}

	public void onCreate(Bundle savedInstanceState) { }
	public void onResume() { }
	public void onPause() { }
	public void onDestroy() { }
	public void onLowMemory() { }
}
