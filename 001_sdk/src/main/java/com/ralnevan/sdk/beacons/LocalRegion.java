/*
 * Holds the tracking state of one rule region near one beacon: when it was first seen, when a
 * dwell began, whether it was entered or dwelled in, and the last known distance. Times are whole
 * seconds since the epoch in UTC.
 */
package com.ralnevan.sdk.beacons;

import java.util.Calendar;
import java.util.TimeZone;

class LocalRegion {

	private Long firstSeen;
	private Long dwellStart;
	private boolean dwelled = false;
	private boolean entered = false;
	private Double distance;
	
	public Long getDwellStart() {
		return dwellStart;
	}
	
	/**
	 * Stamps the current time; the dwell length is later measured from here.
	 */
	public void setDwellStart() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		dwellStart = c.getTimeInMillis()/1000;
	}
	
	/**
	 * Passing null clears the start, so the next in-radius range restarts the dwell timer.
	 */
	public void setDwellStart(Long time) {
		dwellStart = time;
	}
	
	public LocalRegion() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		firstSeen = c.getTimeInMillis()/1000;
	}
	
	public Long getFirstSeen() {
		return firstSeen;
	}
	
	public boolean isDwelled() {
		return dwelled;
	}
	
	public void setDwelled(boolean dwelled) {
		this.dwelled = dwelled;
	}
	
	public boolean isEntered() {
		return entered;
	}
	
	public void setEntered(boolean entered) {
		this.entered = entered;
	}
	
	public Double getDistance() {
		return distance;
	}
	
	public void setDistance(Double distance) {
		this.distance = distance;
	}
}
