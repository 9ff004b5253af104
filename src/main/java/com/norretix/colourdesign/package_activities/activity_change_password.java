/*
 * Lets a signed-in user change their password. onCreate binds three password fields, localises
 * their hints and labels, and wires the back and change buttons. changePassword checks the fields,
 * then sends a userUpdate request that repeats the session's email, name and consent flags
 * alongside the current and new passwords. The activity passes itself as the network_callback, so
 * replies reach networkObjectReturned or errorCodeReturned, and both send error ids to
 * handleError. A success reply shows a dialog whose dismissal leaves through onBackPressed, which
 * plays a slide mirrored for right-to-left languages.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.view_utils;

import org.json.JSONObject;

import static com.norretix.colourdesign.package_globals.global_language_keys.*;

public class activity_change_password extends Activity implements network_callback
{
    private ImageButton mBack;

    private Button mChangeButton;

    private EditText mCurrentPassword;
    private EditText mNewPassword;
    private EditText mNewConfirmPassword;

    /**
     * Kept so the anonymous Runnables and listeners below can use the activity as a Context,
     * because `this` inside them refers to the anonymous object.
     */
    private Context mContextRef = this;

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.inflate_reset_login_page);
        // Must run after setContentView, because findViewById only finds views once the layout is
        // inflated.
        view_utils.directionalSetup(findViewById(R.id.reset_password_top_level));
        view_utils.orientationSetup(this);

        mCurrentPassword = (EditText) findViewById(R.id.reset_current_password);
        mNewPassword = (EditText) findViewById(R.id.reset_new_password);
        mNewConfirmPassword = (EditText) findViewById(R.id.reset_new_password_confirm);
        mBack = (ImageButton) findViewById(R.id.reset_login_back);
        mChangeButton = (Button) findViewById(R.id.reset_change_password);

        ((EditText) findViewById(R.id.reset_new_password)).setImeOptions(EditorInfo.IME_ACTION_DONE);
        ((EditText) findViewById(R.id.reset_current_password)).setImeOptions(EditorInfo.IME_ACTION_DONE);
        ((EditText) findViewById(R.id.reset_new_password_confirm)).setImeOptions(EditorInfo.IME_ACTION_DONE);

        ((EditText) mCurrentPassword).setHint(DataStore.get().getLanguageStore().getString(string_account_management_common_field_confirm_password));
        ((EditText) mNewPassword).setHint(DataStore.get().getLanguageStore().getString(string_account_management_common_field_new_password));
        ((EditText) mNewConfirmPassword).setHint(DataStore.get().getLanguageStore().getString(string_account_management_common_field_confirm_new_password));
        ((Button) mChangeButton).setText(DataStore.get().getLanguageStore().getString(string_account_management_button_change_password));
        ((TextView) findViewById(R.id.textView23)).setText(DataStore.get().getLanguageStore().getString(string_account_management_button_change_password));

        // The back arrow image is chosen by text direction. The same isRtl check also picks the
        // exit animation in onBackPressed.
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
        {
            mBack.setImageResource(R.drawable.images_back_button_stroked_1_rtl);
        } else
        {
            mBack.setImageResource(R.drawable.images_back_button_stroked_1);
        }

        mBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mChangeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changePassword();
            }
        });
    }

    /**
     * Every field is passed to isEmpty even after one fails, so each empty field gets its error
     * border. Example: current filled, new empty, confirm filled; all three are checked, only the
     * new field turns red, data_ok ends false and no request is sent.
     */
    public void changePassword()
    {
        boolean data_ok = true;
        EditText[] texts = new EditText[]{mCurrentPassword, mNewPassword, mNewConfirmPassword};

        for (int i = 0; i < texts.length; i++)
        {
            boolean ret = isEmpty(texts[i]);
            // Once data_ok is false it stays false, so a later non-empty field cannot reset it.
            if (data_ok)
            {
                data_ok = !ret;
            }
        }

        // Runs after the empty loop so its error background overrides the plain border isEmpty
        // just gave to non-empty fields. Two empty new fields count as equal here, but the loop
        // has already failed them.
        if (!mNewPassword.getText().toString().equals(mNewConfirmPassword.getText().toString()))
        {
            mNewPassword.setBackgroundResource(R.drawable.drawable_input_field_bordered_error);
            mNewConfirmPassword.setBackgroundResource(R.drawable.drawable_input_field_bordered_error);
            data_ok = false;
        }

        // The body carries the session's stored email, name and consent flags as 0 or 1, then the
        // three typed passwords. The server URL from DataStore is the container's first element.
        if (data_ok)
        {
            // attempt call
            dual_container<String, String> data = new dual_container<String, String>(DataStore.get().getCurrentUrl(), "cmd=userUpdate&&" +
                    "email=" + DataStore.get().getUserSession().getNameEmail().getObject2() + "&" +
                    "name=" + DataStore.get().getUserSession().getNameEmail().getObject1() + "&" +
                    "allow_emails=" + (DataStore.get().getUserSession().EmailsAllowed() ? 1 : 0) + "&" +
                    "allow_push=" + (DataStore.get().getUserSession().PushAllowed() ? 1 : 0) + "&" +
                    "stat_stats=" + (DataStore.get().getUserSession().StatsAllowed() ? 1 : 0) + "&" +
                    "stat_location=" + (DataStore.get().getUserSession().LocationAllowed() ? 1 : 0) + "&" +
                    "acceptedprivacy=" + (DataStore.get().getUserSession().AcceptedPrivacy() ? 1 : 0) + "&" +
                    "password=" + mCurrentPassword.getText().toString() + "&" +
                    "new_password=" + mNewPassword.getText().toString() + "&" +
                    "new_password_confirm=" + mNewConfirmPassword.getText().toString());

            // Pairs this activity with item code 0, the same code networkObjectReturned checks
            // before reading a reply.
            dual_container<activity_change_password, Integer> obj = new dual_container<activity_change_password, Integer>(this, 0);
            dual_container<String, Boolean> url_start = new dual_container<String, Boolean>("null", false);

            cms_calls.networkAsyncUniversal async = new cms_calls.networkAsyncUniversal(0);
            async.execute(data, obj, url_start);
        }
    }

    /**
     * Returns whether the field has no text and, as a side effect, sets its background. Empty
     * fields get the error border and filled ones the normal border, so a corrected field loses
     * its red border on the next attempt. Whitespace counts as text.
     */
    private boolean isEmpty(EditText etText)
    {
        if (etText.getText().toString().isEmpty())
        {
            etText.setBackgroundResource(R.drawable.drawable_input_field_bordered_error);
            return true;
        } else
        {
            etText.setBackgroundResource(R.drawable.drawable_input_field_bordered);
            return false;
        }
    }

    /**
     * Only item code 0 is handled. The reply is read as a JSONObject whose "data" array's first
     * element holds a boolean "status". When status is false, the error id comes from that
     * element's nested "data" object. A wrong type or a missing key throws, and the exception is
     * printed with nothing shown to the user.
     */
    @Override
    public void networkObjectReturned(int code, Object object, int itemcode)
    {
        if (itemcode == 0)
        {
            try
            {
                JSONObject json = (JSONObject) object;

                if (json.getJSONArray("data").getJSONObject(0).getBoolean("status"))
                {
                    // all good
                    try
                    {
                        // The dialog is built inside runOnUiThread so it is created on the UI
                        // thread whichever thread delivers this callback.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                UIAlertDialogue.Alert alert = new UIAlertDialogue.Alert(mContextRef);
                                // The Material dialog theme exists from API 21, so older devices
                                // keep the alert's default look.
                                if (Build.VERSION.SDK_INT >= 21)
                                {
                                    alert = new UIAlertDialogue.Alert(mContextRef, android.R.style.Theme_Material_Light_Dialog_Alert);
                                }
                                alert.addOptions(DataStore.get().getLanguageStore().getString(string_common_button_ok));
                                alert.setTitle(DataStore.get().getLanguageStore().getString(string_account_management_change_password_success_title));
                                alert.setMessage(DataStore.get().getLanguageStore().getString(string_account_management_change_password_success_body));
                                alert.setup();
                                // Choosing OK and cancelling both leave the screen through
                                // onBackPressed, so the exit slide plays in either case.
                                alert.setListener(new UIAlertDialogue.UIAlertDialogueListener()
                                {
                                    @Override
                                    public void optionSelected(int option)
                                    {
                                        onBackPressed();
                                    }

                                    @Override
                                    public void dialogueCancelled()
                                    {
                                        onBackPressed();
                                    }
                                });
                                alert.show();
                            }
                        });
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    int errorid = json.getJSONArray("data").getJSONObject(0).getJSONObject("data").getInt("error_id");
                    handleError(errorid);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void networkError(int code, String message)
    {

    }

    /**
     * Error codes reported by the network layer go through the same handleError as error ids found
     * in a reply body.
     */
    @Override
    public void errorCodeReturned(network_error_codes code, network_activity_requester req)
    {
        int errorid = code.mErrorCode;
        handleError(errorid);
    }

    /**
     * Only two ids give feedback. 4012 marks both new-password fields with the error border and
     * shows a toast, and 4014 shows a localised failure dialog. Any other id is ignored without a
     * message.
     */
    private void handleError(int errorid)
    {
        if (errorid == 4012)
        {
            try
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mNewPassword.setBackgroundResource(R.drawable.drawable_input_field_bordered_error);
                        mNewConfirmPassword.setBackgroundResource(R.drawable.drawable_input_field_bordered_error);
                        Toast.makeText(mContextRef, "passwords do not match", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else if (errorid == 4014)
        {
            try
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        UIAlertDialogue.Alert alert = new UIAlertDialogue.Alert(mContextRef);
                        if (Build.VERSION.SDK_INT >= 21)
                        {
                            alert = new UIAlertDialogue.Alert(mContextRef, android.R.style.Theme_Material_Light_Dialog_Alert);
                        }
                        alert.addOptions(DataStore.get().getLanguageStore().getString(string_common_button_ok));
                        alert.setTitle(DataStore.get().getLanguageStore().getString(string_account_management_change_password_failure_title));
                        alert.setMessage(DataStore.get().getLanguageStore().getString(string_account_management_change_password_failure_body));
                        alert.setup();
                        // This listener does nothing, so after OK or cancel the user stays on the
                        // form and can try again.
                        alert.setListener(new UIAlertDialogue.UIAlertDialogueListener()
                        {
                            @Override
                            public void optionSelected(int option)
                            {

                            }

                            @Override
                            public void dialogueCancelled()
                            {

                            }
                        });
                        alert.show();
                    }
                });
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * super.onBackPressed finishes the activity first, then overridePendingTransition sets the
     * exit animation. In right-to-left languages the panes slide the opposite way.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
        {
            this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } else
        {
            this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }
}
