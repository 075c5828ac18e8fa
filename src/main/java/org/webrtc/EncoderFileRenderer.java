/*
 * Records incoming video frames to an MP4 file by drawing each one with OpenGL onto the input
 * surface of an H.264 MediaCodec encoder and passing the encoded output to a MediaMuxer. All EGL
 * and codec work runs on one private HandlerThread. startRecord builds the encoder, EGL surface
 * and drawer there, renderFrame posts each frame to it, and stopRecord tears everything down on
 * that same thread before notifying listeners. The muxer is started only after the encoder reports
 * its output format and the video track is added. Helper methods convert between I420, NV12,
 * grayscale and packed RGB pixel data.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import org.webrtc.voiceengine.WebRtcAudioUtils;

public class EncoderFileRenderer implements VideoRenderer.Callbacks {

    /**
     * Shared by every instance; when set, it receives the output path at the end of each
     * stopRecord.
     */
    public static EncoderFileRendererEvents eventCallbacks;

    /**
     * The constructor casts the shared context, so passing anything but an EglBase14.Context fails
     * there with ClassCastException.
     */
    EglBase14.Context eglContext;
    private static final String TAG = "EncoderFileRenderer";
    /**
     * Every EGL and MediaCodec call goes through this thread, because the EGL context made current
     * in startRecord belongs to it.
     */
    private final HandlerThread renderThread;
    protected final Handler renderThreadHandler;

    private Surface mInputSurface;

    /**
     * Becomes true only at the end of a successful startRecord and false inside stopRecord; frames
     * arriving while it is false are not drawn but are still released.
     */
    public boolean recording;

    private EglBase eglBase;
    private GlRectDrawer drawer;

    RendererCommon.YuvUploader yuvUploader = new RendererCommon.YuvUploader();

    private int outputFileWidth;
    private int outputFileHeight;
    private int outputFrameSize;

    MediaCodec mediaCodec;
    protected MediaMuxer mediaMuxer;
    MediaCodec.BufferInfo bufferInfo;

    /**
     * Holds -1 until the encoder's output format is added to the muxer.
     */
    int videoTrackIndex = -1;

    int frameCounter;
    static int FRAME_RATE = 30;

    private String outputFileName;

    public int currentAngle = 0;

    /**
     * Counts tracks added to the muxer; writing and muxer.stop both require it to equal
     * expectedTracks.
     */
    protected int trackCounter = 0;
    // The muxer starts once this many tracks are added: the video track alone here.
    protected int expectedTracks = 1;

    public EncoderFileRenderer(EglBase.Context sharedContext) {
        renderThread = new HandlerThread(TAG);
        renderThread.start();
        renderThreadHandler = new Handler(renderThread.getLooper());
        recording = false;
        eglContext = (EglBase14.Context) sharedContext;
    }

    /**
     * Base for presentation timestamps, taken from System.nanoTime when recording starts.
     */
    protected long startRecordTime;
    long lastFramesUs;

    /**
     * Width and height must both be even. The encoder is configured on the caller's thread, then
     * its input surface, the EGL surface and the drawer are created on the render thread while the
     * caller blocks. IOException is printed and rethrown.
     */
    public void startRecord(String path, int width, int height) throws IOException {
        if (width % 2 == 1 || height % 2 == 1) {
            throw new IllegalArgumentException("Does not support uneven width or height");
        }
        outputFileName = path;
        outputFileWidth = width;
        outputFileHeight = height;
        // Bytes in one 4:2:0 frame, for example 640x480 gives 307200 * 3 / 2 = 460800.
        outputFrameSize = outputFileWidth * outputFileHeight * 3 / 2;
        try {
            bufferInfo = new MediaCodec.BufferInfo();

            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outputFileWidth, outputFileHeight);
            // For example, 1280x720 at 30 fps gives 32 * 921600 * 30 / 100 = 8847360 bits per
            // second.
            int bitRate = 32 * outputFileWidth * outputFileHeight * FRAME_RATE / 100;
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested every ten seconds.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface after configure and before start. Running
            // this on the render thread keeps the EGL surface current on the thread that later
            // draws.
            ThreadUtils.invokeAtFrontUninterruptibly(renderThreadHandler, new Runnable() {
                @Override
                public void run() {
                    mInputSurface = mediaCodec.createInputSurface();
                    eglBase = new EglBase14(eglContext, EglBase.CONFIG_RECORDABLE);
                    eglBase.createSurface(mInputSurface);
                    eglBase.makeCurrent();
                    drawer = new GlRectDrawer();
                    mediaCodec.start();
                }
            });
            // The muxer is created here but started only in renderFrameOnRenderThread, once the
            // track count reaches expectedTracks.
            mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            startRecordTime = System.nanoTime();
            lastFramesUs = 0;
            frameCounter = 0;
            stopFlag = false;
            recording = true;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private boolean stopFlag;

    public interface EncoderFileRendererEvents {
        public void onRecordFinshed(String path);
    }

    Runnable stopRunnable = null;

    /**
     * A successful startRecord must come first, because mediaCodec and mediaMuxer are used here
     * without null checks. The body runs on the render thread while the caller waits. The encoder
     * is stopped before the muxer, then the GL resources are released before both callbacks run.
     */
    public void stopRecord(Context context, final Runnable callback) {
        ThreadUtils.invokeAtFrontUninterruptibly(renderThreadHandler, new Runnable() {
            @Override
            public void run() {
                stopRunnable = callback;
                recording = false;
                // Drops frame runnables still queued by renderFrame, so none of them reaches the
                // codec after it is released below.
                renderThreadHandler.removeCallbacksAndMessages(null);
                mediaCodec.stop();
                // The muxer starts only once every track's format is known; before that it is only
                // released.
                if (trackCounter == expectedTracks) mediaMuxer.stop();
                mediaMuxer.release();
                mediaMuxer = null;
                mediaCodec.release();
                mediaCodec = null;
                // Reset so the next startRecord can add its track and start a fresh muxer.
                trackCounter = 0;
                videoTrackIndex = -1;
                stopFlag = false;
                if (drawer != null) {
                    drawer.release();
                    drawer = null;
                }
                if (eglBase != null) {
                    eglBase.release();
                    eglBase = null;
                }
                if (mInputSurface != null) {
                    mInputSurface.release();
                    mInputSurface = null;
                }
                if (eventCallbacks != null) {
                    eventCallbacks.onRecordFinshed(outputFileName);
                }
                if (stopRunnable != null) {
                    stopRunnable.run();
                }
            }
        });
    }

    @Override
    public void renderFrame(final VideoRenderer.I420Frame frame) {
        renderThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                renderFrameOnRenderThread(frame);
            }
        });
    }

    /**
     * The texture matrix is rotated by currentAngle and combined with a layout matrix that fits
     * the frame's aspect ratio to the output's, for example a 640x480 frame (1.33) into a 1280x720
     * file (1.78).
     */
    private void renderFrameOnRenderThread(VideoRenderer.I420Frame frame) {
        float frameAspectRatio = frame.rotatedWidth() / (float) frame.rotatedHeight();
        final float[] texMatrix = RendererCommon.rotateTextureMatrix(frame.samplingMatrix, currentAngle);
        final float[] drawMatrix = RendererCommon.getLayoutMatrix(false, frameAspectRatio, outputFileWidth / (float) outputFileHeight);
        final float[] finalMatrix = RendererCommon.multiplyMatrices(texMatrix, drawMatrix);

        if (recording) {
            eglBase.makeCurrent();
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Draw.
            if (frame.yuvFrame) {
                final int[] yuvTextures =
                        yuvUploader.uploadYuvData(frame.width, frame.height, frame.yuvStrides, frame.yuvPlanes);
                drawer.drawYuv(yuvTextures, finalMatrix, frame.rotatedWidth(), frame.rotatedHeight(),
                        0 /* viewportX */, 0 /* viewportY */, eglBase.surfaceWidth(), eglBase.surfaceHeight());
            } else {
                drawer.drawOes(frame.textureId, finalMatrix, frame.rotatedWidth(), frame.rotatedHeight(),
                        0 /* viewportX */, 0 /* viewportY */, eglBase.surfaceWidth(), eglBase.surfaceHeight());
            }

            // Swapping submits the drawn image to the encoder's input surface.
            eglBase.swapBuffers();

            // Starting at 0 lets the loop run at least once. Polling with a zero timeout drains
            // every ready output buffer without blocking and stops at INFO_TRY_AGAIN_LATER.
            int outIndex = 0;
            // Elapsed wall-clock time in microseconds, for example 2.5 seconds after start gives
            // 2500000. It replaces the codec's own timestamp on every buffer drained in this pass.
            long presentationTimeUs = (System.nanoTime() - startRecordTime) / 1000;
            while (true) {
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                }
                outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                bufferInfo.presentationTimeUs = presentationTimeUs;
                if (outIndex >= 0) {
                    ByteBuffer buffer = null;
                    // API 21 and newer return the single buffer by index; older devices index into
                    // the buffer array.
                    if (WebRtcAudioUtils.runningOnLollipopOrHigher()) {
                        buffer = mediaCodec.getOutputBuffer(outIndex);
                    } else {
                        buffer = mediaCodec.getOutputBuffers()[outIndex];
                    }
                    // Restricts the buffer to the valid encoded bytes before it is written.
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    // Codec config data is not written as a sample.
                    if (trackCounter == expectedTracks && ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 || bufferInfo.size == 0)) {
                        mediaMuxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
                        frameCounter++;
                    }
                    mediaCodec.releaseOutputBuffer(outIndex, false);
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = mediaCodec.getOutputFormat();
                    videoTrackIndex = mediaMuxer.addTrack(outputFormat);
                    if (++trackCounter == expectedTracks) mediaMuxer.start();
                }
            }
        }
        // Runs whether or not anything was drawn, so every posted frame is returned.
        VideoRenderer.renderFrameDone(frame);
    }

    /**
     * Posts the quit behind any queued work and waits for it, so it must not be called on the
     * render thread itself, where the wait would never end.
     */
    public void release() {
        final CountDownLatch cleanupBarrier = new CountDownLatch(1);
        renderThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                renderThread.quit();
                cleanupBarrier.countDown();
            }
        });
        ThreadUtils.awaitUninterruptibly(cleanupBarrier);
    }

    /**
     * Adds a fixed 132 to the frame's time offset, for example frame 30 at 30 fps gives 132 +
     * 1000000 = 1000132.
     */
    private static long computePresentationTime(int frameCount) {
        return 132 + frameCount * 1000000 / FRAME_RATE;
    }

    /**
     * Copies the Y plane as is, then interleaves the chroma. U is read from the plane starting at
     * size and V from the plane starting at size + size/4. For a 4x2 image, size is 8, giving
     * NV12[8..11] = U0, V0, U1, V1. Both arrays need at least size * 3 / 2 bytes.
     */
    private static void I420_NV12(byte[] I420, byte[] NV12, int width, int height) {
        int size = width * height;
        int offset = size * 3 / 2;
        int cIndex = 0;
        int cIndex_k = size / 4;


        System.arraycopy(I420, 0, NV12, 0, size); // Y

        for (int i = size; i < offset; i++) {
            if (i % 2 == 0) {
                NV12[i] = I420[size + cIndex++];// 偶数位置，存储Cb信号
            } else {
                NV12[i] = I420[size + cIndex_k++]; // 奇数位置，存储Cr信号
            }
        }
    }

    /**
     * Produces only a grayscale luma plane of width*height bytes. Configs other than ARGB_8888 and
     * RGB_565 leave it all zeros. The bitmap is recycled, so the caller must not use it
     * afterwards.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        byte[] yuv = new byte[bitmap.getWidth() * bitmap.getHeight()];
        int len = bitmap.getWidth() * bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        if (config == Bitmap.Config.ARGB_8888) {
            ByteBuffer buffer = ByteBuffer.allocate(len * 4);
            bitmap.copyPixelsToBuffer(buffer);
            byte[] data = buffer.array();

            for (int i = 0; i < len; i++) {
                int p = i * 4;
                int r = data[p + 0] & 0xff;
                int g = data[p + 1] & 0xff;
                int b = data[p + 2] & 0xff;
                // White, with r = g = b = 255, gives 0.9999 * 255 = 254.97, stored as 254.
                yuv[i] = (byte) (0.2989 * r + 0.587 * g + 0.114 * b); //转换成黑白后将其作为Y通道
            }
        }
        if (config == Bitmap.Config.RGB_565) {
            ByteBuffer buffer = ByteBuffer.allocate(len * 2);
            bitmap.copyPixelsToBuffer(buffer);
            byte[] data = buffer.array();

            for (int i = 0; i < len; i++) {
                int p = i * 2;
                // The 5-bit and 6-bit fields are shifted up to the 0..255 range.
                // Each pixel is a little-endian 16-bit value: the red bits are in the second byte.
                int r = data[p + 1] & 0xf8;
                int g = ((data[p + 1] & 0x07) << 5) + ((data[p + 0] & 0xe0) >> 5);
                // For example, a first byte of 0x1f becomes 31 << 3 = 248.
                int b = (data[p + 0] & 0x1f) << 3;
                yuv[i] = (byte) (0.2989 * r + 0.587 * g + 0.114 * b); //转换成黑白后将其作为Y通道
            }
        }
        bitmap.recycle();
        return yuv;
    }

    /**
     * Reads a Y plane of w*h bytes followed by rows of interleaved chroma pairs, the first byte of
     * each pair taken as U and the second as V. Each output int packs alpha 0xff, blue in bits 16
     * to 23, green in bits 8 to 15 and red in the low byte.
     */
    public void YUV420_RGB888(int[] bufferOut, byte[] bufferIn, int w, int h)
            throws NullPointerException, IllegalArgumentException {

        final int imgBytes = w * h;

        if (bufferOut == null) {
            throw new NullPointerException("buffer out is null");
        }

        if (bufferOut.length < imgBytes) {
            throw new IllegalArgumentException("buffer out size " + bufferOut.length
                    + " < minimum " + imgBytes);

        }

        if (bufferIn == null) {
            throw new NullPointerException("buffer 'fg' is null");
        }

        if (bufferIn.length < (imgBytes * 3) / 2) {
            throw new IllegalArgumentException("buffer fg size " + (bufferIn.length)
                    + " < minimum " + ((imgBytes * 3) / 2));
        }

        int x, y;
        int yValue;
        int uValue = 0;
        int vValue = 0;
        int r, g, b;
        int ur, ug;

        for (y = 0; y < h; ++y) {
            final int ibase = y * w;
            final int obase = y * w;
            // Two image rows share one chroma row of w bytes, so rows 2 and 3 both read from
            // imgBytes + w.
            final int uvbase = imgBytes + ((y >> 1) * w);
            for (x = 0; x < w; ++x) {
                yValue = (bufferIn[ibase + x]);
                if (yValue < 0) yValue = 255 + yValue;

                // U and V are shared by two neighbouring pixels.
                if ((x & 1) == 1) {
                } else {
                    // For w = 8, h = 4 and row y = 3, pixel x = 6 reads its pair at 32 + 8 + 6 =
                    // 46.
                    final int uvidx = uvbase + ((x >> 1) * 2);
                    uValue = (bufferIn[uvidx]);
                    vValue = (bufferIn[uvidx + 1]);
                    if (uValue < 0) uValue = 127 + uValue;
                    else uValue -= 128;
                    if (vValue < 0) vValue = 127 + vValue;
                    else vValue -= 128;
                }

                // Shift-add approximations of the conversion factors: red gains 1.40625 V, green
                // loses 0.15625 U + 0.28125 V, and blue gains 1.765625 U.
                ur = vValue + (vValue >> 2) + (vValue >> 3) + (vValue >> 5);
                ug = (uValue >> 2) - (uValue >> 4) - (uValue >> 5) + (vValue >> 1) - (vValue >> 3) - (vValue >> 4) - (vValue >> 5);

                r = yValue + ur;
                g = yValue - ug;
                b = yValue + (uValue + (uValue >> 1) + (uValue >> 2) + (uValue >> 6));

                // Clamping keeps each channel within 0..255 so it cannot spill into a neighbouring
                // byte of the packed int.
                if (r < 0) r = 0;
                else if (r > 255) r = 255;
                if (g < 0) g = 0;
                else if (g > 255) g = 255;
                if (b < 0) b = 0;
                else if (b > 255) b = 255;

                bufferOut[obase + x] = 0xff000000 | (b << 16) | (g << 8) | r;
            }
        }

    }
}
