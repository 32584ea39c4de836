package com.dorbefen.locationmanager.event;

/**
 * Posted on the EventBus when the settings fail their check.
 */
public class SettingsFailureEvent {
    public final String error;
    public final String reason;

    public SettingsFailureEvent(String error, String reason) {
        this.error = error;
        this.reason = reason;
    }
}
