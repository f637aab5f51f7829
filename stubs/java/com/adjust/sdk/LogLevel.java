/*
 * Stand-in for the Adjust SDK (com.adjust.sdk; the real one is not served here): the log level.
 */
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Only VERBOSE exists here. The real enum also has DEBUG, INFO, WARN, ERROR, ASSERT and
     * SUPPRESS.
     */
    VERBOSE
}
