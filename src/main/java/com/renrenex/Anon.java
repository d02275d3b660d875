/*
 * Stores the application context in a static field during onCreate, so helpers that hold no
 * Context, such as ExtraClass, can fetch it later.
 */
package com.renrenex;

import android.app.Application;
import android.content.Context;

public class Anon extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getStaticAppContext() {
        return appContext;
    }
}
