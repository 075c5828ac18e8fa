/*
 * Handles an uncaught exception by reporting it to Crashlytics, scheduling ActivitySplash to open
 * about ten seconds later through AlarmManager, then finishing the given activity and ending the
 * process with status 2. The alarm is held by the system, so the relaunch can still happen after
 * this process is gone; the intent and alarm use the application instance's contexts, not the
 * activity.
 */
package com.alderex.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;

public class AlderexExceptionHandler implements Thread.UncaughtExceptionHandler
{

    Activity activity;

    public AlderexExceptionHandler(Activity a)
    {
        activity = a;
    }

    private Thread.UncaughtExceptionHandler defaultUEH;

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        try
        {
            System.gc();

            e.printStackTrace();
            // Report the exception to Crashlytics.
            Crashlytics.logException(e);

            // Restart app
            final Intent intent = new Intent(AlderexApplication.getIntance().getApplicationContext(),ActivitySplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(AlderexApplication.getIntance().getBaseContext(), 0, intent, 0);
            Calendar c = Calendar.getInstance();
            // The alarm time is now plus 10000 ms, ten seconds ahead.
            c.setTimeInMillis(c.getTimeInMillis() + 10000);
            AlarmManager am = (AlarmManager)AlderexApplication.getIntance().getBaseContext().getSystemService(Context.ALARM_SERVICE);

            // From API 23 setExactAndAllowWhileIdle lets the alarm fire even while the device
            // idles in Doze; older versions only have setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);

            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);

            }

            activity.finish();
            System.exit(2);
        }
        catch (Exception e1)
        {
            // If scheduling fails, the error is printed and the process still ends, with no
            // relaunch.
            e1.printStackTrace();
            System.exit(2);
        }

    }


}
