/* Part of the org.webrtc stand-in (see org.webrtc's package-info). */
package org.webrtc.voiceengine;

import android.os.Build;

public final class WebRtcAudioUtils {
    public static boolean runningOnLollipopOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
