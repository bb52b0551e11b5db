/*
 * Holds the travel-mode strings for driving and walking.
 */
package com.talreria.core.tools;

public class GMapV2Direction {

	public static final String MODE_DRIVING = "driving";
	public static final String MODE_WALKING = "walking";
}
