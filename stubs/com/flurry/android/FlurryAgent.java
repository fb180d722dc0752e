// Stand-in for the Flurry analytics SDK, which can't be had here: it keeps its settings and counts
// open sessions, and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private static boolean logEnabled;
    private static boolean captureUncaughtExceptions;
    private static String apiKey;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void onStartSession(Context context) {
        openSessions++;
    }

    public static void onEndSession(Context context) {
        openSessions--;
    }
}
