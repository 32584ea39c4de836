package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static int framedReports() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.contains("\n+---") && item.msg.contains(RuntimeEnvironment.getApplication().getPackageName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void checkRefusesReportsAndShowsTheError() {
        assertFalse(LicenseChecker.isValid(context));
        assertFalse(SettingsStore.hasValidLicense(context));
        SettingsStore.validateLicense(context);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, framedReports());
        assertEquals(3, ShadowToast.shownToastCount());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\n"));
    }
}
