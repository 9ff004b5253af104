/*
 * Builds colour swatch views and tiles texture bitmaps for colours. The request methods store the
 * target view, activity, colour, size and flags in instance fields, then start
 * cms_calls.getOrigImage with this object as the bitmap_callback. bitmapReceived reads those same
 * fields to resize, tile and optionally round the image, posts it to the UI thread and clears the
 * fields. Each instance therefore serves one pending request at a time, and a second request
 * started before the first returns overwrites the stored target.
 */
package com.norretix.colourdesign.package_utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_square_chip_layout_with_text;
import com.norretix.colourdesign.package_interfaces.bitmap_key_callback;
import com.norretix.colourdesign.package_network.bitmap_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;

/*
    CLASS FOR HELPING WITH FULL COLOURS CELL AND IMAGES
 */

public class cell_utils implements bitmap_callback{

    /**
     * Indexed directly by the position passed to getSwatch, so that position must be 0 to 15.
     */
    private static int mSwatchIds[] = {
            R.drawable.images_chip_0, R.drawable.images_chip_1, R.drawable.images_chip_0, R.drawable.images_chip_2,
            R.drawable.images_chip_4, R.drawable.images_chip_5, R.drawable.images_chip_6, R.drawable.images_chip_7,

            R.drawable.images_chip_0, R.drawable.images_chip_1, R.drawable.images_chip_0, R.drawable.images_chip_2,
            R.drawable.images_chip_4, R.drawable.images_chip_5, R.drawable.images_chip_6, R.drawable.images_chip_7};

    private int position;
    private ImageView view;
    /**
     * If flags[0] is true, bitmapReceived rounds the corners; if there are two or more flags, it
     * sets the image instead of the background. The default gives square corners and sets the
     * background.
     */
    private boolean[] flags = {false};
    private Point dims;
    private obj_colour c;
    private Activity act;
    private Context con;
    private custom_view_square_chip_layout_with_text view2;

    public View getSwatch(int position, Activity act, obj_colour c){

        view =  new ImageView(act);
        dims = new Point(getSwatchSize(act),getSwatchSize(act));
        this.act = act;
        this.c = c;
        // The placeholder chip and the colour background show at once; for a texture colour,
        // bitmapReceived later replaces the background with the tiled image. Color.parseColor
        // throws if mSRGB is not a valid hex colour.
        view.setImageResource(mSwatchIds[position]);
        view.setBackgroundColor(Color.parseColor("#" + c.mSRGB));
        if(c.isTexture()){
            new cms_calls.getOrigImage(0,this,c.mId);
        }
        return view;

    }


    public void getSquareTex(Activity act, custom_view_square_chip_layout_with_text v, obj_colour c){
        this.act = act;
        // With view null, bitmapReceived takes the view2 branch and passes on the received bitmap
        // without resizing or tiling.
        view = null;
        view2 = v;
        this.c = c;
        if(c.isTexture()){
            new cms_calls.getOrigImage(0,this,c.mId);
        }else{
            // A plain colour needs no download, so the stored references are dropped at once.
            this.c = null;
            this.act = null;
            view2 = null;
        }


    }

    public void getSpecialtyColour(int position, Activity act, obj_colour c, ImageView view, Point dimension, boolean... flags){
        this.view = view;
        this.dims = dimension;
        this.act = act;
        this.c = c;
        if(flags.length>0){
            this.flags = flags;
        }
        this.position = position;
        if(c.isTexture()){
            new cms_calls.getOrigImage(0,this,c.mId);
        }
    }

    /**
     * These overloads send the result straight to the caller's callback, so only c is stored here
     * and no view is updated; -1 is the key sent when none is given.
     */
    public void getSpecialtyColour(obj_colour c, bitmap_callback c_back){
        this.c = c;
        new cms_calls.getOrigImage(-1,c_back,c.mId);
    }


    public void getSpecialtyColour(int key, obj_colour c, bitmap_callback c_back){
        this.c = c;
        new cms_calls.getOrigImage(key,c_back,c.mId);
    }


    public void getSpecialtyColour(String key, obj_colour c, bitmap_key_callback c_back){
        this.c = c;
        new cms_calls.getOrigImage(key,c_back,c.mId);
    }


    public static Bitmap getTiledTexture(String textureId, int width, int height, obj_colour c){
        Bitmap bm = cms_calls.getTextureImage(textureId);
        // Example: a 200x100 texture with width 400 and height 300 is resized to 400x200, a
        // mTexScale of 0.5 then gives 200x100, and tileBitmap repeats it twice across and three
        // times down.
        if(bm.getWidth()!=width){
            bm = bitmap_utils.resizeToFitX(bm, new Point(width,height));
        }

        Bitmap tex = bitmap_utils.tileBitmap(bitmap_utils.scaleToFloat(bm,c), new Point(width,height));
        return tex;
    }

    public static Bitmap getTiledTexture(Bitmap bm, int width, int height, obj_colour c){

        if(bm.getWidth()!=width){
            bm = bitmap_utils.resizeToFitX(bm, new Point(width,height));
        }

        Bitmap tex = bitmap_utils.tileBitmap(bitmap_utils.scaleToFloat(bm,c), new Point(width, height));
        return tex;
    }

    public static int getSwatchSize(Context c){
        // Maps the size_class resource to a swatch edge in pixels; for example, class 1 in
        // landscape gives 56dp, and any unlisted class gives 0.
        switch (c.getResources().getInteger(R.integer.size_class)) {
            case 0: return view_utils.dpToPx(c, 40);
            case 1:
                if (c.getResources().getBoolean(R.bool.isLandscape)){
                    return view_utils.dpToPx(c,56);
                }

                return view_utils.dpToPx(c,64);
            case 2:return view_utils.dpToPx(c,80);
            case 3: return view_utils.dpToPx(c,80);
            default: return 0;
        }
    }

    @Override
    public void bitmapReceived(int position, final Bitmap b) {

        if(view !=null) {
            // If the view has a tag, it must be an Integer equal to the stored position; otherwise
            // the bitmap belongs to another position and the view is left unchanged.
            if ((view.getTag() == null) || ((int) view.getTag() == this.position)) {
                if (view != null) {

                    final Activity act = this.act;
                    Bitmap bm = b;

                    if (bm.getWidth() != dims.x) {
                        bm = bitmap_utils.resizeToFitX(bm, new Point(dims.x, dims.y));
                    }

                    bm = bitmap_utils.tileBitmap(bitmap_utils.scaleToFloat(bm, c), new Point(dims.x, dims.y));

                    if (flags[0] == true) {
                        bm = bitmap_utils.roundBitmapEdges(bm, view_utils.dpToPx(act, 2));
                    }


                    // All bitmap work is done on this thread; only the view update runs on the UI
                    // thread, and the runnable then recycles the tiled bitmap and clears view.
                    if (flags.length < 2) {
                        Bitmap finalBm = bm;
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                view.setBackground(new BitmapDrawable(Bitmap.createBitmap(finalBm)));

                                finalBm.recycle();
                                view = null;

                            }
                        });

                    } else {

                        Bitmap finalBm = bm;
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                view.setImageBitmap(Bitmap.createBitmap(finalBm));

                                finalBm.recycle();
                                view = null;

                            }
                        });
                    }

                    this.act = null;

                }
            }
        }else if (view2 != null){

            final Activity act = this.act;
            Bitmap bm = b;
            Bitmap finalBm = bm;
            act.runOnUiThread(new Runnable() {
                public void run() {
                    view2.setImage(finalBm);

                    view2 = null;

                }
            });

            this.act = null;

        }
    }
}
