// Stand-in for the comScore SDK's instrumented Activity: a plain Activity.
package com.comscore.instrumentation;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
