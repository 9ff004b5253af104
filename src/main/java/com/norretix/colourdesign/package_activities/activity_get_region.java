/*
 * Shows the list of regions and, once the user picks one and presses Continue, opens
 * activity_get_language for that country and waits for its result. The header and Continue button
 * texts cycle through the top-level manifest strings, starting from the first entry. They use the
 * same Handler-driven fade loop as the language screen. A RESULT_OK from the language screen is
 * passed on and this screen finishes; any other result leaves it open for another choice. Back
 * must be pressed twice before the task is sent to the background.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.package_activity_listadapters.ListAdapters;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.LinkedList;

/**
 * FILE & CLASS INFORMATION
 *
 * activity_get_region
 *
 * Layout   : layout_activity_choose_region.xml
 *
 * This activity allows the user to select a geographic region.
 *
 */
public class activity_get_region extends Activity {
    private LinkedList<obj_country> mSortedList = new LinkedList<obj_country>();

    /** Caches the selected position of the user in the region list **/
    private int mSelectedPos = -1;

    /** List representation of the geographic region list of choices **/
    private ListView mListView;

    /** Region list adapter and the request code for the language screen **/
    private ListAdapters.RegionListAdapter adapter;
    /**
     * Request code that onActivityResult matches to recognise the language screen's reply.
     */
    private final int GET_LANGUAGE = 0;

    private Button mContinueButton;

    private TextView mHeaderText;

    /**
     * Counts Back presses. Nothing resets it over time, so the second press can come at any later
     * point.
     */
    private int taps = 0;

    /**
     * Index into the top-level manifest strings. onCreate shows entry 0 first, so the first swap
     * moves to entry 1.
     */
    private int mTransPos = 0;

    private Animation mFadeIn, mFadeOut;

    private Handler handler;

    private Runnable fadein, fadeout, textChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_choose_region);
        view_utils.orientationSetup(this);

        mContinueButton = (Button) findViewById(R.id.select_region_continue_button);

        mHeaderText = (TextView) findViewById(R.id.select_region_header_text);

        mFadeIn = new AlphaAnimation(0.0f, 1.0f);
        mFadeOut = new AlphaAnimation(1.0f, 0.0f);
        mFadeIn.setDuration(400);
        mFadeOut.setDuration(400);

        // Each entry is a dual_container whose object1 is the header text and whose object2 is the
        // Continue label. Without these strings the layout's own texts stay.
        if (DataStore.get().getManifestStore().getTopLevelManifestStrings() != null) {
            mContinueButton.setText((CharSequence) ((dual_container) DataStore.get().getManifestStore().getTopLevelManifestStrings().get(0)).getObject2());
            mHeaderText.setText((CharSequence) ((dual_container) DataStore.get().getManifestStore().getTopLevelManifestStrings().get(0)).getObject1());
        }

        handler = new Handler();

        initiateAnimations();

        /** Attach the region list to the adapter **/
        adapter = new ListAdapters.RegionListAdapter(this, R.layout.inflate_choose_region_cell);
        // The adapter fills its own list. getLanguage later reads the chosen country back from
        // adapter.getList().
        adapter.attachList(this);

        mListView = (ListView) findViewById(R.id.select_region_list_view);
        mListView.setLayoutParams(mListView.getLayoutParams());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("[ GET REGION ]", "" + i);
                // Only remembers the row; leaving the screen waits for the Continue button.
                mSelectedPos = i;
                view.setSelected(true);
            }
        });

        findViewById(R.id.select_region_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mSelectedPos != -1) {
                    getLanguage();
                }
            }
        });
    }

    /**
     * Same cycle as on the language screen, but the header and Continue button fade together:
     * shown for 3000 ms, faded out over 400 ms, text swapped, faded in, then repeated.
     */
    private void initiateAnimations(){
        fadeout = new Runnable() {
            public void run() {
                mContinueButton.startAnimation(mFadeOut);
                mHeaderText.startAnimation(mFadeOut);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mContinueButton.setAlpha(0.0f);
                        mHeaderText.setAlpha(0.0f);
                        textChange.run();
                    }
                }, 400);
            }
        };

        fadein = new Runnable() {
            public void run() {
                mContinueButton.setAlpha(1.0f);
                mHeaderText.setAlpha(1.0f);
                mContinueButton.startAnimation(mFadeIn);
                mHeaderText.startAnimation(mFadeIn);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        fadeout.run();
                    }
                }, 3000);
            }
        };

        textChange = new Runnable() {
            public void run() {
                // If the strings are missing, the swap is skipped and the loop just fades back in.
                if (DataStore.get().getManifestStore().getTopLevelManifestStrings() == null) {
                    fadein.run();
                    return;
                }
                mTransPos++;
                // Wraps to 0. With three entries the texts run 0, 1, 2, 0, counting the one
                // onCreate shows first.
                if(mTransPos >= DataStore.get().getManifestStore().getTopLevelManifestStrings().size()){
                    mTransPos = 0;
                }
                mContinueButton.setText((CharSequence) ((dual_container) DataStore.get().getManifestStore().getTopLevelManifestStrings().get(mTransPos)).getObject2());
                mHeaderText.setText((CharSequence) ((dual_container) DataStore.get().getManifestStore().getTopLevelManifestStrings().get(mTransPos)).getObject1());
                fadein.run();
            }
        };

        handler.postDelayed(fadeout, 3000);
    }

    public void getLanguage(){
        Intent intent = new Intent(this, activity_get_language.class);
        // mSelectedPos indexes the adapter's list and must come from a row click; the Continue
        // handler only calls this when it is not -1.
        intent.putExtra("country_id", ((obj_country) adapter.getList().get(mSelectedPos)).getCountryId());
        startActivityForResult(intent, GET_LANGUAGE);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    @Override
    public void onBackPressed(){
        // The first press only shows a toast. The second moves the whole task to the background
        // without finishing this activity, and resets the count.
        if(taps > 0){
            taps = 0;
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, "Press Again To Close App", Toast.LENGTH_SHORT).show();
            taps++;
        }
    }

    @Override
    public void onDestroy(){
        mSortedList.clear();
        // Stops the fade loop so no runnable touches views after destruction.
        handler.removeCallbacksAndMessages(null);
        adapter = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        /** If the user selected a region and a language from this activity's views, finish. **/
        if(requestCode == GET_LANGUAGE && resultCode == Activity.RESULT_OK){
            // Passes the language screen's RESULT_OK up to whatever started this screen.
            setResult(RESULT_OK);
            finish();
        }
    }
}
