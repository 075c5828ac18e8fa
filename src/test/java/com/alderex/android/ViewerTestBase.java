/*
 * Base for tests on the owner's viewer phone. openList() signs in as a viewer with the given
 * e-mail, writes Hall's settings under that user's devices/hall and opens the camera list, which
 * openFromSheet() then works on. someoneElseUsesAlderex() creates a second account by signing in
 * and out, leaving its push token in the database. openFromSheet() goes from a list row's more
 * button through the "options" sheet to the screen a row starts, and returns that screen's
 * controller after setup.
 */
package com.alderex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The owner's viewer phone, with the owner's camera "Hall" in its list. */
public abstract class ViewerTestBase extends AlderexTestBase {

    /**
     * Set by openList(); openFromSheet() reads it, so openList() must come first.
     */
    protected CameraList list;

    static DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference("Users");
    }

    /** Hall's settings as a new camera registers them. */
    static Map<String, Object> hall() {
        Map<String, Object> device = new HashMap<>();
        // All values are strings, including the numeric ones, except pref_secure_home, which is
        // stored as the integer 1.
        String[][] values = {{"name", "Hall"}, {"token", "hall-token"}, {"pref_notification", "false"}, {"pref_hd_quality", "false"},
                {"pref_motion_detection", "1"}, {"pref_sound_detection", "0"}, {"pref_siren_alarm", "0"}, {"pref_auto_siren_alarm", "0"},
                {"pref_auto_record", "false"}, {"motionsize", ""}, {"motionpos", ""}, {"motiontype", "in"}};
        for (String[] v : values) device.put(v[0], v[1]);
        device.put("pref_secure_home", 1);
        return device;
    }

    /** Someone who uses Alderex on their own phone: signed in once, with that phone's push token. */
    static String someoneElseUsesAlderex(String email, String name, String pushToken) {
        GoogleSignIn.chooseAccount(email, name, null);
        GoogleSignInClient client = GoogleSignIn.getClient(RuntimeEnvironment.getApplication(),
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("id").build());
        // The sign-in intent is requested before the result is read, as in the sign-in flow on a
        // phone, so the chosen account comes back with its ID token.
        client.getSignInIntent();
        String idToken = GoogleSignIn.getSignedInAccountFromIntent(new Intent()).getResult().getIdToken();
        String uid = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).getResult().getUser().getUid();
        // Written while signed in as the new user, under that user's uid.
        users().child(uid).child("token").setValue(pushToken);
        // Signing out of both Firebase and Google leaves no session behind for the sign-in that
        // follows.
        FirebaseAuth.getInstance().signOut();
        client.signOut();
        return uid;
    }

    protected void openList(String email) {
        Intent next = startAndSignIn("viewer", email);
        // Hall is written before the list is built, so the list's first load includes it.
        users().child(Global.userid).child("devices").child("hall").setValue(hall());
        list = Robolectric.buildActivity(CameraList.class, next).setup().get();
        // Lets the list finish the work it posted before a test reads its rows.
        ShadowLooper.idleMainLooper();
    }

    /** Opens Hall's options sheet and taps one of its rows; returns the screen it opened. */
    protected <T extends Activity> ActivityController<T> openFromSheet(int row, Class<T> screen) {
        return openFromSheet(0, row, screen);
    }

    /** The same from the options sheet of the camera at that place in the list. */
    protected <T extends Activity> ActivityController<T> openFromSheet(int camera, int row, Class<T> screen) {
        ListView cameras = list.findViewById(R.id.list_view);
        // A fresh row view from the adapter. Its more button opens the sheet tagged "options".
        View cameraRow = cameras.getAdapter().getView(camera, null, cameras);
        cameraRow.findViewById(R.id.btn_camera_more).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("options")).getDialog().findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        // The screen that the tapped row started. Setting it up and idling lets it load before it
        // is returned.
        Intent opened = shadowOf(list).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, opened).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
