package com.ralnevan.sdk.beacons;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.ibeacon.IBeacon;
import com.ralnevan.sdk.ibeacon.IBeaconConsumer;
import com.ralnevan.sdk.ibeacon.IBeaconManager;
import com.ralnevan.sdk.ibeacon.MonitorNotifier;
import com.ralnevan.sdk.ibeacon.RangeNotifier;
import com.ralnevan.sdk.ibeacon.Region;
import com.ralnevan.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Watches one app-wide region for the app's UUID. When beacons are ranged there, it fetches beacon
 * rules per major and starts monitoring one region per rule. For each rule it then tracks entry,
 * dwell and exit against the rule's radius. Each change is reported through BeaconClient and a
 * local broadcast.
 */
public class BeaconService extends Service implements IBeaconConsumer,
        RangeNotifier, MonitorNotifier {

    protected static final String TAG = BeaconService.class.getName();

    public final static String GLOBAL_UUID = "GlobalUUID";

    private IBeaconManager iBeaconManager;
    private LocalRegions localRegions;
    private BeaconClient beaconClient;
    private BeaconRules beaconRules;
    private String uuid;

    /**
     * Called once when the service is created. Initializes iBeaconManager and
     * binds this class to the reference. Creates other supporting classes:
     * localRegions, beaconClient, and beaconRules
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        Logger.d(TAG, "Created");

        // If there is no manager, nothing is bound and the helpers stay null. The methods below
        // that check iBeaconManager return before touching them.
        iBeaconManager = IBeaconManager.getInstanceForApplication(this);
        if (iBeaconManager == null) {
            return;
        }

        iBeaconManager.bind(this);
        localRegions = new LocalRegions();
        beaconClient = new BeaconClient(this, this);
        beaconRules = new BeaconRules();
    }

    /**
     * Called after onCreate(). Retrieves the UUID, and if it is set to "UUID"
     * (which means not set), the service is stopped.
     *
     * @param intent the intent sent to the service. Ignored
     * @param flags Additional data about this start request. ignored
     * @param startId A unique ID of this request. Ignored
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand");

        // The literal "UUID" marks an unset value. The service then asks to stop itself, because
        // the monitored region below is built from this UUID.
        uuid = SdkData.getIBeaconUUID(this);
        if (uuid.equals("UUID")) {
            Logger.e(TAG, "No UUID Found");
            stopService(new Intent(this, BeaconService.class));
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Called when the service is bound by another Activity.  Ignored.
     *
     * @param intent the intent sent by the Activity that bound this service. Ignored
     * @return does not return anything
     * @see android.app.Service#onBind(Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // not using
        return null;
    }

    /**
     * On destruction of this service, iterates through the monitored regions and stops
     * ranging for beacons and stops monitoring them. Also unbinds the iBeaconManager from
     * this class.
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "Destroy");
        if (iBeaconManager != null) {
            // Ranging is stopped for every monitored region, whether or not ranging was ever
            // started for it. Each failure is only logged, so the remaining regions are still
            // stopped.
            for (Region region : iBeaconManager.getMonitoredRegions()) {
                try {
                    iBeaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    Logger.e(TAG, "Could not stop ranging for beacons in region", e);
                }
                try {
                    iBeaconManager.stopMonitoringBeaconsInRegion(region);
                } catch (RemoteException e) {
                    Logger.e(TAG, "Could not stop monitoring for beacons in region",e );
                }
            }
            // Unbinding comes after the stop calls so they still reach the manager.
            iBeaconManager.unBind(this);
        }
        super.onDestroy();
    }

    /**
     * Called by the iBeaconManager when ranging has detected a beacon change in
     * the region.  It performs many checks and validations, and eventually
     * calls {@link #checkBeaconRule(BeaconRule, Region, Collection)} to check
     * if the region radii have been updated.
     *
     * @param iBeacons A collection of IBeacons that may be blank
     * @param region the region for which the ranging is set
     * @see com.ralnevan.sdk.ibeacon.RangeNotifier for more information on ranging
     */
    public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons,
                                        Region region) {
        Logger.d(TAG, "Range");

        String proximityUUID;
        String regionUniqueId;

        // Regions missing a proximity UUID or a unique id are ignored.
        if (region == null
                || (proximityUUID = region.getProximityUuid()) == null
                || (regionUniqueId = region.getUniqueId()) == null) {
            return;
        }

        // A null result is handled as an empty one.
        if (iBeacons == null) {
            iBeacons = new ArrayList<IBeacon>();
        }

        Integer major;

        // The app-wide region matches any major. A rules fetch starts for each ranged beacon whose
        // major has no rules yet. Several beacons with the same major in one callback start
        // several tasks.
        if (regionUniqueId.equals(GLOBAL_UUID)) {
            for (IBeacon iBeacon : iBeacons) {
                major = iBeacon.getMajor();
                if (!beaconRules.hasMajor(major)) {
                    GetRulesTask task = new GetRulesTask();
                    task.setContext(this);
                    task.setMajor(major);
                    task.execute();
                }
            }
            return;
        }

        Integer minor;

        // Per-rule regions must carry both a major and a minor.
        if ((major = region.getMajor()) == null
                || (minor = region.getMinor()) == null) {
            return;
        }

        // An empty result is replaced by a beacon built from the region's own major and minor, so
        // the rules are still checked.
        if (iBeacons.size() == 0) {
            iBeacons.add(new IBeacon(proximityUUID, major,
                    region.getMinor()));
        }

        // Null when no rules are stored for this major and minor.
        ArrayList<BeaconRule> beaconRuleList = beaconRules.findMinor(major, minor);
        if (beaconRuleList == null) {
            return;
        }

        for (BeaconRule beaconRule : beaconRuleList) {
            checkBeaconRule(beaconRule, region, iBeacons);
        }
    }


    /**
     * All of {@link #didRangeBeaconsInRegion(Collection, Region)} reverts to this method (although
     * it is not broken off into a separate thread yet).  It checks various things and then
     * calls some more methods to check for any region updates.
     *
     * @param beaconRule   a {@link BeaconRule} with properties of each watched region.
     * @param region       a {@link Region} containing details on the region in question
     * @param iBeaconArray array of the iBeacons that are currently nearby
     * @see BeaconRule for more information on fields
     * @see IBeacon for more infro on iBeacons
     * @see LocalRegion for more information on fields
     */
    public void checkBeaconRule(BeaconRule beaconRule, Region region, Collection<IBeacon> iBeaconArray) {
        // The closest beacon is the one with the lowest accuracy value; on a tie the first one
        // wins.
        IBeacon closestBeacon = null; // find closest beacon
        for (IBeacon aBeacon : iBeaconArray) {
            if (closestBeacon == null
                    || aBeacon.getAccuracy() < closestBeacon.getAccuracy()) {
                closestBeacon = aBeacon;
            }
        }
        if (closestBeacon == null) {
            return;
        }

        String beaconRegionId = beaconRule.getBeaconRegionId();
        // Creates the per-rule state on first use. Returns null only when the major or minor has
        // no entry.
        LocalRegion localRegion = localRegions.findLocalRegion(region.getMajor(), region.getMinor(), beaconRegionId);
        if (localRegion == null) {
            return;
        }

        // A non-positive accuracy counts as unknown. The last known distance is reused, or else
        // 100,000 m, so an unknown distance never counts as inside a smaller radius.
        Double distance = null;
        if (closestBeacon.getAccuracy() > 0) {
            distance = closestBeacon.getAccuracy();
        } else if (localRegion.getDistance() != null) {
            Logger.d(TAG, "Distance unknown, using last distance");
            distance = localRegion.getDistance();
        } else {
            Logger.d(TAG, "Distance never known, using 100,000m");
            distance = 100000.0;
        }

        // Stored so that later unknown readings can reuse it.
        localRegion.setDistance(distance);

        // Sent for every rule checked, even when nothing changes.
        Intent intent = new Intent("xRangeBeaconRegion");
        intent.putExtra("beacon", closestBeacon);
        intent.putExtra("region", region);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The comparison is strict: a distance equal to the radius counts as outside.
        Double ruleRadius = beaconRule.getRadius();

        // check enter/exit
        if (ruleRadius > distance) { // inside the first threshold
            // Entry is reported once per visit; entered is only cleared on exit.
            if (!localRegion.isEntered()) {
                Logger.d(TAG, "Entered region radius, current distance is " +
                        distance + " radius is " + ruleRadius);
                localRegion.setEntered(true);
                didEnterBeaconRegionRadius(beaconRule, region);
            }

            // check for dwelled
            if (!localRegion.isDwelled()) {
                // The dwell timer starts at the first reading inside the radius and is not
                // restarted while still inside.
                if (localRegion.getDwellStart() == null) {
                    localRegion.setDwellStart();
                }

                // dwell times are UTC seconds
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // Seconds spent inside so far. For example, a start at 1000 and now 1125 gives
                // 125, which exceeds a rule dwell of 120.
                Long dwellLength = (c.getTimeInMillis() / 1000)
                        - (localRegion.getDwellStart());
                Long ruleDwell = beaconRule.getDwell();

                if (dwellLength > ruleDwell) { // dwelled in this beacon region
                    Logger.d(TAG, "Dwelled in region radius, current distance is " +
                            distance + " radius is " + ruleRadius);
                    // Marks the dwell so it is reported only once per visit.
                    localRegion.setDwelled(true);
                    didDwellBeaconRegionRadius(beaconRule, region);
                }
            }

        } else { // outside the first threshold
            // Exit is only reported after an entry. The exit call reads isDwelled, so it has to
            // run before the flags are reset.
            if (localRegion.isEntered()) {
                didExitBeaconRegionRadius(beaconRule, region);
                localRegion.setDwellStart(null);
                localRegion.setDwelled(false);
                localRegion.setEntered(false);
            }
        }

    }

    // Empty interface method
    public void didEnterRegion(Region region) {
    }

    // Empty interface method
    public void didExitRegion(Region region) {
    }

    /**
     * Required by the {@link MonitorNotifier} interface
     *
     * @param state  0 for exiting, 1 for entering
     * @param region A region to enter or exit
     */
    public void didDetermineStateForRegion(int state, Region region) {
        // Any other state value is ignored.
        if (state == 1) {
            this.didEnterBeaconRegion(region);
        } else if (state == 0) {
            this.didExitBeaconRegion(region);
        }
    }

    /**
     * Required by the IBeaconConsumer interface. This method initiates
     * monitoring for the service and gets this class all set up.
     *
     * @see IBeaconConsumer for more information on iBeacons
     */
    @Override
    public void onIBeaconServiceConnect() {
        if (iBeaconManager == null) {
            return;
        }

        iBeaconManager.setRangeNotifier(this);
        iBeaconManager.setMonitorNotifier(this);

        try {
            // Drops regions left from earlier runs and monitors only the app-wide region. Per-rule
            // regions come back as their rules are fetched.
            for (Region region : iBeaconManager.getMonitoredRegions()) {
                iBeaconManager.stopMonitoringBeaconsInRegion(region);
            }
            // A null major and minor match every beacon carrying this UUID.
            Region region = new Region(GLOBAL_UUID, uuid, null, null);
            iBeaconManager.startMonitoringBeaconsInRegion(region);
            Intent intent = new Intent("xStartMonitoringBeaconRegion");
            intent.putExtra("region", region);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } catch (RemoteException e) {
            Logger.e(TAG, "Could not start monitoring for beacons", e);
        }
    }

    /**
     * A function to do things when entering a beacon region
     *
     * @param region The region being entered
     */
    private void didEnterBeaconRegion(Region region) {
        if (iBeaconManager == null) {
            return;
        }

        // Ensures the major and minor entries exist, so ranging results can find state. For the
        // app-wide region this creates entries under null keys.
        localRegions.createMinor(region.getMajor(), region.getMinor());
        try {
            // Ranging starts for every entered region, including the app-wide one whose results
            // start the rule fetches.
            iBeaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Logger.e(TAG, "Could not start ranging for beacons", e);
        }

        String regionUniqueId = region.getUniqueId();

        if (regionUniqueId == null) {
            return;
        }

        // The entry broadcast goes out only for per-rule regions.
        if (!regionUniqueId.equals(GLOBAL_UUID)) {
            Intent intent = new Intent("xEnterBeaconRegion");
            intent.putExtra("region", region);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * A function to do things when exiting a beacon region
     *
     * @param region The region being exited
     */
    private void didExitBeaconRegion(Region region) {
        if (iBeaconManager == null) {
            return;
        }
        try {
            iBeaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Logger.e(TAG, "Could not stop ranging for beacons",e);
        }

        String regionUniqueId = region.getUniqueId();

        if (regionUniqueId == null) {
            return;
        }

        if (!regionUniqueId.equals(GLOBAL_UUID)) {	// this region is a beaconRuleRegion
            Integer major;
            if ((major = region.getMajor()) == null) {
                return;
            }
            Integer minor;
            if ((minor = region.getMinor()) == null) {
                return;
            }

            // Returns the major's remaining minors, or null if the major has no entry.
            HashMap<Integer, HashMap> minors = localRegions.removeMinor(major, minor);
            if (minors == null) {
                return;
            }

            // When the last minor of a major has left, all monitoring for that major stops. Its
            // rules are announced as stopped and its rules and state are dropped.
            if (minors.size() == 0) {
                // disconnect beacon region for this major
                for (Region iRegion : iBeaconManager.getMonitoredRegions()) {
                    Integer iMajor;
                    // The app-wide region has no major and is skipped here.
                    if ((iMajor = iRegion.getMajor()) == null) {
                        continue;
                    }
                    if (major.equals(iMajor)) {
                        try {
                            iBeaconManager.stopMonitoringBeaconsInRegion(iRegion);
                        } catch (RemoteException e) {
                            Logger.e(TAG, "Could not stop monitoring beacons in region", e);
                        }
                    }
                }
                HashMap<Integer, ArrayList<BeaconRule>> majorRules = beaconRules.findMajor(major);
                for (ArrayList<BeaconRule> beaconRuleArray : majorRules.values()) {
                    for (BeaconRule beaconRule : beaconRuleArray) {
                        Intent intent = new Intent("xStopMonitoringBeaconRegion");
                        intent.putExtra("beaconRule", beaconRule);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                }
                beaconRules.removeMajor(major);
                localRegions.removeMajor(major);
            }

            // Sent whether or not the major was torn down.
            Intent intent = new Intent("xExitBeaconRegion");
            intent.putExtra("region", region);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Perhaps poorly named, this method calls the {@link BeaconClient#registerExitWithDwellEventForRegion(String)}
     * or {@link BeaconClient#registerExitWithoutDwellEventForRegion(String)}depending on if a
     * dwell has occurred or not.
     *
     * @param beaconRule {@link BeaconRule} object for all the parameters of the rule
     * @param region a {@link Region} object
     * @see IBeacon for information on Major and Minor
     */
    private void didExitBeaconRegionRadius(BeaconRule beaconRule, Region region) {

        Integer major, minor;
        String beaconRegionId;

        // The rule must have a major, a minor and a region id. State is looked up by the rule's
        // major and minor, not the region's.
        if (beaconRule == null || region == null || (major = beaconRule.getMajor()) == null
                || (minor = beaconRule.getMinor()) == null
                || (beaconRegionId = beaconRule.getBeaconRegionId()) == null) {
            return;
        }

        LocalRegion localRegion = localRegions.findLocalRegion(major, minor, beaconRegionId);
        if (localRegion == null) {
            return;
        }

        // The dwell flag decides which exit event is registered and broadcast.
        if (localRegion.isDwelled()) {
            beaconClient.registerExitWithDwellEventForRegion(beaconRegionId);
            Intent intent = new Intent("xExitWithDwellBeaconRegionRadius");
            intent.putExtra("beaconRule", beaconRule);
            intent.putExtra("region", region);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } else {
            beaconClient.registerExitWithoutDwellEventForRegion(beaconRegionId);
            Intent intent = new Intent("xExitWithoutDwellBeaconRegionRadius");
            intent.putExtra("beaconRule", beaconRule);
            intent.putExtra("region", region);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

    }

    /**
     * the function that calls {@link BeaconClient#registerDwellEventForRegion(String)}
     *
     * @param beaconRule
     * @param region
     * @see IBeacon for information on Major and Minor
     */
    private void didDwellBeaconRegionRadius(BeaconRule beaconRule, Region region) {

        String beaconRegionId = beaconRule.getBeaconRegionId();

        beaconClient.registerDwellEventForRegion(beaconRegionId);
        Intent intent = new Intent("xSentBeaconDwell");
        intent.putExtra("beaconRule", beaconRule);
        intent.putExtra("region", region);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * the function that calls {@link com.ralnevan.sdk.beacons.BeaconClient#registerEnterEventForRegion(String)}
     *
     * @param beaconRule
     * @param region
     * @see IBeacon for information on Major and Minor
     */
    private void didEnterBeaconRegionRadius(BeaconRule beaconRule, Region region) {
        String beaconRegionId = beaconRule.getBeaconRegionId();

        beaconClient.registerEnterEventForRegion(beaconRegionId);

        Intent intent = new Intent("xEnteredBeaconRegionRadius");
        intent.putExtra("beaconRule", beaconRule);
        intent.putExtra("region", region);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Asynchronous class that fetches the beacon rules for a major from the server and
     * starts monitoring their regions. It relies on context and major being set, and on
     * the class {@link BeaconClient} to get information.
     */
    private class GetRulesTask extends AsyncTask<Void, Void, Void> {

        Integer major = null;
        Context context = null;

        public void setMajor(Integer m) {
            major = m;
        }

        public void setContext(Context c) {
            context = c;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and reads the service's fields directly.
            if (BeaconService.this.iBeaconManager == null) {
                return null;
            }

            if (major == null) {
                Logger.e(TAG, "Major null for GetRulesTask");
                return null;
            }

            if (context == null) {
                Logger.e(TAG, "Context null for GetRulesTask");
                return null;
            }

            ArrayList<BeaconRule> beaconRuleList = beaconClient
                    .beaconsNearbyMajor(major, 19);
            // Nothing is stored when the fetch fails.
            if (beaconRuleList == null) {
                Logger.d(TAG, "Could not get nearby beacons, will retry");
                return null;
            }

            // Only the major level is created here. Minor state is created once a region is
            // entered.
            BeaconService.this.beaconRules.createMajor(major);
            BeaconService.this.localRegions.createMajor(major);
            for (BeaconRule beaconRule : beaconRuleList) {
                Integer minor = beaconRule.getMinor();
                BeaconService.this.beaconRules.createMinor(major, minor);
                BeaconService.this.beaconRules.addMinor(major, minor, beaconRule);

                // The unique id is the rule's region id, never GLOBAL_UUID, so entering and
                // exiting treat this as a per-rule region.
                Region region = new Region(beaconRule.getBeaconRegionId(),
                        uuid, beaconRule.getMajor(),
                        beaconRule.getMinor());

                try {
                    iBeaconManager.startMonitoringBeaconsInRegion(region);
                } catch (RemoteException e) {
                    Logger.e(TAG, "Could not start monitoring beacons in region", e);
                }

                Intent intent = new Intent(
                        "xStartMonitoringBeaconRegion");
                intent.putExtra("region", region);
                intent.putExtra("beaconRule", beaconRule);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            return null;
        }
    }
}
