package com.fenvinor.android.sdk;

import android.app.Activity;

/** A plain host activity for the tests; they set AppDavis' state themselves. */
public class MainActivity extends Activity {
}
