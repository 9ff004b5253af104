/*
 * Shows one dealer, taken from the master fragment's data bundle, as a pin on a Google map, with a
 * one-row list below it and a slide-up pane with the dealer's details. attachMaster must run
 * first, since it fills mDealer. onViewCreated then builds the marker and circle bitmaps and asks
 * for the map asynchronously. onMapReady wires the list, the pane and the tap areas, and then
 * calls populateMap. Marker clicks and list clicks share mSelectedListItem and mLastSelected, and
 * animateInfoPane flips mInfoPaneShowing each time it runs, so every call opens or closes the
 * pane.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ColourMarker;
import com.norretix.colourdesign.package_custom_views.custom_view_searchbar;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_objects.container_objs.obj_dealer;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;

/**
 * Dealer Map Screen
 */

public class fragment_single_dealer extends extended_fragment implements OnMapReadyCallback {

    private View selfView;
    private fragment_master mManager;

    private ImageButton mNearMe;

    private GoogleMap gmap;
    private MapFragment mMapFragment;
    private custom_view_searchbar mSearchBar;

    /**
     * One entry per dealer, filled by populateMap in the same order as mDealer, so an index works
     * in both lists and in the marker tag.
     */
    private ArrayList<ColourMarker> mMarkers;
    /**
     * Built in attachMaster with exactly one dealer, so the list and the map each hold a single
     * item unless other code adds more.
     */
    private ArrayList<obj_dealer> mDealer;

    private Bitmap mOrangePin;
    private Bitmap mBluePin;

    private Bitmap mOrangeCircle;
    private Bitmap mBlueCircle;

    private Bitmap mOrangeCircleHiRes;
    private Bitmap mBlueCircleHiRes;

    private Bitmap mFilledOrangeCircle;
    private Bitmap mFilledBlueCircle;

    /**
     * Picks the direction in animateSearchMove; nothing in this class flips it.
     */
    private boolean mSearchShowing = true;
    /**
     * Read and then flipped by animateInfoPane, so it must track the pane's real state or the next
     * toggle slides the wrong way.
     */
    private boolean mInfoPaneShowing = false;

    /**
     * The dealer whose details the pane shows; the route button does nothing while this is null.
     */
    private obj_dealer mLastSelected;

    private int mPageRef = 0;

    /**
     * Row index drawn with a filled circle in the adapter; set by both marker clicks and circle
     * clicks.
     */
    private int mSelectedListItem = 0;

    private adapter mAdapter;

    @Override
    public String getHeader() {
        return "null";
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selfView = setupFragment(R.layout.fragment_layout_find_dealer, inflater);
        return getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        // Created here rather than in onMapReady, because populateMap clears and fills it once the
        // map arrives.
        mMarkers = new ArrayList<>();

        // The bitmaps are built once up front, because populateMap and the adapter reuse them on
        // every redraw.
        mOrangePin = getIcon(getResources().getColor(R.color.orange));
        mBluePin = getIcon(getResources().getColor(R.color.lighterNorretixBlue));

        mOrangeCircle = getCircle(getResources().getColor(R.color.orange), false, false);
        mOrangeCircleHiRes = getCircle(getResources().getColor(R.color.orange), false, true);
        mFilledOrangeCircle = getCircle(getResources().getColor(R.color.orange), true, true);

        mBlueCircle = getCircle(getResources().getColor(R.color.lightNorretixBlue), false, false);
        mBlueCircleHiRes = getCircle(getResources().getColor(R.color.lightNorretixBlue), false, true);
        mFilledBlueCircle = getCircle(getResources().getColor(R.color.lightNorretixBlue), true, true);


        mMapFragment = new MapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.dealer_fragment_holder, mMapFragment).commit();
        // getMapAsync returns at once; gmap stays null until onMapReady, so no code that touches
        // the map may run before that callback.
        mMapFragment.getMapAsync(this);


        ((EditText) selfView.findViewById(R.id.search_bar)).setHint(DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_placeholder));


        ((EditText) selfView.findViewById(R.id.search_bar)).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // On Enter the soft keyboard is hidden and focus cleared; returning false still
                // lets the key go on to normal handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Activity activity = getActivity();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    View innerView = activity.getCurrentFocus();
                    // With nothing focused, a throwaway view is made so the hide call and
                    // clearFocus still have a view to run on.
                    if (innerView == null)
                        innerView = new View(activity);

                    imm.hideSoftInputFromWindow(innerView.getWindowToken(), 0);
                    innerView.clearFocus();
                }
                return false;
            }
        });

        ((ImageView) selfView.findViewById(R.id.find_dealer_slide_up_number).findViewById(R.id.cell_image)).setImageResource(R.drawable.images_small_phone);
        ((ImageView) selfView.findViewById(R.id.find_dealer_slide_up_email).findViewById(R.id.cell_image)).setImageResource(R.drawable.images_small_email);
        ((ImageView) selfView.findViewById(R.id.find_dealer_slide_up_location).findViewById(R.id.cell_image)).setImageResource(R.drawable.images_small_pin);
        ((ImageView) selfView.findViewById(R.id.find_dealer_slide_up_hours).findViewById(R.id.cell_image)).setImageResource(R.drawable.images_small_clock);


        // The add-to-project button in the shared layout has no use on this screen, so it is
        // removed from the layout flow.
        selfView.findViewById(R.id.add_to_project).setVisibility(View.GONE);

        selfView.findViewById(R.id.route_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLastSelected != null) {
                    // Builds a navigation URI from the dealer's coordinates, for example
                    // "google.navigation:q=55.6,12.5", and limits the intent to the Maps app.
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + mLastSelected.getLat() + "," + mLastSelected.getLng());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // The intent is started only if some activity resolves it, so a device without
                    // the Maps app simply ignores the tap.
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
            }
        });
    }

    @Override
    public void attachMaster(fragment_master fm) {
        mManager = fm;
        mDealer = new ArrayList<>();
        // Reads the dealer stored under "dealer" in the master's bundle; this has to happen before
        // onMapReady calls populateMap.
        mDealer.add((obj_dealer) mManager.getDataBundle().get("dealer"));
    }


    @Override
    public void softReset() {
        ((EditText) selfView.findViewById(R.id.search_bar)).setHint(DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_search_placeholder));
    }

    /**
     * Called once the map is ready to be used
     * @param googleMap The map
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
            gmap = googleMap;
            googleMap.getUiSettings().setCompassEnabled(false);

            // The search bar and the near-me button from the shared layout are hidden, since this
            // screen shows one dealer.
            mSearchBar = (custom_view_searchbar) selfView.findViewById(R.id.dealer_searchbar);
            mSearchBar.setVisibility(View.GONE);

            mNearMe = (ImageButton) selfView.findViewById(R.id.find_dealer_near_me);
            mNearMe.setVisibility(View.INVISIBLE);

            // The adapter is attached only here, after gmap is set, because its getView animates
            // the camera.
            mAdapter = new adapter();

            ((ListView) selfView.findViewById(R.id.dealer_listview)).setAdapter(mAdapter);
            ((ListView) selfView.findViewById(R.id.dealer_listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Shows the tapped dealer's details, remembers it for the route button, then
                    // slides the pane in.
                    applyInfo(mDealer.get(i));
                    mLastSelected = mDealer.get(i);
                    animateInfoPane();
                }
            });


            // Returning true consumes every touch on the pane, so taps and drags on it never reach
            // the map behind.
            selfView.findViewById(R.id.find_dealer_animated_layout).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });

            // tap_space and tap_fixer both close the pane through the same toggle.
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

            // Starts unclickable because the pane starts hidden; animateInfoPane flips this on
            // each toggle.
            selfView.findViewById(R.id.tap_space).setClickable(false);

            populateMap();
    }

    /**
     * Fills the slide-up pane from one dealer; the row labels are fixed English text, while the
     * values come from the dealer object.
     */
    private void applyInfo(obj_dealer d) {


        ((TextView) selfView.findViewById(R.id.find_dealer_slide_up_header)).setText(d.getTitle());
        ((TextView) selfView.findViewById(R.id.find_dealer_slide_up_address)).setText(d.getAddress());
        ((TextView) selfView.findViewById(R.id.find_dealer_slide_up_number).findViewById(R.id.cell_title)).setText("Phone Number");
        ((TextView) selfView.findViewById(R.id.find_dealer_slide_up_number).findViewById(R.id.cell_info)).setText(d.getPhone());
        ((TextView) selfView.findViewById(R.id.find_dealer_slide_up_email).findViewById(R.id.cell_title)).setText("Email Address");
        ((TextView) selfView.findViewById(R.id.find_dealer_slide_up_email).findViewById(R.id.cell_info)).setText(d.getEmail());
        ((TextView) selfView.findViewById(R.id.find_dealer_slide_up_location).findViewById(R.id.cell_title)).setText("Address");
        ((TextView) selfView.findViewById(R.id.find_dealer_slide_up_location).findViewById(R.id.cell_info)).setText(d.getAddress());
        ((TextView) selfView.findViewById(R.id.find_dealer_slide_up_hours).findViewById(R.id.cell_title)).setText("Opening Hours");
        ((TextView) selfView.findViewById(R.id.find_dealer_slide_up_hours).findViewById(R.id.cell_info)).setText(d.getHours());


    }

    /**
     * Delete the markers and place new ones on the map
     */
    private void populateMap() {

        // Both lists are cleared first, so calling this again rebuilds the markers instead of
        // adding duplicates.
        mMarkers.clear();
        gmap.clear();

        int count = 0;
        for (obj_dealer dealer : mDealer) {
            // Latitude and longitude are stored as strings and parsed here; text that is not a
            // number throws NumberFormatException.
            Marker tempMarker = gmap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(dealer.getLat()), Double.parseDouble(dealer.getLng())))
                            .title(dealer.getTitle())
                            .snippet(dealer.getAddress().substring(0, dealer.getAddress().length() > 25 ? 25 : dealer.getAddress().length() ))
                            .icon(BitmapDescriptorFactory.fromBitmap(dealer.getType().contains("pro") ? mOrangePin : mBluePin))
            );
            // The marker's tag is its index in mDealer, which is how a marker click finds its list
            // row.
            tempMarker.setTag(count);

            mMarkers.add(new ColourMarker(dealer.getType().contains("pro") ? 1 : 0, tempMarker));
            count++;
        }

        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // The tag set in populateMap picks the row to highlight; the adapter redraws with
                // the filled circle and the list scrolls to that row.
                mSelectedListItem = (Integer) marker.getTag();
                mAdapter.notifyDataSetChanged();
                ((ListView) selfView.findViewById(R.id.dealer_listview)).setSelection((Integer) marker.getTag());
                // Returning true consumes the click, so the map's default info window and camera
                // move do not happen.
                return true;
            }
        });
    }

    /**
     * This animates the search bar sliding in and out
     */
    private void animateSearchMove() {

        // Moves the search bar's top margin between -128dp, off screen, and 16dp over 400 ms, in
        // the direction given by mSearchShowing.
        if (!mSearchShowing) {
            ValueAnimator animation = ValueAnimator.ofInt(view_utils.dpToPx(getActivity(), 128) * -1, view_utils.dpToPx(getActivity(), 16));
            animation.setDuration(400);

            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSearchBar.getLayoutParams();
                    layoutParams.setMargins(0, (Integer) animation.getAnimatedValue(), 0, 0);
                    mSearchBar.setLayoutParams(layoutParams);
                }
            });
            animation.start();
        } else {
            int total = view_utils.dpToPx(getActivity(), 128) * -1;
            ValueAnimator animation = ValueAnimator.ofInt(view_utils.dpToPx(getActivity(), 16), total);
            animation.setDuration(400);

            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSearchBar.getLayoutParams();
                    layoutParams.setMargins(0, (Integer) animation.getAnimatedValue(), 0, 0);
                    mSearchBar.setLayoutParams(layoutParams);
                }
            });

            animation.start();
        }
    }


    private void animateInfoPane() {

        Point size = new Point(0, 0);
        // getRealSize gives the full display height; the pane's hidden position is three quarters
        // of it, so a 1920-pixel-high display hides the pane at a 1440-pixel top margin.
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(size);
        ValueAnimator translationAnimation;
        ValueAnimator alphaAnimation;

        if (!mInfoPaneShowing) {

            // Opening slides the top margin from that offset to 0 and fades the black layer in
            // from 0 to 1; closing runs both the other way.
            translationAnimation = ValueAnimator.ofInt(Math.round((size.y * 0.75f)), 0);
            alphaAnimation = ValueAnimator.ofFloat(0f, 1f);
        } else {
            translationAnimation = ValueAnimator.ofInt(0, Math.round(size.y * 0.75f));
            alphaAnimation = ValueAnimator.ofFloat(1f, 0f);
        }

        translationAnimation.setDuration(400);
        alphaAnimation.setDuration(400);

        translationAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame sets the pane's top margin, which moves it rather than translating
                // it, so the layout is redone at every step.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selfView.findViewById(R.id.find_dealer_animated_layout).getLayoutParams();
                layoutParams.setMargins(0, (Integer) animation.getAnimatedValue(), 0, 0);
                selfView.findViewById(R.id.find_dealer_animated_layout).setLayoutParams(layoutParams);
            }
        });

        alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                selfView.findViewById(R.id.black_layer).setAlpha((Float) animation.getAnimatedValue());
            }
        });


        alphaAnimation.start();
        translationAnimation.start();

        // tap_space is clickable only while the pane is open, so a tap outside the pane closes it
        // and does not fire when the pane is closed.
        selfView.findViewById(R.id.tap_space).setClickable(!selfView.findViewById(R.id.tap_space).isClickable());


        // Flipped after the animations start; the next call reads this value to choose its
        // direction.
        mInfoPaneShowing = !mInfoPaneShowing;

    }

    /**
     * radius is really the circle's width: 62 pixels, or 188 in high resolution.
     */
    private Bitmap getCircle(int col, boolean fill, boolean hires) {

        Bitmap finalBitmap;
        int radius = hires ? 188 : 62;


        // The bitmap is two pixels wider and taller than the circle, for example 64x64 for 62, so
        // the oval sits inside a one-pixel margin and its stroke is not cut off.
        Bitmap tBitmap = Bitmap.createBitmap(radius + 2, radius + 2, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();

        Canvas canvas = new Canvas(tBitmap);

        // A filled circle is a solid disc in the given colour; otherwise a white disc, or in high
        // resolution the circle drawable scaled into the box, gets a coloured outline below.
        if (fill) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(col);

            canvas.drawOval(new RectF(1, 1, radius + 1, radius + 1), paint);

        } else {

            if (hires) {
                Bitmap toDraw = BitmapFactory.decodeResource(getResources(), R.drawable.images_dealer_circle_icon);
                canvas.drawBitmap(toDraw, new Rect(0, 0, toDraw.getWidth(), toDraw.getHeight()), new Rect(1, 1, radius + 1, radius + 1), paint);
            } else {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(new RectF(1, 1, radius + 1, radius + 1), paint);

            }

        }

        if (!fill) {
            paint.setColor(col);
            paint.setStyle(Paint.Style.STROKE);
            // The outline is 4 pixels wide in high resolution and 2 otherwise, keeping the ring in
            // step with the bitmap size.
            paint.setStrokeWidth(hires ? 4 : 2);

            canvas.drawOval(new RectF(1, 1, radius + 1, radius + 1), paint);


        }


        finalBitmap = tBitmap;

        return finalBitmap;
    }

    private Bitmap getIcon(int col) {
        Bitmap finalBitmap;
        Bitmap rawPin = BitmapFactory.decodeResource(getResources(), R.drawable.images_map_pin);
        // A mutable ARGB_8888 copy of the pin drawable is made, so it can be drawn and then
        // recycled.
        Bitmap icon = rawPin.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap tBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);


        // SRC_IN keeps the pin's alpha shape and replaces every visible pixel with col, so one
        // drawable yields pins in both colours.
        ColorFilter filter = new PorterDuffColorFilter(col, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(tBitmap);
        canvas.drawBitmap(icon, 0, 0, paint);
        paint.setColorFilter(null);

        paint.getFontMetrics();

        // The copy is freed once drawn into tBitmap; only tBitmap and the scaled result are used
        // after this.
        icon.recycle();

        // Tablets keep the full pin size; phones shrink it to two thirds, so a 90x120 pin becomes
        // 60x80.
        if(getResources().getBoolean(R.bool.isTablet)){
            finalBitmap = Bitmap.createScaledBitmap(tBitmap, Math.round(tBitmap.getWidth() / 1f), Math.round(tBitmap.getHeight() / 1f), false);

        }else{
            finalBitmap = Bitmap.createScaledBitmap(tBitmap, Math.round(tBitmap.getWidth() / 1.5f), Math.round(tBitmap.getHeight() / 1.5f), false);

        }
        return finalBitmap;
    }

    /**
     * Serves the list under the map; every row shows dealer 0, which is the only entry
     * attachMaster puts in mDealer.
     */
    private class adapter extends BaseAdapter{


        @Override
        public int getCount() {
            return mDealer.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Each time row 0 is built, including on every notifyDataSetChanged, the camera
            // animates to the dealer at zoom 10.
            if(i == 0){
                gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(mDealer.get(i).getLat()), Double.parseDouble(mDealer.get(i).getLng())), 10f));
            }

            View cell = getActivity().getLayoutInflater().inflate(R.layout.inflate_dealer_cell, null);
            // The row index goes into the circle's tag so the click handler can read it back.
            cell.findViewById(R.id.cell_letter_circle).setTag(i);
            cell.findViewById(R.id.cell_letter_circle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {



                    int finalI = (Integer) v.getTag();

                    mSelectedListItem = finalI;

                    // Sets the clicked dealer's marker icon from its stored colour, 1 for orange,
                    // then zooms in to 12 on the dealer.
                    mMarkers.get(finalI).getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(mMarkers.get(finalI).getColour() == 1 ? mOrangePin : mBluePin));

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(mDealer.get(0).getLat()), Double.parseDouble(mDealer.get(0).getLng())), 12f));
                        }
                    });
                    // The redraw repaints every circle, so only the row matching mSelectedListItem
                    // is filled.
                    mAdapter.notifyDataSetChanged();
                }
            });
            // Rows are 64dp high, converted to pixels for this screen's density.
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 64)));
            ((ImageView) cell.findViewById(R.id.cell_letter_circle).findViewById(R.id.cell_image_view)).setImageBitmap(i == mSelectedListItem ? (mDealer.get(0).getType().contains("pro") ? mFilledOrangeCircle : mFilledBlueCircle) : (mDealer.get(0).getType().contains("pro") ? mOrangeCircleHiRes : mBlueCircleHiRes));
            ((TextView) cell.findViewById(R.id.cell_letter_circle).findViewById(R.id.cell_text_view)).setVisibility(View.INVISIBLE);

            ((TextView) cell.findViewById(R.id.cell_dealer_name)).setText(mDealer.get(0).getTitle());
            ((TextView) cell.findViewById(R.id.cell_dealer_address)).setText(mDealer.get(0).getAddress());


            // Distance is shown only when DataStore has a last known location; otherwise the field
            // is blank.
            if (DataStore.get().getLastLocation() != null) {
                Location mCurrentLocation = new Location("");
                mCurrentLocation.setLatitude(DataStore.get().getLastLocation().latitude);
                mCurrentLocation.setLongitude(DataStore.get().getLastLocation().longitude);

                Location targetLocation = new Location("");
                targetLocation.setLatitude(Double.parseDouble(mDealer.get(0).getLat()));
                targetLocation.setLongitude(Double.parseDouble(mDealer.get(0).getLng()));

                ((TextView) cell.findViewById(R.id.cell_distance)).setText(Math.round((mCurrentLocation.distanceTo(targetLocation) / 1000f)) + " " + DataStore.get().getLanguageStore().getString(global_language_keys.string_dealers_measurement_km));

            } else {
                ((TextView) cell.findViewById(R.id.cell_distance)).setText("");
            }

            return cell;
        }
    }

}
