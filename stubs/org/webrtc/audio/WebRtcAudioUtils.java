/* Part of the org.webrtc stand-in (see org.webrtc's package-info). */
package org.webrtc.audio;

public final class WebRtcAudioUtils {
    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }
}
