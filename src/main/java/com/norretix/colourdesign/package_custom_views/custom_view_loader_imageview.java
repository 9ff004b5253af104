/*
 * Declares what an image-loading view must offer: set a bitmap or source, expose its ImageView and
 * size, clear, and set visibility.
 */
package com.norretix.colourdesign.package_custom_views;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.ImageView;

public interface custom_view_loader_imageview {

     void setImageBitmap( Bitmap bitmap );
     void setSource( Bitmap bitmap );
     ImageView getImageView();
     Point getSize();
     void clearImage();
     void setVisibility(int visibility);


}
