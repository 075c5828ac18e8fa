/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which is not served here.
 * A Google ID token from the Google Sign-In stand-in signs its account in; the user id follows from
 * the e-mail address. ID tokens issued by FirebaseUser.getIdToken are what the functions replacement
 * checks (userForIdToken).
 */
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    static final Map<String, FirebaseUser> idTokens = new ConcurrentHashMap<>();
    private static final Map<String, FirebaseUser> usersByEmail = new ConcurrentHashMap<>();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignIn.accountForIdToken(credential.idToken);
        if (account == null)
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed or has expired."));
        final FirebaseUser user = new FirebaseUser(account.getEmail(), account.getDisplayName(), account.getPhotoUrl());
        currentUser = user;
        usersByEmail.put(user.getEmail().toLowerCase(), user);
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    /** For the replacement servers: a user who has signed in with this address, or null. */
    public static FirebaseUser userForEmail(String email) {
        return email == null ? null : usersByEmail.get(email.toLowerCase());
    }

    /** For the replacement servers: the user an ID token was issued to, or null. */
    public static FirebaseUser userForIdToken(String idToken) {
        return idToken == null ? null : idTokens.get(idToken);
    }
}
