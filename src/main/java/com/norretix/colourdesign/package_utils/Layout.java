/*
 * Static helpers that set text, hints and visibility on views, either passed in directly or found
 * by id in an Activity. The "Lang" variants first resolve a language key through DataStore's
 * language store, then hand the resulting string to the plain setter.
 */
package com.norretix.colourdesign.package_utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;

/**
 * Class for quick layout manipulation
 */
public class Layout {

    //================================== Set button text =====================================
    public static void buttonText(Button btn, String text) {
        // The button must not be null. The id-based overloads pass findViewById's result straight
        // in, so an id missing from the layout fails here.
        btn.setText(text);
    }
    /**
     * The cast assumes the id names a Button; a view of another type throws ClassCastException.
     */
    public static void buttonText(Activity activity, int id, String text) {
        buttonText((Button) activity.findViewById(id), text);
    }



    //=============================== Set button text based on lang key =========================
    public static void buttonTextLang(Activity activity, int id, global_language_keys label) {
        // Resolves the view by id, then goes through the Button overload, which looks up the
        // translated text.
        buttonTextLang((Button) activity.findViewById(id), label);
    }
    public static void buttonTextLang(Button btn, global_language_keys label) {
        // The lookup happens on each call, so the text matches whichever language the store holds
        // at that moment.
        String text = DataStore.get().getLanguageStore().getString(label);
        buttonText(btn, text);
    }



    //================================= Set text view text ========================================
    public static void textViewText(Activity activity, int id, String text) {
        // As with the button helpers, the view for this id has to exist and be a TextView.
        textViewText((TextView) activity.findViewById(id), text);
    }
    public static void textViewText(TextView texview, String text) {
        texview.setText(text);
    }



    //=============================== Set text view text based on lang key =========================
    public static void textViewTextLang(Activity activity, int id, global_language_keys label) {
        // Unlike the other Lang helpers, this one does its own lookup and has no TextView-taking
        // overload.
        String text = DataStore.get().getLanguageStore().getString(label);
        textViewText((TextView) activity.findViewById(id), text);
    }



    //================================== Set switch text =====================================
    public static void switchText(Activity activity, int id, String label) {
        // The id has to refer to a Switch that is present in the activity's current layout.
        switchText((Switch) activity.findViewById(id), label);
    }
    public static void switchText(Switch swi, String label) {
        swi.setText(label);
    }

    //=============================== Set switch text based on lang key =========================
    public static void switchTextLang(Activity activity, int id, global_language_keys label) {
        switchTextLang((Switch) activity.findViewById(id), label);
    }
    public static void switchTextLang(Switch swi, global_language_keys label) {
        // Resolves the key through the language store and applies the result as the switch's
        // label.
        String slabel = DataStore.get().getLanguageStore().getString(label);
        switchText(swi, slabel);
    }



    //================================== Edit text text/hint =====================================
    public static void editTextHint(EditText obj, String hint) {
        // Only the hint is set; any text already in the field is left alone.
        obj.setHint(hint);
    }
    public static void editTextHint(Activity activity, int id, String hint) {
        editTextHint((EditText) activity.findViewById(id), hint);
    }

    //============================== Edit text based on lang key ===========================
    public static void editTextHintLang(Activity activity, int id, global_language_keys hint) {
        // The id has to refer to an EditText in the current layout.
        editTextHintLang((EditText) activity.findViewById(id), hint);
    }
    public static void editTextHintLang(EditText obj, global_language_keys hint) {
        String shint = DataStore.get().getLanguageStore().getString(hint);
        editTextHint(obj, shint);
    }




    //==================================== set visibillity ==========================================
    public static void setVisibilityByIdIfExists(Activity activity, int id, int visibility) {
        // The one helper here that tolerates a missing view: a null lookup is logged at info level
        // and skipped, not dereferenced.
        View obj = activity.findViewById(id);
        if (obj == null) {
            Log.i("LAYOUT", "setVisibilityByIdIfExists ignored view that does not exist in layout");
        } else {
            obj.setVisibility(visibility);
        }
    }



}
