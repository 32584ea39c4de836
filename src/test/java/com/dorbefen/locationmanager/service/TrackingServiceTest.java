package com.dorbefen.locationmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import com.dorbefen.locationmanager.Recorder;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.settings.SettingsStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager manager = context.getSystemService(LocationManager.class);
    private final Recorder recorder = new Recorder();

    private Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    private long requestedInterval() {
        List<LocationRequest> requests = shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        return requests.get(0).getIntervalMillis();
    }

    @Test
    public void startAnswersOnFirstFixAndLogsIt() {
        TrackingService.start(context, recorder);
        assertTrue(TSConfig.getInstance(context).getEnabled());
        assertNull(recorder.location);

        Location location = fix();
        assertEquals(location.getLatitude(), recorder.location.getLocation().getLatitude(), 0);
        assertTrue(Recorder.logged(null, "Location: 52.5,13.4"));
    }

    @Test
    public void geofencesOnlyModeReplacesUpdatesAndLogsNoFix() {
        TrackingService.start(context, recorder);
        TrackingService.changeTrackingMode(context, 0, recorder);
        assertEquals(0, TSConfig.getInstance(context).getTrackingMode());
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        fix();
        assertNotNull(recorder.location);
        assertFalse(Recorder.logged(null, "Location:"));
    }

    @Test
    public void startWithoutGpsProviderAnswersError() {
        shadowOf(manager).removeProvider(LocationManager.GPS_PROVIDER);
        TrackingService.start(context, recorder);
        assertEquals(Integer.valueOf(TrackingService.ERROR_NO_PROVIDER), recorder.error);
        assertFalse(TSConfig.getInstance(context).getEnabled());
    }

    @Test
    public void changePaceRefusedWhileStoppedAndSwitchesIntervalWhileTracking() {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.changePace(true, recorder);
        assertNotNull(recorder.failure);
        assertFalse(TSConfig.getInstance(context).getIsMoving());

        TrackingService.start(context, recorder);
        assertEquals(SettingsStore.slowIntervalMs, requestedInterval());
        bgGeo.changePace(true, recorder);
        assertNull(recorder.failure);
        assertTrue(TSConfig.getInstance(context).getIsMoving());
        assertEquals(SettingsStore.fastIntervalMs, requestedInterval());
    }
}
