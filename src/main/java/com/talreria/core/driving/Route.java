/*
 * Declares read access to a route's GeoPoints, total distance text and list of placemarks.
 */
package com.talreria.core.driving;

import com.google.android.maps.GeoPoint;

import java.util.List;

public interface Route {
	public List<GeoPoint> getGeoPoints();

	public String getTotalDistance();

	public List<Placemark> getPlacemarks();

}
