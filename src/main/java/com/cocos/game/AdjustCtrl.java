/*
 * Connects the game to the Adjust attribution SDK and passes the results to the script side. init
 * builds an AdjustConfig from the app id and a sandbox or production environment, sets its
 * listeners, requests the attribution, Google ad id and Adjust adid, and then starts the SDK. The
 * attribution, ad id and adid callbacks each pack their values into a JSONObject and send its text
 * as the single argument to the global script function nativeCallCocos.adjustCall through
 * CallCocos.callGlobal. The session success and failure listeners only write to the log.
 */
package com.cocos.game;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.cocos.lib.GlobalObject;

import org.json.JSONObject;

public class AdjustCtrl {

    private static final String AdjustTAG = "T2Adjust";

    /**
     * Needs GlobalObject.getActivity() to return a live activity. Its application context backs
     * the config, and the activity itself is passed to the Google ad id request.
     */
    public static void init(String adjust_id, Boolean isSandBox) {

        Activity activity = GlobalObject.getActivity();

        // The ternary unboxes isSandBox, so a null argument throws NullPointerException before any
        // SDK call is made.
        String environment = isSandBox ? "sandbox" : "production";
        AdjustConfig config = new AdjustConfig(activity.getApplicationContext(), adjust_id, environment);

        config.setLogLevel(LogLevel.VERBOSE);

        // Sends attribution changes to the static onAttributionChanged, so changes produce the
        // same JSON payload as the one-off read in AttributionReadCallback.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                AdjustCtrl.onAttributionChanged(attribution);
            }
        });
        Adjust.getAttribution(new AttributionReadCallback());
        Adjust.getGoogleAdId(activity, new GoogleAdIdReadCallback());
        Adjust.getAdid(new AdidReadCallback());

        // Both session listeners are set before initSdk, because initSdk is the call that receives
        // the finished config.
        config.setOnSessionTrackingSucceededListener(new SessionSuccessListener());
        config.setOnSessionTrackingFailedListener(new SessionFailedListener());

        Adjust.initSdk(config);
    }

    /**
     * A null attribution returns without calling the script side. Otherwise the six attribution
     * fields go into one JSON object. Android's JSONObject.put removes the key when the value is
     * null, so fields the SDK leaves unset are simply missing from the payload.
     */
    public static void onAttributionChanged(AdjustAttribution attribution) {
        Log.e(AdjustTAG, "onAttributionChanged = 1111111111111111");

        if (attribution == null) {
            Log.e(AdjustTAG, "onAttributionChanged = 22222222222222222");
            return;
        }

        try {
            Log.e(AdjustTAG, "onAttributionChanged = 3333333333333333333");

            JSONObject data = new JSONObject();
            data.put("campaign", attribution.campaign);
            data.put("adgroup", attribution.adgroup);
            data.put("creative", attribution.creative);
            data.put("network", attribution.network);
            data.put("trackerName", attribution.trackerName);
            data.put("trackerToken", attribution.trackerToken);

            // The JSON text is passed as a string and callGlobal quotes and escapes it. For
            // example, {"network":"x"} becomes nativeCallCocos.adjustCall('{"network":"x"}').
            CallCocos.callGlobal("nativeCallCocos.adjustCall",data.toString());
        }catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Builds the same six-key payload as onAttributionChanged and sends it to the same script
     * function, so the script cannot tell a read from a change.
     */
    static class AttributionReadCallback implements OnAttributionReadListener {

        @Override
        public void onAttributionRead(AdjustAttribution attribution) {

            if (attribution == null) {
                Log.e(AdjustTAG, "onAttributionRead = 22222222222222222");
                return;
            }

            try {
                Log.e(AdjustTAG, "onAttributionRead = 3333333333333333333");

                JSONObject data = new JSONObject();

                data.put("campaign", attribution.campaign);
                data.put("adgroup", attribution.adgroup);
                data.put("creative", attribution.creative);
                data.put("network", attribution.network);
                data.put("trackerName", attribution.trackerName);
                data.put("trackerToken", attribution.trackerToken);

                CallCocos.callGlobal("nativeCallCocos.adjustCall",data.toString());
            }catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Sends the id under the key gps_adid. If the id is null the key is dropped, and the script
     * receives "{}".
     */
    static class GoogleAdIdReadCallback implements OnGoogleAdIdReadListener {

        @Override
        public void onGoogleAdIdRead(String googleAdId) {
            try {
                Log.e(AdjustTAG, "onAttribution getGoogleAdId = 11111111111111");
                JSONObject data = new JSONObject();
                data.put("gps_adid", googleAdId);
                CallCocos.callGlobal("nativeCallCocos.adjustCall",data.toString());
            }catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Sends the id under adjust_adid to the same script function as the other callbacks. The
     * script side tells the payloads apart only by their keys.
     */
    static class AdidReadCallback implements OnAdidReadListener {
        @Override
        public void onAdidRead(String adid) {
            Log.e(AdjustTAG, "onAttribution getAdid = " + adid);
            try {
                Log.e(AdjustTAG, "getAdid = 11111111111111");
                JSONObject data = new JSONObject();
                data.put("adjust_adid", adid);
                CallCocos.callGlobal("nativeCallCocos.adjustCall",data.toString());
            }catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Only logs the session result; nothing from it reaches the script side.
     */
    static class SessionSuccessListener implements OnSessionTrackingSucceededListener {

        @Override
        public void onSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
            Log.e(AdjustTAG, "Session Success");
            Log.e(AdjustTAG, "message = " + sessionSuccessResponseData.message);
            Log.e(AdjustTAG, "timestamp = " + sessionSuccessResponseData.timestamp);
            Log.e(AdjustTAG, "adid = " + sessionSuccessResponseData.adid);
            Log.e(AdjustTAG, "jsonResponse = " + sessionSuccessResponseData.jsonResponse);
        }
    }

    /**
     * Logs willRetry along with the message, which shows whether the SDK will try the session
     * again; nothing is forwarded.
     */
    static class SessionFailedListener implements OnSessionTrackingFailedListener {

        @Override
        public void onSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
            Log.e(AdjustTAG, "Session Failed");
            Log.e(AdjustTAG, "message = " + sessionFailureResponseData.message);
            Log.e(AdjustTAG, "willRetry = " + sessionFailureResponseData.willRetry);
            Log.e(AdjustTAG, "jsonResponse = " + sessionFailureResponseData.jsonResponse);
        }
    }
}
