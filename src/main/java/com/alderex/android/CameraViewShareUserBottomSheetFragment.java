/*
 * A bottom sheet for one share entry of the current device. The entry is a JSON object passed in
 * through setData before the sheet is shown. The user can switch the share on or off, edit five
 * permission flags, or ask to remove the user. Each edit is written both to the data object and to
 * Firebase under Users, the user id, devices, the device id, shares and then this fragment's tag,
 * so the tag used when showing the sheet must be the share's key. Removal is handed to
 * dismissEvent, which the caller must set.
 */
package com.alderex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.alderex.android.util.SystemUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraViewShareUserBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * setupDialog reads the string owner, the int enable and the booleans talk, photo, record,
     * alarm and light from this object.
     */
    public JSONObject data;
    /**
     * Implemented by the caller to perform the actual removal of a share.
     */
    public interface OnDismissEvent {
        void OnDeleteUser(JSONObject data);
    }

    public OnDismissEvent dismissEvent;

    public void setData(JSONObject data) {
        this.data = data;
    }


    /**
     * Turns the hidden state into dismiss(), so dragging the sheet away closes the whole dialog
     * fragment rather than leaving an invisible sheet open.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback =
            new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss();
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
            };

    @Override
    public void setupDialog(Dialog dialog, int style) {
        final Typeface appFont = ResourcesCompat.getFont(getContext(), R.font.asap_regular);
        View contentView = View.inflate(getContext(), R.layout.layout_camera_view_share_user_bottom_sheet_fragment, null);
        dialog.setContentView(contentView);
        // The inflated content sits inside the bottom-sheet container of a CoordinatorLayout. The
        // callback is attached only when that container's behavior is a BottomSheetBehavior.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if( behavior != null && behavior instanceof BottomSheetBehavior ) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // One try block covers the whole setup. If reading owner or enable throws, the remaining
        // rows get no listeners.
        try {
            TextView cameraName =  (TextView) contentView.findViewById(R.id.camera_name);
            cameraName.setText(data.getString("owner"));

            Switch enableSwitch = (Switch) contentView.findViewById(R.id.switch_sharing);

            // A missing pref_all_sharing counts as true. The value is read once here and captured
            // by the switch listener, so later changes to the preference do not affect this sheet.
            boolean allSharing = Global.currentDeviceData.has("pref_all_sharing") ? Global.currentDeviceData.getBoolean("pref_all_sharing") : true;
            // Any non-zero value checks the switch, so both 1 and 2 show as on.
            enableSwitch.setChecked(data.getInt("enable") != 0);
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        // 0 = disabled, 1 = enabled, 2 = enabled while all-sharing is on
                        int value = 0;
                        if (b) {
                            // Example: switching on with pref_all_sharing absent or true stores 2;
                            // with it false, stores 1. Switching off always stores 0.
                            value = allSharing ? 2 : 1;
                        }
                        // The local object is updated before the remote write. If reading the
                        // device id then throws, only the local copy changes.
                        data.put("enable", value);

                        // Writes only the enable child of this share node; the permission flags
                        // are left untouched.
                        FirebaseDatabase.getInstance()
                                .getReference("Users")
                                .child(Global.userid)
                                .child("devices")
                                .child(Global.currentDeviceData.getString("id"))
                                .child("shares")
                                .child(getTag())
                                .child("enable")
                                .setValue(value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            LinearLayout rowPermission = (LinearLayout) contentView.findViewById(R.id.row_permission);
            rowPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Click handlers already run on the UI thread, so runOnUiThread runs this
                    // dialog setup at once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SharingDialogTheme);
                            // This local view shadows the outer rowPermission row and holds the
                            // five permission switches.
                            View rowPermission = View.inflate(getContext(), R.layout.layout_camera_view_sharing_dialog_permission, null);
                            Switch switchTalk = (Switch) rowPermission.findViewById(R.id.switch_talk);
                            switchTalk.setTypeface(appFont);
                            Switch switchPhoto = (Switch) rowPermission.findViewById(R.id.switch_photo);
                            switchPhoto.setTypeface(appFont);
                            Switch switchRecord = (Switch) rowPermission.findViewById(R.id.switch_record);
                            switchRecord.setTypeface(appFont);
                            Switch switchAlarm = (Switch) rowPermission.findViewById(R.id.switch_alarm);
                            switchAlarm.setTypeface(appFont);
                            Switch switchLight = (Switch) rowPermission.findViewById(R.id.switch_light);
                            switchLight.setTypeface(appFont);

                            // The keys are read in order, and the first missing one stops the
                            // rest. For example, if photo is absent, talk is set, while photo,
                            // record, alarm and light keep their layout defaults.
                            try {
                                switchTalk.setChecked( data.getBoolean("talk"));
                                switchPhoto.setChecked( data.getBoolean("photo") );
                                switchRecord.setChecked(data.getBoolean("record") );
                                switchAlarm.setChecked(data.getBoolean("alarm") );
                                switchLight.setChecked( data.getBoolean("light") );
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            builder.setView(rowPermission);
                            builder.setTitle(SystemUtils.typeface(appFont, getString(R.string.Change_permission)));

                            // Cancel writes nothing, so switch changes made in the dialog are
                            // discarded.
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });

                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // OK copies all five switch states into the data object, so a
                                    // later reopening of the dialog shows them.
                                    try {
                                        data.put("alarm", switchAlarm.isChecked());
                                        data.put("talk", switchTalk.isChecked());
                                        data.put("light", switchLight.isChecked() );
                                        data.put("photo", switchPhoto.isChecked() );
                                        data.put("record", switchRecord.isChecked() );

                                        HashMap<String, Object> updateValues = new HashMap<>();
                                        updateValues.put("alarm", switchAlarm.isChecked());
                                        updateValues.put("talk", switchTalk.isChecked());
                                        updateValues.put("light", switchLight.isChecked() );
                                        updateValues.put("photo", switchPhoto.isChecked() );
                                        updateValues.put("record", switchRecord.isChecked() );
                                        // updateChildren changes only these five keys under the
                                        // share node, leaving enable and any other children as
                                        // they are.
                                        FirebaseDatabase.getInstance()
                                                .getReference("Users")
                                                .child(Global.userid)
                                                .child("devices")
                                                .child(Global.currentDeviceData.getString("id"))
                                                .child("shares")
                                                .child(getTag())
                                                .updateChildren(updateValues);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            builder.create().show();
                        }
                    });
                }
            });

            LinearLayout rowRemove = (LinearLayout) contentView.findViewById(R.id.row_remove);
            rowRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SharingDialogTheme);
                            builder.setTitle(SystemUtils.typeface(appFont, getString(R.string.dialog_confirm_stop_sharing_user_title)));
                            builder.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_confirm_stop_sharing_user_message)));

                            // Declining closes the confirmation only; the bottom sheet stays open.
                            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The sheet does not delete anything itself. It passes the
                                    // entry to the caller and then closes.
                                    dismissEvent.OnDeleteUser(data);
                                    dismiss();
                                }
                            });

                            builder.create().show();
                        }
                    });
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
