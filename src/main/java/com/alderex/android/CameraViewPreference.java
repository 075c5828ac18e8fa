/*
 * Shows and edits the settings of the current camera device. Each accepted change is written to
 * that device's node in a Firebase Realtime Database and into the in-memory
 * Global.currentDeviceData JSON. The activity builds a purchase-request dialog and hosts
 * SettingsFragment, which seeds each preference from Global.currentDeviceData and sends every edit
 * through one shared change listener. That listener writes the new value remotely. On success it
 * updates the JSON and raises pref_need_update; on failure it restores the old value on screen and
 * shows an error dialog. onPause saves Global.devices to shared preferences when that flag is set,
 * and the options menu can delete the device outright.
 */
package com.alderex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.alderex.android.util.SystemUtils;
import com.alderex.android.views.PreferenceAutoStart;
import com.alderex.android.views.SwitchPreferenceCompatWithLock;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONException;

public class CameraViewPreference extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Loaded in onCreate and applied to the delete-confirmation title and message through
     * SystemUtils.typeface.
     */
    Typeface appFont;
    /**
     * Created in onCreate, given a back reference to this activity, and placed into
     * fragment_container.
     */
    SettingsFragment settingsFragment;
    /**
     * Premium banner container; onCreate gives it a touch listener that consumes every touch on
     * it.
     */
    RelativeLayout rlGetPremium;
    Button btnGetPremium;
    ImageButton btnLater;
    /**
     * Preference screen for one device. It reads and writes the shared Global.currentDeviceData,
     * so it must only be shown once that object is loaded, which the activity's onCreate checks
     * before adding it.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat{
        /**
         * True when the stored device model matches one of the vendor/model pairs built in
         * onCreate. It unlocks HD quality without a purchase, both through the HD switch's
         * ignoreLock flag and in the listener's pref_hd_quality branch.
         */
        boolean shouldIgnoreLock = false;
        /**
         * Kept as a field because the listener's AI detection branch removes this list from the
         * detectors category, or adds it back, after the screen was built.
         */
        ListPreference motionDetection;
        Typeface appFont;
        /**
         * Assigned by the activity before the fragment transaction is committed; the listener's
         * purchase-gated branches call showPurchaseDialog through it.
         */
        public CameraViewPreference parent = null;
        /**
         * Inflates the preference XML, then binds each preference to its stored value and to the
         * shared change listener. A JSONException while reading Global.currentDeviceData is caught
         * once at the end, so every preference after the failing key is left unbound.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            Context context = this.getActivity();
            // This font styles the message of each error dialog the listener shows.
            appFont = ResourcesCompat.getFont(context, R.font.asap_regular);
            // The theme is set on the activity context before super.onCreate and before the
            // preference XML is inflated, so the preference views built from it use that theme.
            context.setTheme(R.style.SettingTheme);
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_camera_setting);
            try {
                String model = "";
                // A missing key leaves model empty, which matches no pair, so shouldIgnoreLock
                // stays false.
                if (Global.currentDeviceData.has("pref_device_model")) {
                    model = Global.currentDeviceData.getString("pref_device_model");
                }
                // Each of the two vendor prefixes is joined to every entry of
                // Global.SpecDeviceList with a space, lowercased, and compared with the stored
                // model for exact equality. The labeled break leaves both loops at the first
                // match.
                loop:
                for (String vender : new String[]{"ARCHOS" , "WIKO"}) {
                    for (String modelSpecList : Global.SpecDeviceList) {
                        if ((vender + " " + modelSpecList).toLowerCase().equals(model)) {
                            shouldIgnoreLock = true;
                            break loop;
                        }
                    }
                }
                // About device name
                EditTextPreference namePreference = (EditTextPreference) getPreferenceScreen().findPreference("name");
                namePreference.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_mode_edit_black_24px));
                // Text and summary both show the stored name. The summary is also what the
                // listener reads as the rollback value when a rename fails.
                namePreference.setText(Global.currentDeviceData.getString(namePreference.getKey()));
                namePreference.setSummary(Global.currentDeviceData.getString(namePreference.getKey()));
                namePreference.setOnPreferenceChangeListener(onPreferenceChangeListener);

                // About notification
                SwitchPreferenceCompat notificationPreference = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("pref_notification");
                notificationPreference.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_notifications_active_black_24px));
                notificationPreference.setChecked(Global.currentDeviceData.getBoolean(notificationPreference.getKey()));
                notificationPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);

                // About HD quality
                SwitchPreferenceCompatWithLock hdQualityPreference = (SwitchPreferenceCompatWithLock) getPreferenceScreen().findPreference("pref_hd_quality");
                hdQualityPreference.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_hd_black_24px));
                hdQualityPreference.setChecked(Global.currentDeviceData.getBoolean(hdQualityPreference.getKey()));
                // Copies the model check onto the switch itself, alongside the listener's own
                // check on shouldIgnoreLock.
                hdQualityPreference.ignoreLock = shouldIgnoreLock;
                hdQualityPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);

                // About motion detection
                motionDetection = (ListPreference) getPreferenceScreen().findPreference("pref_motion_detection");
                motionDetection.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_filter_center_focus_black_24px));

                // About Ai detection
                SwitchPreferenceCompatWithLock aiDetection = (SwitchPreferenceCompatWithLock) getPreferenceScreen().findPreference("pref_ai_detection");
                aiDetection.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_baseline_accessibility_new_24px));

                motionDetection.setOnPreferenceChangeListener(onPreferenceChangeListener);
                aiDetection.setOnPreferenceChangeListener(onPreferenceChangeListener);

                // Values above 3 mean AI detection is on; the motion level is the value minus 4
                int motionValue = Global.currentDeviceData.getInt(motionDetection.getKey());
                if (motionValue > 3) {
                    motionDetection.setValueIndex(motionValue-4);
                    aiDetection.setChecked(true);
                    motionDetection.setEnabled(false);
                    PreferenceCategory mCategory = (PreferenceCategory) getPreferenceScreen().findPreference("pref_category_detectors");
                    // The list is removed from its category rather than only disabled, so while AI
                    // detection is on only the AI switch shows. The listener adds it back when AI
                    // is turned off.
                    mCategory.removePreference(motionDetection);
                } else {
                    motionDetection.setValueIndex(motionValue);
                    aiDetection.setChecked(false);
                    motionDetection.setEnabled(true);
                }

                // About sound detection
                ListPreference soundDetection = (ListPreference) getPreferenceScreen().findPreference("pref_sound_detection");
                soundDetection.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_hearing_black_24px));
                // The stored integer is used directly as a list index, so it has to fall within
                // the entries this list declares in the XML.
                soundDetection.setValueIndex(Global.currentDeviceData.getInt(soundDetection.getKey()));
                soundDetection.setOnPreferenceChangeListener(onPreferenceChangeListener);

                // About siren alarm
                ListPreference sirenAlarm = (ListPreference) getPreferenceScreen().findPreference("pref_siren_alarm");
                sirenAlarm.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_music_note_black_24px));
                sirenAlarm.setValueIndex(Global.currentDeviceData.getInt(sirenAlarm.getKey()));
                sirenAlarm.setOnPreferenceChangeListener(onPreferenceChangeListener);

                // About record
                SwitchPreferenceCompatWithLock autoRecord = (SwitchPreferenceCompatWithLock) getPreferenceScreen().findPreference("pref_auto_record");
                // Auto record uses the lockable switch type, but its purchase gate lives in the
                // listener.
                autoRecord.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_record_rec));
                autoRecord.setChecked(Global.currentDeviceData.getBoolean(autoRecord.getKey()));
                autoRecord.setOnPreferenceChangeListener(onPreferenceChangeListener);

                // About auto siren alarm
                ListPreference autoSirenAlarm = (ListPreference) getPreferenceScreen().findPreference("pref_auto_siren_alarm");
                autoSirenAlarm.setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_surround_sound_black_24px));
                autoSirenAlarm.setValueIndex(Global.currentDeviceData.getInt(autoSirenAlarm.getKey()));
                autoSirenAlarm.setOnPreferenceChangeListener(onPreferenceChangeListener);

                // About autoStart
                PreferenceAutoStart autoStart = (PreferenceAutoStart) getPreferenceScreen().findPreference("pref_autostart");
                // A null intent means none of the candidate settings screens is installed, so the
                // auto-start row is hidden.
                Intent mIntent = autoStartIntent();
                if(mIntent != null) {
                    autoStart.setVisible(true);
                    autoStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Opens the settings screen that autoStartIntent found installed.
                            startActivity(mIntent);
                            // Returning false marks the click as not handled by this listener, so
                            // the preference's default click handling still runs.
                            return false;
                        }
                    });
                } else {
                    autoStart.setVisible(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns the first vendor auto-start settings screen available on this device, or null
        private Intent autoStartIntent() {
            // Candidates are probed in array order, so an earlier entry wins when a device has
            // more than one of these screens.
            Intent[] intentList = {
                new Intent().setComponent(new ComponentName("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity")),
                new Intent().setComponent(new ComponentName("com.letv.android.letvsafe","com.letv.android.letvsafe.AutobootManageActivity")),
                new Intent().setComponent(new ComponentName("com.huawei.systemmanager","com.huawei.systemmanager.optimize.process.ProtectActivity")),
                new Intent().setComponent(new ComponentName("com.coloros.safecenter","com.coloros.safecenter.permission.startup.StartupAppListActivity")),
                new Intent().setComponent(new ComponentName("com.coloros.safecenter","com.coloros.safecenter.startupapp.StartupAppListActivity")),
                new Intent().setComponent(new ComponentName("com.oppo.safe","com.oppo.safe.permission.startup.StartupAppListActivity")),
                new Intent().setComponent(new ComponentName("com.iqoo.secure","com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
                new Intent().setComponent(new ComponentName("com.iqoo.secure","com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),
                new Intent().setComponent(new ComponentName("com.vivo.permissionmanager","com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
                new Intent().setComponent(new ComponentName("com.asus.mobilemanager","com.asus.mobilemanager.MainActivity"))
            };
            for (Intent intent : intentList) {
                // resolveActivity returns null when no installed activity matches the explicit
                // component, so only a screen that is actually present is returned.
                if (getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    return intent;
                }
            }
            return null;
        }
        /**
         * Shared by every bound preference. Returning true lets the preference show the new value
         * at once, before the database write finishes. Each branch therefore captures the old
         * value first, so its failure callback can put it back. Returning false rejects the change
         * outright.
         */
        Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                Log.d("CameraViewPreference", preference.toString());
                try {
                    final String oldName;
                    final boolean oldValueRecord;
                    final String oldValue;
                    final String oldValueIndex;
                    final String newValueIndex;
                    final String newNameText;
                    // Points at Users/<Global.userid>/devices/<device id>. If the device JSON has
                    // no "id", the JSONException is caught below and the change is rejected.
                    final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Users").child(Global.userid).child("devices").child(Global.currentDeviceData.getString("id"));
                    final String currentValueName = preference.getKey();
                    switch (currentValueName) {
                        case "name":
                            // The current summary is captured as the rollback value. The summary
                            // is then updated right away, before the write completes.
                            oldName = preference.getSummary().toString();
                            newNameText = newValue.toString();
                            preference.setSummary(newNameText);
                            mDatabase.child(preference.getKey()).setValue(newNameText).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        try {
                                            // The in-memory JSON changes only after a successful
                                            // write. pref_need_update is set both locally, where
                                            // onPause checks it, and in the device node.
                                            Global.currentDeviceData.put(preference.getKey(), newNameText);
                                            Global.currentDeviceData.put("pref_need_update", true);
                                            mDatabase.child("pref_need_update").setValue(true);
                                            Global.currentDeviceData.put(preference.getKey(), newNameText);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // On failure the summary reverts to the captured name and
                                        // an error dialog is shown.
                                        preference.setSummary(oldName);
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsFragment.this.getActivity(), R.style.SharingDialogTheme);
                                        dialog.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_error_server_query_message)));
                                        dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.create().show();
                                    }
                                }
                            });
                            break;
                        // All list preferences share this branch. Each of them stores the position
                        // of the chosen entry, not the entry value itself.
                        case "pref_motion_detection":
                        case "pref_sound_detection":
                        case "pref_siren_alarm":
                        case "pref_storage_place":
                        case "pref_auto_siren_alarm":
                            oldValue = ((ListPreference)preference).getValue();
                            // findIndexOfValue returns the position of a value among the list's
                            // entry values, for example 2 for the third entry, and -1 when the
                            // value is absent. Both positions are kept as strings.
                            oldValueIndex = "" + ((ListPreference)preference).findIndexOfValue(oldValue);
                            newValueIndex = "" + ((ListPreference)preference).findIndexOfValue(newValue.toString());
                            // The index is written as a string such as "2". The later getInt calls
                            // still read it as a number, because JSONObject.getInt parses numeric
                            // strings.
                            mDatabase.child(preference.getKey()).setValue(newValueIndex).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        try {
                                            Global.currentDeviceData.put(preference.getKey(), newValueIndex);
                                            Global.currentDeviceData.put("pref_need_update", true);
                                            mDatabase.child("pref_need_update").setValue(true);
                                            Global.currentDeviceData.put(preference.getKey(), newValueIndex);
                                            // Turn secure home off when no detector is active
                                            boolean needSecure = false;
                                            // A motion value above zero counts as an active
                                            // detector, and that includes the AI range 4 to 7; so
                                            // does a sound value above zero. Only when neither
                                            // holds is pref_secure_home reset to 0, both in the
                                            // database and in the JSON.
                                            needSecure = Global.currentDeviceData.getInt("pref_motion_detection") > 0 || needSecure;
                                            needSecure = Global.currentDeviceData.getInt("pref_sound_detection") > 0 || needSecure;
                                            if (!needSecure) {
                                                mDatabase.child("pref_secure_home").setValue(0);
                                                Global.currentDeviceData.put("pref_secure_home", 0);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ((ListPreference)preference).setValueIndex(Integer.parseInt(oldValueIndex));
                                        // The line above has already reset the list to its old
                                        // index; this dialog reports the failed write.
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsFragment.this.getActivity(), R.style.SharingDialogTheme);
                                        dialog.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_error_request_token_message)));
                                        dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.create().show();
                                    }
                                }
                            });
                            break;
                        case "pref_ai_detection":
                            // Without a purchase checker the change is refused and the activity's
                            // purchase dialog is shown instead. Returning false leaves the switch
                            // as it was.
                            if (Global.checker == null) {
                                parent.showPurchaseDialog();
                                return false;
                            }
                            // Looked up here so the failure callback can flip the switch back.
                            SwitchPreferenceCompat aiDetection = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("pref_ai_detection");
                            // The stored motion value, from 0 to 7, is the starting point. The
                            // list's current index is kept for rollback.
                            int newMotionValue = Global.currentDeviceData.getInt(motionDetection.getKey());
                            final int valueMotionOldIndex = motionDetection.findIndexOfValue(motionDetection.getValue());
                            final int valueMotionIndex;
                            // Switch preferences deliver their new state as a Boolean, so the cast
                            // holds for this key.
                            boolean aiNewValue = (boolean)newValue;
                            // Worked example: switching AI on with a stored 2 writes 6, and
                            // switching it off with a stored 6 writes 6 % 4 = 2. A value already
                            // in the requested range is written unchanged.
                            if (aiNewValue) {
                                if (newMotionValue <= 3) {
                                    valueMotionIndex = newMotionValue + 4;
                                } else {
                                    valueMotionIndex = newMotionValue;
                                }
                            } else {
                                if (newMotionValue > 3) {
                                    valueMotionIndex = newMotionValue % 4;
                                } else {
                                    valueMotionIndex = newMotionValue;
                                }
                            }
                            // Unlike the list branch, this writes an integer rather than a string.
                            mDatabase.child("pref_motion_detection").setValue(valueMotionIndex).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        try {
                                            // A value below 4 means AI is off: the motion list is
                                            // enabled and added back to the detectors category.
                                            // Otherwise it is disabled and removed, matching the
                                            // layout onCreate builds for the same stored value.
                                            if (valueMotionIndex < 4) {
                                                motionDetection.setEnabled(true);
                                                PreferenceCategory mCategory = (PreferenceCategory) getPreferenceScreen().findPreference("pref_category_detectors");
                                                mCategory.addPreference(motionDetection);
                                            } else {
                                                motionDetection.setEnabled(false);
                                                PreferenceCategory mCategory  = (PreferenceCategory) getPreferenceScreen().findPreference("pref_category_detectors");
                                                mCategory.removePreference(motionDetection);
                                            }
                                            // The JSON takes the new integer, which the detector
                                            // check below reads back.
                                            Global.currentDeviceData.put("pref_motion_detection", valueMotionIndex);
                                            Global.currentDeviceData.put("pref_need_update", true);
                                            mDatabase.child("pref_need_update").setValue(true);
                                            Global.currentDeviceData.put("pref_motion_detection", valueMotionIndex);
                                            // Turn secure home off when no detector is active
                                            boolean needSecure = false;
                                            // The same detector check as in the list branch, now
                                            // reading the motion value just stored.
                                            needSecure = Global.currentDeviceData.getInt("pref_motion_detection") > 0 || needSecure;
                                            needSecure = Global.currentDeviceData.getInt("pref_sound_detection") > 0 || needSecure;
                                            if (!needSecure) {
                                                mDatabase.child("pref_secure_home").setValue(0);
                                                Global.currentDeviceData.put("pref_secure_home", 0);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // The listener already returned true, so the switch shows
                                        // the requested state. On failure the old list index is
                                        // restored and the switch is set opposite to the requested
                                        // value.
                                        motionDetection.setValueIndex(valueMotionOldIndex);
                                        aiDetection.setChecked(!aiNewValue);
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsFragment.this.getActivity(), R.style.SharingDialogTheme);
                                        dialog.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_error_request_token_message)));
                                        dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.create().show();
                                    }
                                }
                            });
                            break;
                        case "pref_auto_record":
                            // Auto record has the same purchase gate as AI detection, with no
                            // model-based exception.
                            if (Global.checker == null) {
                                parent.showPurchaseDialog();
                                return false;
                            }
                            // Captured before the change is applied, so the failure callback can
                            // restore it.
                            oldValueRecord = ((SwitchPreferenceCompat)preference).isChecked();
                            // The Boolean newValue is written as the string "true" or "false", and
                            // the same string goes into the JSON.
                            mDatabase.child(preference.getKey()).setValue(newValue.toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        try {
                                            Global.currentDeviceData.put(preference.getKey(), newValue.toString());
                                            Global.currentDeviceData.put("pref_need_update", true);
                                            mDatabase.child("pref_need_update").setValue(true);
                                            Global.currentDeviceData.put(preference.getKey(), newValue.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ((SwitchPreferenceCompat)preference).setChecked(oldValueRecord);
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsFragment.this.getActivity(), R.style.SharingDialogTheme);
                                        dialog.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_error_server_query_message)));
                                        dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.create().show();
                                    }
                                }
                            });
                            break;
                        case "pref_notification":
                            oldValueRecord = ((SwitchPreferenceCompat)preference).isChecked();
                            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                            // isIgnoringBatteryOptimizations and the request action exist only
                            // from API 23, so older versions go straight to the write below.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The exemption is requested only when the switch is being turned
                                // on and the app is not yet exempt. Turning it off, or turning it
                                // on while already exempt, writes at once.
                                if (newValue.toString().equals("true") && !powerManager.isIgnoringBatteryOptimizations("com.alderex.android")) {
                                    try {
                                        Log.e("CameraList", "Request ignore battery optimizations");
                                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        intent.setData(Uri.parse("package:com.alderex.android"));
                                        // Request code 1020 is what onActivityResult matches to
                                        // finish this change.
                                        startActivityForResult(intent, 1020);
                                        // The value is saved in onActivityResult
                                        break;
                                    } catch (ActivityNotFoundException e) {
                                        // When no activity handles the request, control leaves the
                                        // try and reaches the write below. When the request
                                        // starts, the break above skips that write, and the
                                        // listener returns true, so the switch shows as on while
                                        // the system screen is open.
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached when turning off, when turning on while already exempt,
                            // below API 23, or when the request screen is missing.
                            mDatabase.child(preference.getKey()).setValue(newValue.toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        try {
                                            Global.currentDeviceData.put(preference.getKey(), newValue.toString());
                                            Global.currentDeviceData.put("pref_need_update", true);
                                            mDatabase.child("pref_need_update").setValue(true);
                                            Global.currentDeviceData.put(preference.getKey(), newValue.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ((SwitchPreferenceCompat)preference).setChecked(oldValueRecord);
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsFragment.this.getActivity(), R.style.SharingDialogTheme);
                                        dialog.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_error_server_query_message)));
                                        dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.create().show();
                                    }
                                }
                            });
                            break;
                        case "pref_hd_quality":
                            // HD quality skips the purchase gate when the device model matched in
                            // onCreate.
                            if (Global.checker == null && !shouldIgnoreLock) {
                                parent.showPurchaseDialog();
                                return false;
                            }
                            oldValueRecord = ((SwitchPreferenceCompat)preference).isChecked();
                            mDatabase.child(preference.getKey()).setValue(newValue.toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        try {
                                            Global.currentDeviceData.put(preference.getKey(), newValue.toString());
                                            Global.currentDeviceData.put("pref_need_update", true);
                                            mDatabase.child("pref_need_update").setValue(true);
                                            Global.currentDeviceData.put(preference.getKey(), newValue.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ((SwitchPreferenceCompat)preference).setChecked(oldValueRecord);
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsFragment.this.getActivity(), R.style.SharingDialogTheme);
                                        dialog.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_error_server_query_message)));
                                        dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.create().show();
                                    }
                                }
                            });
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSONException while reading the device id or stored values rejects the
                    // change, so the preference keeps its old value.
                    return false;
                }
                // Accepting here only updates the screen; the stored data changes later, in the
                // write callbacks.
                return true;
            }
        };
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        /**
         * Left empty because the preferences are inflated in onCreate through
         * addPreferencesFromResource.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        /**
         * Completes the notification change put off by the battery-optimization request.
         * Cancelling the system screen unchecks the switch and stores "false"; any other result
         * stores "true". oldValueRecord is read before the cancel branch unchecks the switch, so a
         * failed write restores the state the listener had accepted.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 1020) {
                final Preference preference = getPreferenceManager().findPreference("pref_notification");
                boolean oldValueRecord = ((SwitchPreferenceCompat)preference).isChecked();
                String newValueRecord = "";
                if (resultCode == Activity.RESULT_CANCELED) {
                    newValueRecord = "false";
                    ((SwitchPreferenceCompat)preference).setChecked(false);
                } else {
                    newValueRecord = "true";
                }
                try {
                    // Same device path as in the listener. A missing id means nothing is written
                    // and the switch keeps its current state.
                    final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Users").child(Global.userid).child("devices").child(Global.currentDeviceData.getString("id"));
                    final String finalNewValueRecord = newValueRecord;
                    mDatabase.child(preference.getKey()).setValue(finalNewValueRecord).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                try {
                                    // On success the JSON and pref_need_update are updated just as
                                    // in the listener's branches.
                                    Global.currentDeviceData.put(preference.getKey(), finalNewValueRecord);
                                    Global.currentDeviceData.put("pref_need_update", true);
                                    mDatabase.child("pref_need_update").setValue(true);
                                    Global.currentDeviceData.put(preference.getKey(), finalNewValueRecord);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ((SwitchPreferenceCompat)preference).setChecked(oldValueRecord);
                                AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsFragment.this.getActivity(), R.style.SharingDialogTheme);
                                dialog.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_error_server_query_message)));
                                dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.create().show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Purchase-request dialog built once in onCreate and shown by showPurchaseDialog. It exists
     * only when onCreate got past the device-data check.
     */
    AlertDialog purchaseDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view_setting);
        appFont = ResourcesCompat.getFont(this, R.font.asap_regular);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        rlGetPremium = (RelativeLayout) findViewById(R.id.rl_get_premium_ads);
        // Returning true consumes every touch on the banner, so touches there do not reach the
        // views beneath it.
        rlGetPremium.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        btnGetPremium = (Button) findViewById(R.id.btn_get_premium);
        btnLater = (ImageButton) findViewById(R.id.btn_later);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.Settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Global.currentDeviceData == null) {
            Intent intent = new Intent(this.getApplicationContext(), ActivitySplash.class);
            // CLEAR_TASK together with NEW_TASK replaces the whole task, so Back cannot return to
            // this screen without device data.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SharingDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog_purchase_request, null);
        builder.setView(dialogView);
        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setCancelable(false);
        final Button btnYes = (Button) dialogView.findViewById(R.id.btn_yes);
        // This local refers to the dialog's own button and hides the btnLater field of the
        // same name.
        final Button btnLater = (Button) dialogView.findViewById(R.id.btn_later);
        purchaseDialog = builder.create();
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseDialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, then the purchase screen opens with a slide-up
                // transition.
                purchaseDialog.dismiss();
                Intent intent = new Intent(CameraViewPreference.this, AlderexPurchase.class);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_bottom_in, R.anim.trans_stay);
            }
        });
        settingsFragment = new SettingsFragment();
        // The back reference must be in place before the fragment's listener can call
        // showPurchaseDialog.
        settingsFragment.parent = this;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settingsFragment).commit();
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_view_setting_top, menu);
        Drawable drawable = menu.findItem(R.id.menu_more).getIcon();
        drawable = DrawableCompat.wrap(drawable);
        // The overflow icon is wrapped and tinted white before being put back on the menu item.
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
        menu.findItem(R.id.menu_more).setIcon(drawable);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                AlertDialog.Builder deleteConfirm = new AlertDialog.Builder(this, R.style.SharingDialogTheme);
                deleteConfirm.setTitle(SystemUtils.typeface(appFont, getString(R.string.dialog_warning_delete_camera_confirm_title)));
                String content = getString(R.string.dialog_warning_delete_camera_confirm_message);
                try {
                    // "%1" in the message is replaced with the device name, or with the lowercased
                    // camera string when the name is missing.
                    content = content.replace("%1", Global.currentDeviceData.getString("name"));
                    deleteConfirm.setMessage(SystemUtils.typeface(appFont, content));
                } catch (JSONException e) {
                    e.printStackTrace();
                    content = content.replace("%1", getString(R.string.Camera).toLowerCase());
                    deleteConfirm.setMessage(SystemUtils.typeface(appFont, content));
                }
                deleteConfirm.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                deleteConfirm.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Users").child(Global.userid);
                            String deviceid = Global.currentDeviceData.getString("id");
                            SharedPreferences.Editor prefs = Global.sharedPref.edit();
                            // When the deleted device is the one stored as "last", both the remote
                            // pref_last_active and the local "last" entry are cleared.
                            if (deviceid.equals(Global.sharedPref.getString("last", null))) {
                                mDatabase.child("pref_last_active").setValue(null);
                                prefs.remove("last");
                            }
                            // setValue(null) deletes the device node in the database. The same id
                            // is removed from Global.devices, and the remaining list is written to
                            // shared preferences synchronously with commit.
                            mDatabase.child("devices").child(deviceid).setValue(null);
                            Global.devices.remove(deviceid);
                            prefs.putString("data", Global.devices.toString());
                            prefs.commit();
                            Intent intent = new Intent(CameraViewPreference.this, CameraList.class);
                            // Starting the device list with CLEAR_TASK and NEW_TASK drops this
                            // settings screen from the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                deleteConfirm.create().show();
                break;
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The backward slide is applied after the default back handling has finished the activity.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Relies on onCreate having built purchaseDialog.
     */
    public void showPurchaseDialog() {
        purchaseDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity as the application's current one while it is in the foreground.
        AlderexApplication.currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // A missing flag raises JSONException, which is caught and logged, so nothing is
            // saved.
            boolean needUpdate = Global.currentDeviceData.getBoolean("pref_need_update");
            if (needUpdate) {
                SharedPreferences.Editor prefs = Global.sharedPref.edit();
                // The whole device list is saved with commit, so it is on disk before onPause
                // returns.
                prefs.putString("data", Global.devices.toString());
                prefs.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
