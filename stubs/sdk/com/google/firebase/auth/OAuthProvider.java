// Stand-in for Firebase Auth's OAuthProvider.
package com.google.firebase.auth;

import java.util.List;

public class OAuthProvider {
    public static class Builder {
        /**
         * Scopes, like the provider id, are dropped here; Firebase keeps both.
         */
        public Builder setScopes(List<String> scopes) {
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider();
        }
    }

    public static Builder newBuilder(String providerId) {
        return new Builder();
    }
}
