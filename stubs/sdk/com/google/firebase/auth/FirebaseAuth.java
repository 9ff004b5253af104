// Stand-in for Firebase Auth (Sign in with Apple): signs in with the account a test sets (setTestAccount), fails as cancelled when none is set.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static AuthResult account;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** Sets the account the next sign-ins answer with; a null userId clears it. The id token is a JWT whose "sub" is userId and whose signature part is token. */
    public static void setTestAccount(String userId, String token, String email, String name) {
        if (userId == null) {
            account = null;
            return;
        }
        String payload = "{\"iss\":\"https://appleid.apple.com\",\"sub\":" + JSONObject.quote(userId) + ",\"email\":" + JSONObject.quote(email) + "}";
        String jwt = base64("{\"alg\":\"RS256\"}") + "." + base64(payload) + "." + token;
        account = new AuthResult(new OAuthCredential(jwt), new FirebaseUser(email, name));
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        if (account == null)
            return Tasks.forException(new Exception("The web operation was canceled by the user."));
        return Tasks.forResult(account);
    }
}
