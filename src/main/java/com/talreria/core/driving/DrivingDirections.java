/*
 * Declares route lookup between two map points: driveTo starts the lookup, and the listener
 * receives either a Route with its mode or word that none exists.
 */
package com.talreria.core.driving;

import com.google.android.maps.GeoPoint;

/**
 * Computes a route between two points and reports it to a listener on the UI thread.
 */
public interface DrivingDirections {

	public enum Mode {
		DRIVING
	}

	public interface IDirectionsListener {
		public void onDirectionsAvailable(Route route, Mode mode);

		public void onDirectionsNotAvailable();
	}

	public void driveTo(GeoPoint startPoint, GeoPoint endPoint, Mode mode, IDirectionsListener listener);
}
