/*
 * Stand-in for the Cocos engine's GlobalObject: holds the running CocosActivity.
 */
package com.cocos.lib;

import android.app.Activity;

public class GlobalObject {
    private static volatile Activity activity;

    public static void setActivity(Activity value) {
        activity = value;
    }

    public static Activity getActivity() {
        return activity;
    }
}
