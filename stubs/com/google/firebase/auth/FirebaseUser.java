/* Part of the stand-in for Firebase Authentication (see FirebaseAuth): the signed-in user. */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * A signed-in user whose id comes from a hash of the lowercased address, not from a server.
 */
public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    FirebaseUser(String email, String displayName, Uri photoUrl) {
        this.uid = uidFor(email);
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    /** The same address always gives the same 28-character user id. */
    static String uidFor(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest)).substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /**
     * forceRefresh is ignored: each call mints and registers a new token, whereas Firebase reuses
     * a cached one unless forced.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        String token = "firebase-id-" + UUID.randomUUID();
        FirebaseAuth.idTokens.put(token, this);
        return Tasks.forResult(new GetTokenResult(token));
    }
}
