/*
 * Card that inflates the project-cell layout and fills its horizontal list with one image per file
 * path. Callers set mFilepaths and then call setImages, which hands the list to a new adapter; the
 * adapter creates an image view per item and decodes that item's file into it when the item is
 * bound.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norretix.colourdesign.R;

import java.util.ArrayList;

public class custom_view_my_projects_cell extends ConstraintLayout
{

    ///////////////////////////////////////
    /////////////   VARIABLES   ///////////
    ///////////////////////////////////////

    public View                 mInnerView;
    /**
     * Image paths to show; must be set before setImages, since the adapter counts and reads this
     * list directly.
     */
    public ArrayList<String> mFilepaths;

    ///////////////////////////////////////
    ////////////   CONSTRUCTORS   /////////
    ///////////////////////////////////////

    public custom_view_my_projects_cell(Context context) {
        super(context);
        init();
    }

    public custom_view_my_projects_cell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    ///////////////////////////////////////
    //////////   SETUP FUNCTIONS   ////////
    ///////////////////////////////////////

    public void init()
    {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no root, so the layout's own root layout attributes are dropped and the
        // wrap-content params below apply.
        mInnerView = inflater.inflate(R.layout.inflate_my_projects_cell, null);
        mInnerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addView(mInnerView);

    }

    public void setImages()
    {

        // A new adapter on each call, given the same list reference rather than a copy.
        adapter imagesAdapter = new adapter();
        imagesAdapter.mFilepaths = mFilepaths;
        ((RecyclerView) mInnerView.findViewById(R.id.horizontal_listview)).setAdapter(imagesAdapter);

    }

    private class adapter extends custom_view_horizontal_listview.horizontal_listview_adapter
    {

        public ArrayList<String> mFilepaths;

        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView()
        {
            custom_view_height_square_chip_imageview imageview = new custom_view_height_square_chip_imageview(custom_view_my_projects_cell.this.getContext());
            imageview.setLayoutParams(new RecyclerView.LayoutParams(0, RecyclerView.LayoutParams.MATCH_PARENT));
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new custom_view_horizontal_listview.horizontal_listview_holder(imageview);
        }

        @Override
        public void onViewCreated(View view, int position)
        {
            // Decodes the whole file on the calling thread at each bind; a path that cannot be
            // decoded passes a null bitmap.
            if ( view instanceof custom_view_height_square_chip_imageview )
            {
                ((custom_view_height_square_chip_imageview) view).setImageBitmap(BitmapFactory.decodeFile(mFilepaths.get(position)));
            }
        }

        @Override
        public int getCount()
        {
            return mFilepaths.size();
        }

    }

}
