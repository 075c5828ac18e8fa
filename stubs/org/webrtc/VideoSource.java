/* Part of the org.webrtc stand-in (see package-info): frames from a capturer to its tracks. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override
            public void onFrameCaptured(VideoFrame frame) {
                for (VideoTrack track : tracks) track.deliver(frame);
            }
        };
    }

    public void dispose() {
        tracks.clear();
    }
}
