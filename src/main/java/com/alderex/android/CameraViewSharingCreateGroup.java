/*
 * An activity that only shows the create-group layout. It plays the left slide on creation and the
 * right slide on pause, and records itself in AlderexApplication.currentActivity on each resume,
 * as the sharing list does.
 */
package com.alderex.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CameraViewSharingCreateGroup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_view_sharing_create_group);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlderexApplication.currentActivity = this;
    }

    @Override
    protected void onPause() {

        super.onPause();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
