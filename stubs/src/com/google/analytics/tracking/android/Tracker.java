// Stand-in for the Google Analytics v2 library: a tracker that sends nothing (no analytics service here).
package com.google.analytics.tracking.android;

public class Tracker {
	public void sendView(String screen) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void setCustomDimension(int index, String value) {
	}

	public void setStartSession(boolean start) {
	}
}
