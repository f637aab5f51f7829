/*
 * Stand-in for the Cocos engine's script bridge. There is no script engine behind it: the script
 * is logged and nothing else happens.
 */
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    private static final String TAG = "CocosJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
