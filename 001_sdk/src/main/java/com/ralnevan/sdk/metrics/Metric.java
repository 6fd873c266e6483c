/*
 * Plain mutable holder for one metric record. Its fields are filled one by one through the setters
 * and read back when metrics are turned into JSON for sending.
 */
package com.ralnevan.sdk.metrics;

import java.util.Date;

/**
 * One stored metric record. Any field may be null, and the timestamp is only formatted when
 * metrics are sent.
 */
public final class Metric {
	
	private String action;
	private String value;
	private Date timeStamp;
	
	public final String getAction() {
		return action;
	}
	
	public final void setAction(String action) {
		this.action = action;
	}
	
	public final String getValue() {
		return value;
	}
	
	public final void setValue(String value) {
		this.value = value;
	}
	
	public final Date getTimeStamp() {
		return timeStamp;
	}
	
	public final void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
}
