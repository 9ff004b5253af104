package com.norretix.colourdesign.package_utils;

import android.content.Context;

import com.norretix.colourdesign.package_data.DataStore;

public class xml_utils {
    public static String getString(Context ctx, int res_integer) {
        String s = ctx.getResources().getString(res_integer);
        return String.format(DataStore.get().getAppLocale(), s);
    }

    public static Boolean getBool(Context ctx, int res_boolean) {
        return ctx.getResources().getBoolean(res_boolean);
    }
}
