/*
 * Replacement for the app's functions server (https://functions.example/send/...), which can't be had
 * here: a small working server on 127.0.0.1 over the Firebase database replacement. Each call must
 * carry a Firebase ID token from the Auth stand-in. Pushes go to the Messaging stand-in's PushQueue,
 * in the form FCMMessagingService reads.
 *   notify   title, body: a "notification" data message to the caller's own viewer (Users/<uid>/token)
 *   message  token, data: the data JSON as a data message to one push token
 *   messages token, data: the same to each of several comma-separated tokens
 *   infos    the caller's account: uid, email, name and device ids
 *   share    email, deviceid: shares the caller's camera with that user: Users/<them>/shared/<uid>/<deviceid>
 *            for them, and on the caller's side Users/<uid>/devices/<deviceid>/shares/<them> with their
 *            name, e-mail and every permission on. Sends them the ***SharedACamera*** notification, body
 *            "sharer|~|camera". Answers status 0 done (with owner, ownerid), 1 not the caller's camera,
 *            2 already shared, 3 unknown user.
 *   unshare  email, deviceid: undoes a share on both sides; status 0, or 3 for an unknown user.
 */
package replacements;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.PushQueue;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FunctionsServer {

    static final String HOST = "functions.example";

    private final HttpServer server;

    FunctionsServer() throws IOException {
        server = Exchanges.listen("/send/", this::handle);
    }

    int port() {
        return server.getAddress().getPort();
    }

    private static DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference("Users");
    }

    private static DataSnapshot read(DatabaseReference ref) {
        return ref.get().getResult();
    }

    private void handle(HttpExchange exchange) throws IOException {
        FirebaseUser caller = FirebaseAuth.userForIdToken(Exchanges.bearer(exchange));
        if (caller == null || !exchange.getRequestMethod().equals("POST")) {
            Exchanges.sendText(exchange, caller == null ? 401 : 405, "Unauthorized");
            return;
        }
        Map<String, String> form = Exchanges.form(new String(Exchanges.body(exchange), "UTF-8"));
        String call = exchange.getRequestURI().getPath().substring("/send/".length());
        try {
            JSONObject answer;
            switch (call) {
                case "notify":
                    answer = notify(caller, form);
                    break;
                case "message":
                    answer = push(form.get("token"), form.get("data"));
                    break;
                case "messages":
                    answer = new JSONObject().put("status", 0);
                    for (String token : form.get("token").split(",")) push(token.trim(), form.get("data"));
                    break;
                case "infos":
                    answer = infos(caller);
                    break;
                case "share":
                    answer = share(caller, form.get("email"), form.get("deviceid"));
                    break;
                case "unshare":
                    answer = unshare(caller, form.get("email"), form.get("deviceid"));
                    break;
                default:
                    Exchanges.sendText(exchange, 404, "No function " + call);
                    return;
            }
            Exchanges.sendJson(exchange, 200, answer);
        } catch (JSONException | NullPointerException e) {
            Exchanges.sendText(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private static JSONObject push(String token, String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        Map<String, String> fields = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, data.getString(key));
        }
        PushQueue.send(token, new RemoteMessage(fields, null));
        return new JSONObject().put("status", 0);
    }

    private static JSONObject notify(FirebaseUser caller, Map<String, String> form) throws JSONException {
        String token = read(users().child(caller.getUid()).child("token")).getValue(String.class);
        if (token == null) return new JSONObject().put("status", 1);
        Map<String, String> fields = new HashMap<>();
        fields.put("cmd", "notification");
        fields.put("title", form.get("title"));
        fields.put("message", form.get("body"));
        PushQueue.send(token, new RemoteMessage(fields, null));
        return new JSONObject().put("status", 0);
    }

    private static JSONObject infos(FirebaseUser caller) throws JSONException {
        JSONArray devices = new JSONArray();
        for (DataSnapshot device : read(users().child(caller.getUid()).child("devices")).getChildren()) devices.put(device.getKey());
        return new JSONObject().put("uid", caller.getUid()).put("email", caller.getEmail())
                .put("name", caller.getDisplayName()).put("devices", devices);
    }

    private static JSONObject share(FirebaseUser caller, String email, String deviceid) throws JSONException {
        FirebaseUser other = FirebaseAuth.userForEmail(email);
        if (other == null) return new JSONObject().put("status", 3);
        DataSnapshot device = read(users().child(caller.getUid()).child("devices").child(deviceid));
        if (!device.exists() || other.getUid().equals(caller.getUid())) return new JSONObject().put("status", 1);
        DatabaseReference shared = users().child(other.getUid()).child("shared").child(caller.getUid()).child(deviceid);
        if (read(shared).exists()) return new JSONObject().put("status", 2);
        shared.child("confirm").setValue(0);
        Map<String, Object> share = new HashMap<>();
        share.put("owner", other.getDisplayName());
        share.put("email", other.getEmail());
        for (String permission : new String[] {"alarm", "light", "record", "photo", "talk"}) share.put(permission, true);
        users().child(caller.getUid()).child("devices").child(deviceid).child("shares").child(other.getUid()).updateChildren(share);
        String token = read(users().child(other.getUid()).child("token")).getValue(String.class);
        if (token != null) {
            String camera = String.valueOf(device.child("name").getValue());
            PushQueue.send(token, new RemoteMessage(new HashMap<String, String>(),
                    new RemoteMessage.Notification("***SharedACamera***", caller.getDisplayName() + "|~|" + camera)));
        }
        return new JSONObject().put("status", 0).put("owner", other.getDisplayName()).put("ownerid", other.getUid());
    }

    private static JSONObject unshare(FirebaseUser caller, String email, String deviceid) throws JSONException {
        FirebaseUser other = FirebaseAuth.userForEmail(email);
        if (other == null) return new JSONObject().put("status", 3);
        users().child(other.getUid()).child("shared").child(caller.getUid()).child(deviceid).removeValue();
        users().child(caller.getUid()).child("devices").child(deviceid).child("shares").child(other.getUid()).removeValue();
        return new JSONObject().put("status", 0);
    }
}
