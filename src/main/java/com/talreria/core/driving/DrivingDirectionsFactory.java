/*
 * Returns a new DrivingDirectionsGoogleKML as the DrivingDirections implementation on every call.
 */
package com.talreria.core.driving;

import com.talreria.core.driving.impl.DrivingDirectionsGoogleKML;

public class DrivingDirectionsFactory {

	public static DrivingDirections createDrivingDirections() {
		return new DrivingDirectionsGoogleKML();
	}
}
