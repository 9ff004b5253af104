/*
 * Holds one language's id, name, two choose-language strings, platform and social locales, and
 * display flags, each set through its own setter. obj_country.overwriteObject refreshes an
 * existing entry from a newer record by calling overwriteObject here, which keeps the id.
 */
package com.norretix.colourdesign.package_objects.container_objs;

public class obj_lang {

    /**
     * All strings start empty and all flags false until the setters run.
     */
    private String mLanguageId = "";
    private String mName = "";
    private String mChooseLanguageString = "";
    private String mChooseLanguageContinueString = "";
    private String mIOSLocale = "";
    private String mAOSLocale = "";
    private String mFBLocale = "";
    private String mTWLocale = "";

    private boolean mVisible = false;
    private boolean mEmbedFont = false;
    private boolean mIsRTL = false;

    public obj_lang() {

    }

    /**
     * Each setter stores its argument as given; the locale strings are not checked or normalised.
     */
    public void setLanguageId(String id) { mLanguageId = id; }
    public void setLanguageName(String name) { mName = name; }
    public void setChooseLanguageString(String string) { mChooseLanguageString = string; }
    public void setChooseLanguageContinueString(String string) { mChooseLanguageContinueString = string; }
    public void setIosLocale(String locale) { mIOSLocale = locale; }
    public void setAosLocale(String locale) { mAOSLocale = locale; }
    public void setFacebookLocale(String locale) { mFBLocale = locale; }
    public void setTwitterLocale(String locale) { mTWLocale = locale; }
    public void setVisible(boolean isvisible) { mVisible = isvisible; }
    public void setEmbedFont(boolean embed) { mEmbedFont = embed; }
    public void setRTL(boolean isrtl) { mIsRTL = isrtl; }

    /**
     * obj_country.overwriteObject reads these getters in the same order that overwriteObject takes
     * its parameters.
     */
    public String getLanguageId() { return mLanguageId; }
    public String getLanguageName() { return mName; }
    public String getChooseLanguageString() { return mChooseLanguageString; }
    public String getChooseLanguageContinueString() { return mChooseLanguageContinueString; }
    public String getIosLocale() { return mIOSLocale; }
    public String getAosLocale() { return mAOSLocale; }
    public String getFacebookLocale() { return mFBLocale; }
    public String getTwitterLocale() { return mTWLocale; }
    public boolean isVisible() { return mVisible; }
    public boolean embedFont() { return mEmbedFont; }
    public boolean isRtl() { return mIsRTL; }

    /**
     * Replaces every field except mLanguageId, because obj_country matches entries by id before
     * calling this. The parameters share the field names, so each assignment needs this. to reach
     * the field; without it the parameter would be assigned to itself and the object would stay
     * unchanged.
     */
    public void overwriteObject(String mName, String mChooseLanguageString, String mChooseLanguageContinueString, String mIOSLocale, String mAOSLocale, String mFBLocale, String mTWLocale, boolean mVisible, boolean mEmbedFont, boolean mIsRTL) {
        this.mName = mName;
        this.mChooseLanguageString = mChooseLanguageString;
        this.mChooseLanguageContinueString = mChooseLanguageContinueString;
        this.mIOSLocale = mIOSLocale;
        this.mAOSLocale = mAOSLocale;
        this.mFBLocale = mFBLocale;
        this.mTWLocale = mTWLocale;
        this.mVisible = mVisible;
        this.mEmbedFont = mEmbedFont;
        this.mIsRTL = mIsRTL;
    }
}
