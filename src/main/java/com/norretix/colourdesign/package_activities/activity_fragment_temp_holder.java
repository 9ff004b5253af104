/*
 * Shows a fragment_standalone_view_palettes inside extra_frame_layout, with a back button that
 * closes the activity. Phones are locked to their current orientation before the layout is set.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_standalone_view_palettes;
import com.norretix.colourdesign.package_utils.view_utils;

/**
 * Activity that hosts the standalone palettes fragment.
 */

public class activity_fragment_temp_holder extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        view_utils.orientationSetup(this);

        if (!getResources().getBoolean(R.bool.isTablet))
        {
            view_utils.lockCurrentOrientation(this);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layout_fragment_temp_holder);

        // Added only on first creation, because after a recreation the FragmentManager restores
        // the fragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null)
        {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.extra_frame_layout, new fragment_standalone_view_palettes());
            fragmentTransaction.commit();
        }

        // Calls finish() directly instead of going through onBackPressed.
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
