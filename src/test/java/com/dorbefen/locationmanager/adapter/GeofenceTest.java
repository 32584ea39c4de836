package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.Recorder;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
    private final Recorder recorder = new Recorder();

    private static TSGeofence.Builder home() {
        return new TSGeofence.Builder().setIdentifier("home").setLatitude(52.5).setLongitude(13.4).setRadius(100);
    }

    private void fix(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> transitions() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TSLog")) {
            if (item.msg.startsWith("Geofence ")) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    @Test
    public void buildRefusesIncompleteGeofences() {
        List<TSGeofence.Builder> invalid = Arrays.asList(
                new TSGeofence.Builder().setLatitude(1).setLongitude(1).setRadius(10),
                new TSGeofence.Builder().setIdentifier("a").setLongitude(1).setRadius(10),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setRadius(10),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(1));
        for (TSGeofence.Builder builder : invalid) {
            try {
                builder.build();
                fail("built an invalid geofence");
            } catch (TSGeofence.Exception e) {
                assertTrue(e.getMessage().contains("needs"));
            }
        }
    }

    @Test
    public void fixesWhileTrackingLogEnterDwellAndExit() throws Exception {
        bgGeo.addGeofence(home().setNotifyOnEntry(true).setNotifyOnExit(true).setNotifyOnDwell(true)
                .setLoiteringDelay(60000).setExtras(new JSONObject("{\"floor\":2}")).build());
        bgGeo.addGeofences(Collections.singletonList(new TSGeofence.Builder().setIdentifier("quiet")
                .setLatitude(52.5).setLongitude(13.4).setRadius(100).build()), recorder);
        TrackingService.start(context, recorder);

        fix(52.5, 0);
        fix(52.5, 30000);
        fix(52.5, 60000);
        fix(52.5, 90000);
        fix(52.6, 100000);

        assertEquals(Arrays.asList(
                "Geofence ENTER: home, extras: {\"floor\":2}",
                "Geofence DWELL: home, extras: {\"floor\":2}",
                "Geofence EXIT: home, extras: {\"floor\":2}"), transitions());
    }

    @Test
    public void removeRefusesUnknownAndEmptyListRemovesAll() throws Exception {
        bgGeo.addGeofence(home().build());
        bgGeo.addGeofence(home().setIdentifier("work").build());

        bgGeo.removeGeofence("nowhere", recorder);
        assertTrue(recorder.failure.contains("nowhere"));

        bgGeo.removeGeofences(new ArrayList<String>(), recorder);
        assertNull(recorder.failure);
        bgGeo.removeGeofences(Arrays.asList("home", "work"), recorder);
        assertTrue(recorder.failure.contains("home") && recorder.failure.contains("work"));
    }
}
