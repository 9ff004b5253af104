// Stand-in for the Facebook SDK's AccessToken: the test account's token, user id, and the email and name /me answers with.
package com.facebook;

public class AccessToken {
    private final String token, userId;
    final String email, name;

    public AccessToken(String token, String userId, String email, String name) {
        this.token = token;
        this.userId = userId;
        this.email = email;
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
