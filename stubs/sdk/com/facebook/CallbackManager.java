// Stand-in for the Facebook SDK's CallbackManager: hands an activity result (request code 64206) to the registered login callback.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new LoginManager.LoginCallbacks();
        }
    }
}
