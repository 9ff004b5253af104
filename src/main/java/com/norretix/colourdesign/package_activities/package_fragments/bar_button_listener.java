/*
 * Callback interface giving the pressed bar-button view for short and long presses.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.view.View;

public interface bar_button_listener
{
    void barButtonShortPressed(View barButtonSender);

    boolean barButtonLongPressed(View barButtonSender);
}
