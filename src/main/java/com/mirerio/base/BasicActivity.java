package com.mirerio.base;

import android.app.Activity;

/**
 * Base of the module's screens.
 */
public class BasicActivity extends Activity {
}
