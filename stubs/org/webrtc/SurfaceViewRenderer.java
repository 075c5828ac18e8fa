/*
 * Part of the org.webrtc stand-in (see package-info): a view that takes frames and draws nothing.
 * A frame listener gets one blank picture of the next frame's size, as EglRenderer hands one out
 * per registration.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private final List<EglRenderer.FrameListener> listeners = new ArrayList<>();
    private final List<Float> scales = new ArrayList<>();
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean firstFrame;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        initialized = true;
        firstFrame = true;
    }

    public synchronized void release() {
        initialized = false;
        listeners.clear();
        scales.clear();
    }

    /**
     * Scaling type, hardware scaler and mirror settings are all ignored here.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
    }

    public synchronized void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        listeners.add(listener);
        scales.add(scale);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        List<EglRenderer.FrameListener> due;
        List<Float> dueScales;
        boolean first;
        synchronized (this) {
            if (!initialized) return;
            first = firstFrame;
            firstFrame = false;
            due = new ArrayList<>(listeners);
            dueScales = new ArrayList<>(scales);
            listeners.clear();
            scales.clear();
        }
        // Resolution is reported only with the first frame after init; WebRTC reports it again
        // each time the frame size or rotation changes.
        if (first && rendererEvents != null) {
            rendererEvents.onFirstFrameRendered();
            rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        }
        for (int i = 0; i < due.size(); i++) {
            int width = Math.max(1, (int) (frame.getRotatedWidth() * dueScales.get(i)));
            int height = Math.max(1, (int) (frame.getRotatedHeight() * dueScales.get(i)));
            // The picture is blank here; WebRTC's listener gets the frame's content.
            due.get(i).onFrame(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }
    }
}
