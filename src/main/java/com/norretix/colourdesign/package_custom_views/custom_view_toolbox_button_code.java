/*
 * Toolbox button built in code, with an optional on/off toggle. init must be called first: it
 * records the off-state name, icon and tint, inflates the shared icon-and-label layout and
 * installs a click listener. addToggleState makes the button a toggle and stores the on-state
 * appearance. toggle then swaps the text, icon, tint and optionally the background between the two
 * states. A click flips the state only for toggles; when a listener is set, the flip also requires
 * allowClick to return true, and the listener then hears the new state.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_utils.view_utils;

public class custom_view_toolbox_button_code extends ConstraintLayout {

    //default variables for the buttons
    public int varId;
    public String varName;
    /**
     * Set only by addToggleState. While it is false, toggle returns at once and clicks never flip
     * the state.
     */
    private boolean varToggleable = false;
    public boolean varState = false;

    //ON and OFF variables (name, icon and tint)
    private String off_name;
    private String on_name;
    private int off_icon;
    private int on_icon;
    private Integer off_tint;
    private Integer on_tint;

    /**
     * When true, the on state uses R.drawable.drawable_tool_bg as background and the off state
     * removes the background. Only the four-argument addToggleState changes it.
     */
    private boolean change_background = true;

    //click listener for the button
    public custom_view_toolbox_button_code.onToolboxButtonClick varOnClickListener;

    public interface onToolboxButtonClick {
        /**
         * toggled_on is the state after the flip, and is always false for buttons that are not
         * toggles.
         */
        void onClick(View v, boolean toggled_on);
        /**
         * Asked before every click. Returning false ignores the click entirely, including the
         * toggle.
         */
        boolean allowClick();
    }


    public custom_view_toolbox_button_code(Context context) {
        super(context);
    }

    //ID, NAME, resource ID, Color and padding
    public void init(final int id, final String name, int resource_id, Integer tint_colour, Integer padding) {

        //setup the default variables
        this.varId = id;
        this.varName = name;

        //setup the default interface
        this.off_name = name;
        this.off_icon = resource_id;
        this.off_tint = tint_colour;

        //base for this button is a background image, icon, and text
        LayoutInflater inflate = LayoutInflater.from(getContext());
        View toInflate = inflate.inflate(R.layout.inflate_colourise_toolbox_button, null);
        addView(toInflate);

        ((ImageView)findViewById(R.id.button_image)).setImageResource(resource_id);
        ((TextView)findViewById(R.id.button_text)).setText(name);
        // SRC_IN replaces the icon's colour with the tint while keeping its alpha; a null tint
        // leaves the icon as drawn.
        if (tint_colour != null) {
            ((ImageView)findViewById(R.id.button_image)).setColorFilter(new PorterDuffColorFilter(tint_colour, PorterDuff.Mode.SRC_IN));
        }

        if (padding != null) {
            // padding is given in dp and converted here before being set on all four sides of the
            // icon.
            Integer pad_res = view_utils.DP(getContext(), padding);
            ((ImageView)findViewById(R.id.button_image)).setPadding(pad_res, pad_res, pad_res, pad_res);
        }

        //set the click listener for this button
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (varOnClickListener != null) {
                    if (varOnClickListener.allowClick()) {
                        // The state flips before the listener runs, so onClick sees the new value.
                        // For example, an off toggle clicked once calls toggle(true) and then
                        // onClick(v, true).
                        if (varToggleable) {
                            varState = !varState;
                            toggle(varState);
                        }

                        varOnClickListener.onClick(v, (varToggleable)? (varState): false);
                    }
                }
                else if (varToggleable){
                    varState = !varState;
                    toggle(varState);
                }

            }
        });
    }

    /**
     * Keeps the current change_background setting, which is true unless the four-argument overload
     * changed it.
     */
    public void addToggleState(String on_name, int on_icon, Integer on_tint) {
        this.varToggleable = true;

        this.on_name = on_name;
        this.on_icon = on_icon;
        this.on_tint = on_tint;
    }

    public void addToggleState(boolean change_background, String on_name, int on_icon, Integer on_tint) {
        this.change_background = change_background;
        this.varToggleable = true;

        this.on_name = on_name;
        this.on_icon = on_icon;
        this.on_tint = on_tint;
    }

    public void toggle(boolean state) {

        //make sure it is a toggable button
        if (!varToggleable) {
            return;
        }

        //set the new toggle state
        if (state != varState) {
            varState = state;
        }

        //if the new toggle state is on (1), get the "on" interface
        if (state) {
            // A null name leaves the current label, so a null on_name keeps showing the off name.
            if (on_name != null) {
                setText(on_name);
            }
            // A null on_tint makes setColorFilter return early, so the previous tint stays on the
            // icon.
            setColorFilter(on_tint);
            setImageResource(on_icon);

            if (change_background) {
                setBackgroundResource(R.drawable.drawable_tool_bg);
            }
        }
        else {
            if (off_name != null) {
                setText(off_name);
            }
            setColorFilter(off_tint);
            setImageResource(off_icon);

            if (change_background) {
                setBackground(null);
            }
        }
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

    public void setColorFilter(Integer colour) {
        // Null means keep whatever filter is already on the icon.
        if (colour == null) {
            return;
        }
        ((ImageView)(findViewById(R.id.button_image))).setColorFilter(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN));
    }
}
