// Stand-in for Twitter Kit's TwitterLoginButton: a tap signs in with the account a test sets (setTestAccount), or fails as cancelled when none is set.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private static TwitterSession account;
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });
    }

    /** Sets the account the next logins answer with; a null userName clears it, so logins fail as cancelled. */
    public static void setTestAccount(long userId, String userName, String token, String secret) {
        account = userName == null ? null : new TwitterSession(new TwitterAuthToken(token, secret), userId, userName);
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /**
     * Does nothing here; the real button finishes login through this call, while this stub answers
     * from the tap alone.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void logIn() {
        final Callback<TwitterSession> cb = callback;
        // A tap with no callback is silently ignored here, whereas Twitter Kit throws.
        if (cb == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null)
                    cb.success(new Result<>(account));
                else
                    cb.failure(new TwitterException("Authorize failed: the user cancelled."));
            }
        });
    }
}
