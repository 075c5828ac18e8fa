/* Part of the org.webrtc stand-in (see package-info): the matrix helpers are plain arithmetic. */
package org.webrtc;

import android.opengl.Matrix;

import java.nio.ByteBuffer;

public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** Uploads nothing; hands out three texture names. */
    public static class YuvUploader {
        private final int[] textures = {1, 2, 3};

        public int[] uploadYuvData(int width, int height, int[] strides, ByteBuffer[] planes) {
            return textures;
        }
    }

    public static float[] rotateTextureMatrix(float[] textureMatrix, float rotationDegree) {
        float[] rotation = new float[16];
        Matrix.setRotateM(rotation, 0, rotationDegree, 0, 0, 1);
        adjustOrigin(rotation);
        return multiplyMatrices(textureMatrix, rotation);
    }

    public static float[] multiplyMatrices(float[] a, float[] b) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, a, 0, b, 0);
        return result;
    }

    public static float[] getLayoutMatrix(boolean mirror, float videoAspectRatio, float displayAspectRatio) {
        float scaleX = 1;
        float scaleY = 1;
        if (displayAspectRatio > videoAspectRatio) scaleY = videoAspectRatio / displayAspectRatio;
        else scaleX = displayAspectRatio / videoAspectRatio;
        if (mirror) scaleX *= -1;
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, scaleX, scaleY, 1);
        adjustOrigin(matrix);
        return matrix;
    }

    /** Moves the centre of a (0,0)-(1,1) texture transform back from the origin. */
    private static void adjustOrigin(float[] matrix) {
        matrix[12] -= 0.5f * (matrix[0] + matrix[4]);
        matrix[13] -= 0.5f * (matrix[1] + matrix[5]);
        matrix[12] += 0.5f;
        matrix[13] += 0.5f;
    }
}
