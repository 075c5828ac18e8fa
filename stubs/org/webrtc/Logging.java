/* Part of the org.webrtc stand-in (see package-info): WebRTC's logging, onto android.util.Log. */
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
