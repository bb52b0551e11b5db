/*
 * Holds a parsed route as given: the points in order, the total distance text and the steps; the
 * lists are kept by reference, not copied.
 */
package com.talreria.core.driving.impl;

import com.google.android.maps.GeoPoint;
import com.talreria.core.driving.Placemark;
import com.talreria.core.driving.Route;

import java.util.List;

/**
 * A route read from a directions document.
 */
public class RouteImpl implements Route {

	private List<GeoPoint> geoPoints;
	/**
	 * The route line's description text, or null when the document had no line string.
	 */
	private String totalDistance;
	private List<Placemark> placemarks;

	public RouteImpl(List<GeoPoint> geoPoints, String totalDistance, List<Placemark> placemarks) {
		this.geoPoints = geoPoints;
		this.totalDistance = totalDistance;
		this.placemarks = placemarks;
	}

	@Override
	public List<GeoPoint> getGeoPoints() {
		return geoPoints;
	}

	@Override
	public String getTotalDistance() {
		return totalDistance;
	}

	@Override
	public List<Placemark> getPlacemarks() {
		return placemarks;
	}
}
