/*
 * Part of the org.webrtc stand-in (see package-info). Each connection is known in this JVM by the id
 * its descriptions carry. Once both sides have set a local and a remote description, each naming
 * the other, and one side has been given a remote candidate, the two connect: ICE and connection
 * states go to CONNECTED, each side gets the other's data channels and video tracks. Observer
 * callbacks come on one signalling thread, as in WebRTC.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onDataChannel(DataChannel dataChannel);

        void onAddTrack(RtpReceiver receiver);
    }

    static final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "webrtc-signaling");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final Map<String, PeerConnection> connections = new ConcurrentHashMap<>();
    private static final Pattern ORIGIN = Pattern.compile("o=- (\\S+) ");

    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final Observer observer;
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<VideoTrack> videoTracks = new ArrayList<>();
    private final List<VideoSink> forwarders = new ArrayList<>();
    private SessionDescription localDescription;
    private String remoteId;
    private boolean remoteCandidate;
    private PeerConnection peer;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        connections.put(id, this);
    }

    private String describe(String type) {
        return "v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=type:" + type + "\r\n";
    }

    public void createOffer(final SdpObserver sdpObserver) {
        final SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, describe("offer"));
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateSuccess(offer);
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver) {
        final boolean haveOffer;
        synchronized (PeerConnection.class) {
            haveOffer = remoteId != null;
        }
        final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, describe("answer"));
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                if (haveOffer) sdpObserver.onCreateSuccess(answer);
                else sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            }
        });
    }

    /**
     * Gives one loopback host candidate, and only on the first local description; WebRTC gathers
     * candidates from the device's networks and can give many.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        final boolean gather;
        synchronized (PeerConnection.class) {
            gather = localDescription == null;
            localDescription = sdp;
        }
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onSetSuccess();
                if (gather)
                    observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag " + id));
            }
        });
        tryConnect();
    }

    /**
     * Only the session id after "o=- " is read, so any text carrying one is accepted; WebRTC
     * parses and checks the whole SDP.
     */
    public void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        Matcher m = ORIGIN.matcher(sdp.description);
        final boolean ok = m.find();
        synchronized (PeerConnection.class) {
            if (ok) remoteId = m.group(1);
        }
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                if (ok) sdpObserver.onSetSuccess();
                else sdpObserver.onSetFailure("Failed to parse SessionDescription.");
            }
        });
        tryConnect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (PeerConnection.class) {
            if (remoteId == null) return false;
            remoteCandidate = true;
        }
        tryConnect();
        return true;
    }

    /**
     * Ignores the candidates and always reports success.
     */
    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return true;
    }

    /**
     * Audio tracks are accepted but never reach the other side; only video tracks added before the
     * connection comes up are carried.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (PeerConnection.class) {
            if (track instanceof VideoTrack) videoTracks.add((VideoTrack) track);
        }
        return new RtpSender(track);
    }

    /**
     * A channel made after the connection is up never gets an end on the other side, so it stays
     * CONNECTING and send returns false; WebRTC opens such channels on a live connection.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        synchronized (PeerConnection.class) {
            channels.add(channel);
        }
        return channel;
    }

    /**
     * Gives one report with one value, whether the two sides are linked, and ignores the track;
     * WebRTC reports many statistics.
     */
    public void getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        final boolean up;
        synchronized (PeerConnection.class) {
            up = peer != null;
        }
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(new StatsReport[] {new StatsReport("Conn-0", "googCandidatePair", System.currentTimeMillis(),
                        new StatsReport.Value[] {new StatsReport.Value("googActiveConnection", String.valueOf(up))})});
            }
        });
    }

    private boolean ready() {
        return !closed && localDescription != null && remoteId != null;
    }

    private void tryConnect() {
        final PeerConnection other;
        synchronized (PeerConnection.class) {
            if (peer != null || !ready()) return;
            other = connections.get(remoteId);
            if (other == null || other.peer != null || !other.ready() || !id.equals(other.remoteId)) return;
            if (!remoteCandidate && !other.remoteCandidate) return;
            peer = other;
            other.peer = this;
        }
        connectTo(other);
        other.connectTo(this);
    }

    /** Gives the other side this side's channels and video, then reports the connection. */
    private void connectTo(final PeerConnection other) {
        final List<DataChannel> ends = new ArrayList<>();
        final List<RtpReceiver> receivers = new ArrayList<>();
        synchronized (PeerConnection.class) {
            for (DataChannel channel : channels) {
                DataChannel end = new DataChannel(channel.label());
                end.remote = channel;
                channel.remote = end;
                ends.add(end);
            }
            for (VideoTrack track : videoTracks) {
                final VideoTrack remoteTrack = new VideoTrack(track.id());
                // Frames pass to the other side's track as the same objects, with no encoding, so
                // bitrate and network limits never apply.
                VideoSink forward = new VideoSink() {
                    @Override
                    public void onFrame(VideoFrame frame) {
                        remoteTrack.deliver(frame);
                    }
                };
                forwarders.add(forward);
                track.addSink(forward);
                receivers.add(new RtpReceiver(remoteTrack));
            }
        }
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                other.observer.onIceConnectionChange(IceConnectionState.CHECKING);
                for (RtpReceiver receiver : receivers) other.observer.onAddTrack(receiver);
                for (DataChannel end : ends) other.observer.onDataChannel(end);
                for (DataChannel end : ends) {
                    end.setState(DataChannel.State.OPEN);
                    end.remote.setState(DataChannel.State.OPEN);
                }
                other.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                other.observer.onConnectionChange(PeerConnectionState.CONNECTED);
            }
        });
    }

    public void close() {
        final PeerConnection other;
        synchronized (PeerConnection.class) {
            if (closed) return;
            closed = true;
            connections.remove(id);
            other = peer;
            for (VideoSink forward : forwarders)
                for (VideoTrack track : videoTracks) track.removeSink(forward);
            if (other != null) {
                for (VideoSink forward : other.forwarders)
                    for (VideoTrack track : other.videoTracks) track.removeSink(forward);
            }
        }
        for (DataChannel channel : channels) channel.close();
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
                observer.onConnectionChange(PeerConnectionState.CLOSED);
                if (other != null && !other.closed) {
                    other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
                    other.observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
                }
            }
        });
    }

    public void dispose() {
        close();
    }
}
