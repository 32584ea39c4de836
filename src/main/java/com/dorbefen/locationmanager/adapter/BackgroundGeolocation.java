package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's entry point for tracking, geofences and the log: one per app.
 */
public class BackgroundGeolocation {
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private static BackgroundGeolocation instance;

    private final Context context;

    private final Map<String, TSGeofence> geofences = new LinkedHashMap<>();
    // Fix time at which each geofence that holds the device was entered.
    private final Map<String, Long> enteredAt = new HashMap<>();
    private final Set<String> dwelled = new HashSet<>();

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        TSLog.init(app);
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnabled()) {
            callback.onFailure("changePace: tracking is not enabled");
            return;
        }
        config.setIsMoving(isMoving);
        Integer error = TrackingService.requestUpdates(context, null);
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onFailure("changePace: location updates refused, error " + error);
        }
    }

    public void destroyLog(TSCallback callback) {
        try {
            TSLog.destroyLog();
        } catch (SQLiteException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        callback.onSuccess();
    }

    /**
     * Keeps the geofence by its identifier: the same identifier replaces it.
     */
    public synchronized void addGeofence(TSGeofence geofence) {
        forget(geofence.identifier);
        geofences.put(geofence.identifier, geofence);
    }

    public void addGeofences(List<TSGeofence> list, TSCallback callback) {
        for (TSGeofence geofence : list) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        List<String> identifiers = new ArrayList<>();
        identifiers.add(identifier);
        removeGeofences(identifiers, callback);
    }

    /**
     * Removes each named geofence; an empty list removes them all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        List<String> unknown = new ArrayList<>();
        synchronized (this) {
            if (identifiers.isEmpty()) {
                identifiers = new ArrayList<>(geofences.keySet());
            }
            for (String identifier : identifiers) {
                if (geofences.remove(identifier) == null) {
                    unknown.add(identifier);
                }
                forget(identifier);
            }
        }
        if (unknown.isEmpty()) {
            callback.onSuccess();
        } else {
            callback.onFailure("Unknown geofence: " + unknown);
        }
    }

    /**
     * Tests a fix against the kept geofences and logs the transitions that each asks for.
     */
    public synchronized void onLocation(Location location) {
        long time = location.getTime();
        float[] distance = new float[1];
        for (TSGeofence geofence : geofences.values()) {
            String identifier = geofence.identifier;
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            boolean inside = distance[0] <= geofence.radius;
            Long since = enteredAt.get(identifier);
            if (inside && since == null) {
                enteredAt.put(identifier, time);
                if (geofence.notifyOnEntry) {
                    logTransition("ENTER", geofence);
                }
            } else if (!inside && since != null) {
                forget(identifier);
                if (geofence.notifyOnExit) {
                    logTransition("EXIT", geofence);
                }
            } else if (inside && geofence.notifyOnDwell && !dwelled.contains(identifier) && time - since >= geofence.loiteringDelay) {
                dwelled.add(identifier);
                logTransition("DWELL", geofence);
            }
        }
    }

    private void forget(String identifier) {
        enteredAt.remove(identifier);
        dwelled.remove(identifier);
    }

    private static void logTransition(String action, TSGeofence geofence) {
        TSLog.logger.info("Geofence " + action + ": " + geofence.identifier + ", extras: " + geofence.extras);
    }
}
