/*
 * Holds one beacon's identity (uuid, major, minor), its name, description and type, its latitude
 * and longitude as text, and a pair of integer map coordinates, all set through setters.
 */
package com.talreria.core.model;

/**
 * A beacon (identified by UUID, major and minor) with its place and the entry shown near it.
 */
public class BeaconInfo {

	private String uuid;
	private int major;
	private int minor;
	private String name;
	private String description;
	private String type;
	/**
	 * Latitude and longitude are stored as strings and never parsed here.
	 */
	private String latitude;
	private String longitude;
	/**
	 * Whole-number map coordinates, kept apart from latitude and longitude.
	 */
	private int mapCoordinateX;
	private int mapCoordinateY;
	private String popupViewEntryCID;

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setMapCoordinateX(int mapCoordinateX) {
		this.mapCoordinateX = mapCoordinateX;
	}

	public void setMapCoordinateY(int mapCoordinateY) {
		this.mapCoordinateY = mapCoordinateY;
	}

	public void setPopupViewEntryCID(String popupViewEntryCID) {
		this.popupViewEntryCID = popupViewEntryCID;
	}
}
