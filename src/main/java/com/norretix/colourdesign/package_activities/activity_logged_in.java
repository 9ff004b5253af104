/*
 * Runs the account screen for a signed-in user. It shows localised labels, four preference
 * switches and a privacy switch, plus buttons for logout, password change, language change and a
 * popup that links or unlinks Facebook and Apple or deletes the account. Every handler reads and
 * writes shared state through the DataStore singleton: the user session, language store, manifest
 * and cache manager. Server calls go through cms_calls. The activity is itself the
 * network_callback for logout (key -100) and preference updates (key 0), while delete and
 * social-toggle requests use anonymous callbacks that either show a success dialog and finish or
 * show a failure dialog. Facebook login results come back through onActivityResult, which forwards
 * them to the CallbackManager created in onCreate, so that manager must exist before any login
 * starts.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;
import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class activity_logged_in extends Activity implements network_callback {

	private Button mLogOut;
	/**
	 * Keeps the activity as a Context so the logout success alert, built inside an anonymous
	 * Runnable where this means the Runnable, can still reach it.
	 */
	private Context mContextRef=this;
	private Switch mAllowPush,mAllowEmails,mAllowStats,mAllowLocation,mAcceptedPrivacy;
	/**
	 * Set when Facebook login succeeds and read again inside the Graph request callback to get the
	 * user id and access token.
	 */
	private LoginResult mLoginResult;
	/**
	 * Stored in a field so that the Runnable posted to the UI thread can reach the request and
	 * execute it.
	 */
	private GraphRequest greq;
	/**
	 * Created once per activity instance. The Facebook LoginManager callback is registered against
	 * it each time the popup opens, and onActivityResult passes matching results to it.
	 */
	private CallbackManager mCallbackManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_activity_logged_in);
		view_utils.directionalSetup(findViewById(R.id.logged_in_top_level));
		view_utils.orientationSetup(this);

		// Initialises the Facebook SDK only when nothing has done so yet. It has to be ready
		// before the CallbackManager and LoginManager below are used.
		if(!FacebookSdk.isInitialized()){
			FacebookSdk.setAutoInitEnabled(true);
			FacebookSdk.fullyInitialize();
		}

		mCallbackManager = CallbackManager.Factory.create();
		
		((TextView)findViewById(R.id.textView9)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_screen_title));
		((Button)findViewById(R.id.logged_in_account_manage)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_button_manage_account));
		((TextView)findViewById(R.id.textView10)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_label_change_user_preference));
		((Switch)findViewById(R.id.logged_in_allow_push_switch)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_label_allow_push_notifications));
		((Switch)findViewById(R.id.logged_in_allow_emails_switch)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_label_allow_emails));
		((Switch)findViewById(R.id.logged_in_allow_location_switch)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_label_allow_location_tracking));
		((Switch)findViewById(R.id.logged_in_allow_stats_switch)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_label_allow_anonymous_stats));
		((Switch)findViewById(R.id.logged_in_accepted_privacy_switch)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_label_acceptedprivacy));
		((Button)findViewById(R.id.logged_in_change_language)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_button_change_language));
		((Button)findViewById(R.id.logged_in_change_password)).setText((DataStore.get().getUserSession().HasFacebook()?DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_reset_password_reset_button):DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_button_change_password)));
		((Button)findViewById(R.id.logged_in_log_out)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_button_logout));
		

		
		// Kept in a field because the logout click listener is attached to it below.
		mLogOut=(Button)findViewById(R.id.logged_in_log_out);
		
		findViewById(R.id.logged_in_back_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity_logged_in.this.finish();
			}
		});		
		
		// The back arrow uses a mirrored image when the current language is right-to-left.
		if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl()){
			((ImageView)findViewById(R.id.logged_in_back_button)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
		}else{
			((ImageView)findViewById(R.id.logged_in_back_button)).setImageResource(R.drawable.images_back_button_stroked_1);
		}
		
		mLogOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity_logged_in.this.logOut();
			}
		});
		
		findViewById(R.id.logged_in_change_password).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity_logged_in.this.changePassword();
			}
		});

		// Each click inflates a fresh popup and binds its buttons again, so the Facebook callback
		// at the end is registered again on every open. The link labels switch between connect and
		// disconnect from the session's HasFacebook and HasApple at the moment of opening.
		findViewById(R.id.logged_in_account_manage).setOnClickListener(v -> {
			LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
			View popupView = inflater.inflate(R.layout.popup_account_management, null);

			((Button) popupView.findViewById(R.id.account_management_close)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_close));

			((TextView) popupView.findViewById(R.id.account_management_connect_facebook)).setText((DataStore.get().getUserSession().HasFacebook() ? DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_button_disconnect_social, "Facebook") : DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_button_connect_social, "Facebook")));
			((TextView) popupView.findViewById(R.id.account_management_connect_apple)).setText((DataStore.get().getUserSession().HasApple() ? DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_button_disconnect_social, "Apple") : DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_button_connect_social, "Apple")));
			((TextView) popupView.findViewById(R.id.account_management_connect_facebook)).setEnabled(true);
			((TextView) popupView.findViewById(R.id.account_management_delete_account)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_button_delete_account));

			((Button) popupView.findViewById(R.id.account_management_delete_account)).setOnClickListener(c -> {
				// Deletion only happens from the positive button of this confirmation dialog; the
				// negative button just dismisses it.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String message = DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_confirm_delete_account);
				builder.setMessage(message)
						.setTitle("");

				builder.setPositiveButton(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_button_delete_account), (dialog, id) -> {
					// The loading bar is shown before the request. Every failure path clears it
					// through deleteFailed, and the success path finishes the activity instead.
					runOnUiThread(() -> findViewById(R.id.logged_in_loading_bar).setVisibility(View.VISIBLE));
					new cms_calls.deleteAccount(new network_callback() {
						@Override
						public void networkObjectReturned(int returnKey, Object returnObject, int returnOperationCode) {
							// Success needs two flags: the top-level "status" must be true, and so
							// must "status" of the first element of "data". For example,
							// {"status":true,"data":[{"status":false}]} goes to deleteFailed.
							JSONObject returnedParent = (JSONObject) returnObject;
							boolean returnedSuccess = false;

							try {
								// A missing or non-boolean top-level status is swallowed and
								// leaves returnedSuccess false, which routes to the failure
								// dialog.
								returnedSuccess = returnedParent.getBoolean("status");
							} catch (JSONException e) {

							}

							if (returnedSuccess) {
								try {
									if (returnedParent.getJSONArray("data").getJSONObject(0).getBoolean("status")) {
										// Clears the session first and then the stored favourites,
										// so no account data is left locally once the server
										// confirms deletion.
										DataStore.logout();
										DataStore.get().getUserFavourites().clearAllFavourites();
										AlertDialog.Builder bb = new AlertDialog.Builder(getActivity());
										bb.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_account_deleted_title)).setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_account_deleted_message));
										// Not cancellable, so the only way out is OK, and OK
										// finishes the activity.
										bb.setCancelable(false);
										bb.setPositiveButton(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok), (DialogInterface.OnClickListener) (dialog1, id1) -> {
											activity_logged_in.this.getActivity().runOnUiThread(() -> {
												activity_logged_in.this.finish();
											});
										});
										// Posted with runOnUiThread, so the dialog is shown on the
										// UI thread whichever thread delivers the network
										// callback.
										activity_logged_in.this.getActivity().runOnUiThread(() -> {
											bb.show();
										});
									} else {
										deleteFailed();
									}
								} catch (JSONException e) {
									deleteFailed();
								}
							} else {
								deleteFailed();
							}
						}

						@Override
						public void networkError(int callbackKey, String errorMessage) {
							deleteFailed();
						}

						@Override
						public void errorCodeReturned(network_error_codes errorCode, network_activity_requester calledActivity) {
							deleteFailed();
						}
					});
				});
				builder.setNegativeButton(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel), (dialog, id) -> {
					dialog.dismiss();
				});

				AlertDialog dialog = builder.create();

				// AlertDialog buttons can only be reached after the dialog is shown, so the cancel
				// text is coloured black and the destructive action red in the show listener.
				dialog.setOnShowListener((dia) -> {
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(0, 0, 0));
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(255, 0, 0));
				});

				runOnUiThread(() -> {
					dialog.show();
				});
			});

			((Button) popupView.findViewById(R.id.account_management_connect_apple)).setOnClickListener((c) -> {
				// A linked Apple account gets a disconnect confirmation. Otherwise a Firebase
				// Apple sign-in starts, and its token is sent to the server to link the account.
				if (DataStore.get().getUserSession().HasApple()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					String message = DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_confirm_disconnect_social, "Apple");
					builder.setMessage(message)
							.setTitle("");

					builder.setPositiveButton(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_button_disconnect_account), (dialog, id) -> {
						runOnUiThread(() -> findViewById(R.id.logged_in_loading_bar).setVisibility(View.VISIBLE));
						// This disconnect call passes "apple", false and null. The connect call
						// further down passes true along with the ID token and subject.
						new cms_calls.socialToggle(new network_callback() {
							@Override
							public void networkObjectReturned(int returnKey, Object returnObject, int returnOperationCode) {
								JSONObject returnedParent = (JSONObject) returnObject;
								boolean returnedSuccess = false;

								try {
									returnedSuccess = returnedParent.getBoolean("status");
								} catch (JSONException e) {

								}

								if (returnedSuccess) {
									try {
										if (returnedParent.getJSONArray("data").getJSONObject(0).getBoolean("status")) {
											// The local session is unlinked and persisted only
											// after both status flags confirm the server change.
											DataStore.get().getUserSession().disconnectApple();
											DataStore.get().getCacheManager().storeLoginData();
											AlertDialog.Builder bb = new AlertDialog.Builder(getActivity());
											bb.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_social_disconnected_title, "Apple")).setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_social_disconnected_message, "Apple"));
											bb.setCancelable(false);
											bb.setPositiveButton(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok), (DialogInterface.OnClickListener) (dialog1, id1) -> {
												activity_logged_in.this.getActivity().runOnUiThread(() -> {
													activity_logged_in.this.finish();
												});
											});
											activity_logged_in.this.getActivity().runOnUiThread(() -> {
												bb.show();
											});
										} else {
											disconnectFailed();
										}
									} catch (JSONException e) {
										disconnectFailed();
									}
								} else {
									disconnectFailed();
								}
							}

							@Override
							public void networkError(int callbackKey, String errorMessage) {
								disconnectFailed();
							}

							@Override
							public void errorCodeReturned(network_error_codes errorCode, network_activity_requester calledActivity) {
								disconnectFailed();
							}
						}, "apple", false, null);
					});
					builder.setNegativeButton(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel), (dialog, id) -> {
						dialog.dismiss();
					});

					AlertDialog dialog = builder.create();

					dialog.setOnShowListener((dia) -> {
						dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(0, 0, 0));
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(255, 0, 0));
					});

					runOnUiThread(() -> {
						dialog.show();
					});
				} else {
					runOnUiThread(() -> findViewById(R.id.logged_in_loading_bar).setVisibility(View.VISIBLE));

					// Builds a Firebase OAuth provider for "apple.com" that asks for the email and
					// name scopes.
					OAuthProvider.Builder ab = OAuthProvider.newBuilder("apple.com");

					ab.setScopes(new ArrayList<String>() {{
						add("email");
						add("name");
					}});

					FirebaseAuth fa = FirebaseAuth.getInstance();
					// A non-null pending result means a sign-in flow is already in progress. Its
					// listeners here have empty bodies, so this branch makes no server call.
					Task<AuthResult> pendingResultTask = fa.getPendingAuthResult();
					if (pendingResultTask != null) {
						pendingResultTask.addOnSuccessListener(
										new OnSuccessListener<AuthResult>() {
											@Override
											public void onSuccess(AuthResult authResult) {

											}
										})
								.addOnFailureListener(
										new OnFailureListener() {
											@Override
											public void onFailure(Exception e) {

											}
										});
					} else {
						// Starts the Apple sign-in flow with this activity as host. Only its
						// success listener goes on to the server.
						fa.startActivityForSignInWithProvider(this, ab.build())
								.addOnSuccessListener(
										new OnSuccessListener<AuthResult>() {
											@Override
											public void onSuccess(AuthResult authResult) {
												// The credential is cast to OAuthCredential to read
												// the OpenID ID token that is sent to the server.
												OAuthCredential oc = (OAuthCredential) authResult.getCredential();
												String token = oc.getIdToken();
												String ident = "";
												// The "sub" claim of the ID token payload identifies the Apple user
												try {
													// Splits the token on dots and Base64-decodes the
													// second segment as JSON. Any failure, such as a
													// missing segment, leaves ident as the empty string,
													// and the toggle is still sent.
													ident = new JSONObject(new String(Base64.decode(token.split("\\.")[1].getBytes("UTF-8"), Base64.DEFAULT))).getString("sub");
												} catch (Exception e) {

												}
												authResult.getUser();

												new cms_calls.socialToggle(new network_callback() {
													@Override
													public void networkObjectReturned(int returnKey, Object returnObject, int returnOperationCode) {
														JSONObject returnedParent = (JSONObject) returnObject;
														boolean returnedSuccess = false;

														try {
															returnedSuccess = returnedParent.getBoolean("status");
														} catch (JSONException e) {

														}

														if (returnedSuccess) {
															try {
																if (returnedParent.getJSONArray("data").getJSONObject(0).getBoolean("status")) {
																	// On a linked result the whole session is rebuilt
																	// from the server response and persisted, and the
																	// activity finishes without a confirmation dialog.
																	DataStore.get().getUserSession().constructFromJson(returnedParent);
																	DataStore.get().getCacheManager().storeLoginData();
																	activity_logged_in.this.finish();
																} else {
																	connectFailed();
																}
															} catch (JSONException e) {
																connectFailed();
															}
														} else {
															connectFailed();
														}
													}

													@Override
													public void networkError(int callbackKey, String errorMessage) {
														connectFailed();
													}

													@Override
													public void errorCodeReturned(network_error_codes errorCode, network_activity_requester calledActivity) {
														connectFailed();
													}
												}, "apple", true, "", token, ident);
											}
										})
								.addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(Exception e) {

									}
								});
					}
				}
			});

			((Button) popupView.findViewById(R.id.account_management_connect_facebook)).setOnClickListener(c -> {
				// Same structure as the Apple handler: a linked account asks to disconnect, an
				// unlinked one starts the Facebook login.
				if (DataStore.get().getUserSession().HasFacebook()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					String message = DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_confirm_disconnect_social, "Facebook");
					builder.setMessage(message)
							.setTitle("");

					builder.setPositiveButton(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_button_disconnect_account), (dialog, id) -> {
						// Shown before the request and hidden again by disconnectFailed on any
						// failure.
						runOnUiThread(() -> findViewById(R.id.logged_in_loading_bar).setVisibility(View.VISIBLE));
						new cms_calls.socialToggle(new network_callback() {
							@Override
							public void networkObjectReturned(int returnKey, Object returnObject, int returnOperationCode) {
								JSONObject returnedParent = (JSONObject) returnObject;
								boolean returnedSuccess = false;

								try {
									returnedSuccess = returnedParent.getBoolean("status");
								} catch (JSONException e) {

								}

								if (returnedSuccess) {
									try {
										if (returnedParent.getJSONArray("data").getJSONObject(0).getBoolean("status")) {
											DataStore.get().getUserSession().disconnectFacebook();
											DataStore.get().getCacheManager().storeLoginData();
											AlertDialog.Builder bb = new AlertDialog.Builder(getActivity());
											bb.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_social_disconnected_title, "Facebook")).setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_prompt_social_disconnected_message, "Facebook"));
											bb.setCancelable(false);
											bb.setPositiveButton(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok), (DialogInterface.OnClickListener) (dialog1, id1) -> {
												activity_logged_in.this.getActivity().runOnUiThread(() -> {
													activity_logged_in.this.finish();
												});
											});
											activity_logged_in.this.getActivity().runOnUiThread(() -> {
												bb.show();
											});
										} else {
											disconnectFailed();
										}
									} catch (JSONException e) {
										disconnectFailed();
									}
								} else {
									disconnectFailed();
								}
							}

							@Override
							public void networkError(int callbackKey, String errorMessage) {
								disconnectFailed();
							}

							@Override
							public void errorCodeReturned(network_error_codes errorCode, network_activity_requester calledActivity) {
								disconnectFailed();
							}
						}, "fb", false, null);
					});
					builder.setNegativeButton(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel), (dialog, id) -> {
						dialog.dismiss();
					});

					AlertDialog dialog = builder.create();

					dialog.setOnShowListener((dia) -> {
						dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(0, 0, 0));
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(255, 0, 0));
					});

					runOnUiThread(() -> {
						dialog.show();
					});
				} else {
					runOnUiThread(() -> findViewById(R.id.logged_in_loading_bar).setVisibility(View.VISIBLE));
					// Asks for public_profile and email. The outcome arrives in onActivityResult,
					// which hands it to mCallbackManager and so to the callback registered just
					// below.
					LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
				}
			});

			// Registered on each popup open against the same CallbackManager. On success a Graph
			// request fetches the email before the server is called.
			LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(final LoginResult loginResult) {
					mLoginResult = loginResult;

					// Requests the signed-in user's own profile, limited by the parameters below
					// to the email field.
					GraphRequest request = GraphRequest.newMeRequest(mLoginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							if (object != null) {
								try {
									if (object.has("email")) {
										// Stores user id, token and email in the session, or an
										// empty email when the profile has none. This must run
										// before the toggle, because the toggle argument is read
										// back as getFacebookData()[1].
										DataStore.get().getUserSession().setFacebookData(mLoginResult.getAccessToken().getUserId(), mLoginResult.getAccessToken().getToken(), object.getString("email"));
										object.getString("email");
									} else {
										DataStore.get().getUserSession().setFacebookData(mLoginResult.getAccessToken().getUserId(), mLoginResult.getAccessToken().getToken(), "");
									}

									// Links the Facebook account on the server. On success the
									// session is rebuilt from the response, saved and the activity
									// finished; every failure goes to connectFailed.
									new cms_calls.socialToggle(new network_callback() {
										@Override
										public void networkObjectReturned(int returnKey, Object returnObject, int returnOperationCode) {
											JSONObject returnedParent = (JSONObject) returnObject;
											boolean returnedSuccess = false;

											try {
												returnedSuccess = returnedParent.getBoolean("status");
											} catch (JSONException e) {

											}

											if (returnedSuccess) {
												try {
													if (returnedParent.getJSONArray("data").getJSONObject(0).getBoolean("status")) {
														DataStore.get().getUserSession().constructFromJson(returnedParent);
														DataStore.get().getCacheManager().storeLoginData();
														activity_logged_in.this.finish();
													} else {
														connectFailed();
													}
												} catch (JSONException e) {
													connectFailed();
												}
											} else {
												connectFailed();
											}
										}

										@Override
										public void networkError(int callbackKey, String errorMessage) {
											connectFailed();
										}

										@Override
										public void errorCodeReturned(network_error_codes errorCode, network_activity_requester calledActivity) {
											connectFailed();
										}
									}, "fb", true, DataStore.get().getUserSession().getFacebookData()[1]);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});

					// Limits the Graph response to the email field.
					Bundle parameters = new Bundle();
					parameters.putString("fields", "email");

					request.setParameters(parameters);
					// Executed asynchronously from a Runnable posted to the UI thread.
					greq = request;
					activity_logged_in.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							greq.executeAsync();
						}
					});
				}

				@Override
				public void onCancel() {
					// Cancel and error only hide the loading bar; no dialog is shown.
					findViewById(R.id.logged_in_loading_bar).setVisibility(View.INVISIBLE);
				}

				@Override
				public void onError(FacebookException error) {
					findViewById(R.id.logged_in_loading_bar).setVisibility(View.INVISIBLE);
				}
			});

			// Focusable so that the popup's buttons receive input while it is open; the close
			// button dismisses it.
			final PopupWindow pw = new PopupWindow(this);
			pw.setContentView(popupView);
			pw.setFocusable(true);

			((Button) popupView.findViewById(R.id.account_management_close)).setOnClickListener((click) -> {
				pw.dismiss();
			});

			runOnUiThread(() -> {
				// Shows the popup centred with an 8 pixel horizontal offset. Its window's layout
				// flags are changed only after it is on screen.
				pw.showAtLocation(popupView, Gravity.CENTER, 8, 0);
				// The code treats the content view's grandparent as the popup's top-level window
				// view. Adding FLAG_DIM_BEHIND with a dimAmount of 0.5 then darkens the activity
				// behind it by half.
				View container = (View) pw.getContentView().getParent().getParent();
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
				p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				p.dimAmount = 0.5f;
				wm.updateViewLayout(container, p);
			});
		});

		findViewById(R.id.logged_in_change_language).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent a = new Intent(activity_logged_in.this,activity_return_language.class);
				// Request code 111 is matched in onActivityResult, where a successful pick stores
				// the language and closes this screen.
				activity_logged_in.this.startActivityForResult(a,111);

			}
		});
		
		mAllowPush=(Switch)findViewById(R.id.logged_in_allow_push_switch);
		mAllowEmails=(Switch)findViewById(R.id.logged_in_allow_emails_switch);
		mAllowStats=(Switch)findViewById(R.id.logged_in_allow_stats_switch);
		mAllowLocation=(Switch)findViewById(R.id.logged_in_allow_location_switch);
		mAcceptedPrivacy=(Switch)findViewById(R.id.logged_in_accepted_privacy_switch);
		
		// Initial states are copied from the session before any change listener is attached, so
		// these setChecked calls do not send updates.
		mAllowPush.setChecked(DataStore.get().getUserSession().PushAllowed());
		mAllowEmails.setChecked(DataStore.get().getUserSession().EmailsAllowed());
		mAllowStats.setChecked(DataStore.get().getUserSession().StatsAllowed());
		mAllowLocation.setChecked(DataStore.get().getUserSession().LocationAllowed());
		mAcceptedPrivacy.setChecked(DataStore.get().getUserSession().AcceptedPrivacy());
		
		mAllowPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Writes session flag index 1 for push. Emails, stats and location use indices 0,
				// 2 and 3. The flag is set before updateValues, which reads every switch and the
				// session.
				DataStore.get().getUserSession().setIndFlag(1, isChecked);
				activity_logged_in.this.updateValues();
			}
		});
		
		mAllowEmails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Index 0 of the session flags holds the emails preference.
				DataStore.get().getUserSession().setIndFlag(0, isChecked);
				activity_logged_in.this.updateValues();
			}
		});
		
		
		mAllowStats.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Index 2 of the session flags holds the stats preference.
				DataStore.get().getUserSession().setIndFlag(2, isChecked);
				activity_logged_in.this.updateValues();
			}
		});
		
		mAllowLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Index 3 of the session flags holds the location preference.
				DataStore.get().getUserSession().setIndFlag(3, isChecked);
				activity_logged_in.this.updateValues();
			}
		});
		
		// The privacy switch uses a touch listener, not a checked-change listener, and sends no
		// server update itself.
		mAcceptedPrivacy.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Once privacy is accepted every touch is consumed, so the switch cannot be turned
				// off. Only ACTION_UP goes on to show the dialog. Before acceptance the listener
				// returns false and the switch handles the touch as usual.
				if(DataStore.get().getUserSession().AcceptedPrivacy() == true){

					if(event.getAction() != MotionEvent.ACTION_UP){
						return true;
					}

					try{
						activity_logged_in.this.getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Built inside runOnUiThread with a vertical two-option layout;
								// option 0 shows the policy and option 1 cancels.
								UIAlertDialogue.Alert p = UIAlertDialogue.getNewAlert(activity_logged_in.this.getActivity(),R.layout.inflate_uialertdialogue_layout_2_vert, 0, true);
								
								p.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_privacy_accept_title));
								p.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_privacy_accept_body));
								p.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_privacy_policy),DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));
								
								p.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
									
									@Override
									public void optionSelected(int optionPosition) {

										// Only option 0 does anything: it opens the manifest's
										// privacy URL with ACTION_VIEW when the string is not
										// empty. Cancel and dismissal do nothing.
										if(optionPosition == 0){

											String url = String.valueOf(DataStore.getInstance().getManifestStore().getCurrentManifest().getPrivacyUrl());

											if(!TextUtils.isEmpty(url)){
												Intent i = new Intent(Intent.ACTION_VIEW);
										        i.setData(Uri.parse(url));
										        activity_logged_in.this.startActivity(i);
											}
										}
									}
									
									@Override
									public void dialogueCancelled() {
										
										
									}
								});
								
								// setup is called after the title, message, options and listener
								// are set, and before show.
								p.setup();
								p.show();
							}
						});
					}catch(Exception e){
						e.printStackTrace();
					}
					return true;
				}

				return false;
			}

		});
		
		

	}

	/**
	 * Hides the loading bar and shows a fixed English error dialog whose only button closes it;
	 * the activity stays open.
	 */
	private void deleteFailed() {
		findViewById(R.id.logged_in_loading_bar).setVisibility(View.INVISIBLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error Occured").setMessage("An error occurred whilst trying to delete your account. Please try again later.");
		builder.setPositiveButton("Ok", null);
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener((dia) -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(0, 0, 0));
		});
		runOnUiThread(() -> {
			dialog.show();
		});
	}

	/**
	 * Called from every disconnect failure path. It hides the loading bar and shows a one-button
	 * error dialog.
	 */
	private void disconnectFailed() {
		findViewById(R.id.logged_in_loading_bar).setVisibility(View.INVISIBLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error Occured").setMessage("An error occurred whilst trying to disconnect Facebook from your account. Please try again later.");
		builder.setPositiveButton("Ok", null);
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener((dia) -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(0, 0, 0));
		});
		runOnUiThread(() -> {
			dialog.show();
		});
	}

	/**
	 * Called from every connect failure path, Apple and Facebook alike. It hides the loading bar
	 * and shows a one-button error dialog.
	 */
	private void connectFailed() {
		findViewById(R.id.logged_in_loading_bar).setVisibility(View.INVISIBLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error Occured").setMessage("An error occurred whilst trying to connect Facebook to your account. Please try again later.");
		builder.setPositiveButton("Ok", null);
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener((dia) -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(0, 0, 0));
		});
		runOnUiThread(() -> {
			dialog.show();
		});
	}

	/**
	 * Accounts linked to Facebook go to the reset screen after a reset email request is sent; all
	 * others go to the change-password screen. This matches the label chosen for the button in
	 * onCreate.
	 */
	private void changePassword(){
		Intent a = new Intent(activity_logged_in.this,( DataStore.get().getUserSession().HasFacebook() ? activity_reset_password.class : activity_change_password.class ));
		if(DataStore.get().getUserSession().HasFacebook()){
			// The server URL comes from the current country's top-level entry. "/api.php" is
			// appended unless already present, so a base of "host" becomes "host/api.php" and
			// "host/api.php" stays unchanged.
			String baseUrl = DataStore.get().getManifestStore().getTopLevelCountryById(DataStore.get().getManifestStore().getCurrentManifest().getCountryId()).getServerUrl();
			if(baseUrl.contains("/api.php")){

			}else{
				baseUrl+= "/api.php";
			}
			dual_container<String,String> data1 = new dual_container<>(baseUrl, "cmd=userResetPassword&c=" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId() + "&email=" + (String) DataStore.get().getUserSession().getNameEmail().mObj2);
			// A null callback with key 17 means no response to this request is handled here. The
			// reset screen opens at once without waiting for it.
			dual_container<network_callback, Integer> data2 = new dual_container<>(null, 17);

			dual_container<String, Boolean> data3 = new dual_container<>("", false);
			new cms_calls.networkAsyncUniversal(0, false, false).execute(data1, data2, data3);

			// The reset screen receives the session email and the current country id as "market".
			a.putExtra("email",(String)DataStore.get().getUserSession().getNameEmail().mObj2);
			a.putExtra("market",DataStore.get().getManifestStore().getCurrentManifest().getCountryId());

		}
		activity_logged_in.this.startActivity(a);

		// The slide direction is mirrored for right-to-left languages.
		if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl()){
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		}else{
			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		}
		
	}
	
	/**
	 * Sends the logout command with callback key -100. networkObjectReturned checks that key and
	 * ends the session only when the server confirms. The loading bar shown here is hidden at the
	 * start of networkObjectReturned or errorCodeReturned.
	 */
	private void logOut(){
		
		findViewById(R.id.logged_in_loading_bar).setVisibility(View.VISIBLE);
		
		dual_container<String, String> data1 = new dual_container<>(DataStore.get().getCurrentUrl(),"cmd=userLogout");
		dual_container<network_callback, Integer> data2 = new dual_container<>(this,-100);
		// The third container carries a logout.json path under the cache manager's JSON cache
		// path.
		dual_container<String, Boolean> data3 = new dual_container<>(DataStore.get().getCacheManager().jsonCachePath+"logout.json",false);
		
		new cms_calls.networkAsyncUniversal(0).execute(data1,data2,data3);
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default back transition with the chill and push_down animations.
		overridePendingTransition(R.anim.chill, R.anim.push_down);
	}

	/**
	 * Sends the full current preference state, not just the changed switch. For example, push on
	 * and the rest off gives allow_emails=0&allow_push=1&stat_stats=0&stat_location=0. Privacy
	 * acceptance is read from the session, not a switch.
	 */
	private void updateValues(){
		dual_container<String, String> data1 = new dual_container<>(DataStore.get().getCurrentUrl(),"cmd=userUpdate&&email=" + DataStore.get().getUserSession().getNameEmail().getObject2() + "&name=" + DataStore.get().getUserSession().getNameEmail().getObject1() + "&allow_emails=" + (mAllowEmails.isChecked()?1:0) + "&allow_push=" + (mAllowPush.isChecked()?1:0) + "&stat_stats=" + (mAllowStats.isChecked()?1:0) + "&stat_location=" + (mAllowLocation.isChecked()?1:0) + "&acceptedprivacy=" + (DataStore.get().getUserSession().AcceptedPrivacy()?1:0));
		// Key 0 reaches networkObjectReturned, which for this key only hides the loading bar and
		// logs.
		dual_container<network_callback, Integer> data2 = new dual_container<>(this,0);
		dual_container<String, Boolean> data3 = new dual_container<>("null",false);
		
		new cms_calls.networkAsyncUniversal(0).execute(data1,data2,data3);
		// Persists the session locally right after starting the request, without waiting for the
		// server's answer.
		DataStore.get().getCacheManager().storeLoginData();
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful language pick stores the id and closes the screen. Any other result clears
		// both the logged-in language and country ids.
		if(requestCode == 111){
			if(resultCode == RESULT_OK){
				String id = data.getStringExtra("lang_id");
				DataStore.get().gSetLoggedInLangId(id);
				Log.e("[ LANGUAGE CHANGE ]",id);
				activity_logged_in.this.finish();
			}else{
				DataStore.get().gSetLoggedInLangId("");
				DataStore.get().gSetLoggedInCountryId("");
			}
		}else if(requestCode == 64206){
			// Results for request code 64206 go to the Facebook CallbackManager, which calls the
			// LoginManager callback registered when the popup opened.
			mCallbackManager.onActivityResult(requestCode,resultCode,data);
		}
	}	
	
	/**
	 * Always hides the loading bar first, for every callback key. Only key -100 (logout) is acted
	 * on, and only when the first "data" element has a true "status". Any exception, such as a
	 * failed cast or a missing key, is swallowed, and the log line is then skipped.
	 */
	@Override
	public void networkObjectReturned(int callbackKey, Object obj,
			int OperationCode) {
		try{
			this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					findViewById(R.id.logged_in_loading_bar).setVisibility(View.INVISIBLE);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			if(callbackKey==-100){

				if(((JSONObject)obj).getJSONArray("data").getJSONObject(0).getBoolean("status")){
					// The session is cleared as soon as the server confirms; favourites are
					// cleared later, when the alert closes.
					DataStore.logout();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							UIAlertDialogue.Alert av = new UIAlertDialogue.Alert(mContextRef);

							// API 21 and above replace the default alert with one in the Material
							// light dialog theme.
							if(Build.VERSION.SDK_INT >= 21){
								av = new UIAlertDialogue.Alert(mContextRef,android.R.style.Theme_Material_Light_Dialog_Alert);
							}

							av.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
							av.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_logout_success_title));
							av.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_logout_success_body));
							av.setup();
							// Choosing OK and cancelling both clear favourites and finish, so the
							// user leaves this screen either way.
							av.setListener(new UIAlertDialogue.UIAlertDialogueListener() {

								@Override
								public void optionSelected(int optionPosition) {

									DataStore.get().getUserFavourites().clearAllFavourites();
									activity_logged_in.this.finish();

								}

								@Override
								public void dialogueCancelled() {

									DataStore.get().getUserFavourites().clearAllFavourites();
									activity_logged_in.this.finish();
								}
							});

							av.show();
						}
					});


					

				}
			}

			// Logged for every callback key unless an exception happened earlier in the block.
			Log.e("[ LOGGED IN MENU ]","network object returned");
		}catch(Exception e){

		}
	}	
	
	@Override
	public void networkError(int callbackKey, String friendlyError) {

	}

	/**
	 * Hides the loading bar and passes this activity to the requester object that came with the
	 * error code.
	 */
	@Override
	public void errorCodeReturned(network_error_codes errorCode,network_activity_requester calledActivity) {

		try{
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.logged_in_loading_bar).setVisibility(View.INVISIBLE);
				}
			});

			calledActivity.returnRequestedActivity(this);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Lets anonymous inner classes reach the enclosing activity without writing
	 * activity_logged_in.this.
	 */
	private Activity getActivity(){
		return this;
	}
}
