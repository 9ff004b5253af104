/*
 * Wraps the project-image layout, inflated once to fill this view, and returns its image, text and
 * more-icon child views by id so callers can fill them. Option labels can be collected with
 * addOptions.
 */
package com.norretix.colourdesign.package_custom_views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norretix.colourdesign.R;

import java.util.ArrayList;

public class custom_view_projects_image extends RelativeLayout
{

    private View                    mImageView;
    /**
     * Option labels in the order added; duplicates are kept.
     */
    private ArrayList<String>       mOptions = new ArrayList<>();
    private AlertDialog             mDialogue;
    public boolean                  mShowDelete = false;

    public custom_view_projects_image(Context context) {
        super(context);
        init();
    }

    public custom_view_projects_image(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        mImageView = inflater.inflate(R.layout.inflate_project_image_revamp, null);
        // Inflated with a null root, so these match-parent params replace the layout's own root
        // size.
        mImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(mImageView);

    }

    public void addOptions( String... options )
    {
        for ( String option : options )
        {
            mOptions.add(option);
        }
    }

    /**
     * Looks the view up on each call; the cast requires image_view in the layout to be that loader
     * view type.
     */
    public custom_view_standard_loader_imageview getImageView()
    {
        return (custom_view_standard_loader_imageview) mImageView.findViewById(R.id.image_view);
    }

    public TextView getTextView()
    {
        return (TextView) mImageView.findViewById(R.id.textView);
    }



    public ImageView getMore() {
        return (ImageView) mImageView.findViewById(R.id.image_more);
    }

}
