/*
 * A shared test helper. One instance serves as both callback types and keeps the latest answer in
 * public fields, and logged searches the entries ShadowLog has captured.
 */
package com.dorbefen.locationmanager;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;

import org.robolectric.shadows.ShadowLog;

// Records what the library answers its callbacks; finds lines on the system log.
public class Recorder implements TSCallback, TSLocationCallback {
    /**
     * Holds "no answer" until a callback arrives, then null after onSuccess or the message after
     * onFailure, so null proves success.
     */
    public String failure = "no answer";
    public TSLocation location;

    public void onSuccess() { failure = null; }

    public void onFailure(String error) { failure = error; }

    public void onLocation(TSLocation location) { this.location = location; }

    public void onError(Integer error) { }

    public static boolean logged(Integer type, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A null type matches any priority, and the text may appear anywhere in a message.
            if ((type == null || item.type == type) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
