package com.alderex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTotalCaptureResult;

/**
 * The test phone's hardware, which the host (Robolectric) leaves empty: a back camera with a flash
 * and a front camera, whose still captures photograph the scene the test shows, and a microphone at
 * the level the test sets. Used through @Config(shadows = ...).
 */
public final class TestDevice {

    static volatile Bitmap scene;
    static volatile int soundLevel;

    private TestDevice() {
    }

    /** The phone's cameras, and the preview surface its window would give the camera screen. */
    static void install(Context context, TextureView preview) {
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, id == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, id == 0);
            shadowOf(c).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AF_MODE_OFF});
            shadowOf(cameras).addCamera(String.valueOf(id), c);
        }
        if (preview != null) preview.setSurfaceTexture(new SurfaceTexture(0));
    }

    /** What the camera sees from now on: one colour. */
    static void show(int color) {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        scene = picture;
    }

    private static byte[] photograph(int width, int height) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(scene, width, height, false).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    private static final Map<Surface, Reader> readers = new ConcurrentHashMap<>();

    /** A capture session: the preview completes at once, and a still fills the image readers it targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        CameraCaptureSession session;

        private int complete(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            if (callback == null) return 1;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureCompleted(session, request, ShadowTotalCaptureResult.newTotalCaptureResult());
                }
            });
            return 1;
        }

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            return complete(request, callback, handler);
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                Reader reader = readers.get(target);
                if (reader != null && scene != null) reader.deliver(photograph(reader.reader.getWidth(), reader.reader.getHeight()));
            }
            return complete(request, callback, handler);
        }

        @Implementation
        protected void stopRepeating() {
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    /** An image reader that hands out the JPEG stills delivered to it. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject
        ImageReader reader;
        private final Queue<byte[]> stills = new ConcurrentLinkedQueue<>();

        @Override
        @Implementation
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            readers.put(surface, this);
            return surface;
        }

        void deliver(byte[] jpeg) {
            stills.add(jpeg);
            try {
                Field listenerField = ImageReader.class.getDeclaredField("mListener");
                Field executorField = ImageReader.class.getDeclaredField("mListenerExecutor");
                listenerField.setAccessible(true);
                executorField.setAccessible(true);
                final ImageReader.OnImageAvailableListener listener = (ImageReader.OnImageAvailableListener) listenerField.get(reader);
                Executor executor = (Executor) executorField.get(reader);
                if (listener != null) executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageAvailable(reader);
                    }
                });
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected Image acquireLatestImage() {
            final byte[] jpeg = stills.poll();
            if (jpeg == null) return null;
            final Image.Plane plane = new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            };
            return new Image() {
                @Override
                public int getFormat() {
                    return reader.getImageFormat();
                }

                @Override
                public int getWidth() {
                    return reader.getWidth();
                }

                @Override
                public int getHeight() {
                    return reader.getHeight();
                }

                @Override
                public long getTimestamp() {
                    return System.nanoTime();
                }

                @Override
                public int getTransform() {
                    return 0;
                }

                @Override
                public int getScalingMode() {
                    return 0;
                }

                @Override
                public Plane[] getPlanes() {
                    return new Plane[] {plane};
                }

                @Override
                public void close() {
                }
            };
        }
    }

    /** A microphone whose loudest sound is the level the test sets. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() {
            return soundLevel;
        }
    }
}
