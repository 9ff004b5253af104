/*
 * Base fragment for step screens, each of which must accept a step_callback for position selection
 * and going back.
 */
package com.norretix.colourdesign.package_objects;

import android.app.Fragment;

public abstract class step_fragment extends Fragment {
    public interface step_callback {
        public void position_selected(int position);
        public void goBack();
    }

    public abstract void attachCallback(step_callback callback);
}
