/* Part of the org.webrtc stand-in (see package-info). */
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
