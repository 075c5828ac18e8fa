package com.alderex.android;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.webrtc.EglBase;
import org.webrtc.EncoderFileRenderer;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * EncoderFileRenderer under the name the camera screen uses: the same MP4 recorder, fed by the
 * newer VideoSink frames, with the microphone's sound as a second, AAC track. Each frame keeps the
 * rotation its sender wrote into it.
 */
public class StreamRecorder extends EncoderFileRenderer implements VideoSink {

    // The microphone as the camera screen starts it: LocalAudioRecorder.initRecording(44100, 1).
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;

    private MediaCodec audioEncoder;
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
    private int audioTrackIndex = -1;

    public StreamRecorder(EglBase.Context sharedContext) {
        super(sharedContext);
        expectedTracks = 2;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        renderFrame(new VideoRenderer.I420Frame(i420.getWidth(), i420.getHeight(), frame.rotation,
                new int[] {i420.getStrideY(), i420.getStrideU(), i420.getStrideV()},
                new ByteBuffer[] {i420.getDataY(), i420.getDataU(), i420.getDataV()}));
    }

    @Override
    public void startRecord(String path, int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioEncoder.start();
        super.startRecord(path, width, height);
    }

    /**
     * A block of the microphone's 16-bit PCM. It is encoded on the render thread, where the muxer
     * is used; blocks that come while no clip is recorded are dropped.
     */
    public void appendAudio(final byte[] pcm) {
        renderThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!recording || audioEncoder == null) return;
                int index = audioEncoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    audioEncoder.getInputBuffer(index).put(pcm);
                    audioEncoder.queueInputBuffer(index, 0, pcm.length, (System.nanoTime() - startRecordTime) / 1000, 0);
                }
                drainAudio(false);
            }
        });
    }

    /** Writes what the audio encoder has ready; at the end of the stream, until its last buffer. */
    private void drainAudio(boolean endOfStream) {
        while (true) {
            int index = audioEncoder.dequeueOutputBuffer(audioInfo, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                audioTrackIndex = mediaMuxer.addTrack(audioEncoder.getOutputFormat());
                if (++trackCounter == expectedTracks) mediaMuxer.start();
            } else if (index >= 0) {
                if (trackCounter == expectedTracks && audioInfo.size > 0 && (audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                    mediaMuxer.writeSampleData(audioTrackIndex, audioEncoder.getOutputBuffer(index), audioInfo);
                audioEncoder.releaseOutputBuffer(index, false);
                if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /** The audio encoder ends its stream and is released before the video encoder and the muxer. */
    @Override
    public void stopRecord(Context context, Runnable callback) {
        ThreadUtils.invokeAtFrontUninterruptibly(renderThreadHandler, new Runnable() {
            @Override
            public void run() {
                int index = audioEncoder.dequeueInputBuffer(10000);
                if (index >= 0)
                    audioEncoder.queueInputBuffer(index, 0, 0, (System.nanoTime() - startRecordTime) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drainAudio(true);
                audioEncoder.stop();
                audioEncoder.release();
                audioEncoder = null;
            }
        });
        super.stopRecord(context, callback);
    }
}
