/*
 * Lets the user pick one of a country's languages, saves that choice, makes the country and
 * language current, and closes with RESULT_OK. onCreate reads the country id extra and keeps only
 * the visible languages in mSortedList. Both the list adapter and the header animation read from
 * that list. A row click records the choice and the Continue button acts on it. When exactly one
 * visible language exists, the same saving steps run at once in onCreate and the screen closes
 * without user input. Meanwhile a chain of Handler runnables keeps fading the header and swapping
 * it to each language's prompt until onDestroy removes them.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_cache.package_store_form.store_form;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.container_objs.obj_lang;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.LinkedList;

/**
 * FILE & CLASS INFORMATION
 *
 * activity_get_language
 *
 * Layout   : layout_activity_choose_language.xml
 *
 * This activity allows the user to choose an appropriate language if an area
 * has multiple options. With a single visible language it is chosen automatically.
 *
 */
public class activity_get_language extends Activity {
    /** Used to setup a list of possible language choices for the selected geographic region **/
    private LinkedList<obj_lang> mSortedList = new LinkedList<obj_lang>();

    private ListView mListView;

    private Button mContinueButton;

    private String mCountryID;

    /**
     * Static, so every instance of this activity shares it. -1 means no language has been chosen
     * yet, and Continue checks for that value before acting.
     */
    private static int mSelectedPos = -1;

    private TextView mSelectLanguageHeader;

    /**
     * Index in mSortedList of the language whose prompt the header shows. textChange advances it
     * before use, so the first swap shows index 1.
     */
    private int mTransPos = 0;

    private Animation mFadeIn, mFadeOut;

    private Handler handler;

    /**
     * These three runnables call one another in a loop driven by the handler above;
     * initiateAnimations builds them.
     */
    private Runnable fadein, fadeout, textChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_choose_language);
        view_utils.orientationSetup(this);

        // Drop any selection left over from a previous screen
        mSelectedPos = -1;

        mSelectLanguageHeader = (TextView) findViewById(R.id.select_language_header_text);
        mContinueButton = (Button) findViewById(R.id.select_language_continue_button);
        // Both fades last 400 ms, which matches the delay initiateAnimations waits before it hides
        // the header and swaps its text.
        mFadeIn = new AlphaAnimation(0.0f, 1.0f);
        mFadeOut = new AlphaAnimation(1.0f, 0.0f);
        mFadeIn.setDuration(400);
        mFadeOut.setDuration(400);
        handler = new Handler();

        // Runs before mSortedList is filled, which works because the first text swap is only
        // posted 3000 ms later.
        initiateAnimations();

        // Supplied as the "country_id" extra by activity_get_region.getLanguage.
        mCountryID = getIntent().getExtras().getString("country_id");

        /** Collect the visible languages of the selected country **/
        obj_country current_country = DataStore.get().getManifestStore().getCountryById(mCountryID);
        // Keeps manifest order and drops languages not marked visible, so the count here decides
        // between the automatic path and the list. For example, three available languages with one
        // hidden leave two, and the user must choose.
        for(int i = 0; i < current_country.getAvailableLanguages().size(); i++){
            obj_lang lang = (obj_lang) current_country.getAvailableLanguages().get(i);
            if(lang.isVisible()){
                mSortedList.add(lang);
            }
        }

        mListView = (ListView) findViewById(R.id.select_language_list_view);
        // The adapter holds no items of its own; it sizes and fills its rows from mSortedList.
        mListView.setAdapter(new LanguageListAdapter(this, R.layout.inflate_choose_region_cell));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("[ GET LANGUAGE ]", "" + i);
                mSelectedPos = i;
                // The Continue label switches to the tapped language's own wording as soon as a
                // row is chosen.
                mContinueButton.setText(mSortedList.get(i).getChooseLanguageContinueString());
                view.setSelected(true);
            }
        });

        findViewById(R.id.select_language_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a row has been tapped.
                if(mSelectedPos != -1) {
                    // Write to user settings store
                    try {
                        // A failure to save is only printed. The current country and language are
                        // still set below, and the screen still closes.
                        store_form.storeConfig(mCountryID, mSortedList.get(mSelectedPos).getLanguageId(), current_country.getCurrentRev());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The top-level manifest is looked up by the same country id, then this
                    // country and the chosen language become current. The RESULT_OK set next also
                    // makes activity_get_region finish.
                    DataStore.get().getManifestStore().setCurrentTopManifest(DataStore.get().getManifestStore().getTopLevelCountryById(current_country.getCountryId()));
                    DataStore.get().getManifestStore().setCurrentManifest(current_country);
                    DataStore.get().getManifestStore().setCurrentLanguage(mSortedList.get(mSelectedPos));
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        // With exactly one visible language, the Continue steps run with index 0 and the screen
        // closes before the user sees a choice. With none, the list stays empty and Continue never
        // acts.
        if(mSortedList.size() == 1){
            try {
                store_form.storeConfig(mCountryID, mSortedList.get(0).getLanguageId(), current_country.getCurrentRev());
            } catch (Exception e) {
                e.printStackTrace();
            }

            DataStore.get().getManifestStore().setCurrentTopManifest(DataStore.get().getManifestStore().getTopLevelCountryById(current_country.getCountryId()));
            DataStore.get().getManifestStore().setCurrentManifest(current_country);
            DataStore.get().getManifestStore().setCurrentLanguage(mSortedList.get(0));
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Builds the loop: wait 3000 ms, fade the header out over 400 ms, hide it, swap its text, fade
     * it in, then wait 3000 ms again. The runnables refer to each other through fields, so all
     * three exist before the first post at the end.
     */
    private void initiateAnimations(){
        fadeout = new Runnable() {
            public void run() {
                mSelectLanguageHeader.startAnimation(mFadeOut);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Alpha is set to 0 after the fade so the header stays hidden while its
                        // text changes.
                        mSelectLanguageHeader.setAlpha(0.0f);
                        textChange.run();
                    }
                }, 400);
            }
        };

        fadein = new Runnable() {
            public void run() {
                mSelectLanguageHeader.setAlpha(1.0f);
                mSelectLanguageHeader.startAnimation(mFadeIn);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        fadeout.run();
                    }
                }, 3000);
            }
        };

        textChange = new Runnable() {
            public void run() {
                mTransPos++;
                // Wraps to the start. With three languages the header shows indexes 1, 2, 0, 1 and
                // so on; with one language it stays at 0.
                if(mTransPos >= mSortedList.size()){
                    mTransPos = 0;
                }
                // With no visible languages the text is left alone, but the loop keeps running.
                if(!mSortedList.isEmpty()){
                    mSelectLanguageHeader.setText(mSortedList.get(mTransPos).getChooseLanguageString());
                }
                fadein.run();
            }
        };

        handler.postDelayed(fadeout, 3000);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        try {
            // Picks the exit slide by the current language's direction. A NullPointerException
            // raised in this lookup is printed and the default transition is kept.
            if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            } else {
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        // Removing every pending callback stops the fade loop from touching the views of a
        // destroyed screen.
        mSortedList.clear();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Extends ArrayAdapter<String> only for its plumbing; getCount and getView both read
     * mSortedList instead of the adapter's own items.
     */
    private class LanguageListAdapter extends ArrayAdapter<String>{
        public LanguageListAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            if(convertView == null){
                // The cell layout's root is a TextView, which the cast below relies on. New cells
                // get a full-width row 64 dp high, converted to pixels.
                convertView = getLayoutInflater().inflate(R.layout.inflate_choose_region_cell, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getApplicationContext(), 64)));
            }
            // Set on every call, so recycled cells get it too.
            convertView.setBackgroundResource(R.drawable.drawable_white_grey_outline_layers);

            ((TextView) convertView).setText(mSortedList.get(position).getLanguageName());

            return convertView;
        }

        @Override
        public int getCount(){
            return mSortedList.size();
        }
    }
}
