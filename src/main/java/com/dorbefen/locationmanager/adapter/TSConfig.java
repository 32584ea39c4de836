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
    private static final String PREFERENCES_NAME = "com.dorbefen.locationmanager";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_IS_MOVING = "isMoving";
    private static final String KEY_TRACKING_MODE = "trackingMode";
    private static final String KEY_PLUGINS = "plugins";

    // Tracking modes: 1 tracks locations, 0 watches geofences only.
    public static final int TRACKING_MODE_LOCATION = 1;

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;
    private JSONObject state;

    private TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            state = new JSONObject(preferences.getString(KEY_CONFIG, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            state = new JSONObject();
        }
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        TSLog.init(app);
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    public synchronized boolean getEnabled() {
        return state.optBoolean(KEY_ENABLED, false);
    }

    public synchronized void setEnabled(boolean enabled) {
        put(KEY_ENABLED, enabled);
    }

    public synchronized boolean getIsMoving() {
        return state.optBoolean(KEY_IS_MOVING, false);
    }

    public synchronized void setIsMoving(boolean isMoving) {
        put(KEY_IS_MOVING, isMoving);
    }

    public synchronized int getTrackingMode() {
        return state.optInt(KEY_TRACKING_MODE, TRACKING_MODE_LOCATION);
    }

    public synchronized void setTrackingMode(int mode) {
        put(KEY_TRACKING_MODE, mode);
    }

    /**
     * Merges every key into the stored config and saves it.
     */
    public synchronized void updateWithJSONObject(JSONObject config) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, config.opt(key));
        }
    }

    public synchronized void setPluginForEvent(int event, String pluginName) {
        JSONObject plugins = state.optJSONObject(KEY_PLUGINS);
        if (plugins == null) {
            plugins = new JSONObject();
        }
        try {
            plugins.put(pluginName, event);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        put(KEY_PLUGINS, plugins);
    }

    /**
     * The event that the plugin is recorded for, or 0.
     */
    public synchronized int getPluginForEvent(String pluginName) {
        JSONObject plugins = state.optJSONObject(KEY_PLUGINS);
        return (plugins == null) ? 0 : plugins.optInt(pluginName, 0);
    }

    private void put(String key, Object value) {
        try {
            state.put(key, value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return;
        }
        preferences.edit().putString(KEY_CONFIG, state.toString()).apply();
    }
}
