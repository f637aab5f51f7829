/*
 * Checks that DeviceProfile.read returns a JSON object string whose brand, model and osVersion
 * come from Build. It also checks that platform is "Android" and appVersion is the app's
 * BuildConfig version name.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.brasaVia.BuildConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileTest {

    @Test
    public void readDescribesTheDevice() throws Exception {
        JSONObject profile = new JSONObject(DeviceProfile.read());
        assertEquals(Build.BRAND, profile.getString("brand"));
        assertEquals(Build.MODEL, profile.getString("model"));
        assertEquals(Build.VERSION.RELEASE, profile.getString("osVersion"));
        assertEquals("Android", profile.getString("platform"));
        assertEquals(BuildConfig.VERSION_NAME, profile.getString("appVersion"));
    }
}
