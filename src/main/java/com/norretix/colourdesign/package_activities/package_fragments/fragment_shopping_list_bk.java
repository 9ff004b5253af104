/*
 * Shows the paint products saved on each project's image areas as one scrolling list, grouped by
 * project and then by image, and lets the user share a list or send it to a dealer. onViewCreated
 * may first refresh the list from the server, then setupData flattens the data stores into keyed
 * rows that the inner adapter turns into views, and also gives the extended list view the row
 * range of each pinned project header. The bar button and each image footer both open a bottom
 * sheet, and record the chosen project and image in selectedHeader and selectedImage, which the
 * later dialogs and network callbacks read back. After a successful send, the user may mark the
 * project complete, which writes its flags and saves it online or offline.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.FlexAdapter;
import com.norretix.colourdesign.custom_classes.FlexAdapterObject;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue.Alert;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue.AlertQuadInput;
import com.norretix.colourdesign.package_custom_views.custom_view_extended_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_callbacks;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_data.data_redesign_share_engine;
import com.norretix.colourdesign.package_data.data_share_engine;
import com.norretix.colourdesign.package_data.data_shopping_list_store.obj_shopping_list_item;
import com.norretix.colourdesign.package_data.data_shopping_list_store.shopping_list_callback;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars.view_holder;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Serves as the navigation bar's button listener and as the bitmap callback, so product images
 * fetched for body rows come back to bitmapReceived on this fragment.
 */
public class fragment_shopping_list_bk extends extended_fragment implements bar_button_listener, bitmap_list_callback
{
	/**
	 * Keeps a reference to the fragment as the image callback, because inside the adapter and its
	 * listeners this would mean the inner object, not the fragment that implements
	 * bitmap_list_callback.
	 */
	private bitmap_list_callback mRef = this;
	
    private adapter mAdapter;

    /**
     * The flat row list the adapter shows. Each entry's key picks the cell built in constructCell
     * (proheader, head, body, foot, spc, hugespace), and its value carries that row's text,
     * shopping list item or footer indexes. setupData clears and rebuilds it on every pass.
     */
    private ArrayList<FlexAdapterObject<String, Object>> mCurrentData = new ArrayList<>();
    private ArrayList<FlexAdapterObject<String, Object>> mShareData = new ArrayList<>();
    /**
     * Kept in step with mNames: the n-th point holds the first (x) and last (y) row index of the
     * n-th project block, and the n-th name is that block's title for the pinned header.
     */
    private LinkedList<Point> mPoints = new LinkedList<>();
    private LinkedList<String> mNames = new LinkedList<>();
    /**
     * One entry per project header row, in display order, each an index into
     * getProjectIdsAndNames. barButtonShortPressed maps the list view's current header number
     * through this list to find the project on screen.
     */
    private LinkedList<Integer> mHeaderProjects = new LinkedList<>();
    /**
     * Inflated once and reused, so a later onCreateView hands back the same view with its list and
     * headers already in place.
     */
    private View selfview;
    /**
     * Set from the master's data bundle in attachMaster; showBackButton returns true when either
     * flag is set.
     */
    private boolean mMenu = false;
    private boolean mBackable = false;
    private fragment_master Manager;
    private boolean isAnimating = false;
    private boolean active = false;

    /**
     * Collects the swipe holder view of every body row the adapter builds. A holder click walks
     * this set to close other open rows and to ignore taps while another row is still sliding.
     */
    private HashSet<View> mViews = new HashSet<>();
    
    /**
     * Project index into getProjectIdsAndNames and image index within that project. A footer tap
     * sets both and the bar button sets only the header. The send and share callbacks read these
     * fields when they run, not when their dialog was opened.
     */
    private int selectedHeader = 0;
    private int selectedImage = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates without a parent on the first call only; the null check keeps later calls from
        // replacing the view that setupData has filled.
        if (selfview == null)
            selfview = inflater.inflate(R.layout.fragment_layout_my_shopping_list, null);
        return selfview;
    }
    
    private void toggle(boolean toggle)
    {
        // Shows or hides the two empty-list views together: true makes both visible, false makes
        // both invisible (not gone, so they keep their layout space).
        selfview.findViewById(R.id.no_items_header).setVisibility(toggle ? View.VISIBLE : View.INVISIBLE);
        selfview.findViewById(R.id.no_items_text).setVisibility(!toggle ? View.INVISIBLE : View.VISIBLE);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // With a session, the loader shows and the server list is fetched first. The adapter and
        // rows are built only in the reply, and that work is posted to the UI thread because it
        // touches views.
        if (DataStore.get().getUserSession().isUserLoggedIn())
        {
            selfview.findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
            data_online_project_handler.get_shopping_list(new data_online_project_handler.project_callbacks()
                {
                    @Override
                    public void project_event_completed(int event_type, Object... data)
                    {
                        getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    selfview.findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
                                    mAdapter = new adapter();
                                    setupData();
                                }
                            });
                    }
                    
                    @Override
                    public void project_event_error()
                    {
                        // A failed fetch is handled as a completion with event type 0, so the
                        // loader still hides and the list is built from whatever the local stores
                        // hold.
                        project_event_completed(0);
                    }
                });
        } else
        {
            // Without a session, the rows are built at once from the local stores, with no loader.
            mAdapter = new adapter();
            setupData();
        }
    }
    
    private void animate(View v, final anim_stage anim)
    {
        // Slides the holder from rest to 128dp left, converted to pixels (at density 2 that is
        // 256px), over 500ms with a decelerating curve. animate_back reverses the same distance.
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", 0, -view_utils.dpToPx(getActivity(), 128));
        animator.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            // Both flags change when the slide starts, so open already names the
                            // target position. While animating is true, a holder click on this row
                            // or any other row is ignored.
                            anim.animating = true;
                            anim.open = true;
                        }
                        
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // Only the end callback clears animating. Until it fires, this row
                            // stays locked against further taps.
                            anim.animating = false;
                            isAnimating = false;
                        }
                        
                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {
                            
                        }
                    });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(500);
        animator.start();
    }
    
    private void animate_back(View v, final anim_stage anim)
    {
        // Runs from 128dp left back to rest. open turns false at the start, so the row counts as
        // closed during the slide.
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", -view_utils.dpToPx(getActivity(), 128), 0);
        animator.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            anim.animating = true;
                            anim.open = false;
                        }
                        
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            anim.animating = false;
                            isAnimating = false;
                        }
                        
                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {
                            
                        }
                    });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(500);
        animator.start();
    }
    
    
    @Override
    public Integer getAdditionalButton()
    {
        // Drawable for the extra navigation button. setupData shows that button on each build and
        // hides it when the list has no items.
        return R.drawable.spectrum_images_drawable_share_icon;
    }
    private void setupData()
    {
        // Clears every row and header structure, and the list view's own headers, before
        // rebuilding, so that repeated calls (for example after a delete) don't stack old headers
        // or rows on top of the new ones.
        mCurrentData.clear();
        mPoints.clear();
        mNames.clear();
        mHeaderProjects.clear();
        ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).clearHeaders();
        toggle(false);
        // Shown by default on every pass. The empty-list branch below hides it again.
        DataStore.get().mNavCenter.additionalButtonVisibility(View.VISIBLE);

        int pos = 0;
        // The full project list is always read, even when a key list is used. Footer and header
        // indexes must point into this list, because the send and share code later indexes
        // getProjectIdsAndNames with them.
        ArrayList<dual_container<String, String>> projects = DataStore.get().getProjectStore().getProjectIdsAndNames();

        // When the master bundle holds "keys", only those projects are listed, in that order;
        // otherwise every project is listed. attachMaster also turns on the back button when
        // "keys" is present.
        for (dual_container<String, String> paintCell : (Manager.getDataBundle() != null && Manager.getDataBundle().containsKey("keys")) ? ((ArrayList<dual_container<String, String>>) Manager.getDataBundle().get("keys")) : projects)
        {
            // the footers and headers keep the project's index in all projects, where the share and send look it up
            for (pos = 0; pos < projects.size() && !projects.get(pos).getObject1().equals(paintCell.getObject1()); pos++);
            // pos comes from the scan above. For example, with all projects [A, B, C] and keys
            // [C], the scan stops at 2; an id missing from all projects leaves pos at
            // projects.size(). The project header and its two spacer rows are added only when the
            // shopping list store holds items for this project.
            if (!DataStore.get().getShoppingListStore().projectEmpty(paintCell.getObject1()))
            {
                mHeaderProjects.add(pos);
                mCurrentData.add(new FlexAdapterObject<String, Object>("proheader", paintCell.getObject2()));
                mCurrentData.add(new FlexAdapterObject<String, Object>("spc", ""));
                mCurrentData.add(new FlexAdapterObject<String, Object>("spc", ""));

            }
            // pos2 counts every image of the project, including images with no items, so it stays
            // the image's position in the list returned by getProjectsImagesIdsAndNames even when
            // earlier images are skipped.
            int pos2 = 0;

            for (dual_container<String, String> room : DataStore.get().getProjectStore().getProjectsImagesIdsAndNames(paintCell.getObject1()))
            {
                // An image block is added only when the image has items: a head row with the image
                // name, one body row per item, a footer, then two spacers. The store lookup runs
                // twice, once for this test and once for the loop.
                if (!DataStore.get().getShoppingListStore().get_items_by_image_id(paintCell.getObject1(), room.getObject1()).isEmpty())
                {
                    mCurrentData.add(new FlexAdapterObject<String, Object>("head", room.getObject2()));

                    for (obj_shopping_list_item colour : DataStore.get().getShoppingListStore().get_items_by_image_id(paintCell.getObject1(), room.getObject1()))
                    {
                        mCurrentData.add(new FlexAdapterObject<String, Object>("body", colour));
                    }

                    // The footer's value is the pair (project index, image index). constructCell
                    // stores it as the footer view's tag, and the footer click copies it into
                    // selectedHeader and selectedImage.
                    mCurrentData.add(new FlexAdapterObject<String, Object>("foot", new dual_container<Integer, Integer>(pos, pos2)));

                    mCurrentData.add(new FlexAdapterObject<String, Object>("spc", ""));
                    mCurrentData.add(new FlexAdapterObject<String, Object>("spc", ""));
                }
                pos2++;
            }
        }

        // Builds the header ranges. Each project header at row p closes the previous range at p -
        // 1 and opens a new range from p to the last row. For example, with headers at rows 0 and
        // 10 in 18 rows, the first range is (0, 17), then becomes (0, 9), and the second is (10,
        // 17).
        int p = 0;
        for (FlexAdapterObject<String, Object> shopping_list_item : mCurrentData)
        {
            if (shopping_list_item.mKey.equals("proheader"))
                if (p == 0)
                {
                    // mCurrentData.size() - 1 is read before the trailing spacer is appended, so
                    // the last range ends on the last real row and never covers that spacer.
                    mPoints.add(new Point(p, mCurrentData.size() - 1));
                    mNames.add((String) shopping_list_item.mValue);
                } else
                {
                    if (mPoints.size() != 0)
                        mPoints.get(mPoints.size() - 1).y = p - 1;
                    mPoints.add(new Point(p, mCurrentData.size() - 1));
                    mNames.add((String) shopping_list_item.mValue);

                }
            p++;
        }
        // The large trailing spacer is appended to every list, including an empty one. As a result
        // mCurrentData holds at least one row after any build, and barButtonShortPressed's size
        // check only stops presses that come before the first build.
        mCurrentData.add(new FlexAdapterObject<String, Object>("hugespace", ""));
        mAdapter.setData(mCurrentData);

        // only the trailing spacer means there are no items
        if (mCurrentData.size() == 1)
        {
            // Shows both empty-state views and fills the text from the language store; the extra
            // navigation button is then hidden.
            toggle(true);
            ((TextView) selfview.findViewById(R.id.no_items_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_no_items));
            DataStore.get().mNavCenter.additionalButtonVisibility(View.INVISIBLE);
        }
        // gg walks mNames in step with mPoints, so each project title is registered with its own
        // row range as a pinned header.
        int gg = 0;
        for (Point intent : mPoints)
        {
            ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).addHeader(mNames.get(gg), intent.x, intent.y);
            gg++;
        }
        // R.bool.isTablet chooses a pinned header height of 64dp on tablets and 48dp elsewhere.
        // The header is then styled as centred white 18sp text on the light blue colour, dividers
        // are removed, and the adapter is attached again after each rebuild.
        if (getResources().getBoolean(R.bool.isTablet))
            ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).setHeaderHeight(view_utils.dpToPx(getActivity(), 64));
        else
            ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).setHeaderHeight(view_utils.dpToPx(getActivity(), 48));

        ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).mHeaderView.setGravity(Gravity.CENTER);
        ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).mHeaderView.setTextColor(Color.WHITE);
        ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).mHeaderView.setGravity(Gravity.CENTER);
        ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).mHeaderView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).mHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).mHeaderView.setBackgroundColor(getResources().getColor(R.color.norretixBlueLight));
        ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).getListView().setDividerHeight(0);
        ((custom_view_extended_listview) selfview.findViewById(R.id.shopping_list_listview)).getListView().setAdapter(mAdapter);

    }

    // The server didn't take the completion: the project's flags go back and the loader hides
    private void completionFailed(String projectId, int min, int full)
    {
        // Writes back the min and full values captured just before the completion set both to 1,
        // so the local project no longer reads as complete once the online save has failed.
        DataStore.get().getProjectStore().getProjectById(projectId).mComplete.min = min;
        DataStore.get().getProjectStore().getProjectById(projectId).mComplete.full = full;
        getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DataStore.get().mNavCenter.showLoader(false);
                }
            });
    }

    @Override
    public void barButtonShortPressed(View v)
    {
        // No rows exist before the first setupData, so a press that comes earlier does nothing.
        if (mCurrentData.size() == 0)
            return;
        ArrayList<dual_container<String, String>> list = DataStore.get().getProjectStore().getProjectIdsAndNames();
        final dual_container<String, String> dc;
        // Picks the project whose header is pinned. For example, with mHeaderProjects [0, 2] and
        // current header 1, the project at index 2 is chosen. A header number past the end of
        // mHeaderProjects falls back to the first of all projects.
        if (((custom_view_extended_listview)selfview.findViewById(R.id.shopping_list_listview)).getCurrentHeader() > mHeaderProjects.size() - 1)
            dc = list.get(0);
        else
            dc = list.get(mHeaderProjects.get(((custom_view_extended_listview)selfview.findViewById(R.id.shopping_list_listview)).getCurrentHeader()));
        
        // dc was taken from this same list, so indexOf gives back the index it came from.
        // selectedImage is left unchanged: it keeps the value from the last footer tap, or 0 if
        // there was none.
        selectedHeader = list.indexOf(dc);
        
        // Bottom sheet: on API 21 and later it is rebuilt with the Material light alert dialog
        // theme. Its window gets a transparent background and sits at the bottom of the screen.
        UIAlertDialogue.BottomSheet s = new UIAlertDialogue.BottomSheet(getActivity());
        if (Build.VERSION.SDK_INT >= 21)
            s = new UIAlertDialogue.BottomSheet(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
    	s.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	s.getWindow().setGravity(Gravity.BOTTOM);
        // A dealer id of "0" skips the sheet. A shopping list share for the whole project is
        // generated on a new thread by the redesign share engine. Any other dealer id gets a sheet
        // with send (option 0) and share (option 1).
        if (DataStore.get().getProjectStore().getProjectById(dc.getObject1()).mDealerId.equals("0"))
        {
            new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The share runs off the UI thread. Its callback receives the generated
                        // file's name and does nothing with it.
                        data_redesign_share_engine.generate_shopping_list_share(getActivity(), DataStore.get().getProjectStore().getProjectById(dc.getObject1()), new data_redesign_share_engine.share_callback()
                            {
                                @Override
                                public void shared(final String file)
                                {
                                }
                            });
                    }
                }).start();
        } else
        {
            s.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_button_send),
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_share));
            s.setListener(new UIAlertDialogue.UIAlertDialogueListener()
                {
                    @Override
                    public void optionSelected(final int pos)
                    {
                        // Option 0 opens the send-to-dealer form; option 1 runs the same
                        // whole-project share as the dealer-free path.
                        switch (pos)
                        {
                            case 0:
                                getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                        	// The four fields are name, email, phone and message.
                                        	// A logged-in user gets name and email filled from the
                                        	// session's name/email pair.
                                        	final AlertQuadInput f = UIAlertDialogue.getNewQuadInput(getActivity());
                                            f.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_screen_title));
                                            f.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_field_message));
                                            f.setHint(0, DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_field_name));
                                            f.setHint(1, DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_field_email));
                                            f.setHint(2, DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_field_phone));
                                            f.setHint(3, DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_field_message));
                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                    			f.setPreFill(0, (String) DataStore.get().getUserSession().getNameEmail().getObject1());
                                    			f.setPreFill(1, (String) DataStore.get().getUserSession().getNameEmail().getObject2());
                                    		}
                                            f.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_button_send),
                                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));
                                            f.setListener(new UIAlertDialogue.UIAlertQuadInputListener() {
												@Override
												public void optionSelected(final UIAlertDialogue.AlertQuadInput parent, int pos, final String[] text) {
													switch(pos) {
													case 0:
														// Name, email and phone must be non-empty, while the
														// message may be blank. If a check fails, the dialog
														// stays open: the first field's error is cleared,
														// then each empty field is flagged, so the first
														// field's mark follows its current text.
														if ((text[0].equals("") || (text[1].equals("") || text[2].equals("")))) {
															getActivity().runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	parent.setError(0, false);
																	if (text[0].equals(""))
																		parent.setError(0, true);
																	if (text[1].equals(""))
																		parent.setError(1, true);
																	if (text[2].equals(""))
																		parent.setError(2, true);
																}
															});
														} else {
															// The loader appears before sendToDealerGroup
															// starts. The request carries the selected project
															// and image indexes plus the four field texts, and
															// the form is dismissed right after the call,
															// without waiting for the reply.
															getActivity().runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	DataStore.get().mNavCenter.showLoader(true);
																}
															});
															new cms_calls().sendToDealerGroup(selectedHeader, selectedImage, text[0], text[1], text[2], text[3], new network_callback() {
																@Override
																public void networkObjectReturned(int key, Object obj, int type) {
																	getActivity().runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			// On success a PROJECT_SENT analytic is posted, then
																			// the project is looked up again through
																			// selectedHeader, which may have changed since the
																			// form opened.
																			new network_analytics().Builder(getActivity()).setType(
                                                									network_analytics.StatType.PROJECT_SENT).setScreen(network_analytics.ScreenName.SHOPPING_LIST).create().postAnalytic();
																			dual_container<String, String> dc = DataStore.get().getProjectStore().getProjectIdsAndNames().get(selectedHeader);
    		                                            							// Completion is offered only when neither min nor
    		                                            							// full is already 1; if either is 1, the loader just
    		                                            							// hides.
    		                                            							if (DataStore.get().getProjectStore().getProjectById(dc.getObject1()).mComplete.min != 1 && DataStore.get().getProjectStore().getProjectById(dc.getObject1()).mComplete.full != 1) {
    		                                            								DataStore.get().mNavCenter.showLoader(false);
                                                					    	        	final Alert a = UIAlertDialogue.getNewAlert(getActivity());
                                                								     	    a.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_complete_project),
                                                								     	    		DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));
                                                								     	    a.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                                                								     	@Override
                                                								     	public void optionSelected(int pos) {
                                                								     		 switch (pos) {
                                                								     		 case 0:
                                                								     			 getActivity().runOnUiThread(new Runnable() {
                                                									     				@Override
                                                									     				public void run() {
                                                									     					DataStore.get().mNavCenter.showLoader(true);
                                                									     				}
                                                									     			});
                                                    							     	   	 // Keeps the current min and full, then sets both to
                                                    							     	   	 // 1 before saving, so the local store shows the
                                                    							     	   	 // project as complete at once. Only the online error
                                                    							     	   	 // path uses the kept values, through
                                                    							     	   	 // completionFailed.
                                                    							     	   	 dual_container<String, String> dc2 = DataStore.get().getProjectStore().getProjectIdsAndNames().get(selectedHeader);
                                                    							     	   	 final int min = DataStore.get().getProjectStore().getProjectById(dc2.getObject1()).mComplete.min, full = DataStore.get().getProjectStore().getProjectById(dc2.getObject1()).mComplete.full;
                                                    							     	   	 DataStore.get().getProjectStore().getProjectById(dc2.getObject1()).mComplete.min = 1;
                                                										     	 DataStore.get().getProjectStore().getProjectById(dc2.getObject1()).mComplete.full = 1;
                                                									     		 // A logged-in user's project is saved with
                                                									     		 // update_project. On success the loader hides and a
                                                									     		 // PROJECT_COMPLETE analytic is posted. Without a
                                                									     		 // session, the offline handler's update_stages saves
                                                									     		 // it instead.
                                                									     		 if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                									     			 data_online_project_handler.update_project(DataStore.get().getProjectStore().getProjectById(dc2.getObject1()), new data_online_project_handler.project_callbacks()
                                                                                                                                     {
                                                                                                                                         @Override
                                                                                                                                         public void project_event_completed(int event_type, Object... data)
                                                                                                                                         {
                                                                                                                                             getActivity().runOnUiThread(new Runnable()
                                                                                                                                                 {
                                                                                                                                                     @Override
                                                                                                                                                     public void run()
                                                                                                                                                     {
                                                                     													  DataStore.get().mNavCenter.showLoader(false);
                                                                                                                                                    	 new network_analytics().Builder(getActivity()).setType(
                                                                                                     											network_analytics.StatType.PROJECT_COMPLETE).setScreen(network_analytics.ScreenName.SHOPPING_LIST).create().postAnalytic();
                                                                                                                                                     }
                                                                                                                                                 });
                                                                                                                                         }
                                                                                                                                         
                                                                                                                                         @Override
                                                                                                                                         public void project_event_error()
                                                                                                                                         {
                                                                                                                                             // Restores the flags captured above and hides the
                                                                                                                                             // loader. No message is shown to the user.
                                                                                                                                             completionFailed(dc2.getObject1(), min, full);
                                                                                                                                         }
                                                                                                                                     });
                                                									     		 } else {
                                                									     			 try {
                                                									     				 // Offline save. When it completes, the loader hides
                                                									     				 // and a PROJECT_COMPLETE analytic is posted, the
                                                									     				 // same as in the online path. An exception thrown by
                                                									     				 // this call is caught and ignored.
                                                									     				 data_offline_project_handler_json.update_stages(DataStore.get().getProjectStore().getProjectById(dc2.getObject1()), new data_offline_callbacks() {
    																						@Override
    																						public void completed(Object... obj) {
    																							getActivity().runOnUiThread(new Runnable()
    	                                                                                       {
    	                                                                                           @Override
    	                                                                                           public void run()
    	                                                                                           {
    	                      													  DataStore.get().mNavCenter.showLoader(false);
    	                                                                                               new network_analytics().Builder(getActivity()).setType(
    	                                                       											network_analytics.StatType.PROJECT_COMPLETE).setScreen(network_analytics.ScreenName.SHOPPING_LIST).create().postAnalytic();
    	                                                                                           }
    	                                                                                       });
    																						}
    																					});
                                                									     			 } catch (Exception e) {}
                                                									     		 }
                                                								     		 break;
                                                									     	 case 1:
                                                									     	 default:
                                                								     			 break;
                                                								     		 }
                                                								     	}
                                                										     public void dialogueCancelled() {}
                                                								     	});
                                                								     	    a.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_complete_project_title));
                                                								     	    a.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_complete_project_msg));
                                                								     	    a.setup();
                                                								     	    a.show();
                                                            							    } else {
                                                            							    	DataStore.get().mNavCenter.showLoader(false);
                                                            							    }
																						}
																					});
																}
																// A transport error is passed to errorCodeReturned
																// with a null code and requester. That method only
																// hides the loader.
																@Override
																public void networkError(int key, String errorMessage) { errorCodeReturned(null, null); }
																
																@Override
																public void errorCodeReturned(network_error_codes code, network_activity_requester requester) {
																	getActivity().runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			DataStore.get().mNavCenter.showLoader(false);
																		}
																	});
																}
															});
															parent.dismiss();
														} break;
													case 1:
														parent.dismiss();
														break;
													default:
													}
												}
												@Override
												public void dialogueCancelled() {}
											});
                                            f.setup();
                                            f.show();
                                        }
                                    });
                                break;
                            case 1:
                                // Same background whole-project share as the path for a dealer id
                                // of "0".
                                new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            data_redesign_share_engine.generate_shopping_list_share(getActivity(), DataStore.get().getProjectStore().getProjectById(dc.getObject1()), new data_redesign_share_engine.share_callback()
                                                {
                                                    @Override
                                                    public void shared(final String file)
                                                    {
                                                    }
                                                });
                                        }
                                    }).start();
                                break;
                        }
                    }
                    
                    @Override
                    public void dialogueCancelled()
                    {
                        
                    }
                });
            s.setup();
            s.show();
        }


    }

    @Override
    public String getHeader()
    {
        // Returns the four-letter text "null", not a null reference.
        return "null";
    }

    @Override
    public boolean barButtonLongPressed(View v)
    {
        // Long presses are not handled here, so false is returned.
        return false;
    }

    @Override
    public int getBarColour()
    {
        return 0;
    }

    @Override
    public boolean shiftBarUpward()
    {
        return true;
    }

    @Override
    public boolean showGroupToggle()
    {
        return false;
    }

    @Override
    public void bitmapReceived(final view_holder holder, final Bitmap bmap)
    {
    	// Does nothing once the fragment has no activity. Otherwise the bitmap goes to the
    	// holder's loader image when there is one, or to its plain image; the body rows here
    	// always set the loader image.
    	if (getActivity() != null) {
        getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (holder.mLoaderImage == null) {
					holder.mImage.setImageBitmap(bmap);
				} else {
					holder.mLoaderImage.setImageBitmap(bmap);
				}
			}
        });
    	}
    }

    @Override
    public void attachMaster(fragment_master fm)
    {
        // Must run before setupData, which reads Manager's bundle for "keys". "menu" is cast
        // straight to boolean, and the mere presence of "keys" sets mBackable.
        Manager = fm;
        if (fm.getDataBundle() != null && Manager.getDataBundle().containsKey("menu"))
            mMenu = (boolean) Manager.getDataBundle().get("menu");
        if (Manager.getDataBundle() != null && Manager.getDataBundle().containsKey("keys"))
            mBackable = true;
    }

    @Override
    public boolean showBackButton()
    {
        // The back button shows when the list was opened from the menu or for a given set of
        // project keys.
        return mMenu == true || mBackable == true;
    }

    /**
     * Builds a fresh view for every row from its key and does not reuse the view passed in. A key
     * that matches no case returns the passed-in view unchanged.
     */
    private class adapter extends FlexAdapter
    {
        @Override
        public View constructCell(int position, FlexAdapterObject<String, Object> cell_data, View view, ViewGroup parent)
        {
        	switch(cell_data.mKey) {
        	case "proheader":
        		{
	                // Project banner row showing the project name. setupData stores that name as
	                // the row's value.
	                view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_shopping_list_header_banner, null);
	                ((TextView) view.findViewById(R.id.text_view)).setText((String) cell_data.mValue);
	                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        		}
        		break;
        	case "head":
        		{
	                // Image header row showing the image (room) name.
	                view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_shopping_list_cell_project_header, null);
	                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	                ((TextView) view.findViewById(R.id.room_name)).setText((String) cell_data.mValue);
        		}
                break;
            case "body":
            	{
	                view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_shopping_list_cell_project_paint, null);
	                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	                // The item's project, image and area ids find the painted area, and the area's
	                // colourid finds the colour. The thumbnail is tinted with "#" plus mSRGB using
	                // SRC_ATOP, so the colour covers only the thumbnail's non-transparent pixels.
	                obj_colour clr = DataStore.get().getColourStore().getColourById(DataStore.get().getProjectStore().getProjectImageAreaById(((obj_shopping_list_item) cell_data.mValue).mProjectID, ((obj_shopping_list_item) cell_data.mValue).mImageID, ((obj_shopping_list_item) cell_data.mValue).mAreaID).colourid);
	                ((ImageView) view.findViewById(R.id.thumb_image)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + clr.mSRGB), PorterDuff.Mode.SRC_ATOP));
	                final obj_product product = DataStore.get().getProductStore().getProductById(((obj_shopping_list_item) cell_data.mValue).mProductID);
	                ((TextView) view.findViewById(R.id.product_name)).setText(product.getTitle());
	                ((TextView) view.findViewById(R.id.product_info)).setText(clr.mDisplayCode);
	                // One image request is posted per body row, with the product's promo image as
	                // its command. The result is cached at the cache path plus "product_" + id +
	                // ".jpg" and comes back through mRef to bitmapReceived, which fills this row's
	                // loader image.
	                image_fetch fetch = new image_fetch();
	                view_holder ho = new view_holder();
	                ho.mLoaderImage = (custom_view_loader_imageview) view.findViewById(R.id.product_image);
	    			fetch.Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s").setCommands(product.getPromoImage()).setCallback(mRef).addHolder(ho).setPosition(-1).setFilepath(DataStore.get().getCacheManager().imageCachePath + "product_" + product.getId() + ".jpg").create().post();
	                // Litres are the parsed area times coats times square metres, rounded. For
	                // example, area "12.5", 2 coats and 0.1 give 2.5, which rounds to 3 and shows
	                // as "3 Ltr". When the area text is not a number, the label is never set.
	                try {
	                	((TextView) view.findViewById(R.id.litre)).setText("" + (int)Math.round(Double.parseDouble(DataStore.get().getProjectStore().getProjectImageAreaById(((obj_shopping_list_item) cell_data.mValue).mProjectID, ((obj_shopping_list_item) cell_data.mValue).mImageID, ((obj_shopping_list_item) cell_data.mValue).mAreaID).estimatedArea) * ((double)product.getCoats() * (double)product.getSquareMetres())) + " Ltr");
	            	 } catch (NumberFormatException e) {
	                	 // area is not a number: the litre label stays empty
	                }
	                
	                // The holder carries its own slide state and the delete button carries its
	                // item, so each listener reads its row's data from the view it was given.
	                view.findViewById(R.id.holder).setTag(new anim_stage());
	                view.findViewById(R.id.delete).setTag(((obj_shopping_list_item) cell_data.mValue));
	                view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(View p1)
	                        {
	                            obj_shopping_list_item item = (obj_shopping_list_item) p1.getTag();
	                            obj_product product = DataStore.get().getProductStore().getProductById(((obj_shopping_list_item) p1.getTag()).mProductID);
	                            // Removes the item from the shopping list store. On success the
	                            // rows are rebuilt through setupData on the UI thread. The added
	                            // and error callbacks do nothing, so a failed delete leaves the
	                            // list as it is.
	                            DataStore.get().getShoppingListStore().remove_item(item, new shopping_list_callback()
	                                {
	                                    @Override
	                                    public void __sl_item_removed()
	                                    {
	                                        getActivity().runOnUiThread(new Runnable()
	                                            {
	                                                @Override
	                                                public void run()
	                                                {
	                                                    setupData();
	                                                    mAdapter.notifyDataSetChanged();
	                                                }
	                                            });
	                                    }
	                                    
	                                    @Override
	                                    public void __sl_item_added()
	                                    {
	                                    }
	                                    
	                                    @Override
	                                    public void __sl_item_error()
	                                    {
	                                    }
	                                });
	                        }
	                    });
	                // Registers the holder so that clicks on any row can see this row's slide
	                // state.
	                mViews.add(view.findViewById(R.id.holder));
	                view.findViewById(R.id.holder).setOnClickListener(new View.OnClickListener()
	                    {
	                        
	                        @Override
	                        public void onClick(View p1)
	                        {
	                            // allow turns false once any other registered holder is still
	                            // sliding. Idle holders that are open and are met before that
	                            // point slide back closed.
	                            boolean allow = true;
	                            for (View v : mViews)
	                            {
	                                if (v != p1)
	                                {
	                                    if (((anim_stage) v.getTag()).animating == true)
	                                        allow = false;
	                                }
	                                // allow is checked inside the same loop, so an open holder met
	                                // before an animating one is found still slides back; one met
	                                // after is left open.
	                                if (v != p1 && ((anim_stage) v.getTag()).animating == false)
	                                    if (((anim_stage) v.getTag()).open == true && allow)
	                                        animate_back(v, (anim_stage) v.getTag());
	                            }
	                            // The tapped row opens if it is idle and closed, and closes if it
	                            // is idle and open. A row that is mid-slide ignores the tap.
	                            if (allow)
	                                if (((anim_stage) p1.getTag()).animating == false && ((anim_stage) p1.getTag()).open == false)
	                                    animate(p1, (anim_stage) p1.getTag());
	                                else
	                                    if (((anim_stage) p1.getTag()).animating == false)
	                                        animate_back(p1, (anim_stage) p1.getTag());

	                        }
	                    });
            	}
                break;

            case "spc":
                // Fixed 16dp blank row. setupData adds two of these after each project header and
                // after each image block.
                view = new Space(getActivity());
                ((Space) view).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 16)));
                break;
            case "subspace":
            {
	                view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_shopping_list_cell_project_sub_paint_space, null);
	                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
                break;
            case "sub":
            {
	                view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_shopping_list_cell_project_sub_paint, null);
	                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
                break;
            case "foot":
            	{
                // Footer row, 64dp high, tagged with the (project index, image index) pair that
                // setupData stored as its value.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_shopping_list_cell_footer, null);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 64)));
                view.setTag(cell_data.mValue);
                view.setOnClickListener(new View.OnClickListener()
                    {
						@Override
						public void onClick(View p1) {
							// Copies both indexes into the fragment fields, which the send and
							// share callbacks below read when they run.
							final dual_container<Integer, Integer> k = ((dual_container<Integer, Integer>)p1.getTag());
							selectedHeader = k.getObject1();
    	                    selectedImage = k.getObject2();
    	                    UIAlertDialogue.BottomSheet s = new UIAlertDialogue.BottomSheet(getActivity());
    	                    if (Build.VERSION.SDK_INT >= 21)
    	                        s = new UIAlertDialogue.BottomSheet(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
   	                    	s.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
   	                    	s.getWindow().setGravity(Gravity.BOTTOM);
                            dual_container<String, String> dc = DataStore.get().getProjectStore().getProjectIdsAndNames().get(selectedHeader);
                            // A dealer id of "0" offers only share. Any other dealer id offers
                            // send (option 0) and share (option 1).
                            if (DataStore.get().getProjectStore().getProjectById(dc.getObject1()).mDealerId.equals("0")) {
                                s.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_share));
    	                        s.setListener(new UIAlertDialogue.UIAlertDialogueListener()
    	                            {
    	                                @Override
    	                                public void optionSelected(int pos)
    	                                {
    	                                    switch (pos)
    	                                    {
    	                                        case 0:
    	                                        	// Shows the loader and builds a shopping list for
    	                                        	// the chosen project's image at selectedImage with
    	                                        	// data_share_engine, on the UI thread. Nothing in
    	                                        	// this code hides the loader afterwards.
    	                                        	getActivity().runOnUiThread(new Runnable()
	                                                {
	                                                @Override
	                                                public void run() {
	                                                	DataStore.get().mNavCenter.showLoader(true);
	                                                    dual_container<String, String> dc = DataStore.get().getProjectStore().getProjectIdsAndNames().get(selectedHeader);
	                                                	data_share_engine share = new data_share_engine();
	                                                	share.generate_shopping_list(getActivity(), getResources(), 
	                                                								 DataStore.get().getProjectStore().getProjectById(dc.getObject1()), 
	                                                                             DataStore.get().getProjectStore().getProjectById(dc.getObject1()).mImages.get(selectedImage));
	                                                	}});
    	                                        default:
    	                                            break;
    	                                    }
    	                                }
    	                                
    	                                @Override
    	                                public void dialogueCancelled()
    	                                {
    	                                    
    	                                }
    	                            });
                            } else {
                            s.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_button_send),
                            			 DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_share));
                        	s.setListener(new UIAlertDialogue.UIAlertDialogueListener()
	                                {
	                                    @Override
	                                    public void optionSelected(final int pos)
	                                    {
	                                        switch (pos)
	                                        {
	                                            case 0:
	                                                getActivity().runOnUiThread(new Runnable()
	                                                    {
	                                                        @Override
	                                                        public void run()
	                                                        {
	                                                        	// Same form and field checks as the bar button's
	                                                        	// send path. Here the request goes through
	                                                        	// sendToDealer for the one image instead of
	                                                        	// sendToDealerGroup.
	                                                        	final AlertQuadInput f = UIAlertDialogue.getNewQuadInput(getActivity());
	                                                            f.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_screen_title));
	                                                            f.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_field_message));
	                                                            f.setHint(0, DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_field_name));
	                                                            f.setHint(1, DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_field_email));
	                                                            f.setHint(2, DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_field_phone));
	                                                            f.setHint(3, DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_field_message));
	                                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
	                                                    			f.setPreFill(0, (String) DataStore.get().getUserSession().getNameEmail().getObject1());
	                                                    			f.setPreFill(1, (String) DataStore.get().getUserSession().getNameEmail().getObject2());
	                                                    		}
	                                                            f.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_sendtodealer_button_send),
	                                                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));
	                                                            f.setListener(new UIAlertDialogue.UIAlertQuadInputListener() {
																	@Override
																	public void optionSelected(final UIAlertDialogue.AlertQuadInput parent, int pos, final String[] text) {
																		switch(pos) {
																		case 0:
																			if ((text[0].equals("") || (text[1].equals("") || text[2].equals("")))) {
																				getActivity().runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						parent.setError(0, false);
																						if (text[0].equals(""))
																							parent.setError(0, true);
																						if (text[1].equals(""))
																							parent.setError(1, true);
																						if (text[2].equals(""))
																							parent.setError(2, true);
																					}
																				});
																			} else {
																				getActivity().runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						DataStore.get().mNavCenter.showLoader(true);
																					}
																				});
																				// Carries the footer's project and image indexes
																				// along with the four field texts. As in the bar
																				// button path, the form is dismissed right after
																				// this call, without waiting for the reply.
																				new cms_calls().sendToDealer(selectedHeader, selectedImage, text[0], text[1], text[2], text[3], new network_callback() {
																					@Override
																					public void networkObjectReturned(int key, Object obj, int type) {
																						getActivity().runOnUiThread(new Runnable() {
																							@Override
																							public void run() {
																								new network_analytics().Builder(getActivity()).setType(
		                                                    											network_analytics.StatType.PROJECT_SENT).setScreen(network_analytics.ScreenName.SHOPPING_LIST).create().postAnalytic();
																								dual_container<String, String> dc = DataStore.get().getProjectStore().getProjectIdsAndNames().get(selectedHeader);
                		                                            							// Completion is offered only when neither min nor
                		                                            							// full is already 1. The steps that follow match the
                		                                            							// bar button path, including restoring the flags
                		                                            							// through completionFailed when the online save
                		                                            							// fails.
                		                                            							if (DataStore.get().getProjectStore().getProjectById(dc.getObject1()).mComplete.min != 1 && DataStore.get().getProjectStore().getProjectById(dc.getObject1()).mComplete.full != 1) {
                		                                            								DataStore.get().mNavCenter.showLoader(false);
		                                                					    	        	final Alert a = UIAlertDialogue.getNewAlert(getActivity());
		                                                								     	    a.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_complete_project),
		                                                								     	    		DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));
		                                                								     	    a.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
		                                                								     	@Override
		                                                								     	public void optionSelected(int pos) {
		                                                								     		 switch (pos) {
		                                                								     		 case 0:
		                                                								     			 getActivity().runOnUiThread(new Runnable() {
		                                									     				@Override
		                                									     				public void run() {
		                                									     					DataStore.get().mNavCenter.showLoader(true);
		                                									     				}
		                                									     			});
		                                                    							     	   	 dual_container<String, String> dc2 = DataStore.get().getProjectStore().getProjectIdsAndNames().get(selectedHeader);
		                                                    							     	   	 final int min = DataStore.get().getProjectStore().getProjectById(dc2.getObject1()).mComplete.min, full = DataStore.get().getProjectStore().getProjectById(dc2.getObject1()).mComplete.full;
		                                                    							     	   	 DataStore.get().getProjectStore().getProjectById(dc2.getObject1()).mComplete.min = 1;
		                                                										     	 DataStore.get().getProjectStore().getProjectById(dc2.getObject1()).mComplete.full = 1;
		                                                									     		 if (DataStore.get().getUserSession().isUserLoggedIn()) {
		                                                									     			 data_online_project_handler.update_project(DataStore.get().getProjectStore().getProjectById(dc2.getObject1()), new data_online_project_handler.project_callbacks()
		                                                                                                                                     {
		                                                                                                                                         @Override
		                                                                                                                                         public void project_event_completed(int event_type, Object... data)
		                                                                                                                                         {
		                                                                                                                                             getActivity().runOnUiThread(new Runnable()
		                                                                                                                                                 {
		                                                                                                                                                     @Override
		                                                                                                                                                     public void run()
		                                                                                                                                                     {
		                                                                                                                                                    	 new network_analytics().Builder(getActivity()).setType(
		                                                                                                     											network_analytics.StatType.PROJECT_COMPLETE).setScreen(network_analytics.ScreenName.SHOPPING_LIST).create().postAnalytic();
		                                                                     													  DataStore.get().mNavCenter.showLoader(false);
		                                                                                                                                                     }
		                                                                                                                                                 });
		                                                                                                                                         }
		                                                                                                                                         
		                                                                                                                                         @Override
		                                                                                                                                         public void project_event_error()
		                                                                                                                                         {
		                                                                                                                                             completionFailed(dc2.getObject1(), min, full);
		                                                                                                                                         }
		                                                                                                                                     });
		                                                									     		 } else {
		                                                									     			 try {
		                                                									     				 data_offline_project_handler_json.update_stages(DataStore.get().getProjectStore().getProjectById(dc2.getObject1()), new data_offline_callbacks() {
		    																						@Override
		    																						public void completed(Object... obj) {
		    																							getActivity().runOnUiThread(new Runnable()
		    	                                                                                       {
		    	                                                                                           @Override
		    	                                                                                           public void run()
		    	                                                                                           {
		    	                                                                                               new network_analytics().Builder(getActivity()).setType(
		    	                                                       											network_analytics.StatType.PROJECT_COMPLETE).setScreen(network_analytics.ScreenName.SHOPPING_LIST).create().postAnalytic();
		    	                      													  DataStore.get().mNavCenter.showLoader(false);
		    	                                                                                           }
		    	                                                                                       });
		    																						}
		    																					});
		                                                									     			 } catch (Exception e) {}
		                                                									     		 }
		                                                								     		 break;
		                                                									     	 case 1:
		                                                									     	 default:
		                                                								     			 break;
		                                                								     		 }
		                                                								     	}
		                                                										     public void dialogueCancelled() {}
		                                                								     	});
		                                                								     	    a.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_complete_project_title));
		                                                								     	    a.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_complete_project_msg));
		                                                								     	    a.setup();
		                                                								     	    a.show();
	                                                            							    } else {
	                                                            							    	DataStore.get().mNavCenter.showLoader(false);
	                                                            							    }
																							}
																						});
																	}
																	@Override
																	public void networkError(int key, String errorMessage) { errorCodeReturned(null, null); }
																	
																	@Override
																	public void errorCodeReturned(network_error_codes code, network_activity_requester requester) {
																		getActivity().runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				DataStore.get().mNavCenter.showLoader(false);
																			}
																		});
																	}
																});
																parent.dismiss();
															} break;
														case 1:
															parent.dismiss();
															break;
														default:
														}
													}

													@Override
													public void dialogueCancelled() {}
												});
	                                                            f.setup();
	                                                            f.show();
	                                                        }
	                                                    });
	                                                break;
	                                            case 1:
	                                                // The share option builds the list for the single
	                                                // chosen image, unlike the bar button's share, which
	                                                // covers the whole project.
	                                                getActivity().runOnUiThread(new Runnable()
	                                                    {
	                                                        @Override
	                                                        public void run()
	                                                        {
	                                                            DataStore.get().mNavCenter.showLoader(true);
	                                                            dual_container<String, String> dc = DataStore.get().getProjectStore().getProjectIdsAndNames().get(selectedHeader);
	                                                            data_share_engine share = new data_share_engine();
	                                                            share.generate_shopping_list(getActivity(), getResources(),
	                                                                             DataStore.get().getProjectStore().getProjectById(dc.getObject1()),
	                                                                             DataStore.get().getProjectStore().getProjectById(dc.getObject1()).mImages.get(selectedImage));
	                                                        }
	                                                    });
	                                                break;
	                                        }
	                                    }
	                                    
	                                    @Override
	                                    public void dialogueCancelled()
	                                    {
	                                        
	                                    }
	                                });
                        }
                        s.setup();
                        s.show();
                    }
                    });
            	}
                break;
            case "hugespace":
            {
            	view = new Space(getActivity());
                Point size = new Point();
                // Trailing blank row sized to 0.75 of the real display height. For example, a
                // display 2400px tall gives an 1800px row at the end of every list.
                getActivity().getWindowManager().getDefaultDisplay().getRealSize(size);
                ((Space) view).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (0.75f * size.y)));
            }
                break;
        	}
        	return view;
        }
    }

    /**
     * Slide state for one row's holder. open names the target position from the start of a slide,
     * and animating is true from the start of a slide until it ends.
     */
    private class anim_stage
    {
        public boolean open = false;
        public boolean animating = false;
    }
}
