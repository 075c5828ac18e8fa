/*
 * Replacement for the app's WebRTC room server (the host of R.string.pref_room_server_url_default),
 * which can't be had here: a small working server on 127.0.0.1 for rooms of two clients.
 *   POST /leave/                      a new room id, as text
 *   POST /join/<room>                 {"result":"SUCCESS","params":{client_id, is_initiator, wss_url,
 *                                     messages}} for the first or second client, {"result":"FULL"} after
 *   POST /leave/<room>/<client>       the client leaves; an empty room is gone
 * Signalling goes over a WebSocket at wss_url: {"cmd":"register","roomid","clientid"} then
 * {"cmd":"send","msg":...}, relayed to the other client as {"msg":...,"error":""}. What is sent before
 * the other client is there waits: in the join answer's messages, or until it registers.
 */
package replacements;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoomServer {

    /** A room: its clients in joining order, their sockets, and what waits for each. */
    private static final class Room {
        final List<String> clients = new ArrayList<>();
        final Map<String, WebSocket> sockets = new HashMap<>();
        final Map<String, List<String>> waiting = new HashMap<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Room> rooms = new HashMap<>();
    private final HttpServer server;
    private final WebSocketServer relay;

    RoomServer() throws IOException {
        relay = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                forget(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                receive(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
            }
        };
        relay.setReuseAddr(true);
        relay.start();
        server = Exchanges.listen("/", this::handle);
    }

    int port() {
        return server.getAddress().getPort();
    }

    /** The WebSocket server is ready once it is bound. */
    private String relayUrl() {
        while (relay.getPort() == 0) Thread.yield();
        return "ws://127.0.0.1:" + relay.getPort() + "/ws";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Exchanges.body(exchange);
        try {
            if (parts.length == 1 && parts[0].equals("leave")) Exchanges.sendText(exchange, 200, newRoom());
            else if (parts.length == 2 && parts[0].equals("join")) Exchanges.sendJson(exchange, 200, join(parts[1]));
            else if (parts.length == 3 && parts[0].equals("leave")) {
                leave(parts[1], parts[2]);
                Exchanges.sendText(exchange, 200, "");
            } else Exchanges.sendText(exchange, 404, "Not found");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized String newRoom() {
        String id;
        do {
            id = String.valueOf(10000000 + random.nextInt(90000000));
        } while (rooms.containsKey(id));
        rooms.put(id, new Room());
        return id;
    }

    private JSONObject join(String roomId) throws JSONException {
        String clientId = String.valueOf(10000000 + random.nextInt(90000000));
        JSONArray messages = new JSONArray();
        boolean initiator;
        synchronized (this) {
            Room room = rooms.get(roomId);
            if (room == null) rooms.put(roomId, room = new Room());
            if (room.clients.size() >= 2) return new JSONObject().put("result", "FULL");
            initiator = room.clients.isEmpty();
            room.clients.add(clientId);
            List<String> waiting = room.waiting.remove(clientId);
            if (waiting == null && !initiator) waiting = room.waiting.remove("");
            if (waiting != null) for (String message : waiting) messages.put(message);
        }
        return new JSONObject().put("result", "SUCCESS").put("params", new JSONObject()
                .put("room_id", roomId).put("client_id", clientId).put("is_initiator", String.valueOf(initiator))
                .put("wss_url", relayUrl()).put("messages", messages));
    }

    private synchronized void leave(String roomId, String clientId) {
        Room room = rooms.get(roomId);
        if (room == null) return;
        room.clients.remove(clientId);
        room.sockets.remove(clientId);
        room.waiting.remove(clientId);
        if (room.clients.isEmpty()) rooms.remove(roomId);
    }

    private synchronized void forget(WebSocket conn) {
        for (Room room : rooms.values()) room.sockets.values().remove(conn);
    }

    private void receive(WebSocket conn, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String cmd = message.optString("cmd");
            if (cmd.equals("register")) register(conn, message.getString("roomid"), message.getString("clientid"));
            else if (cmd.equals("send")) relay(conn, message.getString("msg"));
            else conn.send(new JSONObject().put("msg", "").put("error", "Unknown command " + cmd).toString());
        } catch (JSONException e) {
            conn.send("{\"msg\":\"\",\"error\":\"Bad message\"}");
        }
    }

    private void register(WebSocket conn, String roomId, String clientId) throws JSONException {
        List<String> waiting;
        synchronized (this) {
            Room room = rooms.get(roomId);
            if (room == null || !room.clients.contains(clientId)) {
                conn.send(new JSONObject().put("msg", "").put("error", "Not in room " + roomId).toString());
                return;
            }
            conn.setAttachment(new String[] {roomId, clientId});
            room.sockets.put(clientId, conn);
            waiting = room.waiting.remove(clientId);
        }
        if (waiting != null) for (String message : waiting) conn.send(new JSONObject().put("msg", message).put("error", "").toString());
    }

    private void relay(WebSocket conn, String payload) throws JSONException {
        String[] who = conn.getAttachment();
        if (who == null) {
            conn.send(new JSONObject().put("msg", "").put("error", "Not registered").toString());
            return;
        }
        WebSocket to = null;
        synchronized (this) {
            Room room = rooms.get(who[0]);
            if (room == null) return;
            String other = "";
            for (String client : room.clients) if (!client.equals(who[1])) other = client;
            to = room.sockets.get(other);
            if (to == null) room.waiting.computeIfAbsent(other, k -> new ArrayList<>()).add(payload);
        }
        if (to != null) to.send(new JSONObject().put("msg", payload).put("error", "").toString());
    }
}
