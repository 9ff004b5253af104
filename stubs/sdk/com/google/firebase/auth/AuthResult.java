// Stand-in for Firebase Auth's AuthResult.
package com.google.firebase.auth;

public class AuthResult {
    private final OAuthCredential credential;
    private final FirebaseUser user;

    AuthResult(OAuthCredential credential, FirebaseUser user) {
        this.credential = credential;
        this.user = user;
    }

    /**
     * Typed as OAuthCredential here, while Firebase declares the broader AuthCredential.
     */
    public OAuthCredential getCredential() {
        return credential;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
