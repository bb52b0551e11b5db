// Stand-in for the Google Maps v1 add-on: moves and zooms its MapView at once (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	public void setZoom(int zoom) {
		map.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoom));
		map.invalidate();
	}

	/** The highest zoom at which both spans (micro-degrees) fit into the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = map.getWidth() > 0 ? map.getWidth() : 256, h = map.getHeight() > 0 ? map.getHeight() : 256;
		int z = MapView.MAX_ZOOM;
		while (z > MapView.MIN_ZOOM && (Math.abs(latSpanE6) * Projection.scale(z) > h || Math.abs(lonSpanE6) * Projection.scale(z) > w))
			z--;
		setZoom(z);
	}
}
