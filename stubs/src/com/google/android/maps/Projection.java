// Stand-in for the Google Maps v1 add-on: a linear projection around the map's centre at its zoom level.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	/** Pixels per micro-degree: 256 px span 360 degrees at zoom 0. */
	static double scale(int zoom) {
		return 256.0 * (1 << zoom) / 360e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double s = scale(map.getZoomLevel());
		GeoPoint c = map.getMapCenter();
		out.x = (int) Math.round(map.getWidth() / 2 + (in.getLongitudeE6() - c.getLongitudeE6()) * s);
		out.y = (int) Math.round(map.getHeight() / 2 - (in.getLatitudeE6() - c.getLatitudeE6()) * s);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double s = scale(map.getZoomLevel());
		GeoPoint c = map.getMapCenter();
		return new GeoPoint((int) Math.round(c.getLatitudeE6() - (y - map.getHeight() / 2) / s),
				(int) Math.round(c.getLongitudeE6() + (x - map.getWidth() / 2) / s));
	}
}
