/*
 * Holds one beacon rule decoded from JSON: radius, region id, dwell time, major and minor, each
 * exposed through a getter.
 */
package com.ralnevan.sdk.beacons;

import com.ralnevan.sdk.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconRule implements Serializable {
    private double radius;
    private String beaconRegionId;
    private Long dwell;
    private Integer major;
    private Integer minor;

    BeaconRule(JSONObject json) {
        // Keys are read in order, so the first missing or mistyped key stops decoding. Earlier
        // fields keep their values, later ones stay at 0 for radius and null for the rest, and no
        // exception leaves the constructor.
        try {
            this.radius = json.getDouble("radius");
            this.beaconRegionId = json.getString("beaconRegionId");
            this.dwell = json.getLong("dwell");
            this.major = json.getInt("major");
            this.minor = json.getInt("minor");
        } catch(JSONException e) {
            Logger.e(BeaconService.TAG, "Could not decode BeaconRegion from JSON");
        }
    }

    public double getRadius() {return radius;}
    public String getBeaconRegionId() {return beaconRegionId;}
    public Long getDwell() {return dwell;}
    public Integer getMajor() {return major;}
    public Integer getMinor() {return minor;}
}
