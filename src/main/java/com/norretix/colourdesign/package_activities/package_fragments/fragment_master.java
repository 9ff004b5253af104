/*
 * Keeps a stack-based navigation history for one fragment container. Forward calls push the shown
 * fragment onto mBackChain, make the new fragment current, attach this master to it and swap it in
 * with a FragmentManager transaction. Back calls either pop from that stack or hand off to the
 * fragment's own back handling. After every switch the current fragment's settings (back button,
 * group toggle, bar colour, header, shifts, top bar, extra button, segment text) are sent through
 * mOptionsCallback, so the bar follows the fragment on screen. The FragmentManager is one static
 * field shared by every instance and must be set with setFragmentManager before any navigation.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.LoudStack;
import com.norretix.colourdesign.package_activities.activity_extended_fragment_temp_holder;
import com.norretix.colourdesign.package_activities.activity_fragment_options;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.extended_fragment;

import java.util.HashMap;

public class fragment_master {


    /**
     * Fragments to return to, newest on top; each forward move pushes the fragment it leaves and
     * each back move pops. It is public, so other code can read or change the history directly.
     */
    public LoudStack<extended_fragment> mBackChain;
    /**
     * Fragment on screen; every navigation path calls into it first, so a null here makes those
     * calls throw NullPointerException, which the IllegalStateException handlers do not catch.
     */
    private extended_fragment mCurrentFragment;
    public activity_fragment_options mOptionsCallback;
    /**
     * Static, so it is shared by all instances: calling setFragmentManager on one master changes
     * the manager every master uses.
     */
    private static FragmentManager mManager;
    /**
     * Optional map passed between screens; null means no bundle is stored, see getDataBundle.
     */
    private HashMap<String , Object> mDataBundle;
    public String name;
    /**
     * Set true for 300 ms after each forward navigation; this class only writes it, and it is
     * public for callers to read.
     */
    public boolean noGoingBack     = false;
    /**
     * While true every gotoFragment variant returns without doing anything; the back methods
     * ignore it.
     */
    private boolean locked               = false;

    /**
     * Attaches itself to the first fragment but does not push it, so the stack starts empty and
     * isBackAvailable is false until a forward move or a back override. The id becomes both the
     * stack id and the tag used in every replace transaction.
     */
    public fragment_master(extended_fragment _fragment , activity_fragment_options _options , String id) {
        mCurrentFragment = _fragment;
        mOptionsCallback = _options;
        mCurrentFragment.attachMaster(this);

        mBackChain = new LoudStack<>();
        mBackChain.mId = id;
        name = id;

        // The listener only logs stack sizes at error level and changes no state.
        mBackChain.addPushPopListener(new LoudStack.StackPushPopListener() {
            @Override
            public void pushOccured(int stack_size) {
                Log.e("PUSH" , "push with size " + stack_size);
            }

            @Override
            public void popOccured(int stack_size) {
                Log.e("POP" , "pop with size " + stack_size);
            }

            @Override
            public void stackCleared() {

            }
        });
    }

    /**
     * Same as the three-argument constructor but also stores the given bundle, which getDataBundle
     * then returns as it is.
     */
    public fragment_master(extended_fragment _fragment , activity_fragment_options _options  , String id , HashMap<String , Object> data_bundle) {
        mCurrentFragment = _fragment;
        mOptionsCallback = _options;
        mDataBundle = data_bundle;

        mCurrentFragment.attachMaster(this);

        mBackChain = new LoudStack<>();
        mBackChain.mId = id;
        name = id;

        mBackChain.addPushPopListener(new LoudStack.StackPushPopListener() {
            @Override
            public void pushOccured(int stack_size) {
                Log.e("PUSH" , "push with size " + stack_size);
            }

            @Override
            public void popOccured(int stack_size) {
                Log.e("POP" , "pop with size " + stack_size);
            }

            @Override
            public void stackCleared() {

            }
        });
    }


    /**
     * Re-links the current fragment to this master without navigating or touching the stack.
     */
    public void re_attach(){
        mCurrentFragment.attachMaster(this);
    }


    /**
     * Changes the target of later bar updates only; nothing already sent is replayed, so the new
     * callback shows no fragment settings until the next navigation.
     */
    public void updateCallback(activity_fragment_options _options){
        mOptionsCallback = _options;
    }



    /**
     * True when there is a fragment to pop or the current fragment handles back itself, matching
     * the two branches each goBack takes.
     */
    public boolean isBackAvailable(){
        return !mBackChain.isEmpty() ||
                mCurrentFragment.hasBackOverride();
    }



    /**
     * Writes the shared static manager that every navigation method reads; if it is never set,
     * beginTransaction throws NullPointerException after the stack has already changed.
     */
    public void setFragmentManager(FragmentManager manager){
        mManager = manager;
    }



    /**
     * The map is stored by reference, not copied, so later changes made by the caller show
     * through.
     */
    public void setDataBundle(HashMap<String , Object> bundle){
        mDataBundle = bundle;
    }


    public HashMap<String , Object> getDataBundle(){
        // Never returns null; with no bundle stored a new empty map is returned on each call, so
        // entries put into it are not kept.
        return mDataBundle == null ? new HashMap<String, Object>() : mDataBundle;
    }


    /**
     * After this, getDataBundle returns fresh empty maps until setDataBundle is called again.
     */
    public void clearDataBundle(){
        mDataBundle = null;
    }



    public extended_fragment getCurrentFragment(){
        return mCurrentFragment;
    }


    /**
     * Replaces the current fragment without pushing it, attaching this master or running a
     * transaction, so the bar and container keep showing the old fragment until the next
     * navigation.
     */
    public void setCurrentFragment(extended_fragment to_set){
        mCurrentFragment = to_set;
    }




    // Blocks forward navigation until the delay has passed
    public void lock(){
        // Handler() binds to the calling thread's Looper, so this must run on a thread with a
        // looper. Overlapping locks do not extend each other: the first timer to fire clears the
        // flag, so lock(2000) at 0 ms followed by lock() at 500 ms unlocks at 1500 ms.
        locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        },1000);
    }

    public void lock(int length){
        // Same as lock() with a delay of length milliseconds; zero or negative values unlock on
        // the next pass of the message loop.
        locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        },length);
    }



    /**
     * Forward move into R.id.fragment_holder with a slide animation; it does nothing while locked.
     */
    public void gotoFragment(extended_fragment _fragment){
        if (!locked){
            try{

                // Local copy of the static manager; if it is null, the failure comes at
                // beginTransaction, after the stack and current fragment have already changed.
                FragmentManager mManager = fragment_master.mManager;
                // The push must come before the reassignment so the fragment being left becomes
                // the back target; swapping these two lines would push the new fragment instead.
                mBackChain.push(mCurrentFragment);
                mCurrentFragment = _fragment;

                mCurrentFragment.attachMaster(this);

                // Hides the keyboard for whatever view has focus in the navigation activity, so it
                // does not stay open over the next screen.
                InputMethodManager imm = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (DataStore.get().mNavCenter.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);
                }

                // Settings are read from the new fragment and sent before the transaction is
                // built, so the bar updates even if the replace later fails.
                mOptionsCallback.showBack(mCurrentFragment.showBackButton());
                mOptionsCallback.showGroupToggle(mCurrentFragment.showGroupToggle());
                mOptionsCallback.setBarColor(mCurrentFragment.getBarColour());
                mOptionsCallback.setHeader(mCurrentFragment.getHeader());
                mOptionsCallback.shiftSegmentUpward(mCurrentFragment.shiftSegmentUpward());
                mOptionsCallback.shiftBarUpward(mCurrentFragment.shiftBarUpward());
                mOptionsCallback.hideTopBar(mCurrentFragment.hideTopBar());
                mOptionsCallback.addAdditionalButton(mCurrentFragment.getAdditionalButton());
                mOptionsCallback.customiseSegment(mCurrentFragment.customSegmentText());

                FragmentTransaction transaction = mManager.beginTransaction();
                // In LTR the new screen slides in from the right and the old one out to the left,
                // and RTL mirrors this. The back methods use the opposite pair, so returning looks
                // like the reverse motion.
                if(!DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                    transaction.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);
                else
                    transaction.setCustomAnimations(R.animator.pull_in_left,R.animator.push_out_right);

                try{
                    // The tag is the master's name, so every fragment this master shows carries
                    // the same tag. Any exception from replace is swallowed and commit still runs.
                    transaction.replace(R.id.fragment_holder, mCurrentFragment, name);
                }catch (Exception e){

                }
                // commit only schedules the transaction. It throws IllegalStateException once the
                // activity has saved its state; the outer catch prints that, and the stack and
                // current fragment stay as already updated.
                transaction.commit();


                // Raised only when commit returned normally, so a failed commit leaves the flag
                // unchanged.
                noGoingBack = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        noGoingBack = false;
                    }
                },300);

            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }

    }



    /**
     * Same as gotoFragment, but into the given container id, and it also resets the group
     * selection when the new fragment shows the group toggle.
     */
    public void gotoFragment(extended_fragment _fragment , int framelayoutid){
        if (!locked){
            try{

                FragmentManager mManager = fragment_master.mManager;
                mBackChain.push(mCurrentFragment);
                mCurrentFragment = _fragment;

                mCurrentFragment.attachMaster(this);

                InputMethodManager imm = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (DataStore.get().mNavCenter.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);
                }

                mOptionsCallback.showBack(mCurrentFragment.showBackButton());
                mOptionsCallback.showGroupToggle(mCurrentFragment.showGroupToggle());
                mOptionsCallback.setBarColor(mCurrentFragment.getBarColour());
                mOptionsCallback.setHeader(mCurrentFragment.getHeader());
                mOptionsCallback.shiftSegmentUpward(mCurrentFragment.shiftSegmentUpward());
                mOptionsCallback.shiftBarUpward(mCurrentFragment.shiftBarUpward());
                mOptionsCallback.hideTopBar(mCurrentFragment.hideTopBar());
                mOptionsCallback.addAdditionalButton(mCurrentFragment.getAdditionalButton());
                mOptionsCallback.customiseSegment(mCurrentFragment.customSegmentText());


                // When the new screen shows the group toggle, stores "i" as the last group and
                // forces the segment control's value to 0 before the fragment is swapped in.
                if (mCurrentFragment.showGroupToggle()){
                    DataStore.get().gSetLastGroup("i");
                    DataStore.get().mNavCenter.mSegmentControl.forceValue(0);
                }

                FragmentTransaction transaction = mManager.beginTransaction();
                if(!DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                    transaction.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);
                else
                    transaction.setCustomAnimations(R.animator.pull_in_left,R.animator.push_out_right);

                try{
                    transaction.replace(framelayoutid, mCurrentFragment, this.name);
                }catch (Exception e){

                }
                transaction.commit();


                noGoingBack = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        noGoingBack = false;

                    }
                },300);

            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }

    }


    /**
     * Same as the container-id gotoFragment but with no custom animations; a failing replace is
     * printed instead of being hidden.
     */
    public void gotoFragmentNoAnim(extended_fragment _fragment , int framelayoutid){
        if (!locked){
            try{

                FragmentManager mManager = fragment_master.mManager;
                mBackChain.push(mCurrentFragment);
                mCurrentFragment = _fragment;

                mCurrentFragment.attachMaster(this);

                InputMethodManager imm = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (DataStore.get().mNavCenter.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);
                }

                mOptionsCallback.showBack(mCurrentFragment.showBackButton());
                mOptionsCallback.showGroupToggle(mCurrentFragment.showGroupToggle());
                mOptionsCallback.setBarColor(mCurrentFragment.getBarColour());
                mOptionsCallback.setHeader(mCurrentFragment.getHeader());
                mOptionsCallback.shiftSegmentUpward(mCurrentFragment.shiftSegmentUpward());
                mOptionsCallback.shiftBarUpward(mCurrentFragment.shiftBarUpward());
                mOptionsCallback.hideTopBar(mCurrentFragment.hideTopBar());
                mOptionsCallback.addAdditionalButton(mCurrentFragment.getAdditionalButton());
                mOptionsCallback.customiseSegment(mCurrentFragment.customSegmentText());


                if (mCurrentFragment.showGroupToggle()){
                    DataStore.get().gSetLastGroup("i");
                    DataStore.get().mNavCenter.mSegmentControl.forceValue(0);
                }

                FragmentTransaction transaction = mManager.beginTransaction();
                try{
                    transaction.replace(framelayoutid, mCurrentFragment, this.name);
                }catch (Exception e){
                    e.printStackTrace();
                }
                transaction.commit();


                noGoingBack = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        noGoingBack = false;

                    }
                },300);

            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }

    }



    /**
     * Back move in R.id.fragment_holder. If the current fragment overrides back, only its onBack
     * runs and the stack is left alone; otherwise an empty stack means nothing happens.
     */
    public void goBack(){

        try{
            if (!mCurrentFragment.hasBackOverride()){
                if (!mBackChain.isEmpty()){

                    FragmentManager mManager = fragment_master.mManager;
                    // The fragment being left is recycled and then dropped; it is not pushed
                    // anywhere, so it cannot be returned to.
                    mCurrentFragment.recycleForRemoval();
                    mCurrentFragment = mBackChain.pop();

                    // Re-attach so the restored fragment points at this master again before its
                    // settings are read.
                    mCurrentFragment.attachMaster(this);

                    // The keyboard is hidden both in the temporary holder activity, when one is
                    // set, and in the navigation activity, because the focused field may be in
                    // either.
                    if (activity_extended_fragment_temp_holder.mAct != null && activity_extended_fragment_temp_holder.mAct.getCurrentFocus() != null){
                        InputMethodManager imm = (InputMethodManager) activity_extended_fragment_temp_holder.mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity_extended_fragment_temp_holder.mAct.getCurrentFocus().getWindowToken(), 0);
                    }

                    if (DataStore.get().mNavCenter.getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);
                    }

                    mOptionsCallback.showBack(mCurrentFragment.showBackButton());
                    mOptionsCallback.showGroupToggle(mCurrentFragment.showGroupToggle());
                    mOptionsCallback.setHeader(mCurrentFragment.getHeader());
                    mOptionsCallback.setBarColor(mCurrentFragment.getBarColour());
                    mOptionsCallback.shiftBarUpward(mCurrentFragment.shiftBarUpward());
                    mOptionsCallback.shiftSegmentUpward(mCurrentFragment.shiftSegmentUpward());
                    mOptionsCallback.hideTopBar(mCurrentFragment.hideTopBar());
                    mOptionsCallback.addAdditionalButton(mCurrentFragment.getAdditionalButton());
                    mOptionsCallback.customiseSegment(mCurrentFragment.customSegmentText());

                    FragmentTransaction transaction = mManager.beginTransaction();
                    // This test is not negated, so LTR uses the left-in/right-out pair, the
                    // reverse of the forward slide.
                    if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                        transaction.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);
                    else
                        transaction.setCustomAnimations(R.animator.pull_in_left,R.animator.push_out_right);

                    try{
                        transaction.replace(R.id.fragment_holder, mCurrentFragment, name);
                    }catch (Exception e){

                    }
                    transaction.commit();

                }
            }else{
                // The fragment decides what back means; in this branch this class leaves the
                // stack, the bar and the container unchanged.
                mCurrentFragment.onBack();
            }

        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }





    /**
     * Same as goBack() but places the popped fragment into the given container.
     */
    public void goBack(int framelayoutid){

        try{

            if (!mCurrentFragment.hasBackOverride()){
                if (!mBackChain.isEmpty()){

                    FragmentManager mManager = fragment_master.mManager;
                    mCurrentFragment.recycleForRemoval();
                    mCurrentFragment = mBackChain.pop();
                    mCurrentFragment.attachMaster(this);

                    if (activity_extended_fragment_temp_holder.mAct != null && activity_extended_fragment_temp_holder.mAct.getCurrentFocus() != null){
                        InputMethodManager imm = (InputMethodManager) activity_extended_fragment_temp_holder.mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity_extended_fragment_temp_holder.mAct.getCurrentFocus().getWindowToken(), 0);
                    }

                    if (DataStore.get().mNavCenter.getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);
                    }

                    mOptionsCallback.showBack(mCurrentFragment.showBackButton());
                    mOptionsCallback.showGroupToggle(mCurrentFragment.showGroupToggle());
                    mOptionsCallback.setHeader(mCurrentFragment.getHeader());
                    mOptionsCallback.setBarColor(mCurrentFragment.getBarColour());
                    mOptionsCallback.shiftBarUpward(mCurrentFragment.shiftBarUpward());
                    mOptionsCallback.shiftSegmentUpward(mCurrentFragment.shiftSegmentUpward());
                    mOptionsCallback.hideTopBar(mCurrentFragment.hideTopBar());
                    mOptionsCallback.addAdditionalButton(mCurrentFragment.getAdditionalButton());
                    mOptionsCallback.customiseSegment(mCurrentFragment.customSegmentText());


                    FragmentTransaction transaction = mManager.beginTransaction();
                    if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                        transaction.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);
                    else
                        transaction.setCustomAnimations(R.animator.pull_in_left,R.animator.push_out_right);
                    try{
                        transaction.replace(framelayoutid, mCurrentFragment, name);
                    }catch (Exception e){

                    }
                    transaction.commit();
                }
            }else{

                mCurrentFragment.onBack();

            }

        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }




    /**
     * Pops up to steps fragments and shows the last one popped, stopping early when the stack runs
     * out. With stack A,B,C (C on top) and steps 2, C and then B are popped, B is shown and A
     * remains; with steps 5 all three are popped and A is shown.
     */
    public void goBack(int steps , int framelayoutid){

        try{

            if (!mCurrentFragment.hasBackOverride()){
                if (!mBackChain.isEmpty()){


                    FragmentManager mManager = fragment_master.mManager;
                    // Only the fragment being left is recycled; fragments popped on the way
                    // through the loop are discarded without recycleForRemoval.
                    mCurrentFragment.recycleForRemoval();

                    for (int i = 0; i < steps; i++){
                        if (!mBackChain.isEmpty()){
                            mCurrentFragment = mBackChain.pop();
                        }
                    }

                    // Unlike the one-step back methods, this hides only the navigation activity's
                    // keyboard.
                    InputMethodManager imm = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (DataStore.get().mNavCenter.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);
                    }

                    mOptionsCallback.showBack(mCurrentFragment.showBackButton());
                    mOptionsCallback.showGroupToggle(mCurrentFragment.showGroupToggle());
                    mOptionsCallback.setHeader(mCurrentFragment.getHeader());
                    mOptionsCallback.setBarColor(mCurrentFragment.getBarColour());
                    mOptionsCallback.shiftBarUpward(mCurrentFragment.shiftBarUpward());
                    mOptionsCallback.shiftSegmentUpward(mCurrentFragment.shiftSegmentUpward());
                    mOptionsCallback.hideTopBar(mCurrentFragment.hideTopBar());
                    mOptionsCallback.addAdditionalButton(mCurrentFragment.getAdditionalButton());
                    mOptionsCallback.customiseSegment(mCurrentFragment.customSegmentText());


                    FragmentTransaction transaction = mManager.beginTransaction();
                    if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                        transaction.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);
                    else
                        transaction.setCustomAnimations(R.animator.pull_in_left,R.animator.push_out_right);

                    try{
                        transaction.replace(framelayoutid, mCurrentFragment, name);

                    }catch (Exception e){

                    }
                    transaction.commit();
                }
            }else{
                mCurrentFragment.onBack();
            }

        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }




    /**
     * Empties the stack and shows its bottom entry, which is the first fragment pushed. With stack
     * A,B and current C, A is shown and the stack ends empty. Nothing happens when the stack is
     * already empty or the current fragment overrides back.
     */
    public void goBackToStart(int framelayoutid){

        try{
            if (!mCurrentFragment.hasBackOverride()){
                if (!mBackChain.isEmpty()){

                    FragmentManager mManager = fragment_master.mManager;
                    // Each pop overwrites mCurrentFragment, so after the loop it holds the bottom
                    // entry.
                    while (!mBackChain.isEmpty()){
                        mCurrentFragment = mBackChain.pop();
                    }

                    InputMethodManager imm = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (DataStore.get().mNavCenter.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);
                    }

                    mOptionsCallback.showBack(mCurrentFragment.showBackButton());
                    mOptionsCallback.showGroupToggle(mCurrentFragment.showGroupToggle());
                    mOptionsCallback.setHeader(mCurrentFragment.getHeader());
                    mOptionsCallback.setBarColor(mCurrentFragment.getBarColour());
                    mOptionsCallback.shiftBarUpward(mCurrentFragment.shiftBarUpward());
                    mOptionsCallback.shiftSegmentUpward(mCurrentFragment.shiftSegmentUpward());
                    mOptionsCallback.hideTopBar(mCurrentFragment.hideTopBar());
                    mOptionsCallback.addAdditionalButton(mCurrentFragment.getAdditionalButton());
                    mOptionsCallback.customiseSegment(mCurrentFragment.customSegmentText());


                    FragmentTransaction transaction = mManager.beginTransaction();
                    if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                        transaction.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);
                    else
                        transaction.setCustomAnimations(R.animator.pull_in_left,R.animator.push_out_right);

                    try{
                        transaction.replace(framelayoutid, mCurrentFragment, name);

                    }catch (Exception e){

                    }
                    transaction.commit();
                }
            }else{
                mCurrentFragment.onBack();
            }

        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }




    /**
     * Same as goBackToStart, then asks the navigation activity to switch to the given screen.
     */
    public void goBackToStartAndRedirect(int framelayoutid , final int screen){

        try{
            if (!mCurrentFragment.hasBackOverride()){
                if (!mBackChain.isEmpty()){

                    FragmentManager mManager = fragment_master.mManager;
                    while (!mBackChain.isEmpty()){
                        mCurrentFragment = mBackChain.pop();
                    }

                    InputMethodManager imm = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (DataStore.get().mNavCenter.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(DataStore.get().mNavCenter.getCurrentFocus().getWindowToken(), 0);
                    }

                    mOptionsCallback.showBack(mCurrentFragment.showBackButton());
                    // Any exception from the group toggle update is swallowed, so the reset and
                    // the redirect still happen.
                    try{
                        mOptionsCallback.showGroupToggle(mCurrentFragment.showGroupToggle());
                    }catch (Exception e){

                    }
                    mOptionsCallback.setHeader(mCurrentFragment.getHeader());
                    mOptionsCallback.setBarColor(mCurrentFragment.getBarColour());
                    mOptionsCallback.shiftBarUpward(mCurrentFragment.shiftBarUpward());
                    mOptionsCallback.shiftSegmentUpward(mCurrentFragment.shiftSegmentUpward());
                    mOptionsCallback.hideTopBar(mCurrentFragment.hideTopBar());
                    mOptionsCallback.addAdditionalButton(mCurrentFragment.getAdditionalButton());
                    mOptionsCallback.customiseSegment(mCurrentFragment.customSegmentText());


                    FragmentTransaction transaction = mManager.beginTransaction();
                    if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl())
                        transaction.setCustomAnimations(R.animator.pull_in_right, R.animator.push_out_left);
                    else
                        transaction.setCustomAnimations(R.animator.pull_in_left,R.animator.push_out_right);

                    try{
                        transaction.replace(framelayoutid, mCurrentFragment, name);

                    }catch (Exception e){

                    }
                    transaction.commit();

                    // Called right after commit, which only schedules the transaction, so the
                    // screen change is requested before the replace has run.
                    DataStore.get().mNavCenter.gotoScreen(screen);
                }
            }else{
                mCurrentFragment.onBack();
            }

        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }



}
