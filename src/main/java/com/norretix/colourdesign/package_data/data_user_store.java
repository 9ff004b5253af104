/*
 * Holds the signed-in user's identity, session credentials, linked social accounts and preference
 * flags in one mutable object. constructFromJson fills the id, session key and token, name, email
 * and flags from the object that API.getFirstData returns. updateFromJson does the same but leaves
 * the key and token as they were. A missing JSON field becomes an empty string or false rather
 * than an error. Clearing data and logging out also call the cache manager reached through
 * DataStore, so those two methods change more than this object.
 */
package com.norretix.colourdesign.package_data;

import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.API;
import com.twitter.sdk.android.core.TwitterSession;

import org.json.JSONException;
import org.json.JSONObject;

public class data_user_store {

    private boolean mLoggedIn = false;
    private String mName, mEmail, mId, mKey, mToken;

    private TwitterSession mTwitterSession;
    private String mTwitterUsername;
    private String mTwitterSecret;
    private String mTwitterToken, mTwitterEmail;

    private String mFacebookAccessToken;
    private String mFacebookUserId;
    private String mFacebookEmail;

    /**
     * These flags can be set together through setFlags; setIndFlag reaches only the first five, so
     * mSuperUser and the linked-account flags change only through setFlags or the disconnect
     * methods.
     */
    private boolean mAllowEmails, mAllowPush, mAllowStats, mAllowLocation, mAcceptedPrivacy, mSuperUser;
    private boolean mHasFacebook, mHasTwitter, mHasApple;

    /**
     * Resets every identity, credential and linked-account field, then clears cached login data;
     * preference flags such as mAllowEmails and mSuperUser keep their last values.
     */
    public void clearAllUserData(){
        // clear user data
        mLoggedIn = false;
        mId = mKey = mToken = null;
        mEmail = mName = null;
        mFacebookUserId = mFacebookAccessToken = mFacebookEmail = null;
        mTwitterSession = null;
        mTwitterUsername = mTwitterSecret = mTwitterToken = mTwitterEmail = null;
        mHasFacebook = mHasTwitter = mHasApple = false;

        // clear cache data
        DataStore.get().getCacheManager().clearLoginData();
    }

    public void constructFromJson(JSONObject jobj) throws JSONException {
        JSONObject obj = API.getFirstData(jobj);
        // The JSON keys differ from the field names: session_key and session_token feed mKey and
        // mToken.
        setIdKeyAndToken(obj.optString("id", ""), obj.optString("session_key", ""), obj.optString("session_token", ""));
        setNameEmail(obj.optString("name", ""), obj.optString("email", ""));
        // stat_stats and stat_location map to the stats and location flags and is_poweruser to
        // mSuperUser; the arguments must stay in setFlags' parameter order.
        setFlags(obj.optBoolean("allow_emails", false), obj.optBoolean("allow_push", false), obj.optBoolean("stat_stats", false), obj.optBoolean("stat_location", false), obj.optBoolean("acceptedprivacy", false), obj.optBoolean("is_poweruser", false),
                obj.optBoolean("has_facebook", false), obj.optBoolean("has_twitter", false), obj.optBoolean("has_apple", false));
    }

    /**
     * Unlike constructFromJson, it keeps the current session key and token and replaces only the
     * id, name, email and flags; an absent id becomes an empty string.
     */
    public void updateFromJson(JSONObject jobj) throws JSONException {
        JSONObject obj = API.getFirstData(jobj);
        updateId(obj.optString("id", ""));
        setNameEmail(obj.optString("name", ""), obj.optString("email", ""));
        setFlags(obj.optBoolean("allow_emails", false), obj.optBoolean("allow_push", false), obj.optBoolean("stat_stats", false), obj.optBoolean("stat_location", false), obj.optBoolean("acceptedprivacy", false), obj.optBoolean("is_poweruser", false),
                obj.optBoolean("has_facebook", false), obj.optBoolean("has_twitter", false), obj.optBoolean("has_apple", false));
    }

    public boolean isUserLoggedIn(){
        return(mLoggedIn);
    }

    public void setLoggedIn(boolean loggedin) {
        this.mLoggedIn = loggedin;
        // Logging out also clears anonymous cache data; logging in touches no cache.
        if(!loggedin)DataStore.get().getCacheManager().clearAnonData();
    }

    public void setIdKeyAndToken(String id, String key, String token){
        mId = id;
        mKey = key;
        mToken = token;
    }

    public void updateId(String id){
        mId = id;
    }

    /**
     * A null session is stored first, and the next line then throws NullPointerException, leaving
     * the other Twitter fields unchanged; mTwitterEmail and mHasTwitter are not set here.
     */
    public void setTwitterData(TwitterSession session){
        mTwitterSession = session;
        mTwitterUsername = session.getUserName();
        mTwitterSecret = mTwitterSession.getAuthToken().secret;
        mTwitterToken = mTwitterSession.getAuthToken().token;
    }

    public void setNameEmail(String n, String e){
        this.mName = n;
        this.mEmail = e;
    }

    public void setFacebookData(String id, String token, String email){
        mFacebookUserId = id;
        mFacebookAccessToken = token;
        mFacebookEmail = email;
    }

    /**
     * Clears the stored Facebook credentials and the linked flag, so HasFacebook returns false
     * until setFlags runs again.
     */
    public void disconnectFacebook(){
        mFacebookUserId = mFacebookAccessToken = mFacebookEmail = null;
        mHasFacebook = false;
    }

    /**
     * Only the flag is cleared, because this class stores no Apple credentials.
     */
    public void disconnectApple(){
        mHasApple = false;
    }

    public void setFlags(boolean allowemails, boolean allowpush, boolean allowstats, boolean allowlocation, boolean acceptedprivacy, boolean superuser, boolean hasfacebook, boolean hastwitter, boolean hasapple){
        mAllowEmails = allowemails; mAllowPush = allowpush; mAllowStats = allowstats; mAllowLocation = allowlocation; mAcceptedPrivacy = acceptedprivacy;
        mSuperUser = superuser;
        mHasFacebook = hasfacebook; mHasTwitter = hastwitter; mHasApple = hasapple;
    }

    /**
     * Index 0 to 4 selects emails, push, stats, location or accepted privacy in that order; any
     * other index changes nothing.
     */
    public void setIndFlag(int i, boolean state){
switch(i){
    case 0: this.mAllowEmails = state; break;
    case 1: this.mAllowPush = state; break;
    case 2: this.mAllowStats = state; break;
    case 3: this.mAllowLocation = state; break;
    case 4: this.mAcceptedPrivacy = state; break;
}
    }

    // accessors
    public String[] getData(){
        // Order is id, key, token; the entries are null after clearAllUserData.
        return(new String[]{mId, mKey, mToken});
    }

    public String[] getTwitterData(){
        // Order is token, then secret.
        return(new String[]{mTwitterToken, mTwitterSecret});
    }

    public dual_container<String, String> getNameEmail(){
        return(new dual_container<>(mName, mEmail));
    }

    public String[] getFacebookData(){
        // Order is user id, access token, email.
        return(new String[]{mFacebookUserId, mFacebookAccessToken, mFacebookEmail});
    }

    // auxiliary functions
    public boolean EmailsAllowed(){return(mAllowEmails);}
    public boolean PushAllowed(){return(mAllowPush);}
    public boolean StatsAllowed(){return(mAllowStats);}
    public boolean LocationAllowed(){return(mAllowLocation);}
    public boolean AcceptedPrivacy(){return(mAcceptedPrivacy);}
    public boolean isSuperUser(){
        return(mSuperUser);
    }


    public boolean HasFacebook(){return(mHasFacebook);}
    public boolean HasTwitter(){return(mHasTwitter);}
    public boolean HasApple(){return(mHasApple);}

    /**
     * Returns true while the privacy terms are not yet accepted; with logged_in_check set, a
     * logged-out user always gets false. For example, logged out with the check off and
     * mAcceptedPrivacy false gives true.
     */
    public boolean canSeePrivacyPolicy(boolean logged_in_check){
       if(logged_in_check && !isUserLoggedIn()) return(false);
        return(!AcceptedPrivacy());
    }
}
