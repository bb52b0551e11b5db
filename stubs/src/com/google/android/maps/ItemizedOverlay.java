// Stand-in for the Google Maps v1 add-on: an overlay of items drawn as markers; a tap on a marker calls onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private volatile List<Item> items = new ArrayList<Item>();
	private int lastFocused = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			list.add(createItem(i));
		items = list;
	}

	protected void setLastFocusedIndex(int i) {
		lastFocused = i;
	}

	protected boolean onTap(int index) {
		return true;
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing in this stub, unlike the Maps add-on, which draws a skewed
		// shadow of each marker.
		if (shadow)
			return;
		Point p = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/** Hit-tests the markers, topmost (last drawn) first. */
	@Override
	public boolean onTap(GeoPoint tap, MapView mapView) {
		List<Item> list = items;
		Point t = mapView.getProjection().toPixels(tap, null), p = new Point();
		for (int i = list.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(list.get(i).getPoint(), p);
			Rect r = new Rect(markerOf(list.get(i)).getBounds());
			r.offset(p.x, p.y);
			if (r.contains(t.x, t.y)) {
				lastFocused = i;
				onTap(i);
				return true;
			}
		}
		return false;
	}
}
