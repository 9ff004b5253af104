/*
 * Reads string and boolean resources; each string goes through String.format with the app's
 * locale, and the raw text is returned when formatting throws.
 */
package com.norretix.colourdesign.package_utils;

import android.content.Context;

import java.util.IllegalFormatException;

import com.norretix.colourdesign.package_data.DataStore;

public class xml_utils {
    public static String getString(Context ctx, int res_integer) {
        String s = ctx.getResources().getString(res_integer);
        try {
            // With no arguments, only escapes are rewritten, so "100%%" becomes "100%", while a
            // bare "%d" throws and falls back.
            return String.format(DataStore.get().getAppLocale(), s);
        } catch (IllegalFormatException e) {
            return s;
        }
    }

    public static Boolean getBool(Context ctx, int res_boolean) {
        return ctx.getResources().getBoolean(res_boolean);
    }
}
