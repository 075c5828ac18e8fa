package com.alderex.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import replacements.Servers;

/**
 * What every app test starts from: the replacement servers running, an empty database, nobody
 * signed in, and the app's process-wide state (Global) as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AlderexTestBase {

    /**
     * The app ends its process to restart (the crash handler, Back on the camera): in a test run that
     * would end every test, so those exits are refused and their status kept, JVM-wide, in the
     * system property alderex.exit. Other exits go through.
     */
    static {
        if (!(System.getSecurityManager() instanceof AppExitGuard)) System.setSecurityManager(new AppExitGuard());
    }

    private static final class AppExitGuard extends SecurityManager {
        @Override
        public void checkExit(int status) {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().startsWith("com.alderex.android.") && !frame.getClassName().contains("Test")) {
                    System.setProperty("alderex.exit", String.valueOf(status));
                    throw new SecurityException("exit " + status);
                }
            }
        }

        @Override
        public void checkPermission(java.security.Permission perm) {
        }
    }

    /** The status of the last exit the app asked for, or -1. */
    static int exitStatus() {
        return Integer.parseInt(System.getProperty("alderex.exit", "-1"));
    }

    @Before
    public void freshPhone() throws Exception {
        System.clearProperty("alderex.exit");
        Thread.setDefaultUncaughtExceptionHandler(null);
        Servers.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.pref_room_server_url_default)).getHost());
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        FirebaseInstanceId.useInstall("this-phone");
        newProcess();
    }

    /** Android starts the app's process anew: Global as a new process has it, then the application's start. */
    static void newProcess() throws Exception {
        for (Field f : Global.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getType().isArray()) continue;
            Class<?> t = f.getType();
            f.set(null, t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : null);
        }
        AlderexApplication.currentActivity = null;
        RuntimeEnvironment.getApplication().onCreate();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the app, picks a mode on the welcome ("camera" or "viewer") and answers the sign-in
     * screen with that account, as a person would. Returns what the start opened next.
     */
    protected Intent startAndSignIn(String mode, String email) {
        return startAndSignIn(mode, email, "https://photos.example/" + email);
    }

    /** The same with an account whose profile photo is that address, or which has none (null). */
    protected Intent startAndSignIn(String mode, String email, String photo) {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        splash.findViewById(mode.equals("camera") ? R.id.ln_camera_row : R.id.ln_viewer_row).performClick();
        splash.findViewById(R.id.btn_right).performClick();
        Intent signIn = shadowOf(splash).getNextStartedActivityForResult().intent;
        GoogleSignIn.chooseAccount(email, email.substring(0, email.indexOf('@')), photo);
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the start opened no screen", next);
        return next;
    }
}
