/*
 * Names the events the SDK can record. The server receives each event under its constant's name.
 */
package com.ralnevan.sdk.metrics;

/**
 * The metrics the SDK records. The name is what the server receives as an event's action.
 */
public enum MetricAction {
	/** App installed with notifications enabled, recorded at first registration. */
	AINE,
	/** App installed with notifications disabled, recorded at first registration. */
	AIND,
	APP_OPENED,
	OS_NOTIF_DISABLED,
	OS_NOTIF_ENABLED,
	/** Push message received. */
	SN_ACK,
	/** Notification shown. */
	SN_DISP,
	/** Notification tapped. */
	SN_CLICKED;

	/**
	 * Returns name(), so renaming a constant changes the action the server receives.
	 */
	public String getMetricName() {
		return name();
	}
}
