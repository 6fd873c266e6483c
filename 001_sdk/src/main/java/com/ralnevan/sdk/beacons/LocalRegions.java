/*
 * Keeps LocalRegion state in a three-level map: beacon major, then minor, then rule region id. The
 * nested maps are raw HashMaps, so the minor level is read back through unchecked conversions to
 * HashMap<String, LocalRegion>. Major and minor buckets must be created explicitly, but
 * findLocalRegion creates a missing LocalRegion on first lookup.
 */
package com.ralnevan.sdk.beacons;

import java.util.HashMap;

class LocalRegions {
	HashMap<Integer, HashMap> localRegions;

	public LocalRegions() {
		localRegions = new HashMap<Integer, HashMap>();
	}

	private HashMap<Integer, HashMap> findMajor(Integer major) {
		return localRegions.get(major);
	}

	void createMajor(Integer major) {
		HashMap<Integer, HashMap> majorHash = localRegions.get(major);
		if (majorHash == null) {
			majorHash = new HashMap<Integer, HashMap>();
			localRegions.put(major, majorHash);
		}
	}

	private HashMap<String, LocalRegion> findMinor(Integer major, Integer minor) {
		HashMap<Integer, HashMap> majorHash = findMajor(major);
		if (majorHash == null) {
			return null;
		}
		return majorHash.get(minor);
	}

	void createMinor(Integer major, Integer minor) {
		if (findMajor(major) == null) {
			createMajor(major);
		}

		HashMap<Integer, HashMap> majorHash = findMajor(major);
		HashMap<String, LocalRegion> minorHash = majorHash.get(minor);
		if (minorHash == null) {
			minorHash = new HashMap<String, LocalRegion>();
			majorHash.put(minor, minorHash);
		}
	}
	
	/**
	 * Returns null if the major or minor bucket was never created. Within an existing bucket, an
	 * unseen region id gets a new LocalRegion, whose firstSeen is the time of this lookup.
	 */
	LocalRegion findLocalRegion(Integer major, Integer minor, String beaconRegionId) {
		HashMap<String, LocalRegion> minorHash = findMinor(major, minor);
		if (minorHash == null) {
			return null;
		}
		
		LocalRegion localRegion =  minorHash.get(beaconRegionId);
		if (localRegion == null) {
			localRegion = new LocalRegion();
			minorHash.put(beaconRegionId, localRegion);
		}
		
		return localRegion;
	}
	
	/**
	 * Returns the major's remaining minor map so the caller can tell when it has become empty.
	 * Null means the major was unknown.
	 */
	HashMap<Integer, HashMap> removeMinor(Integer major, Integer minor) {
		HashMap<Integer, HashMap> majorHash = findMajor(major);
		if (majorHash == null) {
			return null;
		}
		
		majorHash.remove(minor);
		
		return majorHash;
	}
	
	void removeMajor(Integer major) {
		localRegions.remove(major);
	}
}
