/*
 * Tracks iBeacons in the background and turns their signals into enter, dwell and exit events for
 * each rule. Once the beacon manager connects, the service monitors one region covering the whole
 * proximity UUID. Ranging that region finds beacons whose major has no rules yet, and for each one
 * a background task fetches the rules and starts monitoring one region per rule. Entering a
 * monitored region starts ranging, and each ranging pass compares the nearest beacon's distance
 * with every rule's radius and dwell time, keeping per-region state in LocalRegions. Each event
 * goes to BeaconClient and out as a local broadcast, and leaving the last minor of a major drops
 * that major's monitoring and rules.
 */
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
import java.util.TimeZone;

/**
 * The service is its own consumer, range notifier and monitor notifier, so every manager callback
 * lands in the methods below.
 */
public class BeaconService extends Service implements IBeaconConsumer, RangeNotifier, MonitorNotifier{
	protected static final String TAG = BeaconService.class.getName();
	private IBeaconManager iBeaconManager;
	/**
	 * Rules keyed by major and then minor; a major is present only after GetRulesTask has fetched
	 * its rules.
	 */
	private BeaconRules beaconRules;
	/**
	 * Per rule region state (last distance, entered, dwelled, dwell start), looked up by major,
	 * minor and rule region id.
	 */
	private LocalRegions localRegions;
	private BeaconClient beaconClient;
	/**
	 * Set on each start command and used to build the global region and every rule region.
	 */
	private String uuid;

	@Override
	public void onCreate() {
		Logger.d(TAG, "Created");
		iBeaconManager = IBeaconManager.getInstanceForApplication(this);
		iBeaconManager.bind(this);
		localRegions = new LocalRegions();
		beaconClient = new BeaconClient(this,this);
		beaconRules = new BeaconRules();
	}

	@Override
	public int onStartCommand(Intent intent,int flags, int startId){
		Logger.d(TAG,"onStartCommand");

		// Can't monitor without a UUID
		uuid = SdkData.getIBeaconUUID(this);
		// The literal "UUID" is treated as the no-UUID marker, and in that case the service asks
		// to stop itself.
		if (uuid.equals("UUID")){
			Logger.e(TAG,"No UUID Found");
			Intent beaconServiceIntent = new Intent(this, BeaconService.class);
			stopService(beaconServiceIntent);
			return START_STICKY;
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service can only be started.
		return null;
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "Destroy");
		// Stop monitoring for all iBeacons
		Collection<Region> regions = iBeaconManager.getMonitoredRegions();
		// Each call sits in its own try, so one failing region does not stop cleanup of the others
		// or the unbind below.
		for (Region region : regions) {
			try {
				iBeaconManager.stopRangingBeaconsInRegion(region);
			} catch (RemoteException e) {
				Logger.e(TAG, "Could not stop ranging for beacons in region", e);
			}
			try {
				iBeaconManager.stopMonitoringBeaconsInRegion(region);
			} catch (RemoteException e) {
				Logger.e(TAG, "Could not stop monitoring for beacons in region", e);
			}
		}
		iBeaconManager.unBind(this);
		super.onDestroy();
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons,
			Region region) {
		Logger.d(TAG, "Range");
		// Treats a null collection as empty so both branches below can iterate it.
		if (iBeacons== null) iBeacons = new ArrayList<IBeacon>();
		if (region.getUniqueId().equals("GlobalUUID")){
			// UUID Level
			for (IBeacon iBeacon : iBeacons) {
				Integer major = iBeacon.getMajor();
				// hasMajor stays false until a fetch succeeds, so every ranging pass that sees
				// this major starts another task.
				if (!beaconRules.hasMajor(major)){
					// A major with no rules yet: fetch them and set up more monitoring
					GetRulesTask getRulesTask = new GetRulesTask();
					getRulesTask.setContext(this);
					getRulesTask.setMajor(major);
					getRulesTask.execute();
				}
			}
			// Don't handle radius & dwell for global
			return;
		} else {
			// If a rule region ranges no beacons, a placeholder built from the region's ids is
			// added so the rule loop still runs. When its accuracy is not positive, the distance
			// fallback below applies.
			if (iBeacons.size() == 0){
				iBeacons.add(new IBeacon(region.getProximityUuid(), region.getMajor(), region.getMinor()));
			}
		}

		Integer major = region.getMajor();
		Integer minor = region.getMinor();
		ArrayList<BeaconRule> rules = beaconRules.findMinor(major, minor);
		// Null means no rules are stored for this major and minor.
		if (rules == null){				
			return;
		}

		for (BeaconRule beaconRule : rules) {
			// For each different rule assigned for a beacon
			// Find will enter, exited, dwelled events
			IBeacon currentBeacon = null;
			// Picks the beacon with the smallest accuracy value as the nearest; on a tie the first
			// one seen is kept.
			for (IBeacon iBeacon : iBeacons) {
				if (currentBeacon == null || iBeacon.getAccuracy() < currentBeacon.getAccuracy()){
					currentBeacon = iBeacon;
				}
			}
			String beaconRegionId = beaconRule.getBeaconRegionId();
			LocalRegion localRegion = localRegions.findLocalRegion(major, minor, beaconRegionId);
			// This returns from the whole method, so any rules after this one are not evaluated on
			// this pass.
			if(localRegion == null) {
				return;
			}

			Double distance = null;
			// A positive accuracy is taken as a known distance. Otherwise the last stored distance
			// is reused, and with no history 100,000 m keeps the beacon outside any realistic
			// radius.
			if (currentBeacon.getAccuracy() > 0){
				distance = currentBeacon.getAccuracy();
			}else if (localRegion.getDistance() != null){
				Logger.d(TAG,"Distance unknown, using last distance");
				distance = localRegion.getDistance();		 
			} else {
				Logger.d(TAG,"Distance never known, using 100,000m");
				distance = new Double(100000);
			}

			localRegion.setDistance(distance);

			// Broadcast the range update
			Intent intent = new Intent("xRangeBeaconRegion");
			intent.putExtra("beacon", currentBeacon);
			intent.putExtra("region", region);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			Double radius = beaconRule.getRadius();
			// The test is strict: with a radius of 5.0, a distance of 2.5 counts as inside, while
			// a distance of exactly 5.0 takes the exit branch.
			if (radius > distance){
				if (!localRegion.isEntered()){
					// Entered Region Radius
					Logger.d(TAG, "Entered region radius, current distance is "+distance+" radius is "+radius);
					localRegion.setEntered(true);
					this.didEnterBeaconRegionRadius(beaconRule,region);
				}
				if (!localRegion.isDwelled()){
					// The dwell start is set on the first pass inside the radius and kept across
					// passes until an exit clears it.
					if(localRegion.getDwellStart() == null){
						localRegion.setDwellStart();
					}
					Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					// Seconds since the epoch in UTC. For example, with a dwell start of 940, now
					// at 1000 and a rule dwell of 30, dwellActual is 60, so the dwell fires once
					// and the dwelled flag then blocks any repeat.
					Long now = c.getTimeInMillis() / 1000;
					Long dwellActual = now - localRegion.getDwellStart();
					Long dwell = beaconRule.getDwell();
					if (dwellActual > dwell){
						// Dwelled Region Radius
						Logger.d(TAG,"Dwelled in region radius, current distance is "+distance+" radius is "+radius);
						localRegion.setDwelled(true);
						this.didDwellBeaconRegionRadius(beaconRule, region);
					}
				}
			} else {
				if (localRegion.isEntered()){
					// Exited Region Radius
					this.didExitBeaconRegionRadius(beaconRule, region);
					// The reset must follow the call, because didExitBeaconRegionRadius reads
					// isDwelled to choose between the with-dwell and without-dwell events.
					localRegion.setDwellStart(null);
					localRegion.setDwelled(false);
					localRegion.setEntered(false);
				}
			}
		}
	}

	@Override
	public void didEnterRegion(Region region) {
	}

	@Override
	public void didExitRegion(Region region) {
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		// 1 is inside, 0 is outside
		if(state == 1) {
			// A state of 1 enters the region and 0 exits it; any other value is ignored.
			this.didEnterBeaconRegion(region);
		} else if(state == 0) {
			this.didExitBeaconRegion(region);
		}
	}

	@Override
	public void onIBeaconServiceConnect() {
		iBeaconManager.setRangeNotifier(this);
		iBeaconManager.setMonitorNotifier(this);

		try {
			// Stop monitoring for all iBeacons
			Collection<Region> regions = iBeaconManager.getMonitoredRegions();
			// Clears whatever the manager still monitors, so only the fresh global region remains
			// before rule regions are added again.
			for (Region region : regions) {
				iBeaconManager.stopMonitoringBeaconsInRegion(region);
			}

			// Start monitoring at the UUID level
			Region region = new Region("GlobalUUID", uuid, null, null);
			iBeaconManager.startMonitoringBeaconsInRegion(region);

			Intent intent = new Intent("xStartMonitoringBeaconRegion");
			intent.putExtra("region", region); 
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		} catch (RemoteException e) {
			Logger.e(TAG, "Could not start monitoring for beacons", e);
		}
	}
	
	private void didEnterBeaconRegion(Region region){
		// Create the Local Region for storing stuff
		localRegions.createMinor(region.getMajor(), region.getMinor());

		try {
			iBeaconManager.startRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			Logger.e(TAG, "Could not start ranging for beacons", e);
		}

		// Entering the global region only starts ranging and sends no enter broadcast.
		if (!region.getUniqueId().equals("GlobalUUID")){
			Intent intent = new Intent("xEnterBeaconRegion");
			intent.putExtra("region", region);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	private void didExitBeaconRegion(Region region){
		try {
			iBeaconManager.stopRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			Logger.e(TAG, "Could not stop ranging for beacons", e);
		}
		if (!region.getUniqueId().equals("GlobalUUID")){
			Integer major = region.getMajor();
			Integer minor = region.getMinor();
			
			// Clear local region
			HashMap<?, ?> minors = localRegions.removeMinor(major,minor);
			
			if (minors != null && minors.size() == 0){
				// Cancel Monitoring Regions by major if we have nothing left in listener
				for (Region iBeaconRegion : iBeaconManager.getMonitoredRegions()) {
					// The global region has a null major, so it never matches here and keeps being
					// monitored.
					if (major.equals(iBeaconRegion.getMajor())){
						try {
							iBeaconManager.stopMonitoringBeaconsInRegion(iBeaconRegion);
						} catch (RemoteException e) {
							Logger.e(TAG, "Could not stop monitoring beacons in region", e);
						}
					}
				}

				// Send intents for the canceled rules
				HashMap<Integer, ArrayList<BeaconRule>> majors = beaconRules.findMajor(major);
				// Sends one stop broadcast per rule across every minor of the major before the
				// rules are removed.
				Collection<ArrayList<BeaconRule>> rulesCol = majors.values();
				for (ArrayList<BeaconRule> rulesList: rulesCol) {
					for (BeaconRule beaconRule: rulesList) {
						Intent intent = new Intent("xStopMonitoringBeaconRegion");
						intent.putExtra("beaconRule", beaconRule);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					}
				}
				// Cleanup
				beaconRules.removeMajor(major);
				localRegions.removeMajor(major);
			}

			Intent intent = new Intent("xExitBeaconRegion");
			intent.putExtra("region", region); 
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}	
	}

	private void didExitBeaconRegionRadius(BeaconRule beaconRule, Region region){
		String beaconRegionId = beaconRule.getBeaconRegionId();
		Integer major = beaconRule.getMajor();
		Integer minor = beaconRule.getMinor();
		LocalRegion localRegion = localRegions.findLocalRegion(major, minor, beaconRegionId);
		// Reads the dwell flag before the caller resets it, which picks the exit event type.
		if (localRegion.isDwelled()){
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

	private void didDwellBeaconRegionRadius(BeaconRule beaconRule, Region region){
		String beaconRegionId = beaconRule.getBeaconRegionId();
		beaconClient.registerDwellEventForRegion(beaconRegionId);
		Intent intent = new Intent("xSentBeaconDwell");
		intent.putExtra("beaconRule", beaconRule);
		intent.putExtra("region", region); 
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void didEnterBeaconRegionRadius(BeaconRule beaconRule, Region region){
		String beaconRegionId = beaconRule.getBeaconRegionId();
		beaconClient.registerEnterEventForRegion(beaconRegionId);
		Intent intent = new Intent("xEnteredBeaconRegionRadius");
		intent.putExtra("beaconRule", beaconRule);
		intent.putExtra("region", region); 
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Runs the rule fetch off the main thread and writes into beaconRules and localRegions, which
	 * the ranging callback also reads.
	 */
	private class GetRulesTask extends AsyncTask<Void, Void, Void> {
		Integer major = null;
		Context context = null;
		public void setMajor(Integer major) {
			this.major = major;
		}
		public void setContext(Context context) {
			this.context = context;
		}
		@Override
		protected Void doInBackground(Void ...voids) {
			if (major == null){
				Logger.e(TAG,"Major null for GetRulesTask");
				return null;
			}
			if (context == null){
				Logger.e(TAG,"Context null for GetRulesTask");
				return null;
			}
			// Null means the fetch failed. Nothing is recorded, so hasMajor stays false and the
			// next ranging of this major starts another attempt.
			ArrayList<BeaconRule> rules = beaconClient.beaconsNearbyMajor(this.major, 19);
			if (rules == null){
				// No Rules, try again later (eventually)
				Logger.d(TAG,"Could not get nearby beacons, will retry");
				return null;
			}
			// The major is created in both stores before minors are added, so later lookups find
			// entries for it.
			beaconRules.createMajor(major);
			// Add any entries for this major as well to Local Regions
			localRegions.createMajor(major);
			for (BeaconRule beaconRule : rules) {
				Integer minor = beaconRule.getMinor();
				beaconRules.createMinor(major, minor);
				beaconRules.addMinor(major, minor, beaconRule);
				// The rule's region id becomes the region's unique id, which keeps it apart from
				// the global region and lets ranging match the region back to its LocalRegion.
				Region region = new Region(beaconRule.getBeaconRegionId(), uuid,
						beaconRule.getMajor(), beaconRule.getMinor());
				// Start monitoring the rule's region
				try {
					iBeaconManager.startMonitoringBeaconsInRegion(region);
				} catch (RemoteException e) {
					Logger.e(TAG, "Could not start monitoring beacons in region", e);
				}
				Intent intent = new Intent("xStartMonitoringBeaconRegion");
				intent.putExtra("region", region);
				intent.putExtra("beaconRule", beaconRule);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			return null;
		}
	}
}
