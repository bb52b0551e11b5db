/*
 * Looks up a route on a background thread and hands the result to the listener on the main thread.
 * driveTo formats the request URL, load downloads and parses the KML into a RouteImpl, and the
 * posted runnable chooses between the two listener callbacks. text picks a child element's trimmed
 * text and coordinates turns a coordinate string into GeoPoints.
 */
package com.talreria.core.driving.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.driving.DrivingDirections;
import com.talreria.core.driving.Placemark;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the route as a KML document from the directions URL (R.string.directions_url, a format
 * of start latitude, start longitude, end latitude, end longitude in degrees and the mode). Each
 * Placemark with a Point is a step (name: instructions, description: distance); the Placemark
 * with a LineString gives the route's points and, in its description, the total distance.
 */
public class DrivingDirectionsGoogleKML implements DrivingDirections {

	private static final String TAG = "DrivingDirections";

	@Override
	public void driveTo(final GeoPoint startPoint, final GeoPoint endPoint, final Mode mode,
			final IDirectionsListener listener) {
		// Locale.US keeps a decimal point in the degrees whatever the device locale; E6 values are
		// divided by 1E6, so 48858370 becomes 48.85837, and DRIVING becomes driving.
		final String url = String.format(Locale.US, App.mAppContext.getString(R.string.directions_url),
				startPoint.getLatitudeE6() / 1E6, startPoint.getLongitudeE6() / 1E6,
				endPoint.getLatitudeE6() / 1E6, endPoint.getLongitudeE6() / 1E6,
				mode.name().toLowerCase(Locale.US));
		// Created on the main looper, so listener callbacks run on the UI thread even when driveTo
		// is called from another thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {

			@Override
			public void run() {
				RouteImpl route = null;
				try {
					route = load(url);
				} catch (Exception e) {
					Log.e(TAG, "driveTo " + url, e);
				}
				final RouteImpl result = route;
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Fewer than two points cannot form a line, so such a route and a failed
						// load are both reported as not available.
						if (result == null || result.getGeoPoints().size() < 2) {
							listener.onDirectionsNotAvailable();
						} else {
							listener.onDirectionsAvailable(result, mode);
						}
					}
				});
			}
		}.start();
	}

	private RouteImpl load(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("User-Agent", App.userAgent);
		InputStream in = connection.getInputStream();
		NodeList marks;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The whole document is parsed before the stream is closed, so the Placemark list
			// stays usable afterwards.
			marks = factory.newDocumentBuilder().parse(in).getElementsByTagName("Placemark");
		} finally {
			in.close();
		}
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		List<Placemark> placemarks = new ArrayList<Placemark>();
		String totalDistance = null;
		for (int i = 0; i < marks.getLength(); i++) {
			Element mark = (Element) marks.item(i);
			String description = text(mark, "description");
			NodeList line = mark.getElementsByTagName("LineString");
			// Several line strings are appended in document order, and the last one's description
			// becomes the total distance.
			if (line.getLength() > 0) {
				points.addAll(coordinates(text((Element) line.item(0), "coordinates")));
				totalDistance = description;
			} else if (mark.getElementsByTagName("Point").getLength() > 0) {
				PlacemarkImpl placemark = new PlacemarkImpl();
				placemark.setInstructions(text(mark, "name"));
				placemark.setDistance(description);
				// A step takes the first coordinate of its point.
				placemark.setLocation(coordinates(text(mark, "coordinates")).get(0));
				placemarks.add(placemark);
			}
		}
		return new RouteImpl(points, totalDistance, placemarks);
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// Null when the tag is missing; otherwise the trimmed text of the first match anywhere
		// below parent.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/**
	 * KML coordinates: "lon,lat[,alt]" tuples separated by white space.
	 */
	private static List<GeoPoint> coordinates(String text) {
		List<GeoPoint> result = new ArrayList<GeoPoint>();
		// Tuples split on any white space; KML puts longitude first, so 2.35,48.85,0 gives
		// latitude 48850000 and longitude 2350000.
		for (String tuple : text.trim().split("\\s+")) {
			String[] parts = tuple.split(",");
			// Math.round rather than a plain cast, so binary rounding error cannot drop a
			// microdegree.
			result.add(new GeoPoint((int) Math.round(Double.parseDouble(parts[1]) * 1E6),
					(int) Math.round(Double.parseDouble(parts[0]) * 1E6)));
		}
		return result;
	}
}
