/**
 * Stand-in for the WebRTC Android library (org.webrtc), which is not served as a package: native
 * WebRTC cannot run here, and the app calls members that only a modified build has
 * (Camera1Enumerator.getCameraIndex, CameraEnumerator.hasFlash, CameraVideoCapturer.hasFlash and
 * turnFlash, a writable VideoFrame.rotation, both VideoRenderer and VideoSink). Called members only.
 * Two peer connections in this JVM whose descriptions were exchanged connect: their ICE and
 * connection callbacks fire, data channel messages pass between them and the video track of one
 * reaches the other. A camera capturer delivers blank frames of the asked size; renderers and the
 * EGL and GL parts draw nothing.
 */
package org.webrtc;
