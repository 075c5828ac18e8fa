/* Part of the org.webrtc stand-in (see package-info). */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
