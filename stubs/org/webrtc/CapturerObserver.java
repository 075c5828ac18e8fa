/* Part of the org.webrtc stand-in (see package-info). */
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
