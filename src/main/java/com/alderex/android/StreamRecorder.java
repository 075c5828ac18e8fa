package com.alderex.android;

import org.webrtc.EglBase;
import org.webrtc.EncoderFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;

import java.nio.ByteBuffer;

/**
 * EncoderFileRenderer under the name the camera screen uses: the same MP4 recorder, fed by the
 * newer VideoSink frames. Each frame keeps the rotation its sender wrote into it.
 */
public class StreamRecorder extends EncoderFileRenderer implements VideoSink {

    public StreamRecorder(EglBase.Context sharedContext) {
        super(sharedContext);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        renderFrame(new VideoRenderer.I420Frame(i420.getWidth(), i420.getHeight(), frame.rotation,
                new int[] {i420.getStrideY(), i420.getStrideU(), i420.getStrideV()},
                new ByteBuffer[] {i420.getDataY(), i420.getDataU(), i420.getDataV()}));
    }

    /**
     * Microphone blocks for the clip. EncoderFileRenderer's MP4 holds its video track alone (the
     * muxer starts as soon as that track's format is known), so the blocks are not written.
     */
    public void appendAudio(byte[] pcm) {
    }
}
