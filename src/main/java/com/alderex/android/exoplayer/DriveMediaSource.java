/*
 * Wraps a Drive file as a single-period media source of known duration, addressed by the file's
 * web content link. Factory collects a load error policy, an end-of-stream flag and a tag, locks
 * them once createMediaSource has been called, and hands them to the private constructor. That
 * constructor builds the DataSpec and a fixed, seekable, non-dynamic timeline up front.
 * prepareSourceInternal then publishes that timeline at once with no manifest.
 */
package com.alderex.android.exoplayer;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

/**
 * Media source for a Google Drive file.
 */
public class DriveMediaSource extends BaseMediaSource implements MediaSource.SourceInfoRefreshListener {

  /**
   * 1024 * 1024 is 1,048,576 bytes, one mebibyte.
   */
  public static final int DEFAULT_LOADING_CHECK_INTERVAL_BYTES = 1024 * 1024;

  public static final class Factory {

    private final DataSource.Factory dataSourceFactory;

    private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private boolean treatLoadErrorsAsEndOfStream;
    @Nullable private Object tag;
    /**
     * Set by the first createMediaSource call. Every setter checks it, so settings cannot change
     * after a source has been built.
     */
    private boolean isCreateCalled;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = Assertions.checkNotNull(dataSourceFactory);
      loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
    }


    public Factory setTag(Object tag) {
      // checkState throws IllegalStateException once createMediaSource has run.
      Assertions.checkState(!isCreateCalled);
      this.tag = tag;
      return this;
    }


    @Deprecated
    public Factory setMinLoadableRetryCount(int minLoadableRetryCount) {
      // Wraps the retry count in a DefaultLoadErrorHandlingPolicy through the normal setter, so it
      // replaces any policy set earlier and is subject to the same lock.
      return setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(minLoadableRetryCount));
    }


    public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
      Assertions.checkState(!isCreateCalled);
      this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
      return this;
    }


    public Factory setTreatLoadErrorsAsEndOfStream(boolean treatLoadErrorsAsEndOfStream) {
      Assertions.checkState(!isCreateCalled);
      this.treatLoadErrorsAsEndOfStream = treatLoadErrorsAsEndOfStream;
      return this;
    }


    public DriveMediaSource createMediaSource(File fileDrive, Drive driveService, long durationUs) {
      isCreateCalled = true;
      return new DriveMediaSource(
          fileDrive,
          dataSourceFactory,
          driveService,
          durationUs,
          loadErrorHandlingPolicy,
          treatLoadErrorsAsEndOfStream,
          tag);
    }


    public DriveMediaSource createMediaSource(
        File fileId,
        Drive driveService,
        long durationUs,
        @Nullable Handler eventHandler,
        @Nullable MediaSourceEventListener eventListener) {
      DriveMediaSource mediaSource = createMediaSource(fileId, driveService, durationUs);
      // The listener is attached only when both handler and listener are given; if either is null,
      // the source is returned without an event listener.
      if (eventHandler != null && eventListener != null) {
        mediaSource.addEventListener(eventHandler, eventListener);
      }
      return mediaSource;
    }
  }

  private final DataSpec dataSpec;
  private final DataSource.Factory dataSourceFactory;
  private final Drive mDriveService;
  private final long durationUs;
  private final Timeline timeline;
  private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
  private final boolean treatLoadErrorsAsEndOfStream;

  @Nullable private final Object tag;
  @Nullable private TransferListener transferListener;

  /**
   * @param fileDrive The Drive file
   * @param dataSourceFactory A factory for {@link DataSource} instances.
   * @param driveService The drive service
   * @param durationUs The duration of this video in microseconds
   * @param minLoadableRetryCount The minimum number of times to retry if a loading error occurs.
   */
  @SuppressWarnings("deprecation")
  public DriveMediaSource(
          File fileDrive,
          DataSource.Factory dataSourceFactory,
          Drive driveService,
          long durationUs,
          int minLoadableRetryCount) {
    // The retry-count form: load errors are not treated as end of stream, and there is no tag.
    this(
            fileDrive,
            dataSourceFactory,
            driveService,
            durationUs,
            new DefaultLoadErrorHandlingPolicy(minLoadableRetryCount),
            /* treatLoadErrorsAsEndOfStream= */ false,
            /* tag= */ null);
  }

  /**
   * @param fileId The Drive file
   * @param dataSourceFactory A factory for {@link DataSource} instances.
   * @param driveService The drive service
   * @param durationUs The duration of this video in microseconds
   * @param loadErrorHandlingPolicy The {@link LoadErrorHandlingPolicy}.
   * @param treatLoadErrorsAsEndOfStream Whether load errors are treated as the end of the stream.
   * @param tag A tag to use for the source.
   */
  @SuppressWarnings("deprecation")
  private DriveMediaSource(
          File fileId,
          DataSource.Factory dataSourceFactory,
          Drive driveService,
          long durationUs,
          LoadErrorHandlingPolicy loadErrorHandlingPolicy,
          boolean treatLoadErrorsAsEndOfStream,
          @Nullable Object tag) {

    this.dataSourceFactory = dataSourceFactory;
    this.mDriveService = driveService;
    this.durationUs = durationUs;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    this.treatLoadErrorsAsEndOfStream = treatLoadErrorsAsEndOfStream;
    this.tag = tag;

    // The request URI is the file's web content link, and FLAG_ALLOW_GZIP lets the server send a
    // gzip-compressed response.
    dataSpec = new DataSpec(Uri.parse(fileId.getWebContentLink()), DataSpec.FLAG_ALLOW_GZIP);
    // The arguments are the duration, seekable true and dynamic false, so the player sees one
    // fixed-length period that can be seeked anywhere within durationUs.
    timeline =
            new SinglePeriodTimeline(durationUs, true, false, tag);
  }

  // MediaSource implementation.

  @Override
  protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
    // The timeline is already known from construction, so it is reported immediately with a null
    // manifest instead of after any loading.
    transferListener = mediaTransferListener;
    refreshSourceInfo(timeline, null);
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {

  }

  @Override
  public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
    return null;
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
  }

  @Override
  protected void releaseSourceInternal() {
  }

  @Override
  public void onSourceInfoRefreshed(MediaSource source, Timeline timeline, @Nullable Object manifest) {
  }

  @Override
  @Nullable
  public Object getTag() {
    // Returns the tag set through Factory.setTag, or null when the public constructor was used.
    return tag;
  }

}
