/*
 * Stand-in for Google Sign-In (play-services-auth), which is not served here. No account is built in:
 * the account is the one the run picks, as a person would on the sign-in screen (chooseAccount).
 * Signing in grants the scopes asked for and, when asked, an ID token that the Firebase Auth stand-in
 * accepts.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleSignIn {

    static final int SIGN_IN_REQUIRED = 4;
    static final int SIGN_IN_CANCELLED = 12501;

    private static String[] chosen;
    static GoogleSignInAccount lastSignedIn;
    static GoogleSignInOptions pendingOptions;
    private static final Map<String, GoogleSignInAccount> idTokens = new ConcurrentHashMap<>();

    private GoogleSignIn() {
    }

    /** The run's part: the account a person picks on the sign-in screen; photoUrl may be null. */
    public static synchronized void chooseAccount(String email, String displayName, String photoUrl) {
        chosen = new String[] {email, displayName, photoUrl};
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    /** The answer of the sign-in screen started with GoogleSignInClient.getSignInIntent. */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || chosen == null || pendingOptions == null)
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        return Tasks.forResult(signIn(chosen[0], chosen[1], chosen[2], pendingOptions));
    }

    static synchronized Task<GoogleSignInAccount> silentSignIn(GoogleSignInOptions options) {
        if (lastSignedIn == null) return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED)));
        GoogleSignInAccount last = lastSignedIn;
        return Tasks.forResult(signIn(last.getEmail(), last.getDisplayName(),
                last.getPhotoUrl() == null ? null : last.getPhotoUrl().toString(), options));
    }

    private static GoogleSignInAccount signIn(String email, String name, String photo, GoogleSignInOptions options) {
        String idToken = options.idTokenClient == null ? null : "google-id-" + UUID.randomUUID();
        GoogleSignInAccount account = new GoogleSignInAccount(email, name, photo, idToken, options.scopes);
        if (idToken != null) idTokens.put(idToken, account);
        lastSignedIn = account;
        return account;
    }

    /** For the Firebase Auth stand-in: the account an ID token was issued to, or null. */
    public static GoogleSignInAccount accountForIdToken(String idToken) {
        return idToken == null ? null : idTokens.get(idToken);
    }
}
