/*
 * Keeps at most one GPS LocationListener, held in a static field and replaced on every
 * requestUpdates. Each fix is logged in location mode, passed to BackgroundGeolocation.onLocation
 * for the geofences, and handed once to the caller's first-fix callback. requestUpdates marks
 * tracking enabled in TSConfig only after the request succeeds. stop removes the listener and
 * clears that flag.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.SettingsStore;

/**
 * Requests GPS fixes from LocationManager on the main looper; a plain class, not an Android Service.
 */
public class TrackingService {
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_NO_PROVIDER = 2;

    private static LocationListener listener;

    public static void start(Context context, TSLocationCallback callback) {
        Integer error = requestUpdates(context, callback);
        if (error != null) {
            callback.onError(error);
        }
    }

    /**
     * The mode is stored first so the restarted listener's first fix already sees it; start also
     * re-arms the first-fix callback.
     */
    public static void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(mode);
        start(context, callback);
    }

    public static void stop(Context context) {
        removeUpdates(context);
        TSConfig.getInstance(context).setEnabled(false);
    }

    // Requests GPS fixes at the pace's interval in place of the earlier ones; null, or the error code of a refusal.
    public static synchronized Integer requestUpdates(Context context, final TSLocationCallback callback) {
        final Context app = context.getApplicationContext();
        TSConfig config = TSConfig.getInstance(app);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Checked before removeUpdates, so this refusal leaves the current listener and the
        // enabled flag as they were.
        if (!manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return ERROR_NO_PROVIDER;
        }
        removeUpdates(app);
        LocationListener newListener = new LocationListener() {
            // A per-listener field, cleared after the first fix, so the callback hears only one
            // fix. changePace passes null and hears none.
            private TSLocationCallback firstFixCallback = callback;

            @Override
            public void onLocationChanged(Location location) {
                // Read on every fix, so mode 0 still feeds the geofences but logs no location
                // line.
                if (TSConfig.getInstance(app).getTrackingMode() == TSConfig.TRACKING_MODE_LOCATION) {
                    TSLog.logger.info("Location: " + location.getLatitude() + "," + location.getLongitude());
                }
                BackgroundGeolocation.getInstance(app).onLocation(location);
                if (firstFixCallback != null) {
                    firstFixCallback.onLocation(new TSLocation(location));
                    firstFixCallback = null;
                }
            }
        };
        long interval = config.getIsMoving() ? SettingsStore.fastIntervalMs : SettingsStore.slowIntervalMs;
        try {
            // A minimum distance of 0 means fixes arrive by time alone. The listener runs on the
            // main looper whatever thread calls this method.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, newListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            return ERROR_PERMISSION_DENIED;
        }
        // Stored only after the request succeeds, so removeUpdates never targets a listener the
        // manager refused.
        listener = newListener;
        config.setEnabled(true);
        return null;
    }

    private static synchronized void removeUpdates(Context context) {
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
        }
    }
}
