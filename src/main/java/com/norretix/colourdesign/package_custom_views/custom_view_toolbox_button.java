/*
 * Toolbox button declared in XML. It inflates a shared icon-and-label layout and fills it from the
 * styled attributes of R.styleable.custom_view_toolbox_button. The constructor obtains those
 * attributes, and init reads them by index and then recycles them. The public setters change the
 * icon, label, text colour and icon tint afterwards, looking the child views up again on each
 * call.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;

public class custom_view_toolbox_button extends ConstraintLayout {

    /**
     * Valid only from the constructor to the end of init, which recycles it; init can therefore
     * run only once.
     */
    private TypedArray mValues;

    public custom_view_toolbox_button(Context context, AttributeSet attrs) {
        super(context, attrs);

        mValues = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.custom_view_toolbox_button,
                0, 0);

        init();
    }

    public void init() {

        LayoutInflater inflate = LayoutInflater.from(getContext());
        // Inflated with a null parent, so the layout's root size attributes are ignored and the
        // view is added with the ConstraintLayout's default parameters.
        View toInflate = inflate.inflate(R.layout.inflate_colourise_toolbox_button, null);
        addView(toInflate);

        ((ImageView)findViewById(R.id.button_image)).setImageResource(mValues.getResourceId(1, R.drawable.images_colourise_brush_icon));
        ((TextView)findViewById(R.id.button_text)).setText(mValues.getString(2));
        // Any failure while resolving the tint is swallowed, and the icon is left untinted.
        try {
            ((ImageView) findViewById(R.id.button_image)).setColorFilter(new PorterDuffColorFilter(getResources().getColor(mValues.getResourceId(0, Color.WHITE)), PorterDuff.Mode.SRC_ATOP));
        }
        catch (Exception e) {

        }

        try {
            // Attribute index 3 is a dimension in pixels, applied to all four sides of the icon;
            // it is 0 when absent.
            int padding = (int) mValues.getDimension(3, 0);
            ((ImageView) findViewById(R.id.button_image)).setPadding(padding, padding, padding, padding);
        }
        catch (Exception e) {

        }



        mValues.recycle();
    }

    public void setImageResource(int resource) {
        ((ImageView)(findViewById(R.id.button_image))).setImageResource(resource);
    }

    public void setText(String textString) {
        ((TextView)(findViewById(R.id.button_text))).setText(textString);
    }

    public void setTextColor(int colour) {
        ((TextView)(findViewById(R.id.button_text))).setTextColor(colour);
    }

    /**
     * SRC_ATOP paints the colour over the icon's opaque pixels and keeps its transparency.
     */
    public void setColorFilter(int colour) {
        ((ImageView)(findViewById(R.id.button_image))).setColorFilter(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP));
    }
}
