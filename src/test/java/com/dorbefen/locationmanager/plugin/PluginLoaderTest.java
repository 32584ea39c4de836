package com.dorbefen.locationmanager.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.Recorder;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.tslocationmanager.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pluginEventIsRecordedAndPluginStaysInactiveWithoutItsKey() {
        PluginLoader.getInstance().onPluginEvent(context, PluginLoader.EVENT_PLUGIN);
        assertEquals(PluginLoader.EVENT_PLUGIN, TSConfig.getInstance(context).getPluginForEvent(Application.Jomajvbv("")));
        assertFalse(PluginLoader.getInstance().isActive(context));
    }

    @Test
    public void missingPluginClassIsLogged() throws Exception {
        PluginLoader.getInstance().loadPlugins(context, new JSONObject("{\"plugin\":" + PluginLoader.EVENT_PLUGIN + "}"));
        assertTrue(Recorder.logged(Log.ERROR, "ClassNotFoundException"));
    }
}
