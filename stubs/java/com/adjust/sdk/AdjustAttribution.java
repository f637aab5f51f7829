/*
 * Stand-in for the Adjust SDK (com.adjust.sdk; the real one is not served here): an attribution.
 */
package com.adjust.sdk;

/**
 * The real class has further fields, clickLabel among them.
 */
public class AdjustAttribution {
    public String campaign;
    public String adgroup;
    public String creative;
    public String network;
    public String trackerName;
    public String trackerToken;
}
