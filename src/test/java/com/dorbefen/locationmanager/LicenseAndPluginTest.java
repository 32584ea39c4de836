/*
 * Robolectric checks that the licence is refused and reported in the log and with toasts. A second
 * test checks that a plugin event is recorded while plugin loading fails with a logged missing
 * class.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.plugin.PluginLoader;
import com.dorbefen.locationmanager.settings.SettingsStore;
import com.dorbefen.tslocationmanager.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void licenceCheckRefusesReportsAndShowsTheError() {
        assertFalse(LicenseChecker.isValid(context));
        assertFalse(SettingsStore.hasValidLicense(context));
        SettingsStore.validateLicense(context);
        // Runs whatever validateLicense posted to the main looper before the log and the toasts
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // BOX_LINE ends in "-\n" and TSLog.header follows it with "| ", so this matches a header
        // whose title starts with the package name.
        assertTrue(Recorder.logged(Log.ERROR, "-\n| " + context.getPackageName()));
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void pluginEventRecordedPluginInactiveWithoutKeyAndMissingClassLogged() throws Exception {
        PluginLoader.getInstance().onPluginEvent(context, PluginLoader.EVENT_PLUGIN);
        // getPluginForEvent answers 0 when nothing is recorded, so equality shows the event was
        // stored under the name that Application.Jomajvbv returns.
        assertEquals(PluginLoader.EVENT_PLUGIN, TSConfig.getInstance(context).getPluginForEvent(Application.Jomajvbv("")));
        assertFalse(PluginLoader.getInstance().isActive(context));
        PluginLoader.getInstance().loadPlugins(context, new JSONObject("{\"plugin\":" + PluginLoader.EVENT_PLUGIN + "}"));
        assertTrue(Recorder.logged(Log.ERROR, "ClassNotFoundException"));
    }
}
