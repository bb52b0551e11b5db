/*
 * Plain mutable holder for a map pin's title and position, filled and read through accessors that
 * do no checking.
 */
package com.talreria.core.model;

/**
 * A pin dropped on the map; latitude and longitude are in micro-degrees, as in GeoPoint.
 */
public class Pin {

	private String title;
	/**
	 * Micro-degrees as an int, so 48.8566 degrees is stored as 48856600; the setters do not
	 * range-check it.
	 */
	private int latitude;
	private int longitude;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLatitude() {
		return latitude;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}
}
