/*
 * Keeps a recent location for tagging media. recordLocation registers one listener with the GPS
 * and network providers, whose fixes land in mLastLocation, and getCurrentLocation returns that
 * fix or else the newest last known one. The mRecording flag, read and written only in
 * synchronized methods, makes starting and stopping idempotent, and stopping drops the cached fix.
 * Updates are delivered on the main looper.
 */
package mirimex.snake.camera.utils;

import mirimex.snake.camera.permission.PermissionUtil;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Records the device location for the photos and videos while location recording is on and
 * permitted.
 */
public class LocationManager {
    public static String TAG = LocationManager.class.getSimpleName();

    private static final String[] PROVIDERS = {
            android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER};
    private static final long MIN_TIME_MS = 1000;

    /**
     * The application context, so holding it doesn't keep an activity alive.
     */
    private final Context mContext;
    private final android.location.LocationManager mLocationManager;
    private boolean mRecording;
    /**
     * Written on the main looper by the listener and read from other threads, hence volatile.
     */
    private volatile Location mLastLocation;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationManager(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts location updates when enable is true and the location permissions are granted,
     * otherwise stops them.
     */
    public synchronized void recordLocation(boolean enable) {
        // If the permission has been revoked, a call with enable true falls to the stop branch.
        if (enable && PermissionUtil.hasPermissionsGranted(mContext, PermissionUtil.LOCATION_PERMISSIONS)) {
            if (mRecording) return;
            for (String provider : PROVIDERS) {
                try {
                    // A minimum distance of 0 means a fix can arrive every MIN_TIME_MS even when
                    // the device stays still.
                    mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0f, mLocationListener,
                            Looper.getMainLooper());
                    // Set once at least one provider accepts; with neither available the flag
                    // stays false and a later call tries again.
                    mRecording = true;
                } catch (Exception e) {
                    // a provider the device lacks
                    LogHelper.logx(e);
                }
            }
        } else if (mRecording) {
            mLocationManager.removeUpdates(mLocationListener);
            mRecording = false;
            // Clearing the fix keeps a restart from reporting a stale location.
            mLastLocation = null;
        }
    }

    public synchronized boolean isEnabled() {
        return mRecording;
    }

    /**
     * The latest fix, else the newest last known one; null while not recording or without any.
     */
    public synchronized Location getCurrentLocation() {
        if (!mRecording) return null;
        if (mLastLocation != null) return mLastLocation;
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location loc = mLocationManager.getLastKnownLocation(provider);
                // Keeps the newer fix by time, e.g. a network fix 2 s old wins over a GPS fix 5
                // min old.
                if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
        return best;
    }
}
