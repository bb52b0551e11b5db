// Stand-in for the Crittercism crash-reporting agent (com.crittercism.app): its settings.
package com.crittercism.app;

public class CrittercismConfig {
	public void setNetworkMonitoringEnabled(boolean enabled) {
	}
}
