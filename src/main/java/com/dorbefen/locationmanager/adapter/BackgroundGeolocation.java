/*
 * Keeps one instance per application context that holds circular geofences and tests each GPS fix
 * against them. TrackingService feeds every fix to onLocation, which moves each geofence between
 * outside, entered and dwelled through the enteredAt map, and logs the transitions the geofence
 * asks for. The tracking calls stop and changePace hand off to TrackingService and answer through
 * TSCallback. Geofence edits and onLocation share the instance lock, so a fix never sees a
 * half-applied edit.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's entry point for tracking, geofences and the log: one per app.
 */
public class BackgroundGeolocation {
    /**
     * One cached pool for the process, handed out by getThreadPool and never shut down here.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private static BackgroundGeolocation instance;

    private final Context context;
    private final Map<String, TSGeofence> geofences = new HashMap<>();
    // Fix time at which the device entered each geofence it is in, DWELLED once its DWELL is logged.
    private final Map<String, Long> enteredAt = new HashMap<>();
    /**
     * When since holds this value, fix time minus since is negative for any non-negative fix time,
     * so the DWELL test below stays false until the device leaves and enters again.
     */
    private static final long DWELLED = Long.MAX_VALUE;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * TSLog.init runs first so that log lines reach the log table. A new instance, with no
     * geofences, replaces the old one only when the application context changes.
     */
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

    /**
     * Refuses while tracking is disabled. Otherwise it stores the pace before re-requesting,
     * because requestUpdates picks the fast or slow interval from the stored isMoving.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnabled()) {
            callback.onFailure("Tracking is not enabled");
            return;
        }
        config.setIsMoving(isMoving);
        Integer error = TrackingService.requestUpdates(context, null);
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onFailure("Location updates refused: " + error);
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
     * Dropping the entry time makes a replaced geofence count as outside, so the next fix inside
     * it logs ENTER again.
     */
    public synchronized void addGeofence(TSGeofence geofence) {
        enteredAt.remove(geofence.identifier);
        geofences.put(geofence.identifier, geofence);
    }

    public void addGeofences(List<TSGeofence> list, TSCallback callback) {
        for (TSGeofence geofence : list) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        removeGeofences(Arrays.asList(identifier), callback);
    }

    // An empty list removes every geofence.
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        List<String> unknown = new ArrayList<>();
        synchronized (this) {
            // The empty-list case iterates a copy of the keys, because removing from the map while
            // iterating its own key set would throw.
            for (String identifier : identifiers.isEmpty() ? new ArrayList<>(geofences.keySet()) : identifiers) {
                if (geofences.remove(identifier) == null) {
                    unknown.add(identifier);
                }
                enteredAt.remove(identifier);
            }
        }
        // The callback runs outside the lock. Unknown identifiers don't stop the others: removing
        // [home, nowhere] removes home, then fails with "Unknown geofence: [nowhere]".
        if (unknown.isEmpty()) {
            callback.onSuccess();
        } else {
            callback.onFailure("Unknown geofence: " + unknown);
        }
    }

    // Tests a fix against the geofences and logs the transitions that each asks for.
    public synchronized void onLocation(Location location) {
        float[] distance = new float[1];
        for (TSGeofence geofence : geofences.values()) {
            String identifier = geofence.identifier;
            // distanceBetween writes the distance in metres into distance[0], which is compared
            // directly with radius.
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            boolean inside = distance[0] <= geofence.radius;
            Long since = enteredAt.get(identifier);
            // Example with radius 100 and loiteringDelay 60000: a fix inside at 0 logs ENTER and
            // stores 0, and one at 30000 does nothing. One at 60000 (60000 - 0 ≥ 60000) logs
            // DWELL, and a later fix outside logs EXIT and clears the entry. The branches are
            // exclusive, so with a delay of 0 the DWELL comes on the fix after ENTER.
            if (inside && since == null) {
                enteredAt.put(identifier, location.getTime());
                logTransition(geofence.notifyOnEntry, "ENTER", geofence);
            } else if (!inside && since != null) {
                enteredAt.remove(identifier);
                logTransition(geofence.notifyOnExit, "EXIT", geofence);
            } else if (inside && location.getTime() - since >= geofence.loiteringDelay) {
                enteredAt.put(identifier, DWELLED);
                logTransition(geofence.notifyOnDwell, "DWELL", geofence);
            }
        }
    }

    /**
     * The state change in onLocation happens whatever the flag, so a geofence with its notify
     * flags off still tracks entry and exit silently.
     */
    private static void logTransition(boolean notify, String action, TSGeofence geofence) {
        if (notify) {
            TSLog.logger.info("Geofence " + action + ": " + geofence.identifier + ", extras: " + geofence.extras);
        }
    }
}
