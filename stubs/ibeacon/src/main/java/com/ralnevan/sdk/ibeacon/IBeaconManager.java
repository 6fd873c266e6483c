/*
 * Stand-in for the Bluetooth iBeacon library and device (IBeaconManager): only the members the SDK's
 * BeaconService calls. Seeing beacons is the host's part: it calls the consumer and the notifiers.
 */
package com.ralnevan.sdk.ibeacon;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the monitored regions and the notifiers, which the host reads to play the device. Ranged
 * beacons reach the SDK only through the host's calls to the range notifier.
 */
public class IBeaconManager {
    private static IBeaconManager instance;

    private final Set<Region> monitored = new LinkedHashSet<Region>();
    private IBeaconConsumer consumer;
    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager();
        }
        return instance;
    }

    /** The host tells the consumer when the beacon service has connected. */
    public void bind(IBeaconConsumer consumer) {
        this.consumer = consumer;
    }

    public IBeaconConsumer getConsumer() {
        return consumer;
    }

    public void unBind(IBeaconConsumer consumer) {
        if (this.consumer == consumer) {
            this.consumer = null;
        }
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public MonitorNotifier getMonitorNotifier() {
        return monitorNotifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public RangeNotifier getRangeNotifier() {
        return rangeNotifier;
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws android.os.RemoteException {
        monitored.add(region);
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws android.os.RemoteException {
        monitored.remove(region);
    }

    public void startRangingBeaconsInRegion(Region region) throws android.os.RemoteException {
    }

    public void stopRangingBeaconsInRegion(Region region) throws android.os.RemoteException {
    }

    /** A copy, so a caller may stop monitoring while it walks the regions. */
    public synchronized Collection<Region> getMonitoredRegions() {
        return new ArrayList<Region>(monitored);
    }
}
