// Stand-in for the comScore analytics SDK, which can't be had here: it keeps the settings it is
// given and sends nothing.
package com.comscore.analytics;

import android.content.Context;

public class comScore {

    private static Context appContext;
    private static String customerC2;
    private static String publisherSecret;
    private static int autoUpdateInterval;
    private static boolean uxActive;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setCustomerC2(String c2) {
        customerC2 = c2;
    }

    public static void setPublisherSecret(String secret) {
        publisherSecret = secret;
    }

    public static void enableAutoUpdate(int intervalSeconds, boolean foregroundOnly) {
        autoUpdateInterval = intervalSeconds;
    }

    public static void onUxActive() {
        uxActive = true;
    }

    public static void onUxInactive() {
        uxActive = false;
    }
}
