/*
 * Wraps an android Location for TSLocationCallback; getLocation returns that same object.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class TSLocation {
    private final Location location;

    public TSLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
