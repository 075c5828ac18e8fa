/* Part of the org.webrtc stand-in (see package-info): carries no sound. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
