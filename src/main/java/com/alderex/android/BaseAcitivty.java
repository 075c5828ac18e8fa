/*
 * Base activity that only forwards onCreate and onDestroy to AppCompatActivity, so subclasses get
 * AppCompatActivity behavior through it.
 */
package com.alderex.android;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class BaseAcitivty extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
