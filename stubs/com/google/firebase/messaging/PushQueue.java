/*
 * Part of the stand-in for Firebase Cloud Messaging: messages sent to a push token wait here until the
 * run hands them to that install's FirebaseMessagingService.
 */
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PushQueue {

    private static final Map<String, List<RemoteMessage>> waiting = new HashMap<>();

    private PushQueue() {
    }

    public static synchronized void send(String token, RemoteMessage message) {
        waiting.computeIfAbsent(token, k -> new ArrayList<>()).add(message);
    }

    /** Takes the messages waiting for a token, oldest first. */
    public static synchronized List<RemoteMessage> take(String token) {
        List<RemoteMessage> messages = waiting.remove(token);
        return messages == null ? new ArrayList<RemoteMessage>() : messages;
    }

    /** Hands the waiting messages of a token to a service; returns how many. */
    public static int deliver(String token, FirebaseMessagingService service) {
        List<RemoteMessage> messages = take(token);
        for (RemoteMessage message : messages) service.onMessageReceived(message);
        return messages.size();
    }
}
