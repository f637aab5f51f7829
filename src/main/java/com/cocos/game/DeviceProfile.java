package com.cocos.game;

import android.os.Build;

import com.brasaVia.BuildConfig;

import org.json.JSONObject;

public final class DeviceProfile {

    private DeviceProfile() {}
    /**
     * Returns device fields as JSON; appVersion is the build's version name. Any exception yields "{}".
     */
    public static String read() {
        try {
            JSONObject json = new JSONObject();
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("platform", "Android");
            json.put("appVersion", BuildConfig.VERSION_NAME);
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

}
