package com.norretix.colourdesign.package_utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/*
    CLASS TO MANAGE TOOLS FOR BITMAP CONTENT
    PROVIDES CONVERERSION TOOLS
 */

public class bitmap_utils {




    /*******************************************************************************
     * DVC // CLASS TO STORE POSSIBLE BLEND POINTS
     ******************************************************************************/
    public static class blend_point{
        public int top;
        public int right;
        public int left;
        public int bottom;
        public int centre;
        public boolean viables[] = {false,false,false,false}; // t0,r1,b2,l3

    }

    /*
      CONSTANTS
     */
    private static final int REQUIRED_WIDTH = 1600;
    private static final int REQUIRED_HEIGHT = 1600;
    public static final int MORNING = 0;
    public static final int AFTERNOON = 1;
    public static final int EVENING = 2;




    /**
     * Finds the largest power-of-two scale that still leaves both sides at least 1600 after one
     * more halving. For example, 5000x4000 gives 2 (2500x2000), because halving again would leave
     * 1250 wide. Reading the bounds advances the stream, so decoding the pixels needs a new or
     * reset stream. If the bounds cannot be read, the sizes are negative and the result is 1.
     */
    public static int getDecodeScale(InputStream is){
        int scale = 1;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is,null,o);

        while(true){

            if (o.outWidth/scale/2 >= REQUIRED_WIDTH && o.outHeight/scale/2 >= REQUIRED_HEIGHT) {
                scale *= 2;
            } else {
                break;
            }
        }

        return scale;

    }





    /**
     * Returns the Mat as ARGB pixels in row-major order, cols*rows entries long. The temporary
     * bitmap is recycled once the pixels are copied out.
     */
    public static int[] matToBitmapToIntArray(Mat mat){

        int pixels[] = new int[mat.cols() * mat.rows()];
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat,bitmap);

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmap.recycle();

        return pixels;



    }

    /**
     * Returns the ORIENTATION column of the media row. Returns -1 when the query gives no cursor
     * or not exactly one row.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (cursor == null) {
            return -1;
        }

        try {
            if (cursor.getCount() != 1) {
                return -1;
            }

            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }


    /*******************************************************************************
     * BBM // METHOD TO ENCODE BITMAP TO B64
     *
     * @param bmp the ->| bitmap to encode 2X
     * @return
     *
     * @throws Exception
     ******************************************************************************/
    public static String double_b64(Bitmap bmp) throws Exception{

        // The JPEG bytes at quality 100 are Base64-encoded, then that text is encoded again. Flag
        // 0 is DEFAULT, which inserts line breaks, so the inner line breaks are part of what the
        // outer pass encodes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG,100,bos);
        byte[] jpeg = bos.toByteArray();

        // first encoding
        String jpeg_b64 = Base64.encodeToString(jpeg,0);
        return Base64.encodeToString(jpeg_b64.getBytes(),0);


    }



    /****************************************************************################
     * BDC // Method to scale a bitmap relative aspect
     *
     * ToDo cover the case in which the src image is smaller than the target image
     * @param src: the src bitmap
     * @param dstsize the size to scale to
     **********************************************************************/
    public static Bitmap resizeToFit(Bitmap src, Point dstsize){ // retains aspect ratio

        Bitmap bitmap=null;


        // Landscape and square sources take dstsize.x as the width and derive the height. Portrait
        // sources take dstsize.y as the height. The other target side is ignored, so the result
        // can exceed it. For example, 2000x1000 fitted to x=500 gives 500x250, with fractions
        // truncated.
        if (src.getWidth() >= src.getHeight()){ // scaling on X
            double width_percentage = (double)src.getWidth()/(double)src.getHeight();
            double height=(double)dstsize.x/width_percentage;

            bitmap = Bitmap.createScaledBitmap(src,dstsize.x,(int)height,false);
        }else{ // scaling on Y

            double p_height = (double)src.getHeight()/(double)src.getWidth();
            double width = (double)dstsize.y/p_height;


            bitmap = Bitmap.createScaledBitmap(src,(int)width,dstsize.y,false);
        }

        return bitmap;

    }


    /**
     * A value of 255 only advances the shared pixel position by its amount. Any other value marks
     * its run black in a layer keyed by that value. For example, values {255,7} with amounts {2,3}
     * skip pixels 0-1 and blacken 2-4 in layer 7.
     */
    public static void construct_from_rle(int[] start_index, int[] amount, int image_rows, int image_cols) throws JSONException {
        // ToDo call it first time for each colour

        // CREATE BITMAP FOR LAYOUT
        Bitmap bitmap = Bitmap.createBitmap(image_rows,image_cols, Bitmap.Config.ARGB_8888);

        // REMOVED ARRAY PASS EACH LAYER AND PLACE LAYERS INTO AN ARRAY OF EACH COLOUR
        HashMap<Integer, Integer[]> sorted_colour_data = new HashMap<Integer, Integer[]>();


        // iterate each start index that has a range above 0 and add range to colour data hash map
        int position = 0;
        try {
            // iterate indexes
            for (int i= 0; i < start_index.length; i++){


                if (start_index[i] == 255){
                    // white space, shift to next spot
                    for (int x=0; x<amount[i];x++){
                        position +=1;
                    }
                }else{

                    // Black pixel layer
                    if (!sorted_colour_data.containsKey(start_index[i])){
                        // colour in list
                        Integer[] array = new Integer[image_rows*image_cols];
                        for (int p=0; p<image_rows*image_cols; p++) {
                            array[p] = Color.TRANSPARENT;
                        }
                        sorted_colour_data.put(start_index[i], array);

                    }

                    int start_colour = start_index[i];
                    // iterate range/ length
                    for (int p =0; p<amount[i];p++)
                    {
                        // change position value to correct colour and advance the position
                        sorted_colour_data.get(start_colour)[position] = Color.BLACK;
                        position +=1;
                    }

                }

            }
        }catch (Exception e){
            // malformed run data stops decoding, layers built so far are still applied
        }


        for(Integer key : sorted_colour_data.keySet()){
            int pixels[] = new int[image_rows *image_cols];
            for (int i=0; i< sorted_colour_data.get(key).length;i++) {
                pixels[i] = sorted_colour_data.get(key)[i]; // ToDo this is at interim, reset ot correct colour when group has been implemented
            }

            // Each layer rewrites every pixel, transparent ones included, so a later layer fully
            // replaces an earlier one rather than stacking.
            bitmap.setPixels(pixels, 0, image_rows, 0, 0, image_rows, image_cols);

            Log.e("","");

        }



    }


    /*******************************************************************************
     * BDC // Method to take a broken index of points and making a bounding rect
     *
     * @param points
     * @return
     ******************************************************************************/
    public static Rect getRectFromPoints(Point...points){

        // -1 means no point seen yet, so with no points the result is Rect(-1,-1,-1,-1). Right and
        // bottom are the largest coordinates, so a single point yields a zero-size rect.
        int top = -1;
        int left = -1;
        int right = -1;
        int bottom = -1;


        // iterate points and build rect
        for (Point point:points){

            if(left == -1){
                left = point.x;
                right = point.x;
                top = point.y;
                bottom = point.y;

            }

            if(point.x < left){
                left = point.x;
            }
            if (point.x > right){
                right = point.x;
            }

            if (point.y < top){
                top = point.y;
            }

            if (point.y > bottom){
                bottom = point.y;
            }

        }


        // build rect and return
        return new Rect(left,top,right,bottom);

    }



    /**
     * Reads {x, y, width, height} and needs at least four entries. For example, {10,20,30,40}
     * gives Rect(10,20,40,60).
     */
    public static Rect getRectFromInt(int[] points){

        return new Rect(points[0],points[1],points[0] + points[2], points[1] + points[3]);
    }



    /**
     * Width always becomes dstsize.x and height follows the aspect ratio, whatever the
     * orientation; dstsize.y is ignored.
     */
    public static Bitmap resizeToFitX(Bitmap src, Point dstsize){ // retains aspect ratio by scaling to appropriate size for the x value

        Bitmap bitmap=null;


        double width_percentage = (double)src.getWidth()/(double)src.getHeight();
        double height=(double)dstsize.x/width_percentage;

        bitmap = Bitmap.createScaledBitmap(src,dstsize.x,(int)height,false);

        return bitmap;

    }

    /**
     * Height always becomes dstsize.y and width follows the aspect ratio; dstsize.x is ignored.
     */
    public static Bitmap resizeToFitY(Bitmap src, Point dstsize){ // retains aspect ratio by scaling to appropriate size for the y value

        Bitmap bitmap=null;


        double p_height = (double)src.getHeight()/(double)src.getWidth();
        double width = (double)dstsize.y/p_height;


        bitmap = Bitmap.createScaledBitmap(src,(int)width,dstsize.y,false);

        return bitmap;
    }

    /**
     * Multiplies both sides by the colour's texture scale and rounds. For example, 200x100 at 0.5
     * gives 100x50. A scale that rounds a side to 0 makes createScaledBitmap throw.
     */
    public static Bitmap scaleToFloat(Bitmap src, obj_colour c)
    {

        float f = Float.parseFloat(String.valueOf(c.mTexScale));

        return Bitmap.createScaledBitmap(src,Math.round(src.getWidth()*f), Math.round(src.getHeight()*f), false);

    }

    /*****************************************************************************
     * BBC // returns a new tiled bitmap object, methtod aguments: source bitmap and the dimesions required of the output.
     *****************************************************************************/
    public static Bitmap tileBitmap (Bitmap src, Point dstsize) {
        Bitmap bmp = null;


        bmp = Bitmap.createBitmap(dstsize.x,dstsize.y, Bitmap.Config.ARGB_8888);


        // Destination pixel i sits at column i % dstsize.x and row i / dstsize.x, each wrapped by
        // the source size. For example, a 5-wide output from a 2x2 source maps i=7 (column 2, row
        // 1) to source pixel 2.
        int pixels[] = new int [dstsize.x*dstsize.y];

        // set up sorce pixels in buffer and set width/height
        int[] pSrc = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pSrc, 0, src.getWidth(), 0,0,src.getWidth(),src.getHeight());
        int src_width = src.getWidth();
        int src_height = src.getHeight();
        // src is recycled here, so callers must not use the bitmap they passed in afterwards.
        src.recycle();


        // loop through all pixels according to the defined scaling.
        for (int i = 0; i < pixels.length; i++)
        {
            // find value for the current pixel
            pixels[i] = pSrc[((i % dstsize.x) % src_width) + (((i / dstsize.x) % src_height) * src_width)];
        }

        // buffer buffered array
        bmp.setPixels(pixels,0,dstsize.x,0,0,dstsize.x,dstsize.y);
        src.recycle();
        return bmp;



    }

    /**
     * The rounded rect paints an opaque mask, and SRC_IN then keeps source pixels only where the
     * mask has alpha, so the mask colour never shows. br is the corner radius in pixels. src is
     * recycled.
     */
    public static Bitmap roundBitmapEdges (Bitmap src, int br) { // create copy of src and edit edges to make them rounded. change the size parameter to make more rounded
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888); // output for edited image
        Canvas canvas = new Canvas(output); // canvas to stup editing

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, (float)br, (float)br, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);

        src.recycle();


        return output;


    }




    /**
     * creates a blend between differente bitmaps of different contrast, and brightness grades, and returns a simulated bitmap.
     * Method arguments: Int of day time, 0 = morning, 1 = afternoon and 2 = evening, input bitmap
     */
    public static Bitmap simulateDayTime(Bitmap i, int r_v, int p_v, int q_v ) { // simulated day and night time effect on input bitmap
        // arrays of possible pixel colour change values
        int night_p[] = {15,0,-180};
        // r_v selects a column in these tables and must be 0 to 2 (MORNING, AFTERNOON, EVENING).
        int day_p[] = {15,160,125};
        int mid_p[] = {15,120,95};
        int morning_p[] = {50,0,-20};

        // sizes and buffer arrays
        int pLen = i.getWidth()*i.getHeight();
        // Input alpha is discarded, so every output pixel is opaque; i itself is left unchanged.
        int srcBuffer[] = new int[pLen]; // source buffer array
        int dstBuffer[] = new int[i.getWidth()*i.getHeight()]; // desitination buffer array


        i.getPixels(srcBuffer,0,i.getWidth(),0,0,i.getWidth(),i.getHeight()); // fill buffer arry with source data

        // iterate source buffer and scale sample data
        for (int p = 0; p < pLen; p ++) {
            int r,g,b;
            r = Color.red(srcBuffer[p]);
            g = Color.green(srcBuffer[p]);
            b = Color.blue(srcBuffer[p]);

            // calculating logarithmic sampled image colour values
            int r_add = (int)(((double)night_p[r_v])/(255/(((double)r)+0.1)));
            int g_add = (int)(((double)night_p[r_v])/(255/(((double)g)+0.1)));
            int b_add = (int)(((double)night_p[r_v])/(255/(((double)b)+0.1)));

            // Each channel first gains night_p[r_v] scaled by its own brightness, about
            // value*channel/255. For example, EVENING (-180) takes 255 to 75 and leaves 0 at 0.
            r += r_add;
            g += g_add;
            b += b_add;


            // managing high and low values for dark night time
            if ((r_v == MORNING)||(r_v == AFTERNOON)) {
                // Only channels above their threshold are pushed further, by a share of the table
                // value that grows as the channel exceeds it. For example, r of 250 gives y of 0.8
                // and adds day_p[r_v]*0.19.
                if (r > 200) { // if disered colour is above regural then calulate correct amount to reduce logarithmic returns
                    double y = (double)200/(double)r; // if y is between 0 and 1
                    r += (int)((double)day_p[r_v]*(1-(y+0.01))); // add to get newa value
                }
                if (g > 120) { // same for rest
                    double y = (double)120/(double)g;
                    g += (int)((double)mid_p[r_v]*(1-(y+0.01)));
                }
                if (b > 200) {
                    double y = (double)200/(double)b;
                    b += (int)((double)morning_p[r_v]*(1-(y+0.01)));
                }


            }else if (r_v == EVENING) { // same for brigher sections
                // A channel of 0 gives an infinite y, so it gains nothing. For example, 75 gives y
                // of 3.4 and gains 125/3.41, truncated to 36.
                if (r < 255) { // if disered colour is below full then calulate correct amount to add
                    double y = (double)255/(double)r; // darker values give a larger y and a smaller change
                    r += (int)((double)day_p[r_v]/(y+0.01)); // add to get newa value
                }
                if (g < 255) { // same for rest
                    double y = (double)255/(double)g;
                    g += (int)((double)mid_p[r_v]/(y+0.01));
                }

                if (b < 255) {
                    double y = (double)255/(double)b; // calculate new change in pixel value
                    b += (int)((double)morning_p[r_v]/(y+0.01));
                }

            }

            // check new colour to ensure it is withion range
            if (r < 0) {
                r = 0;
            }else if (r > 255) {
                r = 255;
            }
            if (g < 0) {
                g = 0;
            }else if (g > 255) {
                g = 255;
            }
            if (b < 0) {
                b = 0;
            }else if (b > 255) {
                b = 255;
            }

            // add newc calculated colour to pixels in new list
            dstBuffer[p] = Color.argb(255,r,g,b); // add simualted working colour to new buffer

        }

        // create new dst bmpa, pass data from source buffer and dimesions and return
        Bitmap dst =  Bitmap.createBitmap(dstBuffer,0,i.getWidth(),i.getWidth(),i.getHeight(),Bitmap.Config.ARGB_8888);

        return dst; // return the simulated time of day bitmap

    }


    /**
     * Fits the long side to mColouriseMaxSize. If the short side then exceeds mColouriseMinSize,
     * both sides shrink so the short side equals it. For example, 3000x2000 with a max of 1200
     * gives 1200x800, and with a min of 600 that becomes 900x600. Square images take the portrait
     * branch, and sources may be scaled up or down.
     */
    public static Bitmap getColouriseAdjustedBitmap(Bitmap cActive){
        float f;

        int rHeight;
        int rWidth;

        if (widthLarger(cActive)){
            // landscape
            // rWidth = 1050, find f
            f = ((float)cActive.getWidth())/(float)global_static_vars.mColouriseMaxSize; // (srcWidth/dstWidth)
            rHeight = (int)(((float)cActive.getHeight())/f);

            if (rHeight > global_static_vars.mColouriseMinSize){
                // scale to height
                rWidth = (int)((float)global_static_vars.mColouriseMaxSize/((float)rHeight/(float)global_static_vars.mColouriseMinSize));
                rHeight = global_static_vars.mColouriseMinSize;
            }else{
                rWidth = global_static_vars.mColouriseMaxSize;
            }


        }else{


            // portait
            // rHeight = 1050, find f
            f = ((float)cActive.getHeight())/(float)global_static_vars.mColouriseMaxSize; // (srcHeight/dstHeight)
            rWidth = (int)(((float)cActive.getWidth())/f);

            if (rWidth > global_static_vars.mColouriseMinSize){
                // scale to width
                rHeight = (int)((float)global_static_vars.mColouriseMaxSize/((float)rWidth/(float)global_static_vars.mColouriseMinSize));
                rWidth = global_static_vars.mColouriseMinSize;
            }else{
                rHeight = global_static_vars.mColouriseMaxSize;
            }

        }



        return Bitmap.createScaledBitmap(cActive,rWidth,rHeight,false);


    }

    /**
     * Sets the long side to mColouriseOutputMaxSize and scales the other side by the same factor,
     * truncated. Squares take the portrait branch.
     */
    public static Bitmap getColouriseUpAdjustBitmap(Bitmap cActive){
        float f;

        int rHeight;
        int rWidth;

        if (widthLarger(cActive)){
            // landscape
            // rWidth = 1439, find f
            f = ((float)cActive.getWidth())/(float)global_static_vars.mColouriseOutputMaxSize; // (srcWidth/dstWidth)
            rHeight = (int)(((float)cActive.getHeight())/f);
            rWidth = global_static_vars.mColouriseOutputMaxSize;


        }else{


            // portait
            // rHeight = 1439, find f
            f = ((float)cActive.getHeight())/(float)global_static_vars.mColouriseOutputMaxSize; // (srcHeight/dstHeight)
            rWidth = (int)(((float)cActive.getWidth())/f);
            rHeight = global_static_vars.mColouriseOutputMaxSize;


        }



        return Bitmap.createScaledBitmap(cActive,rWidth,rHeight,false);


    }


    /**
     * Gives the same sizes as getColouriseUpAdjustBitmap but multiplies by the ratio instead of
     * dividing, so float rounding can make the short side differ by one pixel.
     */
    public static Bitmap getColouriseUpsizedImage(Bitmap cActive){
        float f;

        int rHeight;
        int rWidth;

        if (widthLarger(cActive)){
            // landscape
            // rWidth = 1439, find f
            f = (float)global_static_vars.mColouriseOutputMaxSize/((float)cActive.getWidth()); // (dstWidth/srcWidth)
            rHeight = (int)(f*(float)cActive.getHeight());
            rWidth = global_static_vars.mColouriseOutputMaxSize;


        }else{


            // portait
            // rHeight = 1439, find f
            f = (float)global_static_vars.mColouriseOutputMaxSize/((float)cActive.getHeight()); // (dstHeight/srcHeight)
            rWidth = (int)(f*(float)cActive.getWidth());
            rHeight = global_static_vars.mColouriseOutputMaxSize;


        }



        return Bitmap.createScaledBitmap(cActive,rWidth,rHeight,false);


    }




    /**
     * Strictly greater, so square bitmaps count as portrait.
     */
    public static boolean widthLarger(Bitmap b){
        return b.getWidth() > b.getHeight();

    }


}
