// Stand-in for the Google Maps v1 add-on: a plain ViewGroup (no tiles) that keeps overlays, centre and zoom,
// draws the overlays with its own Projection and passes a tap to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1, MAX_ZOOM = 21;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 2;
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private boolean satellite, streetView, traffic, zoomControls;
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The key is ignored in this stub; the Maps add-on needs a valid key to load its tiles.
	 */
	public MapView(Context context, String apiKey) {
		this(context, null, 0);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * The flags are only stored; nothing here draws satellite or traffic imagery or zoom controls,
	 * unlike the Maps add-on.
	 */
	public void setSatellite(boolean on) {
		satellite = on;
	}

	public void setStreetView(boolean on) {
		streetView = on;
	}

	public void setTraffic(boolean on) {
		traffic = on;
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomControls = on;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay o : overlays)
			o.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	/** A tap (down and up without moving) goes to the overlays, topmost first, then to the click listener. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Drags never pan the map, unlike the Maps add-on; only taps are handled.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = e.getY();
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(e.getX() - downX) <= slop && Math.abs(e.getY() - downY) <= slop) {
				GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--)
					if (overlays.get(i).onTap(p, this))
						return true;
				performClick();
			}
		}
		return true;
	}
}
