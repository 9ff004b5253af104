/*
 * Fetches product promo images and specialty colour bitmaps as one batch and calls
 * group_product_callback once every request has answered. A shared counter, m_post_keys, starts at
 * the number of products plus textures. Each callback decrements it, and the one that brings it to
 * zero fires productsFetched, then drops the stored context, callback and project references. The
 * first constructor only fetches, passing an obj_project and its image through unchanged. The
 * second also draws each result onto a caller-supplied Canvas: product images are scaled into
 * their target Rect, and each texture becomes a tiled swatch with its name, display code and a
 * roller icon.
 */
package com.norretix.colourdesign.package_network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.cell_utils;

import java.util.ArrayList;

public class group_product_fetch
{
    private group_product_callback m_callback;
    /**
     * Outstanding request count, and reaching zero triggers the single productsFetched call. If
     * both lists are empty it starts at zero, no callback ever runs, and productsFetched is never
     * called.
     */
    private int m_post_keys;
    private Context context;

    /**
     * Receives the context and the project objects stored by the constructor, once every request
     * in the batch has answered.
     */
    public interface group_product_callback
    {
        void productsFetched(Context c, obj_project temp, obj_project.obj_project_img tmp);
    }

    /**
     * Pass-through form: the received bitmaps are not used here, only the fact that each request
     * answered. temp and tmp are stored and handed back unchanged.
     */
    public group_product_fetch(Context c, ArrayList<obj_product> products, ArrayList<obj_colour> textures, obj_project temp, obj_project.obj_project_img tmp, group_product_callback callback)
    {
        m_temp = temp;
        m_temp_img = tmp;
        m_callback = callback;
        this.context = c;

        m_post_keys = products.size() + textures.size();

        for(obj_product product : products)
        {
            // Requests the product's promo image via image_fetch, with cache file product_<id>.jpg
            // under the cache manager's image path.
            new image_fetch().Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s").setCommands(product.getPromoImage())
                    .setKeyCallback(new bitmap_callback()
                    {
                        @Override
                        public void bitmapReceived(int key, Bitmap bmap)
                        {
                            m_post_keys--;

                            // Only the callback that takes the count to exactly zero notifies. Any
                            // later callback drives it negative and does not notify again.
                            if(m_post_keys == 0)
                            {
                                m_callback.productsFetched(context, m_temp, m_temp_img);
                                // Cleared after notifying, so this object stops holding the
                                // context, callback and project once the batch is done.
                                m_temp = null;
                                m_temp_img = null;
                                m_callback = null;
                                context = null;
                            }
                        }
                    }).setPosition(-1)
                .setFilepath(DataStore.get().getCacheManager().imageCachePath + "product_" + product.getId() + ".jpg").create().post();
        }

        for(obj_colour colour : textures)
        {
            // Texture bitmaps come from cell_utils.getSpecialtyColour and count toward the same
            // total as product images, so completion waits for both kinds.
            new cell_utils().getSpecialtyColour(colour, new bitmap_callback()
            {
                @Override
                public void bitmapReceived(int key, Bitmap bmap)
                {
                    m_post_keys--;

                    if(m_post_keys == 0)
                    {
                        m_callback.productsFetched(context, m_temp, m_temp_img);
                        m_temp = null;
                        m_temp_img = null;
                        m_callback = null;
                        context = null;
                    }
                }
            });
        }
    }

    /**
     * Drawing form: each list pairs an item with its destination Rect on canvas. m_temp and
     * m_temp_img are never assigned here, so productsFetched receives null for both.
     */
    public group_product_fetch(Context c, final ArrayList<dual_container<obj_product, Rect>> products, final ArrayList<dual_container<obj_colour, Rect>> textures, final Canvas canvas, group_product_callback callback)
    {
        m_callback = callback;
        this.context = c;

        m_post_keys = products.size() + textures.size();

        int temp_x = 0;
        for(dual_container<obj_product, Rect> dual : products)
        {
            final obj_product product = dual.getObject1();

            // setKey(temp_x) tags the request with the product's list index, which comes back as
            // key so the callback can find its Rect with products.get(key).
            new image_fetch().Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s").setCommands(product.getPromoImage())
                    .setKeyCallback(new bitmap_callback()
                    {
                        @Override
                        public void bitmapReceived(int key, Bitmap source_bitmap)
                        {
                            m_post_keys--;

                            // Scale so the longer side is 65 px while keeping the aspect ratio.
                            int width = 65;
                            int height = 65;
                            Bitmap temp;

                            // Example when widthLarger returns true: a 200x100 source gives ratio
                            // 2.0, height 32 and a 65x32 scaled bitmap.
                            if(bitmap_utils.widthLarger(source_bitmap))
                            {
                                float ratio = ((float)source_bitmap.getWidth() / (float)source_bitmap.getHeight());
                                height = (int) (65f / ratio);

                                temp = Bitmap.createScaledBitmap(source_bitmap, 65, height, false);
                            }
                            else
                            {
                                // Example: a 100x200 source gives ratio 0.5, width 32 and a 32x65
                                // scaled bitmap.
                                float ratio = ((float)source_bitmap.getWidth() / (float)source_bitmap.getHeight());
                                width = (int) (65f * ratio);
                                temp = Bitmap.createScaledBitmap(source_bitmap, width, 65, false);

                                height = 65;
                            }

                            // Source rectangle centred on the scaled bitmap and sized width by
                            // height, with halves rounded down; for the 65x32 case it is
                            // (0,0,64,32).
                            int new_left = (temp.getWidth() / 2) - (width / 2);
                            int new_top = (temp.getHeight() / 2) - (height / 2);
                            int new_right = (temp.getWidth() / 2) + (width / 2);
                            int new_bottom = (temp.getHeight() / 2) + (height / 2);

                            // Clamps keep the source rectangle inside the scaled bitmap.
                            if(new_left < 0)
                                new_left = 0;
                            if(new_top < 0)
                                new_top = 0;
                            if(new_right > temp.getWidth())
                                new_right = temp.getWidth();
                            if(new_bottom > temp.getHeight())
                                new_bottom = temp.getHeight();

                            // This Rect is the caller's own object from the list, so the edits
                            // below change it in place.
                            Rect r = products.get(key).getObject2();

                            // Shrinks the destination around its centre on the short axis so the
                            // image is not stretched. A 65x65 Rect with height 32 has centreY 32
                            // and becomes top 16, bottom 48; equal sides take the else branch.
                            if(width > height)
                            {
                                int center_y = r.centerY();
                                r.top = center_y - (height / 2);
                                r.bottom = center_y + (height / 2);
                            }
                            else
                            {
                                int center_x = r.centerX();
                                r.left = center_x - (width / 2);
                                r.right = center_x + (width / 2);
                            }

                            canvas.drawBitmap(temp, new Rect(new_left, new_top, new_right, new_bottom), products.get(key).getObject2(), new Paint());

                            // Drawing happens before the count check, so the last image is on the
                            // canvas before productsFetched runs.
                            if(m_post_keys == 0)
                            {
                                m_callback.productsFetched(context, m_temp, m_temp_img);
                                m_temp = null;
                                m_temp_img = null;
                                m_callback = null;
                                context = null;
                            }
                        }
                    }).setPosition(-1).setKey(temp_x)
                .setFilepath(DataStore.get().getCacheManager().imageCachePath + "product_" + product.getId() + ".jpg").create().post();

            temp_x++;
        }

        temp_x = 0;
        for(dual_container<obj_colour, Rect> dual : textures)
        {
            obj_colour colour = dual.getObject1();

            // temp_x is the texture's list index and is returned as key to select its colour and
            // Rect.
            new cell_utils().getSpecialtyColour(temp_x, colour, new bitmap_callback()
            {
                @Override
                public void bitmapReceived(int key, Bitmap bmap)
                {
                    m_post_keys--;
                    // The received bitmap is not used. A 525x73 tiled texture is built from the
                    // colour and stretched into the destination Rect.
                    Bitmap res = cell_utils.getTiledTexture(textures.get(key).getObject1().mId, 525,73,textures.get(key).getObject1());
                    canvas.drawBitmap(res, new Rect(0,0,525,73),textures.get(key).getObject2(),new Paint());

                    Paint paint = new Paint();
                    // Light colours get charcoal text and dark ones white. SRC_ATOP replaces the
                    // paint's colour with the filter colour wherever something is drawn.
                    if(textures.get(key).getObject1().isLight)
                    {
                        paint.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP));
                    }
                    else
                    {
                        paint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
                    }
                    paint.setTypeface(Typeface.DEFAULT);

                    // The name is drawn at size 34 with its baseline 37 px below the Rect top, and
                    // the code at size 21 with its baseline 64 px below, both at x 66.
                    paint.setTextSize(34);
                    canvas.drawText(textures.get(key).getObject1().mName, 66, (float)(textures.get(key).getObject2().top + 37), paint);

                    paint.setTextSize(21);
                    canvas.drawText(textures.get(key).getObject1().mDisplayCode, 66, (float)(textures.get(key).getObject2().top + 64), paint);

                    paint.setTypeface(Typeface.DEFAULT);

                    // The roller icon is decoded from resources on every callback and drawn into a
                    // 49x49 box from x 510 to 559 and from top+12 to top+61. It uses the same
                    // tinted paint, so it takes the text colour.
                    Bitmap roller = BitmapFactory.decodeResource(context.getResources(), R.drawable.images_new_icon_paint_roller);
                    canvas.drawBitmap(roller, new Rect(0,0, roller.getWidth(), roller.getHeight()), new Rect(510, (textures.get(key).getObject2().top + 12),559, (textures.get(key).getObject2().top + 61)), paint);

                    if(m_post_keys == 0)
                    {
                        m_callback.productsFetched(context, m_temp, m_temp_img);
                        m_temp = null;
                        m_temp_img = null;
                        m_callback = null;
                        context = null;
                    }
                }
            });

            temp_x++;
        }
    }

    /**
     * Project and image passed back through productsFetched; only the first constructor assigns
     * them.
     */
    private obj_project m_temp;
    private obj_project.obj_project_img m_temp_img;

}
