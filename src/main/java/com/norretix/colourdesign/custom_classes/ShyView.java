/*
 * Calls the matching method of an optional listener whenever setVisibility is invoked, before the
 * visibility actually changes.
 */
package com.norretix.colourdesign.custom_classes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ShyView extends ConstraintLayout {
    public visibilityListener mListener;

    public interface visibilityListener{
        void visible();
        void invisible();
        void gone();
    }

    public ShyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        // The listener fires on every call, even when the visibility is already that value; values
        // other than the three constants notify nobody.
        if (mListener!=null) {
            switch(visibility) {
                case VISIBLE: mListener.visible(); break;
                case INVISIBLE: mListener.invisible(); break;
                case GONE: mListener.gone(); break;
            }
        }
        super.setVisibility(visibility);
    }
}
