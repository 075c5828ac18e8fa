/*
 * A settings toggle that, each time its row is bound, may swap its switch widget for a small
 * tinted crown image. The swap happens in onBindViewHolder only when Global.checker is null, the
 * switch has a parent and ignoreLock is false. The fields hold the views touched by the latest
 * bind.
 */
package com.alderex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.alderex.android.Global;
import com.alderex.android.R;
import com.alderex.android.util.SystemUtils;

public class SwitchPreferenceCompatWithLock extends SwitchPreferenceCompat {

    ImageView lockImageView;
    ViewGroup viewParent;
    View switchView;

    /**
     * When set to true before binding, the switch stays in place even while Global.checker is
     * null.
     */
    public boolean ignoreLock = false;

    public SwitchPreferenceCompatWithLock(Context context) {
        super(context);
    }

    public SwitchPreferenceCompatWithLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreferenceCompatWithLock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwitchPreferenceCompatWithLock(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onParentChanged(Preference parent, boolean disableChild) {
        super.onParentChanged(parent, disableChild);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        switchView = holder.findViewById(R.id.switchWidget);
        // The parent is kept so the switch can be removed and the image added to the same
        // container.
        viewParent = (ViewGroup) switchView.getParent();

        // Without a license checker, replace the switch with a lock icon
        if (Global.checker==null && viewParent!=null && !ignoreLock)
        {
            lockImageView = new ImageView(getContext());
            lockImageView.setImageResource(R.drawable.ic_crown);
            // The image takes on the switch's layout params, and the next two lines then set its
            // width and height to 16 dp in pixels.
            lockImageView.setLayoutParams(switchView.getLayoutParams());
            lockImageView.getLayoutParams().width = SystemUtils.convertDpToPixel(16.0F);
            lockImageView.getLayoutParams().height = SystemUtils.convertDpToPixel(16.0F);
            lockImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.videoPlayerBG));
            viewParent.removeView(switchView);
            // addView without an index places the image last in the parent, not at the switch's
            // former position.
            viewParent.addView(lockImageView);
        }
    }
}
