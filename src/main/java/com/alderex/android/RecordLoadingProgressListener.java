/*
 * Reports the download progress of one record to its album screen. While the download runs, it
 * posts the whole-number percentage to the UI thread, and when it completes, it posts a runnable
 * that hides the label; other download states are ignored. The IOException thrown from this
 * callback is how a record that is no longer the album's loadingRecord stops its own download.
 */
package com.alderex.android;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;

import java.io.IOException;

class RecordLoadingProgressListener implements MediaHttpDownloaderProgressListener
{
    final CameraViewAlbum2.CRecord  record;

    RecordLoadingProgressListener(CameraViewAlbum2.CRecord _record)
    {
        record = _record;
    }

    public void progressChanged(MediaHttpDownloader downloader) throws IOException
    {
        switch (downloader.getDownloadState())
        {
            case MEDIA_IN_PROGRESS:
            {
                // getProgress is a fraction from 0 to 1, and the cast truncates it: 0.437 becomes
                // 43, and only a full 1.0 gives 100.
                int percent = (int) (downloader.getProgress() * 100);

                //abort the download once another record has started loading
                if(record.album.loadingRecord != record) throw new IOException();
                // The percentage is computed here, on the download thread, and passed by value, so
                // the UI runnable never touches the downloader.
                record.album.runOnUiThread(new RecordLoadingPercentRunnable(this, percent));

                return;
            }
            case MEDIA_COMPLETE:
            {
                record.album.runOnUiThread(new RecordLoadingHideRunnable(this));
                return;
            }
        }
    }
}
