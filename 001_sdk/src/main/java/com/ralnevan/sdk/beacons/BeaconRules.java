/*
 * Indexes BeaconRule lists by major and then minor. Entries must be built top-down: createMajor,
 * then createMinor, then addMinor, because addMinor silently drops a rule whose list doesn't exist
 * yet.
 */
package com.ralnevan.sdk.beacons;

import java.util.ArrayList;
import java.util.HashMap;

class BeaconRules {

    /**
     * The outer key is major, the inner key is minor, and each list holds the rules for that pair.
     */
    private HashMap<Integer, HashMap<Integer, ArrayList<BeaconRule>>> beaconRules;

    public BeaconRules() {
        beaconRules = new HashMap<Integer, HashMap<Integer, ArrayList<BeaconRule>>>();
    }

    boolean hasMajor(Integer major) {
        return beaconRules.get(major) != null;
    }

    void createMajor(Integer major) {
        HashMap<Integer, ArrayList<BeaconRule>> beaconRulesForMajor = beaconRules.get(major);

        // Calling this for a major that already exists does nothing, so its minors are kept.
        if(beaconRulesForMajor == null) {
            beaconRulesForMajor = new HashMap<Integer, ArrayList<BeaconRule>>();
            beaconRules.put(major, beaconRulesForMajor);
        }
    }

    HashMap<Integer, ArrayList<BeaconRule>> findMajor(Integer major) {
        return beaconRules.get(major);
    }

    void createMinor(Integer major, Integer minor) {
        HashMap<Integer, ArrayList<BeaconRule>> beaconRulesForMajor = findMajor(major);

        // Requires createMajor to have run for this major first, because the inner map is used
        // without a null check.
        ArrayList<BeaconRule> beaconRulesForMinor = beaconRulesForMajor.get(minor);

        if(beaconRulesForMinor == null) {
            beaconRulesForMinor = new ArrayList<BeaconRule>();
            beaconRulesForMajor.put(minor, beaconRulesForMinor);
        }
    }

    ArrayList<BeaconRule> findMinor(Integer major, Integer minor) {
        HashMap<Integer, ArrayList<BeaconRule>> beaconRulesForMajor = findMajor(major);

        // Returns null when either the major or the minor is unknown.
        if(beaconRulesForMajor == null) {
            return null;
        }

        return beaconRulesForMajor.get(minor);
    }

    void removeMajor(Integer major) {
        // Drops every minor and every rule under this major.
        beaconRules.remove(major);
    }

    public void addMinor(Integer major, Integer minor, BeaconRule br) {
        ArrayList<BeaconRule> beaconRulesForMinor = findMinor(major, minor);

        if(beaconRulesForMinor == null) {
            return;
        }

        else
            beaconRulesForMinor.add(br);
    }
}
