/*
 * Carries a percentage computed on the download thread and writes it as "N%" into the label of the
 * record's album screen, on the UI thread.
 */
package com.alderex.android;

class RecordLoadingPercentRunnable implements Runnable
{
    /**
     * Fixed when the runnable is posted, so the label shows the progress from that moment even if
     * the download moves on before this runs.
     */
    final int percent;
    final RecordLoadingProgressListener listener;

    RecordLoadingPercentRunnable(RecordLoadingProgressListener _listener, int percent)
    {
        listener = _listener;
        this.percent = percent;
    }

    public void run()
    {
        listener.record.album.txtPercentage.setText(percent + "%");
    }
}
