package com.norretix.colourdesign.package_activities.package_fragments;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_zoomable_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.mipmap_callback;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_utils.list_utils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class activity_home_colourise extends Activity implements hs3_callback, custom_view_zoomable_imageview.zoomable_view_updated, list_utils.listview_loaded, mipmap_callback, it_done {
    private static boolean allcoloured;
    private obj_library_image mImage;
    private obj_colour mMatchingColour;
    private TextView mLastTapped = null;
    private int def = -1;
    private Point mScreenSize = new Point();
    private adapter adapter_2;
    private adapter_header header_adapter;
    private boolean mEditing = false;
    private boolean add_search_palette = false;
    private int mSearchView;
    public static boolean rotate_select_search;
    private ArrayList<String> mPaletteIds = new ArrayList<>();
    private ArrayList<Integer> mPalleteIndexs = new ArrayList<>();
    private int mSelectedIndex = -1;
    private int mMatchingIndex = -1;
    private String last_palette = null;
    private boolean screenReloaded = false;

    private class adapter_header extends custom_view_horizontal_listview.horizontal_listview_adapter {

        private int itemposition;
        private int itemwidth;
        private int startx;
        private int width;
        private List<obj_palette> mSortedList = Collections.synchronizedList(new LinkedList<obj_palette>());
        private Point p = new Point();

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder {

            public viewholder(View itemView) {
                super(itemView);
                mView = itemView;
            }

        }

        private void sortList() {

            mSortedList.clear();
            mPaletteIds.clear();
            mPalleteIndexs.clear();

            obj_palette_group mPaletteGroup;

            if (DataStore.get().mProjectLoad != null) {
                mPaletteGroup = DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().mImageLoad.mImageGroup);
            } else {
                mPaletteGroup = DataStore.get().getPaletteGroupStore().getCurrentGroup();
            }

            String mCurrentGroupTag = DataStore.get().mProjectLoad != null ? DataStore.get().mImageLoad.mImageGroup : DataStore.get().gSetLastGroup();

            for (int i = 0; i < mPaletteGroup.getColourisePalettes().size(); i++) {

                if (mPaletteGroup.getColourisePalettes().get(i).shouldShow() && !mPaletteGroup.getColourisePalettes().get(i).getType().equals("searchresults") && !mPaletteGroup.getColourisePalettes().get(i).getType().equals("extract")) {

                    if (!mPaletteGroup.getColourisePalettes().get(i).getType().equals("toppal")) {
                        mSortedList.add(mPaletteGroup.getColourisePalettes().get(i));

                        if (mImage != null) {
                            if (mSortedList.get(mSortedList.size() - 1).getId().equals(mImage.getPaletteId())) {
                                if (def != -2) {
                                    def = mSortedList.size() - 1;
                                    DataStore.get().mCurrentHeader = def;
                                }

                            }
                        }

                        if (mSortedList.get(mSortedList.size() - 1).mType.equals("all")) {

                            if (add_search_palette) {
                                obj_palette mPalette = new obj_palette("-1", DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_palette_search_results), "results", "");
                                mSortedList.add(mPalette);
                                mSearchView = mSortedList.size() - 1;
                            }

                        } else if (mSortedList.get(mSortedList.size() - 1).mType.equals("matching")) {
                            mMatchingIndex = mSortedList.size() - 1;
                        } else if (mSortedList.get(mSortedList.size() - 1).mType.equals("fav")) {
                            if (DataStore.get().getUserFavourites().getPopularOfType(0, mCurrentGroupTag).isEmpty()) {
                                mSortedList.remove(mSortedList.size() - 1);
                            }
                        } else if (mSortedList.get(mSortedList.size() - 1).mType.equals("user")) {
                            if (DataStore.get().getUserFavourites().getColourFavs(mCurrentGroupTag).isEmpty()) {
                                mSortedList.remove(mSortedList.size() - 1);
                            }
                        }
                    }


                    for (obj_palette mSubPalette : mPaletteGroup.getColourisePalettes().get(i).getPalettes()) {
                        if (mSubPalette.shouldShow()) {
                            mSortedList.add(mSubPalette);

                            if (mImage != null) {
                                if (mSortedList.get(mSortedList.size() - 1).getId().equals(mImage.getPaletteId())) {
                                    if (def != -2) {
                                        def = mSortedList.size() - 1;
                                        DataStore.get().mCurrentHeader = def;
                                    }
                                }
                            }

                            if (mSortedList.get(mSortedList.size() - 1).mType.equals("fav")) {
                                if (DataStore.get().getUserFavourites().getPopularOfType(0, mCurrentGroupTag).isEmpty()) {
                                    mSortedList.remove(mSortedList.size() - 1);
                                }
                            } else if (mSortedList.get(mSortedList.size() - 1).mType.equals("user")) {
                                if (DataStore.get().getUserFavourites().getColourFavs(mCurrentGroupTag).isEmpty()) {
                                    mSortedList.remove(mSortedList.size() - 1);
                                }
                            }
                        }
                    }

                }

            }


            try {
                getActivity().getWindowManager().getDefaultDisplay().getRealSize(p);
            } catch (Exception ex) {

            }

            int mIndex = 0;

            ArrayList<obj_palette> pop = new ArrayList<>();

            for (obj_palette mPalette : mSortedList) {
                if (mPalette.mType.equals("results")) {

                    if (DataStore.get().mAllColorsResults.isEmpty()) {
                        rotate_select_search = false;
                        pop.add(mPalette);
                    }

                }

                if (mPalette.mType.equals("matching")) {

                    try {
                        if (mEditing) {
                            if ( mMatchingColour.getMatching(DataStore.get().mImageTemp.mImageGroup).isEmpty()) {
                                pop.add(mPalette);
                            }
                        } else {
                            if ( mMatchingColour.getMatching(DataStore.get().gSetLastGroup()).isEmpty()) {
                                pop.add(mPalette);
                            }
                        }
                    } catch (Exception e) {
                        pop.add(mPalette);
                    }

                }
            }

            for (obj_palette mPalette : pop) {
                mSortedList.remove(mPalette);
            }

            for (obj_palette mPalette : mSortedList) {
                mPaletteIds.add(mPalette.getId());
                mPalleteIndexs.add(mIndex);
                if (mPalette.mType.equals("matching")) {
                    mMatchingIndex = mIndex;
                }
                mIndex++;
            }


        }

        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView() {
            View mView = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_header_colourise, null);
            viewholder mHolder = new viewholder(mView);
            mView.setLayoutParams(new RecyclerView.LayoutParams((int) (mScreenSize.x * 0.75f), ViewGroup.LayoutParams.WRAP_CONTENT));
            return mHolder;
        }

        private void initScroll() {

            // def is set to -2 once the initial scroll has been done
            if (def != -2) {

                View mSelectedView = null;

                try {
                    if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == def) {
                        mSelectedView = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0);
                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == def) {
                        mSelectedView = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1);
                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == def) {
                        mSelectedView = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2);
                    }
                } catch (Exception e) {

                }

                try {

                    width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getWidth();
                    itemwidth = mSelectedView.getWidth();
                    itemposition = (int) mSelectedView.getTag();

                    startx = DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? width / 4 - (int) mSelectedView.getX() : (int) mSelectedView.getX();

                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).smoothScrollToPosition(itemposition, DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? (width / 2) - itemwidth / 2 : (width / 2) - (itemwidth / 2), startx);
                    def = -2;
                } catch (Exception e) {

                }
            }

        }

        @Override
        public void onViewCreated(final View convertview, final int position) {

            ((TextView) convertview.findViewById(R.id.text_header)).setText(mSortedList.get(position).getTitle());
            convertview.setTag(position);

            ((TextView) convertview.findViewById(R.id.text_header)).setTextColor(Color.parseColor("#BFFFFFFF"));

            if (mSortedList.get(position).mType.equals("allcolourcollections")) {
                DataStore.get().mAllColourCollString = mSortedList.get(position).getTitle();
            }

            convertview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mLastTapped != null) {
                        mLastTapped.setTextColor(Color.parseColor("#BFFFFFFF"));
                    }

                    ((TextView) v.findViewById(R.id.text_header)).setTextColor(Color.WHITE);

                    mLastTapped = (TextView) v.findViewById(R.id.text_header);

                    DataStore.get().mCurrentHeader = (int) v.getTag();

                    boolean mAlreadySelected = false;

                    if (adapter_2.mCurrentPalette == mSortedList.get((int) v.getTag())) {
                        if (screenReloaded) {
                            screenReloaded = false;
                        } else {
                            mAlreadySelected = true;
                        }
                    } else if (DataStore.get().mAllColorCollections.isEmpty() && adapter_2.mCurrentPalette != null) {
                        if (screenReloaded) {
                            screenReloaded = false;
                        } else {
                            mAlreadySelected = true;
                        }
                    }

                    if (mSortedList.get((int) v.getTag()).mType.equals("allcolourcollections") && !adapter_2.mCurrentPalette.mType.equals("allcolourcollections")) {
                        last_palette = adapter_2.mCurrentPalette.getId();
                    }

                    adapter_2.mCurrentPalette = mSortedList.get((int) v.getTag());

                    width = ((custom_view_horizontal_listview) getOuterActivity().findViewById(R.id.horizontal_listview_headers)).getWidth();
                    itemwidth = v.getWidth();
                    itemposition = (int) v.getTag();
                    mSelectedIndex = itemposition;

                    startx = DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? width / 4 - (int) v.getX() : (int) v.getX();
                    Log.e("[ START X ]", "" + startx);
                    Log.e("[ OFFSET X ]", "" + ((width / 2) - itemwidth / 2));

                    if (mSortedList.get((int) v.getTag()).mType.equals("allcolourcollections")) {

                        if (mAlreadySelected) {
                            Intent mIntent = new Intent(activity_home_colourise.this, activity_view_palettes.class);
                            allcoloured = true;
                            startActivity(mIntent);
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    header_adapter.notifyDataSetChanged();
                                    adapter_2.notifyDataSetChanged();
                                    adapter_2.scrollTo();

                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).smoothScrollToPosition(itemposition, DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? (width / 2) - itemwidth / 2 : (width / 2) - (itemwidth / 2), startx);
                                }
                            });
                        }

                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                header_adapter.notifyDataSetChanged();
                                adapter_2.notifyDataSetChanged();
                                adapter_2.scrollTo();

                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).smoothScrollToPosition(itemposition, DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? (width / 2) - itemwidth / 2 : (width / 2) - (itemwidth / 2), startx);
                            }
                        });
                    }

                }
            });

            if ((position == def || position == DataStore.get().mCurrentHeader) && (rotate_select_search == false || DataStore.get().mAllColorsResults.isEmpty()) || (rotate_select_search == true && position == mSearchView)) {

                if (mLastTapped != null) {
                    mLastTapped.setTextColor(Color.parseColor("#BFFFFFFF"));
                }

                ((TextView) convertview.findViewById(R.id.text_header)).setTextColor(Color.WHITE);

                mLastTapped = (TextView) convertview.findViewById(R.id.text_header);

                adapter_2.mCurrentPalette = mSortedList.get((int) convertview.getTag());

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter_2.notifyDataSetChanged();
                        adapter_2.scrollTo();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initScroll();
                                    }
                                });
                            }
                        }, 500);
                    }
                });

            }

        }

        @Override
        public int getCount() {
            return mSortedList.size();
        }

        activity_home_colourise getOuterActivity() {
            return activity_home_colourise.this;
        }
    }

}
