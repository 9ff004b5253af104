/*
 * Shows paint dealers as markers on a Google map and as rows in a list, filtered by a three-way
 * segment (any, shop, pro painter), by free-text search, or by a near-me mode that asks the dealer
 * store for nearby entries. mCurrentData is the shared state behind both views: each rebuild
 * refills it, populateMap sorts it and creates one marker per entry tagged with its index, and the
 * adapter draws the same indices, so a marker tap and a row tap point at the same dealer. Most
 * wiring waits for onMapReady, which runs after the map fragment created in onViewCreated loads.
 * Picking a row fills and slides up an info pane, from which a dealer can be routed to, called,
 * emailed, or assigned to mProject, online or offline. A nested generator also produces letter
 * prefixes A..Z, AA.. in sequence.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ColourMarker;
import com.norretix.colourdesign.package_custom_views.custom_view_infinite_segment_control;
import com.norretix.colourdesign.package_custom_views.custom_view_searchbar;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.container_objs.obj_dealer;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class fragment_dealer extends extended_fragment implements OnMapReadyCallback, segment_page_listener, bar_button_listener, custom_view_searchbar.search_bar_listener {

    /**
     * Dealer whose details applyInfo last put in the info pane; the add-to-project button assigns
     * this dealer to mProject.
     */
    public obj_dealer mCurrentDealer;
    //=========================================================================================
    private obj_dealer mLastSelected;
    private View selfView;
    /**
     * Dealers currently on the map and in the list, in the same order. It may point straight at
     * the store's mAllDealers, so sorting it in populateMap reorders that store list as well.
     */
    private LinkedList<obj_dealer> mCurrentData = new LinkedList<>();
    /**
     * Navigation owner given through attachMaster; used to go back after a dealer is assigned.
     */
    private fragment_master mManager;
    private MapFragment mMapFragment;
    /**
     * Null until onMapReady runs; pageSwitched checks it before rebuilding markers.
     */
    private GoogleMap gmap;
    /**
     * Built once in onViewCreated and reused on every rebuild: pins mark the selected marker,
     * small circles mark unselected markers, and hi-res and filled circles draw list rows.
     */
    private Bitmap mOrangePin, mBluePin, mOrangeCircle, mOrangeCircleHiRes, mBlueCircle, mBlueCircleHiRes, mFilledOrangeCircle, mFilledBlueCircle;
    /**
     * Kept index-aligned with mCurrentData by populateMap; a marker's tag is its index in both
     * lists.
     */
    private ArrayList<ColourMarker> mMarkers;
    private custom_view_searchbar mSearchBar;
    /**
     * animateSearchMove picks its direction from mSearchShowing, so each caller flips the flag
     * right after the call to keep the two in step; mInfoPaneShowing is flipped by animateInfoPane
     * itself.
     */
    private boolean mSearchShowing = true, mInfoPaneShowing = false;
    private ImageButton mNearMe;
    /**
     * True while the list comes from the near-me lookup instead of typed text; the search field is
     * then disabled and shows a fixed label.
     */
    private boolean nearMe = false;
    private adapter mAdapter;
    /**
     * Current segment page: 0 any, 1 shop, 2 pro painter. searchBarUpdated and searchBarCleared
     * read it to choose which base list to use.
     */
    private int mPageRef = 0;

    public boolean forcedLock = false;

    /**
     * When set, the screen is in assign-a-dealer mode: the back button shows and the
     * add-to-project button is visible.
     */
    public obj_project mProject = null;

    // =========================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // selfView is the root that all later findViewById lookups in this class go through.
        selfView = setupFragment(R.layout.fragment_layout_find_dealer, inflater);
        ((ImageButton) getView().findViewById(R.id.find_dealer_near_me)).setImageResource(R.drawable.images_location_near_me_off);

        // set layout direction to RTL if current language is arabic for example
        getView().setLayoutDirection(DataStore.get().getManifestStore().getCurrentLanguage().isRtl()?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);

        return getView();
    }



    @Override
    public void onPause() {
        super.onPause();
        try {
            if (nearMe) {
                ((ImageButton) selfView.findViewById(R.id.find_dealer_near_me)).setImageResource(R.drawable.images_location_near_me_off);
                nearMe = false;
                mSearchBar.mSearchBar.setEnabled(true);
                mSearchBar.showX = true;
                mSearchBar.mSearchBar.setText("");
                animateSearchMove();
                // Flipped after animateSearchMove, which read the old value to choose its
                // direction.
                mSearchShowing = !mSearchShowing;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Keeps this fragment instance, and with it the fields above, across activity re-creation
        // such as rotation.
        setRetainInstance(true);

        //==================================================================================================
        //  STRIP OUT ALL MOA OBJECTS THAT ARE TRANSIENT
        //==================================================================================================

        ArrayList<obj_dealer> destroySet = new ArrayList<>();

        // Strippable dealers are gathered first and removed in a second loop, because removing
        // from a list while iterating it with for-each throws ConcurrentModificationException.
        // Both passes hold the list's monitor.
        synchronized (DataStore.get().getDealerStore().mAllDealers) {
            for (obj_dealer _o : DataStore.get().getDealerStore().mAllDealers) {
                if (_o.mStrippable)
                    destroySet.add(_o);
            }

            for (obj_dealer _o : destroySet)
                DataStore.get().getDealerStore().mAllDealers.remove(_o);

        }

        //==================================================================================================


        mMarkers = new ArrayList<ColourMarker>();

        // Marker and row bitmaps are rendered once here; populateMap and the adapter only pick
        // among them.
        this.mOrangePin = getIcon(getResources().getColor(R.color.orange));
        this.mBluePin = getIcon(getResources().getColor(R.color.lighterNorretixBlue));
        this.mOrangeCircle = getCircle(getResources().getColor(R.color.orange), false, false);
        this.mOrangeCircleHiRes = getCircle(getResources().getColor(R.color.orange), false, true);
        this.mFilledOrangeCircle = getCircle(getResources().getColor(R.color.orange), true, true);
        this.mBlueCircle = getCircle(getResources().getColor(R.color.lightNorretixBlue), false, false);
        this.mBlueCircleHiRes = getCircle(getResources().getColor(R.color.lightNorretixBlue), false, true);
        this.mFilledBlueCircle = getCircle(getResources().getColor(R.color.lightNorretixBlue), true, true);

        // The map is added as a child fragment; getMapAsync then calls onMapReady later, and only
        // then are the search bar, adapter and most listeners set up.
        mMapFragment = new MapFragment();

        (getChildFragmentManager().beginTransaction()).add(R.id.dealer_fragment_holder, mMapFragment).commit();

        mMapFragment.getMapAsync(this);

        ((EditText) selfView.findViewById(R.id.search_bar)).setHint(DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_placeholder));

        ((EditText) selfView.findViewById(R.id.search_bar)).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {

                // The key code is checked without the action, so both the down and the up event of
                // Enter hide the keyboard. Returning false below lets the EditText still handle
                // the key.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Activity activity = getActivity();
                    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

                    View currentFocusView = activity.getCurrentFocus();

                    // With nothing focused a detached placeholder view is used, so the hide call
                    // below always has an object to ask for a window token.
                    if (currentFocusView == null)
                        currentFocusView = new View(activity);

                    inputManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);

                    // take focus off the view
                    currentFocusView.clearFocus();
                }

                return false;
            }
        });

        ((ImageView) selfView.findViewById(R.id.find_dealer_slide_up_number).findViewById(R.id.cell_image)).setImageResource(R.drawable.images_small_phone);
        ((ImageView) selfView.findViewById(R.id.find_dealer_slide_up_email).findViewById(R.id.cell_image)).setImageResource(R.drawable.images_small_email);
        ((ImageView) selfView.findViewById(R.id.find_dealer_slide_up_location).findViewById(R.id.cell_image)).setImageResource(R.drawable.images_small_pin);
        ((ImageView) selfView.findViewById(R.id.find_dealer_slide_up_hours).findViewById(R.id.cell_image)).setImageResource(R.drawable.images_small_clock);


        // ===============================================================================================
        selfView.findViewById(R.id.route_button).setOnClickListener(new View.OnClickListener() {
                                                                             @Override
                                                                             public void onClick(View view) {
                                                                                 // Only a list-row tap sets mLastSelected, so after
                                                                                 // only marker taps this button does nothing.
                                                                                 if (mLastSelected == null) return;

                                                                                   // Builds a navigation URI from the dealer's
                                                                                   // coordinate strings, for example
                                                                                   // google.navigation:q=55.67,12.56, and limits it to
                                                                                   // the Google Maps app package.
                                                                                   Uri gmmIntentUri = Uri.parse("google.navigation:q="+mLastSelected.getLat()+","+mLastSelected.getLng());
                                                                                   Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                                                                   mapIntent.setPackage("com.google.android.apps.maps");
                                                                                   // resolveActivity returns null when no installed app
                                                                                   // handles the intent, and then nothing is started.
                                                                                   if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                                                                       startActivity(mapIntent);
                                                                                   }

                                                                         }
                                                                     });


    }

    @Override
    public boolean showBackButton() {

        // The back button shows only when this screen was opened to choose a dealer for a project.
        return mProject != null;
    }

    @Override
    public void attachMaster(fragment_master fm) {
        this.mManager = fm;
    }

    @Override
    public int getBarColour() {

        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public void softReset() {
        ((EditText) selfView.findViewById(R.id.search_bar)).setHint(DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_placeholder));
        ((custom_view_infinite_segment_control) selfView.findViewById(R.id.dealer_searchbar).findViewById(R.id.search_segment))
                .setButtonText(
                        0,
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_filter_any)
                );
        ((custom_view_infinite_segment_control) selfView.findViewById(R.id.dealer_searchbar).findViewById(R.id.search_segment))
                .setButtonText(
                        1,
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_filter_shop)
                );
        ((custom_view_infinite_segment_control) selfView.findViewById(R.id.dealer_searchbar).findViewById(R.id.search_segment))
                .setButtonText(
                        2,
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_filter_pro_painter)
                );
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {


        this.gmap = googleMap;

        googleMap.getUiSettings().setCompassEnabled(false);
        gmap.getUiSettings().setMyLocationButtonEnabled(true);


        //=================================================================================

        mSearchBar = (custom_view_searchbar) selfView.findViewById(R.id.dealer_searchbar);
        // Routes the search bar's callbacks (searchBarUpdated, searchBarCleared,
        // preSearchBarCleared) to this fragment.
        mSearchBar.mListener = this;

        (mNearMe = (ImageButton) selfView.findViewById(R.id.find_dealer_near_me)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This button only switches near-me mode on. It goes off again through
                        // barButtonShortPressed, onPause or searchBarCleared.
                        if (!nearMe)
                            try {
                                ((ImageButton) selfView.findViewById(R.id.find_dealer_near_me)).setImageResource(R.drawable.images_location_near_me_on);
                                nearMe = true;
                                mSearchBar.mSearchBar.setEnabled(false);
                                mSearchBar.showX = false;
                                mSearchBar.mSearchBar.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_near_me));
                                animateSearchMove();
                                mSearchShowing = !mSearchShowing;
                            } catch (Exception e) {

                            }
                    }
                }
        );

        // Segment taps arrive in pageSwitched with the page index.
        mSearchBar.mSegment.setSegmentPageListener(this);

        // Segments are added in the order any, shop, pro painter, which matches pages 0, 1 and 2
        // in pageSwitched and mPageRef.
        if (forcedLock)
            mSearchBar.mSegment.addSegments(
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_filter_any),
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_filter_shop),
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_filter_pro_painter)
            );
        else
            mSearchBar.mSegment.addSegments(
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_filter_any),
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_filter_shop),
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_filter_pro_painter)
            );

        //==================================================================================

        if (mProject != null) {
            selfView.findViewById(R.id.add_to_project).setVisibility(View.VISIBLE);
            ((Button) selfView.findViewById(R.id.add_to_project)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_button_assign_dealer));
        }
        else
            selfView.findViewById(R.id.add_to_project).setVisibility(View.GONE);

        // Before this line mAdapter is null; pageSwitched checks for that before notifying.
        mAdapter = new adapter();

        ((ListView)selfView.findViewById(R.id.dealer_listview)).setAdapter(mAdapter);

        ((ListView)selfView.findViewById(R.id.dealer_listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, final int i, long l) {

                // With no data the single row is the no-results cell, so tapping it does nothing.
                if (mCurrentData.isEmpty()) return;

                mSearchBar.mSearchBar.clearFocus();
                // The keyboard is hidden through the navigation activity held by DataStore, and
                // only when some view there has focus.
                InputMethodManager inputManager = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (DataStore.get().mNavCenter.getCurrentFocus() != null)
                    inputManager.hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);

                // applyInfo sets mCurrentDealer and mLastSelected is then set to the same dealer,
                // so the pane's actions and the assign button agree.
                applyInfo(mCurrentData.get(i));

                mLastSelected = mCurrentData.get(i);

                // animateInfoPane toggles: it opens the pane when closed and closes it when open.
                animateInfoPane();

            }
        });

        selfView.findViewById(R.id.add_to_project).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-in users get the dealer saved through the online handler, and navigation
                // back waits for its callback. Others get it saved offline and go back at once.
                try {
                    if (DataStore.get().getUserSession().isUserLoggedIn()) {
                        // The previous dealer id and object are kept so the error callback can put
                        // them back on mProject.
                        final String dealerId = mProject.mDealerId;
                        final obj_dealer dealerInfo = mProject.mDealerInfo;
                        mProject.mDealerId = mCurrentDealer.getId();
                        mProject.mDealerInfo = mCurrentDealer;
                        data_online_project_handler.update_project(mProject, new data_online_project_handler.project_callbacks() {
                            @Override
                            public void project_event_completed(int event_key, Object... oblist) {
                                // Going back is posted to the UI thread, since the completion
                                // callback is not assumed to run on it.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mManager.goBack(R.id.fragment_holder);
                                    }
                                });
                            }

                            @Override
                            public void project_event_error() {
                                // the server keeps the project's old dealer
                                mProject.mDealerId = dealerId;
                                mProject.mDealerInfo = dealerInfo;
                            }
                        });
                    }
                    else {
                        mProject.mDealerId = mCurrentDealer.getId();
                        mProject.mDealerInfo = mCurrentDealer;
                        data_offline_project_handler_json.assign_dealer(mProject, mCurrentDealer.getId());
                        mManager.goBack(R.id.fragment_holder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Consuming every touch on the sliding pane keeps taps from reaching the map or list
        // beneath it.
        selfView.findViewById(R.id.find_dealer_animated_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Taps outside the pane content close it again; tap_space becomes clickable only while the
        // pane is open (see animateInfoPane).
        selfView.findViewById(R.id.tap_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateInfoPane();
            }
        });

        selfView.findViewById(R.id.tap_fixer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateInfoPane();
            }
        });

        // Starts unclickable because the pane starts hidden; animateInfoPane flips this on each
        // toggle.
        selfView.findViewById(R.id.tap_space).setClickable(false);

        // With device location on, near-me mode starts by simulating a tap on its button, unless
        // it is already on.
        if (isLocationEnabled(getActivity())) {
        if (!nearMe)
            mNearMe.callOnClick();
        }


    }


    /**
     * Fills the info pane's header, address and four detail cells with the dealer's fields and
     * localized labels, and records the dealer as mCurrentDealer. The phone and email listeners
     * read mLastSelected when clicked, not this parameter.
     */
    private void applyInfo(final obj_dealer dealer) {

        mCurrentDealer = dealer;

        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_header)).setText(dealer.getTitle());
        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_address)).setText(dealer.getAddress());

        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_number).findViewById(R.id.cell_title)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_details_phone_number));
        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_number).findViewById(R.id.cell_info)).setText(dealer.getPhone());
        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_number).findViewById(R.id.cell_info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_CALL places the call directly instead of opening the dialler with the
                // number.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mLastSelected.getPhone()));
                startActivity(intent);

            }
        });

        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_email).findViewById(R.id.cell_title)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_details_email_address));
        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_email).findViewById(R.id.cell_info)).setText(dealer.getEmail());
        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_email).findViewById(R.id.cell_info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A mailto URI with the dealer's address is offered through a chooser, so the user
                // picks the mail app.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",mLastSelected.getEmail(), null));
                startActivity(Intent.createChooser(intent, "Send Email"));

            }
        });

        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_location).findViewById(R.id.cell_title)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_details_address));
        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_location).findViewById(R.id.cell_info)).setText(dealer.getAddress());

        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_hours).findViewById(R.id.cell_title)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_details_hours));
        ((TextView)selfView.findViewById(R.id.find_dealer_slide_up_hours).findViewById(R.id.cell_info)).setText(dealer.getHours());

    }

    private ArrayList<String> mWordsNStuff = new ArrayList<>();

    /**
     * Marker currently shown as a pin. Each place that changes the selection first turns it back
     * into a circle; populateMap sets it to null because gmap.clear removes it.
     */
    private ColourMarker mLastMarker = null;

    @Override
    public void pageSwitched(int page) {

        // The selection is reset because rebuilding or refiltering can give the old index a
        // different dealer.
        mSelectedListItem = -1;

        if (mLastMarker != null)
            mLastMarker.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap((mLastMarker.getColour() == 1 ? mOrangeCircle : mBlueCircle)));

        if (!mSearchBar.isFiltering()) {
            if (gmap != null) {
                switch (page) {
                    case 0 /* any */ :
                        mPageRef = 0;
                        mCurrentData = DataStore.get().getDealerStore().mAllDealers;
                        populateMap();
                        break;
                    case 1 /* shop */:
                        mPageRef = 1;
                        mCurrentData = DataStore.get().getDealerStore().getDealers("shop");
                        populateMap();
                        break;
                    case 2 /* pros */:
                        mPageRef = 2;
                        mCurrentData = DataStore.get().getDealerStore().getDealers("pro_painter");
                        populateMap();
                        break;
                    default:
                        break;
                }
            }

            // A null list from the store becomes empty, so the adapter's size checks still work.
            if (mCurrentData == null)
                mCurrentData = new LinkedList<>();

            if (mAdapter != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
        }
        // buttons can be pressed then searchbar value can change!
        else {
            // The page is stored before searchBarUpdated runs, because that method picks its base
            // list from mPageRef.
            mPageRef = page;
            searchBarUpdated(mSearchBar.getSearchString());
        }

    }

    private void populateMap() {

        mWordsNStuff.clear();
        mMarkers.clear();
        mLastMarker = null;
        // Clearing the map removes every marker, so mMarkers is emptied alongside it and indices
        // start again at 0.
        gmap.clear();

        if (mCurrentData == null)
            mCurrentData = new LinkedList<>();

        Location last = null;

        if (DataStore.get().getLastLocation() != null) {
            // Location objects with an empty provider name are built only to use distanceTo.
            last = new Location("");
            last.setLatitude(DataStore.get().getLastLocation().latitude);
            last.setLongitude(DataStore.get().getLastLocation().longitude);
        }

        for (obj_dealer dealer : mCurrentData) {

            if (DataStore.get().getLastLocation() != null) {
                if (last != null) {
                    Location dealerLocation = new Location("");
                    // Coordinates are stored as strings; one that does not parse throws
                    // NumberFormatException out of this method. distanceTo gives metres.
                    dealerLocation.setLatitude(Double.parseDouble(dealer.getLat()));
                    dealerLocation.setLongitude(Double.parseDouble(dealer.getLng()));
                    dealer.mDistance = last.distanceTo(dealerLocation); // set distance to us
                }
            }

        }

        // Sorting uses obj_dealer's own ordering and must come before markers are added, so that
        // marker tag i and list row i are the same dealer. Without a last location, mDistance
        // keeps whatever value it held before.
        Collections.sort(mCurrentData);
        int iter = 0;
        for (final obj_dealer dealer : mCurrentData) {

            Marker marker = gmap.addMarker(

                    new MarkerOptions()
                            .position(new LatLng(
                                    Double.parseDouble(dealer.getLat()),
                                    Double.parseDouble(dealer.getLng())
                            ))
                            .title(dealer.getTitle())
                            .snippet(dealer.getAddress().substring(0, (dealer.getAddress().length() > 25 ? 25 : dealer.getAddress().length())))
                            .icon(BitmapDescriptorFactory.fromBitmap(
                                            (dealer.getType().contains("pro")) ? mOrangeCircle : mBlueCircle
                            ))
            );

            // The tag is the dealer's index in mCurrentData and mMarkers; the click listeners cast
            // it back to int.
            marker.setTag(iter);
            mMarkers.add(new ColourMarker(
                    (dealer.getType().contains("pro")) ? 1 : 0,
                    marker
            ));

            iter++;

        }

        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // A marker tap selects that index, turns the previous pin back into a circle,
                // shows a pin on this marker, redraws the list and scrolls it to the matching row.
                mSelectedListItem = ((int) marker.getTag());

                if (mLastMarker != null)
                    mLastMarker.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap((mLastMarker.getColour() == 1 ? mOrangeCircle : mBlueCircle)));

                mLastMarker = mMarkers.get((int)marker.getTag());

                mLastMarker.getMarker().setIcon(
                        BitmapDescriptorFactory.fromBitmap((
                                mLastMarker.getColour() == 1 ? mOrangePin : mBluePin
                        ))
                );

                mAdapter.notifyDataSetChanged();

                ((ListView)selfView.findViewById(R.id.dealer_listview)).setSelection(((int) marker.getTag()));

                // Returning true consumes the tap, so the map skips its default info window and
                // camera move.
                return true;

            }
        });

        // One marker zooms in to level 17 on it; several fit a bounds with 150 px padding; none
        // zooms out to minimum around 0,0.
        if (mMarkers.size() > 0) {
            if (mMarkers.size() == 1)
                gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(mCurrentData.get(0).getLat()), Double.parseDouble(mCurrentData.get(0).getLng())), 17f));
            else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (ColourMarker cm : mMarkers) {
                    builder.include(cm.getMarker().getPosition());
                }

                final LatLngBounds bound = builder.build();

                try {
                    // Building the camera update from bounds can throw when the map view has no
                    // size yet; the exception is caught and printed.
                    gmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bound, 150));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        else {
            final LatLng worldCentre = new LatLng(0.0, 0.0);
            gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(worldCentre, gmap.getMinZoomLevel()));
        }

    }

    /**
     * Rows mirror mCurrentData by position. An empty list still reports one row, which shows the
     * no-results text.
     */
    private class adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // For example 0 dealers give 1 row and 7 dealers give 7 rows.
            return ((mCurrentData.size() == 0) ? 1 : mCurrentData.size());
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            View _view;

            if (mCurrentData.isEmpty()) {
                _view = getActivity().getLayoutInflater().inflate(R.layout.inflate_dealer_text_cell, null);
                ((TextView) _view).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_no_results));
            }
            else {
                _view = getActivity().getLayoutInflater().inflate(R.layout.inflate_dealer_cell, null);
                // The row position is stored on the circle so its click listener knows which
                // dealer and marker to select.
                _view.findViewById(R.id.cell_letter_circle).setTag(i);
                _view.findViewById(R.id.cell_letter_circle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A circle tap selects like a marker tap, and in addition zooms the camera
                        // to level 12 on that dealer.
                        int j = ((int)view.getTag());

                        mSelectedListItem = j;

                        if (mLastMarker != null)
                            mLastMarker.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap((mLastMarker.getColour() == 1 ? mOrangeCircle : mBlueCircle)));

                        mLastMarker = mMarkers.get(j);

                        mLastMarker.getMarker().setIcon(
                                BitmapDescriptorFactory.fromBitmap((
                                        mLastMarker.getColour() == 1 ? mOrangePin : mBluePin
                                ))
                        );

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                        Double.parseDouble(mCurrentData.get(mSelectedListItem).getLat()),
                                        Double.parseDouble(mCurrentData.get(mSelectedListItem).getLng())
                                ), 12f));
                            }
                        });

                        mAdapter.notifyDataSetChanged();

                    }
                });
                // Each dealer row is fixed at 64 dp high.
                _view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        view_utils.dpToPx(
                                getActivity(), 64
                        )
                ));
                ((ImageView) _view.findViewById(R.id.cell_letter_circle).findViewById(R.id.cell_image_view)).setImageBitmap(
                        (i == mSelectedListItem? (
                                mCurrentData.get(i).getType().contains("pro") ? mFilledOrangeCircle : mFilledBlueCircle
                        ) : (
                                mCurrentData.get(i).getType().contains("pro") ? mOrangeCircleHiRes : mBlueCircleHiRes
                        ))
                );
                ((TextView) _view.findViewById(R.id.cell_letter_circle).findViewById(R.id.cell_text_view)).setVisibility(View.INVISIBLE);

                ((TextView) _view.findViewById(R.id.cell_dealer_name)).setText(mCurrentData.get(i).getTitle());

                ((TextView) _view.findViewById(R.id.cell_dealer_address)).setText(mCurrentData.get(i).getAddress());

                // Distance shows only when a last location exists, as metres over 1000 rounded to
                // whole km: 2499 m gives 2 km and 2500 m gives 3 km.
                if (DataStore.get().getLastLocation() != null)
                    ((TextView) _view.findViewById(R.id.cell_distance)).setText(Math.round((mCurrentData.get(i).mDistance / 1000.0)) + " " + DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_measurement_km));
                else
                    ((TextView) _view.findViewById(R.id.cell_distance)).setText("");
            }

            return _view;
        }
    }

    /**
     * Slides the search bar by animating its top margin over 400 ms: from -128 dp to 16 dp when
     * mSearchShowing is false, and back the other way when it is true. The caller flips
     * mSearchShowing afterwards.
     */
    private void animateSearchMove() {
        if (!mSearchShowing) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(
                    -1 * view_utils.dpToPx(getActivity(),128), view_utils.dpToPx(getActivity(), 16)
            );
            valueAnimator.setDuration(400);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The cast requires the search bar's parent to be a RelativeLayout.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSearchBar.getLayoutParams();
                    layoutParams.setMargins(0, (int) animation.getAnimatedValue(), 0 , 0);
                    mSearchBar.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.start();

          }
        else {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(
                    view_utils.dpToPx(getActivity(),16), -1 * view_utils.dpToPx(getActivity(),128)
            );
            valueAnimator.setDuration(400);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSearchBar.getLayoutParams();
                    layoutParams.setMargins(0, (int) animation.getAnimatedValue(), 0 , 0);
                    mSearchBar.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.start();

        }


    }

    private void animateInfoPane() {

        Point size = new Point(0,0);
        // getRealSize measures the whole display, system bars included.
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(size);

        if (!mInfoPaneShowing) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(
                    Math.round(size.y * 0.75f), 0
            );
            ValueAnimator alpha = ValueAnimator.ofFloat(0.0f, 1.0f);
            valueAnimator.setDuration(400);
            alpha.setDuration(400);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selfView.findViewById(R.id.find_dealer_animated_layout).getLayoutParams();
                    layoutParams.setMargins(0, (int) animation.getAnimatedValue(), 0 , 0);
                    selfView.findViewById(R.id.find_dealer_animated_layout).setLayoutParams(layoutParams);
                }
            });

            alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    selfView.findViewById(R.id.black_layer).setAlpha((float)valueAnimator.getAnimatedValue());
                }
            });

            alpha.start();
            valueAnimator.start();

        }
        else {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(
                    0, Math.round(size.y * 0.75f)
            );
            ValueAnimator alpha = ValueAnimator.ofFloat(1.0f, 0.0f);
            valueAnimator.setDuration(400);
            alpha.setDuration(400);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selfView.findViewById(R.id.find_dealer_animated_layout).getLayoutParams();
                    layoutParams.setMargins(0, (int) animation.getAnimatedValue(), 0 , 0);
                    selfView.findViewById(R.id.find_dealer_animated_layout).setLayoutParams(layoutParams);
                }
            });

            alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    selfView.findViewById(R.id.black_layer).setAlpha((float)valueAnimator.getAnimatedValue());
                }
            });

            alpha.start();
            valueAnimator.start();

        }

        // tap_space follows the pane's state: clickable while open so a tap can close it,
        // unclickable while closed.
        selfView.findViewById(R.id.tap_space).setClickable(!selfView.findViewById(R.id.tap_space).isClickable());

        this.mInfoPaneShowing = !this.mInfoPaneShowing;

    }

    @Override
    public Integer getAdditionalButton() {

        return R.drawable.images_magnify_glass;

    }

    private Bitmap getCircle(int color, boolean fill, boolean hires) {

        int outerRad = 62;

        if (hires)
            outerRad = 188;

        Bitmap circleBitmap = Bitmap.createBitmap(outerRad + 2, outerRad + 2, Bitmap.Config.ARGB_8888);

        int outerCircleColour;

        outerCircleColour = color;

        Paint paint = new Paint();
        Canvas canvas = new Canvas(circleBitmap);

        if (fill) {
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.FILL);

            //Draw outer circle

            paint.setColor(outerCircleColour);
            // The disc is drawn in the given colour; the white set first is replaced before
            // anything is drawn.
            canvas.drawOval(new RectF(1, 1, outerRad + 1, outerRad + 1), paint);
        } else {
            if (hires) {
                Bitmap circle = BitmapFactory.decodeResource(getResources(), R.drawable.images_dealer_circle_icon);
                canvas.drawBitmap(circle, new Rect(0, 0, circle.getWidth(), circle.getHeight()), new Rect(1, 1, outerRad + 1, outerRad + 1), paint);
            } else {
                paint.setColor(0xFFFFFFFF);
                paint.setStyle(Paint.Style.FILL);

                //Draw outer circle

                canvas.drawOval(new RectF(1, 1, outerRad + 1, outerRad + 1), paint);

            }
        }


        if (!fill) {
            paint.setColor(outerCircleColour);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((hires ? 4 : 2));

            //Draw outer circle

            canvas.drawOval(new RectF(1, 1, outerRad + 1, outerRad + 1), paint);
        }

        return circleBitmap;
    }

    private Bitmap getIcon(int col) {

        // The decoded drawable is copied as mutable ARGB_8888 before being drawn through the
        // filter; the copy is recycled once drawn.
        Bitmap markerImage1 = (BitmapFactory.decodeResource(getResources(), R.drawable.images_map_pin)).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap markerImage2 = Bitmap.createBitmap(markerImage1.getWidth(), markerImage1.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setColorFilter(new PorterDuffColorFilter(col, PorterDuff.Mode.SRC_IN));
        Canvas canvas = new Canvas(markerImage2);
        canvas.drawBitmap(markerImage1, 0, 0, paint);
        paint.setColorFilter(null);

        paint.getFontMetrics();
        markerImage1.recycle();

        return (getResources().getBoolean(R.bool.isTablet) ?
                Bitmap.createScaledBitmap(markerImage2, Math.round(markerImage2.getWidth() / 1.0f), Math.round(markerImage2.getHeight() / 1.0f), false) :
                Bitmap.createScaledBitmap(markerImage2, Math.round(markerImage2.getWidth() / 1.5f), Math.round(markerImage2.getHeight() / 1.5f), false)
        );

    }


    @Override
    public void barButtonShortPressed(View view) {
        Log.e("[ ADDITIONAL BUTTON ]", "Short Press");
        if (nearMe)
            try {
                ((ImageButton) selfView.findViewById(R.id.find_dealer_near_me)).setImageResource(R.drawable.images_location_near_me_off);
                nearMe = false;
                mSearchBar.mSearchBar.setEnabled(true);
                mSearchBar.showX = true;
                mSearchBar.mSearchBar.setText("");
                animateSearchMove();
                mSearchShowing = !mSearchShowing;
            } catch (Exception e) {

            }
    }

    @Override
    public boolean barButtonLongPressed(View view) {
        Log.e("[ ADDITIONAL BUTTON ]", "Long Press");
        return true;
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    /**
     * Index of the highlighted row and marker, or -1 for none; each page change or new search
     * resets it.
     */
    private int mSelectedListItem = -1;

    @Override
    public void searchBarUpdated(String searchstring) {

        mSelectedListItem = -1;

        if (mLastMarker != null)
            mLastMarker.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap((mLastMarker.getColour() == 1 ? mOrangeCircle : mBlueCircle)));

        if (nearMe) {
            // The type follows mPageRef: 0 gives the empty string for every type, 1 gives "shop",
            // 2 gives "pro_painter".
            mCurrentData = DataStore.get().getDealerStore().getNearbyListOfType(
                    getActivity(),
                    (mPageRef == 0 ? "" : (
                            mPageRef == 1 ? "shop" : "pro_painter"
                    ))
            );

            populateMap();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        else if (!searchstring.equals("")) {

            if (mPageRef == 0) {
                mCurrentData = DataStore.get().getDealerStore().mAllDealers;
            }
            else
                mCurrentData = DataStore.get().getDealerStore().getDealers(
                    (mPageRef == 1 ? "shop" : "pro_painter")
                );

            // Matches go into a new list, so filtering never removes entries from the store's
            // lists.
            LinkedList<obj_dealer> debugFilter = new LinkedList<obj_dealer>();

            for (obj_dealer dealer : mCurrentData) {
                if (dealer.filter(searchstring))
                    debugFilter.add(dealer);
            }

            mCurrentData = debugFilter;


            populateMap();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });

        }
    }

    @Override
    public void searchBarCleared() {

        if (nearMe) {
            nearMe = false;
            mSearchBar.showX = true;
            ((ImageButton) selfView.findViewById(R.id.find_dealer_near_me)).setImageResource(R.drawable.images_location_near_me_off);
        }

        switch (mPageRef) {
            case 0 /* any */ :
                mCurrentData = DataStore.get().getDealerStore().mAllDealers;
                populateMap();
                break;
            case 1 /* shop */:
                mCurrentData = DataStore.get().getDealerStore().getDealers("shop");
                populateMap();
                break;
            case 2 /* pros */:
                mCurrentData = DataStore.get().getDealerStore().getDealers("pro_painter");
                populateMap();
                break;
            default:
                break;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void preSearchBarCleared(String currentString) {

    }

    @Override
    public String getHeader() {
        return DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_screen_title);
    }


    /**
     * On API 19 and later this reads the LOCATION_MODE setting: any mode other than off counts as
     * enabled, and a missing setting counts as disabled. Older versions count location as enabled
     * when the allowed-providers string is non-empty.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }


    /**
     * Generates letter sequence prefixes: A..Z, then AA..AZ, BA.. and so on.
     */
    public static class SequencePrefix {
        /**
         * Alphabet A to Z, filled by the static block below; its length of 26 is the base of the
         * sequence.
         */
        private static char[] vs = new char[26];

        /**
         * Index in vs of the last letter returned; -1 before the first call.
         */
        private int now = -1;

        /**
         * Letters placed before the current letter; empty until the first run through the alphabet
         * finishes.
         */
        private String prefix = "";

        static {
            for (char i = 'A'; i <= 'Z'; i++)
                vs[i - 'A'] = i;
        }

        /**
         * Increments a prefix like a base-26 counter with digits A to Z. "" gives "A", "A" gives
         * "B", "AZ" gives "BA", and "ZZ" gives "AAA", because stepping past Z recurses on the
         * shorter prefix and appends A.
         */
        private String fixPrefix(String prefix) {
            if (prefix.length() == 0)
                return Character.toString(vs[0]);

            int l = prefix.length() - 1;
            char c = (char) (prefix.charAt(l) + 1);

            String s = prefix.substring(0, l);

            // A difference of 26 means the last letter was Z and has just stepped past it.
            if (c - vs[0] == vs.length)
                return fixPrefix(s) + vs[0];
            else
                return s + c;
        }

        public String next() {
            // Calls 1 to 26 return A to Z. Call 27 reaches index 26, so the prefix becomes "A" and
            // the index wraps to 0, giving "AA". Call 53 moves the prefix to "B" and gives "BA".
            now++;

            if (now == vs.length) // <- prefix fix
                prefix = fixPrefix(prefix);
            now %= vs.length; // <- prefix update

            return prefix + vs[now];
        }
    }

}
