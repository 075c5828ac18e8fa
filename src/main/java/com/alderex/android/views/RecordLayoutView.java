/*
 * A View subclass that holds a list field of CameraViewAlbum2.CRecord, initially null; its three
 * constructors only forward to View, so it measures and draws like a plain View.
 */
package com.alderex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.alderex.android.CameraViewAlbum2;

import java.util.ArrayList;

public class RecordLayoutView extends View {

    private ArrayList<CameraViewAlbum2.CRecord> records = null;
    public RecordLayoutView(Context context) {
        super(context);
    }

    public RecordLayoutView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    public RecordLayoutView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }


}
