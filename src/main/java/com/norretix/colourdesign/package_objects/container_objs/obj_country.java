/*
 * Holds one country's configuration: names and ids, server details, language tags, sync
 * timestamps, feature and share flags, and its list of available languages. Most fields are filled
 * through update methods in which an empty string or -1 means keep the current value, so a partial
 * record can be applied without wiping earlier data. overwriteObject copies another record's
 * fields over this one. It merges language details only into languages this object already holds,
 * matched by id.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import com.norretix.colourdesign.custom_classes.Pair;

import java.util.LinkedList;

public class obj_country {

    /**
     * Strings start empty. The update methods treat an empty argument as no change, so once set, a
     * field can be emptied only through overwriteObject or, for the help line and privacy URL,
     * their setters.
     */
    private String mCountryName = "";
    private String mCountryId = "";
    private String mLastModified = "";
    private String mLastSynced = "";
    private String mCurrentCountryRev = "";
    private String mServerName = "";
    private String mServerUrl = "";
    private String mServerIp = "";
    private String mServerMask = "";
    private String mFromAddress = "";
    private String mLangTagOpen = "";
    private String mLangTagClose = "";
    private String mHelpLineNumber = "";
    private String mPrivacyUrl = "";
    /**
     * Both magic flags start true, unlike the other flags, and overwriteObject does not copy them;
     * only setMagicFlags changes them.
     */
    private boolean mMagicInterior = true;
    private boolean mMagicExterior = true;
    public String mProdwizardPath = "";

    /**
     * -1 marks an unset number; the update methods ignore -1 arguments, so only overwriteObject
     * can put one back to -1.
     */
    private int mModifiedUnix = -1;
    private int mSyncedUnix = -1;
    private int mSortId = -1;
    private int mChildId = -1;
    private int mDefaultLanguage = -1;

    private boolean mEnabled = false;
    private boolean mPublic = false;

    private boolean mUseUploadedHarmonies = false;
    private boolean mUseAlgorithmHormonies = false;
    private boolean mPromoteIosOnShare = false;
    private boolean mPromoteAndroidOnShare = false;
    private boolean mPromoteWebOnShare = false;
    private boolean mEnableProductWizard = false;

    private LinkedList<obj_lang> mAvailableLanguages = new LinkedList<>();

    public boolean needsUpdate;

    public void setMagicFlags(boolean in, boolean ex) {
        mMagicInterior = in;
        mMagicExterior = ex;
    }

    /**
     * Builds a new Pair on each call, with the interior flag first and the exterior flag second.
     */
    public Pair<Boolean,Boolean> getMagicFlags() {
        return new Pair<>(mMagicInterior, mMagicExterior);
    }

    public void updateLangTags(String open, String close) {
        // A null argument throws here, since isEmpty is called on it; an empty one keeps the old
        // tag.
        mLangTagOpen = open.isEmpty() ? mLangTagOpen : open;
        mLangTagClose = close.isEmpty() ? mLangTagClose : close;
    }

    public void updateCountryVars(String countryname, String countryid) {
        mCountryName = countryname.isEmpty() ? mCountryName : countryname;
        mCountryId = countryid.isEmpty() ? mCountryId : countryid;
    }

    public void updateIds(int sortid, int childid, int defaultlanguage) {
        // For example updateIds(5, -1, 2) sets sort id 5, keeps the child id and sets default
        // language 2.
        mSortId = sortid == -1 ? mSortId : sortid;
        mChildId = childid == -1 ? mChildId : childid;
        mDefaultLanguage = defaultlanguage == -1 ? mDefaultLanguage : defaultlanguage;
    }

    public void updateFlags(boolean... flags) {
        // Flags are positional: index 0 sets enabled and 1 sets public, so updateFlags(true)
        // changes only mEnabled and arguments past index 1 are ignored.
        for (int i=0; i<flags.length; i++) {
            switch (i) {
                case 0:
                    mEnabled = flags[i];
                    break;
                case 1:
                    mPublic = flags[i];
                    break;
            }
        }
    }

    public void updateServerVars(String servername, String serverurl, String serverip, String servermask, String fromaddress) {
        mServerName = servername.isEmpty() ? mServerName : servername;
        mServerUrl = serverurl.isEmpty() ? mServerUrl : serverurl;
        mServerIp = serverip.isEmpty() ? mServerIp : serverip;
        mServerMask = servermask.isEmpty() ? mServerMask : servermask;
        mFromAddress = fromaddress.isEmpty() ? mFromAddress : fromaddress;
    }

    public void updateTimeVars(String lastmodified, String lastsynced, String countryrev, int lastmodifiedunix, int lastsyncedunix) {
        // For example updateTimeVars("", "x", "", 100, -1) replaces only the last-synced string
        // and the modified time.
        mLastModified = lastmodified.isEmpty() ? mLastModified : lastmodified;
        mLastSynced = lastsynced.isEmpty() ? mLastSynced : lastsynced;
        mCurrentCountryRev = countryrev.isEmpty() ? mCurrentCountryRev : countryrev;
        mModifiedUnix = lastmodifiedunix == -1 ? mModifiedUnix : lastmodifiedunix;
        mSyncedUnix = lastsyncedunix == -1 ? mSyncedUnix : lastsyncedunix;
    }

    public void updateAvailableLanguages(LinkedList<obj_lang> list) {
        // Stores the caller's list itself, so later changes to that list show up in this object.
        mAvailableLanguages = list;
    }

    public void updateBrandFlags(boolean... flags) {
        // Positional like updateFlags: 0 uploaded harmonies, 1 algorithm harmonies, 2 to 4 promote
        // iOS, Android and web on share, 5 product wizard; a shorter call leaves the remaining
        // flags unchanged.
        for (int i=0; i<flags.length; i++) {
            switch (i) {
                case 0:
                    mUseUploadedHarmonies = flags[i];
                    break;
                case 1:
                    mUseAlgorithmHormonies = flags[i];
                    break;
                case 2:
                    mPromoteIosOnShare = flags[i];
                    break;
                case 3:
                    mPromoteAndroidOnShare = flags[i];
                    break;
                case 4:
                    mPromoteWebOnShare = flags[i];
                    break;
                case 5:
                    mEnableProductWizard = flags[i];
                    break;
            }
        }
    }

    public void setHelpLine(String s) {
        mHelpLineNumber = s;
    }

    public void setPrivacyUrl(String s) {
        mPrivacyUrl = s;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public String getCountryId() {
        return mCountryId;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public String getLastSynced() {
        return mLastSynced;
    }

    public String getCurrentRev() {
        return mCurrentCountryRev;
    }

    public String getServerName() {
        return mServerName;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public String getServerIp() {
        return mServerIp;
    }

    public String getServerMask() {
        return mServerMask;
    }

    public String getFromAddress() {
        return mFromAddress;
    }

    public String getLangOpenTag() {
        return mLangTagOpen;
    }

    public String getLangCloseTag() {
        return mLangTagClose;
    }

    public String getHelpLine() {
        return mHelpLineNumber;
    }

    public String getPrivacyUrl() {
        return mPrivacyUrl;
    }

    public int getModifiedUnix() {
        return mModifiedUnix;
    }

    public int getSyncedUnix() {
        return mSyncedUnix;
    }

    public int getSortId() {
        return mSortId;
    }

    public int getChildId() {
        return mChildId;
    }

    public int getDefaultLanguage() {
        return mDefaultLanguage;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isPublic() {
        return mPublic;
    }

    public boolean useUploadedHarmonies() {
        return mUseUploadedHarmonies;
    }

    public boolean useAlgorithmHarmonies() {
        return mUseAlgorithmHormonies;
    }

    public boolean shouldPromoteIos() {
        return mPromoteIosOnShare;
    }

    public boolean shouldPromoteAndroid() {
        return mPromoteAndroidOnShare;
    }

    public boolean shouldPromoteWeb() {
        return mPromoteWebOnShare;
    }

    public boolean productWizardEnabled() {
        return mEnableProductWizard;
    }

    public LinkedList<obj_lang> getAvailableLanguages() {
        return mAvailableLanguages;
    }

    /**
     * Returns the first language whose id equals the argument, or null when none matches.
     */
    public obj_lang getLangById(String id) {
        for (obj_lang lang : mAvailableLanguages) {
            if (lang.getLanguageId().equals(id)) {
                return lang;
            }
        }
        return null;
    }

    /**
     * Copies every field of data except the country name, privacy URL, magic flags, product wizard
     * path, needsUpdate and the language list itself.
     */
    public void overwriteObject(obj_country data) {
        this.mCountryId = data.getCountryId();
        this.mLastModified = data.getLastModified();
        this.mLastSynced = data.getLastSynced();
        this.mCurrentCountryRev = data.getCurrentRev();
        this.mServerName = data.mServerName;
        this.mServerUrl = data.getServerUrl();
        this.mServerIp = data.getServerIp();
        this.mServerMask = data.getServerMask();
        this.mFromAddress = data.getFromAddress();
        this.mLangTagOpen = data.getLangOpenTag();
        this.mLangTagClose = data.getLangCloseTag();
        this.mModifiedUnix = data.getModifiedUnix();
        this.mSyncedUnix = data.getSyncedUnix();
        this.mSortId = data.getSortId();
        this.mHelpLineNumber = data.getHelpLine();
        this.mChildId = data.getChildId();
        this.mDefaultLanguage = data.getDefaultLanguage();
        this.mEnabled = data.isEnabled();
        this.mPublic = data.isPublic();
        this.mUseUploadedHarmonies = data.useUploadedHarmonies();
        this.mUseAlgorithmHormonies = data.useAlgorithmHarmonies();
        this.mPromoteIosOnShare = data.shouldPromoteIos();
        this.mPromoteAndroidOnShare = data.shouldPromoteAndroid();
        this.mPromoteWebOnShare = data.shouldPromoteWeb();
        this.mEnableProductWizard = data.productWizardEnabled();
        // Languages are merged by id. Only entries already in this list are updated, languages
        // found only in data are not added, and entries missing from data keep their old values.
        // Each match needs a nested scan, so the cost is the product of the two list sizes.
        for (obj_lang lang : this.mAvailableLanguages) {
            for (obj_lang l : data.getAvailableLanguages()) {
                if (lang.getLanguageId().equals(l.getLanguageId())) {
                    lang.overwriteObject(l.getLanguageName(), l.getChooseLanguageString(), l.getChooseLanguageContinueString(), l.getIosLocale(), l.getAosLocale(), l.getFacebookLocale(), l.getTwitterLocale(), l.isVisible(), l.embedFont(), l.isRtl());
                }
            }
        }
    }

}
