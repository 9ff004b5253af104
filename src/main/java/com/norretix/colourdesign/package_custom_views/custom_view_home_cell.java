/*
 * Builds, in code, a home-screen card: an image from custom_view_4_3_loader_imageview on top, a
 * white panel beneath it with subtitle, header and swatch rows, and a horizontally scrolling strip
 * of colour chips that straddles the image's bottom edge. init must run once after construction;
 * it creates every child, converts the dp sizes and registers a one-shot layout listener. Once the
 * image has been laid out, that listener calls evaluateLarger or evaluateSizing, chosen by the
 * larger flag; both size the strip from mPromoColours and rebuild one chip per colour. Both
 * favourite buttons check whether mFavourable is in the DataStore favourites list for the last
 * group, then add or remove it through data_favourite_pod; inFav blocks this. mFavourable,
 * mPromoColours, larger and the activity reference must be set before init and the first layout
 * pass for the icons and chips to reflect them.
 */
package com.norretix.colourdesign.package_custom_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Implements the image loader's callback interface, but imageLoaded does nothing, so loading the
 * image never changes this layout.
 */
public class custom_view_home_cell extends RelativeLayout implements custom_view_4_3_loader_imageview.loaderImageInterface {

    /**
     * Activity passed to cell_utils when a textured chip is drawn; it stays null unless addActRef
     * is called before the sizing methods run.
     */
    private Activity act;

    /**
     * Width in pixels of the chip strip's outer layout. Each sizing method recomputes it from the
     * colour count before using it.
     */
    private int mHorizontalScrollWidthMax;

    public RelativeLayout mPromoLayout;

    public LinearLayout mHorizontalChild;

    public HorizontalScrollView mHorizontalScroll;

    public custom_view_4_3_loader_imageview mImageView;

    public TextView mHeaderView, mSubtitleView, mSecondaryHeader;

    public LinearLayout mLayerLayout;
    public LinearLayout mSwatchLayout, mSwatchLayoutBottom;

    /**
     * Chip slot sizes in pixels, set in init from dp. The normal slot width of 66dp is a 58dp chip
     * plus 4dp margins on each side, and the larger 82dp is 74 + 8. mHorizWidthTest is read only
     * by justResize.
     */
    private int mHorizWidth, mHorizWidthLarger, mHorizHeight, mHorizHeightLarger, mHorizWidthTest;
    /**
     * Chip sizes in pixels. The normal 72dp chip height plus 8dp of child padding above and below
     * gives the 88dp strip height; the larger 88dp chip gives the 104dp strip.
     */
    private int mChipWidth, mChipHeight, mChipWidthLarger, mChipHeightLarger;

    /**
     * Set to 16dp and 8dp in init; remove_padding is reused as the strip's side margins and the
     * chip row's vertical padding.
     */
    private int padding, remove_padding;

    public ImageView mFavouriteButton, mFavouriteButton2;

    /**
     * Colours shown as chips, in list order. The list is read when the first layout fires, so it
     * must be filled before then; each sizing method rebuilds the chips from its current contents.
     */
    public LinkedList<obj_colour> mPromoColours = new LinkedList<>();

    /**
     * When true, both favourite buttons ignore clicks entirely.
     */
    public boolean inFav = false;
    /**
     * Chooses evaluateLarger over evaluateSizing in the one-shot layout listener, so it only takes
     * effect if set before the first layout pass.
     */
    public boolean larger = false;

    /**
     * Item whose favourite state the buttons show and toggle; it is looked up with contains in the
     * last group's favourites.
     */
    public obj_interface_favourable mFavourable;

    /**
     * Must be called before a textured colour is rendered, since the texture path hands this
     * reference to cell_utils.
     */
    public void addActRef(Activity m) {
        this.act = m;
    }

    public custom_view_home_cell(Context ctx) {
        super(ctx);
    }

    public custom_view_home_cell(Context ctx, AttributeSet as) {
        super(ctx, as);
    }

    /**
     * Calling this more than once adds a second set of children and another layout listener. The
     * favourite icons are chosen from mFavourable as it is at this moment.
     */
    public void init() {
        mImageView = new custom_view_4_3_loader_imageview(getContext());
        mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The id lets mLayerLayout, and the panel from setupForSingleImage, be placed BELOW the
        // image.
        mImageView.setId(R.id.homeImage);
        addView(mImageView);

        mFavouriteButton = new ImageView(getContext());
        // A 48dp square with 8dp padding on every side leaves a 32dp icon.
        mFavouriteButton.setLayoutParams(new RelativeLayout.LayoutParams(view_utils.dpToPx(getContext(), 48), view_utils.dpToPx(getContext(), 48)));
        mFavouriteButton.setPadding(view_utils.dpToPx(getContext(), 8), view_utils.dpToPx(getContext(), 8), view_utils.dpToPx(getContext(), 8), view_utils.dpToPx(getContext(), 8));
        ((LayoutParams) mFavouriteButton.getLayoutParams()).addRule(ALIGN_PARENT_START);
        ((LayoutParams) mFavouriteButton.getLayoutParams()).setMarginStart(view_utils.dpToPx(getContext(), 8));

        // The icon is set once here from the current membership; later it changes only through the
        // click callbacks.
        if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mFavourable))
            mFavouriteButton.setImageResource(R.drawable.images_favourite_white_filled);
        else
            mFavouriteButton.setImageResource(R.drawable.images_favourite_white_open);

        addView(mFavouriteButton);
        mFavouriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // inFav stops both the add and the remove request, so the button becomes inert.
                if (!inFav) {
                    // Add or remove is decided from membership at click time, not from the icon
                    // currently shown.
                    if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mFavourable)) {
                        // The cast requires this view to be created with an Activity context; any
                        // other Context throws ClassCastException on click.
                        data_favourite_pod favPod = data_favourite_pod.initAdd((Activity) getContext(), mFavourable, DataStore.get().gSetLastGroup());
                        favPod.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> objs) {
                                //update this favourite button
                                mFavouriteButton.setImageResource(R.drawable.images_favourite_white_filled);
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        // The icon switches to filled only in onSuccess. On failure nothing
                        // changes, so the icon keeps its previous state.
                        favPod.call();
                    } else {
                        // Remove path; on success the icon goes back to the open outline.
                        data_favourite_pod favPod = data_favourite_pod.initRemove((Activity) getContext(), mFavourable, DataStore.get().gSetLastGroup());
                        favPod.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> objs) {
                                //update this favourite button
                                mFavouriteButton.setImageResource(R.drawable.images_favourite_white_open);
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        favPod.call();
                    }
                }
            }
        });

        // Second favourite button for the header row. It starts GONE, and each button's callbacks
        // update only that button's own icon.
        mFavouriteButton2 = new ImageView(getContext());
        mFavouriteButton2.setPadding(view_utils.dpToPx(getContext(), 8), view_utils.dpToPx(getContext(), 8), view_utils.dpToPx(getContext(), 8), view_utils.dpToPx(getContext(), 8));
        mFavouriteButton2.setLayoutParams(new LinearLayout.LayoutParams(view_utils.dpToPx(getContext(), 48), view_utils.dpToPx(getContext(), 48)));

        if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mFavourable))
            mFavouriteButton2.setImageResource(R.drawable.images_favourite_white_filled);
        else
            mFavouriteButton2.setImageResource(R.drawable.images_favourite_white_open);

        // SRC_ATOP recolours the white icon charcoal so it shows against the white panel, unlike
        // the first button, which sits over the image.
        mFavouriteButton2.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP));
        // Same add/remove logic as the first button, keyed on the same group and item.
        mFavouriteButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!inFav) {
                    if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mFavourable)) {
                        data_favourite_pod favPod = data_favourite_pod.initAdd((Activity) getContext(), mFavourable, DataStore.get().gSetLastGroup());
                        favPod.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> objs) {
                                //update this favourite button
                                mFavouriteButton2.setImageResource(R.drawable.images_favourite_white_filled);
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        favPod.call();
                    } else {
                        data_favourite_pod favPod = data_favourite_pod.initRemove((Activity) getContext(), mFavourable, DataStore.get().gSetLastGroup());
                        favPod.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> objs) {
                                //update this favourite button
                                mFavouriteButton2.setImageResource(R.drawable.images_favourite_white_open);
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        favPod.call();
                    }
                }
            }
        });


        // Placeholder params only; evaluateSizing and evaluateLarger replace them with exact pixel
        // sizes.
        mPromoLayout = new RelativeLayout(getContext());
        mPromoLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mLayerLayout = new LinearLayout(getContext());
        mLayerLayout.setOrientation(LinearLayout.VERTICAL);
        mLayerLayout.setBackgroundColor(Color.WHITE);
        // Full-width white panel anchored under the image; its top padding, set later, leaves room
        // for the overlapping strip.
        mLayerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) mLayerLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.homeImage);
        ((LayoutParams) mLayerLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_START);
        addView(mLayerLayout);

        mSubtitleView = new TextView(getContext());
        mSubtitleView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        // Fixed 24dp height, so long subtitles are clipped rather than growing the panel.
        mSubtitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getContext(), 24)));
        mLayerLayout.addView(mSubtitleView);

        LinearLayout headLayout = new LinearLayout(getContext());
        headLayout.setOrientation(LinearLayout.HORIZONTAL);
        headLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mHeaderView = new TextView(getContext());
        mHeaderView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        mHeaderView.setTextColor(Color.BLACK);
        mHeaderView.setGravity(Gravity.CENTER_VERTICAL);
        mHeaderView.setMaxLines(1);
        // Zero width with weight 1 gives the header whatever the row has left after the 48dp
        // favourite button.
        mHeaderView.setLayoutParams(new LinearLayout.LayoutParams(0, view_utils.dpToPx(getContext(), 48)));
        ((LinearLayout.LayoutParams) mHeaderView.getLayoutParams()).weight = 1f;
        mHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        headLayout.addView(mHeaderView);
        headLayout.addView(mFavouriteButton2);
        // Hidden by default; making it visible is left to callers.
        mFavouriteButton2.setVisibility(GONE);
        mLayerLayout.addView(headLayout);

        // Two horizontal rows, each pushed down 8dp by a top margin; they are created empty here.
        mSwatchLayout = new LinearLayout(getContext());
        mSwatchLayoutBottom = new LinearLayout(getContext());

        mSwatchLayout.setId(R.id.swatchHolder);
        mSwatchLayoutBottom.setId(R.id.swatchHolderBottom);

        mSwatchLayout.setOrientation(LinearLayout.HORIZONTAL);
        mSwatchLayoutBottom.setOrientation(LinearLayout.HORIZONTAL);

        mSwatchLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mSwatchLayoutBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ((LinearLayout.LayoutParams) mSwatchLayout.getLayoutParams()).setMargins(0, view_utils.dpToPx(getContext(), 8), 0, 0);
        ((LinearLayout.LayoutParams) mSwatchLayoutBottom.getLayoutParams()).setMargins(0, view_utils.dpToPx(getContext(), 8), 0, 0);

        mLayerLayout.addView(mSwatchLayout);
        mLayerLayout.addView(mSwatchLayoutBottom);

        // The scroll view holds a single horizontal LinearLayout, and the chips are added to that
        // layout.
        mHorizontalScroll = new HorizontalScrollView(getContext());
        mHorizontalScroll.setBackgroundResource(R.drawable.drawable_bg_round_rect_chips_home);

        mHorizontalChild = new LinearLayout(getContext());
        mHorizontalChild.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mHorizontalChild.setOrientation(LinearLayout.HORIZONTAL);

        mHorizontalScroll.addView(mHorizontalChild);
        //Add to mPromoLayout
        mPromoLayout.addView(mHorizontalScroll);

        // Added last, so RelativeLayout draws the strip on top of the image and the panel it
        // overlaps.
        addView(mPromoLayout);

        // Converted once here; every later sizing call uses these pixel values.
        mHorizWidth = view_utils.dpToPx(getContext(), 66);
        mHorizWidthLarger = view_utils.dpToPx(getContext(), 82);
        mHorizWidthTest = view_utils.dpToPx(getContext(), 76);
        mHorizHeight = view_utils.dpToPx(getContext(), 88);
        mHorizHeightLarger = view_utils.dpToPx(getContext(), 104);

        mChipWidth = view_utils.dpToPx(getContext(), 58);
        mChipWidthLarger = view_utils.dpToPx(getContext(), 74);
        mChipHeight = view_utils.dpToPx(getContext(), 72);
        mChipHeightLarger = view_utils.dpToPx(getContext(), 88);

        padding = view_utils.dpToPx(getContext(), 16);
        remove_padding = view_utils.dpToPx(getContext(), 8);

        // Top padding is half the normal strip height plus 8dp, which is 44 + 8 = 52dp, so the
        // text starts below the half of the strip that hangs over the panel.
        mLayerLayout.setPadding(view_utils.dpToPx(getContext(), 16), (mHorizHeight / 2) + remove_padding, view_utils.dpToPx(getContext(), 16), view_utils.dpToPx(getContext(), 16));
        // 8dp above and below the chips gives the 88dp strip height: 8 + 72 + 8.
        mHorizontalChild.setPadding(0, remove_padding, 0, remove_padding);
        mHorizontalScroll.setPadding(remove_padding, 0, remove_padding, 0);

        // Sizing waits for a global layout because the strip's offset needs the image's measured
        // top and height, which are zero before layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the listener runs exactly once; otherwise the setLayoutParams
                // calls in the sizing methods would trigger another layout and call it again.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (larger)
                    evaluateLarger();
                else
                    evaluateSizing();
            }
        });
    }

    /**
     * Adds another white panel under the image, drawn over mLayerLayout because it is added later,
     * holding a 22sp header and a small edit icon.
     */
    public void setupForSingleImage() {
        RelativeLayout childLayout = new RelativeLayout(getContext());
        childLayout.setBackgroundColor(Color.WHITE);
        childLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) childLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.homeImage);
        ((LayoutParams) childLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_START);
        addView(childLayout);

        mSecondaryHeader = new TextView(getContext());
        mSecondaryHeader.setText("test");
        // The id is the anchor the edit icon aligns to.
        mSecondaryHeader.setId(R.id.secHeader);

        mSecondaryHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        mSecondaryHeader.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mSecondaryHeader.setGravity(Gravity.CENTER_VERTICAL);
        mSecondaryHeader.setTextColor(Color.BLACK);
        ((LayoutParams) mSecondaryHeader.getLayoutParams()).setMargins(view_utils.dpToPx(getContext(), 16), view_utils.dpToPx(getContext(), 16), 0, 0);
        childLayout.addView(mSecondaryHeader);

        ImageView imageView = new ImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view_utils.dpToPx(getContext(), 24), view_utils.dpToPx(getContext(), 24));
        // Top-aligned with the header and placed right of it, offset 8dp, so the icon sits after
        // the text's first line.
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.secHeader);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.secHeader);
        params.setMarginStart(view_utils.dpToPx(getContext(), 8));
        imageView.setImageResource(android.R.drawable.ic_menu_edit);
        // SRC_ATOP tints the platform edit icon a mid grey.
        imageView.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#666666"), PorterDuff.Mode.SRC_ATOP));
        imageView.setLayoutParams(params);
        childLayout.addView(imageView);
    }

    /**
     * Rebuilds the chips and resizes the strip without touching its height, top offset, the
     * favourite button or visibility. It also skips the texture path. Each colour takes
     * mHorizWidthTest plus 8dp, capped at 3.5 widths; for example, five colours give 5 × 84 =
     * 420dp, capped to 266dp, plus 12 = 278dp.
     */
    public void justResize() {
        mHorizontalScrollWidthMax = mPromoColours.size() * (mHorizWidthTest + remove_padding);

        if (mHorizontalScrollWidthMax > (int) (mHorizWidthTest * 3.5))
            mHorizontalScrollWidthMax = (int) (mHorizWidthTest * 3.5);
        // 12dp extra here, which the scroll view's width subtracts again below.
        mHorizontalScrollWidthMax += view_utils.dpToPx(getContext(), 12);

        ((LayoutParams) mPromoLayout.getLayoutParams()).width = mHorizontalScrollWidthMax;
        ((LayoutParams) mHorizontalScroll.getLayoutParams()).width = mHorizontalScrollWidthMax - view_utils.dpToPx(getContext(), 12);
        ((LayoutParams) mHorizontalScroll.getLayoutParams()).addRule(ALIGN_PARENT_START);

        // Clearing first keeps repeated calls from stacking duplicate chips.
        mHorizontalChild.removeAllViews();
        int count = 0;
        for (obj_colour ch : mPromoColours) {
            try {
                RelativeLayout itemHolder = new RelativeLayout(getContext());
                ImageView swatch = new ImageView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mChipWidth, mChipHeight);
                // The first chip gets only an end margin, the last only a start margin and the
                // others both, giving 8dp between neighbours and none at the outer edges. A single
                // colour takes the first branch.
                if (count == 0) {
                    params.setMarginEnd(view_utils.dpToPx(getContext(), 4));
                } else if (count == mPromoColours.size() - 1) {
                    params.setMarginStart(view_utils.dpToPx(getContext(), 4));
                } else {
                    params.setMarginEnd(view_utils.dpToPx(getContext(), 4));
                    params.setMarginStart(view_utils.dpToPx(getContext(), 4));
                }
                swatch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                itemHolder.setLayoutParams(params);
                swatch.setImageResource(R.drawable.drawable_bg_round_rect_chips);
                try {
                    // mSRGB is read as hex digits after "#". If parsing fails the exception is
                    // swallowed and the chip keeps its untinted drawable.
                    swatch.setColorFilter(Color.parseColor("#" + ch.mSRGB));
                } catch (Exception e) {

                }

                TextView content = new TextView(getContext());
                // isLight picks charcoal text; otherwise the label is white for contrast.
                if (ch.isLight)
                    content.setTextColor(getResources().getColor(R.color.charcoal));
                else
                    content.setTextColor(Color.WHITE);
                content.setText(ch.mDisplayCode);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                content.setGravity(Gravity.CENTER);
                content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                ((LayoutParams) content.getLayoutParams()).addRule(ALIGN_PARENT_BOTTOM);
                ((LayoutParams) content.getLayoutParams()).setMargins(0, 0, 0, view_utils.dpToPx(getContext(), 8));

                itemHolder.addView(swatch);
                itemHolder.addView(content);

                mHorizontalChild.addView(itemHolder);

                // Reached only when the item was added; an item that throws is skipped without
                // advancing count.
                count++;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Uses 66dp per colour, capped at 3.5 slots (231dp), plus 20dp. Two colours give 132 + 20 =
     * 152dp with a 140dp scroll view; five colours give 231 + 20 = 251dp with a 239dp scroll view.
     */
    public void evaluateSizing() {
        // Skips all sizing if the list was set to null, leaving the strip as init left it.
        if (mPromoColours != null) {
            mHorizontalScrollWidthMax = mPromoColours.size() * (mHorizWidth);

            if (mHorizontalScrollWidthMax > (int) (mHorizWidth * 3.5))
                mHorizontalScrollWidthMax = (int) (mHorizWidth * 3.5);
            mHorizontalScrollWidthMax += view_utils.dpToPx(getContext(), 20);

            // New params drop any earlier rules. The top margin is the image's bottom minus half
            // the strip height; for example, an image ending at 300dp puts an 88dp strip at 256dp,
            // straddling the edge.
            mPromoLayout.setLayoutParams(new RelativeLayout.LayoutParams(mHorizontalScrollWidthMax, mHorizHeight));
            ((LayoutParams) mPromoLayout.getLayoutParams()).setMargins(0, mImageView.getTop() + mImageView.getHeight() - mHorizHeight / 2, 0, 0);
            ((LayoutParams) mFavouriteButton.getLayoutParams()).setMargins(0, mImageView.getTop() + mImageView.getHeight() - view_utils.dpToPx(getContext(), 56), 0, 0);
            ((LayoutParams) mPromoLayout.getLayoutParams()).addRule(ALIGN_PARENT_END);

            // 12dp end padding keeps the scroll view off the card's right edge, which the strip is
            // aligned to by ALIGN_PARENT_END.
            mPromoLayout.setPaddingRelative(0, 0, view_utils.dpToPx(getContext(), 12), 0);

            // New params replace the scroll view's earlier ones; it gets the full strip height and
            // 8dp margins on each side.
            mHorizontalScroll.setLayoutParams(new LayoutParams(mHorizontalScrollWidthMax - view_utils.dpToPx(getContext(), 12), mHorizHeight));
            ((LayoutParams) mHorizontalScroll.getLayoutParams()).setMarginStart(remove_padding);
            ((LayoutParams) mHorizontalScroll.getLayoutParams()).setMarginEnd(remove_padding);

            ((LayoutParams) mHorizontalScroll.getLayoutParams()).addRule(ALIGN_PARENT_START);

            // Cleared so every layout-driven call shows exactly the current colours once.
            mHorizontalChild.removeAllViews();
            int count = 0;
            for (obj_colour ch : mPromoColours) {
                try {
                    RelativeLayout itemHolder = new RelativeLayout(getContext());
                    ImageView swatch = new ImageView(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mChipWidth, mChipHeight);
                    // The same margin scheme as justResize: 8dp gaps between chips and none at the
                    // ends.
                    if (count == 0) {
                        params.setMarginEnd(view_utils.dpToPx(getContext(), 4));
                    } else if (count == mPromoColours.size() - 1) {
                        params.setMarginStart(view_utils.dpToPx(getContext(), 4));
                    } else {
                        params.setMarginEnd(view_utils.dpToPx(getContext(), 4));
                        params.setMarginStart(view_utils.dpToPx(getContext(), 4));
                    }
                    swatch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    itemHolder.setLayoutParams(params);
                    swatch.setImageResource(R.drawable.drawable_bg_round_rect_chips);
                    // A bad hex value leaves the chip untinted instead of stopping the loop.
                    try {
                        swatch.setColorFilter(Color.parseColor("#" + ch.mSRGB));
                    } catch (Exception e) {

                    }
                    TextView content = new TextView(getContext());
                    if (ch.isLight)
                        content.setTextColor(getResources().getColor(R.color.charcoal));
                    else
                        content.setTextColor(Color.WHITE);
                    content.setText(ch.mDisplayCode);
                    content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    content.setGravity(Gravity.CENTER);
                    content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    ((LayoutParams) content.getLayoutParams()).addRule(ALIGN_PARENT_BOTTOM);
                    ((LayoutParams) content.getLayoutParams()).setMargins(0, 0, 0, view_utils.dpToPx(getContext(), 8));

                    itemHolder.addView(swatch);
                    itemHolder.addView(content);

                    // Textured colours have their drawable cleared and filled by cell_utils, which
                    // gets the chip's pixel size and the activity from addActRef.
                    if (ch.isTexture()) {
                        swatch.setImageDrawable(null);
                        new cell_utils().getSpecialtyColour(0, act, ch, swatch, new Point(mChipWidth, mChipHeight), true);
                    }

                    mHorizontalChild.addView(itemHolder);

                    count++;
                } catch (Exception e) {

                }
            }
            // INVISIBLE, not GONE, so an empty strip still keeps its measured size.
            if (mPromoColours.isEmpty())
                mPromoLayout.setVisibility(View.INVISIBLE);
            else
                mPromoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as evaluateSizing with the larger constants. Five colours give 82 × 3.5 = 287dp,
     * plus 20 = 307dp, and the strip is 104dp tall, so its top sits 52dp above the image's bottom
     * edge.
     */
    public void evaluateLarger() {
        if (mPromoColours != null) {
            mHorizontalScrollWidthMax = mPromoColours.size() * (mHorizWidthLarger);

            if (mHorizontalScrollWidthMax > (int) (mHorizWidthLarger * 3.5))
                mHorizontalScrollWidthMax = (int) (mHorizWidthLarger * 3.5);
            mHorizontalScrollWidthMax += view_utils.dpToPx(getContext(), 20);

            mPromoLayout.setLayoutParams(new RelativeLayout.LayoutParams(mHorizontalScrollWidthMax, mHorizHeightLarger));
            ((LayoutParams) mPromoLayout.getLayoutParams()).setMargins(0, mImageView.getTop() + mImageView.getHeight() - mHorizHeightLarger / 2, 0, 0);
            ((LayoutParams) mFavouriteButton.getLayoutParams()).setMargins(0, mImageView.getTop() + mImageView.getHeight() - view_utils.dpToPx(getContext(), 56), 0, 0);
            ((LayoutParams) mPromoLayout.getLayoutParams()).addRule(ALIGN_PARENT_END);

            mPromoLayout.setPaddingRelative(0, 0, view_utils.dpToPx(getContext(), 12), 0);

            mHorizontalScroll.setLayoutParams(new LayoutParams(mHorizontalScrollWidthMax - view_utils.dpToPx(getContext(), 12), mHorizHeightLarger));
            ((LayoutParams) mHorizontalScroll.getLayoutParams()).setMarginStart(remove_padding);
            ((LayoutParams) mHorizontalScroll.getLayoutParams()).setMarginEnd(remove_padding);

            ((LayoutParams) mHorizontalScroll.getLayoutParams()).addRule(ALIGN_PARENT_START);

            mHorizontalChild.removeAllViews();
            int count = 0;
            for (obj_colour ch : mPromoColours) {
                try {
                    RelativeLayout itemHolder = new RelativeLayout(getContext());
                    ImageView swatch = new ImageView(getContext());

                    // Larger chips: 74 × 88dp.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mChipWidthLarger, mChipHeightLarger);
                    if (count == 0) {
                        params.setMarginEnd(view_utils.dpToPx(getContext(), 4));
                    } else if (count == mPromoColours.size() - 1) {
                        params.setMarginStart(view_utils.dpToPx(getContext(), 4));
                    } else {
                        params.setMarginEnd(view_utils.dpToPx(getContext(), 4));
                        params.setMarginStart(view_utils.dpToPx(getContext(), 4));
                    }
                    swatch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    itemHolder.setLayoutParams(params);
                    swatch.setImageResource(R.drawable.drawable_bg_round_rect_chips);
                    try {
                        swatch.setColorFilter(Color.parseColor("#" + ch.mSRGB));
                    } catch (Exception e) {

                    }
                    TextView content = new TextView(getContext());

                    if (ch.isLight)
                        content.setTextColor(getResources().getColor(R.color.charcoal));
                    else
                        content.setTextColor(Color.WHITE);
                    content.setText(ch.mDisplayCode);
                    content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    // Here the labels are limited to one line and end with an ellipsis, so long
                    // codes cannot grow taller than the chip.
                    content.setMaxLines(1);
                    content.setEllipsize(TextUtils.TruncateAt.END);
                    content.setGravity(Gravity.CENTER);
                    content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    ((LayoutParams) content.getLayoutParams()).addRule(ALIGN_PARENT_BOTTOM);
                    ((LayoutParams) content.getLayoutParams()).setMargins(0, 0, 0, view_utils.dpToPx(getContext(), 8));

                    itemHolder.addView(swatch);
                    itemHolder.addView(content);

                    if (ch.isTexture()) {
                        swatch.setImageDrawable(null);
                        // The texture is requested at the larger chip size so it fills the bigger
                        // swatch.
                        new cell_utils().getSpecialtyColour(0, act, ch, swatch, new Point(mChipWidthLarger, mChipHeightLarger), true);
                    }

                    mHorizontalChild.addView(itemHolder);

                    count++;
                } catch (Exception e) {

                }
            }
            // An empty list hides the strip but keeps its layout space.
            if (mPromoColours.isEmpty())
                mPromoLayout.setVisibility(View.INVISIBLE);
            else
                mPromoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty callback: nothing in this card reacts when the image finishes loading.
     */
    @Override
    public void imageLoaded() {
    }
}
