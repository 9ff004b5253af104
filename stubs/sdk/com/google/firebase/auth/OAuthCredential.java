// Stand-in for Firebase Auth's OAuthCredential.
package com.google.firebase.auth;

public class OAuthCredential {
    private final String idToken;

    OAuthCredential(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
