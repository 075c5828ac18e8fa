/*
 * Builds the viewer's list from the Firebase node Users/<userid>. Its devices child holds the
 * user's own cameras, and its shared child points to cameras in other users' devices, each watched
 * by a listener of its own. The two sets are kept apart in ownDevices and sharedDevices.
 * mergeDevices joins them into Global.devices, saves them, and redraws the rows through
 * showCameras. Online state is not stored in the database: checkCamerasStatus pushes a checkstatus
 * command to each camera's token, and updateCameraStat marks a camera online when it answers. The
 * sheet callbacks act on Global.currentDeviceData, which showOptions sets before opening a sheet.
 */
package com.alderex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.alderex.android.util.AppRTCUtils;
import com.alderex.android.util.AsyncHttpURLConnection;
import com.alderex.android.util.SystemUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The viewer's home: the user's cameras and the cameras shared with them, each with its online
 * state. The cameras are kept in Global.devices (by id) and their shares in Global.shares, and
 * both are cached in "appdata" ("data", "share"). Tapping a camera opens its live view; its more
 * button opens the options sheet, or for a shared camera the rename and delete sheet.
 */
public class CameraList extends AppCompatActivity implements CameraListBottomSheetFragment.CameraListBottomSheetEvents,
        CameraListShareBottomSheetFragment.CameraListShareBottomSheetEvents {
    private static final String TAG = "CameraList";

    /**
     * Holds the same JSONObject instances as Global.devices, so marking a row online or editing
     * Global.currentDeviceData changes the merged data too.
     */
    private final List<JSONObject> cameras = new ArrayList<>();
    /**
     * Parallel to sharedRefs: the listener at index i is registered on the reference at index i,
     * and both lists are cleared together.
     */
    private final List<ValueEventListener> sharedListeners = new ArrayList<>();
    private final List<DatabaseReference> sharedRefs = new ArrayList<>();
    private DatabaseReference userRef;
    private ValueEventListener devicesListener, sharedListener, folderListener;
    private ArrayAdapter<JSONObject> adapter;
    private TextView txtEmpty;
    private Typeface appFont;
    /**
     * The latest result of each database listener, keyed by device id; mergeDevices rebuilds
     * Global.devices from both.
     */
    private JSONObject ownDevices = new JSONObject();
    private JSONObject sharedDevices = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        appFont = ResourcesCompat.getFont(this, R.font.asap_regular);
        Global.cameraList = this;
        // 1 is the viewer type, as openMode in the splash uses it.
        Global.type = 1;
        Global.devices = new JSONObject();
        Global.shares = new JSONObject();
        try {
            // The cached lists let rows appear at once, before the database answers.
            Global.devices = new JSONObject(Global.sharedPref.getString("data", "{}"));
            Global.shares = new JSONObject(Global.sharedPref.getString("share", "{}"));
            // Whether a camera is on is only known once it answers this time.
            for (Iterator<String> keys = Global.devices.keys(); keys.hasNext(); )
                Global.devices.getJSONObject(keys.next()).remove("online");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // "root" is Drive's alias for My Drive, used until the database gives a folder.
        Global.ggDriveFolderID = Global.sharedPref.getString(Global.infoKeyDeviceGGDriveFolderID, "root");
        txtEmpty = findViewById(R.id.txt_empty);
        ListView listView = findViewById(R.id.list_view);
        adapter = new ArrayAdapter<JSONObject>(this, R.layout.layout_camera_list_item, cameras) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Reuses the recycled row when the list passes one, and inflates a new one only
                // otherwise.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.layout_camera_list_item, parent, false);
                final JSONObject camera = getItem(position);
                TextView name = row.findViewById(R.id.txt_camera_name);
                TextView status = row.findViewById(R.id.txt_camera_status);
                name.setTypeface(appFont);
                name.setText(camera.optString("name"));
                String state = getString(camera.optBoolean("online") ? R.string.camera_online : R.string.camera_offline);
                // A shared camera's status gets the shared label in front, joined by " · ".
                if (camera.optBoolean("shared")) state = getString(R.string.camera_shared) + " · " + state;
                status.setText(state);
                ImageButton more = row.findViewById(R.id.btn_camera_more);
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOptions(camera);
                    }
                });
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's own object becomes the current device, so the live view reads the same
                // JSON the list shows.
                Global.currentDeviceData = cameras.get(position);
                startActivity(new Intent(CameraList.this, CameraViewPeerService.class));
            }
        });
        // Draws the cached cameras before any listener has answered.
        showCameras();

        userRef = FirebaseDatabase.getInstance().getReference("Users").child(Global.userid);
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // The cameras send their status and alerts to this viewer's push token.
                Global.token = instanceIdResult.getToken();
                // The token is stored on the user's node and then the cameras are asked; until
                // this runs checkCamerasStatus returns at once, since Global.token is still null.
                userRef.child(Global.infoKeyDeviceToken).setValue(Global.token);
                checkCamerasStatus();
            }
        });
        // addValueEventListener calls back with the current data and again on each change, and
        // returns the listener kept for removal in onDestroy.
        devicesListener = userRef.child("devices").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                loadOwnDevices(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, error.getMessage());
            }
        });
        sharedListener = userRef.child("shared").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                loadSharedDevices(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, error.getMessage());
            }
        });
        folderListener = userRef.child(Global.infoKeyDeviceGGDriveFolderID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // With no folder stored, uploads fall back to My Drive.
                Global.ggDriveFolderID = snapshot.exists() ? snapshot.getValue(String.class) : "root";
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets push messages show their dialogs over this screen.
        AlderexApplication.currentActivity = this;
        // Cameras are asked again each time the screen returns to the front, since online marks
        // are not refreshed otherwise.
        checkCamerasStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal needs the same reference path and listener object that were registered.
        userRef.child("devices").removeEventListener(devicesListener);
        userRef.child("shared").removeEventListener(sharedListener);
        userRef.child(Global.infoKeyDeviceGGDriveFolderID).removeEventListener(folderListener);
        for (int i = 0; i < sharedRefs.size(); i++) sharedRefs.get(i).removeEventListener(sharedListeners.get(i));
        // Cleared only if it still points here, so a newer list screen that has registered itself
        // is not cleared.
        if (Global.cameraList == this) Global.cameraList = null;
    }

    /** A device node as the device JSON the screens read: its plain values, its id and whether it is shared. */
    private static JSONObject toDevice(DataSnapshot device, boolean shared) throws JSONException {
        // Only leaf values are copied and nested maps such as shares are skipped; id and shared
        // are put last, so they win over fields of those names. Example: {name:"Cam",
        // shares:{...}} under key k becomes {name:"Cam", id:k, shared:false}.
        JSONObject json = new JSONObject();
        for (DataSnapshot field : device.getChildren()) {
            Object value = field.getValue();
            if (!(value instanceof Map)) json.put(field.getKey(), value);
        }
        json.put("id", device.getKey());
        json.put("shared", shared);
        return json;
    }

    private void loadOwnDevices(DataSnapshot devices) {
        try {
            // Built fresh on each change so removed devices drop out.
            JSONObject own = new JSONObject();
            // Global.shares is rebuilt only from the user's own devices. Each share entry also
            // gets its own key under infoKeyShareDevicePath.
            Global.shares = new JSONObject();
            for (DataSnapshot device : devices.getChildren()) {
                JSONObject json = toDevice(device, false);
                // Called before the new object replaces the old one in Global.devices, while the
                // old state can still be read.
                keepState(json);
                own.put(device.getKey(), json);
                JSONObject users = new JSONObject();
                for (DataSnapshot share : device.child("shares").getChildren()) {
                    JSONObject user = new JSONObject();
                    for (DataSnapshot field : share.getChildren()) user.put(field.getKey(), field.getValue());
                    user.put(Global.infoKeyShareDevicePath, share.getKey());
                    users.put(share.getKey(), user);
                }
                // A device without shares gets no entry, so onChangeSharingSetting finds null for
                // it and stops after the master switch.
                if (users.length() > 0) Global.shares.put(device.getKey(), users);
            }
            ownDevices = own;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Merge first so the rows and Global.devices are current before asking the cameras and
        // counting photos.
        mergeDevices();
        checkCamerasStatus();
        countUnseenPhotos();
    }

    /** Users/<me>/shared/<owner>/<device>: each camera is read from its owner's devices, and marked seen by this user. */
    private void loadSharedDevices(DataSnapshot shared) {
        // Detaches the listeners of the previous snapshot; without this every change to shared
        // would add a second listener on each camera.
        for (int i = 0; i < sharedRefs.size(); i++) sharedRefs.get(i).removeEventListener(sharedListeners.get(i));
        sharedRefs.clear();
        sharedListeners.clear();
        // Starts empty; entries return as each new listener gets its first answer.
        sharedDevices = new JSONObject();
        DatabaseReference users = FirebaseDatabase.getInstance().getReference("Users");
        for (DataSnapshot owner : shared.getChildren()) {
            for (final DataSnapshot mine : owner.getChildren()) {
                final String ownerId = owner.getKey();
                final String deviceId = mine.getKey();
                Object confirm = mine.child(Global.infoKeyCameraPermissionConfirm).getValue();
                // Firebase returns whole numbers as Long, so 2 is compared as a Long. The write
                // runs only when the value differs, so the change event it causes finds 2 and does
                // not write again.
                if (!Long.valueOf(2).equals(confirm))
                    userRef.child("shared").child(ownerId).child(deviceId).child(Global.infoKeyCameraPermissionConfirm).setValue(2);
                DatabaseReference ref = users.child(ownerId).child("devices").child(deviceId);
                ValueEventListener listener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot device) {
                        try {
                            // A camera whose owner deleted it is dropped from the shared set.
                            if (!device.exists()) {
                                sharedDevices.remove(deviceId);
                            } else {
                                JSONObject json = toDevice(device, true);
                                json.put(Global.infoKeyCameraPermissionOwner, ownerId);
                                // The name this user gave the shared camera, written by
                                // onRenameCamera, overrides the owner's name.
                                if (mine.child(Global.infoKeyDeviceName).exists())
                                    json.put(Global.infoKeyDeviceName, mine.child(Global.infoKeyDeviceName).getValue());
                                keepState(json);
                                sharedDevices.put(deviceId, json);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mergeDevices();
                        checkCamerasStatus();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                };
                sharedRefs.add(ref);
                // addValueEventListener returns the listener it was given, so index i of both
                // lists stays paired.
                sharedListeners.add(ref.addValueEventListener(listener));
            }
        }
        // Merging at once drops cameras that are no longer shared, even before any new listener
        // answers.
        mergeDevices();
    }

    /** A reload keeps what this screen learnt about a camera: its online state and unseen photos. */
    private void keepState(JSONObject json) throws JSONException {
        // The old object comes from the last merge. Only the online mark and the unseen count
        // carry over, and a camera new to the list starts without either.
        JSONObject old = Global.devices.optJSONObject(json.getString("id"));
        if (old == null) return;
        for (String key : new String[] {"online", "has_unseen_photo"})
            if (old.has(key)) json.put(key, old.get(key));
    }

    /** Global.devices becomes the user's cameras and those shared with them, as the database has them now. */
    private void mergeDevices() {
        try {
            JSONObject all = new JSONObject();
            // Own devices are added first and shared ones after, so if one id were in both, the
            // shared entry would win.
            for (JSONObject group : new JSONObject[] {ownDevices, sharedDevices}) {
                for (Iterator<String> keys = group.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    all.put(key, group.get(key));
                }
            }
            Global.devices = all;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after each merge, so the saved copy tracks the merged list.
        SystemUtils.SaveLocalData();
        showCameras();
    }

    private void showCameras() {
        cameras.clear();
        for (Iterator<String> keys = Global.devices.keys(); keys.hasNext(); ) {
            JSONObject camera = Global.devices.optJSONObject(keys.next());
            if (camera != null) cameras.add(camera);
        }
        // Own cameras come before shared ones (false sorts before true), then each group sorts by
        // name ignoring case. Example: own "beta", shared "Alpha", own "alpha" sort as alpha,
        // beta, Alpha.
        Collections.sort(cameras, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int shared = Boolean.compare(a.optBoolean("shared"), b.optBoolean("shared"));
                return shared != 0 ? shared : a.optString("name").compareToIgnoreCase(b.optString("name"));
            }
        });
        // cameras is the list the adapter was built on, so notifying is enough to redraw.
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(cameras.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Asks every camera for its status; each one that is on answers with a "status" push. */
    private void checkCamerasStatus() {
        // Without this viewer's own token a camera would have no address to answer to.
        if (Global.token == null) return;
        for (JSONObject camera : cameras) {
            // optString with a null fallback returns null when the key is missing, so cameras with
            // no stored token are skipped.
            String token = camera.optString(Global.infoKeyDeviceToken, null);
            if (token == null) continue;
            try {
                // The message carries this viewer's token as the address for the camera's reply.
                JSONObject message = new JSONObject().put("cmd", "checkstatus").put("token", Global.token);
                AppRTCUtils.SendCommandMessage(token, message, new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        Log.e(TAG, errorMessage);
                    }

                    @Override
                    public void onHttpComplete(String response) {
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Called from FCMMessagingService when a camera answers: the camera with that push token is on. */
    public void updateCameraStat(final String cameraToken) {
        // Called from the messaging service off the UI thread, while cameras and the adapter
        // belong to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (JSONObject camera : cameras) {
                    // Every camera holding that token is marked, and an unknown token changes
                    // nothing.
                    if (cameraToken != null && cameraToken.equals(camera.optString(Global.infoKeyDeviceToken))) {
                        try {
                            // The same object sits in Global.devices, so keepState carries the
                            // mark into the next merge.
                            camera.put("online", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** has_unseen_photo: how many of a camera's Drive photos and clips have not been seen yet. */
    private void countUnseenPhotos() {
        // Without a signed-in Google account no counts are made, and the counts already held stay
        // as they are.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) return;
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        final Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setApplicationName("Alderex").build();
        final List<String> ids = new ArrayList<>();
        // The ids are copied on the UI thread before the thread starts, so the thread never
        // iterates ownDevices. Only the user's own cameras are counted.
        for (Iterator<String> keys = ownDevices.keys(); keys.hasNext(); ) ids.add(keys.next());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final String id : ids) {
                    try {
                        // Counts files whose appProperties have device equal to this id and seen
                        // equal to false, not in the trash. Only ids are fetched, and the count is
                        // the size of the returned list.
                        final int unseen = drive.files().list().setSpaces("drive")
                                .setQ("appProperties has { key='device' and value='" + id + "' } and appProperties has { key='seen' and value='false' } and trashed=false")
                                .setFields("files(id)").execute().getFiles().size();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Looked up again on the UI thread, because ownDevices may have
                                // been replaced meanwhile; the count is skipped if the camera is
                                // gone.
                                JSONObject camera = ownDevices.optJSONObject(id);
                                try {
                                    if (camera != null) camera.put("has_unseen_photo", unseen);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (IOException e) {
                        // A failure for one camera is logged, and the loop goes on with the next.
                        Log.e(TAG, "Drive count failed", e);
                    }
                }
            }
        }).start();
    }

    private void showOptions(JSONObject camera) {
        // Set before the sheet opens, because each sheet callback below acts on
        // Global.currentDeviceData.
        Global.currentDeviceData = camera;
        if (camera.optBoolean("shared")) {
            CameraListShareBottomSheetFragment sheet = new CameraListShareBottomSheetFragment();
            sheet.events = this;
            sheet.show(getSupportFragmentManager(), "share");
        } else {
            CameraListBottomSheetFragment sheet = new CameraListBottomSheetFragment();
            sheet.events = this;
            sheet.show(getSupportFragmentManager(), "options");
        }
    }

    /**
     * Points into the user's own devices, so only the own-camera callbacks use it.
     */
    private DatabaseReference currentDeviceRef() throws JSONException {
        return userRef.child("devices").child(Global.currentDeviceData.getString("id"));
    }

    /** The switch turns back when the write fails. */
    private void writeSwitch(DatabaseReference ref, final Object value, final CompoundButton.OnCheckedChangeListener listener,
                             final Switch control, final boolean isChecked) {
        // On failure the switch is turned back with its listener detached, so the revert does not
        // call the change handler and write again.
        ref.setValue(value).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) return;
                control.setOnCheckedChangeListener(null);
                control.setChecked(!isChecked);
                control.setOnCheckedChangeListener(listener);
            }
        });
    }

    @Override
    public void onChangeSecureHomeSetting(CompoundButton.OnCheckedChangeListener object, Switch switchDetection, boolean isChecked) {
        try {
            // The local copy changes before the write, so the sheet shows the new state at once;
            // the value is stored as 1 or 0.
            Global.currentDeviceData.put(Global.infoKeyDeviceSecureHome, isChecked ? 1 : 0);
            writeSwitch(currentDeviceRef().child(Global.infoKeyDeviceSecureHome), isChecked ? 1 : 0, object, switchDetection, isChecked);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The master switch of the camera's shares, with the same codes as the sharing screen: 2 on, 1 paused, 0 off. */
    @Override
    public void onChangeSharingSetting(CompoundButton.OnCheckedChangeListener object, Switch switchSharing, boolean isChecked) {
        try {
            String deviceid = Global.currentDeviceData.getString("id");
            Global.currentDeviceData.put("pref_all_sharing", isChecked);
            writeSwitch(currentDeviceRef().child("pref_all_sharing"), isChecked, object, switchSharing, isChecked);
            JSONObject shares = Global.shares.optJSONObject(deviceid);
            if (shares == null) return;
            for (Iterator<String> keys = shares.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optInt gives 0 when a share has no enable value.
                int enable = shares.getJSONObject(key).optInt(Global.infoKeyCameraPermissionEnable);
                // Turning on makes paused (1) or enabled (2) shares 2 and leaves 0 as 0. Turning
                // off pauses enabled shares (2 to 1) and makes the rest 0, so a share paused this
                // way comes back when turned on again.
                int finalEnable = isChecked ? (enable == 1 || enable == 2 ? 2 : 0) : (enable == 2 ? 1 : 0);
                // Each share is written on its own, and failures here do not turn the switch back.
                currentDeviceRef().child("shares").child(key).child(Global.infoKeyCameraPermissionEnable).setValue(finalEnable);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The new name is this user's own name for the shared camera. */
    @Override
    public void onRenameCamera() {
        final EditText input = new EditText(this);
        input.setText(Global.currentDeviceData.optString(Global.infoKeyDeviceName));
        new AlertDialog.Builder(this, R.style.SharingDialogTheme)
                .setTitle(SystemUtils.typeface(appFont, getString(R.string.rename_camera)))
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, and an empty name writes nothing.
                        String name = input.getText().toString().trim();
                        // The name is written under the user's own shared entry, not the owner's
                        // device, and loadSharedDevices shows it over the owner's name.
                        if (!name.isEmpty()) sharedRef().child(Global.infoKeyDeviceName).setValue(name);
                    }
                }).create().show();
    }

    /** The shared camera leaves this user's list. */
    @Override
    public void onDeleteCamera() {
        // Removing the entry fires sharedListener, which rebuilds the shared set without this
        // camera and drops its listener.
        sharedRef().removeValue();
    }

    private DatabaseReference sharedRef() {
        // The owner id was stored on shared cameras by loadSharedDevices, so this path fits only a
        // shared camera.
        return userRef.child("shared").child(Global.currentDeviceData.optString(Global.infoKeyCameraPermissionOwner))
                .child(Global.currentDeviceData.optString("id"));
    }
}
