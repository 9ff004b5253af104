/*
 * Two ListView adapters that show top-level countries from the manifest data in DataStore, one
 * cell per country. Each adapter builds its own list in attachList, keeping only enabled entries
 * whose country resolves to a public one. getView and getCount then read that list instead of
 * ArrayAdapter's own items. RegionListAdapter reads the main manifest store. TempRegionListAdapter
 * reads the temporary store and highlights the row whose country matches the main store's current
 * manifest.
 */
package com.norretix.colourdesign.package_activities.package_activity_listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.LinkedList;

public class ListAdapters
{

    /**
     * The ArrayAdapter is built with no items, so the rows come only from mSortedList through the
     * overridden getView and getCount.
     */
    public static class RegionListAdapter extends ArrayAdapter<String>
    {
        /**
         * Holds the top-level country objects themselves, not the copies looked up by id during
         * filtering.
         */
        private LinkedList<obj_country> mSortedList = new LinkedList<>();
        private LayoutInflater          mInflater;
        private DataStore               DATAP = DataStore.get();

        public View mHeld;
        private int mCellHeight;

        public RegionListAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        /**
         * Must run before the list is shown, because getView relies on mInflater and mCellHeight,
         * which are set here. An entry is added only if it is non-null and enabled, and its
         * country id resolves in the same store to a country that is public. Entries are appended,
         * so each call adds to whatever the list already holds.
         */
        public void attachList(Context context)
        {
            for (int i = 0; i < DataStore.get().getManifestStore().getTopLevelManifestCountries().size(); i++)
                if (DataStore.get().getManifestStore().getTopLevelManifestCountries().get(i) != null
                    && DataStore.get().getManifestStore().getTopLevelManifestCountries().get(i).isEnabled()
                    && DataStore.get().getManifestStore().getCountryById(DataStore.get().getManifestStore().getTopLevelManifestCountries().get(i).getCountryId()) != null
                    && DataStore.get().getManifestStore()
                                     .getCountryById(DataStore.get().getManifestStore().getTopLevelManifestCountries().get(i).getCountryId())
                                     .isPublic())
                    mSortedList.add(DataStore.get().getManifestStore().getTopLevelManifestCountries().get(i));

            mInflater = LayoutInflater.from(context);
            // The 64 dp row height is converted to pixels once here and reused for every inflated
            // cell.
            mCellHeight = view_utils.dpToPx(context, 64);
        }

        public LinkedList<obj_country> getList()
        {
            return mSortedList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // New cells get an explicit full-width, fixed-height layout because they are inflated
            // without a parent. Recycled cells keep the layout they already have.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.inflate_choose_region_cell, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mCellHeight));
            }
            // The background is set on every bind, so the look does not depend on which row a
            // recycled view last showed.
            convertView.setBackgroundResource(R.drawable.drawable_white_grey_outline_layers);

            ((TextView) convertView).setText(mSortedList.get(position).getCountryName());
            return convertView;
        }

        @Override
        public int getCount()
        {
            // This count replaces ArrayAdapter's own count, which would be zero because no items
            // were ever passed to super.
            return mSortedList.size();
        }
    }

    /**
     * Same as RegionListAdapter except that it filters the temporary manifest store and marks the
     * current country.
     */
    public static class TempRegionListAdapter extends ArrayAdapter<String>
    {
        private LinkedList<obj_country> mSortedList = new LinkedList<>();
        private LayoutInflater          mInflater;
        private DataStore               DATAP = DataStore.get();

        public View mHeld;
        private int mCellHeight;

        public TempRegionListAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        public void attachList(Context context)
        {
            for (int i = 0; i < DataStore.get().getTempManifestStore().getTopLevelManifestCountries().size(); i++)
                if (DataStore.get().getTempManifestStore().getTopLevelManifestCountries().get(i) != null
                    && DataStore.get().getTempManifestStore().getTopLevelManifestCountries().get(i).isEnabled()
                    && DataStore.get().getTempManifestStore().getCountryById(DataStore.get().getTempManifestStore().getTopLevelManifestCountries().get(i).getCountryId()) != null
                    && DataStore.get().getTempManifestStore()
                                     .getCountryById(DataStore.get().getTempManifestStore().getTopLevelManifestCountries().get(i).getCountryId())
                                     .isPublic())
                    mSortedList.add(DataStore.get().getTempManifestStore().getTopLevelManifestCountries().get(i));

            mInflater = LayoutInflater.from(context);
            mCellHeight = view_utils.dpToPx(context, 64);
        }

        public LinkedList<obj_country> getList()
        {
            return mSortedList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.inflate_choose_region_cell, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mCellHeight));
            }
            // The plain background is reset first, so a recycled view that was highlighted for
            // another row loses the highlight.
            convertView.setBackgroundResource(R.drawable.drawable_white_grey_outline_layers);
            try
            {
                // Compares against the main store's current manifest, not the temporary one. Any
                // exception in this lookup is swallowed, and the row keeps its plain background.
                if (mSortedList.get(position).getCountryId().equals(DataStore.get().getManifestStore().getCurrentManifest().getCountryId()))
                {
                    convertView.setBackgroundResource(R.drawable.drawable_white_grey_outline_selectable_true);
                    // Keeps the view last bound for the current country, so other code can reach
                    // the highlighted cell.
                    mHeld = convertView;
                }
            }
            catch (Exception e)
            {
            }

            ((TextView) convertView).setText(mSortedList.get(position).getCountryName());
            return convertView;
        }

        @Override
        public int getCount()
        {
            return mSortedList.size();
        }
    }
}
