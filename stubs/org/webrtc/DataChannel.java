/*
 * Part of the org.webrtc stand-in (see package-info): once its connection is up, a channel made on
 * one side has an end on the other, and messages sent on it reach the observer of that end.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    /**
     * Ignored when a channel is made here, so ordering, retransmit limits, protocol and negotiated
     * ids have no effect, unlike WebRTC.
     */
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    volatile DataChannel remote;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public boolean send(Buffer buffer) {
        final DataChannel to = remote;
        if (state != State.OPEN || to == null) return false;
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate()).flip();
        final Buffer message = new Buffer(copy, buffer.binary);
        PeerConnection.signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                Observer o = to.observer;
                if (o != null && to.state == State.OPEN) o.onMessage(message);
            }
        });
        return true;
    }

    void setState(final State newState) {
        if (state == newState) return;
        state = newState;
        PeerConnection.signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                Observer o = observer;
                if (o != null) o.onStateChange();
            }
        });
    }

    public void close() {
        setState(State.CLOSED);
        DataChannel to = remote;
        if (to != null) to.setState(State.CLOSED);
    }

    /**
     * Later calls still work here, whereas WebRTC throws IllegalStateException once a channel is
     * disposed.
     */
    public void dispose() {
        close();
        observer = null;
    }
}
