/* Part of the stand-in for Google Sign-In (see GoogleSignIn): the signed-in account. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A signed-in account's profile, ID token and scopes, with the scopes copied into a read-only set
 * when the account is built.
 */
public class GoogleSignInAccount {

    private final String email;
    private final String displayName;
    private final String photoUrl;
    private final String idToken;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, String displayName, String photoUrl, String idToken, Set<Scope> grantedScopes) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
        this.grantedScopes = Collections.unmodifiableSet(new HashSet<>(grantedScopes));
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getIdToken() {
        return idToken;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
