/*
 * Stand-in for the Cocos engine's CocosActivity (com.cocos.lib, part of the engine, not a Maven
 * package). It draws nothing: it only registers itself with GlobalObject while it lives.
 */
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (GlobalObject.getActivity() == this) {
            GlobalObject.setActivity(null);
        }
        super.onDestroy();
    }
}
