/*
 * Stand-in for the Adjust SDK (com.adjust.sdk; the real one is not served here): the SDK's entry
 * point. No server and no Play services stand behind it: the attribution, the Adjust id and the
 * Google ad id they would give are kept in the public fields below, null until a caller sets them.
 * Reads asked for before initSdk are held and answered when it runs; later ones at once.
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final String TAG = "Adjust";

    public static AdjustAttribution attribution;
    public static String adid;
    public static String googleAdId;

    private static boolean started;
    private static final List<Runnable> held = new ArrayList<>();

    public static void getAttribution(OnAttributionReadListener listener) {
        answer(() -> listener.onAttributionRead(attribution));
    }

    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) {
        answer(() -> listener.onGoogleAdIdRead(googleAdId));
    }

    public static void getAdid(OnAdidReadListener listener) {
        answer(() -> listener.onAdidRead(adid));
    }

    private static void answer(Runnable read) {
        synchronized (held) {
            if (!started) {
                held.add(read);
                return;
            }
        }
        read.run();
    }

    public static void initSdk(AdjustConfig config) {
        Log.i(TAG, "Adjust is running in " + config.environment + " mode, app token "
                + config.appToken + ", log level " + config.logLevel);
        List<Runnable> reads;
        synchronized (held) {
            started = true;
            reads = new ArrayList<>(held);
            held.clear();
        }
        for (Runnable read : reads) {
            read.run();
        }
        // Here initSdk calls the attribution and session listeners before it returns, and success
        // or failure depends only on whether adid was set. The real SDK calls them later, after
        // its server has answered.
        if (attribution != null && config.attributionChangedListener != null) {
            config.attributionChangedListener.onAttributionChanged(attribution);
        }
        if (adid != null) {
            AdjustSessionSuccess success = new AdjustSessionSuccess();
            success.message = "Session tracked";
            success.timestamp = String.valueOf(System.currentTimeMillis());
            success.adid = adid;
            success.jsonResponse = new JSONObject();
            if (config.sessionSucceededListener != null) {
                config.sessionSucceededListener.onSessionTrackingSucceeded(success);
            }
        } else {
            AdjustSessionFailure failure = new AdjustSessionFailure();
            failure.message = "No Adjust id yet";
            failure.willRetry = true;
            failure.jsonResponse = new JSONObject();
            if (config.sessionFailedListener != null) {
                config.sessionFailedListener.onSessionTrackingFailed(failure);
            }
        }
    }
}
