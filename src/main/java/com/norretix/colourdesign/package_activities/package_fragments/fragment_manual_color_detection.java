/*
 * Lets the user pick a colour from a photo. When the static bitmap is empty, onViewCreated starts
 * either the gallery picker (type 0) or the photo activity (type 1). onActivityResult then decodes
 * the returned image and rotates it if needed. It scales the image so its longer side is 1439
 * pixels and stores it in mBmap. Touches move a marker over the image, and lifting the finger
 * fills mColours with the best matching colours, which the horizontal list adapter shows. The
 * statics CircX, CircY, mBmap and mColours outlive a single view, so a recreated view reuses the
 * held image instead of asking for a new one.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.activity_return_photo;
import com.norretix.colourdesign.package_custom_views.custom_view_dot_imageview;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.colour_detection_core;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own touch listener for the image and as the listener for the header bar button.
 */
public class fragment_manual_color_detection extends extended_fragment implements View.OnTouchListener, bar_button_listener {
    /**
     * Marker position in image-view pixels. It is kept in step with the image view's own mCircX
     * and mCircY fields on every marker move.
     */
    public static int CircX;
    public static int CircY;
    /**
     * Null means no image has been chosen yet, which makes onViewCreated launch a picker. onBack
     * resets it to null.
     */
    public static Bitmap mBmap;
    /**
     * Backing list for the adapter. It is replaced wholesale by findBestApproximations rather than
     * edited, so setupColours must run after each replacement.
     */
    public static LinkedList<obj_colour> mColours = new LinkedList<>();
    /**
     * Set in attachMaster and used for every navigation step back or forward.
     */
    private fragment_master mManager;
    /**
     * Image source read in onViewCreated: 0 starts the gallery picker and 1 starts the photo
     * activity. It stays 0 unless attachMaster reads a "type" value first.
     */
    private int mType;
    private adapter mAdapter;
    private RecyclerView mScroll;
    /**
     * Created in onViewCreated, so it posts to that thread's looper. It is used to delay the list
     * fade-in after a touch ends.
     */
    private Handler handler;
    /**
     * Both animators drive only the alpha of the colour list, over 500 ms each.
     */
    private ValueAnimator mFadeOut;
    private ValueAnimator mFadeIn;
    private Point displaySize;



    /**
     * Cell width: the padded screen width minus 64 dp, which leaves room for the 16 dp start and
     * end margins set on each cell.
     */
    private int width;
    private custom_view_dot_imageview mImageView;

    /**
     * Hint toast that is cancelled on the next touch. It stays null until the first delayed show,
     * and onTouch catches the resulting exception.
     */
    Toast tap_screen;
    /**
     * Inflated once and shared by every hint toast this fragment builds.
     */
    View toastView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        // getView is read right after setupFragment and returned, so the layout inflated there
        // becomes the fragment's root.
        setupFragment(R.layout.fragment_layout_manual_colour, inflater);
        // Mirrors the whole layout when the current language is written right to left.
        getView().setLayoutDirection(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        return getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mScroll = getView().findViewById(R.id.scroll);
        mAdapter = new adapter();
        mScroll.setAdapter(mAdapter);

        handler = new Handler();

        // Inflated without a parent because it only ever becomes a toast's custom view.
        toastView = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_custom_toast, null);
        ((TextView)
                toastView.findViewById(R.id.text_view_1)).setText(
                DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_choose_external_image_tap_to_select_colour));


        displaySize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);


        // Example: a padded width of 1080 px at density 3 gives 1080 - 192 = 888 px per cell.
        width = view_utils.getWidthOfPaddedScreen(getActivity()) - view_utils.dpToPx(getActivity(), 64);



        mImageView = getView().findViewById(R.id.main_canvas);
        // Callback on the image view. It hops to the UI thread, paints the colour bar with the
        // view's colour and recomputes mColours from it. It then shows the list at full alpha and
        // refreshes the adapter.
        mImageView.itdone = new it_done() {
            @Override
            public void it_done() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView mImageView = getView().findViewById(R.id.colour_bar);

                        mImageView.setImageDrawable(new ColorDrawable(fragment_manual_color_detection.this.mImageView.getColor()));
                        mColours = colour_detection_core.findBestApproximations(fragment_manual_color_detection.this.mImageView.getColor());
                        mScroll.setAlpha(1);
                        mScroll.setVisibility(View.VISIBLE);
                        setupColours();
                    }
                });
            }
        };




        // FIT_CENTER keeps the whole scaled bitmap visible inside the view, so the marker is
        // always placed over view coordinates.
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnTouchListener(this);


        mFadeOut = ValueAnimator.ofFloat(1, 0);
        mFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mScroll.setAlpha((Float)valueAnimator.getAnimatedValue());
            }
        });
        mFadeOut.setDuration(500);


        mFadeIn = ValueAnimator.ofFloat(0, 1);
        mFadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mScroll.setAlpha((Float)valueAnimator.getAnimatedValue());
            }
        });
        mFadeIn.setDuration(500);


        // Request codes 0 and 100 here match the cases in onActivityResult. A type other than 0 or
        // 1 starts nothing.
        if (mBmap == null){
            switch (mType) {
                case 0:

                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, 0);
                    break;

                case 1:



                    startActivityForResult(new Intent(getActivity(), activity_return_photo.class), 100);
            }

        } else {
            // An image is already held, for example after the view is rebuilt. The hint is shown
            // after 500 ms, but only if the fragment is still attached to an activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tap_screen = new Toast(getActivity());
                                tap_screen.setView(toastView);
                                tap_screen.setDuration(Toast.LENGTH_LONG);
                                tap_screen.setGravity(Gravity.CENTER, 0, 0);
                                tap_screen.show();
                            }
                        });
                }
            }, 500);

            // Waits for the first layout pass so getWidth and getHeight are no longer zero. The
            // listener removes itself first so the marker is centred only once. For example, a
            // 1080x1200 view puts the marker at 540,600.
            mImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mImageView.setImageBitmap(mBmap);

                            CircX = mImageView.getWidth()/2;
                            CircY = mImageView.getHeight()/2;

                            mImageView.mCircX = CircX;
                            mImageView.mCircY = CircY;
                            mImageView.invalidate();



                        }
                    });


        }

    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent imageReturnedIntent) {

        // Any result other than OK, including a cancelled picker, falls to the final else and
        // returns to the previous fragment.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 0:
                    if (resultCode == Activity.RESULT_OK) {
                        // The stream is opened twice because getDecodeScale consumes the first one
                        // while working out the sample size. The second stream is the one actually
                        // decoded. A missing file returns to the previous fragment.
                        Uri selectedImage = imageReturnedIntent.getData();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        InputStream imageStream = null;
                        try {
                            imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                            options.inSampleSize = bitmap_utils.getDecodeScale(imageStream);
                            imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            mManager.goBack(R.id.fragment_holder);
                            return;
                        }

                        // With inSampleSize n, BitmapFactory decodes roughly 1/n of each
                        // dimension, which keeps large photos small in memory before the final
                        // scaling.
                        Bitmap yourSelectedImage = BitmapFactory.decodeStream(imageStream, null, options);


                        // A positive value is treated as degrees of rotation and applied through a
                        // matrix so the bitmap is shown upright.
                        int orientation = bitmap_utils.getOrientation(getActivity(), selectedImage);




                        if (orientation > 0){
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            yourSelectedImage = Bitmap.createBitmap(yourSelectedImage, 0, 0, yourSelectedImage.getWidth(), yourSelectedImage.getHeight(), matrix, true);
                        }

                        // ratio is always long side over short side, so it is at least 1. For
                        // example, 4032x3024 gives 1.3333, so the image is scaled to
                        // 1439x(int)(1439/1.3333) = 1439x1079, and a portrait 3024x4032 gives
                        // 1079x1439. A square image takes the else branches and becomes 1439x1439.
                        double ratio;

                        if (yourSelectedImage.getWidth() > yourSelectedImage.getHeight()){
                            ratio = (double) (yourSelectedImage.getWidth()) / yourSelectedImage.getHeight();
                        } else {
                            ratio = (double) (yourSelectedImage.getHeight()) / yourSelectedImage.getWidth();
                        }

                        // Scale so the longer side is 1439px, keeping the aspect ratio
                        if (yourSelectedImage.getWidth() > yourSelectedImage.getHeight())
                            yourSelectedImage = Bitmap.createScaledBitmap(yourSelectedImage, 1439, (int) (1439 / ratio), false);
                        else
                            yourSelectedImage = Bitmap.createScaledBitmap(yourSelectedImage, (int) (1439 / ratio), 1439, false);

                        // Stored statically so the image survives the view being rebuilt and
                        // onViewCreated can take its reuse branch.
                        mBmap = yourSelectedImage;
                        mImageView.setImageBitmap(yourSelectedImage);

                        // Shows the tap-to-select hint half a second after the image is set.
                        new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tap_screen = new Toast(getActivity());
                                    tap_screen.setView(toastView);
                                    tap_screen.setDuration(Toast.LENGTH_LONG);
                                    tap_screen.setGravity(Gravity.CENTER, 0, 0);
                                    tap_screen.show();


                                }
                            });
                        }
                        }, 500);


                    } else {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mManager.goBack(R.id.fragment_holder);
                            }
                        });


                    }
                    break;
                // The photo activity hands its result through DataStore.mTakenPhoto rather than
                // the intent. A null value returns to the previous fragment.
                case 100:

                    if (DataStore.mTakenPhoto != null){

                        if (resultCode == Activity.RESULT_OK) {


                            double ratio;

                            // Same long-over-short scaling as the gallery case. The result is
                            // written back into DataStore.mTakenPhoto, so it and mBmap then refer
                            // to the same bitmap.
                            if (DataStore.mTakenPhoto.getWidth() > DataStore.mTakenPhoto.getHeight()){
                                ratio = (double) (DataStore.mTakenPhoto.getWidth()) / DataStore.mTakenPhoto.getHeight();
                            } else {
                                ratio = (double) (DataStore.mTakenPhoto.getHeight()) / DataStore.mTakenPhoto.getWidth();
                            }

                            if (DataStore.mTakenPhoto.getWidth() > DataStore.mTakenPhoto.getHeight())
                                DataStore.mTakenPhoto = Bitmap.createScaledBitmap(DataStore.mTakenPhoto, 1439, (int) (1439 / ratio), false);
                            else
                                DataStore.mTakenPhoto = Bitmap.createScaledBitmap(DataStore.mTakenPhoto, (int) (1439 / ratio), 1439, false);



                            mBmap = DataStore.mTakenPhoto;
                            mImageView.setImageBitmap(DataStore.mTakenPhoto);



                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // This toast lives in a local variable, not
                                            // tap_screen, so the cancel in onTouch does not reach
                                            // it.
                                            Toast toast = new Toast(getActivity());
                                            toast.setView(toastView);
                                            toast.setDuration(Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();




                                        }
                                    });
                                }
                            }, 500);


                        } else {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mManager.goBack(R.id.fragment_holder);
                                }
                            });


                        }

                    } else {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mManager.goBack(R.id.fragment_holder);
                            }
                        });

                    }

                    break;
            }
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mManager.goBack(R.id.fragment_holder);
                }
            });
        }


    }

    /**
     * Only notifies the adapter, so callers must replace mColours before calling it.
     */
    public void setupColours(){
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    /**
     * Reads the "type" entry from the manager's bundle. A missing key fails the unboxing cast and
     * a non-Integer fails the cast; both exceptions are swallowed, leaving mType unchanged.
     */
    @Override
    public void attachMaster(fragment_master manager) {
        this.mManager = manager;
        try {
            this.mType = (Integer) manager.getDataBundle().get("type");
        } catch (Exception e){}
    }

    /**
     * The colour bar is repainted from the image view on every event before the action switch,
     * including actions the switch does not handle.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView MainImage = getView().findViewById(R.id.colour_bar);
        MainImage.setImageDrawable(new ColorDrawable(mImageView.getColor()));

        // tap_screen is null until the first hint toast is built, so this cancel can throw; the
        // exception is only logged.
        try {
            tap_screen.cancel();
        } catch (Exception e){
            e.printStackTrace();
        }

        switch (event.getAction())
        {
            // Starts fading the list out only when it is fully visible and no fade-out is already
            // running, so repeated presses do not restart it.
            case MotionEvent.ACTION_DOWN:

                if (mScroll.getAlpha() == 1 && !mFadeOut.isStarted())
                    mFadeOut.start();

                // The view fields drive where the marker is drawn, and the statics keep the same
                // point for later use.
                mImageView.mCircX = (int) event.getX();
                mImageView.mCircY = (int) event.getY();

                CircX = (int) event.getX();
                CircY = (int) event.getY();

                mImageView.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                mImageView.mCircX = (int) event.getX();
                mImageView.mCircY = (int) event.getY();

                CircX = (int) event.getX();
                CircY = (int) event.getY();

                mImageView.invalidate();
                break;
            // On release, the colours are recomputed and the fade-out stops at whatever alpha it
            // reached. After 100 ms the list fades from that alpha back to 1; for example, a list
            // stopped at 0.4 fades from 0.4 to 1 over 500 ms.
            case MotionEvent.ACTION_UP:


                mColours = colour_detection_core.findBestApproximations(mImageView.getColor());
                mFadeOut.cancel();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFadeIn.setFloatValues(mScroll.getAlpha(), 1);
                                mFadeIn.start();
                            }
                        });
                    }
                }, 100);

                // Rebinds the list to the new mColours and returns it to the first, best-matching
                // entry.
                setupColours();
                mScroll.scrollToPosition(0);



                break;
            // Other actions, such as a cancel, are not consumed, although the colour bar was
            // already updated above.
            default:
                return false;
        }
        return true;

    }

    /**
     * While an image is held, back goes through onBack. onBack clears both bitmaps, so opening
     * this fragment again launches a new pick.
     */
    @Override
    public boolean hasBackOverride() {
        return mBmap != null;
    }

    @Override
    public void onBack() {

        mBmap = null;
        DataStore.mTakenPhoto = null;
        mManager.goBack(R.id.fragment_holder);
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    /**
     * Unlike onBack, this leaves mBmap set, so a later view of this fragment reuses the same
     * image.
     */
    @Override
    public void barButtonShortPressed(View v) {
        mManager.goBack(R.id.fragment_holder);
    }

    @Override
    public boolean barButtonLongPressed(View v) {
        return false;
    }

    /**
     * Returns null to hide the extra bar button when showAdditionalButton is false, and the camera
     * icon otherwise.
     */
    @Override
    public Integer getAdditionalButton() {
        if (!showAdditionalButton)
            return null;

        return R.drawable.images_ios_camera;
    }

    public boolean showAdditionalButton = true;

    @Override
    public String getHeader() {
        return "null";
    }

    @Override
    public boolean showBackButton() {
        return true;
    }


    /**
     * Feeds mColours into the custom horizontal list. getCount and onViewCreated both read the
     * static list, so they must see the same replacement.
     */
    private class adapter extends custom_view_horizontal_listview.horizontal_listview_adapter {
        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView() {
            // Inflates a fresh colour block for every holder the list asks for.
            View view = getActivity().getLayoutInflater().inflate(R.layout.inflate_colour_block, null);
            return new viewholder(view);
        }

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder{

            public viewholder(View itemView) {
                super(itemView);
                this.mView = itemView;
            }


        }

        @Override
        public void onViewCreated(View view, int position) {
            // Binds one cell: its name, code, background, text colours, size, favourite icon and
            // click actions.
            final obj_colour colour = mColours.get(position);

            ((TextView)view.findViewById(R.id.cell_name)).setText(colour.mName);
            ((TextView)view.findViewById(R.id.cell_code)).setText(colour.mDisplayCode);


            // mSRGB is used as six hex digits after a hash, so "FF0000" gives red.
            // Color.parseColor throws for text it cannot parse.
            view.findViewById(R.id.cell_parent).setBackgroundColor(Color.parseColor("#" + colour.mSRGB));
            // Each block is width pixels wide and 88 dp tall, with 16 dp start and end margins.
            RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(width, view_utils.dpToPx(getActivity(), 88));

            mParams.setMarginStart(view_utils.dpToPx(getActivity(), 16));
            mParams.setMarginEnd(view_utils.dpToPx(getActivity(), 16));

            // Light colours get charcoal text and icon, and dark ones get white, so the labels
            // contrast with the block.
            if (colour.isLight) {
                ((ImageView)view.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                ((TextView)view.findViewById(R.id.cell_name)).setTextColor(getResources().getColor(R.color.charcoal));
                ((TextView)view.findViewById(R.id.cell_code)).setTextColor(getResources().getColor(R.color.charcoal));
            } else {
                ((ImageView)view.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                ((TextView)view.findViewById(R.id.cell_name)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.cell_code)).setTextColor(Color.WHITE);
            }

            view.setBackgroundColor(Color.TRANSPARENT);

            view.findViewById(R.id.cell_parent).setLayoutParams(mParams);

            // The colour is kept as a tag on both the button and the row, so the click listeners
            // read it from the clicked view instead of the position.
            view.findViewById(R.id.cell_fav_button).setTag(colour);
            view.setTag(colour);

            // Toggles the colour in the favourites of the last used group. If the colour is
            // absent, an add pod is sent; otherwise a remove pod is sent. On success the adapter
            // is refreshed so the icon rebinds, and on failure nothing changes.
            view.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) v.getTag())) {
                        data_favourite_pod mPod = data_favourite_pod.initAdd(getActivity(), (obj_interface_favourable) v.getTag(), DataStore.get().gSetLastGroup());
                        mPod.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> payload) {
                                setupColours();
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        mPod.call();

                    } else {
                        data_favourite_pod mPod = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) v.getTag(), DataStore.get().gSetLastGroup());
                        mPod.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> payload) {
                                setupColours();
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        mPod.call();
                    }

                }
            });

            // The filled icon marks colours already in the current group's favourites, and the
            // open icon marks the rest.
            if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(colour)) {
                ((ImageView)view.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
            } else {
                ((ImageView)view.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
            }

            // Opens the detail fragment for the tapped colour in the same holder, replacing this
            // view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment_colour_selected mFragment = new fragment_colour_selected();
                    mFragment.mColour = (obj_colour) view.getTag();
                    mManager.gotoFragment(mFragment, R.id.fragment_holder);
                }
            });

        }



        /**
         * Follows the current static list, so it changes as soon as mColours is replaced.
         */
        @Override
        public int getCount() {
            return mColours.size();
        }
    }

}
