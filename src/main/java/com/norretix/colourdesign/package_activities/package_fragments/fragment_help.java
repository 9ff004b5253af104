/*
 * Shows a swipeable help screen of twelve pages in a ViewPager, each inflated from its own layout
 * and filled with a localized title and body, with a closing page that shows a version label
 * instead. The three arrays run in parallel, so entry i of the layouts, titles and messages all
 * describe the same page. For right-to-left languages each pager position p is mirrored to array
 * index (length - 1) - p, both when picking the start page and inside the adapter, so the first
 * section sits at the far right. A circle indicator is sized to the page count and receives the
 * pager's page-change events. softReset rebuilds the arrays and the adapter so every page is
 * inflated again with the current language strings and direction.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_switcher_circles;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.extended_fragment;

public class fragment_help extends extended_fragment
{
    //objects & vars
    private View selfview;
    /**
     * Returned by showBackButton, so the host bar shows a back button only when this is set to
     * true before the fragment is shown.
     */
    public boolean showBack = false;
    /**
     * Index of the section to open on, counted in reading order; in right-to-left mode it is
     * mirrored before being passed to the pager.
     */
    public int mFirstSet = 0;
    private fragment_master Manager;

    /**
     * Twelve page layouts in reading order; their count also sets the adapter's page count and the
     * number of indicator circles.
     */
    private int[] mViews = new int[] { //resources for help section inflater
        R.layout.help_inflate_page_0,
        R.layout.help_inflate_page_1,
        R.layout.help_inflate_page_2,
        R.layout.help_inflate_page_3,
        R.layout.help_inflate_page_4,
        R.layout.help_inflate_page_5,
        R.layout.help_inflate_page_6,
        R.layout.help_inflate_page_7,
        R.layout.help_inflate_page_8,
        R.layout.help_inflate_page_9,
        R.layout.help_inflate_page_10,
        R.layout.help_inflate_page_about
    };
    /**
     * Title keys matched by index to mViews; index 9 and 10 share one title, and the last entry is
     * null because the closing page gets no title text.
     */
    private global_language_keys mTitles[] = new global_language_keys[]{ //titles for sections
        global_language_keys.string_help_section_home_title               ,
        global_language_keys.string_help_section_colours_title            ,
        global_language_keys.string_help_section_find_a_new_colour_title  ,
        global_language_keys.string_help_section_product_title            ,
        global_language_keys.string_help_section_find_the_perfect_product_title,
        global_language_keys.string_help_section_favs_title               ,
        global_language_keys.string_help_section_my_projects_title        ,
        global_language_keys.string_help_section_my_shoppinglist_title    ,
        global_language_keys.string_help_section_find_a_dealer_title      ,
        global_language_keys.string_help_section_the_perfect_photo_to_colourise_title,
        global_language_keys.string_help_section_the_perfect_photo_to_colourise_title,
        null
    };
    /**
     * Body keys matched by index to mViews; the two photo pages use different messages, and the
     * last entry is null for the closing page.
     */
    private  global_language_keys mMessages[] = new global_language_keys[]{
        global_language_keys.string_help_section_home_msg               ,
        global_language_keys.string_help_section_colours_msg            ,
        global_language_keys.string_help_section_find_a_new_colour_msg  ,
        global_language_keys.string_help_section_product_msg            ,
        global_language_keys.string_help_section_find_the_perfect_product_msg,
        global_language_keys.string_help_section_favs_msg               ,
        global_language_keys.string_help_section_my_projects_msg        ,
        global_language_keys.string_help_section_my_shoppinglist_msg    ,
        global_language_keys.string_help_section_find_a_dealer_msg      ,
        global_language_keys.string_help_section_the_perfect_photo_to_colourise_msg,
        global_language_keys.string_help_section_the_perfect_photo_to_colourise_msg_page2,
        null
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //setup
        if(this.selfview == null)
        {
            // The layout is inflated only once, so a later onCreateView after the view is torn
            // down keeps the earlier selfview.
            this.selfview = setupFragment(R.layout.fragment_layout_help, inflater);
        }

        return this.getView();
    }

    /**
     * Runs after onCreateView, so selfview is set and the pager and indicator can be looked up
     * from it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        //get pager
        ViewPager mPager = (ViewPager)this.selfview.findViewById(R.id.viewpager);

        //Init pager
        mPager.setAdapter(new adapter(this.getActivity()));

        //Init indicator
        ((custom_view_switcher_circles)this.selfview.findViewById(R.id.pager_indicator)).init(this.mViews.length);
        ((custom_view_switcher_circles)this.selfview.findViewById(R.id.pager_indicator)).setLayoutDirection(LinearLayout.HORIZONTAL);
        // Hands the indicator's own listener to the pager so the highlighted circle follows
        // swipes.
        mPager.setOnPageChangeListener(((custom_view_switcher_circles)this.selfview.findViewById(R.id.pager_indicator)).mPageChangeListener);

        //show first page
        mPager.setCurrentItem(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? ((this.mViews.length - 1) - this.mFirstSet) : this.mFirstSet);
    }

    /**
     * Rebuilds the same three arrays and then redoes the pager setup from onViewCreated, so text
     * and page direction follow a language change.
     */
    @Override
    public void softReset()
    {
        //reset
        this.mViews = new int[] { //resources for help section inflater
                R.layout.help_inflate_page_0,
                R.layout.help_inflate_page_1,
                R.layout.help_inflate_page_2,
                R.layout.help_inflate_page_3,
                R.layout.help_inflate_page_4,
                R.layout.help_inflate_page_5,
                R.layout.help_inflate_page_6,
                R.layout.help_inflate_page_7,
                R.layout.help_inflate_page_8,
                R.layout.help_inflate_page_9,
                R.layout.help_inflate_page_10,
                R.layout.help_inflate_page_about
        };
        this.mTitles = new global_language_keys[]{ //titles for sections
                global_language_keys.string_help_section_home_title               ,
                global_language_keys.string_help_section_colours_title            ,
                global_language_keys.string_help_section_find_a_new_colour_title  ,
                global_language_keys.string_help_section_product_title            ,
                global_language_keys.string_help_section_find_the_perfect_product_title,
                global_language_keys.string_help_section_favs_title               ,
                global_language_keys.string_help_section_my_projects_title        ,
                global_language_keys.string_help_section_my_shoppinglist_title    ,
                global_language_keys.string_help_section_find_a_dealer_title      ,
                global_language_keys.string_help_section_the_perfect_photo_to_colourise_title,
                global_language_keys.string_help_section_the_perfect_photo_to_colourise_title,
                null
        } ;
        this.mMessages = new global_language_keys[]{
                global_language_keys.string_help_section_home_msg               ,
                global_language_keys.string_help_section_colours_msg            ,
                global_language_keys.string_help_section_find_a_new_colour_msg  ,
                global_language_keys.string_help_section_product_msg            ,
                global_language_keys.string_help_section_find_the_perfect_product_msg,
                global_language_keys.string_help_section_favs_msg               ,
                global_language_keys.string_help_section_my_projects_msg        ,
                global_language_keys.string_help_section_my_shoppinglist_msg    ,
                global_language_keys.string_help_section_find_a_dealer_msg      ,
                global_language_keys.string_help_section_the_perfect_photo_to_colourise_msg,
                global_language_keys.string_help_section_the_perfect_photo_to_colourise_msg_page2,
                null
        };

        //get pager
        ViewPager mPager = (ViewPager)this.selfview.findViewById(R.id.viewpager);

        //refresh pager
        mPager.setAdapter(null);
        // Clearing the adapter first detaches the previous one, so the new adapter inflates each
        // page again and reads the strings and direction now current in DataStore.
        mPager.setAdapter(new adapter(this.getActivity()));

        //Init indicator
        ((custom_view_switcher_circles)this.selfview.findViewById(R.id.pager_indicator)).init(this.mViews.length);
        ((custom_view_switcher_circles)this.selfview.findViewById(R.id.pager_indicator)).setLayoutDirection(LinearLayout.HORIZONTAL);
        mPager.setOnPageChangeListener(((custom_view_switcher_circles)this.selfview.findViewById(R.id.pager_indicator)).mPageChangeListener);

        //show first page
        mPager.setCurrentItem(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? ((this.mViews.length - 1) - this.mFirstSet) : this.mFirstSet);
    }

    /**
     * Moves the pager back to the start page each time the fragment is resumed, using the same
     * right-to-left mirroring as onViewCreated.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Any exception here, for example if selfview is not yet set, is ignored so resuming still
        // completes.
        try
        {
            //reset location
            ((ViewPager) this.selfview.findViewById(R.id.viewpager)).setCurrentItem(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? ((this.mViews.length - 1) - this.mFirstSet) : this.mFirstSet);
        }
        catch (Exception Ex)
        {
            //ignored
        }
    }

    @Override
    public void attachMaster(fragment_master fragment_master)
    {
        this.Manager = fragment_master;
    }

    @Override
    public String getHeader()
    {
        // The header text comes from the language store, so it changes with the current language.
        return DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_helpText);
    }

    @Override
    public int getBarColour()
    {
        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public boolean showBackButton()
    {
        return this.showBack;
    }

    /**
     * Fixed layout hints for the host screen: the bar is always shifted upward and the group
     * toggle is never shown.
     */
    @Override
    public boolean shiftBarUpward()
    {
        return true;
    }

    @Override
    public boolean showGroupToggle()
    {
        return false;
    }

    /**
     * Builds each page on demand from the outer fragment's arrays, so swapping those arrays and
     * setting a new adapter is enough to change the content.
     */
    private class adapter extends PagerAdapter
    {
        /**
         * Stored but not read; instantiateItem inflates with getActivity() instead.
         */
        Context context;

        public adapter(Context context)
        {
            this.context = context;
        }

        /**
         * Maps the pager position to an array index, mirrored in right-to-left mode: with 12
         * pages, RTL position 0 gives index 11, the closing page, and position 9 gives index 2.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            //get inflater & view
            ViewGroup Inflated = (ViewGroup)LayoutInflater.from(getActivity()).inflate(mViews[DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? (mViews.length - 1) - position : position], null);
            // The page must be added to the container here, because the pager only shows views the
            // adapter attaches itself.
            collection.addView(Inflated);

            //get & apply text
            if(position != (DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? 0 : mViews.length - 1))
            {
                ((TextView) Inflated.findViewById(R.id.text_title)).setText(DataStore.get().getLanguageStore().getString(mTitles[DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? (mTitles.length -  1) - position : position]));
                ((TextView) Inflated.findViewById(R.id.text_body)).setText(DataStore.get().getLanguageStore().getString(mMessages[DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? (mMessages.length - 1) - position : position]));
            }
            else
            {
                //about section, shows the version
                try
                {
                    ((TextView) Inflated.findViewById(R.id.version_text)).setText("1.1.10");
                }
                catch (Exception e)
                {
                    // A missing version field is only logged, so the closing page still appears
                    // without the label.
                    e.printStackTrace();
                }
            }

            //return view
            return Inflated;
        }
        /**
         * Removes the view added by instantiateItem; the object passed in is that same view, since
         * instantiateItem returns it as the page key.
         */
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Page count follows mViews, so the indicator init and this count stay equal as long
            // as both read the same array.
            return mViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the inflated view itself
            // as the key object.
            return view == (object);
        }

    }
}
