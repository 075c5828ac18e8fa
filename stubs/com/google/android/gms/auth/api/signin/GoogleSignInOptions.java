/* Part of the stand-in for Google Sign-In (see GoogleSignIn): what a sign-in asks for. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the scopes and ID-token client id a sign-in asks for.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new HashSet<Scope>(), null);

    final Set<Scope> scopes;
    final String idTokenClient;

    private GoogleSignInOptions(Set<Scope> scopes, String idTokenClient) {
        this.scopes = scopes;
        this.idTokenClient = idTokenClient;
    }

    public static final class Builder {
        private final Set<Scope> scopes;
        private String idTokenClient;

        public Builder(GoogleSignInOptions options) {
            scopes = new HashSet<>(options.scopes);
            idTokenClient = options.idTokenClient;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClient = serverClientId;
            return this;
        }

        /**
         * In this stub requestEmail and requestProfile add nothing. In the library they add the
         * email and profile scopes.
         */
        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, idTokenClient);
        }
    }
}
