/*
 * Reports one record's download progress to its album screen: updates while in progress and a hide
 * on completion, both posted to the UI thread, with other states ignored. Unlike
 * RecordLoadingProgressListener, it never aborts the download, and it hands the downloader itself
 * to the update runnable.
 */
package com.alderex.android;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;

import java.io.IOException;

class RecordProgressListener implements MediaHttpDownloaderProgressListener
{
    final CameraViewAlbum2.CRecord  record;

    RecordProgressListener(CameraViewAlbum2.CRecord _record)
    {
        record = _record;
    }

    public void progressChanged(MediaHttpDownloader downloader) throws IOException
    {
        switch (downloader.getDownloadState())
        {
            case MEDIA_IN_PROGRESS:
            {
                // The downloader, not a number, is passed here, so the percentage is read later
                // when the runnable runs on the UI thread.
                record.album.runOnUiThread(new RecordProgressUpdateRunnable(this, downloader));
                return;
            }
            case MEDIA_COMPLETE:
            {
                record.album.runOnUiThread(new RecordProgressHideRunnable(this));
                return;
            }
        }
    }
}
