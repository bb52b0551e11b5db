/*
 * Holds a map position as latitude and longitude, the latitude and longitude deltas, and a view
 * type string. The constructor builds it from a string-keyed map whose numeric entries arrive as
 * strings. serialize and deserialize write and read the five fields in one fixed order.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class ContentLocation implements Serializable {

	private static final long serialVersionUID = -6197381581685914324L;
	
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String LATITUDE_DELTA = "LatitudeDelta";
	private static final String LONGITUDE_DELTA = "LongitudeDelta";
	private static final String MAP_VIEW_TYPE = "MapViewType";
	
	private double latitude;
	private double longitude;
	private double latitudeDelta;
	private double longitudeDelta;
	private String mapViewType;
	
	public ContentLocation() {}
	
	/**
	 * Each of the four numeric keys must map to a String. A missing key gives Double.parseDouble a
	 * null and throws NullPointerException, text such as "abc" throws NumberFormatException, and a
	 * non-String value throws ClassCastException.
	 */
	public ContentLocation(Map<String, ?> data){
		latitude = Double.parseDouble((String) data.get(LATITUDE));
		longitude = Double.parseDouble((String) data.get(LONGITUDE));
		latitudeDelta = Double.parseDouble((String) data.get(LATITUDE_DELTA));
		longitudeDelta = Double.parseDouble((String) data.get(LONGITUDE_DELTA));
		mapViewType = Utils.getDefault((String)data.get(MAP_VIEW_TYPE));
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitudeDelta() {
		return latitudeDelta;
	}
	
	public double getLongitudeDelta() {
		return longitudeDelta;
	}
	
	public String getMapViewType() {
		return mapViewType;
	}

	/**
	 * mapViewType must be non-null here, because writeUTF throws NullPointerException on null.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException{
		oos.writeDouble(latitude);
		oos.writeDouble(longitude);
		oos.writeDouble(latitudeDelta);
		oos.writeDouble(longitudeDelta);
		oos.writeUTF(mapViewType);
	}
	
	/**
	 * Reads the fields in exactly the order serialize wrote them. Reordering either method breaks
	 * the round trip silently, since the values are just consecutive doubles.
	 */
	public static ContentLocation deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException{
		ContentLocation res = new ContentLocation();
		res.latitude = ois.readDouble();
		res.longitude = ois.readDouble();
		res.latitudeDelta = ois.readDouble();
		res.longitudeDelta = ois.readDouble();
		res.mapViewType = ois.readUTF();
		return res;
	}
}
