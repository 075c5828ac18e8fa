/*
 * Shows a welcome screen whose layout the caller chooses, fills two guide texts with the device
 * name, and lets the user pick a camera mode or a viewer mode. The pick is made by tapping either
 * radio button or the row around it. Each tap stores the mode in selectedMode, enables the right
 * button, shows the matching guide and swaps the row backgrounds. The left and right buttons
 * forward to the AlderexWelcomeEvents object given to newInstance, and the right one also passes
 * selectedMode. The static expand and collapse helpers animate a view's height and are not called
 * by this class.
 */
package com.alderex.android;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import com.alderex.android.util.AppRTCUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentAlderexWelcome1#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentAlderexWelcome1 extends Fragment {

    /**
     * Host callbacks for the two bottom buttons; the right one receives selectedMode, which is 0
     * when nothing was picked, 1 for camera and 2 for viewer.
     */
    public interface AlderexWelcomeEvents{
        void onLeftButtonClicked();
        void onRightButtonClicked(int mode);
    }
    private static final String ARG_PARAM1 = "param1";

    /**
     * Resource id of the layout inflated in onCreateView; it is 0 if the fragment was created
     * without arguments.
     */
    private int layout_id;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentAlderexWelcome1.
     */
    public static FragmentAlderexWelcome1 newInstance(AlderexWelcomeEvents events, int  layout_id) {
        // The layout id goes into the arguments Bundle, but the callback object is only stored in
        // the events field and is not part of the arguments.
        FragmentAlderexWelcome1 fragment = new FragmentAlderexWelcome1();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, layout_id);
        fragment.setArguments(args);
        fragment.events = events;
        return fragment;
    }
    public FragmentAlderexWelcome1() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id is read back from the arguments here, before onCreateView needs it.
        if (getArguments() != null) {
            layout_id = getArguments().getInt(ARG_PARAM1);
        }
    }

    /**
     * Starts at 0; each click handler below sets it to 1 (camera) or 2 (viewer).
     */
    int selectedMode = 0;
    Button btnLeft,btnRight;

    AppCompatRadioButton radioCamera,radioViewer;
    TextView txtViewerGuide,txtCameraGuide;

    LinearLayout viewerRow, cameraRow;

    /**
     * While this is null, the button click handlers do nothing.
     */
    public AlderexWelcomeEvents events=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v  =  inflater.inflate(layout_id, container, false);
        btnLeft = (Button) v.findViewById(R.id.btn_left);
        btnRight = (Button) v.findViewById(R.id.btn_right);

        radioCamera = (AppCompatRadioButton) v.findViewById(R.id.radio_camera);
        radioViewer = (AppCompatRadioButton) v.findViewById(R.id.radio_viewer);

        viewerRow = (LinearLayout) v.findViewById(R.id.ln_viewer_row);
        cameraRow = (LinearLayout) v.findViewById(R.id.ln_camera_row);

        txtViewerGuide = (TextView) v.findViewById(R.id.txt_viewer_guide);
        txtCameraGuide = (TextView) v.findViewById(R.id.txt_camera_guide);

        // The placeholder is replaced before the string is parsed as HTML, so the device name ends
        // up inside the HTML source.
        String viewerHtml = getString(R.string.activity_welcome_viewer_guide);
        viewerHtml = viewerHtml.replace("%1",AppRTCUtils.getDeviceName());

        String cameraHtml = getString(R.string.activity_welcome_camera_guide);
        cameraHtml = cameraHtml.replace("%1",AppRTCUtils.getDeviceName());

        // The two-argument fromHtml exists only from API 24; older releases use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtViewerGuide.setText(Html.fromHtml(viewerHtml,Html.FROM_HTML_MODE_LEGACY));
            txtCameraGuide.setText(Html.fromHtml(cameraHtml,Html.FROM_HTML_MODE_LEGACY));
        } else{
            txtViewerGuide.setText(Html.fromHtml(viewerHtml));
            txtCameraGuide.setText(Html.fromHtml(cameraHtml));
        }

        btnLeft.setOnClickListener(leftButtonClicked);
        btnRight.setOnClickListener(rightButtonClicked);

        // Only radioCamera is tested: a layout with that radio button must also have the viewer
        // radio and both rows. A layout without it has no picker, so selectedMode stays 0.
        if(radioCamera!=null) {
            radioCamera.setOnClickListener(radioClickEvent);
            radioViewer.setOnClickListener(radioClickEvent);

            viewerRow.setOnClickListener(rowClickEvent);
            cameraRow.setOnClickListener(rowClickEvent);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the same listeners as onCreateView again; a new setOnClickListener call replaces
        // the old listener, so no handler is added twice.
        btnLeft.setOnClickListener(leftButtonClicked);
        btnRight.setOnClickListener(rightButtonClicked);

        if(radioCamera!=null) {
            radioCamera.setOnClickListener(radioClickEvent);
            radioViewer.setOnClickListener(radioClickEvent);

            viewerRow.setOnClickListener(rowClickEvent);
            cameraRow.setOnClickListener(rowClickEvent);
        }
    }

    /**
     * Measures the view at its parent's width to get its natural height, then grows it from 1 px
     * to that height. Duration in ms is the height in dp times 2; for example, 300 px at density 2
     * is 150 dp, giving 300 ms.
     */
    public static void expand(final View v) {
        // Measured as the parent's full width, with the height left free.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height becomes WRAP_CONTENT so later content changes can
                // still resize the view; before that it is a fraction of the target, e.g. 300 px
                // at 0.5 gives 150 px.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Returning true tells the animation framework that this animation changes layout
                // bounds.
                return true;
            }
        };

        // Expansion speed of 0.5dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density)*2);
        v.startAnimation(a);
    }

    /**
     * Shrinks the view from its last measured height to nothing, then hides it. The duration uses
     * the same height-in-dp times 2 rule as expand.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    // The last frame only sets GONE, so the layout height keeps the value from the
                    // frame before; expand sets the height again before it grows the view.
                    v.setVisibility(View.GONE);
                }else{
                    // Height shrinks in step with time, e.g. 200 px at 0.25 gives 200 - 50 = 150
                    // px.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 0.5dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density)*2);
        v.startAnimation(a);
    }
    /**
     * Any radio click enables and restyles the right button. The handler then unchecks the other
     * radio itself; any view other than radioCamera is treated as the viewer choice.
     */
    View.OnClickListener radioClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            btnRight.setEnabled(true);
            btnRight.setAlpha(1.0f);
            btnRight.setBackgroundResource(R.drawable.background_purchase_continue_button);

            if(v==radioCamera){
                radioViewer.setChecked(false);
                // The guide texts are only switched when the mode actually changes; selectedMode
                // is updated after this test.
                if(selectedMode!=1) {
                    txtCameraGuide.setVisibility(View.VISIBLE);
                    txtViewerGuide.setVisibility(View.GONE);
                }
                selectedMode = 1;

                cameraRow.setBackgroundResource(R.drawable.background_welcome_option);

                viewerRow.setBackgroundResource(R.drawable.background_border_welcome_option);
            }else{
                radioCamera.setChecked(false);

                if(selectedMode!=2) {
                    txtCameraGuide.setVisibility(View.GONE);
                    txtViewerGuide.setVisibility(View.VISIBLE);
                }
                selectedMode = 2;
                viewerRow.setBackgroundResource(R.drawable.background_welcome_option);
                cameraRow.setBackgroundResource(R.drawable.background_border_welcome_option);
            }
        }
    };

    /**
     * Same effect as radioClickEvent, but a row tap does not pass through the radio button, so
     * this handler also checks the matching radio button itself.
     */
    View.OnClickListener rowClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnRight.setEnabled(true);
            btnRight.setAlpha(1.0f);
            btnRight.setBackgroundResource(R.drawable.background_purchase_continue_button);

            if(v==cameraRow){
                radioViewer.setChecked(false);
                radioCamera.setChecked(true);
                if(selectedMode!=1) {
                    txtCameraGuide.setVisibility(View.VISIBLE);
                    txtViewerGuide.setVisibility(View.GONE);
                }
                selectedMode = 1;
                cameraRow.setBackgroundResource(R.drawable.background_welcome_option);
                viewerRow.setBackgroundResource(R.drawable.background_border_welcome_option);
            }else{
                radioCamera.setChecked(false);
                radioViewer.setChecked(true);

                if(selectedMode!=2) {
                    txtCameraGuide.setVisibility(View.GONE);
                    txtViewerGuide.setVisibility(View.VISIBLE);
                }

                selectedMode = 2;
                viewerRow.setBackgroundResource(R.drawable.background_welcome_option);
                cameraRow.setBackgroundResource(R.drawable.background_border_welcome_option);
            }
        }
    };

    View.OnClickListener leftButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(events!=null){
                events.onLeftButtonClicked();
            }
        }
    };
    View.OnClickListener rightButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(events!=null){
                // Sends the current mode, which is 0 if the user pressed the button before picking
                // anything.
                events.onRightButtonClicked(selectedMode);
            }
        }
    };

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
