/*
 * Stand-in for the Cocos engine's CocosHelper: one game thread of its own that runs each
 * runnable in the order it was handed in.
 */
package com.cocos.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CocosHelper {
    private static final ExecutorService GAME_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GameThread");
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnGameThread(Runnable runnable) {
        GAME_THREAD.execute(runnable);
    }
}
