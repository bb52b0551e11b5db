package com.talreria.core.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.maps.MapView;

/**
 * MapView that recovers from internal drawing errors by lowering the zoom level and redrawing.
 */
public class ExtMapView extends MapView {

	public ExtMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExtMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	/**
	 * Recursion lowers the zoom by one per failure and stops once the zoom level can no longer
	 * drop.
	 */
	@Override
	public void draw(Canvas canvas) {
		// prevent invalid zoom
		int zLevel = getZoomLevel();
		try {
			super.draw(canvas);
		} catch (Exception ex) {
			Log.d("ExtMapView", "Internal error in MapView.", ex);
			// reduce zoom level by 1 and redraw
			getController().setZoom(zLevel - 1);
			if (getZoomLevel() < zLevel) {
				this.draw(canvas);
			}
		}
	}
}
