/*
 * Cell built in code: an image filling the cell except a 32-pixel strip at the bottom, and an
 * "OPTION" label filling that strip.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norretix.colourdesign.R;

public class custom_view_prod_wiz_cell extends RelativeLayout
{

    ///////////////////////////////////////
    ////////////   CONSTRUCTORS   /////////
    ///////////////////////////////////////

    public custom_view_prod_wiz_cell(Context context) {
        super(context);
        setup();
    }

    public custom_view_prod_wiz_cell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    ///////////////////////////////////////
    //////////   SETUP FUNCTIONS   ////////
    ///////////////////////////////////////

    public void setup()
    {

        // MATCH_PARENT constants, used for both widths and the image height.
        int parent_width = LayoutParams.MATCH_PARENT;
        int parent_height = LayoutParams.MATCH_PARENT;

        ImageView image = new ImageView(getContext());

        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                parent_width, parent_height
        );
        // Raw pixels, not dp, so the strip's real size varies with screen density; it equals the
        // title's 32-pixel height so the two do not overlap.
        params.bottomMargin = 32;
        params.addRule(ALIGN_PARENT_TOP);
        image.setLayoutParams(params);
        image.setImageResource(R.drawable.images_product_default_bk);
        addView(image);

        TextView title = new TextView(getContext());
        title.setText("OPTION");
        android.widget.RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(
                parent_width, 32
        );
        // Pinned to the bottom so it fills the strip the image's margin leaves free.
        textparams.addRule(ALIGN_PARENT_BOTTOM);
        title.setLayoutParams(textparams);
        addView(title);

    }

}
