/*
 * Stand-in for the Adjust SDK (com.adjust.sdk; the real one is not served here): a listener.
 */
package com.adjust.sdk;

public interface OnAttributionReadListener {
    void onAttributionRead(AdjustAttribution attribution);
}
