/*
 * Part of the org.webrtc stand-in (see package-info): a camera capturer that delivers blank frames
 * of the asked size and frame rate to its observer.
 */
package org.webrtc;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class CameraCapturer implements CameraVideoCapturer {

    private final CameraEventsHandler eventsHandler;
    private final CameraEnumerator enumerator;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private String deviceName;
    private CapturerObserver observer;
    private ScheduledFuture<?> capture;
    private boolean flashOn;

    CameraCapturer(String deviceName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
    }

    @Override
    public void initialize(Context applicationContext, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (capture != null) return;
        eventsHandler.onCameraOpening(deviceName);
        final JavaI420Buffer blank = JavaI420Buffer.allocate(width, height);
        final boolean[] first = {true};
        // Unlike WebRTC's capturer, this one never calls the observer's onCapturerStarted or
        // onCapturerStopped, and its frames always carry rotation 0.
        capture = thread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (first[0]) {
                    first[0] = false;
                    eventsHandler.onFirstFrameAvailable();
                }
                observer.onFrameCaptured(new VideoFrame(blank, 0, System.nanoTime()));
            }
        }, 0, 1000 / Math.max(1, framerate), TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stopCapture() {
        if (capture == null) return;
        capture.cancel(false);
        capture = null;
        eventsHandler.onCameraClosed();
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
        thread.shutdown();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Moves to the next camera of the device. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        if (names.size() < 2) {
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        synchronized (this) {
            deviceName = names.get((names.indexOf(deviceName) + 1) % names.size());
            flashOn = false;
        }
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }

    @Override
    public boolean hasFlash() {
        return enumerator.hasFlash(deviceName);
    }

    @Override
    public void turnFlash(boolean on) {
        flashOn = on && hasFlash();
    }
}
