/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth, not served here), the
 * part that the real GoogleAccountCredential (google-api-client-android) calls for an OAuth access
 * token. Tokens go to accounts a person has picked on the sign-in screen; the Drive replacement
 * checks them.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {

    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null || GoogleSignIn.getLastSignedInAccount(context) == null)
            throw new GoogleAuthException("BadAuthentication");
        String token = "ya29." + UUID.randomUUID();
        accessTokens.put(token, accountName);
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        accessTokens.remove(token);
    }

    /** For the Drive replacement: the account an access token was issued to, or null. */
    public static String accountForToken(String token) {
        return token == null ? null : accessTokens.get(token);
    }
}
