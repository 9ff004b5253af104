/*
 * Builds a scrollable shopping list of painting projects and lets the user add or remove products
 * per painted area, manage each project's dealer and share a rendered list image. generateData
 * walks each project's images and areas into a flat list of typed row bundles in mData, and
 * records one header range per project on the custom list view. The nested adapter inflates a
 * layout for each row from its type string. init first resets the list, then loads projects in one
 * of three ways (cache download, online shopping-list fetch, or offline loading), and each way
 * ends in initData rebuilding the rows. Row clicks open dealer or product fragments through the
 * fragment_master and its data bundle. The share flows render an image, send it through an
 * ACTION_SEND chooser, and with request code 100 offer to mark the project complete.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.Pair;
import com.norretix.colourdesign.custom_classes.PostFetch;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_cache.aggressive_cache;
import com.norretix.colourdesign.package_custom_views.custom_view_extended_listview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_constructed_callback;
import com.norretix.colourdesign.package_data.data_offline_callbacks;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_data.data_product_wizard;
import com.norretix.colourdesign.package_data.data_redesign_share_engine;
import com.norretix.colourdesign.package_data.data_shopping_list_store;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_interfaces.reload_required;
import com.norretix.colourdesign.package_interfaces.value_listener;
import com.norretix.colourdesign.package_network.bitmap_callback;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_objects.extra_objs.shopping_details_bundle;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.file_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class fragment_shopping_list extends extended_fragment implements bar_button_listener, bitmap_list_callback, reload_required, value_listener {

    /**
     * Display height in pixels, rewritten on every onCreateView; it stays -1 until the first view
     * is created.
     */
    public static int mHeight = -1;

    /**
     * Maps each shopping_details_bundle to a row view by its mType string. For every type named in
     * initView, a new layout is inflated on each getView call, so convertView is only passed
     * through for unknown types. Because the class is static, it reaches the host only through the
     * fields the fragment assigns.
     */
    private static class shopping_list_adapter extends BaseAdapter {

        /**
         * Stands in for Fragment.getActivity, since a static nested adapter has no fragment; it
         * returns whatever activity generateData stored in mAct.
         */
        private Activity getActivity() {
            return mAct;
        }
        /**
         * The fragment assigns its own mData instance here, so rebuilt rows appear after
         * notifyDataSetChanged. init swaps in an empty list before detaching the adapter.
         */
        public List<shopping_details_bundle> mSubData;
        public Activity mAct;
        public extended_fragment mParent;
        public reload_required mReload;
        /**
         * Keyed by list position and holding the textured colour and its target ImageView until
         * the bitmap arrives; the callback removes the entry once the image is set.
         */
        private SparseArray<dual_container<obj_colour, View>> mViews = new SparseArray<>();
        /**
         * The bundle whose image-header share button was tapped last; the background share thread
         * reads it instead of the click's local variable.
         */
        private shopping_details_bundle mSelectedBundle;
        /**
         * Set to forward to share_func, so the argument is a header index into mUsedProjects.
         */
        public share_listener share;
        /**
         * Points at the fragment's handoverValue, which stores the image/area pair used to restore
         * the scroll position after a reload.
         */
        public value_listener value_pass;

        @Override
        public int getCount() {
            return mSubData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            shopping_details_bundle bundle = mSubData.get(position);

            View v = initView(convertView, bundle);

            switch (bundle.mType) {
                case "chip_head":
                    ImageView main_id = v.findViewById(R.id.chip_main_image);
                    // SRC_IN draws the area colour only where the chip image has opaque pixels, so
                    // the chip's shape keeps the painted colour.
                    main_id.setColorFilter(new PorterDuffColorFilter(bundle.m_area.getIntColor(), PorterDuff.Mode.SRC_IN));

                    TextView mid = v.findViewById(R.id.display_code);
                    mid.setText(bundle.m_area.getColour().mDisplayCode);
                    // Light colours get charcoal text and dark colours white, which keeps the code
                    // readable on the chip.
                    mid.setTextColor(bundle.m_area.getColour().isLight ? getActivity().getResources().getColor(R.color.charcoal) : Color.WHITE);

                    TextView cident = v.findViewById(R.id.colour_name);
                    cident.setText(bundle.m_area.getColour().mName);

                    TextView aname = v.findViewById(R.id.area_name);
                    aname.setText(bundle.m_area.name);

                    final obj_colour col = bundle.m_area.getColour();
                    // Textured colours need a bitmap fetched asynchronously, so the position is
                    // stored as the key and handed back in bitmapReceived to find the right view.
                    if (col.isTexture()) {
                        mViews.put(position, new dual_container<obj_colour, View>(col, v.findViewById(R.id.chip_spec_image)));

                        cell_utils utils = new cell_utils();
                        utils.getSpecialtyColour(position, col, new bitmap_callback() {
                            @Override
                            public void bitmapReceived(final int key, Bitmap bmap) {
                                // The corners are rounded with a radius of 7dp converted to
                                // pixels, before the work moves to the UI thread.
                                final Bitmap bmp = bitmap_utils.roundBitmapEdges(bmap, view_utils.dpToPx(getActivity(), 7));
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any exception here, such as a missing entry for the key,
                                        // is caught and printed, so the UI-thread runnable never
                                        // throws.
                                        try {
                                            ((ImageView) mViews.get(key).mObj2).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            ((ImageView) mViews.get(key).mObj2).setImageBitmap(bmp);
                                            mViews.remove(key);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });

                    }

                    break;

                case "image_head":
                    TextView treated_surface = v.findViewById(R.id.cell_title);
                    treated_surface.setText(bundle.m_image.mTitle);

                    // The row's bundle rides on the button as its tag, so the shared click
                    // listener reads the bundle of the row that was actually tapped.
                    v.findViewById(R.id.share).setTag(bundle);
                    v.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final shopping_details_bundle selected = (shopping_details_bundle) v.getTag();
                            mSelectedBundle = selected;
                            // The loader is shown before image generation moves to a background
                            // thread; onActivityResult hides it when the chooser returns.
                            DataStore.get().mNavCenter.showLoader(true);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    data_redesign_share_engine.generate_shopping_list_image_share(getActivity(), mSelectedBundle.m_project, mSelectedBundle.m_image, new data_redesign_share_engine.share_callback() {
                                        @Override
                                        public void shared(final String file) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent share = new Intent(Intent.ACTION_SEND);
                                                    share.setType("image/jpeg");

                                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                                        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", new File(file)));
                                                    } else {
                                                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                                                    }
                                                    // Started through mParent so that the result reaches
                                                    // the fragment's onActivityResult. Request code 10
                                                    // only hides the loader and never triggers the
                                                    // complete-project prompt, which needs 100.
                                                    mParent.startActivityForResult(Intent.createChooser(share, "Share Image"), 10);
                                                }
                                            });

                                        }
                                    });
                                }
                            }).start();

                        }
                    });

                    break;

                case "product":
                    // A product row whose product is null keeps its freshly inflated layout with
                    // no title, litres or image.
                    if (bundle.m_product.getProduct() != null) {
                        TextView prod_title = v.findViewById(R.id.cell_title);
                        prod_title.setText(bundle.m_product.getProduct().getTitle());
                    } else {
                        break;
                    }


                    // estimatedArea is a string, so a non-numeric value makes parseDouble throw
                    // NumberFormatException during getView.
                    double est_area = Double.parseDouble(bundle.m_area.estimatedArea);
                    double singleCoatCoverage = bundle.m_product.getProduct().getSquareMetres();

                    double coats = bundle.m_product.getProduct().getCoats();

                    // Litres are the area divided by the product's getSquareMetres value, times
                    // the coats, rounded up to a whole number. Example: 25 / 12 × 2 = 4.1667,
                    // floor 4, then 5 Ltrs; 30 / 12 × 2 = 5.0 stays 5.
                    double neededCoverage = est_area / singleCoatCoverage;
                    double totalCoverage = coats * neededCoverage;
                    int litres = 0;
                    // Zero or negative totals, and a NaN total from 0 / 0, fail this test and show
                    // 0 Ltrs.
                    if (totalCoverage > 0) {
                        litres = (int) Math.floor(totalCoverage);
                        if (totalCoverage > litres) {
                            litres += 1;
                        }
                    }

                    TextView litres_field = v.findViewById(R.id.textView37);
                    litres_field.setText(litres + " Ltrs");

                    // end is true only for the last product of an area, as set in generateData,
                    // and that row alone gets the outlined selectable background.
                    if (bundle.end) {
                        ((ImageView) v.findViewById(R.id.imageView76)).setBackgroundResource(R.drawable.drawable_white_grey_outline_selectable);
                    }


                    // The holder's position is -1, matching setPosition(-1), and the callback uses
                    // only its image view.
                    global_static_vars.view_holder holder = new global_static_vars.view_holder();
                    holder.mLoaderImage = v.findViewById(R.id.product_cell);
                    holder.mPosition = -1;

                    // The request pairs a format template with the product's promo image, and
                    // names a per-product file under the cache manager's image path keyed by
                    // product id. The callback sets the bitmap on the UI thread.
                    image_fetch fetch = new image_fetch().Builder()
                            .setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s")
                            .setCommands(bundle.m_product.getProduct().getPromoImage())
                            .setCallback(new bitmap_list_callback() {
                                @Override
                                public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                holder.mLoaderImage.setImageBitmap(bmap);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            })
                            .addHolder(holder)
                            .setPosition(-1)
                            .setFilepath(DataStore.get().getCacheManager().imageCachePath + "product_" + bundle.m_product.getProduct().getId() + ".jpg")
                            .create();

                    new PostFetch(fetch);

                    View bucket = v.findViewById(R.id.bucket);
                    bucket.setTag(bundle);
                    // Removal works off the tapped view's tag. The image/area pair is handed over
                    // first so the rebuilt list can scroll back to that area.
                    bucket.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shopping_details_bundle b = (shopping_details_bundle) v.getTag();
                            value_pass.handoverValue(new Pair<String, String>(b.m_image.mId, b.m_area.a_id));
                            // A primary product removes every item stored for this project, image
                            // and area. Any other product removes only its own item. Both success
                            // paths reload the whole list on the UI thread.
                            if (b.m_product.mIsPrimary) {
                                DataStore.get().getShoppingListStore().remove_items_by_area_id(b.m_project.mProjectId, b.m_image.mId, b.m_area.a_id, new it_done() {
                                    @Override
                                    public void it_done() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mReload.reload();
                                            }
                                        });

                                    }
                                });
                            } else {
                                DataStore.get().getShoppingListStore().remove_item(b.m_product, new data_shopping_list_store.shopping_list_callback() {
                                    @Override
                                    public void __sl_item_added() {

                                    }

                                    @Override
                                    public void __sl_item_removed() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mReload.reload();
                                            }
                                        });

                                    }

                                    // An error or an add event leaves the list as it was, with no
                                    // reload.
                                    @Override
                                    public void __sl_item_error() {

                                    }
                                });
                            }


                        }
                    });
                    break;

                case "product_add":
                    TextView addProd = v.findViewById(R.id.cell_title);
                    // Shows a label from the language store; a tap is handled by the fragment's
                    // item click listener, not here.
                    addProd.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_button_select_finish));
                    break;

                case "header":
                    TextView prName = v.findViewById(R.id.text_view);
                    prName.setText(bundle.m_project.mProjectName);

                    // m_position is the project's header index, the same index into mUsedProjects
                    // that share_func uses.
                    v.findViewById(R.id.share_button).setTag(bundle.m_position);
                    v.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = (int) v.getTag();
                            share.share(pos);
                        }
                    });

                    break;

                case "dealer_info":
                    TextView name = v.findViewById(R.id.name);
                    // generateData adds the project's own dealer info to the dealer store when the
                    // id is unknown, so this lookup is expected to find it.
                    name.setText(DataStore.get().getDealerStore().getDealerById(bundle.m_project.mDealerId).getTitle());
                    TextView addr = v.findViewById(R.id.address);
                    addr.setText(DataStore.get().getDealerStore().getDealerById(bundle.m_project.mDealerId).getAddress());
                    break;
                case "empty":
                    TextView empty = v.findViewById(R.id.no_items);
                    empty.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_no_items));
                    break;

                default:
                    break;
            }

            return v;

        }

        /**
         * Inflates a fresh layout for each known type and returns the passed-in view for unknown
         * types. The type strings must match those used in generateData and getView.
         */
        private View initView(View v, shopping_details_bundle bundle) {
            switch (bundle.mType) {
                case "chip_head":
                    // Inflating with a null parent drops the layout root's parameters, so
                    // AbsListView.LayoutParams are set explicitly right after.
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.shopping_list_single_cell, null);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;

                case "image_head":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.shopping_list_image_header, null);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;

                case "product":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.shopping_list_product, null);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;

                case "product_add":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.shopping_list_add_product, null);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;

                case "header":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.shopping_list_toppal, null);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;

                case "assign_dealer":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.project_details_dealer_cell, null);
                    ((TextView) v.findViewById(R.id.cell_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_button_assign_dealer));
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;

                case "change_dealer":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.project_details_dealer_change_cell, null);
                    ((TextView) v.findViewById(R.id.cell_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_button_change_dealer));
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;

                case "dealer_info":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.project_details_your_dealer_cell, null);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;

                case "empty":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.shopping_list_no_items, null);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;

                case "dealer_text":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.project_details_dealer_title, null);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    ((TextView) v).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_label_selected_dealer));
                    break;

                case "space":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.shopping_list_space, null);
                    // Spacer rows have a fixed height of 16dp and take the place of list dividers,
                    // which are set to zero height.
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 16)));
                    break;

                case "space_bottom":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.shopping_list_space, null);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 16)));
                    break;

                case "share":
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.shopping_list_share_cell, null);
                    ((TextView) v.findViewById(R.id.cell_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_share));
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;

                default:
                    break;
            }

            return v;
        }


    }

    /**
     * Set through attachMaster and used to switch fragments and to hand data bundles to them.
     */
    private fragment_master Manager;
    /**
     * All rows in display order; a row's index here is its list position, and initData clears it
     * before each rebuild.
     */
    private ArrayList<shopping_details_bundle> mData = new ArrayList<>();

    private custom_view_extended_listview mListView;

    @Override
    public void attachMaster(fragment_master fm) {
        Manager = fm;
    }

    private List<obj_project> mProjects;
    /**
     * When set, only this project is listed and the back button is shown.
     */
    public obj_project mProject = null;

    /**
     * Set by callers to show the back button even when every project is listed.
     */
    public boolean force_back = false;

    @Override
    public boolean showBackButton() {
        return mProject != null || force_back;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupFragment inflates the layout, and onCreateView returns whatever getView() then
        // yields.
        setupFragment(R.layout.fragment_layout_my_shopping_list, LayoutInflater.from(getActivity()));

        mListView = getView().findViewById(R.id.shopping_list_listview);

        mListView.getListView().setDividerHeight(0);

        mListView.mHeaderView.setBackgroundColor(Color.parseColor("#999999"));
        mListView.mHeaderView.setTextColor(Color.WHITE);
        mListView.mHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);

        // Records the display size in pixels; only the height is kept in the static mHeight.
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        mHeight = point.y;

        // Header indices restart at 0 with each new view, so the project list they index must be
        // empty too.
        mUsedProjects.clear();

        return getView();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onResume also calls init, so on first display init runs once here and again on resume.
        init();
    }

    /**
     * The project being shared; onActivityResult reads it to decide whether to offer completion.
     */
    private obj_project mSelected_project;
    private obj_project selected_project;

    private void init() {
        mListView.clearHeaders();
        mListView.mHeaderView.setVisibility(View.INVISIBLE);
        // Re-enables the add-product row, which is locked after one tap so a double tap cannot
        // open two fragments.
        add_pressed = false;
        // The adapter is emptied and notified before it is detached, so no stale rows show while
        // new data loads.
        if (mAdap != null) {
            mAdap.mSubData = new ArrayList<>();
            mAdap.notifyDataSetChanged();
        }
        mListView.getListView().setAdapter(null);


        // Horizontal header padding is 72dp on tablets and 56dp on phones; top padding is kept and
        // bottom padding is copied from the list view.
        int pad = 0;
        if (getResources().getBoolean(R.bool.isTablet)) {
            pad = view_utils.dpToPx(getActivity(), 72);
        } else {
            pad = view_utils.dpToPx(getActivity(), 56);
        }
        mListView.mHeaderView.setPadding(pad, mListView.mHeaderView.getPaddingTop(), pad, mListView.getPaddingBottom());
        mListView.mHeaderView.setEllipsize(TextUtils.TruncateAt.END);

        // Clearing the adapter makes generateData build a fresh one bound to the current activity.
        mAdap = null;

        if (DataStore.get().getUserSession().isUserLoggedIn()) {
            DataStore.get().mNavCenter.showLoader(true);
            // With no projects in memory, the cache download runs on a background thread, the
            // projects are built from the cached JSON file, and the rows are rebuilt on the UI
            // thread.
            if (DataStore.get().getProjectStore().mProjects.isEmpty()) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        aggressive_cache.start(getActivity(), new aggressive_cache.aggressive_callback() {
                            @Override
                            public void on_success() {

                                try {
                                    DataStore.get().getProjectStore().constructFromJson(new JSONArray(file_utils.readFromFile(aggressive_cache.CACHE_FILE_PATH)), true, new data_online_project_handler.project_callbacks() {
                                        @Override
                                        public void project_event_completed(int event_type, Object... data) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DataStore.get().mNavCenter.showLoader(false);
                                                    initData();
                                                }
                                            });
                                        }

                                        // A construction error does nothing here, so the loader
                                        // stays visible.
                                        @Override
                                        public void project_event_error() {

                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }

                            @Override
                            public void on_error(String reason) {
                                Log.e("Error", reason);
                                DataStore.get().mNavCenter.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataStore.get().mNavCenter.showLoader(false);
                                    }
                                });
                            }
                        });
                    }
                }).start();

            } else {
                // With projects already loaded, the shopping list is refreshed online. Success and
                // error both hide the loader and rebuild the rows from whatever the stores now
                // hold.
                data_online_project_handler.get_shopping_list(new data_online_project_handler.project_callbacks() {
                    @Override
                    public void project_event_completed(int event_type, Object... data) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DataStore.get().mNavCenter.showLoader(false);
                                initData();
                            }
                        });
                    }

                    @Override
                    public void project_event_error() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DataStore.get().mNavCenter.showLoader(false);
                                initData();
                            }
                        });
                    }
                });
            }
        } else {
            // Logged-out users get projects from loadProjects. Completion rebuilds the rows
            // directly inside the callback, and an error adds no rows.
            DataStore.get().getProjectStore().loadProjects(new data_constructed_callback() {
                @Override
                public void constructionComplete(int key) {
                    initData();
                }

                @Override
                public void constructionError(int key) {

                }
            });
        }


        // The listener removes itself first, so the header centring runs only on the first layout
        // pass after each init.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //Clean up
                mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                mListView.mHeaderView.setGravity(Gravity.CENTER);
                mListView.mHeaderView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

            }
        });

        mListView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows come from mData by position, because the adapter's getItem returns null.
                final shopping_details_bundle bundle = mData.get(position);
                // The tapped row and its top offset are kept so that init can scroll back to them
                // after a reload.
                lastCell = position;
                lastY = (int) view.getY();
                // Only rows that carry both an image and an area, such as chip, product and add
                // rows, update the pair used to find the row again.
                if (bundle.m_image != null && bundle.m_area != null)
                    varImageAreaPair = new Pair<String,String>(bundle.m_image.mId, bundle.m_area.a_id);
                switch (bundle.mType) {

                    // Both dealer row types open the same dealer fragment, with forcedLock set and
                    // bound to the row's project.
                    case "assign_dealer":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment_dealer dealer = new fragment_dealer();
                                dealer.forcedLock = true;
                                dealer.mProject = bundle.m_project;
                                Manager.gotoFragment(dealer, R.id.fragment_holder);
                            }
                        });

                        break;

                    case "change_dealer":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment_dealer dealer = new fragment_dealer();
                                dealer.forcedLock = true;
                                dealer.mProject = bundle.m_project;
                                Manager.gotoFragment(dealer, R.id.fragment_holder);
                            }
                        });

                        break;

                    case "product_add":
                        if (!add_pressed) {
                            add_pressed = true;
                            // When the colour's compatible product objects for this image group
                            // are still empty but ids are known, each id is resolved through the
                            // product store and appended to the colour's per-group list before
                            // use.
                            if (bundle.m_area.getColour().getCompatibleProducts(bundle.m_image.mImageGroup).isEmpty() && !bundle.m_area.getColour().getCompatibleProductIds(bundle.m_image.mImageGroup).isEmpty()) {
                                for (String pid : bundle.m_area.getColour().getCompatibleProductIds(bundle.m_image.mImageGroup)) {
                                    bundle.m_area.getColour().mCompatibleProducts.get(bundle.m_image.mImageGroup).add(DataStore.get().getProductStore().getProductById(pid));
                                }
                            }

                            // The bundle handed to the next fragment holds the compatible
                            // products, the image group, the area, the decoded image bitmap, and
                            // an array of project id, image id and area id.
                            final HashMap<String, Object> dice = new HashMap<>();

                            dice.put("products", bundle.m_area.getColour().getCompatibleProducts(bundle.m_image.mImageGroup));
                            dice.put("group", bundle.m_image.mImageGroup);
                            dice.put("area", bundle.m_area);
                            dice.put("oomage", BitmapFactory.decodeFile(bundle.m_image.mFullPath));
                            dice.put("info", new String[]{bundle.m_project.mProjectId, bundle.m_image.mId, bundle.m_area.a_id});

                            // The wizard path runs only when the manifest enables it and the
                            // group's empty-override flag is false; otherwise the plain product
                            // picker opens if allow passes.
                            if (DataStore.get().getManifestStore().getCurrentManifest().productWizardEnabled() && !DataStore.get().mProductWizard.mEmptyOverride.get(bundle.m_image.mImageGroup)) {

                                List<data_product_wizard.product_wizard_attribute> possible_attrs = new ArrayList<>();

                                // The first entry of the group's question list is the top-level
                                // question. Only its attributes that the product store can match
                                // to at least one product are kept.
                                Integer top_level = DataStore.get().mProductWizard.mQuestionGroups.get(bundle.m_image.mImageGroup).get(0);
                                for (data_product_wizard.product_wizard_attribute attr : DataStore.get().mProductWizard.mQuestions.get(top_level).Attributes) {
                                    if (DataStore.get().getProductStore().getPossiblesForQuestion("" + DataStore.get().mProductWizard.mQuestions.get(top_level).mAttributeId, "" + attr.mId).size() > 0) {
                                        possible_attrs.add(attr);
                                    }
                                }

                                // With no usable attributes or no compatible products, the plain
                                // picker is used, gated by allow. Otherwise the wizard opens for
                                // this area with the same data bundle.
                                if (possible_attrs.isEmpty() || bundle.m_area.getColour().getCompatibleProducts(bundle.m_image.mImageGroup).isEmpty()) {
                                    if (allow(bundle.m_area.getColour(), bundle.m_image.mImageGroup)) {
                                        dice.put("adding", true);
                                        dice.put("colour", bundle.m_area.colourid);
                                        dice.put("intext", bundle.m_image.mImageGroup);

                                        Manager.setDataBundle(dice);

                                        Manager.gotoFragment(new fragment_products(), R.id.fragment_holder);
                                    }

                                } else {
                                    Manager.setDataBundle(dice);
                                    Manager.gotoFragment(fragment_product_wizard.initWithArea(bundle.m_area), R.id.fragment_holder);
                                }
                            } else if (allow(bundle.m_area.getColour(), bundle.m_image.mImageGroup)) {
                                dice.put("adding", true);
                                dice.put("colour", bundle.m_area.colourid);
                                dice.put("intext", bundle.m_image.mImageGroup);

                                Manager.setDataBundle(dice);
                                Manager.gotoFragment(new fragment_products(), R.id.fragment_holder);
                            }
                        }
                        break;

                    // Unlike share_func, this share row calls the share engine straight from the
                    // click handler, without starting a background thread.
                    case "share":
                        DataStore.get().mNavCenter.showLoader(true);
                        mSelected_project = bundle.m_project;
                        data_redesign_share_engine.generate_shopping_list_share(getActivity(), bundle.m_project, new data_redesign_share_engine.share_callback() {
                            @Override
                            public void shared(final String file) {
                                // The fragment may be detached by the time the image is ready, in
                                // which case no chooser is started.
                                if (getActivity() == null)
                                    return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent share = new Intent(Intent.ACTION_SEND);
                                        share.setType("image/jpeg");

                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", new File(file)));
                                        } else {
                                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                                        }

                                        // Request code 100 makes onActivityResult offer to mark
                                        // mSelected_project complete.
                                        startActivityForResult(Intent.createChooser(share, "Share Image"), 100);
                                    }
                                });
                            }
                        });

                        break;

                    default:
                        break;
                }
            }
        });
        // Scrolls back to the last tapped row 10ms later, using the stored position and top
        // offset; -1 means no row has been tapped yet.
        if (lastCell != -1) {
            Handler someHandler = new Handler();
            someHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.getListView().setSelectionFromTop(lastCell, lastY);
                }
            }, 10);
        }

    }

    /**
     * generateData may move this to the row matching the handed-over image/area pair; lastY is the
     * tapped view's top offset in pixels.
     */
    public int lastCell = -1;
    public int lastY = -1;


    private shopping_list_adapter mAdap;

    /**
     * Hides the loader for every request code, and any exception from that step is ignored. The
     * completion prompt depends only on request code 100 and on the project's full flag not being
     * 1; resultCode is not read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("Activity Result", "code: " + requestCode);
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DataStore.get().mNavCenter.showLoader(false);
                }
            });
        } catch (Exception e) {

        }

        if (requestCode == 100 && mSelected_project.mComplete.full != 1) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(getActivity());
                    alert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_complete_project),
                            DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));
                    alert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                        @Override
                        public void optionSelected(int pos) {
                            // Option 0 is "complete project"; cancelling or picking the other
                            // option leaves the project unchanged.
                            if (pos == 0) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataStore.get().mNavCenter.showLoader(true);
                                    }
                                });

                                // The old min and full values are kept so the online error path
                                // can restore them after setting both to 1 ahead of the save.
                                final int min = mSelected_project.mComplete.min, full = mSelected_project.mComplete.full;
                                mSelected_project.mComplete.min = 1;
                                mSelected_project.mComplete.full = 1;

                                if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                    data_online_project_handler.update_project(mSelected_project, new data_online_project_handler.project_callbacks() {
                                        @Override
                                        public void project_event_completed(int event_type, Object... data) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DataStore.get().mNavCenter.showLoader(false);
                                                    new network_analytics().Builder(getActivity())
                                                            .setType(network_analytics.StatType.PROJECT_COMPLETE)
                                                            .setScreen(network_analytics.ScreenName.SHOPPING_LIST)
                                                            .create()
                                                            .postAnalytic();
                                                }
                                            });
                                        }

                                        @Override
                                        public void project_event_error() {
                                            // the server wasn't updated: the project isn't complete
                                            mSelected_project.mComplete.min = min;
                                            mSelected_project.mComplete.full = full;
                                            DataStore.get().mNavCenter.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DataStore.get().mNavCenter.showLoader(false);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // The offline save has no restore step; any exception it
                                    // throws is swallowed and the flags stay at 1.
                                    try {
                                        data_offline_project_handler_json.update_stages(mSelected_project, new data_offline_callbacks() {
                                            @Override
                                            public void completed(Object... obj) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DataStore.get().mNavCenter.showLoader(false);
                                                        new network_analytics().Builder(getActivity())
                                                                .setType(network_analytics.StatType.PROJECT_COMPLETE)
                                                                .setScreen(network_analytics.ScreenName.SHOPPING_LIST)
                                                                .create()
                                                                .postAnalytic();
                                                    }
                                                });
                                            }
                                        });
                                    } catch (Exception e) {

                                    }


                                }
                            }

                        }

                        @Override
                        public void dialogueCancelled() {

                        }
                    });
                    alert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_complete_project_title));
                    alert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_complete_project_msg));
                    alert.setup();
                    alert.show();
                }
            });

        }
    }

    /**
     * Rebuilds every row from scratch. mData and mUsedProjects are cleared together, so header
     * indices and project positions stay aligned.
     */
    private void initData() {

        mData.clear();
        mSingleData.clear();
        // header positions restart at 0 on every rebuild, so the project lookup must too
        mUsedProjects.clear();

        // mProject is added even when null, but the single-item list is used only when mProject is
        // set.
        mSingleData.add(mProject);

        // getResources inside generateData throws IllegalStateException once the fragment is
        // detached from its activity, which can happen when a load callback finishes late. The
        // exception is printed and the rebuild abandoned.
        try {
            if (mProject != null) {
                generateData(mSingleData);
            } else {
                generateData(DataStore.get().getProjectStore().mProjects);
            }
        } catch (IllegalStateException e) {

            e.printStackTrace();
        }


    }

    /**
     * One-element list used to show only mProject.
     */
    private ArrayList<obj_project> mSingleData = new ArrayList<>(1);
    /**
     * Projects that produced rows, in header order, so a header index from the list view or from a
     * bundle's m_position selects the matching project.
     */
    private ArrayList<obj_project> mUsedProjects = new ArrayList<>();

    /**
     * Appends rows for each project with at least one area, and registers each project's first and
     * last row index as a header range. Trace for one image with one area and no items: header 0,
     * image_head 1, chip_head 2, product_add 3, space 4, space 5, share 6, assign_dealer 7, giving
     * addHeader(name, 0, 7).
     */
    private void generateData(List<obj_project> projects) throws IllegalStateException {

        // Sorts the passed list in place, which is the project store's own list when all projects
        // are shown; obj_project must be Comparable.
        Collections.sort(projects);
        mProjects = projects;

        mListView.clearHeaders();
        final dual_container<Integer, Integer> headerRange = new dual_container<>();
        // Tablets get 66dp headers; phones keep the list view's default height.
        if (getResources().getBoolean(R.bool.isTablet))
            mListView.setHeaderHeight(view_utils.dpToPx(getActivity(), 66));

        // Locks the project list itself, so other code that synchronises on the same list cannot
        // change it during the walk.
        synchronized (projects) {
            int pos_key = 0;
            int proj_count = 0;
            {
                for (obj_project project : projects) {
                    // Projects with no areas add no rows and take no header index, which is why
                    // proj_count, not the loop index, becomes m_position.
                    if (DataStore.get().getProjectStore().getAllAreaCount(project) > 0) {
                        mData.add(shopping_details_bundle.initWithData("header", project, null, null, proj_count));
                        mUsedProjects.add(project);
                        // pos_key counts every row added, and mData starts empty, so pos_key
                        // always equals the next row's index in mData.
                        headerRange.mObj1 = pos_key;
                        pos_key++;

                        for (obj_project.obj_project_img img : project.mImages) {

                            // Images without areas are skipped entirely, including their spacer.
                            if (img.getParentAreas().size() > 0) {
                                mData.add(shopping_details_bundle.initWithData("image_head", project, img, null));
                                pos_key++;

                                for (obj_project.obj_project_img_area area : img.getParentAreas()) {

                                    mData.add(shopping_details_bundle.initWithData("chip_head", project, img, area));
                                    pos_key++;

                                    // An area with no stored items gets a single add-product row;
                                    // otherwise it gets one product row per item.
                                    if (DataStore.get().getShoppingListStore().get_items_by_area_id(project.mProjectId, img.mId, area.a_id).isEmpty()) {

                                        mData.add(shopping_details_bundle.initWithData("product_add", project, img, area));
                                        pos_key++;
                                    } else {
                                        List<data_shopping_list_store.obj_shopping_list_item> items = DataStore.get().getShoppingListStore().get_items_by_area_id(project.mProjectId, img.mId, area.a_id);
                                        int x = 0;
                                        for (data_shopping_list_store.obj_shopping_list_item item : items) {
                                            // The last flag marks the final item of this area, and
                                            // getView gives that row an outlined background.
                                            mData.add(shopping_details_bundle.initWithData("product", project, img, area, item, x == items.size() - 1));
                                            x++;
                                            pos_key++;
                                        }
                                    }
                                    // Spacers still count toward pos_key, since they take a row in
                                    // the list.
                                    mData.add(shopping_details_bundle.initWithData("space", project, null, null));

                                    pos_key++;
                                }

                                mData.add(shopping_details_bundle.initWithData("space", project, null, null));
                                pos_key++;
                            }
                        }


                        mData.add(shopping_details_bundle.initWithData("share", project, null, null));
                        pos_key++;

                        // An empty dealer id or "0" means no dealer is assigned, so an assign row
                        // ends the project.
                        if (project.mDealerId.equals("") || project.mDealerId.equals("0")) {
                            mData.add(shopping_details_bundle.initWithData("assign_dealer", project, null, null));
                            pos_key++;

                            headerRange.mObj2 = pos_key;

                            // The header range is inclusive at both ends, hence the end minus one:
                            // the range runs from the header row to the project's last row.
                            mListView.addHeader(project.mProjectName, headerRange.getObject1(), headerRange.getObject2() - 1);
                        } else {
                            // An unknown dealer id is filled from the project's own dealer info,
                            // marked strippable, so the dealer_info row can look it up.
                            if (DataStore.get().getDealerStore().getDealerById(project.mDealerId) == null) {
                                project.mDealerInfo.mStrippable = true;
                                DataStore.get().getDealerStore().addDealer(project.mDealerInfo);
                            }

                            mData.add(shopping_details_bundle.initWithData("change_dealer", project, null, null));
                            pos_key++;


                            mData.add(shopping_details_bundle.initWithData("dealer_text", project, null, null));
                            mData.add(shopping_details_bundle.initWithData("dealer_info", project, null, null));
                            pos_key += 2;

                            headerRange.mObj2 = pos_key;

                            mListView.addHeader(project.mProjectName, headerRange.getObject1(), headerRange.getObject2() - 1);
                        }
                        proj_count++;
                    }
                }
            }

        }

        // The placeholder row appears only when no project added rows; the bottom spacer is always
        // appended after it.
        if (mData.isEmpty())
            mData.add(shopping_details_bundle.initWithData("empty", null, null, null));

        mData.add(shopping_details_bundle.initWithData("space_bottom", null, null, null));


        // A new adapter is created after each init, because init sets mAdap to null. The listeners
        // and the row list are reassigned on every rebuild.
        if (mAdap == null) {
            mAdap = new shopping_list_adapter();
            mAdap.share = new share_listener() {
                @Override
                public void share(int number) {
                    share_func(number);
                }
            };
            mAdap.mAct = getActivity();
            mAdap.mParent = this;
        }

        mAdap.mReload = this;
        mAdap.value_pass = this;
        mAdap.mSubData = mData;

        // The adapter is set only when it is not already attached; later rebuilds rely on
        // notifyDataSetChanged.
        if (mListView.getListView().getAdapter() != mAdap)
            mListView.getListView().setAdapter(mAdap);

        // The loop keeps the last matching row, so for an area with two products lastCell lands on
        // the second product row rather than the chip row.
        if (varImageAreaPair != null) {
            int i = 0;
            for (shopping_details_bundle item : mData) {
                if (item.m_image != null && item.m_image.mId.equals(varImageAreaPair.getFirst())
                        && item.m_area != null && item.m_area.a_id.equals(varImageAreaPair.getSecond())) {
                    lastCell = i;
                }
                i++;
            }
        }

        mAdap.notifyDataSetChanged();
    }

    /**
     * Header index chosen by the last share_func call, read again on its background thread.
     */
    private int mSelectedHeader = -1;

    /**
     * header must be a valid index into mUsedProjects, which holds because generateData adds a
     * project there each time it assigns a new proj_count.
     */
    public void share_func(int header) {
        mSelectedHeader = header;
        // Recorded before sharing so that onActivityResult can offer to complete this project.
        mSelected_project = mUsedProjects.get(header);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DataStore.get().mNavCenter.showLoader(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception during generation only hides the loader; no chooser
                            // appears.
                            data_redesign_share_engine.generate_shopping_list_share(getActivity(), mUsedProjects.get(mSelectedHeader), new data_redesign_share_engine.share_callback() {
                                @Override
                                public void shared(final String file) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent share = new Intent(Intent.ACTION_SEND);
                                            share.setType("image/jpeg");

                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", new File(file)));
                                            } else {
                                                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                                            }

                                            // Request code 100 makes onActivityResult offer to
                                            // complete the project.
                                            startActivityForResult(Intent.createChooser(share, "Share Image"), 100);
                                        }
                                    });

                                }
                            });
                        } catch (Exception e) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataStore.get().mNavCenter.showLoader(false);
                                }
                            });

                        }
                    }
                }).start();

            }
        });
    }

    @Override
    public void barButtonShortPressed(View v) {
        // The project comes from the list view's current header index, which is also read again on
        // the background thread for the render.
        mSelected_project = mUsedProjects.get(mListView.getCurrentHeader());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DataStore.get().mNavCenter.showLoader(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {


                            data_redesign_share_engine.generate_shopping_list_share(getActivity(), mUsedProjects.get(mListView.getCurrentHeader()), new data_redesign_share_engine.share_callback() {
                                @Override
                                public void shared(final String file) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent share = new Intent(Intent.ACTION_SEND);
                                            share.setType("image/jpeg");

                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", new File(file)));
                                            } else {
                                                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                                            }

                                            startActivityForResult(Intent.createChooser(share, "Share Image"), 100);
                                        }
                                    });

                                }
                            });
                        } catch (Exception e) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataStore.get().mNavCenter.showLoader(false);
                                }
                            });

                        }
                    }
                }).start();

            }
        });
    }


    @Override
    public boolean barButtonLongPressed(View v) {
        // Long presses are not consumed.
        return false;
    }

    /**
     * Shares the project under the current header like barButtonShortPressed, but with request
     * code 10, so no completion prompt follows and mSelected_project is left as it was.
     */
    private void share() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DataStore.get().mNavCenter.showLoader(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        try {


                            data_redesign_share_engine.generate_shopping_list_share(getActivity(), mUsedProjects.get(mListView.getCurrentHeader()), new data_redesign_share_engine.share_callback() {
                                @Override
                                public void shared(final String file) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent share = new Intent(Intent.ACTION_SEND);
                                            share.setType("image/jpeg");

                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", new File(file)));
                                            } else {
                                                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                                            }

                                            startActivityForResult(Intent.createChooser(share, "Share Image"), 10);
                                        }
                                    });

                                }
                            });
                        } catch (Exception e) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataStore.get().mNavCenter.showLoader(false);
                                }
                            });

                        }
                    }
                }).start();

            }
        });


    }


    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    @Override
    public int getBarColour() {
        return 0;
    }

    /**
     * Adapter image fetches use their own callbacks, so nothing arrives here from this fragment's
     * rows.
     */
    @Override
    public void bitmapReceived(global_static_vars.view_holder holder, Bitmap bmap) {

    }

    @Override
    public void softReset() {

    }

    @Override
    public String getHeader() {
        // Returns the four-letter text "null", not a null reference.
        return "null";
    }

    private boolean add_pressed = false;

    /**
     * Counts the brands in the group that have at least one product in the colour's compatible
     * list for that group. For example, brands A with p1 and p2, and B with p3, and compatible
     * {p3}, give 1 connection and return true. Zero connections shows a no-products alert on the
     * UI thread and returns false.
     */
    private boolean allow(obj_colour col, String group) {
        int connections = 0;
        // The group's entry is cast to obj_product_group, so the product group store must hold one
        // under this group key.
        for (obj_product_brand o : ((obj_product_group) DataStore.get().getProductGroupStore().getProductGroups().get(group)).getBrands()) {
            boolean matched = false;
            for (obj_product p : o.getProducts()) {
                if (col.getCompatibleProducts(group).contains(p)) {
                    matched = true;
                }
            }

            if (matched) {
                connections += 1;
            }
        }

        // Only zero versus non-zero matters; the exact count is not used beyond this test.
        if (connections == 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(getActivity());
                    alert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_error_no_products_title));
                    alert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_error_no_products_msg));

                    alert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                    alert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                        @Override
                        public void optionSelected(int pos) {

                        }

                        @Override
                        public void dialogueCancelled() {

                        }
                    });
                    alert.setup();
                    alert.show();
                }
            });

            return false;
        }

        return true;
    }

    /**
     * Implemented inline in generateData; the adapter calls it with the header index taken from
     * the header row's share button tag.
     */
    public interface share_listener {
        void share(int position);
    }

    /**
     * Rebuilding on resume brings back products added in the product fragments after the user
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        init();
    }

    /**
     * Called by the adapter after a product is removed, so the whole list reloads and scrolls back
     * using the handed-over pair.
     */
    @Override
    public void reload() {
        init();
    }

    /**
     * Image id and area id of the last area touched; generateData uses them to set lastCell to
     * that area's rows.
     */
    private Pair<String,String> varImageAreaPair = null;

    /**
     * Values that are not a Pair are ignored; a Pair is stored unchecked as image id first, area
     * id second.
     */
    @Override
    public void handoverValue(Object value) {
        if (value instanceof Pair)
            varImageAreaPair = (Pair<String,String>)value;
    }
}
