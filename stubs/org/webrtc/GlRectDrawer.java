/* Part of the org.webrtc stand-in (see package-info): draws nothing. */
package org.webrtc;

public class GlRectDrawer {
    /**
     * Empty here; WebRTC's drawer issues OpenGL draw calls.
     */
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }

    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }

    public void release() {
    }
}
