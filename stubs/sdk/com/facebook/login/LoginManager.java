// Stand-in for the Facebook SDK's LoginManager: signs in with the account a test sets (setTestAccount), reports a cancel when none is set.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static LoginManager instance;
    private static AccessToken account;

    public static class LoginCallbacks implements CallbackManager {
        private FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || callback == null)
                return false;
            if (resultCode == Activity.RESULT_OK && account != null)
                callback.onSuccess(new LoginResult(account));
            else
                callback.onCancel();
            return true;
        }
    }

    public static LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    /** Sets the account the next logins answer with; a null userId clears it, so logins are cancelled. */
    public static void setTestAccount(String userId, String token, String email, String name) {
        account = userId == null ? null : new AccessToken(token, userId, email, name);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((LoginCallbacks) callbackManager).callback = callback;
    }

    public void logOut() {
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        // the login screen returns to the activity's onActivityResult, as the real one does
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    result.setAccessible(true);
                    result.invoke(activity, REQUEST_CODE, account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                } catch (Exception e) {
                    throw new FacebookException(e.getCause() != null ? e.getCause() : e);
                }
            }
        });
    }
}
