/*
 * Base list adapter whose subclasses build each row in constructCell from the key/value payload at
 * that position in mData. getView forwards the position and payload; on any exception it prints
 * the stack trace and returns the recycled view as it was. Data is either assigned directly or
 * swapped on the UI thread together with a change notification.
 */
package com.norretix.colourdesign.custom_classes;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class FlexAdapter extends BaseAdapter
{
    private FlexAdapter mAdapterReference = this;
    private ArrayList<FlexAdapterObject<String, Object>> mData;

    @Override
    final public int getCount()
    {
        // setData or updateData must run before the list first asks for a count, since mData
        // starts null.
        return mData.size();
    }

    @Override
    final public Object getItem(int position)
    {
        return null;
    }

    @Override
    final public long getItemId(int position)
    {
        return 0;
    }

    @Override
    final public View getView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            return constructCell(position, mData.get(position), convertView, parent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return convertView;
    }

    public void setData(ArrayList<FlexAdapterObject<String, Object>> mData)
    {
        // This only swaps the reference; observers are not notified, so the caller must call
        // notifyDataSetChanged.
        this.mData = mData;
    }

    public void updateData(Activity act, ArrayList<FlexAdapterObject<String, Object>> mData)
    {
        // The list is captured in a final local so the runnable sees the one passed at call time.
        // The assignment and the notification run together on the UI thread, so the view never
        // reads a changed count without being told.
        final ArrayList<FlexAdapterObject<String, Object>> newData = mData;
        act.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FlexAdapter.this.mData = newData;
                mAdapterReference.notifyDataSetChanged();
            }
        });
    }

    public abstract View constructCell(int index, FlexAdapterObject<String, Object> payload, View convertView, ViewGroup parent);
}
