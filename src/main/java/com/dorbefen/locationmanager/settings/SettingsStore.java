/*
 * Keeps the location manager's settings as public static fields backed by SharedPreferences,
 * driven by the Config entries in config. Each entry names a key, a type code (0 string, 1
 * integer, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array), a default, and optionally a
 * setter method name and a minimum. loadSettingsFromJson reads a payload through readFromJson,
 * passes each value through resolveValue into the static field of the same name, and persists it
 * with writeSetting. applyDefaults does the same with defaults, and buildSettingsJson reads stored
 * values back through readSetting for logSettings. checkSignature and verifyAppSignature compare a
 * digest built from the package name with a manifest meta-data key, and report mismatches as a
 * SettingsFailureEvent; settingsPreferences must be assigned before any method that reads or edits
 * preferences.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings Manager
 */
public class SettingsStore {
    /**
     * Key and label strings are resolved once at class load through Application.decode; the blank
     * constants beside them are literal empty strings, and nullTag is null.
     */
    public static final String keyNamespace         = Application.decode("");
    public static final String keyPrefix            = Application.decode("");
    public static final String keyName              = Application.decode("");
    public static final String keyLabel             = Application.decode("");
    public static final String blankPrefix          = "";
    public static final String blankSuffix          = "";
    public static final String keyOverride          = Application.decode("");
    public static final String blankLabel           = "";
    public static final String defaultLabel         = "";
    public static final String suffixKey            = Application.decode("");
    private static final String TAG                 = Application.decode("");
    public static final String headerTitle          = Application.decode("");
    public static final String subtitle             = "";
    public static final String separator            = "";
    public static final String footerTitle          = Application.decode("");
    public static final String nullTag              = null;

    public static final long minIntervalMinutes     =   5L;
    public static final float maxAccuracy           = 100.0f;
    public static final long maxWaitMs              = 10000L;
    public static final int batteryThreshold        =  75;

    public static final boolean enableBackground    = false;
    public static final boolean enableSpeed         = false;
    public static final boolean enableMotion        = true;
    public static final boolean enableStationary    = false;
    public static final boolean enableProximity     = false;
    public static final boolean enableDebugLog      = true;
    public static final boolean enableLogging       = false;
    public static final boolean enableWifi          = false;
    public static final boolean enableFastHeading   = false;
    public static final boolean enableHeartbeat     = true;
    public static final boolean enableAutoSync      = false;

    /**
     * priorityBalanced is derived as priorityNone + 1, giving 1, while priorityAuto equals
     * priorityNone, 0.
     */
    public static final int priorityNone            = 0;
    public static final int priorityBalanced        = priorityNone + 1;
    public static final int priorityAuto            = priorityNone;
    public static final int unknownValue            = -1;
    public static final int unsetValue              = -1;
    public static final int invalidValue            = -1;

    public static final int batchSize               =   5;
    public static final int batchCount              =   3;
    public static final long fastIntervalMs         = 1000L;
    public static final long slowIntervalMs         = 10000L;
    /**
     * Tied to fastIntervalMs, so both are 1000 ms and change together.
     */
    public static final long retryIntervalMs        = fastIntervalMs;
    public static final long zeroDelay              =   0L;
    public static final int minSampleCount          =  25;

    /**
     * Boxed defaults that can serve directly as Config default values; MODE_DEFAULT aliases
     * NULL_VALUE, so both are 0.
     */
    public static final Float fullScale             = 100.0f;
    public static final Float defaultDistance       = 10.0f;
    public static final Integer defaultInterval     = 60;
    public static final Float smoothingFactor       = 1.0f;
    public static final Integer defaultSampleSize   = 25;
    public static final Boolean defaultEnabled      = false;
    public static final Integer NULL_VALUE          = 0;
    public static final Integer locationTimeout     = 60000;
    public static final Integer MODE_DEFAULT        = NULL_VALUE;

    /**
     * Registry of setting descriptors that every load, default and dump loop walks in order; each
     * entry's key must match a static field of this class for setFieldValue to update it.
     */
    public static ArrayList<Config> config          = new ArrayList<>();
    /**
     * Keys found in the most recent payload given to loadSettingsFromJson; cleared at the start of
     * each load and queried by isLoadedKey.
     */
    public static ArrayList<String> loadedKeys      = new ArrayList<>();

    /**
     * Backing store for every persisted setting; applyDefaults, readSetting, loadSettingsFromJson
     * and the persisting setters dereference it directly, so it must be set before they run.
     */
    private static SharedPreferences settingsPreferences;

    /**
     * Class-wide flags: configLoaded turns true once verifyAppSignature obtains a digest,
     * hasMetaKey once the manifest key is found, packageDebuggable is refreshed on each
     * verifyAppSignature call, and settingsLoaded after loadSettingsFromJson finishes.
     */
    private static boolean useDebug                 = false;
    private static boolean configLoaded             = false;
    private static boolean signatureChecked         = false;
    private static boolean useSignatureCheck        = false;
    private static boolean hasMetaKey               = false;
    private static boolean packageDebuggable        = false;
    private static boolean settingsLoaded           = false;

    /**
     * Filled by reflection from Config entries whose keys match these names; they stay null until
     * loaded, so the getters below that return primitives throw NullPointerException on unboxing
     * if called first.
     */
    public static Long deferTime;
    public static Integer desiredAccuracy;
    public static ArrayList<Integer> triggerActivities;
    public static Boolean stopOnTerminate;
    public static Integer retryCount;
    public static Long periodicLocationsInterval;
    public static Boolean startOnBoot;
    public static Boolean preemptiveStandbyEnabled;
    public static Integer maxDaysToPersist;
    public static Integer maxShortMotionsToEnterPreemptiveStandby;
    public static String licenseKey;
    public static String channelName;
    public static Boolean trackingEnabled;
    public static Integer autoSyncThreshold;
    public static Boolean debug;
    public static Integer maxRecordsToPersist;
    public static JSONObject locationAuthorizationAlert;
    public static JSONObject currentConfig;
    public static JSONObject extras;
    public static String url;
    public static String customName;
    public static String deviceModel;
    public static String locationAuthorizationRequest;
    public static Integer maxMonitoredGeofences;
    public static Long lastTrackedTime;
    public static Boolean isMoving;
    public static Boolean enableTimestampMeta;
    public static Boolean disableStopDetection;
    public static Integer speedJumpFilter;
    public static Boolean forceReloadOnLocationChange;
    public static Boolean forceReloadOnMotionChange;
    public static Boolean forceReloadOnGeofence;
    public static Boolean forceReloadOnBoot;
    public static Boolean forceReloadOnHeartbeat;
    public static Boolean headlessEnabled;
    public static Integer minimumActivityRecognitionConfidence;
    public static Boolean backgroundLocationAllowed;
    public static Boolean autoStartEnabled;
    public static Integer geofenceProximityRadius;
    public static Boolean enabledFlag;
    public static String tagName;
    public static String mode;
    public static String defaultName;
    public static Boolean keepAlive;
    public static String title;
    public static Float scaleFactor;
    public static String message;
    public static Float distanceScale;
    public static String detailMessage;
    public static Integer locationUpdateInterval;
    public static String configSyncUrl;
    public static Float stationaryRadius;
    public static JSONArray schedule;
    public static Long stationaryTimeout;
    public static String sessionKey;
    public static Long stationaryMotionCheckInterval;
    public static Boolean stopOnStationary;
    public static Integer fastestLocationUpdateInterval;
    public static String channelId;
    public static Long heartbeatInterval;
    public static Integer triggerActivitiesDelay;
    public static Boolean disableElasticity;
    public static Float elasticity;
    public static Boolean stopOnAppKill;
    /**
     * Only these three fields hold usable values before any load: false, log level 5 and history
     * 3.
     */
    public static Boolean geofenceModeHighAccuracy  = defaultEnabled;
    public static Integer logLevel                  = 5;
    public static Integer maxHistory                = 3;

    public static boolean hasValidLicense(Context context) {
        return LicenseChecker.isValid(context);
    }

    public static void validateLicense(Context context) {
        LicenseChecker.check(context);
    }

    private static float getDistanceScale() {
        return distanceScale;
    }

    private static float getStationaryRadius() { return stationaryRadius; }

    private static float getElasticity() { return elasticity; }

    private static boolean isElasticityDisabled() { return disableElasticity; }

    /**
     * Returns the base distance unchanged for non-positive distances or when elasticity is
     * disabled. Example with distanceScale 10 and elasticity 1: distance 12 gives 12 / 5 = 2.4,
     * rounded to 2 steps, so 10 + 1 * 10 * 2 = 30; distance 13 gives 2.6, rounded to 3, so 40.
     */
    private static float computeElasticScale(float distance) {
        if ((distance <= 0) || isElasticityDisabled()) {
            return getDistanceScale();
        }
        // Count the distance in 5m steps, rounded to the nearest step.
        double raw = (double) distance / 5;
        // Adding 0.5 before floor rounds halves upward, so 2.5 steps become 3.
        raw = Math.floor(raw + 0.5d);
        float scaledDistance;
        scaledDistance = (float) (raw * 5 / 5);
        // Clamped at zero so a negative step count can never shrink the base distance.
        if (scaledDistance < 0) {
            scaledDistance = 0;
        }
        // Grow the base distance by the elasticity for each step.
        return getDistanceScale() + (getElasticity() * getDistanceScale() * scaledDistance);
    }

    private static String getSessionKey() {
        return sessionKey;
    }

    private static JSONObject getCurrentConfig() {
        return currentConfig;
    }

    private static Integer getMaxMonitoredGeofences() { return maxMonitoredGeofences; }

    /**
     * On API 26 and above the flag is forced to true in the field; below that the stored value is
     * returned, which must be non-null to unbox.
     */
    private static boolean checkBackgroundAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            backgroundLocationAllowed = true;
        }
        return backgroundLocationAllowed;
    }

    private static boolean isMoving() { return isMoving; }

    private static long getLastTrackedTime() { return lastTrackedTime; }

    /**
     * An empty model string is reported as null; a null field throws on isEmpty. getCustomName
     * follows the same rule.
     */
    private static String getDeviceModel() {
        return !deviceModel.isEmpty() ? deviceModel : null;
    }

    private static Integer getMinimumActivityRecognitionConfidence() { return minimumActivityRecognitionConfidence; }

    /**
     * Falls back to a fixed decoded name only when the field is null; an empty string is returned
     * as is.
     */
    private static String getChannelName() {
        return (channelName == null) ? Application.decode("") : channelName;
    }

    private static String getUrl() { return url; }

    private static boolean isEnabled() { return enabledFlag; }

    private static String getCustomName() {
        return !customName.isEmpty() ? customName : null;
    }

    private static Integer getFastestLocationUpdateInterval() { return fastestLocationUpdateInterval; }

    private static long getStationaryTimeout() { return stationaryTimeout; }

    /**
     * Falls back to a supported value when the stored request is not recognized.
     */
    private static String getLocationAuthorizationRequest() {
        // Only two values are accepted, compared case-insensitively; anything else is logged and
        // overwritten in the field, so later calls return the fallback without warning again.
        if (!locationAuthorizationRequest.equalsIgnoreCase(Application.decode(""))
                && !locationAuthorizationRequest.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + locationAuthorizationRequest));
            locationAuthorizationRequest = Application.decode("");
        }
        return locationAuthorizationRequest;
    }

    private static int getLogLevel() { return logLevel; }

    private static int getMaxHistory() { return maxHistory; }

    private static int getMaxRecordsToPersist() { return maxRecordsToPersist; }

    private static int getMaxDaysToPersist() { return maxDaysToPersist; }

    private static Integer getMaxShortMotionsToEnterPreemptiveStandby() { return maxShortMotionsToEnterPreemptiveStandby; }

    private static Integer getDesiredAccuracy() { return desiredAccuracy; }

    private static String getTitle() { return title; }

    private static String getMessage() { return message; }

    private static String getConfigSyncUrl() { return configSyncUrl; }

    private static Integer getGeofenceProximityRadius() { return geofenceProximityRadius; }

    private static String getDetailMessage() {
        // An empty detail message falls back to message, which may itself be null.
        return !detailMessage.isEmpty() ? detailMessage : message;
    }

    private static long getDeferTime() { return deferTime; }

    /**
     * True only for keys seen in the last JSON load, including keys whose read failed, because the
     * key is recorded before reading.
     */
    private static Boolean isLoadedKey(String key) {
        return loadedKeys.contains(key);
    }

    private static String getDefaultName() { return defaultName; }

    /**
     * Maps a desired accuracy value to a location request priority.
     */
    private static Integer accuracyToPriority(Integer accuracy) {
        // A null accuracy throws on unboxing. Example: 10 maps to 102, while 1000 and 3000 both
        // map to 105; an unlisted value such as 50 falls to the default 102, the same as 10.
        switch (accuracy) {
            case -2:
            case -1:
            case 0:
                return 100;
            case 10:
                return 102;
            case 100:
                return 104;
            case 1000:
            case 3000:
                return 105;
            default:
                return 102;
        }
    }

    private static boolean isStopOnAppKill() { return stopOnAppKill; }

    private static String getTagName() { return tagName; }

    /**
     * Every case returns its own input, so the result equals the argument; a null argument throws
     * on unboxing in the switch.
     */
    private static Integer normalizeLevel(Integer level) {
        switch (level) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return level;
        }
    }

    private static Float getScaleFactor() { return scaleFactor; }

    private static Integer getAutoSyncThreshold() { return autoSyncThreshold; }

    private static JSONObject getLocationAuthorizationAlert() { return locationAuthorizationAlert; }

    private static boolean isDebug() { return debug; }

    private static boolean isPreemptiveStandbyActive() {
        // Needs both the flag set and a non-zero motion count: enabled with a count of 0 gives
        // false.
        return preemptiveStandbyEnabled && maxShortMotionsToEnterPreemptiveStandby.intValue() != 0;
    }

    private static Integer getTriggerActivitiesDelay() { return triggerActivitiesDelay; }

    private static JSONArray getSchedule() { return schedule; }

    private static String getChannelId() { return channelId; }

    private static boolean isKeepAlive() { return keepAlive; }

    private static boolean isGeofenceModeHighAccuracy() { return geofenceModeHighAccuracy; }

    private static boolean isStopDetectionDisabled() { return disableStopDetection; }

    private static long getHeartbeatInterval() { return heartbeatInterval; }

    private static Integer getLocationUpdateInterval() { return locationUpdateInterval; }

    private static Integer getRetryCount() { return retryCount; }

    private static Integer getSpeedJumpFilter() { return speedJumpFilter; }

    private static boolean isDebugMode() { return useDebug; }

    private static boolean isStartOnBoot() { return startOnBoot; }

    private static boolean isTimestampMetaEnabled() { return enableTimestampMeta; }

    private static boolean isStopOnTerminate() { return stopOnTerminate; }

    private static long getPeriodicLocationsInterval() { return periodicLocationsInterval; }

    private static String getMode() { return mode; }

    private static ArrayList<Integer> getTriggerActivities() { return triggerActivities; }

    private static boolean isStopOnStationary() { return stopOnStationary; }

    private static String getLicenseKey() { return licenseKey; }

    private static boolean isAutoStartEnabled() { return autoStartEnabled; }

    private static JSONObject getExtras() { return extras; }

    private static long getStationaryMotionCheckInterval() { return stationaryMotionCheckInterval; }

    private static boolean isPresetMode() {
        // Case-insensitive match against one decoded mode name; a null mode throws.
        return mode.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isForceReloadOnBoot() { return forceReloadOnBoot; }

    private static boolean isForceReloadOnGeofence() { return forceReloadOnGeofence; }

    private static boolean isForceReloadOnHeartbeat() { return forceReloadOnHeartbeat; }

    private static boolean isForceReloadOnLocationChange() { return forceReloadOnLocationChange; }

    private static boolean isForceReloadOnMotionChange() { return forceReloadOnMotionChange; }

    private static boolean isHeadlessEnabled() { return headlessEnabled; }

    /**
     * Reads one string entry from the application's manifest meta-data. hasMetaKey is set only
     * when that entry exists, and an unknown package yields null without touching the flag.
     */
    private static String readMetaDataKey(Context context) {
        String key = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            key = ai.metaData.getString(Application.decode(""));
            if (key == null) {
                return null;
            }
            hasMetaKey = true;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return key;
    }

    private static boolean verifyAppSignature(Context context) {
        String error;

        // Stored for reportSettingsFailure, which swaps in fixed texts when the package is
        // debuggable.
        packageDebuggable = isPackageDebuggable(context);

        String packageId = context.getPackageName();
        String reason = packageId;
        String cmp = readMetaDataKey(context);
        // Without the manifest key no digest is computed, and a distinct error and reason are
        // reported.
        if (cmp == null) {
            error = Application.decode("");
            reason = Application.decode("");
        } else {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {
                // No digest available: reported as a failure below.
            }
            if (md != null) {
                // Marked as soon as a digest algorithm is available and before the comparison, so
                // configLoaded is true even when the digests differ.
                markConfigLoaded();
                try {
                    // The digest input is the package name followed by two decoded strings,
                    // encoded with a decoded charset name.
                    String text = packageId + Application.decode("") + Application.decode("");
                    byte[] input        = text.getBytes(Application.decode(""));
                    byte[] digest       = md.digest(input);
                    // new BigInteger(1, digest) reads the bytes as a non-negative number; twice
                    // the byte count, 64 for a 32-byte digest, is spliced between two decoded
                    // pattern parts.
                    String hex          = String.format(Application.decode("") + (2 * digest.length) + Application.decode(""), new BigInteger(1, digest));
                    // A case-insensitive match is the only path that returns true, and it skips
                    // the failure report.
                    if (hex.equalsIgnoreCase(cmp)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            // Reached on a missing algorithm, a mismatch or an encoding error; all three share one
            // error text.
            error = Application.decode("");
        }
        reportSettingsFailure(error, reason);
        return false;
    }

    private static boolean isSignatureValid(Context context) {
        return verifyAppSignature(context);
    }

    private static void applyDefaults() {
        // One editor collects every write, and apply() commits them together at the end,
        // asynchronously.
        SharedPreferences.Editor editor = settingsPreferences.edit();
        for (int i=0,l=config.size();i<l;i++) {
            Config aConfig = config.get(i);
            // An entry is reset when its key is not stored yet, or whenever keepExisting is false
            // even if a value is stored.
            if (!settingsPreferences.contains(aConfig.key) || !aConfig.keepExisting) {
                Object defaultValue = resolveValue(aConfig.defaultValue, aConfig);
                setFieldValue(defaultValue, aConfig);
                // The raw default is persisted while the field receives the resolved value, so the
                // two can differ when a setter method transforms it.
                writeSetting(aConfig.defaultValue, aConfig, editor);
            }
        }
        editor.apply();
    }

    private static Object resolveValue(Object value, Config aConfig) {
        // A null input is replaced by the entry default before any setter runs.
        if (value == null) {
            value = aConfig.defaultValue;
        }
        String setter = aConfig.method;
        if (setter == null) {
            return value;
        }
        try {
            Method method = null;
            // The setter is looked up by name with a boxed parameter type matching the type code;
            // types 3, 5 and 6 have no lookup, so method stays null and the entry default is
            // returned.
            switch (aConfig.type) {
                case 0: // string
                    method = SettingsStore.class.getDeclaredMethod(setter, String.class);
                    break;
                case 1: // integer
                    method = SettingsStore.class.getDeclaredMethod(setter, Integer.class);
                    break;
                case 2: // float
                    method = SettingsStore.class.getDeclaredMethod(setter, Float.class);
                    break;
                case 4: // long
                    method = SettingsStore.class.getDeclaredMethod(setter, Long.class);
                    break;
            }
            if (method != null) {
                // The method is static, so the receiver argument is ignored and the setter's
                // return value becomes the resolved value.
                return method.invoke(SettingsStore.class, value);
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        }
        return aConfig.defaultValue;
    }

    private static void setFieldValue(Object value, Config aConfig) {
        try {
            // The field name must equal the Config key exactly; because the field is static, the
            // object passed to set is ignored. Failures are only logged and leave the field
            // unchanged.
            Field field = SettingsStore.class.getDeclaredField(aConfig.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + aConfig.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + aConfig.key));
            e.printStackTrace();
        }
    }

    private static void writeSetting(Object value, Config aConfig, SharedPreferences.Editor editor) {
        // Each cast unboxes to the exact boxed type, so a value of another type throws
        // ClassCastException and a null number or boolean throws NullPointerException; unknown
        // type codes write nothing.
        switch (aConfig.type) {
            case 0: // string
                editor.putString(aConfig.key, (value == null) ? null : value.toString());
                break;
            case 1: // integer
                editor.putInt(aConfig.key, (Integer) value);
                break;
            case 2: // float
                editor.putFloat(aConfig.key, (Float) value);
                break;
            case 3: // boolean
                editor.putBoolean(aConfig.key, (Boolean) value);
                break;
            case 4: // long
                editor.putLong(aConfig.key, (Long) value);
                break;
            case 5: // JSON object
            case 6: // JSON array
                // JSON values are stored as their text form and parsed back by readSetting.
                editor.putString(aConfig.key, value.toString());
                break;
        }
    }

    /**
     * Returns the stored value for an entry, using the entry default when the key is absent.
     */
    private static Object readSetting(Config aConfig) {
        Object value = null;
        // SharedPreferences getters throw ClassCastException when the key holds another type; the
        // outer catch turns that into the entry default with a warning.
        try {
            switch (aConfig.type) {
                case 0: // string
                    return settingsPreferences.getString(aConfig.key, (aConfig.defaultValue == null) ? null : aConfig.defaultValue.toString());
                case 1: // integer
                    return settingsPreferences.getInt(aConfig.key, (Integer) aConfig.defaultValue);
                case 2: // float
                    return settingsPreferences.getFloat(aConfig.key, (Float) aConfig.defaultValue);
                case 3: // boolean
                    return settingsPreferences.getBoolean(aConfig.key, (Boolean) aConfig.defaultValue);
                case 4: // long
                    return settingsPreferences.getLong(aConfig.key, (Long) aConfig.defaultValue);
                case 5: // JSON object
                    try {
                        return new JSONObject(settingsPreferences.getString(aConfig.key, aConfig.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + aConfig.key));
                        e.printStackTrace();
                        // Stored text that no longer parses becomes an empty object rather than
                        // the default; arrays behave the same below.
                        value = new JSONObject();
                    }
                    break;
                case 6: // JSON array
                    try {
                        return new JSONArray(settingsPreferences.getString(aConfig.key, aConfig.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + aConfig.key));
                        e.printStackTrace();
                        value = new JSONArray();
                    }
                    break;
                default:
                    return null;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + aConfig.key + Application.decode("")));
            value = aConfig.defaultValue;
        }
        return value;
    }

    /**
     * Strips a decoded pattern, splits on a decoded separator, and maps each recognized name,
     * case-insensitively, to a code: the five names give 0, 1, 2, 8 and 7 in order of the checks.
     * Unrecognized tokens are logged and dropped, order is kept, and duplicates stay.
     */
    private static ArrayList<Integer> normalizeIds(String ids) {
        ArrayList<Integer> result = new ArrayList<>();
        ids = ids.replaceAll(Application.decode(""), "");
        for (String id : Arrays.asList(ids.split(Application.decode("")))) {
            if (id.equalsIgnoreCase(Application.decode(""))) {
                result.add(0);
            } else if (id.equalsIgnoreCase(Application.decode(""))) {
                result.add(1);
            } else if (id.equalsIgnoreCase(Application.decode(""))) {
                result.add(2);
            } else if (id.equalsIgnoreCase(Application.decode(""))) {
                result.add(8);
            } else if (id.equalsIgnoreCase(Application.decode(""))) {
                result.add(7);
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + id));
            }
        }
        return result;
    }

    private static void loadSettingsFromJson(JSONObject config) {
        // Cleared first so loadedKeys reflects only this payload.
        loadedKeys.clear();
        SharedPreferences.Editor editor  = settingsPreferences.edit();

        // Apply each known setting that is present in the JSON payload.
        for (int i=0,l=SettingsStore.config.size();i<l;i++) {
            // The parameter shadows the static list, so the loop names SettingsStore.config
            // explicitly.
            Config aConfig = SettingsStore.config.get(i);
            // Entries flagged excludeFromJson are skipped even when the payload carries their key,
            // and absent keys keep their current field and stored value.
            if(!aConfig.excludeFromJson && config.has(aConfig.key)) {
                try {
                    // Added before reading, so a key whose value throws JSONException is still
                    // listed even though its field is untouched.
                    loadedKeys.add(aConfig.key);
                    Object value = readFromJson(config, aConfig);

                    Object resolvedValue = resolveValue(value, aConfig);
                    setFieldValue(resolvedValue, aConfig);
                    // Persists the value as read from JSON, before any setter transformation, as
                    // applyDefaults does with defaults.
                    writeSetting(value, aConfig, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the loop so the logger picks up logLevel and maxHistory from this payload, or
        // their initial 5 and 3 when absent.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        editor.apply();

        // Set even if individual keys failed to read.
        settingsLoaded = true;
    }

    /**
     * Enable/disable debug-mode
     * @param enabled
     */
    private static void setDebugMode(boolean enabled) {
        useDebug = enabled;
    }

    private static void checkSignature(Context context) {
        // With signature checking on, the full verification runs; otherwise, for a non-debuggable
        // package, defaults are reapplied unless configLoaded, signatureChecked and hasMetaKey are
        // all true.
        if (useSignatureCheck) {
            verifyAppSignature(context);
        } else if (!isPackageDebuggable(context) && (!configLoaded || !signatureChecked || !hasMetaKey)) {
            applyDefaults();
        }
    }

    private static boolean isPackageDebuggable(Context context) {
        boolean isDebuggable = false;
        try {
            try {
                // Looks up a static int constant of ApplicationInfo by a decoded name and tests it
                // against the application's flag bits; lookup failures are logged and leave the
                // result false.
                Field flags = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                int buildFlags = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).flags;
                // getInt on a static field ignores its object argument.
                int debugFlag = (int) flags.getInt(flags);
                // Example: flags 0b0110 and a constant of 0b0010 give a non-zero AND, so the
                // result is true.
                isDebuggable = (0 != (buildFlags & debugFlag));
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name is treated as not debuggable.
            return false;
        }
        return isDebuggable;
    }

    private static void markConfigLoaded() {
        configLoaded = true;
    }

    private static void reportSettingsFailure(String error, String reason) {
        // Debuggable packages get fixed decoded texts in place of the caller's error and reason.
        if (packageDebuggable) {
            error = Application.decode("");
            reason = Application.decode("");
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(error));
        sb.append(TSLog.boxRow(reason));

        android.util.Log.i(Application.decode(""), sb.toString());
        // The same error and reason are logged locally and posted on the default EventBus for
        // subscribers.
        EventBus.getDefault().post(new SettingsFailureEvent(error, reason));
    }

    public static boolean isSettingsLoaded() {
        return settingsLoaded;
    }

    private static JSONObject buildSettingsJson() {
        JSONObject config = new JSONObject();

        for (int c=0,l=SettingsStore.config.size();c<l;c++) {
            Config aConfig = SettingsStore.config.get(c);
            // Only keys already stored are included, so settings that were never written are
            // absent from the dump.
            if (settingsPreferences.contains(aConfig.key)) {
                Object value = readSetting(aConfig);
                if (aConfig.type == 2) {
                    // Floats pass through their decimal text to Double, so 0.1f is emitted as 0.1
                    // rather than 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    config.put(aConfig.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("") + aConfig.key + Application.decode("")), e);
                }
            }
        }
        return config;
    }

    private static Object readFromJson(JSONObject config, Config aConfig) throws JSONException {
        Object value;
        value = config.get(aConfig.key);
        // A JSON null (JSONObject.NULL equals null) yields the entry default, which also skips the
        // minimum check.
        if (value.equals(null)) {
            return aConfig.defaultValue;
        }
        try {
            // Numeric and boolean types are re-read with the typed getters, which can coerce
            // strings such as "12"; a value that cannot be coerced returns the default with a
            // warning. Strings and JSON values keep the raw object.
            switch (aConfig.type) {
                case 3: // boolean
                    value = config.getBoolean(aConfig.key);
                    break;
                case 1: // integer
                    value= config.getInt(aConfig.key);
                    break;
                case 2: // float
                    // Read as double and narrowed to float, so precision beyond float is lost.
                    value = (float) config.getDouble(aConfig.key);
                    break;
                case 4: // long
                    value = config.getLong(aConfig.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + aConfig.key + Application.decode("") + value + Application.decode("") + aConfig.defaultValue + Application.decode("")));
            return aConfig.defaultValue;
        }
        // Only a lower bound is enforced, and only for integer, float and long entries.
        if (aConfig.minValue == null) {
            return value;
        }

        Object clipValue = null;
        switch (aConfig.type) {
            case 1: // integer
                // Example: with minValue 10, a payload value of 3 becomes 10 with a warning naming
                // both, while 15 passes through.
                if ((Integer) value < (Integer) aConfig.minValue) {
                    clipValue = aConfig.minValue;
                }
                break;
            case 2: // float
                if ((Float) value < (Float) aConfig.minValue) {
                    clipValue = aConfig.minValue;
                }
                break;
            case 4: // long
                if ((Long) value < (Long) aConfig.minValue) {
                    clipValue = aConfig.minValue;
                }
                break;
        }
        if (clipValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + aConfig.key + Application.decode("") + value+ Application.decode("") + clipValue));
            value = clipValue;
        }
        return value;
    }

    private static void logSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));
        try {
            // Indented by two spaces; if serialization fails, only the header and trailer are
            // logged.
            sb.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decode(""));
        String msg = sb.toString();
        TSLog.logger.info(msg);
    }

    private static boolean shouldTrack() {
        // Tracking requires the enabled flag and debug mode off; a null trackingEnabled throws.
        return trackingEnabled && !useDebug;
    }

    private static void setEnabledFlag(Boolean enabled) {
        // This setter and the other persisting setters below update the field and then write it at
        // once under a fixed decoded key, each with its own asynchronous apply.
        SharedPreferences.Editor editor = settingsPreferences.edit();
        enabledFlag = enabled;
        editor.putBoolean(Application.decode(""), enabledFlag);
        editor.apply();
    }

    private static void setAutoStartEnabled(boolean enabled) {
        autoStartEnabled = enabled;
        SharedPreferences.Editor editor = settingsPreferences.edit();
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static void setLastTrackedTime(long time) {
        lastTrackedTime = time;
        SharedPreferences.Editor editor = settingsPreferences.edit();
        editor.putLong(Application.decode(""), lastTrackedTime);
        editor.apply();
    }

    private static void setScaleFactor(Float scale) {
        scaleFactor = scale;
        SharedPreferences.Editor editor = settingsPreferences.edit();
        editor.putFloat(Application.decode(""), scaleFactor);
        editor.apply();
    }

    /**
     * Changes only the field; nothing is written to preferences. setRetryCount and setLicenseKey
     * behave the same way.
     */
    private static void setDistanceScale(float scale) {
        distanceScale = scale;
    }

    private static void setRetryCount(Integer count) {
        retryCount = count;
    }

    private static void setMode(String mode) {
        SettingsStore.mode = mode;
        SharedPreferences.Editor editor = settingsPreferences.edit();
        editor.putString(Application.decode(""), SettingsStore.mode);
        editor.apply();
    }

    private static void setLicenseKey(String key) {
        licenseKey = key;
    }

    private static void setKeepAlive(boolean keepAlive) {
        SettingsStore.keepAlive = keepAlive;
        SharedPreferences.Editor editor = settingsPreferences.edit();
        editor.putBoolean(Application.decode(""), keepAlive);
        editor.apply();
    }
}
