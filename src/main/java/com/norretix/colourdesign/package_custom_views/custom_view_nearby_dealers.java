/*
 * Container that inflates the nearby-dealers layout once at construction and adds it as its only
 * child, kept in mRoot so callers can look up views inside it.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.norretix.colourdesign.R;

public class custom_view_nearby_dealers extends RelativeLayout
{

    ///////////////////////////////////////
    /////////////   VARIABLES   ///////////
    ///////////////////////////////////////

    public View mRoot;

    ///////////////////////////////////////
    ////////////   CONSTRUCTORS   /////////
    ///////////////////////////////////////

    public custom_view_nearby_dealers(Context context) {
        super(context);
        init();
    }

    public custom_view_nearby_dealers(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    ///////////////////////////////////////
    //////////   SETUP FUNCTIONS   ////////
    ///////////////////////////////////////

    private void init()
    {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with a null root, so the layout's root layout_ attributes are dropped and
        // addView gives it default wrap-content params.
        mRoot = inflater.inflate(R.layout.inflate_nearby_dealers, null);
        addView(mRoot);

    }

}
