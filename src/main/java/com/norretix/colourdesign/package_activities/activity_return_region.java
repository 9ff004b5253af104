/*
 * Shows a list of regions and hands the chosen country id back to the calling activity. If the
 * intent has no extras, onCreate starts a cache_central_bundle_loader, which calls back through
 * it_done; otherwise it_done is called directly with temp cleared. On the UI thread, it_done sets
 * the header and button text from the first top-level manifest string pair and starts a looping
 * fade cycle that rotates through those pairs. It then builds one of two list adapters depending
 * on temp and wires up the list and the continue button. The button returns RESULT_OK with
 * "country_id" only when a tapped row's country differs from the current manifest's; every other
 * path returns RESULT_CANCELED.
 */
package com.norretix.colourdesign.package_activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.package_activity_listadapters.ListAdapters;
import com.norretix.colourdesign.package_cache.cache_central_bundle_loader;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.LinkedList;

public class activity_return_region extends Activity implements it_done {
    private Context mContextRef = this;
    private Button mContinueButton;
    private TextView mHeaderText;
    private ListView mListView;
    private ListAdapters.TempRegionListAdapter adapter;
    private ListAdapters.RegionListAdapter adapter2;
    private LinkedList<obj_country> mSortedList = new LinkedList<>();
    /**
     * Position of the last tapped row, or -1 when nothing has been tapped; the continue button
     * cancels while it is -1.
     */
    private int mSelectedPos = -1;

    private Handler handler;
    /**
     * Index into the top-level manifest string pairs for the text on screen; it starts at 0 to
     * match the texts set in it_done.
     */
    private int mTransPos = 0;
    private Animation mFadeIn, mFadeOut;
    private Runnable fadeout;
    private Runnable fadein;
    private Runnable textChange;

    /**
     * True when the region data comes from the loader started in onCreate. It picks
     * TempRegionListAdapter over RegionListAdapter and makes the continue button merge the temp
     * manifest store into the main one.
     */
    private boolean temp = true;

    @Override
    public void onCreate(Bundle si) {
        super.onCreate(si);
        setContentView(R.layout.layout_activity_choose_region);
        view_utils.directionalSetup(findViewById(R.id.choose_region_top_level));
        view_utils.orientationSetup(this);
        mContinueButton = (Button) findViewById(R.id.select_region_continue_button);
        mHeaderText = (TextView) findViewById(R.id.select_region_header_text);
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Right-to-left languages get the mirrored back arrow.
        if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) ((ImageButton)findViewById(R.id.back_button)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
        else ((ImageButton)findViewById(R.id.back_button)).setImageResource(R.drawable.images_back_button_stroked_1);
        // The loader overlay stays up until the end of the UI setup in it_done hides it.
        findViewById(R.id.get_region_loader_bg).setVisibility(View.VISIBLE);
        findViewById(R.id.get_region_loader).setVisibility(View.VISIBLE);

        //hit the manifest if we need to
        Log.e("[ CHANGE REGION ","][ temporary manifest loading... ][");
        // Extras mean the region data is already present, so the list is built at once from stored
        // data.
        if (getIntent().getExtras() == null) {
            // The activity is passed both as context and as the it_done callback the loader
            // reports to.
            new cache_central_bundle_loader(this, this, true).start();
        } else {
            //region data is already present, use the stored list
            temp = false;
            it_done();
        }
    }

    //spin the texts, woo
    private void initiateAnimations() {
        // Fades both views out over 400 ms, then pins their alpha at 0 so they stay hidden once
        // the animation ends, and swaps the text. One full cycle is fadeout, 400 ms, textChange,
        // fadein, 3000 ms, then fadeout again, so each text stays about 3.4 s.
        fadeout = new Runnable() {
            @Override
            public void run() {
                mContinueButton.startAnimation(mFadeOut);
                mHeaderText.startAnimation(mFadeOut);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContinueButton.setAlpha(0);
                        mHeaderText.setAlpha(0);
                        textChange.run();
                    }
                }, 400);
            }
        };
        fadein = new Runnable() {
            @Override
            public void run() {
                // Alpha has to be restored to 1 first, because fadeout left both views at 0 and
                // the fade-in would otherwise show nothing.
                mContinueButton.setAlpha(1);
                mHeaderText.setAlpha(1);
                mContinueButton.startAnimation(mFadeIn);
                mHeaderText.startAnimation(mFadeIn);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeout.run();
                    }
                }, 3000);
            }
        };
        textChange = new Runnable() {
            @Override
            public void run() {
                // Wraps around the list; with 3 pairs the index runs 1, 2, 0, 1 and so on. The
                // header takes getObject1 and the button takes getObject2.
                mTransPos++;
                if (mTransPos >= DataStore.get().getManifestStore().getTopLevelManifestStrings().size()) {
                    mTransPos = 0;
                }
                mContinueButton.setText((CharSequence) ((dual_container) DataStore.get().getManifestStore().getTopLevelManifestStrings().get(mTransPos)).getObject2());
                mHeaderText.setText((CharSequence) ((dual_container) DataStore.get().getManifestStore().getTopLevelManifestStrings().get(mTransPos)).getObject1());
                fadein.run();
            }
        };
        // The first fade-out waits 3 s, so the initial texts (index 0) get the same display time
        // as later ones.
        handler.postDelayed(fadeout, 3000);

    }

    //destroy
    @Override
    public void onDestroy() {
        //release resources, clear references to objects
        mSortedList.clear();
        try {
            // handler is still null if the activity is destroyed before it_done runs, and that
            // exception is caught here. Otherwise this removes the posted runnables so the endless
            // fade cycle stops.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }

        adapter = null;
        super.onDestroy();
    }

    //temporary manifest loaded
    @Override
    public void it_done() {
        Log.e("[ CHANGE REGION ","][ temporary manifest loaded ][");
        //set up the list using DataStore data
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //strings
                mFadeIn = new AlphaAnimation(0.0f, 1.0f);
                mFadeOut = new AlphaAnimation(1.0f, 0.0f);
                mFadeIn.setDuration(400);
                mFadeOut.setDuration(400);
                // Reading index 0 requires at least one top-level string pair.
                mContinueButton.setText((CharSequence) ((dual_container) DataStore.get().getManifestStore().getTopLevelManifestStrings().get(0)).getObject2());
                mHeaderText.setText((CharSequence) ((dual_container) DataStore.get().getManifestStore().getTopLevelManifestStrings().get(0)).getObject1());
                // The handler must exist before initiateAnimations, which posts to it.
                handler = new Handler();
                initiateAnimations();

                //set up listview
                if (temp) {
                    //set up adapter
                    adapter = new ListAdapters.TempRegionListAdapter(getApplicationContext(), R.layout.inflate_choose_region_cell);
                    adapter.attachList(getApplicationContext());
                } else {
                    adapter2 = new ListAdapters.RegionListAdapter(getApplicationContext(), R.layout.inflate_choose_region_cell);
                    adapter2.attachList(getApplicationContext());
                }
                mListView = (ListView) findViewById(R.id.select_region_list_view);
                mListView.setLayoutParams(mListView.getLayoutParams());
                mListView.setAdapter((temp ? adapter : adapter2));
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.e("[ GET REGION ]", "" + position);
                        mSelectedPos = position;
                        // If the active adapter holds a previously marked cell, its background is
                        // reset to the outline drawable before the tapped view is marked selected.
                        if ((temp?adapter.mHeld!=null:adapter2.mHeld!=null)){
                            //we already have a click on the screen, we need to toggle off previous selection & highlight new selection
                            if (temp){
                                adapter.mHeld.setBackgroundResource(R.drawable.drawable_white_grey_outline_layers);
                            } else {
                                adapter2.mHeld.setBackgroundResource(R.drawable.drawable_white_grey_outline_layers);
                            }
                        }
                        //toggle new selection's colours
                        view.setSelected(true);
                    }
                });
                //set up button
                findViewById(R.id.select_region_continue_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSelectedPos != -1) {
                                // Compares the tapped row's country id with the current
                                // manifest's. Picking the region already in use falls through to
                                // cancel.
                                if (!(temp?((obj_country) adapter.getList().get(mSelectedPos)).getCountryId():((obj_country) adapter2.getList().get(mSelectedPos)).getCountryId()).equals(DataStore.get().getManifestStore().getCurrentManifest().getCountryId())) {
                                //there is a selection, and the selection is different from the current one
                                Intent i = new Intent();
                                // The caller reads the chosen region under the key "country_id".
                                i.putExtra("country_id", ((obj_country) (temp?adapter.getList():adapter2.getList()).get(mSelectedPos)).getCountryId());
                                setResult(RESULT_OK, i);
                                if (temp) {
                                    //a temporary manifest was loaded, so merge its data into the master manifest
                                    DataStore.get().getCacheManager().compareManifesStores(getApplicationContext(),DataStore.get().getManifestStore(),DataStore.get().getTempManifestStore());
                                }
                                finish();
                                // The return skips the cancel below, which would otherwise
                                // overwrite the RESULT_OK just set.
                                return;
                            }
                            setResult(RESULT_CANCELED, null);
                            finish();
                        } else {
                            //no selection made
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    }
                });
                //end loading
                findViewById(R.id.get_region_loader_bg).setVisibility(View.GONE);
                // Hiding the overlay last keeps it covering the screen until the list and button
                // are ready.
                findViewById(R.id.get_region_loader).setVisibility(View.GONE);
            }
        });

    }
}
