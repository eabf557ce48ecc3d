package com.welravel.blacktievoipapp;

import android.app.Activity;

/**
 * Common base of the app's plain screens (NativeCall). It adds nothing to Activity; the screens
 * call through to Activity's lifecycle methods from it.
 */
public class MyBaseActivity extends Activity
{
}
