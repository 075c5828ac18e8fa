/* Part of the org.webrtc stand-in (see package-info). */
package org.webrtc;

import android.view.Surface;

public class EglBase14 extends EglBase {

    public static class Context implements EglBase.Context {
    }

    private final Context context = new Context();
    private Surface surface;

    public EglBase14(Context sharedContext, int[] configAttributes) {
    }

    @Override
    public Context getEglBaseContext() {
        return context;
    }

    @Override
    public void createSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void makeCurrent() {
    }

    @Override
    public void swapBuffers() {
    }

    /**
     * Always 0 here, as is the height; WebRTC queries the EGL surface.
     */
    @Override
    public int surfaceWidth() {
        return 0;
    }

    @Override
    public int surfaceHeight() {
        return 0;
    }

    @Override
    public void release() {
        surface = null;
    }
}
