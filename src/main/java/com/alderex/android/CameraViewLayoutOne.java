/*
 * Shows one camera status page: text values for quality, signal and battery, a Wi-Fi icon and a
 * battery icon chosen and tinted by level, and a speedometer icon with a popup button switched by
 * updateStatsFragment. onCreateView looks up all views, and the setters write straight into them.
 * A value set before the view exists is dropped, not stored, because each setter first tests its
 * view for null. The host supplies the popup button's click listener through
 * setBtnPopupWindowOnClickListener.
 */
package com.alderex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

public class CameraViewLayoutOne extends Fragment {

    TextView  qualityValue;
    TextView  signalValue;
    TextView  batteryValue;
    CardView  btnPopupWindow;
    ImageView imBattery;
    ImageView imWifiSignal;
    ImageView imSpeedometer;
    TextView txtPopup;

    /**
     * Returns a new page; the context is not stored and no arguments are set.
     */
    public static Fragment newInstance(Context context) {
        return new CameraViewLayoutOne ();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the XML root's layout params are not resolved against the
        // container; the fragment host attaches the returned view.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.camera_view_page_one, null);
        qualityValue = layout.findViewById(R.id.quality_value);
        signalValue  = layout.findViewById(R.id.signal_value);
        batteryValue = layout.findViewById(R.id.battery_value);
        imWifiSignal = layout.findViewById(R.id.im_network_wifi);
        imBattery = layout.findViewById(R.id.im_battery_stat);
        imSpeedometer = layout.findViewById(R.id.im_speedometer);
        txtPopup = layout.findViewById(R.id.txt_popup_text);
        btnPopupWindow = layout.findViewById(R.id.btn_popup_window);
        return layout;
    }

    public void setQualityValue(String value) {
        if ( qualityValue != null) qualityValue.setText(value);
    }

    public void setSignalValue(String value) {
        if ( signalValue != null) signalValue.setText(value);
    }

    public void setBatteryValue(String value) {
        if ( batteryValue != null) batteryValue.setText(value);
    }

    public void setBtnPopupWindowOnClickListener(View.OnClickListener listener){
        if (btnPopupWindow != null) btnPopupWindow.setOnClickListener(listener);
    }

    /**
     * Colours the speedometer icon for enabled or disabled and, on API 21 and above, shows the
     * popup button, enables it to match and colours its label the same way.
     */
    public void updateStatsFragment(boolean enable) {

        if ( imSpeedometer == null ) return;

        // DrawableCompat.wrap returns a drawable that accepts tinting on older API levels, which
        // is why it is set back on the view afterwards.
        Drawable drawable = DrawableCompat.wrap(imSpeedometer.getDrawable());
        if ( enable )
            DrawableCompat.setTint(drawable, ContextCompat.getColor(imSpeedometer.getContext(), R.color.CameraViewIconColor));
        else
            DrawableCompat.setTint(drawable, ContextCompat.getColor(imSpeedometer.getContext(), R.color.SettingSummaryText));

        imSpeedometer.setImageDrawable(drawable);

        // Below API 21 the popup button is hidden whatever the value of enable; btnPopupWindow and
        // txtPopup are taken as found together with imSpeedometer.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            btnPopupWindow.setVisibility(View.VISIBLE);
            btnPopupWindow.setEnabled(enable);

            int textColor = R.color.CameraViewIconColor;
            if ( !enable ) textColor = R.color.SettingSummaryText;
            txtPopup.setTextColor(ContextCompat.getColor(imSpeedometer.getContext(), textColor));
        }
        else btnPopupWindow.setVisibility(View.GONE);
    }

    /**
     * Takes a level from 0 to 5, with 3 and 4 sharing the three-bar icon; any other value keeps
     * the previous icon but still tints it.
     */
    public void setWifiSignal(int level) {
        if ( imWifiSignal != null) {
            switch (level) {
                case 0:
                    imWifiSignal.setImageResource(R.drawable.ic_baseline_signal_wifi_0_bar_24px);
                    break;
                case 1:
                    imWifiSignal.setImageResource(R.drawable.ic_baseline_signal_wifi_1_bar_24px);
                    break;
                case 2:
                    imWifiSignal.setImageResource(R.drawable.ic_baseline_signal_wifi_2_bar_24px);
                    break;
                case 3:
                case 4:
                    imWifiSignal.setImageResource(R.drawable.ic_baseline_signal_wifi_3_bar_24px);
                    break;
                case 5:
                    imWifiSignal.setImageResource(R.drawable.ic_baseline_signal_wifi_4_bar_24px);
                    break;
            }

            // The tint depends only on level: above 2 gets the highlight colour, exactly 2 the
            // medium colour, and 1 or less the low colour. For example, level 4 gives the
            // three-bar icon in the highlight colour.
            Drawable drawable = DrawableCompat.wrap(imWifiSignal.getDrawable());
            if ( level > 2 )
                DrawableCompat.setTint(drawable, ContextCompat.getColor(imWifiSignal.getContext(), R.color.LayoutTwoHighLightButton));
            else
            if ( level > 1 )
                DrawableCompat.setTint(drawable, ContextCompat.getColor(imWifiSignal.getContext(), R.color.ConnectionInfoMedium));
            else
                DrawableCompat.setTint(drawable, ContextCompat.getColor(imWifiSignal.getContext(), R.color.ListViewItemShieldOff));

            imWifiSignal.setImageDrawable(drawable);
        }
    }

    /**
     * Icon steps: 100 is full, 95 shows the 90 icon, 70 shows the 60 icon, and 10 shows the alert
     * icon; values above 100 fall into the 90 step.
     */
    public void setBatteryPercent(int percent) {
        if ( imBattery == null ) return;
        if ( percent == 100 ) imBattery.setImageResource(R.drawable.ic_baseline_battery_full_24px);
        else
        if ( percent >= 90  ) imBattery.setImageResource(R.drawable.ic_baseline_battery_90_24px);
        else
        if ( percent >= 80  ) imBattery.setImageResource(R.drawable.ic_baseline_battery_80_24px);
        else
        if ( percent >= 60  ) imBattery.setImageResource(R.drawable.ic_baseline_battery_60_24px);
        else
        if ( percent >= 50  ) imBattery.setImageResource(R.drawable.ic_baseline_battery_50_24px);
        else
        if ( percent >= 30  ) imBattery.setImageResource(R.drawable.ic_baseline_battery_30_24px);
        else
        if ( percent >= 20  ) imBattery.setImageResource(R.drawable.ic_baseline_battery_20_24px);
        else
            imBattery.setImageResource(R.drawable.ic_baseline_battery_alert_24px);

        Drawable drawable = DrawableCompat.wrap(imBattery.getDrawable());
        // The tint bands differ from the icon bands: 80 and above is highlight, 21 to 79 medium,
        // and 20 or less low, so 20 shows the 20-step icon in the low colour.
        if ( percent >= 80 )
            DrawableCompat.setTint(drawable, ContextCompat.getColor(imBattery.getContext(), R.color.LayoutTwoHighLightButton));
        else
        if ( percent > 20 )
            DrawableCompat.setTint(drawable, ContextCompat.getColor(imBattery.getContext(), R.color.ConnectionInfoMedium));
        else
            DrawableCompat.setTint(drawable, ContextCompat.getColor(imBattery.getContext(), R.color.ListViewItemShieldOff));

        imBattery.setImageDrawable(drawable);
    }
}
