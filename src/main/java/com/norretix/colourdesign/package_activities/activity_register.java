/*
 * Offers three ways to start registration: Facebook login, Twitter login or email. Each ends by
 * opening activity_complete_register with a "type" extra of "fb", "tw" or "e". The Facebook path
 * logs in with the public_profile and email permissions, gets the result through the
 * CallbackManager that onActivityResult feeds, then makes a Graph "me" request for the email
 * before saving session data. The Twitter path saves the returned session directly, and email
 * opens the next screen at once. Labels come from the language store, layout direction and the
 * back arrow follow the current language, and onResume closes the screen once the user session
 * reports a login.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_utils.view_utils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FILE & CLASS INFORMATION
 *
 * activity_register
 *
 * Layout   : layout_activity_register.xml
 *
 * This activity allows the user to create an account
 * via Facebook, Twitter or Email functionality
 */
public class activity_register extends Activity {
    /**
     * Lets the anonymous listeners and callbacks pass this activity as a Context, since "this"
     * inside them names the inner object.
     */
    private Activity mContextRef = this;

    private Button mFacebookLoginButton;

    private TwitterLoginButton mTwitterLoginButton;

    private CallbackManager mCallbackManager;

    /**
     * Set in onSuccess before the Graph request runs, so the request's callback can read the user
     * id and token.
     */
    private LoginResult mLoginResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialise FB login setup
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        mCallbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.layout_activity_register);
        // Applies the current language's direction to the whole layout, starting from its
        // top-level view.
        view_utils.directionalSetup(findViewById(R.id.register_top_level));
        view_utils.orientationSetup(this);

        mFacebookLoginButton = (Button) findViewById(R.id.register_facebook_button);

        mTwitterLoginButton = (TwitterLoginButton) findViewById(R.id.register_twitter_button);

        // Registered on the shared LoginManager. Results reach it only because onActivityResult
        // forwards them to mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("[ FB LOGIN SUCCESS ]", "\nUser Id: " + loginResult.getAccessToken().getUserId());
                // After successful login, keep the LoginResult for the graph request callback
                mLoginResult = loginResult;

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // If the user does not share their email, store an empty one
                                try {
                                    // A user who declines to share an email still gets session
                                    // data, with an empty string as the email. A JSONException
                                    // while reading the field skips both the saving and the
                                    // navigation.
                                    if(object.has("email")) {
                                        DataStore.get().getUserSession().setFacebookData(mLoginResult.getAccessToken().getUserId(), mLoginResult.getAccessToken().getToken(), object.getString("email"));
                                    } else {
                                        DataStore.get().getUserSession().setFacebookData(mLoginResult.getAccessToken().getUserId(), mLoginResult.getAccessToken().getToken(), "");
                                    }
                                    Intent intent = new Intent(mContextRef, activity_complete_register.class);
                                    intent.putExtra("type", "fb");
                                    startActivity(intent);
                                    // Right-to-left languages use the mirrored slide, entering
                                    // from the left. The same choice is made for every forward
                                    // transition on this screen.
                                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                    } else {
                                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    }
                                } catch (JSONException ignore) {

                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Only the email field is requested; the user id and token come from the login
                // result.
                parameters.putString("fields", "email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });

        /** Initialise the name of the current country in the view. **/
        ((TextView) findViewById(R.id.register_country_name)).setText(DataStore.get().getManifestStore().getCurrentManifest().getCountryName());

        findViewById(R.id.register_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Right-to-left languages get a mirrored back arrow image.
        if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl()){
            ((ImageButton) findViewById(R.id.register_back)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
        } else {
            ((ImageButton) findViewById(R.id.register_back)).setImageResource(R.drawable.images_back_button_stroked_1);
        }

        mFacebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the Facebook login. Its outcome comes back through onActivityResult to
                // the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(mContextRef, Arrays.asList("public_profile", "email"));
            }
        });

        findViewById(R.id.register_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Email registration needs no outside login, so the next screen opens straight
                // away.
                Intent intent = new Intent(getApplicationContext(), activity_complete_register.class);
                intent.putExtra("type", "e");
                startActivity(intent);
                if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                } else {
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });

        mTwitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The Twitter session from the result is stored as it is before moving on.
                DataStore.get().getUserSession().setTwitterData(result.data);
                Intent intent = new Intent(mContextRef, activity_complete_register.class);
                intent.putExtra("type", "tw");
                startActivity(intent);
                if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                } else {
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }

            @Override
            public void failure(TwitterException exception) {

            }
        });
        
        /** Initialise the strings for the current page **/
        initStrings();
    }

    /**
     * Replaces each label, including the two login buttons, with the current language's string,
     * looked up by its global_language_keys entry.
     */
    private void initStrings() {
        ((TextView) findViewById(R.id.register_market_will_be)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_register_label_registered_country));
        ((TextView) findViewById(R.id.register_market_info)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_register_label_blurb));
        ((Button) findViewById(R.id.register_email_button)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_register_button_reg_with_email));
        ((Button) findViewById(R.id.register_facebook_button)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_register_button_reg_with_facebook));
        ((Button) findViewById(R.id.register_twitter_button)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_register_button_reg_with_twitter));
        ((TextView) findViewById(R.id.register_title)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_button_register));
    }

    /**
     * Results with request code 64206 go to the Facebook CallbackManager; any other request code
     * is handed to the Twitter button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** Figure out which activity result it is to know whether to branch to the TW or FB sdk in this activity **/
        if (requestCode == 64206){
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registration completes in activity_complete_register. Returning here with a logged-in
        // session closes this screen too.
        if(DataStore.get().getUserSession().isUserLoggedIn()){
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        // Reverses the forward transition, so right-to-left languages bring the previous screen in
        // from the right.
        super.onBackPressed();
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } else {
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }
}
