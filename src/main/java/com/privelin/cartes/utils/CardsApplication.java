package com.privelin.cartes.utils;

import android.app.Application;

import com.comscore.analytics.comScore;
import com.flurry.android.FlurryAgent;
import com.privelin.cartes.R;

public class CardsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        //comScore INIT
        comScore.setAppContext(this.getApplicationContext());
        // The customer id and secret are read from string resources, so they can change without
        // touching this code.
        comScore.setCustomerC2(CardsApplication.this.getString(R.string.comscore_customerC2));
        comScore.setPublisherSecret(CardsApplication.this.getString(R.string.comscore_publisherSecret));
        // The interval is given in seconds: 5 * 60 = 300, i.e. every five minutes.
        comScore.enableAutoUpdate(5 * 60, true);
        // END comScore INIT

        //Flurry INIT
        FlurryAgent.setLogEnabled(false); // to remove debug log
        FlurryAgent.setCaptureUncaughtExceptions(true); // reports uncaught exceptions to Flurry
        // Logging and crash capture are configured first, so init starts with these settings.
        FlurryAgent.init(this, getString(R.string.flurry_key));
        // END Flurry INIT
    }
}
