/*
 * Robolectric test of JsCommand batches. A malformed empty batch must log an index error, and a
 * batch that stops tracking must go on past unknown commands, each of which is logged at error
 * level.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.dorbefen.locationmanager.Recorder;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsCommandTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void malformedArrayLoggedThenBatchStopsTrackingAndGoesOnPastUnknownCommands() throws Exception {
        // Tracking starts first so the batch's stop has a listener and an enabled flag to clear.
        TrackingService.start(context, new Recorder());
        JsCommand.enqueue(context, new JSONArray());
        assertTrue(Recorder.logged(Log.ERROR, "Index 0 out of range"));

        // The first name that JsCommand.run dispatches on reads "" here: it stops tracking.
        JsCommand.enqueue(context, new JSONArray("[[\"\"], [\"noSuchCommand\"], [\"afterFailure\"]]"));
        // Polls up to 500 times at 10 ms for the last command's error, which shows the batch has
        // run to its end.
        for (int i = 0; i < 500 && !Recorder.logged(Log.ERROR, "afterFailure"); i++) {
            Thread.sleep(10);
        }
        assertTrue(Recorder.logged(Log.ERROR, "afterFailure"));
        assertTrue(Recorder.logged(Log.ERROR, "noSuchCommand"));

        // No GPS listener left and enabled false show that the stop ran.
        assertTrue(shadowOf(context.getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(TSConfig.getInstance(context).getEnabled());
    }
}
