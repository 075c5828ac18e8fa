/*
 * The second camera-control page. newInstance stores a click listener on a new fragment.
 * onCreateView inflates the page and keeps six image buttons, six card views and six labels in
 * fields. onStart gives the same listener to all six cards. The buttons and labels are public so
 * the owning code can change icons and text, but they are null until onCreateView has run.
 */
package com.alderex.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

public class CameraViewLayoutTwo extends Fragment  {
    /**
     * The listener is assigned straight to the field of the new instance; the context argument is
     * not stored.
     */
    public static Fragment newInstance(Context context, View.OnClickListener listener) {
        CameraViewLayoutTwo f = new CameraViewLayoutTwo();
        f.buttonsHandlers = listener;

        return f;
    }

    /**
     * Shared by all six cards, so whoever supplies it must tell the clicks apart by the View it
     * receives.
     */
    View.OnClickListener buttonsHandlers;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means no parent is used to build the root's layout params.
        // The hosting pager then sizes the returned view itself.
        View rootView = (ViewGroup)inflater.inflate(R.layout.camera_view_page_two, null);

        btnSwitch = (ImageButton) rootView.findViewById(R.id.btn_switch_camera);
        btnRotate = (ImageButton) rootView.findViewById(R.id.btn_rotate_camera);
        btnSound = (ImageButton) rootView.findViewById(R.id.btn_sound);
        btnAlarm = (ImageButton) rootView.findViewById(R.id.btn_alarm);
        btnFlash = (ImageButton) rootView.findViewById(R.id.btn_flash);
        btnNightFilter = (ImageButton) rootView.findViewById(R.id.btn_night_filter);

        cardViewSwitch = (CardView) rootView.findViewById(R.id.cardView_switch_camera);
        cardViewRotate = (CardView) rootView.findViewById(R.id.cardView_rotate_camera);
        cardViewSound = (CardView) rootView.findViewById(R.id.cardView_sound);
        cardViewAlarm = (CardView) rootView.findViewById(R.id.cardView_alarm);
        cardViewFlash = (CardView) rootView.findViewById(R.id.cardView_flash);
        cardViewNightFilter = (CardView) rootView.findViewById(R.id.cardView_night_filter);

        txtAlarm = (TextView)rootView.findViewById(R.id.txt_alarm);
        txtRotate = (TextView)rootView.findViewById(R.id.txt_rotate);
        txtSound = (TextView)rootView.findViewById(R.id.txt_sound);
        txtSwitch = (TextView)rootView.findViewById(R.id.txt_switch);
        txtFlash = (TextView)rootView.findViewById(R.id.txt_flash);
        txtNightFilter = (TextView)rootView.findViewById(R.id.txt_night_filter);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is set here rather than in onCreateView, so it is attached again each time
        // the fragment starts. The card fields must already be filled by onCreateView, or these
        // calls fail.
        cardViewSwitch.setOnClickListener(buttonsHandlers);
        cardViewRotate.setOnClickListener(buttonsHandlers);
        cardViewSound.setOnClickListener(buttonsHandlers);
        cardViewAlarm.setOnClickListener(buttonsHandlers);
        cardViewFlash.setOnClickListener(buttonsHandlers);
        cardViewNightFilter.setOnClickListener(buttonsHandlers);
    }

    /**
     * Filled by onCreateView and read by outside code to update the page; null before the view
     * exists.
     */
    public ImageButton btnSwitch;
    public ImageButton btnRotate;
    public ImageButton btnSound;
    public ImageButton btnAlarm;
    public ImageButton btnFlash;
    public ImageButton btnNightFilter;

    /**
     * The cards, not the image buttons, are the click targets that receive buttonsHandlers.
     */
    CardView cardViewSwitch;

    CardView cardViewRotate;

    CardView cardViewSound;

    CardView cardViewAlarm;

    CardView cardViewFlash;

    CardView cardViewNightFilter;

    public TextView txtAlarm;
    public TextView txtRotate;
    public TextView txtSound;
    public TextView txtSwitch;
    public TextView txtFlash;
    public TextView txtNightFilter;
}
