/*
 * Holds the tracking config as one cached JSONObject, loaded once per application context from
 * SharedPreferences and written back whole after every change. Getters read the cache with JSON
 * defaults: false, 0, or location mode for trackingMode. Every setter goes through put, and all
 * public access shares the instance lock.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's tracking config: one JSONObject kept in the app's SharedPreferences.
 */
public class TSConfig {
    // Tracking modes: 1 tracks locations, 0 watches geofences only.
    public static final int TRACKING_MODE_LOCATION = 1;

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;
    private JSONObject state;

    private TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("com.dorbefen.locationmanager", Context.MODE_PRIVATE);
        try {
            // A stored value that isn't valid JSON is logged and replaced by an empty object, so
            // every getter falls back to its default.
            state = new JSONObject(preferences.getString("config", "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            state = new JSONObject();
        }
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        // TSLog.init comes before construction so that a parse error in the constructor reaches
        // the log table.
        TSLog.init(app);
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    public synchronized boolean getEnabled() { return state.optBoolean("enabled"); }

    public synchronized void setEnabled(boolean enabled) { put("enabled", enabled); }

    public synchronized boolean getIsMoving() { return state.optBoolean("isMoving"); }

    public synchronized void setIsMoving(boolean isMoving) { put("isMoving", isMoving); }

    public synchronized int getTrackingMode() { return state.optInt("trackingMode", TRACKING_MODE_LOCATION); }

    public synchronized void setTrackingMode(int mode) { put("trackingMode", mode); }

    /**
     * Merges rather than replaces: keys absent from config keep their values, and each key is
     * written back separately.
     */
    public synchronized void updateWithJSONObject(JSONObject config) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, config.opt(key));
        }
    }

    /**
     * Stored under "plugin:" plus the name, the same key that getPluginForEvent reads.
     */
    public synchronized void setPluginForEvent(int event, String pluginName) { put("plugin:" + pluginName, event); }

    // The event that the plugin is recorded for, or 0.
    public synchronized int getPluginForEvent(String pluginName) { return state.optInt("plugin:" + pluginName); }

    private void put(String key, Object value) {
        try {
            state.put(key, value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        // Persists even after a failed put, writing the unchanged state. apply queues the disk
        // write without blocking.
        preferences.edit().putString("config", state.toString()).apply();
    }
}
