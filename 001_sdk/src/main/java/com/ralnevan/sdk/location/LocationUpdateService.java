package com.ralnevan.sdk.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.PowerManager;

import com.ralnevan.sdk.api.RalnevanLocation;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.util.Logger;

public class LocationUpdateService extends Service {
    private static volatile PowerManager.WakeLock wakeLock = null;

    /**
     * One wake lock per process, created lazily. The method is synchronized so that concurrent
     * first calls create only one lock. It is reference counted, so each acquire needs its own
     * release.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context ctx) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) ctx.getApplicationContext().getSystemService(
                    Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "com.ralnevan.sdk.LocationUpdateService");
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    /**
     * Start the service in background
     * 
     * @param ctxt
     */
    public static void updateLocation(Context ctxt) {
        Logger.i("LocationUpdateService", "updateLocation");
        // Acquired before startService so the device stays awake until the fetch finishes; it is
        // released in onUpdateComplete.
        getWakeLock(ctxt).acquire();
        Intent intent = new Intent();
        intent.setClass(ctxt, LocationUpdateService.class);
        ctxt.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManger locationManger = new LocationManger(this.getApplicationContext());
        // The stored timeout, in seconds, before the fetch reports failure.
        locationManger.setupLocationListener(SdkData.getLocationUpdateTimeoutInSecs(this), new RalnevanLocation.LocationUpdateListener() {
            @Override
            public void onUpdateComplete(boolean isSuccess, Location currentLocation) {
                StringBuilder sb = new StringBuilder();
                sb.append("onUpdateComplete .... ").append(isSuccess);
                Logger.i("LocationUpdateService", sb.toString());
                // The isHeld check avoids releasing more times than the lock was acquired. A
                // service restarted in a new process has no lock.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                stopSelf();
            }
        });
        return START_STICKY;
    }

}
