/* Part of the org.webrtc stand-in (see package-info). */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    boolean isScreencast();
}
