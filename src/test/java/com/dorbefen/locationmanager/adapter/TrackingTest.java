/*
 * Robolectric tests of tracking, config and geofences. They drive TrackingService through the
 * shadow LocationManager and read the results from callbacks, SharedPreferences and the captured
 * log. Each fix is simulated on the GPS provider, and the main looper is then idled because the
 * listener was registered there.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.Recorder;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager manager = context.getSystemService(LocationManager.class);
    private final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
    private final TSConfig config = TSConfig.getInstance(context);
    private final Recorder recorder = new Recorder();

    private void fix(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setTime(time);
        // Elapsed time in nanoseconds from the same milliseconds: 30000 ms becomes 30,000,000,000
        // ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(manager).simulateLocation(location);
        // The listener runs on the main looper, so idling it delivers the fix before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long requestedInterval() {
        // Index 0 is the only request, because requestUpdates removes the earlier listener first.
        return shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    private static TSGeofence.Builder builder(String identifier) {
        // Centre 52.5,0 with a radius of 100 m, so fixes at latitude 52.5 fall at its centre.
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(52.5).setLongitude(0).setRadius(100);
    }

    @Test
    public void paceRefusedUntilStartedFirstFixAnsweredAndLoggedThenPaceSwitchesInterval() {
        bgGeo.changePace(true, recorder);
        // Refused because tracking is not yet enabled, and the refusal comes before isMoving is
        // stored.
        assertNotNull(recorder.failure);
        assertFalse(config.getIsMoving());

        TrackingService.start(context, recorder);
        assertTrue(config.getEnabled());
        assertNull(recorder.location);
        fix(52.5, 0);
        assertEquals(52.5, recorder.location.getLocation().getLatitude(), 0);
        assertTrue(Recorder.logged(null, "Location: 52.5,"));
        // isMoving is still false, so start chose the slow interval; the successful changePace
        // then re-requests with the fast one.
        assertEquals(SettingsStore.slowIntervalMs, requestedInterval());
        bgGeo.changePace(true, recorder);
        assertNull(recorder.failure);
        assertEquals(SettingsStore.fastIntervalMs, requestedInterval());
    }

    @Test
    public void updateMergesKeysIntoTheStoredConfig() throws Exception {
        config.setIsMoving(true);
        // Merges: distanceFilter is added beside the earlier keys, and isMoving is overwritten.
        config.updateWithJSONObject(new JSONObject("{\"distanceFilter\":50,\"isMoving\":false}"));
        String stored = context.getSharedPreferences("com.dorbefen.locationmanager", 0).getString("config", "");
        assertEquals(50, new JSONObject(stored).getInt("distanceFilter"));
        assertFalse(config.getIsMoving());
    }

    @Test
    public void buildRefusesIncompleteGeofences() {
        // Refused in turn: no identifier, a radius of 0, and no latitude.
        for (TSGeofence.Builder builder : Arrays.asList(builder(null), builder("a").setRadius(0),
                new TSGeofence.Builder().setIdentifier("a").setLongitude(1).setRadius(10))) {
            try {
                builder.build();
                fail("built an invalid geofence");
            } catch (TSGeofence.Exception e) {
                assertTrue(e.getMessage().contains("needs"));
            }
        }
    }

    @Test
    public void geofencesOnlyModeLogsEnterDwellAndExitButNoFix() throws Exception {
        bgGeo.addGeofence(builder("home").setNotifyOnEntry(true).setNotifyOnExit(true).setNotifyOnDwell(true)
                .setLoiteringDelay(60000).setExtras(new JSONObject("{\"floor\":2}")).build());
        bgGeo.addGeofences(Arrays.asList(builder("quiet").build()), recorder);
        TrackingService.start(context, recorder);
        // Mode 0 restarts tracking, and a single listener afterwards shows that the earlier one
        // was removed.
        TrackingService.changeTrackingMode(context, 0, recorder);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Fixes at 0, 30000, 60000 and 90000 ms. home logs ENTER at 0 and DWELL at 60000, where
        // 60000 - 0 reaches the 60000 delay. It logs nothing at 90000 because it is already marked
        // dwelled.
        for (long time = 0; time <= 90000; time += 30000) {
            fix(52.5, time);
        }
        // 0.1 degree of latitude is about 11 km, far beyond 100 m, so home logs EXIT. quiet has no
        // notify flags and logs nothing.
        fix(52.6, 100000);

        ArrayList<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TSLog")) {
            if (item.msg.startsWith("Geofence ")) {
                // Strips home's extras so the lines compare as bare transitions.
                lines.add(item.msg.replace(", extras: {\"floor\":2}", ""));
            }
        }
        assertEquals(Arrays.asList("Geofence ENTER: home", "Geofence DWELL: home", "Geofence EXIT: home"), lines);
        // changeTrackingMode passed the recorder to start, so the first fix still answered it,
        // while mode 0 logged no location line.
        assertNotNull(recorder.location);
        assertFalse(Recorder.logged(null, "Location:"));
    }

    @Test
    public void removeRefusesUnknownAndEmptyListRemovesAll() throws Exception {
        bgGeo.addGeofence(builder("home").build());
        bgGeo.removeGeofence("nowhere", recorder);
        assertTrue(recorder.failure.contains("nowhere"));
        // Succeeds and leaves no geofence, so removing home afterwards fails and names it.
        bgGeo.removeGeofences(new ArrayList<>(), recorder);
        assertNull(recorder.failure);
        bgGeo.removeGeofence("home", recorder);
        assertTrue(recorder.failure.contains("home"));
    }
}
