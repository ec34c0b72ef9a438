/*
 * Application subclass whose onCreate only calls through to the framework.
 */
package com.brivanix.kuaiya;

import android.app.Application;

public class DmApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
