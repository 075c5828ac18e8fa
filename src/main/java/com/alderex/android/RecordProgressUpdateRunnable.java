/*
 * Writes the downloader's progress as "N%" into the record's album label. The progress is read on
 * the UI thread when this runs, so the label can be ahead of the moment the update was posted.
 */
package com.alderex.android;

import com.google.api.client.googleapis.media.MediaHttpDownloader;

class RecordProgressUpdateRunnable implements Runnable
{
    final MediaHttpDownloader downloader;
    final RecordProgressListener listener;

    RecordProgressUpdateRunnable(RecordProgressListener _listener, MediaHttpDownloader _downloader)
    {
        listener = _listener;
        downloader = _downloader;
    }

    public void run()
    {
        // Truncates the 0-to-1 fraction: 0.999 shows 99, and 100 appears only once progress
        // reaches exactly 1.0.
        int percentage = (int) (downloader.getProgress() * 100);
        listener.record.album.txtPercentage.setText(percentage + "%");
    }
}
