package com.norretix.colourdesign.package_spectrum_core;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;

public class PaintActivity extends Activity implements ImageGestureController.InteractionListener, UpdateListener, texture_sizing_callback, texture_resizing_callback, rendering_complete {


    /****************************************************************
     * Init Values
     ****************************************************************/

    protected static SpectrumColor mCurrentColor;

    private ObjectAnimator FloatingCellAnim;

    private Point mScreenSize = new Point();

    //Check booleans
    public static boolean OriginalModeEnabled = false;

    //Palette Selected
    private ArrayList<String> mPaletteIds = new ArrayList<String>();
    private ArrayList<Integer> mPaletteIndexs = new ArrayList<Integer>();
    private int mSelectedIndex = 0;
    private adapter mColAdapter;
    private adapter_header mHeaderAdapter;
    private int lastSelectedHeader = 0;
    private int col_scroll_level = -1;


    /****************************************************************
     * UI Setting Methods
     ****************************************************************/

    private void moveAndShowFloat(int X, int Y, SpectrumColor... optColor) {
        if (OriginalModeEnabled) {
            return;
        }

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) findViewById(R.id.floating_colour_cell).getLayoutParams();
        int mX = X;
        int mY = Y;
        int CellW = view_utils.dpToPx(getActivity(), 212);
        // Keep the cell inside the screen when it would overflow the right edge
        if (view_utils.distance(new Point(X, 0), new Point(mScreenSize.x, 0)) < CellW) {
            mX = mScreenSize.x - CellW;
        }
        lp.setMargins(0, mY, 0, 0);
        lp.setMarginStart(mX);
        findViewById(R.id.floating_colour_cell).setLayoutParams(lp);
        findViewById(R.id.floating_colour_cell).invalidate();

        findViewById(R.id.floating_colour_cell).setVisibility(View.VISIBLE);
        findViewById(R.id.floating_colour_cell).setAlpha(1.0f);

        SpectrumColor cColour = mCurrentColor;
        if (optColor.length > 0) {
            cColour = optColor[0];
        }
        ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setTextColor((cColour.mColour.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE));
        ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setText(cColour.mColour.mName);
        ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setTextColor((cColour.mColour.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE));
        ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setText(cColour.mColour.mDisplayCode);
        findViewById(R.id.floating_colour_cell).findViewById(R.id.tintlayer).setBackgroundColor(Color.parseColor("#" + cColour.mColour.mSRGB));
        FloatingCellAnim = ObjectAnimator.ofFloat(findViewById(R.id.floating_colour_cell), "alpha", 1f, 0f);
        FloatingCellAnim.setDuration(500);
        FloatingCellAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FloatingCellAnim.start();
            }
        }, 500);

        findViewById(R.id.floating_colour_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                    if ((mCurrentColor.mPaletteId.equals(""))) {
                        //  Search for Colour in all Collections
                        obj_colour mColour = DataStore.get().mEndUserLoadArea.getColour();
                        int index_load = 0;
                        for (int i = 0; i < mHeaderAdapter.mSortedList.size(); i++) {
                            obj_palette mPalette = (obj_palette) mHeaderAdapter.mSortedList.get(i);
                            if (!mPalette.mType.equals("fav") && !mPalette.mType.equals("user")) {
                                if (mPalette.getColours().contains(mColour)) {
                                    col_scroll_level = (mPalette.getColours().indexOf(mColour));
                                    index_load = i;
                                    break;
                                }
                                if ((mPalette.getType().equals("all"))) {
                                    String group = "";
                                    if (DataStore.get().mEndUserLoadProject != null) {
                                        group = DataStore.get().mEndUserLoadImage.mImageGroup;
                                    } else {
                                        group = DataStore.get().gSetLastGroup();
                                    }
                                    if (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().contains(mColour)) {
                                        col_scroll_level = (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().indexOf(mColour));
                                        index_load = i;
                                        Log.e("Search For Colour", "Found In All Collections");
                                        break;
                                    }
                                }
                            }
                        }
                        Log.e("Search For Colour", "POS -> " + index_load);
                        if (index_load == -1) {
                            index_load = 0;
                        }
                        lastSelectedHeader = index_load;
                        Log.e("POS", "" + index_load);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(index_load);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                            } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                            } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                            }
                                        } catch (Exception error) {
                                        }
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mColAdapter.scrollToSecondary();
                                                    }
                                                });
                                            }
                                        }, 100);
                                    }
                                });
                            }
                        }, 100);
                    } else {
                        int index = mPaletteIds.indexOf(mCurrentColor.mPaletteId);
                        int SelectedIndex = mPaletteIndexs.get(index);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(SelectedIndex);
                        mSelectedIndex = SelectedIndex;
                        try {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSelectedIndex) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSelectedIndex) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSelectedIndex) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                                }
                                            } catch (Exception error) {
                                            }
                                        }
                                    });
                                }
                            }, 100);
                        } catch (Exception posex) {
                            //  Search for Colour in all Collections
                            obj_colour mColour = DataStore.get().mEndUserLoadArea.getColour();
                            int index_load = 0;
                            for (int i = 0; i < mHeaderAdapter.mSortedList.size(); i++) {
                                obj_palette mPalette = (obj_palette) mHeaderAdapter.mSortedList.get(i);
                                if (!mPalette.mType.equals("fav") && !mPalette.mType.equals("user")) {
                                    if (mPalette.getColours().contains(mColour)) {
                                        col_scroll_level = (mPalette.getColours().indexOf(mColour));
                                        index_load = i;
                                        break;
                                    }
                                    if ((mPalette.getType().equals("all"))) {
                                        String group = "";
                                        if (DataStore.get().mEndUserLoadProject != null) {
                                            group = DataStore.get().mEndUserLoadImage.mImageGroup;
                                        } else {
                                            group = DataStore.get().gSetLastGroup();
                                        }
                                        if (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().contains(mColour)) {
                                            col_scroll_level = (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().indexOf(mColour));
                                            index_load = i;
                                            Log.e("Search For Colour", "Found In All Collections");
                                            break;
                                        }
                                    }
                                }
                            }
                            Log.e("Search For Colour", "POS -> " + index_load);
                            if (index_load == -1) {
                                index_load = 0;
                            }
                            lastSelectedHeader = index_load;
                            Log.e("POS", "" + index_load);
                            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(index_load);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                                }
                                            } catch (Exception error) {
                                            }
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mColAdapter.scrollToSecondary();
                                                        }
                                                    });
                                                }
                                            }, 100);
                                        }
                                    });
                                }
                            }, 100);
                        }
                    }
                } catch (Exception error) {
                    //  Search for Colour in all Collections
                    if (DataStore.get().mEndUserLoadArea != null) {
                        obj_colour mColour = DataStore.get().mEndUserLoadArea.getColour();
                        int index_load = 0;
                        for (int i = 0; i < mHeaderAdapter.mSortedList.size(); i++) {
                            obj_palette mPalette = (obj_palette) mHeaderAdapter.mSortedList.get(i);
                            if (!mPalette.mType.equals("fav") && !mPalette.mType.equals("user")) {
                                if (mPalette.getColours().contains(mColour)) {
                                    col_scroll_level = (mPalette.getColours().indexOf(mColour));
                                    index_load = i;
                                    break;
                                }
                                if ((mPalette.getType().equals("all"))) {
                                    String group = "";
                                    if (DataStore.get().mEndUserLoadProject != null) {
                                        group = DataStore.get().mEndUserLoadImage.mImageGroup;
                                    } else {
                                        group = DataStore.get().gSetLastGroup();
                                    }
                                    if (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().contains(mColour)) {
                                        col_scroll_level = (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().indexOf(mColour));
                                        index_load = i;
                                        Log.e("Search For Colour", "Found In All Collections");
                                        break;
                                    }
                                }
                            }
                        }
                        Log.e("Search For Colour", "POS -> " + index_load);
                        if (index_load == -1) {
                            index_load = 0;
                        }
                        lastSelectedHeader = index_load;
                        Log.e("POS", "" + index_load);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(index_load);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                            } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                            } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                            }
                                        } catch (Exception error) {
                                        }
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mColAdapter.scrollToSecondary();
                                                    }
                                                });
                                            }
                                        }, 100);
                                    }
                                });
                            }
                        }, 100);
                    }
                }
            }
        });
    }
}
