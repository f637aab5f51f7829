/*
 * Stand-in for the Adjust SDK (com.adjust.sdk; the real one is not served here): a session that failed to track.
 */
package com.adjust.sdk;

import org.json.JSONObject;

/**
 * The real class also carries a timestamp and an adid.
 */
public class AdjustSessionFailure {
    public String message;
    public boolean willRetry;
    public JSONObject jsonResponse;
}
