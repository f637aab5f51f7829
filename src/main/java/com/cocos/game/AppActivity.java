/*
 * Runs the game on the engine's activity and keeps a JackpotFloatOverlay over its content for the
 * activity's whole life. The overlay is created and attached only after super.onCreate has run. It
 * is detached before super.onDestroy, so it is gone before the activity finishes tearing down.
 */
package com.cocos.game;

import android.os.Bundle;

import com.cocos.lib.CocosActivity;

/**
 * The app's activity on the engine's CocosActivity. It puts the jackpot widget over its content
 * for as long as it lives.
 */
public class AppActivity extends CocosActivity {

    private JackpotFloatOverlay jackpotOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jackpotOverlay = new JackpotFloatOverlay(this);
        jackpotOverlay.attach();
    }

    @Override
    protected void onDestroy() {
        jackpotOverlay.detach();
        super.onDestroy();
    }
}
