/*
 * Base class for the app's fragments. It stores the inflated root view itself and offers hook
 * methods with neutral defaults that subclasses override. Subclasses call setupFragment or setView
 * while creating their view, so that getView returns the stored view. A fragment_master is
 * attached separately through attachMaster. On detach, the platform Fragment's private child
 * fragment manager field is cleared by reflection.
 */
package com.norretix.colourdesign.package_objects;

import android.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norretix.colourdesign.package_activities.package_fragments.fragment_master;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;

import java.lang.reflect.Field;

public abstract class extended_fragment extends Fragment {
    /**
     * getView returns this instead of the platform's own view, so it must be set before getView is
     * used.
     */
    private View mView;
    private fragment_master Master;

    public void attachMaster(fragment_master passedMaster) {
        Master = passedMaster;
    }

    public View setView(View passedView)
    {
        mView = passedView;
        return passedView;
    }

    public View setupFragment(int resourceID, LayoutInflater inflater, ViewGroup Container)
    {
        // Passing false keeps the inflated layout out of Container and leaves attaching it to the
        // framework, while Container still supplies the root's layout parameters.
        return setView(inflater.inflate(resourceID, Container, false));
    }

    public View setupFragment(int resourceID, LayoutInflater inflater)
    {
        // With no parent, the root layout parameters declared in the XML are not applied.
        return setView(inflater.inflate(resourceID, null));
    }

    public void recycleForRemoval()
    {

    }

    public void resumeSetup()
    {

    }

    public void pauseCleanup()
    {

    }

    public void onBack() {

    }

    public boolean hasBackOverride()
    {
        return false;
    }

    public String getHeader() {return "";}

    public boolean showGroupToggle() {return true;}

    public boolean shiftBarUpward() {return false;}

    public void softReset() {}

    @Override
    public View getView()
    {
       // A missing view is only logged and not thrown, so callers still receive null.
       if (mView == null)
           Log.e("extended_fragment", "Called getView() when the extended_fragment: " + this.getClass() + " has not called setView() correctly");

        return mView;
    }

    public fragment_master getMaster() {
        return Master;
    }

    public dual_container<Boolean, dual_container<String, String>> customSegmentText()
    {
        // Default is false with no text pair.
        return new dual_container(false, null);
    }

    public int getBarColour() {return -1;}

    public boolean hideTopBar() {
        return false;
    }

    public Integer getAdditionalButton() {
        return null;
    }

    public boolean showBackButton() {return false;}

    public boolean singleSegment() {return false;}

    public int singleSide() {return 0;}

    public boolean shiftSegmentUpward() {return false;}

    @Override
    public void onDetach() {
        super.onDetach();

        try
        {
                // The private field on android.app.Fragment is looked up by name. If it is absent
                // or cannot be set, detaching fails with a RuntimeException.
                Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);
        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException x)
        {
            throw new RuntimeException(x);
        }
    }


}
