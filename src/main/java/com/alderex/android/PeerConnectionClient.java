/*
 * Runs one WebRTC call by posting every public request as a job to a single-thread executor, so
 * the factory, peer connection, capturer, data channel and candidate queue are only changed from
 * that thread. The factory job must run before createPeerConnection, which starts the camera,
 * feeds its track to the local sinks and the connection, and adds an audio track and, when
 * parameters ask for it, a data channel. Offers, answers and remote descriptions go through two
 * SdpObserver instances whose callbacks post back to the same thread, and remote candidates wait
 * in a queue until the remote description is set. PCObserver turns connection changes into
 * PeerConnectionEvents; the first failure sets isError, which the negotiation jobs check. close
 * disposes everything and shuts the executor, after which post drops new jobs.
 */
package com.alderex.android;

import android.content.Context;
import android.util.Log;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One WebRTC call: the local camera's video (to the local renderer and, for a recorder, to
 * recordRenderer), the remote video (to the remote renderers), and a data channel for commands and
 * status. All work runs on one thread; the events are called from WebRTC's threads.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    /**
     * Ids given to the local video track, the audio track and the single stream both senders join
     * in createPeerConnection.
     */
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String STREAM_ID = "ARDAMS";

    /**
     * Settings copied field by field into DataChannel.Init when the call's data channel is
     * created; a null instance in PeerConnectionParameters means this side opens no channel.
     */
    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol,
                                     boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * videoMaxBitrate is in bits per second, 0 for no limit. A recorder (isRecorder) also sends its
     * local video to recordRenderer.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final DataChannelParameters dataChannelParameters;
        /**
         * Not set by the constructor, so it stays false unless the caller assigns it before the
         * createPeerConnection job runs, the only place it is read.
         */
        public boolean isRecorder;

        /**
         * Only the video settings and the data channel parameters are kept; the other arguments
         * are accepted but not stored.
         */
        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                                        boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                                        DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /**
     * Called from WebRTC's threads, not the UI thread.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);

        void onDataChannelReceived(String message);
    }

    /**
     * The single thread on which the call state below is read and written; the order of jobs here
     * is the order of the public calls.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context appContext;
    private final PeerConnectionParameters parameters;
    private final PeerConnectionEvents events;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver localObserver = new SDPObserver(true);
    private final SDPObserver remoteObserver = new SDPObserver(false);

    /**
     * Public so a recorder can be attached; it only takes effect if set before the
     * createPeerConnection job runs, since the sink is added only there.
     */
    public VideoSink recordRenderer;

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    /**
     * Starts false, matching the capture started in createPeerConnection; the start and stop jobs
     * flip it so repeated calls do nothing.
     */
    private boolean videoCapturerStopped;
    private RtpSender localVideoSender;
    /**
     * The empty default means the loop in onAddTrack runs over no sinks rather than over null.
     */
    private List<VideoSink> remoteSinks = Collections.emptyList();
    private DataChannel dataChannel;
    /**
     * Held between onCreateSuccess and onSetSuccess of the local observer, because onSetSuccess
     * receives no description to pass to onLocalDescription.
     */
    private SessionDescription localSdp;
    /**
     * Non-null means the remote description has not yet been set and candidates are kept here;
     * drainCandidates adds them and sets this to null, which switches addRemoteIceCandidate to
     * adding directly.
     */
    private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
    private Timer statsTimer;
    /**
     * Set only by reportError's job and never cleared.
     */
    private boolean isError;

    /**
     * Only stores its arguments; nothing is built until createPeerConnectionFactory and
     * createPeerConnection run.
     */
    public PeerConnectionClient(Context appContext, EglBase rootEglBase, PeerConnectionParameters parameters,
                                PeerConnectionEvents events) {
        this.appContext = appContext;
        this.parameters = parameters;
        this.events = events;
    }

    /** Runs a job on the call's thread, unless the call is closed. */
    private void post(Runnable job) {
        // After close calls executor.shutdown, execute throws RejectedExecutionException, so calls
        // made after closing are logged and ignored instead of throwing at the caller.
        try {
            executor.execute(job);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "Closed; dropped a job");
        }
    }

    public void createPeerConnectionFactory(final PeerConnectionFactory.Options options) {
        post(new Runnable() {
            @Override
            public void run() {
                // Later jobs see factory set because the executor runs jobs in order;
                // createPeerConnection returns early if this job has not run.
                factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
            }
        });
    }

    public void createPeerConnection(final VideoSink localRender, final List<VideoSink> remoteSinks,
                                     final VideoCapturer videoCapturer, final AppRTCClient.SignalingParameters signalingParameters) {
        post(new Runnable() {
            @Override
            public void run() {
                // Needs the factory job to have run first; after an error nothing is built.
                if (factory == null || isError) return;
                PeerConnectionClient.this.remoteSinks = remoteSinks;
                PeerConnectionClient.this.videoCapturer = videoCapturer;
                peerConnection = factory.createPeerConnection(pcObserver);
                DataChannelParameters dc = parameters.dataChannelParameters;
                // Without dataChannelParameters no channel is opened by this side, though channels
                // the other side opens still arrive through onDataChannel.
                if (dc != null) {
                    DataChannel.Init init = new DataChannel.Init();
                    init.ordered = dc.ordered;
                    init.negotiated = dc.negotiated;
                    init.maxRetransmits = dc.maxRetransmits;
                    init.maxRetransmitTimeMs = dc.maxRetransmitTimeMs;
                    init.id = dc.id;
                    init.protocol = dc.protocol;
                    dataChannel = peerConnection.createDataChannel("Alderex data", init);
                }
                List<String> streams = Collections.singletonList(STREAM_ID);
                if (parameters.videoCallEnabled && videoCapturer != null) {
                    videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                    videoCapturer.initialize(appContext, videoSource.getCapturerObserver());
                    // Zero or negative settings fall back to 1280x720 at 30 fps, each on its own:
                    // videoWidth 0, videoHeight 480 and videoFps 15 capture 1280x480 at 15 fps.
                    videoCapturer.startCapture(parameters.videoWidth > 0 ? parameters.videoWidth : 1280,
                            parameters.videoHeight > 0 ? parameters.videoHeight : 720, parameters.videoFps > 0 ? parameters.videoFps : 30);
                    VideoTrack localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
                    // Local frames go to the on-screen renderer and, when this is a recorder with
                    // recordRenderer attached, to the recorder as well.
                    localVideoTrack.addSink(localRender);
                    if (parameters.isRecorder && recordRenderer != null) localVideoTrack.addSink(recordRenderer);
                    // The sender is kept so setVideoMaxBitrate can change its encodings; it stays
                    // null when video is off or no capturer is given.
                    localVideoSender = peerConnection.addTrack(localVideoTrack, streams);
                }
                // The audio track is added whether or not video is enabled.
                peerConnection.addTrack(factory.createAudioTrack(AUDIO_TRACK_ID, factory.createAudioSource()), streams);
            }
        });
    }

    public void createOffer() {
        post(new Runnable() {
            @Override
            public void run() {
                // The new SDP comes back to localObserver, which sets it as the local description
                // and then reports it.
                if (peerConnection != null && !isError) peerConnection.createOffer(localObserver);
            }
        });
    }

    public void createAnswer() {
        post(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) peerConnection.createAnswer(localObserver);
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) return;
                // On success remoteObserver drains the candidates queued so far.
                peerConnection.setRemoteDescription(remoteObserver, sdp);
            }
        });
    }

    /** Candidates that come before the remote description wait for it. */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        post(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) return;
                if (queuedRemoteCandidates != null) queuedRemoteCandidates.add(candidate);
                else peerConnection.addIceCandidate(candidate);
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        post(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) return;
                // Queued candidates are added first so the removals can apply to them; from here
                // on new candidates are no longer queued.
                drainCandidates();
                peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * Only the first call with a non-null list adds anything; once the list is set to null, later
     * calls return at once.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates == null) return;
        for (IceCandidate candidate : queuedRemoteCandidates) peerConnection.addIceCandidate(candidate);
        queuedRemoteCandidates = null;
    }

    /** The most bits per second the local video may use; null lifts the limit. */
    public void setVideoMaxBitrate(final Integer maxBitrateBps) {
        post(new Runnable() {
            @Override
            public void run() {
                // Does nothing until createPeerConnection has added a video sender.
                if (localVideoSender == null || isError) return;
                RtpParameters rtpParameters = localVideoSender.getParameters();
                // Each encoding gets the same cap, and passing null clears maxBitrateBps on all of
                // them; the sender's parameters are read, changed and written back as one object.
                for (RtpParameters.Encoding encoding : rtpParameters.encodings) encoding.maxBitrateBps = maxBitrateBps;
                localVideoSender.setParameters(rtpParameters);
            }
        });
    }

    /**
     * Runs on the caller's thread: any earlier timer is cancelled and replaced. Each tick posts a
     * job so getStats is called on the call's thread, while the reports are passed on from
     * WebRTC's callback thread. The first tick fires at once (delay 0), then every periodMs, which
     * Timer.schedule requires to be positive.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        if (statsTimer != null) statsTimer.cancel();
        statsTimer = null;
        if (!enable) return;
        statsTimer = new Timer();
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (peerConnection == null || isError) return;
                        peerConnection.getStats(new StatsObserver() {
                            @Override
                            public void onComplete(StatsReport[] reports) {
                                events.onPeerConnectionStatsReady(reports);
                            }
                        }, null);
                    }
                });
            }
        }, 0, periodMs);
    }

    public void startVideoSource() {
        post(new Runnable() {
            @Override
            public void run() {
                // Restarts capture only after stopVideoSource has stopped it, with the stored
                // width, height and fps.
                if (videoCapturer != null && videoCapturerStopped) {
                    videoCapturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
                    videoCapturerStopped = false;
                }
            }
        });
    }

    public void stopVideoSource() {
        post(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && !videoCapturerStopped) {
                    // stopCapture can block and throws InterruptedException; the interrupt flag is
                    // restored and the capturer is still marked stopped.
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    videoCapturerStopped = true;
                }
            }
        });
    }

    public void switchCamera() {
        post(new Runnable() {
            @Override
            public void run() {
                // Only camera capturers can switch; the null handler means no result is reported
                // back.
                if (videoCapturer instanceof CameraVideoCapturer && !isError)
                    ((CameraVideoCapturer) videoCapturer).switchCamera(null);
            }
        });
    }

    public boolean hasFlashLight() {
        // Runs on the caller's thread and reads the field once, so the type check and the call use
        // the same capturer; false until createPeerConnection stores a camera capturer.
        VideoCapturer capturer = videoCapturer;
        return capturer instanceof CameraVideoCapturer && ((CameraVideoCapturer) capturer).hasFlash();
    }

    public void turnFlash(final boolean on) {
        post(new Runnable() {
            @Override
            public void run() {
                // Unlike switchCamera, this runs even after an error.
                if (videoCapturer instanceof CameraVideoCapturer) ((CameraVideoCapturer) videoCapturer).turnFlash(on);
            }
        });
    }

    public void sendToDataChannel(final byte[] data) {
        post(new Runnable() {
            @Override
            public void run() {
                // Data is sent with the binary flag false; if the channel is missing or not open
                // the bytes are dropped without an error.
                if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN)
                    dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), false));
            }
        });
    }

    /**
     * Because this is a job, it runs after all earlier queued work. Objects are disposed in
     * dependency order, the factory last since the others came from it. executor.shutdown at the
     * end lets jobs already queued finish but rejects new ones, which post then drops.
     */
    public void close() {
        post(new Runnable() {
            @Override
            public void run() {
                if (statsTimer != null) statsTimer.cancel();
                if (dataChannel != null) dataChannel.dispose();
                if (peerConnection != null) peerConnection.dispose();
                if (videoCapturer != null) videoCapturer.dispose();
                if (videoSource != null) videoSource.dispose();
                if (factory != null) factory.dispose();
                dataChannel = null;
                peerConnection = null;
                videoCapturer = null;
                videoSource = null;
                factory = null;
                events.onPeerConnectionClosed();
                executor.shutdown();
            }
        });
    }

    /**
     * Logs on the caller's thread, then reports on the call's thread, so only the first error
     * reaches onPeerConnectionError; after close the job is dropped and nothing is reported.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "PeerConnection error: " + errorMessage);
        post(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    events.onPeerConnectionError(errorMessage);
                    isError = true;
                }
            }
        });
    }

    /**
     * Callbacks come on WebRTC's threads; state changes go straight to events, and only
     * onAddTrack, which reads remoteSinks, is posted to the executor.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // Only CONNECTED, DISCONNECTED and FAILED are acted on; FAILED becomes an error, which
            // stops further negotiation jobs.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) events.onIceConnected();
            else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) events.onIceDisconnected();
            else if (newState == PeerConnection.IceConnectionState.FAILED) reportError("ICE connection failed.");
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) events.onConnected();
            else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) events.onDisconnected();
            else if (newState == PeerConnection.PeerConnectionState.FAILED) reportError("DTLS connection failed.");
        }

        @Override
        public void onDataChannel(final DataChannel channel) {
            // Incoming messages are read from channels the remote side opens; the channel created
            // in createPeerConnection is not given an observer here.
            channel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onStateChange() {
                    Log.d(TAG, "Data channel " + channel.label() + " is " + channel.state());
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    // The payload is copied out and decoded as UTF-8 whatever the sender's binary
                    // flag; for example the bytes 0x68 0x69 give "hi".
                    byte[] bytes = new byte[buffer.data.remaining()];
                    buffer.data.get(bytes);
                    events.onDataChannelReceived(new String(bytes, StandardCharsets.UTF_8));
                }
            });
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Each remote video track gets every remote sink; audio tracks are left as
                    // they are.
                    MediaStreamTrack track = receiver.track();
                    if (track instanceof VideoTrack)
                        for (VideoSink sink : remoteSinks) ((VideoTrack) track).addSink(sink);
                }
            });
        }
    }

    /** Observes the local description (created, then set) or the remote one (set). */
    private class SDPObserver implements SdpObserver {
        /**
         * Chooses what onSetSuccess does: report the local description, or drain the queued remote
         * candidates.
         */
        private final boolean local;

        SDPObserver(boolean local) {
            this.local = local;
        }

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) return;
                    // Only localObserver's create calls end here; setting with the same observer
                    // makes its onSetSuccess follow, which reads localSdp.
                    localSdp = sdp;
                    peerConnection.setLocalDescription(localObserver, sdp);
                }
            });
        }

        /** A local description set goes to the other side; once the remote one is set, waiting candidates are added. */
        @Override
        public void onSetSuccess() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) return;
                    if (local) events.onLocalDescription(localSdp);
                    else drainCandidates();
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Like onSetFailure, this goes through reportError, so only the first failure reaches
            // the events.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
