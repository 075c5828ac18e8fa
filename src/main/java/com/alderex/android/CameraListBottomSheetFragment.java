/*
 * Builds a bottom sheet for the camera held in Global.currentDeviceData. It shows the camera's
 * name, switches for secure-home detection and sharing, and rows that open the sharing, preference
 * and album screens. Switch changes are not applied here. Each change is passed, with its listener
 * and switch, to whatever object the host stores in events. The device JSON must be set before the
 * dialog is built, because setupDialog reads it once.
 */
package com.alderex.android;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONException;

public class CameraListBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * When the sheet reaches the hidden state it calls dismiss(), so swiping the sheet away also
     * ends the dialog fragment.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.layout_camera_list_bottom_sheet_fragment, null);
        dialog.setContentView(contentView);

        // The inflated view's parent is the sheet container inside a CoordinatorLayout, and its
        // layout params carry the bottom sheet behavior; the cast relies on that parent layout.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        // The callback is attached only when the behavior is a BottomSheetBehavior; a null
        // behavior leaves the sheet without hide handling.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        try {
            final Switch switch_detection = (Switch) contentView.findViewById(R.id.switch_detection);
            // The preference is stored as text: "1" checks the switch and any other number
            // unchecks it. setChecked runs before the listener is attached, so loading the stored
            // value does not notify events.
            switch_detection.setChecked(Integer.parseInt(Global.currentDeviceData.getString("pref_secure_home")) == 1);
            switch_detection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (events != null) {
                        events.onChangeSecureHomeSetting(this, switch_detection, b);
                    }
                }
            });

            final Switch switch_sharing = (Switch) contentView.findViewById(R.id.switch_sharing);
            // A device without the pref_all_sharing key shows sharing as on.
            switch_sharing.setChecked(Global.currentDeviceData.has("pref_all_sharing") ? Global.currentDeviceData.getBoolean("pref_all_sharing") : true);
            switch_sharing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (events != null) {
                        events.onChangeSharingSetting(this, switch_sharing, b);
                    }
                }
            });

            ((TextView)contentView.findViewById(R.id.camera_name)).setText(Global.currentDeviceData.getString("name"));
        } catch (JSONException ex) {
            // A JSON error skips the rest of the try block, so later switches or the name may stay
            // at their layout defaults, while the row handlers below are still wired.
            ex.printStackTrace();
        }

        LinearLayout rowSharing = (LinearLayout)contentView.findViewById(R.id.row_sharing);
        rowSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), CameraViewSharingUser.class);
                startActivity(intent);
                // Each row starts its screen and then dismisses the sheet so it is not left open
                // behind the new activity.
                dismiss();
            }
        });

        LinearLayout rowSettings = (LinearLayout)contentView.findViewById(R.id.row_setting);
        rowSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), CameraViewPreference.class);
                startActivity(intent);
                dismiss();
            }
        });

        LinearLayout rowAlbum = (LinearLayout)contentView.findViewById(R.id.row_album);

        ImageView imageSeen = (ImageView)contentView.findViewById(R.id.im_seen);
        // Show the marker only when the device reports unseen photos
        boolean seen = false;
        if (Global.currentDeviceData.has("has_unseen_photo")) {
            try {
                // A missing key or a read failure leaves seen false; for example, a value of 2
                // shows the marker and 0 hides it.
                seen = Global.currentDeviceData.getInt("has_unseen_photo") > 0;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // GONE also removes the marker's space from the row.
        imageSeen.setVisibility(seen ? View.VISIBLE : View.GONE);


        rowAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), CameraViewAlbum.class);
                startActivity(intent);
                dismiss();
            }
        });
    }

    public interface CameraListBottomSheetEvents {
        void onChangeSecureHomeSetting(CompoundButton.OnCheckedChangeListener object, Switch switchDetection, boolean isChecked);
        void onChangeSharingSetting(CompoundButton.OnCheckedChangeListener object, Switch switchSharing, boolean isChecked);
    };
    /**
     * Set by the host after creating the fragment; while it is null, toggling a switch changes
     * only its on-screen state.
     */
    public CameraListBottomSheetEvents events = null;
}
