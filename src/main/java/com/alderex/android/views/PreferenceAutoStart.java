/*
 * A preference that, when its row is bound, shows the autostart learn-more string rendered from
 * HTML, with tappable links; the constructors only pass through to Preference.
 */
package com.alderex.android.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.alderex.android.R;

public class PreferenceAutoStart extends Preference {


    public PreferenceAutoStart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceAutoStart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceAutoStart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceAutoStart(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row layout must contain txt_learnmore, or findViewById returns null and setText
        // throws. LinkMovementMethod is what makes the links react to taps; setLinksClickable
        // alone does not.
        TextView tv = (TextView) holder.findViewById(R.id.txt_learnmore);
        tv.setText(Html.fromHtml(getContext().getString(R.string.preference_autostart_learn_more)));
        tv.setLinksClickable(true);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
