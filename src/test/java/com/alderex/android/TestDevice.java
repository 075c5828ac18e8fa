/*
 * Fills the hardware Robolectric leaves empty. install() registers two camera2 cameras and a
 * preview texture, media() registers an AAC and an MPEG-4 encoder plus a microphone source, and
 * show() sets the scene that stills photograph. The Session, Reader and Microphone shadows act
 * only when a test lists them in its shadows config. Session and Reader share the static readers
 * map: Reader records each ImageReader's surface when that surface is requested, and
 * Session.capture looks a request's targets up there to deliver a JPEG of the scene. scene and
 * soundLevel are volatile statics written by the test and read on the threads where the app
 * captures and records.
 */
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
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTotalCaptureResult;

/**
 * The test phone's hardware, which the host (Robolectric) leaves empty: a back camera with a flash
 * and a front camera, whose still captures photograph the scene the test shows, a microphone at
 * the level the test sets, and the encoders a clip is recorded with. Used through
 * @Config(shadows = ...) and media().
 */
public final class TestDevice {

    /**
     * Null until show() is called; while it is null, captures deliver no still.
     */
    static volatile Bitmap scene;
    /**
     * Starts at 0, a silent microphone: zero samples and a maximum amplitude of 0.
     */
    static volatile int soundLevel;

    private TestDevice() {
    }

    /** The phone's cameras, and the preview surface its window would give the camera screen. */
    static void install(Context context, TextureView preview) {
        // Camera "0" faces back and has a flash; camera "1" faces front without one. Both offer
        // only the autofocus mode OFF.
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, id == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, id == 0);
            shadowOf(c).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AF_MODE_OFF});
            shadowOf(cameras).addCamera(String.valueOf(id), c);
        }
        // A null preview is allowed for callers with no camera screen; otherwise the view gets a
        // texture, as a window attached to the screen would give it.
        if (preview != null) preview.setSurfaceTexture(new SurfaceTexture(0));
    }

    /**
     * The phone's encoders and microphone. The AAC encoder hands on the PCM it is given, so a clip's
     * audio track holds the microphone's samples; the video encoder takes a surface. The microphone
     * hears, in real time, 16-bit samples alternating between plus and minus the level the test sets.
     */
    static void media() {
        // Listing the codecs makes both encoders findable by format. The resolution and sample
        // rate only describe their capabilities.
        ShadowMediaCodecList.addCodec(encoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)));
        ShadowMediaCodecList.addCodec(encoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 1280, 720)));
        // The AAC encoder's behaviour: 8192-byte input and output buffers, with the input copied
        // to the output unchanged, so a clip's audio stays raw PCM.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps as long as the samples would take at 44.1 kHz mono 16-bit. For
                    // example, 8820 bytes give 8820000 / 88200 = 100 ms; integer division makes
                    // 100 bytes sleep 1 ms.
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and still fills the buffer, so the read returns
                    // normally.
                    Thread.currentThread().interrupt();
                }
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Writes little-endian shorts +level, -level, +level, and so on, so the peak
                // equals soundLevel; for example, 1000 gives 1000, -1000, 1000. The cast keeps
                // only the low 16 bits of the level.
                for (int i = 0; i < sizeInBytes / 2; i++) buffer.putShort((short) (i % 2 == 0 ? soundLevel : -soundLevel));
                // Always reports the full requested size as read.
                return sizeInBytes;
            }
        });
    }

    /**
     * Each encoder is named after its MIME type plus ".encoder", for example
     * "audio/mp4a-latm.encoder". A video encoder offers only the surface colour format, so frames
     * must arrive through an input surface.
     */
    private static MediaCodecInfo encoder(MediaFormat format) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/"))
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        return MediaCodecInfoBuilder.newBuilder().setName(format.getString(MediaFormat.KEY_MIME) + ".encoder").setIsEncoder(true)
                .setCapabilities(capabilities.build()).build();
    }

    /** What the camera sees from now on: one colour. */
    static void show(int color) {
        // A new bitmap is made on each call rather than repainting the old one, so a capture that
        // has already read the scene keeps the picture it read.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        scene = picture;
    }

    private static byte[] photograph(int width, int height) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Scaled to the reader's size without filtering and compressed as a JPEG at quality 90.
        Bitmap.createScaledBitmap(scene, width, height, false).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /**
     * Maps each surface an image reader handed out to that reader's shadow; entries are added and
     * never removed here.
     */
    private static final Map<Surface, Reader> readers = new ConcurrentHashMap<>();

    /** A capture session: the preview completes at once, and a still fills the image readers it targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * The real session, passed back to the capture callbacks.
         */
        @RealObject
        CameraCaptureSession session;

        /**
         * With no callback there is nothing to report. Otherwise onCaptureCompleted is posted to
         * the given handler with an empty total result. The return value is always 1.
         */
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
            // A repeating request reports a single completion, not one per frame.
            return complete(request, callback, handler);
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Only targets that belong to a Reader get a still, sized to that reader; other
            // targets such as the preview get nothing. The still is delivered before the
            // completion is posted.
            for (Surface target : request.getTargets()) {
                Reader reader = readers.get(target);
                if (reader != null && scene != null) reader.deliver(photograph(reader.reader.getWidth(), reader.reader.getHeight()));
            }
            return complete(request, callback, handler);
        }

        /**
         * Stopping and aborting do nothing, so the app's calls to them simply return.
         */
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
        /**
         * Concurrent because stills are added on the capture side and polled by whoever acquires
         * images.
         */
        private final Queue<byte[]> stills = new ConcurrentLinkedQueue<>();

        @Override
        @Implementation
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            // Recorded each time the surface is asked for, so captures aimed at it can find this
            // reader.
            readers.put(surface, this);
            return surface;
        }

        void deliver(byte[] jpeg) {
            // Queued before the listener is told, so acquireLatestImage finds the still when the
            // listener calls it.
            stills.add(jpeg);
            try {
                // The listener and executor the app set are kept in ImageReader's private fields,
                // read here by reflection; if those fields are not found, an IllegalStateException
                // is thrown.
                Field listenerField = ImageReader.class.getDeclaredField("mListener");
                Field executorField = ImageReader.class.getDeclaredField("mListenerExecutor");
                listenerField.setAccessible(true);
                executorField.setAccessible(true);
                final ImageReader.OnImageAvailableListener listener = (ImageReader.OnImageAvailableListener) listenerField.get(reader);
                Executor executor = (Executor) executorField.get(reader);
                // With no listener set, the still stays queued for a later acquire.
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
            // Returns the oldest queued still, one per call, and null when none is waiting.
            final byte[] jpeg = stills.poll();
            if (jpeg == null) return null;
            // The single plane's buffer is the JPEG itself; each call wraps it afresh at position
            // 0, and both strides are 0.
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
                    // Format and size come from the real reader, the timestamp is taken on each
                    // call, and close() does nothing.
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
            // The loudest sound reported is exactly the level the test set.
            return soundLevel;
        }
    }
}
