/*
 * Transitions an ActiveActivity record can carry: start or stop.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

public enum ActivityState {
	start,
	stop
}
