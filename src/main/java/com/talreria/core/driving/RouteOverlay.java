/*
 * Draws one straight leg of a route as a translucent blue line, projecting both points to screen
 * pixels on every draw so the line follows panning and zoom.
 */
package com.talreria.core.driving;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * One segment of a route drawn on the map. kind 1 is the first segment (a dot marks the start),
 * 3 the last (a dot marks the end), 2 any other.
 */
public class RouteOverlay extends Overlay {

	private GeoPoint from;
	private GeoPoint to;
	private int kind;

	public RouteOverlay(GeoPoint from, GeoPoint to, int kind) {
		this.from = from;
		this.to = to;
		this.kind = kind;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn in the shadow pass, so each leg is painted once per frame.
		if (shadow) {
			return;
		}
		Point p1 = new Point();
		Point p2 = new Point();
		mapView.getProjection().toPixels(from, p1);
		mapView.getProjection().toPixels(to, p2);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
		// Alpha 160 of 255 leaves the map visible under the line.
		paint.setAlpha(160);
		paint.setStrokeWidth(5);
		canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		if (kind == 1) {
			canvas.drawCircle(p1.x, p1.y, 8, paint);
		} else if (kind == 3) {
			canvas.drawCircle(p2.x, p2.y, 8, paint);
		}
	}
}
