/*
 * Starts Crashlytics crash reporting once, when the application process is created.
 */
package com.solvadex.zmartremote.pro.app;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

public class ZRApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics.start(this);
    }
}
