/*
 * Runs on the UI thread after RecordLoadingProgressListener sees a finished download, and hides
 * the percentage label of the record's album screen.
 */
package com.alderex.android;

import android.view.View;

class RecordLoadingHideRunnable implements Runnable
{
    final RecordLoadingProgressListener listener;

    RecordLoadingHideRunnable(RecordLoadingProgressListener _listener)
    {
        listener = _listener;
    }

    public void run()
    {
        listener.record.album.txtPercentage.setVisibility(View.GONE);
    }
}
