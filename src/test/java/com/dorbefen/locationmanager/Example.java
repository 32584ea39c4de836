/*
 * Runs the command queue and the licence check under Robolectric. It echoes the Android log to
 * standard output, queues a two-command batch, polls the log for the unknown command's error, then
 * prints the licence result.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.command.JsCommand;
import com.dorbefen.locationmanager.license.LicenseChecker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Plays the host app: queues a batch, waits until it has run, then asks for the licence.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        // The first name that JsCommand.run dispatches on reads "" here (it stops tracking); the second is unknown.
        JsCommand.enqueue(context, new JSONArray("[[\"\"], [\"unknownCommand\"]]"));
        // The unknown command runs last: once its failure is logged, the queue has run.
        for (int i = 0; i < 500 && !Recorder.logged(Log.ERROR, "unknownCommand"); i++) {
            // At most 500 waits of 10 ms, about 5 seconds. Nothing is asserted, so a timeout still
            // lets the run finish.
            Thread.sleep(10);
        }
        System.out.println("Licence valid: " + LicenseChecker.isValid(context));
    }
}
