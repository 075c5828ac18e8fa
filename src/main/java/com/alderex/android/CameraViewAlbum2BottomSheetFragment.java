/*
 * Shows a bottom sheet of actions for one album record: the record's name, a favorite or
 * unfavorite row chosen by the favorited flag, a share row and a delete row that asks for
 * confirmation first. Each tapped row reports the record to the events listener and then closes
 * the sheet. newInstance sets the record and the flag, and the caller assigns events. setupDialog
 * builds the content and registers a behavior callback that dismisses the sheet once it is swiped
 * hidden. No field is written to saved state, so a rebuilt sheet has nothing to show.
 */
package com.alderex.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.alderex.android.util.SystemUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CameraViewAlbum2BottomSheetFragment extends BottomSheetDialogFragment
{
    /**
     * Set only through newInstance and never saved in a Bundle, so it is null after the system
     * recreates the fragment; setupDialog checks for that.
     */
    public CameraViewAlbum2.CRecord record = null;
    /**
     * Stores both values as plain fields rather than fragment arguments, so they live only as long
     * as this instance.
     */
    public static CameraViewAlbum2BottomSheetFragment newInstance (CameraViewAlbum2.CRecord record, boolean favorited ) {
        CameraViewAlbum2BottomSheetFragment f = new CameraViewAlbum2BottomSheetFragment();
        f.record = record;
        f.favorited = favorited;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Optional listener: every row checks it for null, so with none assigned a tap only closes the
     * sheet.
     */
    public CameraViewAlbum2BottomSheetFragmentEvents events = null;
    /**
     * Decides which of the favorite and unfavorite rows is visible.
     */
    public boolean favorited = false;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Rebuilt by the system (a rotation, a restored process), the sheet has lost its file and
        // its listener, so it closes.
        if (record == null) {
            dismissAllowingStateLoss();
            return;
        }

        @SuppressLint("InflateParams")
        View contentView = View.inflate(getContext(), R.layout.layout_camera_view_album2_bottom_sheet_fragment, null);
        dialog.setContentView(contentView);
        // The parent of the inflated view is the sheet container that setContentView placed it in,
        // and its CoordinatorLayout params carry the BottomSheetBehavior, so this lookup must
        // follow setContentView.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if( behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        TextView fileName = contentView.findViewById(R.id.file_name);
        fileName.setText(record.getName());

        LinearLayout unfavoriteRow = contentView.findViewById(R.id.row_unfavorite);
        unfavoriteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( events != null ) events.onAddFavorite(record);
                dismiss();
            }
        });

        LinearLayout favoriteRow = contentView.findViewById(R.id.row_favorite);
        favoriteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( events != null ) events.onAddFavorite(record);
                dismiss();
            }
        });

        // Exactly one of the two rows is visible: favorited true shows only the unfavorite row,
        // false shows only the favorite row.
        if ( favorited ) {
            favoriteRow.setVisibility(View.GONE);
            unfavoriteRow.setVisibility(View.VISIBLE);
        }
        else {
            favoriteRow.setVisibility(View.VISIBLE);
            unfavoriteRow.setVisibility(View.GONE);
        }

        LinearLayout sharingRow = contentView.findViewById(R.id.row_sharing);
        sharingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( events != null ) events.onShareItem(record);
                dismiss();
            }
        });

        // The row with id row_setting is the delete action, which opens a confirmation dialog
        // instead of acting at once.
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

                // Deletion is reported only on the positive button; the negative button just
                // closes the alert.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if ( events != null ) events.onDeleteItem(record);
                    }
                });

                // The sheet is dismissed before the alert is shown, so the alert stands alone; its
                // listeners still read this fragment's events and record fields.
                dismiss();
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Registered on the sheet's behavior in setupDialog; onSlide is left empty because only the
     * final hidden state matters.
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
     * Implemented by the host to carry out the actions chosen in the sheet; each method receives
     * the record the sheet was opened for.
     */
    public interface CameraViewAlbum2BottomSheetFragmentEvents
    {
        void onAddFavorite(CameraViewAlbum2.CRecord record);
        void onShareItem(CameraViewAlbum2.CRecord record);
        void onDeleteItem(CameraViewAlbum2.CRecord record);
    }
}
