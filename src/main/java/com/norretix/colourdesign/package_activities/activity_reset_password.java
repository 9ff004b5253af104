/*
 * Lets the user enter a reset code and a new password twice for the email and market passed in the
 * launching Intent, sends them to the CMS, and logs the user in when the reply reports success.
 * onCreate reads the extras, fills the localised texts and binds the views; the reset button
 * checks all three fields and then starts a networkAsyncUniversal task with this activity as its
 * callback. networkObjectReturned parses the JSON reply, fills the shared user session, and shows
 * an alert on the UI thread. Closing that alert either way stores the login data and finishes the
 * activity.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.view_utils;

import org.json.JSONException;
import org.json.JSONObject;

import static com.norretix.colourdesign.package_globals.global_language_keys.*;

public class activity_reset_password extends Activity implements network_callback  {

	private EditText tokenField;
	private EditText newPasswordField;
	private EditText newPasswordConfirmField;
	
	private Button resetButton;
	
	private String email;
	private String market;
	
	private TextView emailTextField;
	private TextView marketTextField;
	
	/**
	 * Kept so the anonymous listeners can pass this activity as the network callback and as the
	 * dialog context.
	 */
	private network_callback callbackRef = this;
	private Context contextRef = this;
	
	/**
	 * Read when the instance is created, before the reply marks the session as logged in, so it
	 * holds the login state from before the reset; it chooses between the change-password and
	 * login wording of the success alert.
	 */
	private boolean isAlreadyLoggedIn = DataStore.get().getUserSession().isUserLoggedIn();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_activity_reset_password);
		
		// Orientation setup
		
		view_utils.orientationSetup(this);
		view_utils.directionalSetup(findViewById(R.id.reset_password_orig_layout));
		
		// The Intent must carry extras with "email" and "market"; both are read before
		// attachLayout, which shows them and looks up the market as a country id.
		this.email = this.getIntent().getExtras().getString("email");
		this.market = this.getIntent().getExtras().getString("market");
		
		// Each label and hint is looked up by key in the language store, so the texts follow the
		// current language.
		setupStrings();
		
		attachLayout();
		
		// Setup the done buttons for edittext input
		
		((EditText) findViewById(R.id.user_reset_token)).setImeOptions(EditorInfo.IME_ACTION_DONE);
		((EditText) findViewById(R.id.user_reset_token)).setSingleLine();
		
		((EditText) findViewById(R.id.user_reset_new_password)).setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		((EditText) findViewById(R.id.user_reset_confirm_password)).setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		((EditText) findViewById(R.id.user_reset_token)).setOnEditorActionListener(view_utils.EditTextOnActionListener);
		((EditText) findViewById(R.id.user_reset_new_password)).setOnEditorActionListener(view_utils.EditTextOnActionListener);
		((EditText) findViewById(R.id.user_reset_confirm_password)).setOnEditorActionListener(view_utils.EditTextOnActionListener);
		
	}
	
	private void setupStrings(){
		
		((TextView) findViewById(R.id.header)).setText(DataStore.get().getLanguageStore().getString(string_account_management_reset_password_screen_title));
		((TextView) findViewById(R.id.text_1)).setText(DataStore.get().getLanguageStore().getString(string_account_management_reset_password_user_email_msg));
		((TextView) findViewById(R.id.text_2)).setText(DataStore.get().getLanguageStore().getString(string_account_management_reset_password_user_market_msg));
		
		((EditText) findViewById(R.id.user_reset_token)).setHint(DataStore.get().getLanguageStore().getString(string_account_management_reset_password_field_reset_code));
		
		((TextView) findViewById(R.id.text_3)).setText(DataStore.get().getLanguageStore().getString(string_account_management_reset_password_code_instructions_msg));
		
		((EditText) findViewById(R.id.user_reset_new_password)).setHint(DataStore.get().getLanguageStore().getString(string_account_management_common_field_new_password));
		((EditText) findViewById(R.id.user_reset_confirm_password)).setHint(DataStore.get().getLanguageStore().getString(string_account_management_common_field_confirm_new_password));
		
		((Button) findViewById(R.id.user_reset_button)).setText(DataStore.get().getLanguageStore().getString(string_account_management_reset_password_reset_button));
		
	}
	
	/**
	 * Binds the fields, sets the back icon for the text direction, shows the email and country,
	 * and installs the reset handler that builds and sends the request.
	 */
	private void attachLayout(){
		
		tokenField = (EditText) findViewById(R.id.user_reset_token);
		newPasswordField = (EditText) findViewById(R.id.user_reset_new_password);
		newPasswordConfirmField = (EditText) findViewById(R.id.user_reset_confirm_password);

		resetButton = (Button) findViewById(R.id.user_reset_button);
		
		emailTextField = (TextView) findViewById(R.id.user_reset_email_label);
		marketTextField = (TextView) findViewById(R.id.user_reset_market_label);
		
		// Right-to-left languages get the mirrored back arrow.
		if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
			((ImageButton)findViewById(R.id.back_button)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
		}
		else {
			((ImageButton)findViewById(R.id.back_button)).setImageResource(R.drawable.images_back_button_stroked_1);
		}
		
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				activity_reset_password.this.onBackPressed();
				
			}
		});
		
		emailTextField.setText(this.email);
		// The market id is resolved through the manifest store and the result is used directly, so
		// it must match a known country.
		marketTextField.setText(DataStore.get().getManifestStore().getCountryById(this.market).getCountryName());
		
		resetButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stays true only while every field checked so far is non-empty.
				boolean fieldsFilled = true;
				
				EditText[] fields = new EditText[] {tokenField, newPasswordField, newPasswordConfirmField};
				
				for (EditText field : fields) {
					
					// Once a field is empty, fieldsFilled stays false, but isEmpty is still called
					// on the remaining fields; e.g. an empty token gives false, and the two
					// password fields are still passed to isEmpty.
					if (fieldsFilled) fieldsFilled = !view_utils.isEmpty(field);
					else view_utils.isEmpty(field);
					
				}
				
				if(fieldsFilled){
					
					// Pairs the current URL with the command body: market, email, token and both
					// password entries. The two passwords are not compared here, and both go to
					// the server.
					dual_container<String, String> data = new dual_container<>(
							DataStore.get().getCurrentUrl(),
							"cmd=userResetPasswordVerify&c=" + market 
							+ "&email=" + email 
							+ "&token=" + tokenField.getText() 
							+ "&new_password=" + newPasswordField.getText() 
							+ "&new_password_confirm=" + newPasswordConfirmField.getText());
					
					dual_container<network_callback, Integer> callback = new dual_container<>(callbackRef, 0);
					
					dual_container<String, Boolean>	flags = new dual_container<>("null", false);
					
					// The three containers are passed in the order data, callback, flags.
					new cms_calls.networkAsyncUniversal(0).execute(new dual_container[] {data, callback, flags});
					
				}
				
			}
		});
		
	}

	@Override
	public void networkObjectReturned(int networkCode, Object networkObject, int statusCode) {
		
		// Only status code 0 is handled; any other code leaves the screen unchanged.
		if(statusCode == 0){
			
			try {

				JSONObject mainObj = (JSONObject) networkObject;

				// Both the top-level status and the status of the first element of the data array
				// must be true. A missing key throws a JSONException, which the empty catch below
				// swallows, so nothing happens.
				if (mainObj.getBoolean("status")
						&&mainObj.getJSONArray("data").getJSONObject(0).getBoolean("status")) {

					// The session is built from the whole reply object and only then marked as
					// logged in.
					DataStore.get().getUserSession().constructFromJson(mainObj);
					DataStore.get().getUserSession().setLoggedIn(true);
					
					new cms_calls.getUserFavourites();
					
					// runOnUiThread runs the dialog code at once if this is already the UI thread,
					// and otherwise queues it there.
					runOnUiThread(new Runnable(){
						
						@Override
						public void run() {
							
							UIAlertDialogue.Alert newAlert = new UIAlertDialogue.Alert(contextRef);
							
							// On Lollipop and later, the plain alert built just above is replaced
							// by one with the material light dialog theme.
							if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP){
								
								newAlert = new UIAlertDialogue.Alert(contextRef, android.R.style.Theme_Material_Light_Dialog_Alert);
								
							}
							
							newAlert.addOptions(DataStore.get().getLanguageStore().getString(string_common_button_ok));
							
							newAlert.setTitle(isAlreadyLoggedIn?
									DataStore.get().getLanguageStore().getString(string_account_management_change_password_success_title):
										DataStore.get().getLanguageStore().getString(string_account_management_login_success_title));/*LOCALISED*/
							
							newAlert.setMessage(isAlreadyLoggedIn?
									DataStore.get().getLanguageStore().getString(string_account_management_change_password_success_body):
										DataStore.get().getLanguageStore().getString(string_account_management_login_success_body));/*LOCALISED*/
							
							newAlert.setup();
							
							// Both outcomes do the same work: record the market as the logged-in
							// country, persist the login data and close the screen.
							newAlert.setListener(new UIAlertDialogue.UIAlertDialogueListener(){
								
								@Override
								public void optionSelected(int which) {
									
									DataStore.get().gSetLoggedInCountryId(market);
									
									DataStore.get().getCacheManager().storeLoginData();
									
									activity_reset_password.this.finish();		
									
								}
								
								@Override
								public void dialogueCancelled() {

									DataStore.get().gSetLoggedInCountryId(market);

									DataStore.get().getCacheManager().storeLoginData();

									activity_reset_password.this.finish();
									
								}
								
							});
							
							newAlert.show();
							
						}
					});
					
				}

			} catch (JSONException e) {}
			
		}
		
	}
	
	@Override
	public void onBackPressed() {
		
		// super finishes the activity first, so the slide animation chosen below applies to that
		// exit; the slide direction is mirrored for right-to-left.
		super.onBackPressed();

		if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		}
		else {
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		}
		
	}

	@Override
	public void errorCodeReturned(network_error_codes errorCode, network_activity_requester requester) {
		
		// Error codes are handed to the requester together with this activity.
		requester.returnRequestedActivity(this);
		
	}

	@Override
	public void networkError(int mNetworkCode, String errorString) {}

}
