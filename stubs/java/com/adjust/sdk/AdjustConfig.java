/*
 * Stand-in for the Adjust SDK (com.adjust.sdk; the real one is not served here): the
 * configuration handed to Adjust.initSdk. It keeps what it is given.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final String appToken;
    final String environment;
    LogLevel logLevel;
    OnAttributionChangedListener attributionChangedListener;
    OnSessionTrackingSucceededListener sessionSucceededListener;
    OnSessionTrackingFailedListener sessionFailedListener;

    /**
     * The context is not kept here, unlike the real AdjustConfig, which holds it for the SDK.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        attributionChangedListener = listener;
    }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
        sessionSucceededListener = listener;
    }

    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) {
        sessionFailedListener = listener;
    }
}
