/*
 * Declares read access to a point's GeoPoint location, instruction text and distance string.
 */
package com.talreria.core.driving;

import com.google.android.maps.GeoPoint;

public interface Placemark {
	public GeoPoint getLocation();

	public String getInstructions();

	public String getDistance();
}
