/*
 * An immutable pair of an error and its reason, both fixed at construction.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String error;
    public final String reason;

    public SettingsFailureEvent(String error, String reason) {
        this.error = error;
        this.reason = reason;
    }
}
