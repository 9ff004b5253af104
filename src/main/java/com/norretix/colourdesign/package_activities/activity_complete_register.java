/*
 * Runs the last sign-up screen. onCreate reads the sign-up type and market from the intent,
 * prefills the form from intent extras and the user session, and wires the buttons. register()
 * checks the required fields, builds a form-style userRegister body and posts it to the market's
 * api.php. The answer comes back through the network_callback methods: on success the session is
 * filled and marked logged in, favourites are fetched, a sign-up analytic is posted and an alert
 * is shown whose dismissal calls complete(). mType and mCountryId, set in onCreate, steer every
 * later step.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.Layout;
import com.norretix.colourdesign.package_utils.view_utils;

import org.json.JSONObject;

/**
 * FILE & CLASS INFORMATION
 *
 * activity_complete_register
 *
 * Layout   : layout_activity_complete_register.xml
 *
 * Last step of sign-up (type e / fb / tw / apple): the user confirms name, email, password
 * and preferences, the account is created on the chosen market's server and the user is logged in.
 */
public class activity_complete_register extends Activity implements network_callback {

    /**
     * Kept so the alert built inside the Runnable in doneAlert can take the activity as its
     * context, where this would mean the Runnable.
     */
    private Activity mContextRef = this;
    /**
     * Compared with "e", "fb", "tw" and "apple" throughout; onCreate calls equals on it at once,
     * so the intent must carry a type.
     */
    private String mType;
    /**
     * The market the account is created in. complete() compares it again with the market the app
     * is showing.
     */
    private String mCountryId;

    private EditText mNameField;
    private EditText mEmailField;
    private EditText mPasswordField;
    private EditText mConfirmField;
    private Switch mAllowEmails;
    private Switch mAllowPush;
    private Switch mAllowStats;
    private Switch mAllowLoc;
    private Switch mAcceptedPrivacy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_activity_complete_register);
        view_utils.directionalSetup(findViewById(R.id.complete_register_top_level));
        view_utils.orientationSetup(this);

        mType = getIntent().getStringExtra("type");
        mCountryId = getIntent().getStringExtra("country");
        // With no market in the intent, the user registers in the market the app is currently
        // showing.
        if (mCountryId == null) {
            mCountryId = DataStore.get().getManifestStore().getCurrentManifest().getCountryId();
        }

        mNameField = (EditText) findViewById(R.id.complete_register_name);
        mEmailField = (EditText) findViewById(R.id.complete_register_email);
        mPasswordField = (EditText) findViewById(R.id.complete_register_password);
        mConfirmField = (EditText) findViewById(R.id.complete_register_confirm_password);
        mAllowEmails = (Switch) findViewById(R.id.complete_register_allow_emails);
        mAllowPush = (Switch) findViewById(R.id.complete_register_allow_push);
        mAllowStats = (Switch) findViewById(R.id.complete_register_allow_stats);
        mAllowLoc = (Switch) findViewById(R.id.complete_register_allow_loc);
        mAcceptedPrivacy = (Switch) findViewById(R.id.complete_register_accepted_privacy);

        // Each field closes with a Done action handled by the one shared listener.
        for (EditText field : new EditText[]{mNameField, mEmailField, mPasswordField, mConfirmField}) {
            field.setImeOptions(EditorInfo.IME_ACTION_DONE);
            field.setOnEditorActionListener(view_utils.EditTextOnActionListener);
        }

        // An email extra wins. For Facebook sign-up without one, the third entry of the stored
        // Facebook data fills the field.
        String email = getIntent().getStringExtra("email");
        if (email == null && mType.equals("fb")) {
            email = DataStore.get().getUserSession().getFacebookData()[2];
        }
        mEmailField.setText(email);
        mNameField.setText(getIntent().getStringExtra("name"));
        mPasswordField.setText(getIntent().getStringExtra("password"));

        // Only email sign-up needs a password. Social types hide both password fields, and
        // register() then leaves them out of its empty check.
        if (!mType.equals("e")) {
            mPasswordField.setVisibility(View.GONE);
            mConfirmField.setVisibility(View.GONE);
        }

        // Push, stats and location start from the session's current choices, while the email and
        // privacy switches keep the layout's default.
        mAllowPush.setChecked(DataStore.get().getUserSession().PushAllowed());
        mAllowStats.setChecked(DataStore.get().getUserSession().StatsAllowed());
        mAllowLoc.setChecked(DataStore.get().getUserSession().LocationAllowed());

        ((TextView) findViewById(R.id.complete_register_country_name)).setText(DataStore.get().getManifestStore().getCountryById(mCountryId).getCountryName());

        findViewById(R.id.complete_register_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // RTL languages get the mirrored back arrow, matching the mirrored transition in
        // onBackPressed.
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            ((ImageButton) findViewById(R.id.complete_register_back)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
        } else {
            ((ImageButton) findViewById(R.id.complete_register_back)).setImageResource(R.drawable.images_back_button_stroked_1);
        }

        findViewById(R.id.complete_register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        initStrings();
    }

    private void initStrings() {
        Layout.textViewTextLang(this, R.id.complete_register_title, global_language_keys.string_account_management_button_register);
        Layout.textViewTextLang(this, R.id.complete_register_market_will_be, global_language_keys.string_account_management_register_label_registered_country);
        Layout.textViewTextLang(this, R.id.complete_register_market_info, global_language_keys.string_account_management_register_label_blurb);
        Layout.editTextHintLang(this, R.id.complete_register_name, global_language_keys.string_shopping_sendtodealer_field_name);
        Layout.editTextHintLang(this, R.id.complete_register_email, global_language_keys.string_account_management_common_field_email);
        Layout.editTextHintLang(this, R.id.complete_register_password, global_language_keys.string_account_management_common_field_password);
        Layout.editTextHintLang(this, R.id.complete_register_confirm_password, global_language_keys.string_account_management_common_field_confirm_password);
        Layout.switchTextLang(this, R.id.complete_register_allow_emails, global_language_keys.string_account_management_label_allow_emails);
        Layout.switchTextLang(this, R.id.complete_register_allow_push, global_language_keys.string_account_management_label_allow_push_notifications);
        Layout.switchTextLang(this, R.id.complete_register_allow_stats, global_language_keys.string_account_management_label_allow_anonymous_stats);
        Layout.switchTextLang(this, R.id.complete_register_allow_loc, global_language_keys.string_account_management_label_allow_location_tracking);
        Layout.switchTextLang(this, R.id.complete_register_accepted_privacy, global_language_keys.string_account_management_label_acceptedprivacy);
        Layout.buttonTextLang(this, R.id.complete_register_button, global_language_keys.string_account_management_button_register);
    }

    /**
     * Email sign-up requires all four fields and other types only name and email. The loop checks
     * every field without breaking, and any empty one makes the method return before anything is
     * sent.
     */
    private void register() {
        EditText[] certify_fields = mType.equals("e") ? new EditText[]{mNameField, mEmailField, mPasswordField, mConfirmField} : new EditText[]{mNameField, mEmailField};

        boolean allowed = true;
        for (EditText x : certify_fields) {
            if (view_utils.isEmpty(x)) {
                allowed = false;
            }
        }
        if (!allowed) {
            return;
        }

        // Switch states go out as 1 or 0. With country 5 and only push switched on, the body reads
        // cmd=userRegister&c=5&name=...&email=...&allow_emails=0&allow_push=1&stat_stats=0&stat_location=0&acceptedprivacy=0.
        String data = "cmd=userRegister&c=" + mCountryId
                + "&name=" + mNameField.getText().toString()
                + "&email=" + mEmailField.getText().toString()
                + "&allow_emails=" + (mAllowEmails.isChecked() ? 1 : 0)
                + "&allow_push=" + (mAllowPush.isChecked() ? 1 : 0)
                + "&stat_stats=" + (mAllowStats.isChecked() ? 1 : 0)
                + "&stat_location=" + (mAllowLoc.isChecked() ? 1 : 0)
                + "&acceptedprivacy=" + (mAcceptedPrivacy.isChecked() ? 1 : 0);

        // Picks the key that travels with this activity to the network call and appends that
        // type's credentials. Facebook sends session slot 1 as token, Twitter sends slots 0 and 1
        // as token and secret, and Apple sends the jwt and user_id extras. Any other type sends
        // both password fields.
        int key;
        switch (mType) {
            case "fb":
                key = global_static_vars.REGISTER_FB;
                data += "&isSocial=1&network=fb&token=" + DataStore.get().getUserSession().getFacebookData()[1];
                break;
            case "tw":
                key = global_static_vars.REGISTER_TW;
                data += "&isSocial=1&network=tw&token=" + DataStore.get().getUserSession().getTwitterData()[0]
                        + "&token_secret=" + DataStore.get().getUserSession().getTwitterData()[1];
                break;
            case "apple":
                key = global_static_vars.REGISTER_APPLE;
                data += "&isSocial=1&network=apple&token=" + getIntent().getStringExtra("jwt")
                        + "&token_secret=" + getIntent().getStringExtra("user_id");
                break;
            default:
                key = global_static_vars.REGISTER;
                data += "&password=" + mPasswordField.getText().toString()
                        + "&password_confirm=" + mConfirmField.getText().toString();
                break;
        }

        // The URL comes from the chosen market's top-level country. A base without /api.php gets
        // it appended, so host/path becomes host/path/api.php, and one already holding it is used
        // as is.
        String url = DataStore.get().getManifestStore().getTopLevelCountryById(mCountryId).getServerUrl();
        if (!url.contains("/api.php")) {
            url += "/api.php";
        }

        // The bar stays visible until one of the three network callbacks calls hideLoader.
        findViewById(R.id.complete_register_loading_bar).setVisibility(View.VISIBLE);

        // The three containers go to networkAsyncUniversal in this order: URL with body, this
        // activity as callback with the key, then the fixed "null"/false pair.
        dual_container container0 = new dual_container<>(url, data);
        dual_container container1 = new dual_container<>(this, key);
        dual_container container2 = new dual_container<>("null", false);

        new cms_calls.networkAsyncUniversal(0, false, false).execute(container0, container1, container2);
    }

    /**
     * Goes through runOnUiThread, so the callbacks can call it from whatever thread they run on.
     */
    private void hideLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.complete_register_loading_bar).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Hides the loader in every case, then handles only request id 0. Success needs both the
     * top-level status and the status of the first entry in the data array to be true. Otherwise,
     * or when a cast or JSON exception is caught and printed, the form stays open with no message.
     */
    @Override
    public void networkObjectReturned(int mId, Object mObject, int requestId) {
        hideLoader();
        if (requestId != 0) {
            return;
        }
        try {
            JSONObject json_data = (JSONObject) mObject;
            if (json_data.getBoolean("status") && json_data.getJSONArray("data").getJSONObject(0).getBoolean("status")) {
                // The session is filled from the response before it is marked logged in, and only
                // then are favourites requested and the analytic posted.
                DataStore.get().getUserSession().constructFromJson(json_data);
                DataStore.get().getUserSession().setLoggedIn(true);
                new cms_calls.getUserFavourites();
                new network_analytics().Builder(this)
                        .setType(network_analytics.StatType.USER_SIGNUP)
                        .setScreen(network_analytics.ScreenName.ACCOUNT_MANAGEMENT)
                        .create()
                        .postAnalytic();
                doneAlert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dialog work is wrapped in runOnUiThread because it is reached from networkObjectReturned.
     */
    private void doneAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIAlertDialogue.Alert alertDialog = new UIAlertDialogue.Alert(mContextRef);

                // From Lollipop on, the first alert is replaced by one using the Material light
                // alert theme; older versions keep the plain one.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new UIAlertDialogue.Alert(mContextRef, android.R.style.Theme_Material_Light_Dialog_Alert);
                }

                alertDialog.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                alertDialog.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_success_title));
                alertDialog.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_success_body));
                alertDialog.setup();
                // Choosing the option and cancelling both lead to complete(), so the screen closes
                // either way.
                alertDialog.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                    @Override
                    public void optionSelected(int tag) {
                        complete();
                    }

                    @Override
                    public void dialogueCancelled() {
                        complete();
                    }
                });

                alertDialog.show();
            }
        });
    }

    /**
     * Registering in a market other than the one shown switches the logged-in country, and only
     * email sign-up stores the email. Login data is then saved and local favourites are cleared
     * before the activity finishes.
     */
    private void complete() {
        if (!DataStore.get().getManifestStore().getCurrentManifest().getCountryId().equals(mCountryId)) {
            DataStore.get().gSetLoggedInCountryId(mCountryId);
        }
        if (mType.equals("e")) {
            DataStore.get().getCacheManager().storeEmail();
        }
        DataStore.get().getCacheManager().storeLoginData();
        DataStore.get().getCacheManager().clearLocalFavourites();
        finish();
    }

    /**
     * Error codes are left to the requester, which receives this activity; the typed form is kept.
     */
    @Override
    public void errorCodeReturned(network_error_codes errorCode, network_activity_requester requester) {
        hideLoader();
        requester.returnRequestedActivity(this);
    }

    /**
     * A plain network error only hides the loader, leaving the form filled for another try.
     */
    @Override
    public void networkError(int mId, String mErrorMessage) {
        hideLoader();
    }

    /**
     * The transition is set after super so it applies to this finishing activity; RTL reverses its
     * direction.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } else {
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }
}
