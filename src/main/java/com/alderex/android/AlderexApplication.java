package com.alderex.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.alderex.android.util.SystemUtils;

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
        // The channel every notification of the app is posted on, before the camera posts its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "com.alderex.android.notifications", "Channel alderex alarm notifications", NotificationManager.IMPORTANCE_DEFAULT));
        // What the saved mode and device need before any screen runs, as when a push starts the process.
        SystemUtils.LoadCurrentDeviceData(this);
    }
}
