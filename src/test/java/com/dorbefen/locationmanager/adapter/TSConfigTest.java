package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {
    @Test
    public void updateMergesKeysIntoTheStoredConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TSConfig config = TSConfig.getInstance(context);
        config.setIsMoving(true);
        config.updateWithJSONObject(new JSONObject("{\"distanceFilter\":50,\"isMoving\":false}"));

        JSONObject stored = new JSONObject(context.getSharedPreferences("com.dorbefen.locationmanager", Context.MODE_PRIVATE).getString("config", "{}"));
        assertEquals(50, stored.getInt("distanceFilter"));
        assertEquals(false, config.getIsMoving());
    }
}
