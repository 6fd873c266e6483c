/*
 * Beacon-specific client built on LocalRegionClient. It supplies the region id field name and the
 * service name through two overridden hooks. It sends enter, dwell and exit events to
 * RegisterEventTask, and turns the JSON array from regionsNearby into a list of BeaconRule
 * objects.
 */
package com.ralnevan.sdk.beacons;

import android.content.Context;

import com.ralnevan.sdk.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BeaconClient extends LocalRegionClient
{
    private BeaconService beaconService;


    // region id field in the EventRule object
    protected String regionIdField() {
        return "beaconRegionId";
    }

    // service name for the beacon service
    protected String service() {
        return "beacons";
    }

    public BeaconClient(BeaconService beaconService, Context context) {
        super(context);
        this.beaconService = beaconService;
    }

    public void registerEnterEventForRegion(String regionId){
        // Each register method hands a fresh RegisterEventTask a two-element array, the event kind
        // first and the region id second; the four methods differ only in the kind string.
        new RegisterEventTask().execute(new String[] {"enter", regionId});
    }

    public void registerDwellEventForRegion(String regionId){
        new RegisterEventTask().execute(new String[] {"dwell", regionId});
    }

    public void registerExitWithDwellEventForRegion(String regionId){
        new RegisterEventTask().execute(new String[] {"exitWithDwell", regionId});
    }

    public void registerExitWithoutDwellEventForRegion(String regionId){
        new RegisterEventTask().execute(new String[] {"exitWithoutDwell", regionId});
    }

    public ArrayList<BeaconRule> beaconsNearbyMajor(Integer major, Integer maxBeacons) {
        Logger.d(BeaconService.TAG, "Beacons nearby major Request attempt");

        // If either major or maxBeacons is null, the method returns null at once and no request is
        // built.
        if(major != null && maxBeacons != null) {
            JSONObject request = new JSONObject();

            try {
                request.put("major", major);
                request.put("maxBeacons", maxBeacons);
            } catch(JSONException e) {
                Logger.e(BeaconService.TAG, "Could not assemble json request");

                return null;
            }

            JSONArray beaconRegions = regionsNearby(request);

            // A null result from regionsNearby is passed on as null, so callers can't tell it
            // apart from the other failures.
            if(beaconRegions == null) {

                return null;
            }

            else {
                ArrayList<BeaconRule> beaconRegionArrayList = new ArrayList<BeaconRule>();

                // A single element that can't be read throws away the whole list and returns null.
                // For example, three regions whose second entry isn't an object give null, not two
                // rules. An empty array gives an empty list.
                try {
                    for (int i = 0; i < beaconRegions.length(); i++) {
                        JSONObject jsonObject = beaconRegions.getJSONObject(i);
                        beaconRegionArrayList.add(new BeaconRule(jsonObject));
                    }

                    return beaconRegionArrayList;
                } catch(Exception e) {
                    Logger.e(BeaconService.TAG, "Could not extract json objects from beacon service", e);

                    return null;
                }
            }
        }

        else
            return null;
    }


}
