/*
 * Fixed plugin identifiers: mod id, display name, the version range checked at startup, and a
 * permission node string.
 */
package com.branovo.veilcollector;

public final class VeilCollectorConstants {
    public static final String MOD_ID = "veilcollector";
    public static final String DISPLAY_NAME = "VeilCollector";
    public static final String MINIMUM_VERSION = "1.21.11";
    public static final String MAXIMUM_TESTED_VERSION = "26.3";
    public static final String USE_PERMISSION = "veilcollector.use";
    private VeilCollectorConstants() {
    }
}
