/*
 * Runs a multi-step product-choice wizard for one product group: each step asks a question, offers
 * only the attribute answers that still match at least one product, and narrows the product list
 * by the chosen answer. All wizard progress is held in static fields: the current step, a stack of
 * answered steps, the filtered product list and the shown step fragment. Because they are static,
 * a recreated instance can pick up where the last one stopped. onViewCreated builds the first
 * step, the child list or grid fragment reports picks through position_selected, and goBack pops
 * the stack to rebuild an earlier step. When no question is left or nothing can be offered, the
 * filtered list goes to fragment_wizard_results through the fragment_master set by attachMaster,
 * which must run before the view is created.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.package_fragments.step_fragments.step_fragment_grid;
import com.norretix.colourdesign.package_activities.package_fragments.step_fragments.step_fragment_list;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_product_wizard;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.step_fragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;

public class fragment_product_wizard extends extended_fragment implements step_fragment.step_callback, bitmap_list_callback
{
    /**
     * Snapshot of one question as it was reached: the products still left, the answers offered,
     * the question's attribute and question ids, and whether a grid with images is needed.
     */
    class step
    {
        /**
         * Clone of the wizard's filtered list taken when the step was created; goBack restores the
         * list from this copy, so later filtering never changes it.
         */
        private LinkedList<obj_product> mFilteredList = new LinkedList<obj_product>();
        /**
         * Only answers that match at least one remaining product, in question order, optionally
         * followed by a show-all entry whose mId is null.
         */
        public ArrayList<data_product_wizard.product_wizard_attribute> mData = new ArrayList<data_product_wizard.product_wizard_attribute>();
        /**
         * Attribute id of the question, passed as a string to getPossiblesForQuestionCust when an
         * answer at this step is chosen.
         */
        public int mId;
        /**
         * goBack looks up the step's title in mQuestions with this value when it rebuilds the
         * step.
         */
        public int mQuestionId;
        /**
         * Becomes true as soon as any offered entry has a non-empty image path; true shows the
         * step as a grid, false as a list.
         */
        public boolean mImages = false;

        private step() {}
    }

    /**
     * Header bitmap supplied by the caller; when set it is shown instead of fetching one, and it
     * is passed on to the results fragment.
     */
    public Bitmap mHeaderMap;
    /**
     * The step fragment now shown. goBack and position_selected null the other field when they set
     * one, so onViewCreated can reattach whichever is set.
     */
    public static step_fragment_list stat_sfl;
    public static step_fragment_grid stat_sfg;

    /**
     * Products matching every answer given so far. It is static, so it is shared by every instance
     * and survives recreation.
     */
    public static LinkedList<obj_product> mFilteredList;
    /**
     * Null means the wizard has no live step and onViewCreated must build one; hasBackOverride
     * resets it to null when leaving the wizard.
     */
    public static step mCurrentStep;
    /**
     * Answered steps, most recent on top; after a push its size is the index of the next question
     * within the group's question list.
     */
    public static Stack<step> mPreviousSteps = new Stack<step>();

    /**
     * Key of the product group. It selects both the products and the list of question indices used
     * by every step.
     */
    private String mGroup;

    /**
     * Optional colour area; when set, its colour chip is shown and its name becomes the header.
     */
    private obj_project.obj_project_img_area mArea;
    /**
     * Set when the first step has nothing to ask and the results fragment is opened at once; the
     * next onViewCreated then leaves the wizard instead of rebuilding an empty step.
     */
    private boolean special_crash = false;

    /**
     * Factory that stores the area before the fragment is attached, so onCreateView can draw the
     * chip.
     */
    public static fragment_product_wizard initWithArea(obj_project.obj_project_img_area area)
    {
        fragment_product_wizard newF = new fragment_product_wizard();
        newF.mArea = area;

        return newF;
    }

    /**
     * Root view from setupFragment; onViewCreated finds every child view on it.
     */
    private View selfView;
    /**
     * Set only through attachMaster and used without a null check throughout, so it must be
     * attached before onViewCreated.
     */
    private fragment_master Manager;

    public fragment_product_wizard() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When an area is set, the chip text is charcoal on light colours and white otherwise, and
        // the chip image is tinted to the area colour with SRC_IN.
        selfView = setupFragment(R.layout.fragment_layout_product_wizard, inflater);

        if(mArea != null)
        {
            getView().findViewById(R.id.single_chip_parent).setVisibility(View.VISIBLE);

            ((TextView) ((View) getView().findViewById(R.id.single_chip)).findViewById(R.id.display_code)).setTextColor(mArea.getColour().isLight ? getActivity().getResources().getColor(R.color.charcoal) : Color.WHITE);
            ((ImageView) ((View) getView().findViewById(R.id.single_chip)).findViewById(R.id.chip_main_image)).setColorFilter(new PorterDuffColorFilter(mArea.getIntColor(), PorterDuff.Mode.SRC_IN));
            ((TextView) ((View) getView().findViewById(R.id.single_chip)).findViewById(R.id.display_code)).setText(mArea.getColour().mDisplayCode);
        }


            return getView();
    }

    private static boolean rotated = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Returning to the wizard after it jumped straight to results, so pass the back step on to
        // the manager and build nothing.
        if(special_crash)
        {
            special_crash = false;
            Manager.goBack(R.id.fragment_holder);

            return;
        }

        // Uses the bundle's "group" entry when the manager has a bundle holding that key; a
        // missing bundle or key falls back to DataStore.get().gSetLastGroup().
        mGroup = (Manager.getDataBundle() == null) ? DataStore.get().gSetLastGroup() : (Manager.getDataBundle().containsKey("group") ? (String) Manager.getDataBundle().get("group") : DataStore.get().gSetLastGroup());

        ((TextView) selfView.findViewById(R.id.hide_1)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_wizard_help_title));
        ((TextView) selfView.findViewById(R.id.hide_2)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_wizard_help_message));
        // Places an ACTION_CALL intent to the manifest's help line number as a tel: URI.
        selfView.findViewById(R.id.call_helpline).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + DataStore.get().getManifestStore().getCurrentManifest().getHelpLine()));
                startActivity(callIntent);
            }
        });

        // A null or empty help line hides the call button and all three help texts; the click
        // listener stays attached but cannot be reached.
        if(DataStore.get().getManifestStore().getCurrentManifest().getHelpLine() == null)
        {
            selfView.findViewById(R.id.call_helpline).setVisibility(View.GONE);
            selfView.findViewById(R.id.hide_1).setVisibility(View.GONE);
            selfView.findViewById(R.id.hide_2).setVisibility(View.GONE);
            selfView.findViewById(R.id.hide_3).setVisibility(View.GONE);
        }
        else if(DataStore.get().getManifestStore().getCurrentManifest().getHelpLine().equals("") )
        {
            selfView.findViewById(R.id.call_helpline).setVisibility(View.GONE);
            selfView.findViewById(R.id.hide_1).setVisibility(View.GONE);
            selfView.findViewById(R.id.hide_2).setVisibility(View.GONE);
            selfView.findViewById(R.id.hide_3).setVisibility(View.GONE);
        }

        // Reuses a supplied header bitmap; otherwise it requests the first preview image of the
        // last library image group.
        if(mHeaderMap != null)
            ((custom_view_loader_imageview) selfView.findViewById(R.id.header_img)).setImageBitmap(mHeaderMap);
        else
        {
            // The holder travels with the request and comes back in bitmapReceived, which draws
            // into its mLoaderImage.
            final global_static_vars.view_holder holder = new global_static_vars.view_holder();
            holder.mLoaderImage = (custom_view_loader_imageview) selfView.findViewById(R.id.header_img);
            holder.mPosition = 0;

            // An image group with no images throws IndexOutOfBoundsException at get(0), and the
            // header then falls back to a bundled drawable.
            try
            {
                // Backslashes in the preview path become underscores, so the path can serve as a
                // file name under the image cache directory.
                String path = ((obj_library_image) ((obj_library_image_group) DataStore.get().getLibraryImageGroupStore().getLibImageGroups().get(DataStore.get().gSetLastGroup())).getLibImages().get(0)).getPreviewPath().replace("\\", "_");

                // The request's asset_path argument is the raw preview path, while the cache file
                // uses the underscored form.
                new image_fetch()
                        .Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s")
                        .setCommands
                                (
                                        ((obj_library_image) ((obj_library_image_group) DataStore.get().getLibraryImageGroupStore().getLibImageGroups().get(DataStore.get().gSetLastGroup())).getLibImages().get(0)).getPreviewPath()
                                )
                        .setCallback(this).addHolder(holder).setPosition(0).setFilepath(DataStore.get().getCacheManager().imageCachePath + path).create().post();
            }
            catch (IndexOutOfBoundsException e)
            {
                ((custom_view_loader_imageview) selfView.findViewById(R.id.header_img)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.images_test_img));
                e.printStackTrace();
            }
        }

        // A non-null step means the wizard is being shown again, so only the step fragment needs
        // reattaching.
        if(mCurrentStep == null)
        {
            mCurrentStep = new step();
            // Empty history means a fresh start; a lost current step with history left is restored
            // by popping the last answered step.
            if(mPreviousSteps.isEmpty())
            {
                // Must run before the clone below, because it sets the static mFilteredList.
                getAvailableProducts();

                // The first entry of the group's question list is an index into mQuestions; an
                // empty list for the group would throw here.
                Integer qIndex = DataStore.get().mProductWizard.mQuestionGroups.get(mGroup).get(0);
                mCurrentStep.mId = DataStore.get().mProductWizard.mQuestions.get(qIndex).mAttributeId;
                mCurrentStep.mQuestionId = DataStore.get().mProductWizard.mQuestions.get(qIndex).mId;

                // Cloned so the step keeps its own copy of the starting products while
                // mFilteredList is replaced by later filtering.
                mCurrentStep.mFilteredList = (LinkedList<obj_product>) mFilteredList.clone();
                mCurrentStep.mData.clear();

                boolean has_images = false;
                // Example: answers A, B and C, with the remaining products carrying only A and C,
                // leave mData as [A, C].
                for(data_product_wizard.product_wizard_attribute pwa : DataStore.get().mProductWizard.mQuestions.get(qIndex).Attributes)
                {
                    int pos = DataStore.get().getProductStore().getPossiblesForQuestionCust(mFilteredList, "" + DataStore.get().mProductWizard.mQuestions.get(qIndex).mAttributeId, "" + pwa.mId).size();
                    if(pos > 0)
                    {
                        mCurrentStep.mData.add(pwa);

                        // One answer with an image is enough to switch the whole step to the grid.
                        if(!pwa.mMainImg.equals(""))
                            has_images = mCurrentStep.mImages = true;
                    }
                }

                // The show-all entry is appended last with a null mId; an image path for it alone
                // also makes the step a grid.
                if(DataStore.get().mProductWizard.mQuestions.get(qIndex).mShowAll)
                {
                    if(!DataStore.get().mProductWizard.mQuestions.get(qIndex).mShowAllImgPath.equals(""))
                        has_images = mCurrentStep.mImages = true;

                    data_product_wizard.product_wizard_attribute pwa = new data_product_wizard.product_wizard_attribute();
                    pwa.mId = null;
                    pwa.mMainImg = DataStore.get().mProductWizard.mQuestions.get(qIndex).mShowAllImgPath;

                    mCurrentStep.mData.add(pwa);
                }
                //Only the "show all" entry is left, or nothing at all, so skip straight to the results
                if(mCurrentStep.mData.isEmpty() || mCurrentStep.mData.get(0).mId == null)
                {
                    // Flags the fragment so that, when the user comes back from the results
                    // screen, onViewCreated leaves the wizard instead of rebuilding this empty
                    // step.
                    special_crash = true;

                    fragment_wizard_results newF = new fragment_wizard_results();
                    newF.mProducts = mFilteredList;
                    newF.mHeaderMap = mHeaderMap;

                    Manager.setDataBundle(Manager.getDataBundle());

                    Manager.gotoFragment(newF, R.id.fragment_holder);
                }
                else
                {
                    // The list fragment is used when no entry has an image; otherwise the grid is
                    // used.
                    if(!has_images)
                    {
                        step_fragment_list sfl = new step_fragment_list();
                        // Kept in the static field so a later onViewCreated can reattach this same
                        // fragment.
                        stat_sfl = sfl;
                        sfl.mData = mCurrentStep.mData;
                        sfl.mTitle = DataStore.get().mProductWizard.mQuestions.get(qIndex).mTitle;
                        // Picks made in the child fragment come back through position_selected and
                        // goBack on this fragment.
                        sfl.attachCallback(this);

                        getChildFragmentManager().beginTransaction().replace(R.id.prod_wizard_fragment_holder, sfl).commit();
                    }
                    else
                    {
                        step_fragment_grid sfg = new step_fragment_grid();
                        stat_sfg = sfg;
                        sfg.mData = mCurrentStep.mData;
                        sfg.mTitle = DataStore.get().mProductWizard.mQuestions.get(qIndex).mTitle;
                        sfg.attachCallback(this);

                        getChildFragmentManager().beginTransaction().replace(R.id.prod_wizard_fragment_holder, sfg).commit();
                    }
                }
            }
            else
            {
                // History exists but the current step was lost, so the last answered step is
                // popped and shown without animation.
                Log.e("Spot", "2");
                goBack(false);
            }
        }
        else
        {
            //Reattach whichever step fragment was showing
            if(stat_sfl != null)
                getChildFragmentManager().beginTransaction().replace(R.id.prod_wizard_fragment_holder, stat_sfl).commit();
            else
                getChildFragmentManager().beginTransaction().replace(R.id.prod_wizard_fragment_holder, stat_sfg).commit();
        }
    }

    /**
     * Collects every product of every brand in the group, then uses the bundle's "products" list
     * instead when the manager's bundle holds that key.
     */
    private void getAvailableProducts()
    {
        LinkedList<obj_product> possibles = new LinkedList<obj_product>();
        for(obj_product_brand pb : ((obj_product_group) DataStore.get().getProductGroupStore().getProductGroups().get(mGroup)).getBrands())
            for(obj_product p : pb.getProducts())
                possibles.add(p);

        mFilteredList = possibles;

        if(Manager.getDataBundle() != null)
        {
            if(Manager.getDataBundle().containsKey("products"))
            {
                mFilteredList = (LinkedList<obj_product>) Manager.getDataBundle().get("products");
                Log.e("PRODUCT WIZARD", "list handed off successfully.");
            }
        }
    }

    @Override
    public void attachMaster(fragment_master FM)
    {
        Manager = FM;
    }

    /**
     * Pops the last answered step, restores its product list from its own copy, and rebuilds its
     * list or grid marked with back_push. With no history left, the manager is told to leave the
     * wizard.
     */
    public void goBack(boolean animate)
    {
        Log.e("POPPED", "back");

        if(mPreviousSteps.size() > 0)
        {
            mCurrentStep = mPreviousSteps.pop();
            mFilteredList = (LinkedList<obj_product>) mCurrentStep.mFilteredList.clone();

            // The popped step's mImages flag chooses grid or list just as it did when the step was
            // first built.
            if(!mCurrentStep.mImages)
            {
                step_fragment_list sfl = new step_fragment_list();

                stat_sfl = sfl;
                // Clearing the other field keeps onViewCreated from reattaching a fragment that is
                // no longer current.
                stat_sfg = null;

                sfl.back_push = true;
                sfl.mData = mCurrentStep.mData;
                sfl.mTitle = DataStore.get().mProductWizard.mQuestions.get(mCurrentStep.mQuestionId).mTitle;
                sfl.attachCallback(this);

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                // Backward moves slide in from the left in left-to-right languages, mirrored for
                // right-to-left ones.
                if(animate)
                    if(!DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                        ft.setCustomAnimations(R.animator.pull_in_left, R.animator.push_out_right);
                    else
                        ft.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);

                ft.replace(R.id.prod_wizard_fragment_holder, sfl).commit();
            }
            else
            {
                step_fragment_grid sfg = new step_fragment_grid();

                stat_sfg = sfg;
                stat_sfl = null;

                sfg.back_push = true;
                sfg.mData = mCurrentStep.mData;
                sfg.mTitle = DataStore.get().mProductWizard.mQuestions.get(mCurrentStep.mQuestionId).mTitle;
                sfg.attachCallback(this);

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                if(animate)
                    if(!DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                        ft.setCustomAnimations(R.animator.pull_in_left, R.animator.push_out_right);
                    else
                        ft.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);

                ft.replace(R.id.prod_wizard_fragment_holder, sfg).commit();
            }
        }
        else
        {
            Log.e("Spot", "3");
            Manager.goBack(R.id.fragment_holder);
        }
    }

    /**
     * pos indexes mCurrentStep.mData; -1 leaves the list as it is, and any other value keeps only
     * products whose attribute mId equals that entry's id.
     */
    @Override
    public void position_selected(int pos)
    {
        if(pos == -1) //no attribute chosen, keep the current list
        {

        }
        else
            mFilteredList = DataStore.get().getProductStore().getPossiblesForQuestionCust(mFilteredList, "" + mCurrentStep.mId, "" + mCurrentStep.mData.get(pos).mId);

        // The answered step goes on the stack before a new step is built from a copy of the
        // narrowed list.
        mPreviousSteps.push(mCurrentStep);
        mCurrentStep = new step();

        mCurrentStep.mFilteredList = (LinkedList<obj_product>) mFilteredList.clone();

        // After the push, the stack size is the index of the next question. Example: a group with
        // 3 questions has stack size 1 after the first answer, so 3 >= 2 and the question at index
        // 1 is next; after the third answer the size is 3, 3 >= 4 fails, and the results open.
        if(DataStore.get().mProductWizard.mQuestionGroups.get(mGroup).size() >= mPreviousSteps.size() + 1)
        {
            Integer qIndex = DataStore.get().mProductWizard.mQuestionGroups.get(mGroup).get(mPreviousSteps.size());
            mCurrentStep.mId = DataStore.get().mProductWizard.mQuestions.get(qIndex).mAttributeId;
            mCurrentStep.mQuestionId = DataStore.get().mProductWizard.mQuestions.get(qIndex).mId;

            //Redo the mCurrentStep.mData (list of available)
            mCurrentStep.mData.clear();
            boolean has_images = false;

            // Only answers still matched by at least one product in the narrowed list are offered,
            // using the same rule as the first step.
            for(data_product_wizard.product_wizard_attribute pwa : DataStore.get().mProductWizard.mQuestions.get(qIndex).Attributes)
            {
                int possibleCount = DataStore.get().getProductStore().getPossiblesForQuestionCust(mFilteredList, "" + DataStore.get().mProductWizard.mQuestions.get(qIndex).mAttributeId, "" + pwa.mId).size();
                if(possibleCount > 0)
                {
                    mCurrentStep.mData.add(pwa);

                    if(!pwa.mMainImg.equals(""))
                        has_images = mCurrentStep.mImages = true;
                }
            }

            if(DataStore.get().mProductWizard.mQuestions.get(qIndex).mShowAll)
            {
                if(!DataStore.get().mProductWizard.mQuestions.get(qIndex).mShowAllImgPath.equals(""))
                    has_images = mCurrentStep.mImages = true;

                data_product_wizard.product_wizard_attribute pwa = new data_product_wizard.product_wizard_attribute();
                pwa.mId = null;
                pwa.mMainImg = DataStore.get().mProductWizard.mQuestions.get(qIndex).mShowAllImgPath;

                mCurrentStep.mData.add(pwa);
            }

            // Unlike the first step, a lone show-all entry still shows a step here; only a fully
            // empty step jumps to results.
            if(mCurrentStep.mData.isEmpty())
            {
                Log.e("Spot", "4");

                fragment_wizard_results newF = new fragment_wizard_results();
                newF.mProducts = mFilteredList;
                newF.mHeaderMap = mHeaderMap;

                // Pops the step just pushed and redraws the last answered question, so coming back
                // from the results shows that question again.
                goBack(false);

                Manager.setDataBundle(Manager.getDataBundle());

                Manager.gotoFragment(newF, R.id.fragment_holder);
            }
            else
            {
                if(!has_images)
                {
                    step_fragment_list sfl = new step_fragment_list();

                    stat_sfl = sfl;
                    stat_sfg = null; //used to remove remnants

                    sfl.mData = mCurrentStep.mData;
                    sfl.mTitle = DataStore.get().mProductWizard.mQuestions.get(qIndex).mTitle;
                    sfl.attachCallback(this);

                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    // Forward moves use the opposite animations to goBack: in left-to-right
                    // languages the new step slides in from the right.
                    if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                        ft.setCustomAnimations(R.animator.pull_in_left, R.animator.push_out_right);
                    else
                        ft.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);

                    ft.replace(R.id.prod_wizard_fragment_holder, sfl).commit();
                }
                else
                {
                    step_fragment_grid sfg = new step_fragment_grid();

                    stat_sfg = sfg;
                    stat_sfl = null;

                    sfg.mData = mCurrentStep.mData;
                    sfg.mTitle = DataStore.get().mProductWizard.mQuestions.get(qIndex).mTitle;
                    sfg.attachCallback(this);

                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                        ft.setCustomAnimations(R.animator.pull_in_left, R.animator.push_out_right);
                    else
                        ft.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);

                    ft.replace(R.id.prod_wizard_fragment_holder, sfg).commit();
                }

                Log.e("poss", "values calced");
            }
        }
        else
        {
            fragment_wizard_results newF = new fragment_wizard_results();
            // A copy of the narrowed list goes to the results, since goBack below replaces
            // mFilteredList with the popped step's products.
            newF.mProducts = (LinkedList<obj_product>) mFilteredList.clone();
            newF.mHeaderMap = mHeaderMap;

            Log.e("Spot", "1");
            goBack(false); //if there are no more questions go back, but don't animate, we just want a clean set of fragment backstack

            Manager.setDataBundle(Manager.getDataBundle());
            Manager.gotoFragment(newF, R.id.fragment_holder);
        }
    }

    /**
     * Called by step fragments; it steps back without animation.
     */
    @Override
    public void goBack()
    {
        goBack(false);
    }

    @Override
    public int getBarColour()
    {
        return global_static_vars.mHeaderColour;
    }

    @Override
    public boolean showGroupToggle()
    {
        return false;
    }

    @Override
    public boolean shiftBarUpward()
    {
        return true;
    }

    /**
     * Uses the area name when an area was given, otherwise the localized choose-preference title.
     */
    @Override
    public String getHeader()
    {
        if(mArea != null)
        {
            return mArea.name;
        }
        else
            return DataStore.get().getLanguageStore().getString(global_language_keys.string_wizard_screen_title_choose_preference);
    }

    /**
     * With no history left, the wizard is leaving, so all static state is reset and the next visit
     * starts fresh. Returns true while there is an earlier step for onBack to return to.
     */
    @Override
    public boolean hasBackOverride()
    {
        if(mPreviousSteps.isEmpty())
        {
            stat_sfl = null;
            stat_sfg = null;
            mCurrentStep = null;

            mPreviousSteps.clear();
            mFilteredList.clear();
        }

        return !mPreviousSteps.isEmpty();

    }

    @Override
    public boolean showBackButton()
    {
        return true;
    }

    @Override
    public void onBack()
    {
        goBack(true);
    }

    /**
     * May be called off the UI thread, so the bitmap is posted to it. The holder's loader view is
     * preferred over its plain image view. Any exception, such as a null activity after detach, is
     * caught and the bitmap is dropped.
     */
    @Override
    public void bitmapReceived(global_static_vars.view_holder holder, final Bitmap bmap)
    {
        try
        {
            final global_static_vars.view_holder fholder = holder;

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(fholder.mLoaderImage != null)
                        fholder.mLoaderImage.setImageBitmap(bmap);
                    else
                        fholder.mImage.setImageBitmap(bmap);
                }
            });
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Sets the platform Fragment's private mChildFragmentManager field to null by reflection, so
     * the next attach creates a fresh child manager rather than reusing one tied to the old
     * activity. A missing field or denied access is rethrown unchecked.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();

        try
        {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        // Records in the static flag that instance state was saved, before the platform saves the
        // rest.
        rotated = true;
        super.onSaveInstanceState(outBundle);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Sets the colour area after construction, as an alternative to initWithArea; it must be
     * called before onCreateView for the chip to show.
     */
    public void setArea(obj_project.obj_project_img_area a)
    {
        mArea = a;
    }
}
