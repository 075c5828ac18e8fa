/* Part of the org.webrtc stand-in (see package-info): an EGL context that draws nothing. */
package org.webrtc;

import android.view.Surface;

public abstract class EglBase {

    public interface Context {
    }

    public static final int[] CONFIG_PLAIN = {};
    public static final int[] CONFIG_RECORDABLE = {1};

    /**
     * Always EglBase14 here; WebRTC picks the class by the device's EGL support.
     */
    public static EglBase create() {
        return new EglBase14(null, CONFIG_PLAIN);
    }

    public abstract Context getEglBaseContext();

    public abstract void createSurface(Surface surface);

    public abstract void makeCurrent();

    public abstract void swapBuffers();

    public abstract int surfaceWidth();

    public abstract int surfaceHeight();

    public abstract void release();
}
