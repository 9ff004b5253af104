/*
 * Builds the cells of the app's lists: getView maps a type code to an inflated layout, or to a
 * blank RelativeLayout for code 5 and any unknown code. It then applies an optional
 * viewParameters, which gives a fixed cell size and a background that is either a resource or a
 * colour. viewParameters is filled through its chained instantiate methods; listview_loaded is a
 * callback type that nothing here calls.
 */
package com.norretix.colourdesign.package_utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.norretix.colourdesign.R;

/*
    BUILDS THE CELLS OF THE COLOUR, PALETTE AND PRODUCT LISTS
    0 colour header, 1 text, 2 colour, 3 and 8 palette, 4 and 7 product, 5 padding, 6 product header
 */

public class list_utils {

    public interface listview_loaded {
        void listviewLoadingComplete();
    }

    /**
     * getView reads these fields directly; a size applies only after instantiateWithAllVars.
     */
    public static class viewParameters {
        private boolean mSized = false;
        private int mWidth;
        private int mHeight;
        private boolean mBgIsResource;
        private int mBg;

        public viewParameters instantiateWithBg(boolean bgIsResource, int bg) {
            mBgIsResource = bgIsResource;
            mBg = bg;
            return this;
        }

        public viewParameters instantiateWithAllVars(int width, int height, boolean bgIsResource, int bg) {
            mSized = true;
            mWidth = width;
            mHeight = height;
            return instantiateWithBg(bgIsResource, bg);
        }
    }

    public static View getView(Context context, int type, viewParameters params) {
        View view;
        switch (type) {
            case 0:
                view = inflate(context, R.layout.inflate_colour_header_cell);
                break;
            case 1:
                view = inflate(context, R.layout.inflate_colours_text_cell);
                break;
            case 2:
                view = inflate(context, R.layout.inflate_colour_block);
                break;
            case 3:
            case 8:
                view = inflate(context, R.layout.inflate_list_leftpal_cell);
                break;
            case 4:
            case 7:
                view = inflate(context, R.layout.inflate_list_product_cell);
                break;
            case 6:
                view = inflate(context, R.layout.inflate_product_header_cell);
                break;
            default:
                view = new RelativeLayout(context);
                break;
        }

        // Null params keep the layout's own size and background; params never instantiated set
        // colour 0, which is transparent.
        if (params != null) {
            if (params.mSized) {
                // AbsListView.LayoutParams is the type a ListView or GridView item carries.
                view.setLayoutParams(new AbsListView.LayoutParams(params.mWidth, params.mHeight));
            }
            if (params.mBgIsResource) {
                view.setBackgroundResource(params.mBg);
            } else {
                view.setBackgroundColor(params.mBg);
            }
        }
        return view;
    }

    private static View inflate(Context context, int layout) {
        // With a null root the layout's root layout_ attributes are dropped, so the size comes
        // from params or from the list.
        return LayoutInflater.from(context).inflate(layout, null);
    }
}
