// Stand-in for the Facebook SDK's FacebookSdk: only the settings ColourDesign calls; they change nothing.
package com.facebook;

public final class FacebookSdk {
    private static boolean initialized;

    public static void setAutoInitEnabled(boolean flag) {
    }

    public static void setAutoLogAppEventsEnabled(boolean flag) {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
    }

    public static void fullyInitialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
