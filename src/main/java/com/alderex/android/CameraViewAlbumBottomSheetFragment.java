/*
 * Shows a bottom sheet of actions for one album file, identified by its path in currentFile and
 * its list index in position. The sheet displays the file name and offers share and a confirmed
 * delete, each reporting the position to the events listener. The caller constructs the fragment
 * and assigns the public fields directly before it is shown. A behavior callback dismisses the
 * sheet when it is swiped hidden.
 */
package com.alderex.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.alderex.android.util.SystemUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CameraViewAlbumBottomSheetFragment extends BottomSheetDialogFragment
{
    /**
     * Attached to the sheet's BottomSheetBehavior in setupDialog; only the transition to hidden is
     * acted on.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback
            = new BottomSheetBehavior.BottomSheetCallback()
    {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss(); // Auto cancel when user swipes the bottom sheet down
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
    };

    /**
     * Index handed back to the listener on share or delete; the sheet does nothing else with it,
     * and it stays 0 if the caller never sets it.
     */
    public int position = 0;
    /**
     * Full path of the file; it supplies only the displayed name and the null check that closes a
     * recreated sheet.
     */
    public String currentFile;
    /**
     * Optional listener; with none set, share and delete only close the sheet.
     */
    public CameraViewAlbumBottomSheetFragmentEvents events = null;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Rebuilt by the system (a rotation, a restored process), the sheet has lost its file and
        // its listener, so it closes.
        if (currentFile == null) {
            dismissAllowingStateLoss();
            return;
        }
        @SuppressLint("InflateParams") View contentView =
                View.inflate(getContext(), R.layout.layout_camera_view_album_fragment_bottom_sheet, null);
        dialog.setContentView(contentView);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if( behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        TextView fileName = contentView.findViewById(R.id.file_name);
        // Shows the text after the last slash, so "/sdcard/DCIM/a.jpg" displays "a.jpg"; a path
        // without a slash gives lastIndexOf -1, start index 0, and the whole string.
        fileName.setText(currentFile.substring(currentFile.lastIndexOf("/") + 1));

        LinearLayout sharingRow = contentView.findViewById(R.id.row_sharing);
        sharingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( events != null ) events.onShareItem(position);
                dismiss();
            }
        });

        // The row with id row_setting is the delete action, guarded by a yes/no alert.
        LinearLayout removeRow = contentView.findViewById(R.id.row_setting);
        removeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SharingDialogTheme);

                Typeface defaultFont = ResourcesCompat.getFont(getContext(), R.font.asap_regular);
                builder.setTitle(SystemUtils.typeface(defaultFont, getString(R.string.dialog_warning_delete_file_confirm_title)));
                builder.setMessage(SystemUtils.typeface(defaultFont, getString(R.string.dialog_warning_delete_file_confirm_message)));

                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener receives the same position the sheet was given, not the
                        // file path.
                        if ( events != null ) events.onDeleteItem(position);
                    }
                });

                // The sheet closes before the alert appears; the alert's button still reads this
                // fragment's position and events.
                dismiss();
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public interface CameraViewAlbumBottomSheetFragmentEvents
    {
        void onShareItem(int position);
        void onDeleteItem(int position);
    }
}
