/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which is not served here: the
 * push token of this install. One JVM may play several installs (two phones in one run): the run names
 * the install it is acting as with useInstall; each install keeps its own token.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static volatile String install = "this-phone";

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The run's part: which install (phone) the code that follows runs on. */
    public static void useInstall(String name) {
        install = name;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String id = install;
        final String token = tokens.computeIfAbsent(id, k -> "push-" + UUID.randomUUID());
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
