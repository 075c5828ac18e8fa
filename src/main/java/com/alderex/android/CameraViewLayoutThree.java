/*
 * Shows a page for choosing whether the motion area is included or excluded, using two radio
 * buttons, two matching buttons and a reset button. Every click goes to the single listener passed
 * to newInstance, and the host decides what to do. onStart reads the current device's motion
 * settings from Global.currentDeviceData, marks the matching choice and then disables the
 * controls. enableFragment makes them clickable again, and switchStats sets the choice and
 * repaints it. currentStat holds the last choice for getStats.
 */
package com.alderex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONException;

public class CameraViewLayoutThree extends Fragment {

    AppCompatRadioButton radioInclude, radioExclude;
    AppCompatButton btnInclude, btnExclude;
    TextView btnReset, txtPayment;
    /**
     * true means include and false means exclude; it starts false until switchStats runs.
     */
    boolean currentStat;
    View.OnClickListener onClickListener = null;

    /**
     * The same listener serves all five controls; it receives the clicked view, and the context is
     * not stored.
     */
    public static Fragment newInstance(Context context, View.OnClickListener listener) {
        CameraViewLayoutThree cameraViewLayoutThr = new CameraViewLayoutThree ();
        cameraViewLayoutThr.onClickListener = listener;
        return cameraViewLayoutThr;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.camera_view_page_three, null);

        radioInclude = layout.findViewById(R.id.radioInclude);
        radioExclude = layout.findViewById(R.id.radioExclude);
        btnInclude   = layout.findViewById(R.id.btn_include);
        btnExclude   = layout.findViewById(R.id.btn_exclude);
        btnReset     = layout.findViewById(R.id.btnReset);
        txtPayment   = layout.findViewById(R.id.txt_payment);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Wired in onStart, after onCreateView has found the views; a null listener leaves the
        // clicks without effect.
        radioExclude.setOnClickListener(onClickListener);
        radioInclude.setOnClickListener(onClickListener);
        btnInclude.setOnClickListener(onClickListener);
        btnExclude.setOnClickListener(onClickListener);
        btnReset.setOnClickListener(onClickListener);

        try {
            // getString throws JSONException when a key is missing, which skips switchStats and
            // leaves currentStat and the controls as they were; the controls are still disabled
            // below.
            String type = Global.currentDeviceData.getString("motiontype");
            String pos  = Global.currentDeviceData.getString("motionpos");
            String size = Global.currentDeviceData.getString("motionsize");
            // A size or position shorter than 3 characters forces include, so a motionpos of ""
            // selects include whatever motiontype says; a type other than "in" selects exclude.
            if ( size.length() < 3 ) type = "in";
            if ( pos.length()  < 3 ) type = "in";
            switchStats(type.equals("in"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after switchStats and repaints both buttons in the disabled colours, overwriting
        // the highlight that switchStats just set.
        disableFragment();
    }

    /**
     * Radios and buttons are null-checked separately, so a call made before onCreateView only
     * records the value.
     */
    public void switchStats(boolean value) {
        currentStat = value;

        if ( radioExclude != null && radioInclude != null ) {
            radioExclude.setChecked(!value);
            radioInclude.setChecked(value);
        }

        if (btnInclude != null && btnExclude != null) {

            if (value) {
                btnInclude.setBackgroundColor(ContextCompat.getColor(btnInclude.getContext(), R.color.LayoutTwoHighLightButton));
                btnInclude.setTextColor(ContextCompat.getColor(btnInclude.getContext(), android.R.color.white));
                btnExclude.setBackgroundColor(ContextCompat.getColor(btnExclude.getContext(), android.R.color.white));
                btnExclude.setTextColor(ContextCompat.getColor(btnExclude.getContext(), R.color.CameraViewIconColor));
            } else {
                btnInclude.setBackgroundColor(ContextCompat.getColor(btnInclude.getContext(), android.R.color.white));
                btnInclude.setTextColor(ContextCompat.getColor(btnInclude.getContext(), R.color.CameraViewIconColor));
                btnExclude.setBackgroundColor(ContextCompat.getColor(btnExclude.getContext(), R.color.LayoutTwoHighLightButton));
                btnExclude.setTextColor(ContextCompat.getColor(btnExclude.getContext(), android.R.color.white));
            }
        }
    }

    public boolean getStats() { return currentStat; }

    /**
     * Returns early until the views exist and the fragment is attached. It restores clickability
     * but not the button colours, so a later switchStats call is needed to show the chosen button
     * highlighted.
     */
    public void enableFragment(){
        if ( radioExclude == null || radioInclude == null || btnReset == null
        ||   getActivity() == null ) return;

        radioExclude.setClickable(true);
        radioInclude.setClickable(true);
        radioExclude.setActivated(true);
        radioInclude.setActivated(true);
        radioInclude.setEnabled(true);
        radioExclude.setEnabled(true);

        btnInclude.setClickable(true);
        btnExclude.setClickable(true);
        btnReset.setClickable(true);
        btnReset.setTextColor(ContextCompat.getColor(getContext(), R.color.viewCameraSeperateLine));
    }

    /**
     * The disabled colours ignore currentStat: include is always grey on white text and exclude
     * white with grey text.
     */
    public void disableFragment (){
        if ( radioExclude == null || radioInclude == null || btnReset == null
        ||   getActivity() == null ) return;

        radioExclude.setClickable(false);
        radioInclude.setClickable(false);
        radioExclude.setActivated(false);
        radioInclude.setActivated(false);
        radioInclude.setEnabled(false);
        radioExclude.setEnabled(false);

        btnInclude.setClickable(false);
        btnExclude.setClickable(false);
        btnInclude.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.SettingSummaryText));
        btnInclude.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        btnExclude.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        btnExclude.setTextColor(ContextCompat.getColor(getContext(), R.color.SettingSummaryText));
        btnReset.setClickable(false);
        btnReset.setTextColor(ContextCompat.getColor(getContext(), R.color.CameraViewDisableButtonColor));
    }
}
