/*
 * Part of the org.webrtc stand-in (see package-info): the device's cameras, from the old camera
 * API. getCameraIndex is public, as in the modified build.
 */
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation;
        }
        return names;
    }

    /** The index in a name made by getDeviceNames. */
    public static int getCameraIndex(String deviceName) {
        String[] parts = deviceName.split("[ ,]+");
        if (parts.length < 2 || !parts[0].equals("Camera"))
            throw new IllegalArgumentException("No such camera: " + deviceName);
        return Integer.parseInt(parts[1]);
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraIndex(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean hasFlash(String deviceName) {
        return false;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // WebRTC's own capturer opens the camera; this one never does and sends blank frames, and
        // captureToTexture is ignored.
        return new CameraCapturer(deviceName, eventsHandler, this);
    }
}
