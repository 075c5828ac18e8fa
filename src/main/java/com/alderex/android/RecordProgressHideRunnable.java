/*
 * Runs on the UI thread when RecordProgressListener sees a completed download, and hides the
 * percentage label of the record's album screen.
 */
package com.alderex.android;

import android.view.View;

class RecordProgressHideRunnable implements Runnable
{
    final RecordProgressListener listener;

    RecordProgressHideRunnable(RecordProgressListener _listener)
    {
        listener = _listener;
    }

    public void run()
    {
        listener.record.album.txtPercentage.setVisibility(View.GONE);
    }
}
