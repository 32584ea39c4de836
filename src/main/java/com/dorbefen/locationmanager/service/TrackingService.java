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
    // Codes handed to TSLocationCallback.onError.
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_NO_PROVIDER = 2;

    private static LocationListener listener;

    public static void start(Context context, TSLocationCallback callback) {
        Integer error = requestUpdates(context, callback);
        if (error != null) {
            callback.onError(error);
        }
    }

    public static void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        removeUpdates(context);
        TSConfig.getInstance(context).setTrackingMode(mode);
        start(context, callback);
    }

    public static void stop(Context context) {
        removeUpdates(context);
        TSConfig.getInstance(context).setEnabled(false);
    }

    /**
     * Marks the config enabled and requests GPS fixes at the interval of the current pace, in place of
     * those requested before; the first fix answers the callback, when one is given.
     * @return null, or the error code of a refusal
     */
    public static synchronized Integer requestUpdates(Context context, final TSLocationCallback callback) {
        final Context app = context.getApplicationContext();
        TSConfig config = TSConfig.getInstance(app);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return ERROR_NO_PROVIDER;
        }
        long interval = config.getIsMoving() ? SettingsStore.fastIntervalMs : SettingsStore.slowIntervalMs;
        removeUpdates(app);
        LocationListener newListener = new LocationListener() {
            private TSLocationCallback firstFixCallback = callback;

            @Override
            public void onLocationChanged(Location location) {
                if (TSConfig.getInstance(app).getTrackingMode() == TSConfig.TRACKING_MODE_LOCATION) {
                    TSLog.logger.info("Location: " + location.getLatitude() + "," + location.getLongitude() + " accuracy " + location.getAccuracy());
                }
                BackgroundGeolocation.getInstance(app).onLocation(location);
                if (firstFixCallback != null) {
                    TSLocationCallback answer = firstFixCallback;
                    firstFixCallback = null;
                    answer.onLocation(new TSLocation(location));
                }
            }
        };
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, newListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return ERROR_PERMISSION_DENIED;
        }
        listener = newListener;
        config.setEnabled(true);
        return null;
    }

    private static synchronized void removeUpdates(Context context) {
        if (listener != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(listener);
            listener = null;
        }
    }
}
