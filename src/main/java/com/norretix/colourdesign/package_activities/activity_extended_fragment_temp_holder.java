/*
 * Hosts a stack of fragments held by a fragment_master and lets the shown fragment set up the top
 * bar: back button, header, bar colour, where the fragment sits and an extra button. onCreate
 * reuses the static master or builds one from DataStore's starter fragment and bundle. It then
 * places the current fragment in fragment_holder and applies that fragment's options through this
 * activity's activity_fragment_options methods. The activity and master sit in static fields so
 * they can outlive a recreation. isrotating, set on state save and cleared on resume, decides
 * whether onDestroy tears them down and clears the starter values.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_master;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.view_utils;

/**
 * Hosts a fragment stack and applies the fragment options requested by the current fragment.
 */

public class activity_extended_fragment_temp_holder extends Activity implements activity_fragment_options
{
    /**
     * Static so a recreated instance and other code can reach the current host and its fragment
     * stack. onDestroy nulls both only when no state save is pending.
     */
    public static Activity mAct;
    public static fragment_master mMainFragment;

    private int mBarColor = 0;
    private RelativeLayout loaderLayout;
    private ImageButton mAdditionalButton;

    /**
     * True between onSaveInstanceState and the next onResume. onDestroy reads it to keep the
     * static state across a recreation.
     */
    boolean isrotating = false;

    @Override
    protected void onCreate(Bundle b)
    {
        // Runs before super.onCreate. On phones the orientation is also locked to its current
        // value, while tablets skip the lock.
        view_utils.orientationSetup(this);

        if (!getResources().getBoolean(R.bool.isTablet))
        {
            view_utils.lockCurrentOrientation(this);
        }

        super.onCreate(b);
        setContentView(R.layout.layout_activity_smaller_main);

        loaderLayout = (RelativeLayout) findViewById(R.id.main_screen_loading_layout);

        // Being clickable, with a touch listener that returns true, makes the loader overlay
        // consume every touch, so views beneath it cannot be used while it is visible.
        loaderLayout.setClickable(true);

        loaderLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        view_utils.directionalSetup(findViewById(R.id.main_screen_parent_drawer_layout));
        // Raised for as long as this holder is live. onDestroy lowers it only in its teardown
        // branch.
        DataStore.get().isExtended = true;

        mAct = this;

        findViewById(R.id.main_screen_back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
        {
            ((ImageView) findViewById(R.id.main_screen_back_button)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
        } else
        {
            ((ImageView) findViewById(R.id.main_screen_back_button)).setImageResource(R.drawable.images_back_button_stroked_1);
        }

        mAdditionalButton = (ImageButton) findViewById(R.id.main_screen_additional_button);

        try
        {
            // The fragment is attached only in portrait or on tablets. A phone in landscape gets
            // the layout with an empty holder and no options applied.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || getResources().getBoolean(R.bool.isTablet))
            {
                // A master that survived a recreation is reused with its stack intact. A new one
                // is made only from DataStore's starter fragment and bundle.
                if (mMainFragment == null)
                {
                    mMainFragment = new fragment_master(DataStore.get().mStarterFragment, this, "null", DataStore.get().mStarterBundle);
                }

                // Set on every creation, a reused master included, so the master works with this
                // instance's FragmentManager.
                mMainFragment.setFragmentManager(getFragmentManager());
                FragmentTransaction fragment = getFragmentManager().beginTransaction();
                fragment.replace(R.id.fragment_holder, mMainFragment.getCurrentFragment());
                fragment.commit();

                // Each option is read from the current fragment and applied in one pass, so the
                // bar matches the fragment shown at start.
                showGroupToggle(mMainFragment.getCurrentFragment().showGroupToggle());
                showBack(mMainFragment.getCurrentFragment().showBackButton());
                setHeader(mMainFragment.getCurrentFragment().getHeader());
                setBarColor(mMainFragment.getCurrentFragment().getBarColour());
                shiftBarUpward(mMainFragment.getCurrentFragment().shiftBarUpward());
                shiftSegmentUpward(mMainFragment.getCurrentFragment().shiftSegmentUpward());
                hideTopBar(mMainFragment.getCurrentFragment().hideTopBar());
                addAdditionalButton(mMainFragment.getCurrentFragment().getAdditionalButton());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Back does nothing while the master's noGoingBack flag is set. Otherwise it goes back within
     * fragment_holder, or finishes the activity when there is nothing to go back to or no master
     * exists.
     */
    @Override
    public void onBackPressed()
    {
        if (mMainFragment == null)
        {
            finish();
        } else
        {
            if (!mMainFragment.noGoingBack)
            {
                if (mMainFragment.isBackAvailable())
                {
                    mMainFragment.goBack(R.id.fragment_holder);
                } else
                {
                    finish();
                }
            }
        }
    }

    public void showGroupToggle(boolean value)
    {
    }

    public void showBack(boolean value)
    {
        if (value)
        {
            findViewById(R.id.main_screen_back_button).setVisibility(View.VISIBLE);
        } else
        {
            findViewById(R.id.main_screen_back_button).setVisibility(View.GONE);
        }
    }

    public void hideTopBar(boolean value)
    {
        if (value)
        {
            findViewById(R.id.topbar).setVisibility(View.INVISIBLE);
        } else
        {
            findViewById(R.id.topbar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null header leaves the text untouched, and the literal "null" clears it. An empty string
     * shows the result of DataStore's no-argument gSetLastHeader(), and any other text is passed
     * to the one-argument form before it is shown. Example: setHeader("Palettes") then
     * setHeader("") first stores "Palettes", then displays the stored header.
     */
    public void setHeader(String header)
    {
        if (header != null)
        {
            if (header.equals("") || header.equals("null"))
            {
                if (header.equals("null"))
                {
                    TextView text = (TextView) findViewById(R.id.main_screen_header);
                    text.setText("");
                } else
                {
                    TextView text = (TextView) findViewById(R.id.main_screen_header);
                    text.setText(DataStore.get().gSetLastHeader());
                }
            } else
            {
                DataStore.get().gSetLastHeader(header);
                TextView text = (TextView) findViewById(R.id.main_screen_header);
                text.setText(header);
            }
        }
    }

    /**
     * The colour is stored at once but drawn on the UI thread. -1 is drawn as black, and because
     * -1 is also the int value of opaque white, a white request shows black too.
     */
    public void setBarColor(final int col)
    {
        mBarColor = col;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (col != -1)
                {
                    findViewById(R.id.topbar).setBackgroundColor(col);
                } else
                {
                    findViewById(R.id.topbar).setBackgroundColor(Color.rgb(0, 0, 0));
                }
            }
        });
    }

    /**
     * True anchors fragment_holder to the parent's top; false places it below seg_layout again.
     * Each branch first removes the other branch's rule, so the two rules never apply together.
     */
    public void shiftBarUpward(boolean gap)
    {
        if (gap)
        {
            // align the fragment holder to the top of the parent instead of below the segment layout
            ((RelativeLayout.LayoutParams) ((FrameLayout) findViewById(R.id.fragment_holder)).getLayoutParams()).removeRule(RelativeLayout.BELOW);
            ((RelativeLayout.LayoutParams) ((FrameLayout) findViewById(R.id.fragment_holder)).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else
        {
            ((RelativeLayout.LayoutParams) ((FrameLayout) findViewById(R.id.fragment_holder)).getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            ((RelativeLayout.LayoutParams) ((FrameLayout) findViewById(R.id.fragment_holder)).getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.seg_layout);
        }
    }

    public void shiftSegmentUpward(boolean gap)
    {
    }

    public void customiseSegment(dual_container<Boolean, dual_container<String, String>> options)
    {
    }

    public void showLoader(boolean show)
    {
        if (show)
        {
            loaderLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the overlay's space in the layout while it is
            // hidden.
            loaderLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void addAdditionalButton(Integer resImage)
    {
        // Null hides the button with GONE. Otherwise the image is tinted solid white through
        // SRC_IN and padded 16 dp on tablets or 8 dp on phones, converted to pixels for the screen
        // density.
        if (resImage != null)
        {
            mAdditionalButton.setImageResource(resImage);
            mAdditionalButton.setColorFilter(new PorterDuffColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN));
            mAdditionalButton.setVisibility(View.VISIBLE);

            if (getResources().getBoolean(R.bool.isTablet))
            {
                int size = view_utils.dpToPx(this, 16);
                mAdditionalButton.setPadding(size, size, size, size);
            } else
            {
                int size = view_utils.dpToPx(this, 8);
                mAdditionalButton.setPadding(size, size, size, size);
            }
        } else
        {
            mAdditionalButton.setVisibility(View.GONE);
        }
    }

    /**
     * The argument goes straight to setVisibility, so it takes View.VISIBLE, INVISIBLE or GONE
     * whatever its name says.
     */
    public void setAdditionalButtonVisibility(int gone)
    {
        mAdditionalButton.setVisibility(gone);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        isrotating = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isrotating = false;
    }

    /**
     * A destroy with no resume since the last state save keeps the static master for the next
     * instance. Otherwise the master is detached from its current fragment and options callback,
     * the statics are nulled, and DataStore's starter fragment, bundle and isExtended flag are
     * cleared. The next launch then builds a fresh master.
     */
    @Override
    protected void onDestroy()
    {
        if (!isrotating)
        {
            if (mMainFragment != null)
            {
                DataStore.get().isExtended = false;

                mMainFragment.setCurrentFragment(null);
                mMainFragment.mOptionsCallback = null;

                mMainFragment = null;
                mAct = null;

                DataStore.get().mStarterFragment = null;
                DataStore.get().mStarterBundle = null;
            }
        }
        super.onDestroy();
    }
}
