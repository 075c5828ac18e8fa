package com.alderex.android;

import android.app.Activity;
import android.app.Application;

/**
 * The application. Screens set currentActivity when they come to the front, so push messages can
 * show their dialogs over it.
 */
public class AlderexApplication extends Application {

    public static Activity currentActivity;

    private static AlderexApplication instance;

    public static AlderexApplication getIntance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
