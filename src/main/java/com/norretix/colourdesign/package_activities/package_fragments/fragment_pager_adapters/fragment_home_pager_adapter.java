/*
 * Builds onboarding pages for a ViewPager. Each page is inflated into the pager's container with a
 * title and message looked up by position in two parallel key arrays, plus localized done and
 * login labels. The owner must set pager, exitClick and toLogin before pages are created, since
 * instantiateItem reads them at that moment. Every page but the last shows a next button that
 * moves the pager on, and only the last shows login.
 */
package com.norretix.colourdesign.package_activities.package_fragments.fragment_pager_adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;

/**
 * First-run onboarding pages shown over the home screen; the last page offers "done" (exitClick) and login (toLogin).
 */
public class fragment_home_pager_adapter extends PagerAdapter {

    /**
     * The next button on page p calls setCurrentItem(p + 1) here, so index 1 moves to index 2.
     */
    public ViewPager pager;
    public View.OnClickListener exitClick;
    public View.OnClickListener toLogin;

    /**
     * Entry i pairs with entry i of mMessages. Both arrays must keep the same length, since
     * getCount uses only this one.
     */
    private final global_language_keys[] mTitles = {
            global_language_keys.string_help_section_home_title,
            global_language_keys.string_help_section_colours_title,
            global_language_keys.string_help_section_product_title,
            global_language_keys.string_help_section_my_projects_title
    };

    private final global_language_keys[] mMessages = {
            global_language_keys.string_help_section_home_msg,
            global_language_keys.string_help_section_colours_msg,
            global_language_keys.string_help_section_product_msg,
            global_language_keys.string_help_section_my_projects_msg
    };

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        View page = LayoutInflater.from(collection.getContext()).inflate(R.layout.inflate_home_pager_page, collection, false);
        collection.addView(page);

        ((TextView) page.findViewById(R.id.text_title)).setText(DataStore.get().getLanguageStore().getString(mTitles[position]));
        ((TextView) page.findViewById(R.id.text_body)).setText(DataStore.get().getLanguageStore().getString(mMessages[position]));
        ((Button) page.findViewById(R.id.home_pager_exit)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_done));
        ((Button) page.findViewById(R.id.home_pager_login)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_account_registerlogin));

        page.findViewById(R.id.home_pager_exit).setOnClickListener(exitClick);
        page.findViewById(R.id.home_pager_login).setOnClickListener(toLogin);

        // With four titles the last page is index 3: it hides next and keeps login, while indexes
        // 0 to 2 hide login instead.
        if (position == getCount() - 1) {
            page.findViewById(R.id.home_pager_next).setVisibility(View.GONE);
        } else {
            page.findViewById(R.id.home_pager_login).setVisibility(View.GONE);
            page.findViewById(R.id.home_pager_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(position + 1);
                }
            });
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The page view itself is the key returned by instantiateItem, which is why
        // isViewFromObject compares by identity.
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
