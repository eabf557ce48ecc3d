/*
 * Runs once per process before any screen, service or receiver starts. It stores the application
 * context in a static and then loads the stored settings, so appContext is already set while
 * AppSettings.load runs.
 */
package com.welravel.blacktievoipapp;

import android.app.Application;
import android.content.Context;

import settings.AppSettings;

/**
 * The application object. appContext gives code without an Activity (AppLog, the contacts
 * helpers, DirectShareService) the application context.
 */
public class MyApplication extends Application
{
    public static Context appContext = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = getApplicationContext();
        AppSettings.load();
    }
}
