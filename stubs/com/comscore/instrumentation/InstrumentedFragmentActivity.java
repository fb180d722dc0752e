// Stand-in for the comScore SDK's instrumented FragmentActivity: a plain support FragmentActivity.
package com.comscore.instrumentation;

import android.support.v4.app.FragmentActivity;

public class InstrumentedFragmentActivity extends FragmentActivity {
}
