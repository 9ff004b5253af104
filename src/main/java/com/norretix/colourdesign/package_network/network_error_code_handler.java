/*
 * Turns a raw numeric error code into a network_error_codes value and shows a matching alert for
 * it. The constructor scans every enum value for the code. It then calls the given callback's
 * errorCodeReturned at once, passing the result and the handler itself as a
 * network_activity_requester. When returnRequestedActivity is later called with an Activity, it
 * picks an alert by code and builds it on that activity's UI thread. Only the reset-token,
 * login-failure and registration-failure codes produce an alert; every other code does nothing.
 */
package com.norretix.colourdesign.package_network;

import android.app.Activity;

import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;

public class network_error_code_handler implements network_activity_requester {
    /**
     * Stays null when no enum value carries the raw code, and errorCodeReturned then receives
     * null.
     */
    private network_error_codes mCode = null;

    //this object is used to determine what error occurred and handle it, this way all error handling is centralised to the network library
    public network_error_code_handler(int rawCode, network_callback returner)
    {
        // A linear scan over all values. The numbers in the enum are distinct, so at most one
        // constant matches. Example: rawCode 4001 sets mCode to INCORRECT_EMAIL_PASSWORD, while
        // 9999 leaves it null.
        for(network_error_codes currentError : network_error_codes.values())
        {
            if(currentError.mErrorCode == rawCode)
                mCode = currentError;
        }

        // Runs inside the constructor, so the callback sees the handler before the caller gets it
        // back and can use it to supply an Activity.
        returner.errorCodeReturned(mCode, this);
    }

    @Override
    public void returnRequestedActivity(final Activity act) {
        // Switching on a null enum throws NullPointerException, so this must only run for a
        // matched code. Matched codes without a case, such as SERVER_ERROR, show nothing.
        switch (mCode)
        {
            //Reset password screen errors
            case RESET_TOKEN_INVALID:
                // Android views must be built and shown on the main thread, so the alert work is
                // posted through runOnUiThread whatever thread this method is called on.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIAlertDialogue.Alert currentAlert = UIAlertDialogue.getNewAlert(act);

                        // Title and message both read the same string_temp_replace key from the
                        // language store.
                        currentAlert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_temp_replace));
                        currentAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_temp_replace));
                        currentAlert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));

                        // Text and the single OK option are set before setup, and show comes last;
                        // all three alerts follow this order.
                        currentAlert.setup();

                        // Both listener methods are empty, so choosing OK or cancelling triggers
                        // no further action here.
                        UIAlertDialogue.UIAlertDialogueListener myListener = new UIAlertDialogue.UIAlertDialogueListener() {
                            @Override
                            public void optionSelected(int passedOption) {

                            }

                            @Override
                            public void dialogueCancelled() {

                            }
                        };

                        currentAlert.setListener(myListener);

                        currentAlert.show();
                    }
                });
                break;
            // These five password and credential mismatch codes fall through to share the
            // login-failure title and body.
            case RESET_CONF_PASSWORD_DOESNT_MATCH:
            case CONF_PASSWORD_DOESNT_MATCH:
            case INCORRECT_AUTH_DETAILS:
            case INCORRECT_EMAIL:
            case INCORRECT_EMAIL_PASSWORD:


                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIAlertDialogue.Alert currentAlert = UIAlertDialogue.getNewAlert(act);

                        currentAlert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_failure_title));
                        currentAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_login_failure_body));
                        currentAlert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));

                        currentAlert.setup();

                        UIAlertDialogue.UIAlertDialogueListener myListener = new UIAlertDialogue.UIAlertDialogueListener() {
                            @Override
                            public void optionSelected(int passedOption) {

                            }

                            @Override
                            public void dialogueCancelled() {

                            }
                        };

                        currentAlert.setListener(myListener);

                        currentAlert.show();
                    }
                });
                break;
            // A duplicate email and an already linked social account share the
            // registration-failure alert.
            case EMAIL_ALREADY_REGISTERED:
            case SOCIAL_ACCOUNT_ALREADY_IN_USE:
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIAlertDialogue.Alert currentAlert = UIAlertDialogue.getNewAlert(act);

                        currentAlert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_register_failure_title));
                        currentAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_register_failure_body));
                        currentAlert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));

                        currentAlert.setup();

                        UIAlertDialogue.UIAlertDialogueListener myListener = new UIAlertDialogue.UIAlertDialogueListener() {
                            @Override
                            public void optionSelected(int passedOption) {

                            }

                            @Override
                            public void dialogueCancelled() {

                            }
                        };

                        currentAlert.setListener(myListener);

                        currentAlert.show();
                    }
                });
                break;
        }

    }
}
