// Stand-in for the comScore analytics SDK, which can't be had here: it takes the settings and
// events it is given and sends nothing.
package com.comscore.analytics;

import android.content.Context;

public class comScore {

    public static void setAppContext(Context context) {
    }

    public static void setCustomerC2(String c2) {
    }

    public static void setPublisherSecret(String secret) {
    }

    public static void enableAutoUpdate(int intervalSeconds, boolean foregroundOnly) {
    }

    public static void onUxActive() {
    }

    public static void onUxInactive() {
    }
}
