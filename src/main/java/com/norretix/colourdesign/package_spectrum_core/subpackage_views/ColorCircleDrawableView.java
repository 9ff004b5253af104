/*
 * Text view that draws a coloured circle behind centred text. Each refresh builds a new oval
 * ShapeDrawable painted in the given colour, sets it as the background and shows the code. The
 * SpectrumColor overload takes both values from the colour object. The oval fills the view's
 * bounds, so it is round only when the view is square.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_views;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;

/**
 * A filled circle in a colour, with the colour code as its text.
 */
public class ColorCircleDrawableView extends TextView {

    public ColorCircleDrawableView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public ColorCircleDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void refresh(int colour, String code) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(colour);
        setBackground(circle);
        setText(code);
    }

    public void refresh(SpectrumColor colour) {
        refresh(colour.getColor(), colour.getCode());
    }
}
