/*
 * Decides where the app starts and does the one-time setup of a mode. onCreate fills the Global
 * fields that other screens use and, when a mode is saved and Firebase has a user, goes straight
 * to it through openMode. Otherwise it shows the welcome fragment, whose right button stores the
 * chosen type and starts Google sign-in. The Google result is exchanged for a Firebase sign-in,
 * and then registerAndOpen saves the type, creates the user's database entries that are missing,
 * and opens the mode. Each step runs only when the one before it succeeds, and a failure is only
 * logged, so the user stays on the welcome.
 */
package com.alderex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alderex.android.util.AppRTCUtils;
import com.alderex.android.util.SystemUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The start. The first time, the welcome lets the user choose what this phone is (camera or
 * viewer), then Google and Firebase sign-in follow and the choice is saved as "appdata" "type".
 * Later starts go straight to the saved mode: Camera (type 2) or CameraList (type 1).
 */
public class ActivitySplash extends AppCompatActivity implements FragmentAlderexWelcome1.AlderexWelcomeEvents {
    private static final String TAG = "ActivitySplash";
    private static final int REQUEST_CODE_SIGN_IN = 100;

    /**
     * The type picked on the welcome (2 camera, 1 viewer), held in this field across the sign-in
     * round trip and read again in registerAndOpen.
     */
    private int chosenType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These Globals are set before any branch, because openMode, registerAndOpen and the
        // screens they open read sharedPref and imei.
        Global.sharedPref = getApplicationContext().getSharedPreferences("appdata", Context.MODE_PRIVATE);
        Global.appContext = getApplicationContext();
        Global.imei = AppRTCUtils.getDeviceID(getApplicationContext());
        // 0 means no mode has been saved yet.
        int type = Global.sharedPref.getInt("type", 0);
        // Both a saved mode and a signed-in Firebase user are needed: a saved type without a user
        // shows the welcome again, and openMode reads the current user.
        if (type != 0 && FirebaseAuth.getInstance().getCurrentUser() != null) {
            openMode(type);
            return;
        }
        setContentView(R.layout.activity_splash);
        // On recreation the fragment manager restores the welcome fragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, FragmentAlderexWelcome1.newInstance(this, R.layout.fragment_alderex_welcome1))
                    .commit();
        }
    }

    @Override
    public void onLeftButtonClicked() {
        finish();
    }

    /** mode 1 is camera and 2 is viewer; nothing happens until one is picked. */
    @Override
    public void onRightButtonClicked(int mode) {
        // 0 means no mode picked yet, so the button does nothing.
        if (mode == 0) return;
        // Welcome mode and stored type are swapped: mode 1 (camera) becomes type 2, which openMode
        // opens as Camera, and mode 2 (viewer) becomes type 1, which opens CameraList.
        chosenType = mode == 1 ? 2 : 1;
        // The Drive scope is asked for now so later Drive calls can use the last signed-in
        // account. requestIdToken makes the sign-in result carry an ID token, which the Firebase
        // step below needs.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .requestIdToken(Global.GoogleSignInIdToken).requestEmail().requestProfile().build();
        startActivityForResult(GoogleSignIn.getClient(this, signInOptions).getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in or another request code leaves the user on the welcome with nothing
        // saved.
        if (requestCode != REQUEST_CODE_SIGN_IN || resultCode != RESULT_OK) return;
        GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (!task.isSuccessful()) {
                    Log.e(TAG, "Google sign-in failed", task.getException());
                    return;
                }
                // Exchanges the Google ID token for a Firebase credential; the access-token
                // argument is not needed for this, so it is null.
                FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(task.getResult().getIdToken(), null))
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> signIn) {
                                // registerAndOpen runs only after Firebase sign-in succeeds,
                                // because it reads the current Firebase user's uid.
                                if (signIn.isSuccessful()) registerAndOpen();
                                else Log.e(TAG, "Firebase sign-in failed", signIn.getException());
                            }
                        });
            }
        });
    }

    /**
     * Saves the mode and prepares the user's data: the notice string the camera reads, and for a
     * camera its settings with their starting values, unless it has them already.
     */
    private void registerAndOpen() {
        // commit writes synchronously, so the type is on disk before the next screen opens and
        // later starts skip the welcome. It is saved before the database read, so it stays saved
        // even if that read is cancelled.
        Global.sharedPref.edit().putInt("type", chosenType).commit();
        final DatabaseReference user = FirebaseDatabase.getInstance().getReference("Users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // One read of the user's node shows which entries exist, so only missing ones are created
        // below.
        user.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The notice entry is set to "{}" only when absent, so an existing one is not
                // reset by a new sign-in.
                if (!snapshot.child(Global.infoKeyDeviceNeedUpdate).exists())
                    user.child(Global.infoKeyDeviceNeedUpdate).setValue("{}");
                // Only a camera gets a device entry, keyed by this phone's imei and written only
                // when none exists, so signing in again on the same phone keeps its current
                // settings.
                if (chosenType == 2 && !snapshot.child("devices").child(Global.imei).exists()) {
                    Map<String, Object> device = new HashMap<>();
                    device.put(Global.infoKeyDeviceName, AppRTCUtils.getDeviceName());
                    device.put(Global.infoKeyDeviceModel, SystemUtils.getDeviceModel());
                    device.put(Global.infoKeyDeviceNotification, "true");
                    device.put(Global.infoKeyDeviceHDQuality, "false");
                    device.put(Global.infoKeyDeviceMotion, "1");
                    device.put(Global.infoKeyDeviceSound, "0");
                    device.put(Global.infoKeyDeviceAlarm, "0");
                    device.put(Global.infoKeyDeviceAutoAlarm, "0");
                    device.put(Global.infoKeyDeviceRecord, "false");
                    device.put(Global.infoKeyDeviceStoragePlace, "0");
                    device.put(Global.valueKeyMotionSize, "");
                    device.put(Global.valueKeyMotionPos, "");
                    device.put(Global.valueKeyMotionType, "in");
                    // Unlike the string values above, secure home is stored as the number 1, and
                    // CameraList writes it back as 1 or 0.
                    device.put(Global.infoKeyDeviceSecureHome, 1);
                    user.child("devices").child(Global.imei).setValue(device);
                }
                // The mode opens only after the read answers; if it is cancelled the user stays
                // here with the type already saved.
                openMode(chosenType);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, error.getMessage());
            }
        });
    }

    /**
     * Precondition: a Firebase user is signed in, which both callers make sure of. It copies the
     * user's details into Global for the next screen, then opens it.
     */
    private void openMode(int type) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Global.type = type;
        Global.userid = user.getUid();
        Global.email = user.getEmail();
        Global.name = user.getDisplayName();
        // getPhotoUrl can be null for accounts without a photo, so photo_url is null then.
        Global.photo_url = user.getPhotoUrl() == null ? null : user.getPhotoUrl().toString();
        startActivity(new Intent(this, type == 2 ? Camera.class : CameraList.class));
        // Finishing removes the splash, so going back from the mode screen does not return here.
        finish();
    }
}
