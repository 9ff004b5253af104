/*
 * Runs the sign-in screen for a user who is not logged in. From here the user can sign in by email
 * and password, Facebook or Apple, start registration, reset a password, pick region and language,
 * and set push, location and statistics preferences that are sent with a device registration.
 * Every server request goes through cms_calls.networkAsyncUniversal with three dual_container
 * arguments: URL plus query, callback plus request id, and cache path plus flag. Most replies
 * return to this activity's network_callback methods, which switch on that id. A successful login
 * marks the session logged in, may show a privacy acceptance dialog, then shows a success alert,
 * stores login data and finishes. Social sign-in first asks the server whether the account exists,
 * then either logs in or hands the collected details to the registration-completion screen.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.Layout;
import com.norretix.colourdesign.package_utils.view_utils;
import com.norretix.colourdesign.package_utils.xml_utils;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class activity_not_logged_in  extends Activity implements network_callback {

    /**
     * Holds the Graph request built in the Facebook flow so the Runnable posted with runOnUiThread
     * can execute it; each new Facebook branch overwrites it before running it.
     */
    private GraphRequest greq;
    private  Switch mAllowPush;
    private  Switch mAllowLoc;
    private  Switch mAnonStat;

    private TwitterLoginButton mTwitterLoginButton;
    private TwitterSession tempSession;
    /**
     * Self references so anonymous listeners and dual_container callbacks can pass this activity
     * without writing activity_not_logged_in.this.
     */
    private Activity                mContextRef         = this;
    private network_callback        mCallbackRef        = this;
    private EditText mEmailField;
    private EditText mPasswordField;
    private Animation               mPullInLeft;
    private Animation               mPullInRight;
    private Animation               mPushOutLeft;
    private Animation               mPushOutRight;
    private CallbackManager mCallbackManager;
    /**
     * Last Facebook login result, set in onSuccess and read later by the asynchronous Graph
     * callbacks for the user id and access token.
     */
    private LoginResult mLoginResult;
    private ArrayList<String>       mCountryIds             = new ArrayList<>();

    /**
     * Region used in every login, reset and social-exists request and passed on to registration.
     * It starts as the current manifest's country and changes when the country picker returns.
     * When a login completes it is compared with the manifest's country.
     */
    private String                  mCountryId              = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised here, before LoginManager is used further down in this
        // method.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();

        setContentView(R.layout.layout_activity_not_logged_in);
        // Direction and orientation setup run straight after inflation, before the view lookups
        // below.
        view_utils.directionalSetup(findViewById(R.id.not_logged_in_top_level));
        view_utils.orientationSetup(this);
        mAllowPush = (Switch)findViewById(R.id.not_logged_in_allow_push);
        mAllowLoc = (Switch)findViewById(R.id.not_logged_in_allow_loc);
        mAnonStat = (Switch)findViewById(R.id.not_logged_in_allow_stats);

        ((EditText) findViewById(R.id.login_email_field)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
        ((EditText) findViewById(R.id.login_email_field)).setOnEditorActionListener(view_utils.EditTextOnActionListener);
        ((EditText) findViewById(R.id.login_password_field)).setImeOptions(EditorInfo.IME_ACTION_DONE);
        ((EditText) findViewById(R.id.login_password_field)).setOnEditorActionListener(view_utils.EditTextOnActionListenerAlt);

        findViewById(R.id.login_apple_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppleLogin();
            }
        });
        // When loadAnonUser reports no stored anonymous user, the three preference flags start as
        // false and the device is registered once with those values. updateValues also calls
        // storeAnonUser.
        if (!DataStore.get().getCacheManager().loadAnonUser()) {
            DataStore.get().getUserSession().setIndFlag(1, false);
            DataStore.get().getUserSession().setIndFlag(3, false);
            DataStore.get().getUserSession().setIndFlag(2, false);

            updateValues();
        }

        // The switches are restored from the session before their listeners are attached below, so
        // restoring the saved state neither changes a flag nor calls updateValues.
        mAllowPush.setChecked(DataStore.get().getUserSession().PushAllowed());
        mAllowLoc.setChecked(DataStore.get().getUserSession().LocationAllowed());
        mAnonStat.setChecked(DataStore.get().getUserSession().StatsAllowed());

        // Each switch writes its own session flag (push 1, location 3, statistics 2) and
        // re-registers the device, so every toggle sends a fresh registerDevice request.
        mAllowPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DataStore.get().getUserSession().setIndFlag(1, b);
                updateValues();
            }
        });
        mAllowLoc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DataStore.get().getUserSession().setIndFlag(3, b);
                updateValues();
            }
        });

        mAnonStat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DataStore.get().getUserSession().setIndFlag(2, b);
                updateValues();
            }
        });

        findViewById(R.id.not_logged_in_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Both back buttons use the mirrored arrow image for right-to-left languages.
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            ((ImageView) findViewById(R.id.login_back_button)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
            ((ImageView) findViewById(R.id.not_logged_in_back_button)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
        } else {

            ((ImageView) findViewById(R.id.login_back_button)).setImageResource(R.drawable.images_back_button_stroked_1);
            ((ImageView) findViewById(R.id.not_logged_in_back_button)).setImageResource(R.drawable.images_back_button_stroked_1);
        }

        mCountryId = DataStore.get().getManifestStore().getCurrentManifest().getCountryId();

        ((TextView)findViewById(R.id.login_country_picker)).setText(DataStore.get().getManifestStore().getCurrentManifest().getCountryName());
        // Opens the region picker with the skip extra. The chosen country comes back under request
        // code 100 and changes only mCountryId and this label.
        findViewById(R.id.login_country_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The skip extra is set true only on this launch; the region-change button below
                // starts the same picker without it.
                Intent intent    = new Intent(activity_not_logged_in.this, activity_return_region.class);
                intent.putExtra("skip", true);
                startActivityForResult(intent, 100);
            }
        });


        mEmailField = ((EditText)findViewById(R.id.login_email_field));
        mPasswordField = ((EditText)findViewById(R.id.login_password_field));
        // The Twitter button is found here because onActivityResult forwards unmatched results to
        // it.
        mTwitterLoginButton = (TwitterLoginButton) findViewById(R.id.login_twitter_button);

        // The Twitter button stays in the layout but is fully transparent and ignores clicks.
        mTwitterLoginButton.setAlpha(0.f);
        mTwitterLoginButton.setClickable(false);

        findViewById(R.id.forgot_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                forgottenEmail();
            }
        });


        // The callback manager connects the Facebook login result, forwarded in onActivityResult,
        // to the callback registered below.
        mCallbackManager =  CallbackManager.Factory.create();
        mPullInLeft = AnimationUtils.loadAnimation(this, R.anim.pull_in_left);
        mPullInRight = AnimationUtils.loadAnimation(this, R.anim.pull_in_right);
        mPushOutLeft = AnimationUtils.loadAnimation(this, R.anim.push_out_left);
        mPushOutRight = AnimationUtils.loadAnimation(this, R.anim.push_out_right);

        // Only the animation that slides the login panel away gets an end listener: push-out-left
        // in right-to-left languages, push-out-right otherwise, matching what onBackPressed plays.
        // Opening the panel plays the other push-out animation on the main layout, and that one
        // has no listener, so nothing is set to GONE when it ends.
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            mPushOutLeft.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the slide-out finishes, the login panel is removed from layout so it no
                    // longer covers the main layout.
                    findViewById(R.id.not_logged_in_login_layout).setVisibility(View.GONE);

                    // findViewById returns null when the inflated layout has no header view, so
                    // the lookup is checked before use.
                    if (findViewById(R.id.not_logged_in_header) != null) {
                        findViewById(R.id.not_logged_in_header).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {

            mPushOutRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.not_logged_in_login_layout).setVisibility(View.GONE);

                    if (findViewById(R.id.not_logged_in_header) != null) {
                        findViewById(R.id.not_logged_in_header).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }


        // Facebook login. onSuccess asks the server through socialExist whether this Facebook
        // token belongs to a known account. If soc_check says yes, a Graph me request fetches the
        // email, stores the Facebook data in the session and sends userLogin with request id 14.
        // If no, or if the check answers INVALID_FACEBOOK_LOGIN, the same Graph request leads to
        // register with type fb instead.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                // Stored in the field because the nested Graph callbacks run later and read the
                // token from it.
                mLoginResult = loginResult;

                socialExist(new network_callback() {
                    @Override
                    public void networkObjectReturned(int mId, Object mObject, int requestId) {

                        // mObject is the social-exists reply. soc_check returns false on any parse
                        // problem, so a malformed reply takes the registration branch.
                        if (soc_check((JSONObject)mObject)) {
                            final GraphRequest request = GraphRequest.newMeRequest(mLoginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(final JSONObject object, GraphResponse response) {
                                    // Without a Graph user object nothing is stored or sent.
                                    if (object == null) {
                                        return;
                                    }
                                    try {
                                        // A profile without an email stores an empty email instead
                                        // of failing.
                                        if (object.has("email")) {
                                            DataStore.get().getUserSession().setFacebookData(mLoginResult.getAccessToken().getUserId(), mLoginResult.getAccessToken().getToken(), object.getString("email"));
                                        } else {
                                            DataStore.get().getUserSession().setFacebookData(mLoginResult.getAccessToken().getUserId(), mLoginResult.getAccessToken().getToken(), "");
                                        }
                                        // The server URL comes from the top-level country of
                                        // mCountryId. If it does not already contain /api.php that
                                        // path is appended, so a base of host/app becomes
                                        // host/app/api.php, while host/api.php is used unchanged.
                                        String url  = DataStore.get().getManifestStore().getTopLevelCountryById(mCountryId).getServerUrl();
                                        if (!url.contains("/api.php")) {
                                            url+="/api.php";
                                        }

                                        // Social login sends the Facebook access token with
                                        // isSocial=1. Request id 14 routes the reply to the
                                        // Facebook case of networkObjectReturned, and the reply is
                                        // cached as login_fb.json.
                                        dual_container container0 = new dual_container<>(url,
                                                "cmd=userLogin&c=" + mCountryId + "&isSocial=1" + "&network=fb&token=" + mLoginResult.getAccessToken().getToken());
                                        dual_container container1 = new dual_container<>(mCallbackRef,
                                                14);
                                        dual_container container2 = new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "login_fb.json",
                                                false);

                                        new cms_calls.networkAsyncUniversal(0, false, false).execute(container0, container1, container2);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // Only the email field is asked of the Graph API.
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "email");
                            request.setParameters(parameters);
                            greq = request;

                            // The request is started from the UI thread; its callback continues
                            // the flow once Facebook answers.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    greq.executeAsync();
                                }
                            });


                        } else {

                            // Account not known to the server: fetch the email the same way, then
                            // open registration instead of logging in.
                            final GraphRequest request = GraphRequest.newMeRequest(mLoginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(final JSONObject object, GraphResponse response) {

                                    if (object != null) {
                                        try {

                                            String email = "";
                                            if (object.has("email")) {
                                                DataStore.get().getUserSession().setFacebookData(mLoginResult.getAccessToken().getUserId(), mLoginResult.getAccessToken().getToken(), object.getString("email"));
                                                email = object.getString("email");
                                            } else {
                                                DataStore.get().getUserSession().setFacebookData(mLoginResult.getAccessToken().getUserId(), mLoginResult.getAccessToken().getToken(), "");
                                            }

                                            // Facebook registrations carry an empty name and
                                            // password. The email is empty when Graph returned
                                            // none.
                                            register("fb", email, "", "");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });

                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "email");
                            request.setParameters(parameters);
                            greq = request;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    greq.executeAsync();
                                }
                            });

                        }

                    }

                    @Override
                    public void errorCodeReturned(network_error_codes errorCode, network_activity_requester requestId) {

                        // Only INVALID_FACEBOOK_LOGIN is acted on. It is treated as an unknown
                        // account and follows the same registration path; other codes, and
                        // networkError below, do nothing here.
                        switch (errorCode) {
                            case INVALID_FACEBOOK_LOGIN:

                                final GraphRequest request = GraphRequest.newMeRequest(mLoginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(final JSONObject object, GraphResponse response) {
                                        if (object != null) {
                                            try {
                                                String email = "";
                                                if (object.has("email")) {
                                                    DataStore.get().getUserSession().setFacebookData(mLoginResult.getAccessToken().getUserId(), mLoginResult.getAccessToken().getToken(), object.getString("email"));
                                                    email = object.getString("email");
                                                } else {
                                                    DataStore.get().getUserSession().setFacebookData(mLoginResult.getAccessToken().getUserId(), mLoginResult.getAccessToken().getToken(), "");
                                                }
                                                register("fb", email, "", "");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                });

                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "email");
                                request.setParameters(parameters);
                                greq = request;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        greq.executeAsync();
                                    }
                                });


                                break;
                        }
                    }

                    @Override
                    public void networkError(int mId, String mErrorMessage) {

                    }
                },
                mLoginResult.getAccessToken().getToken(), null, "fb", mCountryId);


            }

            // Cancel and error only hide the loading bar that the Facebook button showed.
            @Override
            public void onCancel() {
                findViewById(R.id.not_logged_in_loading_bar).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(FacebookException exception) {
                findViewById(R.id.not_logged_in_loading_bar).setVisibility(View.INVISIBLE);
            }
        });

        // Opens the registration screen with a slide whose direction follows the language's
        // reading direction.
        findViewById(R.id.not_logged_in_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent  = new Intent(activity_not_logged_in.this, activity_register.class);
                startActivity(intent);
                if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                } else {
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }

            }
        });


        // Returning true consumes every touch on the login panel, so taps do not fall through to
        // the main layout beneath it.
        findViewById(R.id.not_logged_in_login_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        findViewById(R.id.login_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithEmail();
            }
        });

        // Shows the loading bar and logs out any earlier Facebook session, ignoring errors, so a
        // fresh login runs. It then asks for public_profile and email. The result arrives through
        // onActivityResult and mCallbackManager.
        findViewById(R.id.login_facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.not_logged_in_loading_bar).setVisibility(View.VISIBLE);
                try {
                    LoginManager.getInstance().logOut();
                }  catch (Exception e) {

                }
                LoginManager.getInstance().logInWithReadPermissions(activity_not_logged_in.this, Arrays.asList("public_profile", "email"));
            }
        });

        // The panel's back button reuses onBackPressed, which slides the panel out instead of
        // leaving the screen while the panel is visible.
        findViewById(R.id.login_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Tablet landscape layouts also slide the header and relativeLayout4 along with the
        // panels; other layouts move only the login and main layouts. Both variants prefill the
        // email field from the cached email when it is not empty.
        if (getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) {
            findViewById(R.id.not_logged_in_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty cached email leaves whatever is already in the field.
                    if (!DataStore.get().getCacheManager().getEmail().equals("")) {
                        mEmailField.setText(DataStore.get().getCacheManager().getEmail());
                    }
                    findViewById(R.id.not_logged_in_login_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.not_logged_in_header).setVisibility(View.VISIBLE);

                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                        findViewById(R.id.not_logged_in_login_layout).startAnimation(mPullInLeft);
                        findViewById(R.id.not_logged_in_header).startAnimation(mPullInLeft);
                        findViewById(R.id.not_logged_in_main_layout).startAnimation(mPushOutRight);
                        findViewById(R.id.relativeLayout4).startAnimation(mPushOutRight);
                    } else {
                        findViewById(R.id.not_logged_in_login_layout).startAnimation(mPullInRight);
                        findViewById(R.id.not_logged_in_header).startAnimation(mPullInRight);
                        findViewById(R.id.not_logged_in_main_layout).startAnimation(mPushOutLeft);
                        findViewById(R.id.relativeLayout4).startAnimation(mPushOutLeft);
                    }
                }
            });
        } else {
            findViewById(R.id.not_logged_in_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!DataStore.get().getCacheManager().getEmail().equals("")) {
                        mEmailField.setText(DataStore.get().getCacheManager().getEmail());
                    }
                    findViewById(R.id.not_logged_in_login_layout).setVisibility(View.VISIBLE);

                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                        findViewById(R.id.not_logged_in_login_layout).startAnimation(mPullInLeft);
                        findViewById(R.id.not_logged_in_main_layout).startAnimation(mPushOutRight);
                    } else {
                        findViewById(R.id.not_logged_in_login_layout).startAnimation(mPullInRight);
                        findViewById(R.id.not_logged_in_main_layout).startAnimation(mPushOutLeft);
                    }
                }
            });
        }



        // Region change uses request code 5. onActivityResult then chains to the language picker,
        // whose result comes back under 111.
        findViewById(R.id.not_logged_in_region_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent       = new Intent(getApplicationContext(), activity_return_region.class);
                startActivityForResult(intent, 5);
            }
        });

        findViewById(R.id.not_logged_in_language_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Language change alone uses request code 111, the same code the region chain ends
                // with.
                Intent intent    = new Intent(activity_not_logged_in.this, activity_return_language.class);
                startActivityForResult(intent, 111);
            }
        });
        // Localised strings are applied last, after every view has been found and wired.
        initStrings();


    }


    /**
     * Apple sign-in through Firebase's OAuthProvider for apple.com with email and name scopes. If
     * Firebase already holds a pending sign-in, it gets empty listeners and no new flow starts.
     * Otherwise the Firebase sign-in activity runs. On success the Apple id token is read from the
     * credential, its subject is extracted, and socialExist decides between userLogin with request
     * id 16 and register with the Apple details. Failure listeners are empty, so a failed sign-in
     * shows nothing.
     */
    private void AppleLogin() {
        final OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
        provider.setScopes(new ArrayList<String>(){{
            add("email");
            add("name");
        }});
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        Task<AuthResult> pending = auth.getPendingAuthResult();
        if (pending != null) {
            pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        } else {
            auth.startActivityForSignInWithProvider(/* activity= */ this, provider.build())
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    // The id token is a JWT. The next lines Base64-decode its
                                    // second dot-separated part, the JSON payload, and read the
                                    // sub claim. Any failure is swallowed and leaves user_id
                                    // empty.
                                    final String jwt = ((OAuthCredential)authResult.getCredential()).getIdToken();
                                    String user_id = "";
                                    try {
                                        JSONObject jwtObject = new JSONObject(new String(Base64.decode(jwt.split("\\.")[1].getBytes("UTF-8"), Base64.DEFAULT)));
                                        user_id = jwtObject.getString("sub");

                                    } catch (Exception e) {

                                    }
                                    // Copied into final locals so the anonymous network callback
                                    // can use them.
                                    final FirebaseUser user = authResult.getUser();
                                    final String user_id1 = user_id;

                                    socialExist(new network_callback() {
                                                    @Override
                                                    public void networkObjectReturned(int mId, Object mObject, int requestId) {
                                                        // Existing account: log in with the token and the
                                                        // subject as token_secret, using request id 16 and
                                                        // caching the reply as login_apple.json.
                                                        if (soc_check((JSONObject)mObject)) {
                                                            String url  = DataStore.get().getManifestStore().getTopLevelCountryById(mCountryId).getServerUrl();
                                                            if (!url.contains("/api.php")) {
                                                                url+="/api.php";
                                                            }

                                                            dual_container container0 = new dual_container<>(url,
                                                                    "cmd=userLogin&c=" + mCountryId + "&isSocial=1" + "&network=apple&token=" + jwt+"&token_secret="+user_id1);
                                                            dual_container container1 = new dual_container<>(mCallbackRef,
                                                                    16);
                                                            dual_container container2 = new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "login_apple.json",
                                                                    false);

                                                            new cms_calls.networkAsyncUniversal(0, false, false).execute(container0, container1, container2);
                                                        } else {
                                                            // New account: registration receives the Firebase
                                                            // user's email and display name, an empty password,
                                                            // and the token and subject as the two extra values.
                                                            register("apple", user.getEmail(), user.getDisplayName(), "", jwt, user_id1);
                                                        }
                                                    }

                                                    @Override
                                                    public void errorCodeReturned(network_error_codes errorCode, network_activity_requester requestId) {
                                                        // The same INVALID_FACEBOOK_LOGIN code used by the
                                                        // Facebook check means an unknown account here too
                                                        // and leads to registration.
                                                        if (errorCode == network_error_codes.INVALID_FACEBOOK_LOGIN) {
                                                            register("apple", user.getEmail(), user.getDisplayName(), "", jwt, user_id1);
                                                        }
                                                    }

                                                    @Override
                                                    public void networkError(int mId, String mErrorMessage) {

                                                    }
                                                },
                                            jwt, user_id, "apple", mCountryId);

                                    // Sign-in successful!
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                }
                            });
        }
    }

    /**
     * Opens the registration-completion screen with the collected details and the current
     * mCountryId. AppleFlags is either empty or holds the token and then the user id; when it has
     * any entries, indexes 0 and 1 are both read, so a single value would throw. For example, the
     * Apple branch passes jwt and user_id1 and adds the jwt and user_id extras, while the Facebook
     * and email paths pass none.
     */
    private void register(String type, String email, String name, String password, String... AppleFlags) {
        Intent intent = new Intent(mContextRef, activity_complete_register.class);
        intent.putExtra("type", type);
        intent.putExtra("email", email);
        intent.putExtra("name", name);
        intent.putExtra("password", password);
        intent.putExtra("country", mCountryId);
        if (AppleFlags.length > 0) {
            intent.putExtra("jwt", AppleFlags[0]);
            intent.putExtra("user_id", AppleFlags[1]);

        }



        startActivity(intent);
        // The screen transition mirrors the register button's, sliding in from the
        // reading-direction side.
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        } else {
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }
    }

    /**
     * Reads data[0].data.exists from a social-exists reply. A missing key, a wrong type or a null
     * object is caught and yields false, which every caller treats as no account.
     */
    private boolean soc_check(JSONObject json_data) {
        try {
            return json_data.getJSONArray("data").getJSONObject(0).getJSONObject("data").getBoolean("exists");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registers this device with the server. The app version comes from package info and stays
     * empty if the lookup throws. The FCM token is fetched asynchronously, and registerDevice is
     * sent to the current URL only when that task succeeds, with request id 99 and no cache file.
     * storeAnonUser runs immediately, before the token task completes.
     */
    private void updateValues() {
        String appVersion = "";
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (Exception e) {

        }

        // Captured here because inside the OnCompleteListener this refers to the listener, not the
        // activity.
        final network_callback selfRefOnComplete = this;
        final String finalVersion = appVersion;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new FCM registration token
                String fcmToken = task.getResult();
                StringBuilder builder   = new StringBuilder();

                builder.append("cmd=registerDevice");
                builder.append("&platform=");builder.append("Android");
                // Model is Tablet or Phone depending on the isTablet boolean resource.
                builder.append("&model=");builder.append((xml_utils.getBool(getApplicationContext(), R.bool.isTablet)) ? "Tablet" : "Phone");
                builder.append("&os_version=");builder.append(android.os.Build.VERSION.RELEASE);
                builder.append("&app_version=");builder.append(finalVersion);
                builder.append("&fcm_token=");builder.append(fcmToken);
                // The push switch is read when the token arrives, not when updateValues was
                // called, so it reflects any change made in between.
                builder.append("&allow_push=");builder.append((mAllowPush.isChecked()) ? 1 : 0);
                String url  = DataStore.get().getCurrentUrl();

                dual_container container0    = new dual_container<>(url, builder.toString());
                dual_container container1    = new dual_container<>(selfRefOnComplete, 99);
                dual_container container2    = new dual_container<>("null", false);
                // This uses the one-argument request constructor, unlike the login calls, which
                // pass two extra false flags.
                new cms_calls.networkAsyncUniversal(0).execute(container0, container1, container2);

            }
        });
        DataStore.get().getCacheManager().storeAnonUser();
    }




    /**
     * Applies the current language's text to each button, label, switch and hint through its
     * global_language_keys entry.
     */
    private void initStrings() {
      Layout.buttonTextLang(this, R.id.not_logged_in_register, global_language_keys.string_account_management_button_register);
      Layout.buttonTextLang(this, R.id.not_logged_in_login, global_language_keys.string_account_management_button_login);
      Layout.buttonTextLang(this, R.id.not_logged_in_region_change, global_language_keys.string_account_management_button_change_region);
      Layout.buttonTextLang(this, R.id.not_logged_in_language_change, global_language_keys.string_account_management_button_change_language);
      Layout.textViewTextLang(this, R.id.not_logged_in_change_user_prefs, global_language_keys.string_account_management_label_change_user_preference);
      Layout.switchTextLang(this, R.id.not_logged_in_allow_push, global_language_keys.string_account_management_label_allow_push_notifications);
      Layout.switchTextLang(this, R.id.not_logged_in_allow_loc, global_language_keys.string_account_management_label_allow_location_tracking);
      Layout.switchTextLang(this, R.id.not_logged_in_allow_stats, global_language_keys.string_account_management_label_allow_anonymous_stats);
      Layout.buttonTextLang(this, R.id.login_email_button, global_language_keys.string_account_management_button_login);
      Layout.buttonTextLang(this, R.id.forgot_button, global_language_keys.string_forgotPasswordTitle);
      Layout.buttonTextLang(this, R.id.login_twitter_button, global_language_keys.string_account_management_login_button_login_with_twitter);
      Layout.buttonTextLang(this, R.id.login_facebook_button, global_language_keys.string_account_management_login_button_login_with_facebook);
      Layout.textViewTextLang(this, R.id.not_logged_in_registered_market, global_language_keys.string_account_management_select_registered_region);
      Layout.editTextHintLang(this,R.id.login_email_field,global_language_keys.string_account_management_common_field_email);
      Layout.editTextHintLang(this,R.id.login_password_field,global_language_keys.string_account_management_common_field_password);
      Layout.textViewTextLang(this, R.id.choose_option, global_language_keys.string_account_management_screen_title);
      Layout.textViewTextLang(this, R.id.textView15, global_language_keys.string_account_management_button_login);
    }

    /**
     * Sends userLogin with the typed email and password only when both fields pass
     * view_utils.isEmpty. Once one field fails, the later fields are still passed to isEmpty, so
     * every field is checked rather than stopping at the first. For example, an empty email and a
     * filled password set allowed to false on the first pass and still check the password, and no
     * request is sent. The reply returns with request id 13 and is cached as login.json.
     */
    private void loginWithEmail() {

        EditText[] certify_fields = {mEmailField, mPasswordField};

        boolean allowed = true;
        for (EditText x : certify_fields) {
            if (allowed) {
                if (view_utils.isEmpty(x)) {
                    allowed = false;
                }
            } else {
                view_utils.isEmpty(x);
            }
        }

        if (allowed) {
            // The loading bar is shown only when a request is actually sent; the reply handlers
            // hide it again.
            findViewById(R.id.not_logged_in_loading_bar).setVisibility(View.VISIBLE);

            String url  = DataStore.get().getManifestStore().getTopLevelCountryById(mCountryId).getServerUrl();
            if (!url.contains("/api.php")) {
                url+="/api.php";
            }

            // Email and password are concatenated into the query as typed.
            dual_container container0 = new dual_container<>(url,
                    "cmd=userLogin&c=" + mCountryId + "&email=" + mEmailField.getText().toString() + "&password=" + mPasswordField.getText().toString());
            dual_container container1 = new dual_container<>(mCallbackRef,
                    13);
            dual_container container2 = new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "login.json",
                    false);

            new cms_calls.networkAsyncUniversal(0, false, false).execute(container0, container1, container2);
        }
    }


    /**
     * An empty email shows a fixed English toast. Otherwise userResetPassword is sent with request
     * id 17 and no cache path, and the reset screen opens straight away with the email and market,
     * without waiting for the reply.
     */
    private void forgottenEmail() {
        if (view_utils.isEmpty(mEmailField)) {
            Toast.makeText(this, "Please Enter Your Email To Reset Your Password", Toast.LENGTH_SHORT).show();
        } else {


            String url  = DataStore.get().getManifestStore().getTopLevelCountryById(mCountryId).getServerUrl();
            if (!url.contains("/api.php")) {
                url+="/api.php";
            }

            dual_container container0 = new dual_container<>(url,
                    "cmd=userResetPassword&c=" + mCountryId + "&email=" + mEmailField.getText().toString());
            dual_container container1 = new dual_container<>(mCallbackRef,
                    17);
            dual_container container2 = new dual_container<>("",
                    false);

            new cms_calls.networkAsyncUniversal(0, false, false).execute(container0, container1, container2);

            Intent intent   = new Intent(activity_not_logged_in.this, activity_reset_password.class);
            intent.putExtra("email", mEmailField.getText().toString());
            intent.putExtra("market", mCountryId);
            startActivity(intent);
        }
    }

    /**
     * Set while the external privacy policy page is open. It keeps the next onResume from
     * finishing the activity for a user who is already logged in but has not yet answered the
     * privacy dialog.
     */
    public boolean privacyDialogLocked = false;

    /**
     * Closes this screen when the session is already logged in, except on the resume that returns
     * from the privacy policy page. The lock is cleared on that resume, so it covers exactly one
     * return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!privacyDialogLocked) {
            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                finish();
            }
        }
        if (privacyDialogLocked) {
            privacyDialogLocked = false;
        }
    }

    /**
     * Routes results by request code: 111 language, 100 country picker, 64206 the Facebook
     * callback manager, 5 region change. Any other code goes to the Twitter button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A chosen language is saved as the logged-in language and the screen closes. A cancelled
        // picker clears both the logged-in language and country, including a country just saved by
        // the region chain.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                String langId = data.getStringExtra("lang_id");
                DataStore.get().gSetLoggedInLangId(langId);
                Log.e("[ LANGUAGE CHANGE ]", langId);
                finish();
            } else {
                DataStore.get().gSetLoggedInLangId("");
                DataStore.get().gSetLoggedInCountryId("");
            }
        } else if (requestCode == 100) {
            // The picker result sets mCountryId and the label from the chosen country; cancelling
            // keeps the previous choice.
            if (resultCode == Activity.RESULT_OK) {
                ////get country
                mCountryId   = data.getStringExtra("country_id");
                ((TextView) findViewById(R.id.login_country_picker)).setText(DataStore.get().getManifestStore().getCountryById(mCountryId).getCountryName());
            }
        } else if (requestCode == 64206) {
            // The Facebook login result must reach the callback manager, or the FacebookCallback
            // registered in onCreate never runs.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 5) {

            // A chosen region is saved as the logged-in country and the language picker opens for
            // it, so a region change is always followed by a language choice under 111. On cancel
            // the activity closes only when DataStore.mOverrideChange is set.
            if (resultCode == Activity.RESULT_OK) {
                ////get country
                String cId   = data.getStringExtra("country_id");
                DataStore.get().gSetLoggedInCountryId(cId);
                Log.e("[ REGION CHANGE ]", cId);

                Intent intent       = new Intent(this, activity_return_language.class);
                intent.putExtra("country_id", cId);
                startActivityForResult(intent, 111);

            } else {
                if (DataStore.get().mOverrideChange) {
                    finish();
                }
            }
        } else {
            mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the privacy URL of the country for mCountryId, falling back to its top-level country
     * when that is empty. When neither is present nothing opens and the lock stays off.
     */
    private void openPrivacyPolicyURL() {

        String url = String.valueOf(DataStore.getInstance().getManifestStore().getCountryById(mCountryId).getPrivacyUrl());
        if (TextUtils.isEmpty(url)) {
            url = String.valueOf(DataStore.getInstance().getManifestStore().getTopLevelCountryById(mCountryId).getPrivacyUrl());
        }
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The lock is set before leaving, so onResume on return keeps this screen open for the
            // re-shown privacy dialog.
            privacyDialogLocked = true;
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Records acceptance by setting flag 4, then sends userUpdate to the current URL with the
     * session's name, email and preference flags as 1 or 0, and stores login data. The flag is set
     * before the query is built, and the reply comes back with request id 0, which no case in
     * networkObjectReturned handles.
     */
    private void privacyPolicyAccept() {
        DataStore.get().getUserSession().setIndFlag(4, true);
        dual_container container0 = new dual_container<>(DataStore.get().getCurrentUrl(),
                "cmd=userUpdate&&email=" + DataStore.get().getUserSession().getNameEmail().getObject2() + "&name=" + DataStore.get().getUserSession().getNameEmail().getObject1() + "&allow_emails=" + ((
                        DataStore.get().getUserSession().EmailsAllowed() ? 1 : 0)) + "&allow_push=" + ((
                        DataStore.get().getUserSession().PushAllowed() ? 1 : 0)) + "&stat_stats=" + ((
                        DataStore.get().getUserSession().StatsAllowed() ? 1 : 0)) + "&stat_location=" + ((
                        DataStore.get().getUserSession().LocationAllowed() ? 1 : 0)) + "&acceptedprivacy=" + ((
                        DataStore.get().getUserSession().AcceptedPrivacy() ? 1 : 0)));
        dual_container container1 = new dual_container<>(this,
                0);
        dual_container container2 = new dual_container<>("null",
                false);

        new cms_calls.networkAsyncUniversal(0).execute(container0, container1, container2);
        DataStore.get().getCacheManager().storeLoginData();

    }

    /**
     * Handles replies to this activity's own requests. Only replies whose requestId is 0 are read,
     * and mId picks the case: 13 is email and 16 is Apple, both leading to the email privacy flow,
     * 14 is Facebook, 15 is Twitter, and 17 is the reset reply. Each login case acts only when
     * data[0].status is true.
     */
    @Override
    public void networkObjectReturned(final int mId, final Object mObject, int requestId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // View changes are posted to the UI thread because this callback is not assumed to
                // run on it.
                findViewById(R.id.not_logged_in_loading_bar).setVisibility(View.INVISIBLE);
            }
        });


        if (requestId == 0) {

            try {
                JSONObject json_data    = (JSONObject)mObject;

                // A projects_count in data[0].data updates and saves the project badge. This has
                // its own try, so a reply without it still reaches the switch.
                try {
                    if (json_data.getJSONArray("data").getJSONObject(0).getJSONObject("data").has("projects_count")) {
                        DataStore.get().mProjectBadgeCount.mCount = json_data.getJSONArray("data").getJSONObject(0).getJSONObject("data").getInt("projects_count");
                        DataStore.get().saveBadgeData();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                switch (mId) {
                    case 14:

                        // On success the session is rebuilt from the reply and marked logged in
                        // before favourites are fetched, a login analytic is posted and the
                        // privacy flow starts. A false status does nothing and leaves the user on
                        // this screen.
                        if (json_data.getJSONArray("data").getJSONObject(0).getBoolean("status")) {
                            DataStore.get().getUserSession().constructFromJson((JSONObject) mObject);
                            DataStore.get().getUserSession().setLoggedIn(true);
                            new cms_calls.getUserFavourites();
                            new network_analytics().Builder(this)
                                    .setType(network_analytics.StatType.USER_LOGIN)
                                    .setScreen(network_analytics.ScreenName.ACCOUNT_MANAGEMENT)
                                    .create()
                                    .postAnalytic();
                            privacyPolicyAlertWithFacebook();
                        }
                        break;
                    case 13:
                        if (json_data.getJSONArray("data").getJSONObject(0).getBoolean("status")) {
                            DataStore.get().getUserSession().constructFromJson((JSONObject) mObject);
                            DataStore.get().getUserSession().setLoggedIn(true);
                            new cms_calls.getUserFavourites();
                            new network_analytics().Builder(this)
                                    .setType(network_analytics.StatType.USER_LOGIN)
                                    .setScreen(network_analytics.ScreenName.ACCOUNT_MANAGEMENT)
                                    .create()
                                    .postAnalytic();
                            privacyPolicyAlertWithEmail();

                        }
                        break;
                    case 17:
                        // The reset status is read but not acted on; the reset screen was already
                        // opened when the request was sent.
                        json_data.getJSONArray("data").getJSONObject(0).getBoolean("status");
                        break;
                    case 15:
                        if (json_data.getJSONArray("data").getJSONObject(0).getBoolean("status")) {
                            DataStore.get().getUserSession().constructFromJson((JSONObject) mObject);
                            DataStore.get().getUserSession().setLoggedIn(true);
                            new cms_calls.getUserFavourites();
                            new network_analytics().Builder(this)
                                    .setType(network_analytics.StatType.USER_LOGIN)
                                    .setScreen(network_analytics.ScreenName.ACCOUNT_MANAGEMENT)
                                    .create()
                                    .postAnalytic();
                            privacyPolicyAlertWithTwitter();
                        }
                        break;
                    case 16:
                        if (json_data.getJSONArray("data").getJSONObject(0).getBoolean("status")) {
                            DataStore.get().getUserSession().constructFromJson((JSONObject) mObject);
                            DataStore.get().getUserSession().setLoggedIn(true);
                            new cms_calls.getUserFavourites();
                            new network_analytics().Builder(this)
                                    .setType(network_analytics.StatType.USER_LOGIN)
                                    .setScreen(network_analytics.ScreenName.ACCOUNT_MANAGEMENT)
                                    .create()
                                    .postAnalytic();
                            // Apple logins reuse the email privacy and completion flow, so
                            // completion also caches the email.
                            privacyPolicyAlertWithEmail();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns this activity for use inside anonymous classes.
     */
    private Activity getActivity() {
        return this;
    }

    /**
     * Shows the privacy acceptance dialog when canSeePrivacyPolicy(false) allows it; otherwise it
     * goes straight to the success alert. Option 0 accepts and continues, option 1 opens the
     * policy page and re-shows this dialog, and option 2 logs out. Dismissing also re-shows it, so
     * the user must pick one of the three options.
     */
    public void privacyPolicyAlertWithFacebook() {
        if (DataStore.get().getUserSession().canSeePrivacyPolicy(false)) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(getActivity(),
                                R.layout.inflate_uialertdialogue_layout_2_vert,
                                0,
                                true);
                        alert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_privacy_accept_title));
                        alert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_privacy_accept_body));
                        alert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_accept),
                                DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_privacy_policy),
                                DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));

                        alert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                            @Override
                            public void optionSelected(int tag) {
                                switch (tag) {
                                    case 0: {
                                        privacyPolicyAccept();
                                        doneAlertWithFacebook();
                                        break;
                                    }
                                    case 1: {
                                        // The dialog is shown again straight away, so it is
                                        // waiting when the user comes back from the policy page.
                                        openPrivacyPolicyURL();
                                        privacyPolicyAlertWithFacebook();
                                        break;
                                    }
                                    // Declining the privacy policy undoes the login that just
                                    // succeeded.
                                    case 2: {
                                        forceLogout();
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void dialogueCancelled() {
                                privacyPolicyAlertWithFacebook();
                            }
                        });
                        alert.setup();
                        alert.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            doneAlertWithFacebook();
        }
    }

    /**
     * Same dialog and options as the Facebook version, used after Twitter logins; acceptance leads
     * to doneAlertWithTwitter.
     */
    public void privacyPolicyAlertWithTwitter() {
        if (DataStore.get().getUserSession().canSeePrivacyPolicy(false)) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(getActivity(),
                                R.layout.inflate_uialertdialogue_layout_2_vert,
                                0,
                                true);
                        alert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_privacy_accept_title));
                        alert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_privacy_accept_body));
                        alert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_accept),
                                DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_privacy_policy),
                                DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));

                        alert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                            @Override
                            public void optionSelected(int tag) {
                                switch (tag) {
                                    case 0: {
                                        privacyPolicyAccept();
                                        doneAlertWithTwitter();
                                        break;
                                    }
                                    case 1: {
                                        openPrivacyPolicyURL();
                                        privacyPolicyAlertWithTwitter();
                                        break;
                                    }
                                    case 2: {
                                        forceLogout();
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void dialogueCancelled() {
                                privacyPolicyAlertWithTwitter();
                            }
                        });
                        alert.setup();
                        alert.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            doneAlertWithTwitter();
        }
    }

    /**
     * Same dialog used after email and Apple logins; acceptance leads to doneAlertWithEmail.
     */
    public void privacyPolicyAlertWithEmail() {
        if (DataStore.get().getUserSession().canSeePrivacyPolicy(false)) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(getActivity(),
                                R.layout.inflate_uialertdialogue_layout_2_vert,
                                0,
                                true);
                        alert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_privacy_accept_title));
                        alert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_privacy_accept_body));
                        alert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_accept),
                                DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_privacy_policy),
                                DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));

                        alert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                            @Override
                            public void optionSelected(int tag) {
                                switch (tag) {
                                    case 0: {
                                        privacyPolicyAccept();
                                        doneAlertWithEmail();
                                        break;
                                    }
                                    case 1: {
                                        openPrivacyPolicyURL();
                                        privacyPolicyAlertWithEmail();
                                        break;
                                    }
                                    case 2: {
                                        forceLogout();
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void dialogueCancelled() {
                                privacyPolicyAlertWithEmail();
                            }
                        });
                        alert.setup();
                        alert.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            doneAlertWithEmail();
        }
    }

    /**
     * Logs out after the privacy dialog is declined. userLogout is sent with request id -100, and
     * DataStore.logout runs without waiting for the reply. A confirmation alert follows, and both
     * its OK option and dismissal clear all favourites and finish the activity.
     */
    private void forceLogout() {

        dual_container container0 = new dual_container<>(DataStore.get().getCurrentUrl(),
                "cmd=userLogout");
        dual_container container1 = new dual_container<>(this,
                -100);
        dual_container container2 = new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "logout.json",
                false);

        new cms_calls.networkAsyncUniversal(0).execute(container0, container1, container2);
        DataStore.logout();

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIAlertDialogue.Alert logoutAlert = UIAlertDialogue.getNewAlert(getActivity(),
                            R.layout.inflate_uialertdialogue_layout_2,
                            0,
                            false);
                    logoutAlert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                    logoutAlert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_logout_success_title));
                    logoutAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_logout_success_body));
                    logoutAlert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                        @Override
                        public void optionSelected(int tag) {
                            DataStore.get().getUserFavourites().clearAllFavourites();
                            finish();
                        }

                        @Override
                        public void dialogueCancelled() {
                            DataStore.get().getUserFavourites().clearAllFavourites();
                            finish();
                        }
                    });
                    logoutAlert.setup();
                    logoutAlert.show();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the login success alert. Choosing OK and dismissing both call completeWithEmail.
     */
    public void doneAlertWithEmail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIAlertDialogue.Alert alertDialog = new UIAlertDialogue.Alert(mContextRef);

                // On API 21 and above the alert is rebuilt with the Material light dialog theme;
                // older versions keep the plain Alert created above.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    alertDialog = new UIAlertDialogue.Alert(mContextRef, android.R.style.Theme_Material_Light_Dialog_Alert);
                }

                alertDialog.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                alertDialog.setTitle((DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_success_title)));
                alertDialog.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_success_body));
                alertDialog.setup();
                alertDialog.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                    @Override
                    public void optionSelected(int tag) {
                        completeWithEmail();
                    }

                    @Override
                    public void dialogueCancelled() {
                        completeWithEmail();
                    }
                });

                alertDialog.show();
            }
        });
    }

    /**
     * Saves the login and closes. If the region chosen here differs from the current manifest's
     * country, it becomes the logged-in country. The email is then cached, unlike the Facebook and
     * Twitter completions, login data is stored and local favourites are cleared.
     */
    public void completeWithEmail() {
        if (!DataStore.get().getManifestStore().getCurrentManifest().getCountryId().equals(mCountryId)) {
            DataStore.get().gSetLoggedInCountryId(mCountryId);
        }
        DataStore.get().getCacheManager().storeEmail();
        DataStore.get().getCacheManager().storeLoginData();
        DataStore.get().getCacheManager().clearLocalFavourites();
        finish();
    }

    /**
     * Facebook counterpart of doneAlertWithEmail, ending in completeWithFacebook.
     */
    public void doneAlertWithFacebook() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIAlertDialogue.Alert alertDialog = new UIAlertDialogue.Alert(mContextRef);

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    alertDialog = new UIAlertDialogue.Alert(mContextRef, android.R.style.Theme_Material_Light_Dialog_Alert);
                }

                alertDialog.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                alertDialog.setTitle((DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_success_title)));
                alertDialog.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_success_body));
                alertDialog.setup();
                alertDialog.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                    @Override
                    public void optionSelected(int tag) {
                        completeWithFacebook();
                    }

                    @Override
                    public void dialogueCancelled() {
                        completeWithFacebook();
                    }
                });

                alertDialog.show();
            }
        });
    }

    /**
     * Same as completeWithEmail but without caching the email.
     */
    public void completeWithFacebook() {


        if (!DataStore.get().getManifestStore().getCurrentManifest().getCountryId().equals(mCountryId)) {
            DataStore.get().gSetLoggedInCountryId(mCountryId);
        }

        DataStore.get().getCacheManager().storeLoginData();
        DataStore.get().getCacheManager().clearLocalFavourites();
        finish();

    }

    /**
     * Twitter counterpart of doneAlertWithEmail, ending in completeWithTwitter.
     */
    public void doneAlertWithTwitter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIAlertDialogue.Alert alertDialog = new UIAlertDialogue.Alert(mContextRef);

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    alertDialog = new UIAlertDialogue.Alert(mContextRef, android.R.style.Theme_Material_Light_Dialog_Alert);
                }

                alertDialog.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                alertDialog.setTitle((DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_success_title)));
                alertDialog.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_success_body));
                alertDialog.setup();
                alertDialog.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                    @Override
                    public void optionSelected(int tag) {
                        completeWithTwitter();
                    }

                    @Override
                    public void dialogueCancelled() {
                        completeWithTwitter();
                    }
                });

                alertDialog.show();
            }
        });



    }

    /**
     * Same steps as completeWithFacebook, used after Twitter logins.
     */
    public void completeWithTwitter() {

        if (!DataStore.get().getManifestStore().getCurrentManifest().getCountryId().equals(mCountryId)) {
            DataStore.get().gSetLoggedInCountryId(mCountryId);
        }

        DataStore.get().getCacheManager().storeLoginData();
        DataStore.get().getCacheManager().clearLocalFavourites();
        finish();

    }



    /**
     * Failure replies to this activity's own requests. The loading bar is hidden first.
     * INCORRECT_DETAILS shows a login failure alert. INCORRECT_EMAIL, INCORRECT_AUTH_DETAILS and
     * INCORRECT_EMAIL_PASSWORD open registration with type e and the typed email and password, so
     * an email login the server rejects on those grounds becomes a sign-up.
     */
    @Override
    public void errorCodeReturned(network_error_codes errorCode, network_activity_requester requestId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.not_logged_in_loading_bar).setVisibility(View.INVISIBLE);
            }
        });

        switch (errorCode) {
            // INVALID_FACEBOOK_LOGIN is handled by the social-exists callbacks, so here it only
            // hides the bar.
            case INVALID_FACEBOOK_LOGIN:
                break;
            case INCORRECT_DETAILS:

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(mContextRef);
                        alert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_failure_title));
                        alert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_failure_body));
                        alert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                        alert.setup();
                        alert.show();
                    }
                });


                break;
            case INCORRECT_EMAIL:
            case INCORRECT_AUTH_DETAILS:
            case INCORRECT_EMAIL_PASSWORD:
                register("e", mEmailField.getText().toString(),"",mPasswordField.getText().toString());
                break;
            default:
                break;
        }

    }

    /**
     * Network failures only hide the loading bar; no message is shown.
     */
    @Override
    public void networkError(int jobNumber, String errorMessage) {
        runOnUiThread(() -> findViewById(R.id.not_logged_in_loading_bar).setVisibility(View.INVISIBLE));
    }

    /**
     * While the login panel is visible, back slides it out and brings the main layout back. The
     * slide is mirrored for right-to-left languages and also moves the header and relativeLayout4
     * on tablet landscape. The push-out listener from onCreate hides the panel when the slide
     * ends. Otherwise back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.not_logged_in_login_layout).getVisibility() == View.VISIBLE) {
            if (getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) {
                if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                    findViewById(R.id.not_logged_in_login_layout).startAnimation(mPushOutLeft);
                    findViewById(R.id.not_logged_in_header).startAnimation(mPushOutLeft);
                    findViewById(R.id.not_logged_in_main_layout).startAnimation(mPullInRight);
                    findViewById(R.id.relativeLayout4).startAnimation(mPullInRight);
                } else {
                    findViewById(R.id.not_logged_in_login_layout).startAnimation(mPushOutRight);
                    findViewById(R.id.not_logged_in_header).startAnimation(mPushOutRight);
                    findViewById(R.id.not_logged_in_main_layout).startAnimation(mPullInLeft);
                    findViewById(R.id.relativeLayout4).startAnimation(mPullInLeft);
                }
            } else {
                if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                    findViewById(R.id.not_logged_in_login_layout).startAnimation(mPushOutLeft);
                    findViewById(R.id.not_logged_in_main_layout).startAnimation(mPullInRight);

                } else {
                    findViewById(R.id.not_logged_in_login_layout).startAnimation(mPushOutRight);
                    findViewById(R.id.not_logged_in_main_layout).startAnimation(mPullInLeft);
                }
            }
            // The soft keyboard opened for the email or password field is closed together with the
            // panel.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Asks the server whether a social account exists for the given network and token.
     * token_secret is added only when secret is non-null: Facebook passes null, while Apple passes
     * the subject even when it is empty. For example, network apple, token T, secret S and c GB
     * give cmd=userDoesSocialAccountExists&network=apple&token=T&token_secret=S&c=GB. The reply
     * goes to the supplied callback with id 0 and no cache file.
     */
    private void socialExist(network_callback callback, String token, String secret, String network, String c_id) {

        String data;

        if (secret != null) {
            data = "cmd=userDoesSocialAccountExists&network="+network+"&token=" + token + "&token_secret="+secret + "&c=" + c_id;
        } else {
            data     = "cmd=userDoesSocialAccountExists&network="+network+"&token=" + token + "&c=" + c_id;
        }


        // Uses the top-level country's server for the given mCountryId, with /api.php appended
        // when absent, like the login requests.
        String url  = DataStore.get().getManifestStore().getTopLevelCountryById(mCountryId).getServerUrl();

        if (!url.contains("/api.php")) {
            url+="/api.php";
        }

        dual_container container0 = new dual_container<>(url, data);
        dual_container container1 = new dual_container<>(callback,
                0);
        dual_container container2 = new dual_container<>("null",
                false);
        new cms_calls.networkAsyncUniversal(0, false, false,false).execute(container0, container1, container2);
    }



}
