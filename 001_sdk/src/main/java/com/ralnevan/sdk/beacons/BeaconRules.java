package com.ralnevan.sdk.beacons;

import java.util.ArrayList;
import java.util.HashMap;

class BeaconRules {

    /**
     * Two levels: major maps to a map from minor to that pair's list of rules.
     */
    private HashMap<Integer, HashMap> beaconRules;

    public BeaconRules() {
        beaconRules = new HashMap<Integer, HashMap>();
    }

    boolean hasMajor(Integer major) {
        return beaconRules.get(major) != null;
    }

    void createMajor(Integer major) {
        // Does nothing if the major already exists, so repeat calls are harmless.
        HashMap beaconRulesForMajor = beaconRules.get(major);

        if(beaconRulesForMajor == null) {
            beaconRulesForMajor = new HashMap<Integer, ArrayList>();
            beaconRules.put(major, beaconRulesForMajor);
        }
    }

    HashMap<Integer, ArrayList> findMajor(Integer major) {
        return beaconRules.get(major);
    }

    /**
     * createMajor must have run for this major first. Otherwise findMajor returns null and the get
     * below throws NullPointerException.
     */
    void createMinor(Integer major, Integer minor) {
        HashMap beaconRulesForMajor = findMajor(major);

        ArrayList beaconRulesForMinor = (ArrayList) beaconRulesForMajor.get(minor);

        if(beaconRulesForMinor == null) {
            beaconRulesForMinor = new ArrayList<BeaconRule>();
            beaconRulesForMajor.put(minor, beaconRulesForMinor);
        }
    }

    ArrayList<BeaconRule> findMinor(Integer major, Integer minor) {
        HashMap beaconRulesForMajor = findMajor(major);

        if(beaconRulesForMajor == null) {
            return null;
        }

        return (ArrayList) beaconRulesForMajor.get(minor);
    }

    void removeMajor(Integer major) {
        beaconRules.remove(major);
    }

    /**
     * The rule is dropped silently unless createMajor and createMinor have both been called for
     * this pair.
     */
    public void addMinor(Integer major, Integer minor, BeaconRule br) {
        ArrayList beaconRulesForMinor = findMinor(major, minor);

        if(beaconRulesForMinor == null) {
            return;
        }

        else
            beaconRulesForMinor.add(br);
    }
}
