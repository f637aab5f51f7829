/*
 * Stand-in for the Adjust SDK (com.adjust.sdk; the real one is not served here): a tracked session.
 */
package com.adjust.sdk;

import org.json.JSONObject;

public class AdjustSessionSuccess {
    public String message;
    public String timestamp;
    public String adid;
    public JSONObject jsonResponse;
}
