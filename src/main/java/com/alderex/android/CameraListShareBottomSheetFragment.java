/*
 * Shows a bottom sheet for the camera in Global.currentDeviceData, with its name and two action
 * rows, rename and delete. Tapping a row first calls the matching method on the events listener,
 * if one is set, and then dismisses the sheet. A behavior callback also dismisses the fragment
 * once the sheet is dragged to the hidden state. Global.currentDeviceData must be set before the
 * sheet is shown, because setupDialog reads its "name".
 */
package com.alderex.android;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONException;

public class CameraListShareBottomSheetFragment extends BottomSheetDialogFragment
{
    public interface CameraListShareBottomSheetEvents
    {
        void onRenameCamera();
        void onDeleteCamera();
    }

    /**
     * Set by the caller before showing; while it is null, both rows only dismiss the sheet.
     */
    public CameraListShareBottomSheetEvents events = null;

    @Override
    public void   setupDialog(Dialog dialog, int style)
    {
        View contentView = View.inflate(getContext(), R.layout.layout_camera_list_share_bottom_sheet_fragment, null);
        dialog.setContentView(contentView);

        // The inflated view's parent is the sheet container placed in a CoordinatorLayout, so its
        // layout params carry the BottomSheetBehavior that the hide callback is attached to.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View)contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if(behavior != null && behavior instanceof BottomSheetBehavior)
        {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        try
        {
            TextView cameraNameTextView = contentView.findViewById(R.id.camera_name);
            // A missing "name" key throws JSONException, which is logged, and the label keeps
            // whatever text the layout gives it.
            String name = Global.currentDeviceData.getString("name");
            cameraNameTextView.setText(name);
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        LinearLayout llRename = contentView.findViewById(R.id.row_rename);
        llRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(events != null) events.onRenameCamera();
                dismiss();
            }
        });

        LinearLayout llDelete = contentView.findViewById(R.id.row_delete);
        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(events != null) events.onDeleteCamera();
                dismiss();
            }
        });
    }

    /**
     * Dismisses the fragment when the sheet reaches STATE_HIDDEN, so that swiping the sheet away
     * also closes the dialog fragment and not just the sheet view.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState)
        {
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
            {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset)
        {
        }
    };
}
