/*
 * Mutable Placemark whose location, instructions and distance are set through the setters and
 * returned unchanged by the getters. Each field stays null until its setter runs.
 */
package com.talreria.core.driving.impl;

import com.google.android.maps.GeoPoint;
import com.talreria.core.driving.Placemark;

public class PlacemarkImpl implements Placemark {

	private GeoPoint location;
	/**
	 * Distance is kept as text exactly as given and is not parsed.
	 */
	private String instructions, distance;

	@Override
	public GeoPoint getLocation() {
		return location;
	}

	public void setLocation(GeoPoint location) {
		this.location = location;
	}

	@Override
	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	@Override
	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

}
