/*
 * Signals one call through a room server. connectToRoom sends an HTTP join; joined parses the
 * answer into SignalingParameters and opens a WebSocket, and only after the socket registers does
 * the state become CONNECTED and onConnectedToRoom fire. Incoming socket messages and outgoing
 * descriptions and candidates are handled on a single-thread executor that owns state, and both
 * are refused unless the state is CONNECTED. reportError moves to ERROR once and tells the events,
 * and disconnectFromRoom says bye, leaves, closes the socket and shuts the executor down, after
 * which post drops new jobs.
 */
package com.alderex.android;

import android.util.Log;

import com.alderex.android.util.AsyncHttpURLConnection;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Room client over the room server: POST <room url>/join/<room> joins and answers the WebSocket
 * address and, for the second client, the messages waiting in the room. Descriptions and candidates
 * then go over the WebSocket as {"cmd":"send","msg":...}; "bye" ends the call for the other side.
 * All work runs on one thread, and the events are called there.
 */
public class WebSocketRTCClient implements AppRTCClient {
    private static final String TAG = "WebSocketRTCClient";

    /**
     * CONNECTED is set only by the register job in onOpen; ERROR comes from reportError and CLOSED
     * from disconnectFromRoom.
     */
    private enum ConnectionState {NEW, CONNECTED, CLOSED, ERROR}

    private final SignalingEvents events;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ConnectionState state = ConnectionState.NEW;
    private RoomConnectionParameters connectionParameters;
    /**
     * Filled from the join answer; clientId is needed both to register and to leave.
     */
    private String clientId;
    private boolean initiator;
    private WebSocketClient webSocket;

    public WebSocketRTCClient(SignalingEvents events) {
        this.events = events;
    }

    @Override
    public void connectToRoom(final RoomConnectionParameters connectionParameters) {
        // Stored on the caller's thread before the request, since the register and leave jobs read
        // roomUrl and roomId later.
        this.connectionParameters = connectionParameters;
        // A POST with an empty body; roomUrl R and roomId 42 give R/join/42.
        AsyncHttpURLConnection join = new AsyncHttpURLConnection("POST",
                connectionParameters.roomUrl + "/join/" + connectionParameters.roomId, "", new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(final String errorMessage) {
                reportError("Room connection error: " + errorMessage);
            }

            @Override
            public void onHttpComplete(final String response) {
                // The HTTP answer arrives on the connection's own thread, so parsing moves to the
                // executor, where clientId and webSocket are written.
                post(new Runnable() {
                    @Override
                    public void run() {
                        joined(response);
                    }
                });
            }
        });
        join.setContentType("text/plain; charset=utf-8");
        join.send();
    }

    private void joined(String response) {
        try {
            JSONObject room = new JSONObject(response);
            // Any result other than SUCCESS ends the join; a missing key throws and is reported by
            // the catch at the end.
            if (!"SUCCESS".equals(room.getString("result"))) {
                reportError("Room response error: " + room.getString("result"));
                return;
            }
            JSONObject params = room.getJSONObject("params");
            clientId = params.getString("client_id");
            // is_initiator is read as a string and parsed, so only "true", in any case, makes this
            // client the initiator.
            initiator = Boolean.parseBoolean(params.getString("is_initiator"));
            SessionDescription offer = null;
            List<IceCandidate> candidates = new ArrayList<>();
            JSONArray messages = params.getJSONArray("messages");
            // Each waiting message is itself a JSON string parsed again; only an offer and
            // candidates are kept, and a later offer replaces an earlier one.
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = new JSONObject(messages.getString(i));
                String type = message.getString("type");
                if (type.equals("offer")) offer = new SessionDescription(SessionDescription.Type.OFFER, message.getString("sdp"));
                else if (type.equals("candidate")) candidates.add(toCandidate(message));
            }
            final SignalingParameters signalingParameters = new SignalingParameters(initiator, offer, candidates);
            // The socket's callbacks run on its own thread; those using client state post jobs,
            // while close and error go to reportError, which posts its own job.
            webSocket = new WebSocketClient(new URI(params.getString("wss_url"))) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The register command goes out before the state becomes
                                // CONNECTED, and onConnectedToRoom receives the parameters built
                                // from the join answer only once it is sent.
                                webSocket.send(new JSONObject().put("cmd", "register").put("roomid", connectionParameters.roomId)
                                        .put("clientid", clientId).toString());
                            } catch (JSONException e) {
                                reportError("WebSocket register error: " + e.getMessage());
                                return;
                            }
                            state = ConnectionState.CONNECTED;
                            events.onConnectedToRoom(signalingParameters);
                        }
                    });
                }

                @Override
                public void onMessage(final String message) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onWebSocketMessage(message);
                        }
                    });
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // A close started by this side, as in disconnectFromRoom, is not reported as
                    // an error.
                    if (remote) reportError("WebSocket closed: " + reason);
                }

                @Override
                public void onError(Exception ex) {
                    reportError("WebSocket error: " + ex.getMessage());
                }
            };
            webSocket.connect();
        } catch (Exception e) {
            reportError("Room response error: " + e.getMessage());
        }
    }

    private void onWebSocketMessage(String text) {
        // Messages before registering, or after CLOSED or ERROR, are ignored.
        if (state != ConnectionState.CONNECTED) return;
        try {
            JSONObject wrapper = new JSONObject(text);
            // A non-empty error field ends processing; otherwise the real message is a JSON string
            // inside msg and is parsed a second time.
            if (!wrapper.optString("error").isEmpty()) {
                reportError("WebSocket error message: " + wrapper.getString("error"));
                return;
            }
            JSONObject message = new JSONObject(wrapper.getString("msg"));
            String type = message.getString("type");
            switch (type) {
                case "candidate":
                    events.onRemoteIceCandidate(toCandidate(message));
                    break;
                case "remove-candidates": {
                    JSONArray list = message.getJSONArray("candidates");
                    IceCandidate[] candidates = new IceCandidate[list.length()];
                    for (int i = 0; i < list.length(); i++) candidates[i] = toCandidate(list.getJSONObject(i));
                    events.onRemoteIceCandidatesRemoved(candidates);
                    break;
                }
                case "answer":
                case "offer":
                    // The type string itself becomes the SessionDescription type, so "answer" and
                    // "offer" share one branch.
                    events.onRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), message.getString("sdp")));
                    break;
                case "bye":
                    events.onChannelClose();
                    break;
                default:
                    reportError("Unexpected WebSocket message: " + text);
            }
        } catch (JSONException e) {
            reportError("WebSocket message JSON parsing error: " + e.toString());
        }
    }

    private static IceCandidate toCandidate(JSONObject json) throws JSONException {
        // id becomes sdpMid, label the m-line index and candidate the SDP line; toJson writes the
        // same keys, so candidates round-trip between clients.
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    private static JSONObject toJson(IceCandidate candidate) throws JSONException {
        return new JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
                .put("id", candidate.sdpMid).put("candidate", candidate.sdp);
    }

    /**
     * Wraps the message as a string under msg with cmd "send"; a send before CONNECTED is reported
     * as an error, not queued.
     */
    private void send(final JSONObject message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (state != ConnectionState.CONNECTED) {
                    reportError("Sending in state " + state);
                    return;
                }
                try {
                    webSocket.send(new JSONObject().put("cmd", "send").put("msg", message.toString()).toString());
                } catch (JSONException e) {
                    reportError("WebSocket send error: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        sendDescription("offer", sdp);
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        sendDescription("answer", sdp);
    }

    /**
     * A JSON failure is reported from the caller's thread; reportError still posts its own job.
     */
    private void sendDescription(String type, SessionDescription sdp) {
        try {
            send(new JSONObject().put("type", type).put("sdp", sdp.description));
        } catch (JSONException e) {
            reportError(e.getMessage());
        }
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        try {
            send(toJson(candidate));
        } catch (JSONException e) {
            reportError(e.getMessage());
        }
    }

    @Override
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        try {
            JSONArray list = new JSONArray();
            for (IceCandidate candidate : candidates) list.put(toJson(candidate));
            send(new JSONObject().put("type", "remove-candidates").put("candidates", list));
        } catch (JSONException e) {
            reportError(e.getMessage());
        }
    }

    /** Says bye to the other client, leaves the room and closes the WebSocket. */
    @Override
    public void disconnectFromRoom() {
        post(new Runnable() {
            @Override
            public void run() {
                if (state == ConnectionState.CONNECTED) {
                    // The bye is written as a literal in the same send wrapper, so the other
                    // client's onWebSocketMessage reaches the bye case and calls onChannelClose.
                    webSocket.send("{\"cmd\":\"send\",\"msg\":\"{\\\"type\\\":\\\"bye\\\"}\"}");
                    // The leave path adds clientId after roomId, as R/leave/42/<clientId>; its
                    // result is only logged on error.
                    new AsyncHttpURLConnection("POST", connectionParameters.roomUrl + "/leave/" + connectionParameters.roomId + "/" + clientId,
                            "", new AsyncHttpURLConnection.AsyncHttpEvents() {
                        @Override
                        public void onHttpError(String errorMessage) {
                            Log.e(TAG, "Leave error: " + errorMessage);
                        }

                        @Override
                        public void onHttpComplete(String response) {
                        }
                    }).send();
                    webSocket.close();
                }
                // CLOSED is set even if the client never connected; shutdown lets jobs already
                // queued run, where the state checks make them do nothing, and post drops later
                // ones.
                state = ConnectionState.CLOSED;
                executor.shutdown();
            }
        });
    }

    /** Runs a job on this client's thread, unless the client has been disconnected. */
    private void post(Runnable job) {
        try {
            executor.execute(job);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "Disconnected; dropped a job");
        }
    }

    /**
     * Logs at once, then on the executor raises onChannelError only for the first error, and not
     * at all after CLOSED.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, errorMessage);
        post(new Runnable() {
            @Override
            public void run() {
                if (state != ConnectionState.ERROR && state != ConnectionState.CLOSED) {
                    state = ConnectionState.ERROR;
                    events.onChannelError(errorMessage);
                }
            }
        });
    }
}
