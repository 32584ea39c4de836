/*
 * A mutable geofence record filled in by Builder: centre, radius, which of ENTER, EXIT and DWELL
 * to log, the dwell delay, and extras appended to each logged line.
 * BackgroundGeolocation.onLocation reads the fields directly on every fix.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A circular geofence and the transitions it asks to be told of.
 */
public class TSGeofence {
    public String identifier;
    /**
     * Boxed so that build can tell an unset coordinate from 0.
     */
    public Double latitude;
    public Double longitude;
    /**
     * In metres, as compared with the result of Location.distanceBetween.
     */
    public float radius;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    // Milliseconds inside before a DWELL.
    public int loiteringDelay;
    public JSONObject extras;

    /**
     * Inside TSGeofence this name hides java.lang.Exception, so the throws clause of build means
     * this class.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private final TSGeofence geofence = new TSGeofence();

        public Builder setIdentifier(String identifier) { geofence.identifier = identifier; return this; }

        public Builder setLatitude(double latitude) { geofence.latitude = latitude; return this; }

        public Builder setLongitude(double longitude) { geofence.longitude = longitude; return this; }

        public Builder setRadius(float radius) { geofence.radius = radius; return this; }

        public Builder setNotifyOnEntry(boolean notify) { geofence.notifyOnEntry = notify; return this; }

        public Builder setNotifyOnExit(boolean notify) { geofence.notifyOnExit = notify; return this; }

        public Builder setNotifyOnDwell(boolean notify) { geofence.notifyOnDwell = notify; return this; }

        public Builder setLoiteringDelay(int delay) { geofence.loiteringDelay = delay; return this; }

        public Builder setExtras(JSONObject extras) { geofence.extras = extras; return this; }

        /**
         * Returns the Builder's own object, not a copy, so a setter called after build changes the
         * built geofence.
         */
        public TSGeofence build() throws Exception {
            if (geofence.identifier == null || geofence.latitude == null || geofence.longitude == null) {
                throw new Exception("A geofence needs an identifier, latitude and longitude");
            }
            // Written as a negation so that NaN, which fails every comparison, is refused along
            // with 0 and negative values.
            if (!(geofence.radius > 0)) {
                throw new Exception("Geofence " + geofence.identifier + " needs a radius above 0");
            }
            return geofence;
        }
    }
}
