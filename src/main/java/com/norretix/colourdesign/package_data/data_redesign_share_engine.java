package com.norretix.colourdesign.package_data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_network.group_product_fetch;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_objects.extra_objs.quad_tuple;
import com.norretix.colourdesign.package_objects.extra_objs.tri_container;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.rect_utils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds only static drawing routines with all layout in absolute pixels on the fixed-width sheet,
 * so moving one offset on a row usually needs matching changes to the others on that row.
 */
public class data_redesign_share_engine {
    /**
     * Receives the full path of the written JPEG; every save swallows write exceptions, so this is
     * called with the path even when the file could not be written.
     */
    public interface share_callback {
        void shared(String path);
    }

    /**
     * Every x position below is laid out against this width, e.g. centring uses sheet_width / 2 =
     * 595.
     */
    private static final int sheet_width = 1190;
    /**
     * Default height when null is passed, and the floor when a height is computed from row counts.
     */
    private static final int sheet_height_min = 1683;
    /**
     * Computed heights are clamped to this; rows that still do not fit are dropped by the
     * bSheetFull checks instead of growing the sheet.
     */
    private static final int sheet_height_max = 3000;
    /**
     * Height of the blue header band; the logo is centred vertically on half of it, 75.
     */
    private static final int sheet_top_bar = 150;
    /**
     * Width the logo is scaled to; its height follows from the logo bitmap's own aspect ratio.
     */
    private static final int logo_width = 354;

    /**
     * Gap between the bottom of the photo and the first colour chip in generate_image_share; the
     * project name is drawn inside it at photo bottom + 78.
     */
    private static final int image_to_chip_seperator = 156;
    /**
     * Row pitch in generate_image_share: a 134-pixel chip or card plus 40 pixels where the next
     * area's name is written.
     */
    private static final int colour_chip_seperator = 174;
    /**
     * Fill colour of product cards.
     */
    private static final int prod_colour = Color.parseColor("#f6f6f6");
    /**
     * Shadow colour, drawn 5 pixels right and down before the photo or card it belongs to, so only
     * the offset strip stays visible.
     */
    private static final int shadow_colour = Color.parseColor("#eeeeee");

    /**
     * Paints header and footer onto a canvas already iTargetHeight tall; the disclaimer baselines
     * are iTargetHeight - 62, - 46 and - 30, so the value must match the bitmap's real height or
     * the footer ends up mid-page or off the bottom. Leaves p black, size 16 and default typeface.
     */
    private static void draw_top_bar_and_disclaimer(Canvas c, Paint p, Resources res, Integer iTargetHeight)
    {
        p.setColor(res.getColor(R.color.norretixBlue));
        c.drawRect(0,0,sheet_width,sheet_top_bar,p);

        Bitmap norretix_log = BitmapFactory.decodeResource(res, R.drawable.images_share_only_logo);
        float ratio_log;

        // Scales the logo to logo_width keeping its aspect: a 708 x 200 bitmap gives ratio 2 and
        // height 100, drawn from x 25 to 379 and y 25 to 125 inside the 150-pixel band.
        ratio_log = (float)norretix_log.getWidth() / (float)logo_width;
        int targ_height = (int)(norretix_log.getHeight() / ratio_log);

        c.drawBitmap(norretix_log, new Rect(0,0,norretix_log.getWidth(),norretix_log.getHeight()), new Rect(25,(sheet_top_bar / 2) - (targ_height / 2),logo_width + 25,(sheet_top_bar / 2) + (targ_height / 2)),p);
        // The decoded logo is needed for this single draw only, so it is recycled right after.
        norretix_log.recycle();

        // Three header lines in white at x 419, 25 pixels apart, to the right of the logo.
        p.setColor(Color.WHITE);
        p.setTextSize(20.6f);
        c.drawText(
                DataStore.get().getLanguageStore().getString(global_language_keys.string_share_header_line_1),
                439-20,55,p);
        c.drawText(
                DataStore.get().getLanguageStore().getString(global_language_keys.string_share_header_line_2),
                        439-20,80,p);
        c.drawText(
                DataStore.get().getLanguageStore().getString(global_language_keys.string_share_header_line_3),
                        439-20,105,p);

        // Both badges are decoded whatever the manifest flags say and both are recycled
        // afterwards, so each flag only decides whether its badge is drawn, into fixed slots at x
        // 787 to 953 and 996 to 1165.
        Bitmap bmp_android = BitmapFactory.decodeResource(res, R.drawable.images_store_android);
        Bitmap bmp_ios = BitmapFactory.decodeResource(res, R.drawable.images_store_ios);
        if(DataStore.get().getManifestStore().getCurrentManifest().shouldPromoteAndroid())
        {
            c.drawBitmap(bmp_android, new Rect(0,0,bmp_android.getWidth(),bmp_android.getHeight()), new Rect(800-13,50,953,100),p);
        }
        if(DataStore.get().getManifestStore().getCurrentManifest().shouldPromoteIos())
        {
            c.drawBitmap(bmp_ios, new Rect(0,0,bmp_ios.getWidth(),bmp_ios.getHeight()), new Rect(996,50,1165,100),p);
        }
        bmp_android.recycle();
        bmp_ios.recycle();

        // Disclaimer: a bold title and two regular lines in black, placed relative to the bottom
        // edge so they follow the sheet height.
        p.setColor(Color.BLACK);

        p.setTextSize(16);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        c.drawText(
                DataStore.get().getLanguageStore().getString(global_language_keys.string_share_disclaimer_title),
                25, iTargetHeight - 62,p);
        p.setTypeface(Typeface.DEFAULT);
        c.drawText(
                DataStore.get().getLanguageStore().getString(global_language_keys.string_share_disclaimer_line_1),
                25, iTargetHeight - 46,p);
        c.drawText(
                DataStore.get().getLanguageStore().getString(global_language_keys.string_share_disclaimer_line_2),
                25, iTargetHeight - 30,p);
    }

    /**
     * Creates an ARGB_8888 bitmap sheet_width wide and iTargetHeight tall, or sheet_height_min
     * when null, fills it white and adds header and footer; the space left for content lies below
     * the 150-pixel band and above the disclaimer title at height - 62.
     */
    public static Bitmap generate_blank_sheet(Context c, Integer iTargetHeight)
    {
        Resources res = c.getResources();
        Bitmap result = Bitmap.createBitmap(sheet_width, iTargetHeight == null ? sheet_height_min : iTargetHeight, Bitmap.Config.ARGB_8888);
        Canvas result_canvas = new Canvas(result);
        result_canvas.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);

        // The same null fallback is repeated so the disclaimer is placed for the height actually
        // allocated.
        draw_top_bar_and_disclaimer(result_canvas,p, res,iTargetHeight == null ? sheet_height_min : iTargetHeight);

        return result;
    }

    /**
     * Collects what group_product_fetch needs before an image share is drawn: every textured
     * colour used by an area and the product of every shopping-list item tied to those areas. The
     * lists can hold duplicates, since an entry is added once per area or item that uses it.
     */
    public static void generate_image_share_pre_post(final Context c, final obj_project obj_project, final obj_project.obj_project_img obj_project_image, final share_callback callback)
    {
        ArrayList<obj_product> list_products = new ArrayList<>();
        ArrayList<obj_colour> list_colours = new ArrayList<>();

        // Single-image case: only this image's areas and items are gathered.
        if(obj_project_image != null)
        {
            for(obj_project.obj_project_img_area a : obj_project_image.mAreas)
            {
                obj_colour col = DataStore.get().getColourStore().getColourById(a.colourid);
                // Only textured colours are collected; plain colours are drawn from their sRGB
                // value and need nothing fetched.
                if(col.isTexture())
                    list_colours.add(col);
                ArrayList<data_shopping_list_store.obj_shopping_list_item> filtered_items = DataStore.get().getShoppingListStore().get_items_by_area_id(obj_project.mProjectId,obj_project_image.mId, a.a_id);
                for(data_shopping_list_store.obj_shopping_list_item i : filtered_items)
                {
                    obj_product p = DataStore.get().getProductStore().getProductById(i.mProductID);
                    list_products.add(p);
                }
            }
        }
        else
        {
            // Whole-project case: the same collection over every image, matching what
            // generate_shopping_list_share will draw when generate_image_share gets a null image.
            for(obj_project.obj_project_img p_img : obj_project.mImages)
            {
                for(obj_project.obj_project_img_area a : p_img.mAreas)
                {
                    obj_colour col = DataStore.get().getColourStore().getColourById(a.colourid);
                    if(col.isTexture())
                        list_colours.add(col);

                    ArrayList<data_shopping_list_store.obj_shopping_list_item> filtered_items = DataStore.get().getShoppingListStore().get_items_by_area_id(obj_project.mProjectId,p_img.mId, a.a_id);
                    for(data_shopping_list_store.obj_shopping_list_item i : filtered_items)
                    {
                        obj_product p = DataStore.get().getProductStore().getProductById(i.mProductID);
                        list_products.add(p);
                    }
                }
            }
        }

        // Nothing to fetch: draw at once on the calling thread. Otherwise generate_image_share
        // runs from the fetch callback, with the context, project and image that
        // group_product_fetch hands back.
        if(list_colours.isEmpty() && list_products.isEmpty())
        {
            generate_image_share(c, obj_project, obj_project_image,callback);
        }else {
            new group_product_fetch(c, list_products, list_colours, obj_project, obj_project_image, new group_product_fetch.group_product_callback() {
                @Override
                public void productsFetched(final Context c, final obj_project project, final obj_project.obj_project_img obj_project_image) {
                    generate_image_share(c, project, obj_project_image, callback);
                }
            });
        }
    }

    /**
     * Draws one image's sheet: the photo at y 200 with its title over the lower left, the project
     * name beneath, then per top-level area a colour chip with its name and rows of up to two
     * product cards. Product pictures are decoded from product_<id>.jpg files under the cache
     * manager's image cache path.
     */
    public static void generate_image_share(Context c, obj_project obj_project, obj_project.obj_project_img obj_project_image, share_callback callback)
    {
        // No image chosen: the whole project is shared, as its shopping list sheet of all its images
        if(obj_project_image == null)
        {
            generate_shopping_list_share(c, obj_project, callback);
            return;
        }
        Paint p = new Paint();
        // One entry per top-level area: its colour and the product pairs shown on its rows, the
        // Integer being the quantity computed for the pair's first product.
        ArrayList<dual_container<obj_colour, ArrayList<tri_container<obj_product,obj_product,Integer>>>> prepared_items = new ArrayList<>();
        // Target size for the photo: images that bitmap_utils.widthLarger reports as wider take
        // the full 1090 width, others the full 851 height.
        int max_image_width = 1090;
        int max_image_height = 851;
        Bitmap img_to_share = BitmapFactory.decodeFile(obj_project_image.mFullPath);
        int t_w;
        int t_h;

        // Wider: width 1090, height from the ratio, e.g. 4000 x 3000 gives ratio 1.333 and t_h
        // 817, while 1100 x 1000 gives 990. Otherwise height 851 and width from the inverse ratio,
        // e.g. 3000 x 4000 gives t_w 638.
        if(bitmap_utils.widthLarger(img_to_share))
        {
            t_w = max_image_width;
            double ratioWidth = (double) img_to_share.getWidth() / (double) img_to_share.getHeight();
            double dTargHeight = (double) max_image_width;
            t_h     = (int)(dTargHeight / ratioWidth);
        }else
        {
            t_h = max_image_height;
            double ratioHeight = (double) img_to_share.getHeight()/ (double) img_to_share.getWidth();
            double dTargWidth = (double) max_image_height;
            t_w     = (int)(dTargWidth / ratioHeight);
        }

        // Two products share a row; an area without products still takes one row
        Integer total_rows = 0;
        // Counts every entry in mAreas whatever its parent_id, each in getPrimarySort order; e.g.
        // 3 items give 3 / 2 = 1 plus 1 for the odd item, 2 rows.
        for(obj_project.obj_project_img_area a : obj_project_image.mAreas)
        {
            ArrayList<data_shopping_list_store.obj_shopping_list_item> filtered_items = DataStore.get().getShoppingListStore().get_items_by_area_id(obj_project.mProjectId,obj_project_image.mId, a.a_id);
            Collections.sort(filtered_items, data_shopping_list_store.obj_shopping_list_item.getPrimarySort());

            if(filtered_items.size() > 0)
            {
                total_rows += filtered_items.size() / 2;
                if(filtered_items.size() % 2 == 1)
                    total_rows += 1;
            }else{
                total_rows += 1;
            }
        }

        // With t_h 817, photo_y is 1017 and chips start at 1173; 4 rows add 696 to reach 1869,
        // past the 1603 limit, so the sheet becomes 1949 tall. Any total above 2920 is clamped to
        // 3000 and the rows that no longer fit are cut by bSheetFull.
        int bottom_colour_bar_height = total_rows * colour_chip_seperator;
        int start_image_y = 200;
        int photo_y = start_image_y + t_h;
        int start_colours_y = photo_y + image_to_chip_seperator;

        int sheet_height = sheet_height_min;
        if(start_colours_y + bottom_colour_bar_height > sheet_height_min - 80)
        {
            sheet_height = start_colours_y + bottom_colour_bar_height + 80;
            if(sheet_height > sheet_height_max)
            {
                sheet_height = sheet_height_max;
            }
        }
        // The blank sheet is created only now because its disclaimer position depends on the final
        // height.
        Bitmap result = generate_blank_sheet(c,sheet_height);
        Canvas result_canvas = new Canvas(result);
        p.setStyle(Paint.Style.FILL);

        // Centres the photo; integer halving drops a pixel for odd widths, e.g. t_w 639 spans 276
        // to 914.
        int start_x = (sheet_width / 2) - (t_w / 2);
        int end_x = (sheet_width / 2) + (t_w / 2);
        int wl_offset = 5;

        // Shadow first, photo on top, so only a 5-pixel strip shows to the right and below.
        p.setColor(shadow_colour);
        result_canvas.drawRect(start_x+wl_offset,start_image_y+wl_offset,end_x + wl_offset,start_image_y+t_h + wl_offset,p);

        // Anti-aliasing stays on for the photo and for all later text and shapes drawn with this
        // paint.
        p.setAntiAlias(true);
        result_canvas.drawBitmap(img_to_share,new Rect(0,0,img_to_share.getWidth(),img_to_share.getHeight()),new Rect(start_x,start_image_y,end_x,start_image_y+t_h),p);

        // The title is drawn twice at the same place, a white fill and then a 1-pixel black
        // stroke, giving outlined text that stays readable on light and dark photos.
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(45.0f);
        result_canvas.drawText(obj_project_image.mTitle, start_x + 16, start_image_y + t_h - 21,p);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        result_canvas.drawText(obj_project_image.mTitle, start_x + 16, start_image_y + t_h - 21,p);

        p.setStyle(Paint.Style.FILL);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(Color.BLACK);
        p.setTextSize(64);
        // Project name centred in the gap under the photo; alignment returns to LEFT because the
        // chip and card text below use x as the left edge.
        p.setTextAlign(Paint.Align.CENTER);
        result_canvas.drawText(obj_project.mProjectName,sheet_width / 2,photo_y + 78,p);
        p.setTextAlign(Paint.Align.LEFT);

        // Builds the rows: only areas with parent_id -1, items sorted by getPrimarySort, products
        // packed into pairs.
        for(obj_project.obj_project_img_area a : obj_project_image.mAreas)
        {
            if(a.parent_id == -1) {
                ArrayList<data_shopping_list_store.obj_shopping_list_item> filtered_items = DataStore.get().getShoppingListStore().get_items_by_area_id(obj_project.mProjectId,obj_project_image.mId, a.a_id);
                Collections.sort(filtered_items, data_shopping_list_store.obj_shopping_list_item.getPrimarySort());
                dual_container<obj_colour, ArrayList<tri_container<obj_product,obj_product,Integer>>> row_container = new dual_container<>();

                row_container.mObj2 = new ArrayList<tri_container<obj_product,obj_product,Integer>>();
                row_container.mObj1 = DataStore.get().getColourStore().getColourById(a.colourid);
                tri_container<obj_product,obj_product, Integer> this_tri_container = new tri_container<>();
                // Pairs items two at a time: the first product of a pair gets the quantity, the
                // second only fills the slot, and a full pair is pushed when the next item
                // arrives, so items A, B, C give [A,B] then [C]. A lookup that returns null leaves
                // the slot empty and the next item takes it.
                for (data_shopping_list_store.obj_shopping_list_item i : filtered_items) {
                    if (this_tri_container.getObject2() != null) {
                        row_container.getObject2().add(this_tri_container);
                        this_tri_container = new tri_container<>();
                    }
                    if(this_tri_container.getObject1() == null)
                    {
                        this_tri_container.mObj1 = DataStore.get().getProductStore().getProductById(i.mProductID);
                        if(this_tri_container.getObject1() != null) {
                            // Quantity = estimatedArea / getSquareMetres() x getCoats(), rounded
                            // up: 25 / 12 x 2 = 4.17 becomes 5, and a non-positive result shows 0.
                            // estimatedArea is parsed as a string, and Double.parseDouble throws
                            // NumberFormatException on one that is not numeric.
                            double requiredLtrs = (Double.parseDouble(a.estimatedArea) / this_tri_container.getObject1().getSquareMetres()) * this_tri_container.getObject1().getCoats();
                            this_tri_container.mObj3 = requiredLtrs > 0.0 ? (int) Math.ceil(requiredLtrs) : 0;
                        }
                    }else
                    {
                        this_tri_container.mObj2 = DataStore.get().getProductStore().getProductById(i.mProductID);
                    }
                }
                // Flushes the last pair: both branches add it when it has a first product, so a
                // pair with no product is dropped and the area keeps an empty list.
                if(this_tri_container.getObject1() != null && this_tri_container.getObject2() == null)
                {
                    row_container.getObject2().add(this_tri_container);
                }else if(this_tri_container.getObject1() != null && this_tri_container.getObject2() != null){
                    row_container.getObject2().add(this_tri_container);
                }
                // Every top-level area is added even with no products, so it still gets a chip
                // row.
                prepared_items.add(row_container);
            }
        }

        // row_count is the running row index over all areas and fixes each row's y as
        // start_colours_y + row_count x 174; area_count indexes mAreas to find the name that
        // belongs to each prepared row.
        int row_count = 0;
        int area_count = 0;
        boolean bSheetFull = false;
        for(dual_container<obj_colour, ArrayList<tri_container<obj_product,obj_product, Integer>>> r : prepared_items)
        {
            // Once the sheet is full the remaining rows are skipped rather than drawn into the
            // footer margin.
            if(bSheetFull)
                continue;

            // prepared_items holds only top-level areas in mAreas order, so stepping past child
            // entries here keeps area_count pointing at the area of row r.
            while(obj_project_image.mAreas.get(area_count).parent_id != -1)
                area_count += 1;

            // A '#' is prepended to mSRGB, so it must hold bare hex digits; Color.parseColor
            // throws IllegalArgumentException on a malformed value.
            int this_col = Color.parseColor("#"+r.getObject1().mSRGB);

            // Textured colours are drawn as a 525 x 134 tile of the texture, the same rectangle a
            // plain chip fills at x 50 to 575.
            if(r.getObject1().isTexture())
            {
                result_canvas.drawBitmap(cell_utils.getTiledTexture(r.getObject1().mId,525,134,r.getObject1()),new Rect(0,0,525,134),new Rect(50,start_colours_y + (row_count * colour_chip_seperator),50 + 525,start_colours_y + (row_count * colour_chip_seperator) + 134),p);
            }else {
                p.setColor(this_col);
                result_canvas.drawRect(50, start_colours_y + (row_count * colour_chip_seperator), 575, start_colours_y + (row_count * colour_chip_seperator) + 134, p);
            }
            // The area name sits 9 pixels above its chip, in the 40-pixel gap of the row pitch, or
            // in the gap under the photo for the first row.
            p.setColor(c.getResources().getColor(R.color.charcoal));
            p.setTextSize(30);
            result_canvas.drawText(
                    obj_project_image.mAreas.get(area_count).name,
                    66,start_colours_y-9+ (row_count * colour_chip_seperator),p);



            // The colour filter recolours the following text and roller icon, charcoal on light
            // colours and white on dark ones, so they stay readable on the chip.
            p.setColor(Color.WHITE);
            if(r.getObject1().isLight)
            {
                p.setColorFilter(new PorterDuffColorFilter(c.getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP));
            }else
            {
                p.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
            }

            p.setTypeface(Typeface.DEFAULT);
            p.setTextSize(42);
            // Colour name at size 42 and display code at size 21, 64 and 104 pixels below the
            // chip's top.
            result_canvas.drawText(r.getObject1().mName,66,start_colours_y + 64 + (row_count * colour_chip_seperator),p);
            p.setTextSize(21);
            result_canvas.drawText(r.getObject1().mDisplayCode,66,start_colours_y + 104 + (row_count * colour_chip_seperator),p);
            p.setTypeface(Typeface.DEFAULT);

            // ROLLER ICON
            Bitmap roller_icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.images_new_icon_paint_roller);
            // Roller icon scaled to 94 x 94 at the chip's right end, tinted by the same filter.
            result_canvas.drawBitmap(roller_icon, new Rect(0,0,roller_icon.getWidth(),roller_icon.getHeight()), new Rect( 461, start_colours_y + 20 + (row_count * colour_chip_seperator),555,start_colours_y + 114 + (row_count * colour_chip_seperator)),p);

            // Filter cleared so the product cards keep their own colours.
            p.setColorFilter(null);

            BitmapFactory.Options product_img_options = new BitmapFactory.Options();
            // Sample size 1 decodes product pictures at full resolution.
            product_img_options.inSampleSize = 1;
            if(r.getObject2() != null)
            {
                // An area with no product pairs still moves down one row so the next chip does not
                // overlap it.
                if(r.getObject2().isEmpty())
                    row_count++;
                for(tri_container<obj_product,obj_product, Integer> tri : r.getObject2())
                {
                    // prod_index 0 is the left card at x 600 and 1 the right card at x 884; it
                    // advances even when the second product is missing so card positions stay
                    // fixed.
                    int prod_index = 0;
                    ArrayList<obj_product> objProducts = new ArrayList<>();
                    objProducts.add(tri.getObject1());
                    objProducts.add(tri.getObject2());
                    for(obj_product prod : objProducts)
                    {
                        if(prod != null)
                        {
                            // Draw shadow
                            p.setColor(shadow_colour);
                            // Card is 264 x 134 at the same y as its row's chip, with its shadow 5
                            // pixels off.
                            result_canvas.drawRect(600 + (prod_index * 284) + 5,start_colours_y + (row_count * colour_chip_seperator) + 5, 600 + 264 + (prod_index * 284) + 5,start_colours_y + (row_count * colour_chip_seperator) + 139, p);

                            p.setColor(prod_colour);
                            result_canvas.drawRect(600 + (prod_index * 284),start_colours_y + (row_count * colour_chip_seperator), 600 + 264 + (prod_index * 284),start_colours_y + (row_count * colour_chip_seperator) + 134, p);

                            p.setColor(Color.BLACK);
                            p.setTypeface(Typeface.DEFAULT_BOLD);
                            p.setTextSize(20);
                            // Titles longer than 14 characters are cut to 14 plus "...".
                            result_canvas.drawText((prod.getTitle().length() > 14) ? prod.getTitle().substring(0,14) + "...": prod.getTitle()
                                    ,608 + (prod_index * 284),start_colours_y + 27 + (row_count * colour_chip_seperator),p);

                            p.setTypeface(Typeface.DEFAULT);
                            p.setTextSize(15);

                            // Three selling points, each with a bullet prefix and cut to 19
                            // characters including bullet and space; getSellPoints() must return
                            // at least three entries or the array access throws.
                            result_canvas.drawText((("▪ " + prod.getSellPoints()[0]).length() > 19) ?(("▪ " + prod.getSellPoints()[0]).substring(0,19) + "...") : "▪ " + prod.getSellPoints()[0]
                                    ,616 + (prod_index * 284),start_colours_y + 54 + (row_count * colour_chip_seperator),p);

                            result_canvas.drawText((("▪ " + prod.getSellPoints()[1]).length() > 19) ?(("▪ " + prod.getSellPoints()[1]).substring(0,19) + "...") : "▪ " + prod.getSellPoints()[1]
                                    ,616 + (prod_index * 284),start_colours_y + 81 + (row_count * colour_chip_seperator),p);

                            result_canvas.drawText((("▪ " + prod.getSellPoints()[2]).length() > 19) ?(("▪ " + prod.getSellPoints()[2]).substring(0,19) + "...") : "▪ " + prod.getSellPoints()[2]
                                    ,616 + (prod_index * 284),start_colours_y + 108+ (row_count * colour_chip_seperator),p);

                            // Reads the cached product_<id>.jpg; BitmapFactory.decodeFile returns
                            // null when that file is missing or cannot be decoded.
                            Bitmap prod_img = BitmapFactory.decodeFile(DataStore.get().getCacheManager().imageCachePath + "product_" + prod.getId() +".jpg", product_img_options);
                            Bitmap scaled_prod_map;
                            int targ_prod_width;
                            int targ_prod_height;
                            // Fits the picture to 90 pixels on its longer side: 200 x 100 becomes
                            // 90 x 45, 100 x 200 becomes 45 x 90.
                            if(bitmap_utils.widthLarger(prod_img))
                            {
                                targ_prod_width = 90;
                                float ratioWidth = (float) prod_img.getWidth() / (float) prod_img.getHeight();
                                targ_prod_height = (int)((float) targ_prod_width / ratioWidth);
                                scaled_prod_map = Bitmap.createScaledBitmap(prod_img,targ_prod_width,targ_prod_height,false);
                            }else
                            {
                                targ_prod_height = 90;
                                float ratioHeight = (float) prod_img.getWidth() / (float) prod_img.getHeight();
                                targ_prod_width = (int)(targ_prod_height * ratioHeight);
                                scaled_prod_map = Bitmap.createScaledBitmap(prod_img,targ_prod_width,targ_prod_height,false);
                            }

                            // Source rectangle centred on the scaled bitmap and clamped to its
                            // bounds; since the targets equal the scaled size, it normally covers
                            // the whole bitmap.
                            int x1 = (scaled_prod_map.getWidth()/2) - (targ_prod_width/2);
                            if(x1 < 0)
                                x1 = 0;
                            int y1 = (scaled_prod_map.getHeight()/2) - (targ_prod_height/2);
                            if(y1 < 0)
                                y1 = 0;

                            int x2 = (scaled_prod_map.getWidth()/2) + (targ_prod_width/2);
                            if(x2 > scaled_prod_map.getWidth())
                                x2 = scaled_prod_map.getWidth();
                            int y2 = (scaled_prod_map.getHeight()/2) + (targ_prod_height/2);
                            if(y2 > scaled_prod_map.getHeight())
                                y2 = scaled_prod_map.getHeight();

                            // Right-aligned to the card's right edge at 864 + prod_index x 284;
                            // the top is 8 pixels below the row but the bottom is at
                            // targ_prod_height, so a 90-high picture is drawn 82 pixels tall.
                            result_canvas.drawBitmap(scaled_prod_map,new Rect(x1,y1,x2,y2),new Rect(600 + (prod_index * 284) + 264 - targ_prod_width,start_colours_y + (row_count * colour_chip_seperator) + 8, 600 + 264 + (prod_index * 284),start_colours_y + (row_count * colour_chip_seperator) + targ_prod_height),p);

                            p.setColor(Color.BLACK);
                            p.setStyle(Paint.Style.STROKE);
                            // Outlined box at the card's lower right, 88 x 30, holding the
                            // quantity text.
                            result_canvas.drawRoundRect(new RectF(600 + 176 + (prod_index * 284),start_colours_y + 99 + (row_count * colour_chip_seperator), 600 + 264 + (prod_index * 284),start_colours_y + (row_count * colour_chip_seperator) + 129), 8, 8, p);

                            p.setTextSize(18);
                            p.setStyle(Paint.Style.FILL);
                            // Both cards of a pair show tri.getObject3(), the quantity computed
                            // for the pair's first product.
                            result_canvas.drawText(
                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_num_ltrs,"" + tri.getObject3())
                                    ,600 + 176 + (prod_index * 284) + 6,start_colours_y + (row_count * colour_chip_seperator) + 123, p);
                        }
                        prod_index += 1;
                    }
                    // Each pair takes one row.
                    row_count++;
                }
            }else{
                row_count++;
            }
            // After each area, stops when the next chip's bottom would pass 100 pixels above the
            // sheet's bottom: on a 1683 sheet, once the next row would start beyond 1449.
            int mBottomBarStart = start_colours_y + ((row_count * colour_chip_seperator));
            if(mBottomBarStart + 134 > sheet_height - 100)
            {
                bSheetFull = true;
            }
            area_count += 1;
        }

        // File name from the current time in milliseconds, written under the external cache
        // directory.
        String out_file_name = "temp_" + System.currentTimeMillis() +".jpg";

        // JPEG at quality 100; any exception while writing is caught and ignored.
        try {
            result.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    new FileOutputStream(c.getExternalCacheDir() + "/"+out_file_name));

        }
        catch(Exception e)
        {

        }

        // Called on the same thread that drew the sheet, once compress has returned or thrown.
        callback.shared(c.getExternalCacheDir() + "/"+out_file_name);
    }

    /**
     * Draws the whole project as a compact list: per image a title row, then per top-level area a
     * 113-pixel row with a narrow colour chip and up to two wide product cards. Product pictures
     * and textures are not drawn here; their rectangles and the canvas go to group_product_fetch
     * and the file is written from its callback.
     */
    public static void generate_shopping_list_share(final Context c, final obj_project obj_project, final share_callback callback)
    {
        Paint p = new Paint();
        // Per top-level area: (colour, area, image) plus product pairs carrying separate
        // quantities for the first and second product.
        ArrayList<dual_container<tri_container<obj_colour,obj_project.obj_project_img_area,obj_project.obj_project_img>,ArrayList<quad_tuple<obj_product,obj_product,Integer,Integer>>>> prepared_items = new ArrayList<>();
        // Filled during the layout loop and handed, with the canvas, to group_product_fetch.
        final ArrayList<dual_container<obj_product,Rect>> product_rects = new ArrayList<>();
        final ArrayList<dual_container<obj_colour,Rect>> texture_rects = new ArrayList<>();

        // Rows counted as in generate_image_share, plus 2 per image, all at a 113-pixel pitch;
        // e.g. an image with areas of 3 and 0 items counts 2 + 1 + 2 = 5 rows, 565 pixels.
        Integer total_rows = 0;
        for(obj_project.obj_project_img obj : obj_project.mImages)
        {
            for(obj_project.obj_project_img_area a : obj.mAreas)
            {
                ArrayList<data_shopping_list_store.obj_shopping_list_item> filtered_items = DataStore.get().getShoppingListStore().get_items_by_area_id(obj_project.mProjectId,obj.mId, a.a_id);
                Collections.sort(filtered_items, data_shopping_list_store.obj_shopping_list_item.getPrimarySort());

                if(filtered_items.size() > 0)
                {
                    total_rows += filtered_items.size() / 2;
                    if(filtered_items.size() % 2 == 1)
                        total_rows += 1;
                }else{
                    total_rows += 1;
                }
            }
            total_rows += 2;
        }

        int bottom_colour_bar_height = total_rows * 113;
        // Rows start at 306, below the project name drawn at baseline 255.
        int start_colours_y = 150 + 156;

        // E.g. 10 rows add 1130 to 306 for 1436, under 1603, so the sheet stays 1683; 14 rows
        // reach 1888 and give a 1968-pixel sheet.
        int sheet_height = sheet_height_min;
        if(start_colours_y + bottom_colour_bar_height > sheet_height_min - 80)
        {
            sheet_height = (start_colours_y + bottom_colour_bar_height) + 80;
            if(sheet_height > sheet_height_max)
            {
                sheet_height = sheet_height_max;
            }
        }
        // Declared final so the fetch callback can compress this same bitmap after the fetch has
        // drawn onto its canvas.
        final Bitmap result = generate_blank_sheet(c,sheet_height);
        Canvas result_canvas = new Canvas(result);
        p.setStyle(Paint.Style.FILL);

        p.setColor(Color.BLACK);
        p.setTextSize(64);
        result_canvas.drawText(obj_project.mProjectName,75,255,p);
        p.setTextAlign(Paint.Align.LEFT);

        // Same pairing as generate_image_share but across every image, with each product getting
        // its own quantity (third for the first, fourth for the second) and each row keeping its
        // area and image for the name and title.
        for(obj_project.obj_project_img i : obj_project.mImages) {
            for (obj_project.obj_project_img_area a : i.mAreas) {
                if (a.parent_id == -1) {
                    ArrayList<data_shopping_list_store.obj_shopping_list_item> filtered_items = DataStore.get().getShoppingListStore().get_items_by_area_id(obj_project.mProjectId,i.mId, a.a_id);
                    Collections.sort(filtered_items, data_shopping_list_store.obj_shopping_list_item.getPrimarySort());
                    dual_container<tri_container<obj_colour, obj_project.obj_project_img_area, obj_project.obj_project_img>, ArrayList<quad_tuple<obj_product, obj_product, Integer,Integer>>> row_container = new dual_container<>();

                    row_container.mObj2 = new ArrayList<quad_tuple<obj_product, obj_product, Integer,Integer>>();
                    row_container.mObj1 = new tri_container(DataStore.get().getColourStore().getColourById(a.colourid),a,i);
                    quad_tuple<obj_product, obj_product,Integer, Integer> this_tri_container = new quad_tuple<>();
                    for (data_shopping_list_store.obj_shopping_list_item li : filtered_items) {
                        if (this_tri_container.second != null) {
                            row_container.getObject2().add(this_tri_container);
                            this_tri_container = new quad_tuple<>();
                        }
                        if(this_tri_container.first == null)
                        {
                            this_tri_container.first = DataStore.get().getProductStore().getProductById(li.mProductID);
                            if (this_tri_container.first != null) {
                                // Floor, then add one if a fraction remains, which rounds positive
                                // values up: 4.17 becomes 5 and 5.0 stays 5; zero or negative
                                // gives 0.
                                double requDouble = (Double.parseDouble(a.estimatedArea) / this_tri_container.first.getSquareMetres());
                                double requiredLtrs = requDouble * this_tri_container.first.getCoats();
                                int result_req = 0;
                                if (requiredLtrs > 0.0) {
                                    double whole_num = Math.floor(requiredLtrs);
                                    if (requiredLtrs > whole_num)
                                        whole_num += 1;
                                    result_req = (int) whole_num;
                                }
                                this_tri_container.third = result_req;
                            }
                        }else
                        {
                            this_tri_container.second = DataStore.get().getProductStore().getProductById(li.mProductID);
                            if (this_tri_container.second != null) {
                                double requDouble = (Double.parseDouble(a.estimatedArea) / this_tri_container.second.getSquareMetres());
                                double requiredLtrs = requDouble * this_tri_container.second.getCoats();
                                int result_req = 0;
                                if (requiredLtrs > 0.0) {
                                    double whole_num = Math.floor(requiredLtrs);
                                    if (requiredLtrs > whole_num)
                                        whole_num += 1;
                                    result_req = (int) whole_num;
                                }
                                this_tri_container.fourth = result_req;
                            }
                        }
                    }
                    if(this_tri_container.first != null && this_tri_container.second == null)
                    {
                        row_container.getObject2().add(this_tri_container);
                    }else if(this_tri_container.first != null && this_tri_container.second != null){
                        row_container.getObject2().add(this_tri_container);
                    }

                    prepared_items.add(row_container);
                }
            }
        }

        boolean bSheetFull = false;
        // curr_row is the absolute y of the next row, advanced 113 for each image title, each pair
        // and each empty area.
        int curr_row = 150 + 156;
        obj_project.obj_project_img curr_img_row_for_title = null;
        for(dual_container<tri_container<obj_colour,obj_project.obj_project_img_area,obj_project.obj_project_img>,ArrayList<quad_tuple<obj_product,obj_product,Integer,Integer>>> r : prepared_items)
        {
            if(bSheetFull)
                continue;

            // A title is written whenever a row belongs to a different image object than the
            // previous row; rows are built grouped by image, so each image gets one title.
            if(curr_img_row_for_title == null || curr_img_row_for_title != r.getObject1().getObject3())
            {
                curr_img_row_for_title = r.getObject1().getObject3();
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.BLACK);
                p.setTextSize(48);
                result_canvas.drawText(
                        curr_img_row_for_title.mTitle,
                        50, curr_row + 56,p);
                curr_row += 113;
            }

            int this_col = Color.parseColor("#"+r.getObject1().getObject1().mSRGB);

            // Textured colours record their 315 x 73 chip rectangle for group_product_fetch to
            // paint; the plain fill below is drawn in either case.
            if(r.getObject1().getObject1().isTexture())
            {
                texture_rects.add(new dual_container<>(r.getObject1().getObject1(),new Rect(50,  curr_row, 50 + 315,  curr_row + 73)));
            }
            p.setColor(this_col);
            // Chip spans x 50 to 370 and 78 pixels down, with the roller icon at its right end.
            result_canvas.drawRect(50, curr_row, 575 - 205, curr_row + 73 + 5, p);

            // Area name 6 pixels above the chip, indented to x 76.
            p.setColor(c.getResources().getColor(R.color.charcoal));
            p.setTextSize(18);
            result_canvas.drawText(
                    r.getObject1().getObject2().name,
                    66 + 10,curr_row - 6,p);

            // Same filter rule as the image sheet: charcoal text and icon on light colours, white
            // on dark.
            p.setColor(Color.WHITE);
            if(r.getObject1().getObject1().isLight)
            {
                p.setColorFilter(new PorterDuffColorFilter(c.getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP));
            }else
            {
                p.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
            }

            p.setTypeface(Typeface.DEFAULT);
            p.setTextSize(18);
            // Name and code at sizes 18 and 17 so both fit the 78-pixel chip.
            result_canvas.drawText(r.getObject1().getObject1().mName,66,curr_row + 30,p);
            p.setTextSize(17);
            result_canvas.drawText(r.getObject1().getObject1().mDisplayCode,66,curr_row + 56,p);
            p.setTypeface(Typeface.DEFAULT);

            // ROLLER ICON
            Bitmap roller_icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.images_new_icon_paint_roller);
            // Roller icon 49 x 49 at x 300 to 349 inside the narrow chip.
            result_canvas.drawBitmap(roller_icon, new Rect(0,0,roller_icon.getWidth(),roller_icon.getHeight()), new Rect( 510 - 210, curr_row + 12, 559 - 210, curr_row + 12 + 49),p);

            p.setColorFilter(null);

            BitmapFactory.Options product_img_options = new BitmapFactory.Options();
            product_img_options.inSampleSize = 1;
            if(r.getObject2() != null)
            {
                // An area without product pairs still advances one row.
                if(r.getObject2().isEmpty())
                    curr_row += 113;
                for(quad_tuple<obj_product,obj_product,Integer,Integer> tri : r.getObject2())
                {
                    ArrayList<obj_product> objProducts = new ArrayList<>();
                    objProducts.add(tri.first);
                    objProducts.add(tri.second);

                    // Cards are 362 wide at x 395 and 782, 387 apart, each with a 5-pixel shadow.
                    int prod_index = 0;
                    for(obj_product prod : objProducts)
                    {
                        if(prod != null)
                        {
                            p.setColor(shadow_colour);
                            result_canvas.drawRect(395 + (prod_index * 387) + 5,curr_row + 5, 395 + 362 + (prod_index * 387) + 5,curr_row + 5 + 73, p);

                            p.setColor(prod_colour);
                            result_canvas.drawRect(395 + (prod_index * 387),curr_row, 395 + 362 + (prod_index * 387),curr_row + 73, p);

                            p.setColor(Color.BLACK);
                            p.setTypeface(Typeface.DEFAULT);
                            p.setTextSize(12);
                            // Titles longer than 43 characters are cut to 43 plus "...".
                            result_canvas.drawText(
                                    (prod.getTitle().length() > 43) ? prod.getTitle().substring(0,43) + "..." : prod.getTitle(),
                                    403 + (prod_index * 387),curr_row + 22,p);

                            p.setTypeface(Typeface.DEFAULT);
                            p.setTextSize(15);

                            // Where the product image is drawn once it has been fetched
                            product_rects.add(new dual_container<>(prod, new Rect(395 + (prod_index * 387) + 362 - 65,  curr_row + 4, 395 + (prod_index * 387) + 362,  curr_row + 65)));

                            p.setColor(Color.BLACK);
                            p.setStyle(Paint.Style.STROKE);
                            p.setStrokeWidth(1);

                            // Quantity pill 102 x 30 at the card's lower left; the text is centred
                            // in it at left_curve + 51.
                            int left_curve = 403 + (prod_index * 387);

                            rect_utils.drawRoundedRectangle(result_canvas,left_curve,curr_row + 36, left_curve+102, curr_row + 36+30,p);

                            p.setTextSize(16);
                            p.setTextAlign(Paint.Align.CENTER);
                            p.setStyle(Paint.Style.FILL);
                            int left_text = 403 + (prod_index * 387) +  ((left_curve+102)-left_curve )/2;
                            // Left card shows third and right card fourth, each the quantity of
                            // its own product.
                            result_canvas.drawText(
                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_num_ltrs,""+ (prod_index == 0 ? tri.third : tri.fourth))
                                    ,left_text,curr_row+58, p);
                            p.setTextAlign(Paint.Align.LEFT);
                        }
                        prod_index += 1;
                    }
                    curr_row += 113;
                }
            }else{
                curr_row += 113;
            }
            // Stops when another 113-pixel row would pass 100 pixels above the bottom: on a 1683
            // sheet, once curr_row exceeds 1470.
            int mBottomBarStart = curr_row;
            if(mBottomBarStart + 113 > sheet_height - 100)
            {
                bSheetFull = true;
            }
        }

        // Nothing for group_product_fetch to paint: the sheet is saved and the callback called
        // right away.
        if(product_rects.isEmpty() && texture_rects.isEmpty())
        {
            String out_file_name = "temp_" + System.currentTimeMillis() +".jpg";

            try {
                result.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        new FileOutputStream(c.getExternalCacheDir() + "/"+out_file_name));

            }
            catch(Exception e)
            {

            }

            callback.shared(c.getExternalCacheDir() + "/"+out_file_name);
        }else
        {
            // group_product_fetch gets the canvas of result itself, so whatever it draws is in the
            // bitmap when the callback compresses it.
            new group_product_fetch(c, product_rects, texture_rects, result_canvas, new group_product_fetch.group_product_callback() {
                @Override
                public void productsFetched(final Context fetch_context, final obj_project project, final obj_project.obj_project_img image) {
                    String out_file_name = "temp_" + System.currentTimeMillis() +".jpg";

                    try {
                        result.compress(
                                Bitmap.CompressFormat.JPEG,
                                100,
                                new FileOutputStream(c.getExternalCacheDir() + "/"+out_file_name));

                    }
                    catch(Exception e)
                    {

                    }

                    callback.shared(c.getExternalCacheDir() + "/"+out_file_name);
                }
            });
        }
    }

    /**
     * Places an already rendered bitmap, centred with a shadow, on a default 1683-pixel sheet and
     * saves it; no rows or products are involved.
     */
    public static void generate_plugin_share(Context c, Bitmap img, share_callback callback)
    {
        int imagePadding = 50;
        int imageHeight;
        // Wider images take width 1090 and height from the ratio, e.g. 2000 x 1000 gives 545.
        int imageWidth1 = sheet_width - (imagePadding * 2);
        boolean isLandscape = bitmap_utils.widthLarger(img);

        if ( isLandscape ) {
            double ratio = (double)img.getWidth()/(double)img.getHeight();
            double h  = (double) imageWidth1;
            imageHeight  = (int)(h / ratio);
        }
        else {
            // Otherwise height 1363 (1683 - 320) and width from the ratio; if that exceeds 1090
            // the width is capped and the height recomputed, e.g. 1000 x 1200 gives 1135, then
            // 1090 x 1308.
            imageHeight = sheet_height_min - 320;
            double ratio1 = (double)img.getHeight()/(double)img.getWidth();
            double w  = (double) imageHeight;
            imageWidth1 = (int)(w / ratio1);
            if(imageWidth1 > sheet_width - (imagePadding*2))
            {
                imageWidth1 = sheet_width - (imagePadding * 2);
                double ratio = (double) img.getWidth() / (double) img.getHeight();
                double h = (double) imageWidth1;
                imageHeight = (int) (h / ratio);
            }
        }

        // With the default height the image bottom is at most 200 + 1363 = 1563, above the
        // disclaimer title at 1621.
        Bitmap result = generate_blank_sheet(c, null);
        Canvas result_canvas = new Canvas(result);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);


        int start_x = (sheet_width / 2) - (imageWidth1 / 2);
        int end_x = (sheet_width / 2) + (imageWidth1 / 2);
        int start_image_y = 200;
        int wl_offset = 5;

        p.setColor(shadow_colour);
        result_canvas.drawRect(start_x+wl_offset,start_image_y+wl_offset,end_x + wl_offset,start_image_y+imageHeight + wl_offset,p);

        result_canvas.drawBitmap(img,new Rect(0,0,img.getWidth(),img.getHeight()),new Rect(start_x,start_image_y,end_x,start_image_y+imageHeight),p);

        String out_file_name = "temp_" + System.currentTimeMillis() +".jpg";

        try {
            result.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    new FileOutputStream(c.getExternalCacheDir() + "/"+out_file_name));

        }
        catch(Exception e)
        {

        }

        callback.shared(c.getExternalCacheDir() + "/"+out_file_name);
    }

    /**
     * Single-image form of the shopping-list sheet: same pairing and deferred save as
     * generate_shopping_list_share, but with the wide chips and 264-pixel cards of
     * generate_image_share at a 113-pixel row pitch and one quantity per pair.
     */
    @Deprecated
    public static void generate_shopping_list_image_share(final Context c, final obj_project proj, final obj_project.obj_project_img obj_project_image, final share_callback callback)
    {
        Paint p = new Paint();
        ArrayList<dual_container<tri_container<obj_colour,obj_project.obj_project_img_area,obj_project.obj_project_img>,ArrayList<tri_container<obj_product,obj_product,Integer>>>> prepared_items = new ArrayList<>();
        final ArrayList<dual_container<obj_product,Rect>> product_rects = new ArrayList<>();
        final ArrayList<dual_container<obj_colour,Rect>> texture_rects = new ArrayList<>();

        // Sizes at 174 pixels per row, counting one row per area plus one per pair of items, while
        // the drawing loop advances 113 per row.
        Integer total_rows = 0;
        for(obj_project.obj_project_img_area a : obj_project_image.mAreas)
        {
            ArrayList<data_shopping_list_store.obj_shopping_list_item> filtered_items = DataStore.get().getShoppingListStore().get_items_by_area_id(proj.mProjectId, obj_project_image.mId, a.a_id);
            Collections.sort(filtered_items, data_shopping_list_store.obj_shopping_list_item.getPrimarySort());

            if(filtered_items.size() > 0)
            {
                total_rows += filtered_items.size() / 2;
                if(filtered_items.size() % 2 == 1)
                    total_rows += 1;
            }
            total_rows += 1;
        }

        int bottom_colour_bar_height = total_rows * 174;
        int start_colours_y = 150 + 156;

        int sheet_height = sheet_height_min;
        if(start_colours_y + bottom_colour_bar_height > sheet_height_min - 80)
        {
            sheet_height = (start_colours_y + bottom_colour_bar_height) + 80;
            if(sheet_height > sheet_height_max)
            {
                sheet_height = sheet_height_max;
            }
        }
        final Bitmap result = generate_blank_sheet(c,sheet_height);
        Canvas result_canvas = new Canvas(result);
        p.setStyle(Paint.Style.FILL);

        p.setColor(Color.BLACK);
        p.setTextSize(64);
        result_canvas.drawText(proj.mProjectName,75,255,p);
        p.setTextAlign(Paint.Align.LEFT);

        for(obj_project.obj_project_img_area a : obj_project_image.mAreas)
        {
            if(a.parent_id == -1) {
                ArrayList<data_shopping_list_store.obj_shopping_list_item> filtered_items = DataStore.get().getShoppingListStore().get_items_by_area_id(proj.mProjectId,obj_project_image.mId, a.a_id);
                Collections.sort(filtered_items, data_shopping_list_store.obj_shopping_list_item.getPrimarySort());
                dual_container<tri_container<obj_colour, obj_project.obj_project_img_area, obj_project.obj_project_img>, ArrayList<tri_container<obj_product, obj_product, Integer>>> row_container = new dual_container<>();

                row_container.mObj2 = new ArrayList<tri_container<obj_product, obj_product, Integer>>();
                // Stores this image with each row so the title logic below prints its title once,
                // above the first row.
                row_container.mObj1 = new tri_container(DataStore.get().getColourStore().getColourById(a.colourid),a,obj_project_image);
                tri_container<obj_product,obj_product, Integer> this_tri_container = new tri_container<>();
                for (data_shopping_list_store.obj_shopping_list_item i : filtered_items) {
                    if (this_tri_container.getObject2() != null) {
                        row_container.getObject2().add(this_tri_container);
                        this_tri_container = new tri_container<>();
                    }
                    if(this_tri_container.getObject1() == null)
                    {
                        this_tri_container.mObj1 = DataStore.get().getProductStore().getProductById(i.mProductID);
                        if(this_tri_container.getObject1() != null) {
                            double requiredLtrs = (Double.parseDouble(a.estimatedArea) / this_tri_container.getObject1().getSquareMetres()) * this_tri_container.getObject1().getCoats();
                            this_tri_container.mObj3 = requiredLtrs > 0.0 ? (int) Math.ceil(requiredLtrs) : 0;
                        }
                    }else
                    {
                        this_tri_container.mObj2 = DataStore.get().getProductStore().getProductById(i.mProductID);
                    }
                }
                if(this_tri_container.getObject1() != null && this_tri_container.getObject2() == null)
                {
                    row_container.getObject2().add(this_tri_container);
                }else if(this_tri_container.getObject1() != null && this_tri_container.getObject2() != null){
                    row_container.getObject2().add(this_tri_container);
                }
                prepared_items.add(row_container);
            }
        }

        boolean bSheetFull = false;
        int curr_row = 150 + 156;
        obj_project.obj_project_img curr_img_row_for_title = null;
        for(dual_container<tri_container<obj_colour,obj_project.obj_project_img_area,obj_project.obj_project_img>,ArrayList<tri_container<obj_product,obj_product,Integer>>> r : prepared_items)
        {
            if(bSheetFull)
                continue;

            if(curr_img_row_for_title == null || curr_img_row_for_title != r.getObject1().getObject3())
            {
                curr_img_row_for_title = r.getObject1().getObject3();
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.BLACK);
                p.setTextSize(48);
                result_canvas.drawText(
                        curr_img_row_for_title.mTitle,
                        50, curr_row + 56,p);
                curr_row += 113;
            }

            int this_col = Color.parseColor("#"+r.getObject1().getObject1().mSRGB);

            if(r.getObject1().getObject1().isTexture())
            {
                // Texture rectangle 525 x 73, matching the chip drawn just below.
                texture_rects.add(new dual_container<>(r.getObject1().getObject1(),new Rect(50,  curr_row, 50 + 525,  curr_row + 73)));
            }
            p.setColor(this_col);
            result_canvas.drawRect(50, curr_row, 575, curr_row + 73, p);

            p.setColor(c.getResources().getColor(R.color.charcoal));
            p.setTextSize(18);
            result_canvas.drawText(
                    r.getObject1().getObject2().name,
                    66,curr_row - 9,p);

            p.setColor(Color.WHITE);
            if(r.getObject1().getObject1().isLight)
            {
                p.setColorFilter(new PorterDuffColorFilter(c.getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP));
            }else
            {
                p.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
            }

            p.setTypeface(Typeface.DEFAULT);
            p.setTextSize(22);
            result_canvas.drawText(r.getObject1().getObject1().mName,66,curr_row + 37,p);
            p.setTextSize(17);
            result_canvas.drawText(r.getObject1().getObject1().mDisplayCode,66,curr_row + 64,p);
            p.setTypeface(Typeface.DEFAULT);

            // ROLLER ICON
            Bitmap roller_icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.images_new_icon_paint_roller);
            // Roller icon 49 x 49 at x 510, near the chip's right end.
            result_canvas.drawBitmap(roller_icon, new Rect(0,0,roller_icon.getWidth(),roller_icon.getHeight()), new Rect( 510, curr_row + 12, 559, curr_row + 12 + 49),p);

            p.setColorFilter(null);

            BitmapFactory.Options product_img_options = new BitmapFactory.Options();
            product_img_options.inSampleSize = 1;
            if(r.getObject2() != null)
            {
                if(r.getObject2().isEmpty())
                    curr_row += 113;
                for(tri_container<obj_product,obj_product,Integer> tri : r.getObject2())
                {
                    ArrayList<obj_product> objProducts = new ArrayList<>();
                    objProducts.add(tri.getObject1());
                    objProducts.add(tri.getObject2());

                    int prod_index = 0;
                    for(obj_product prod : objProducts)
                    {
                        if(prod != null)
                        {
                            p.setColor(shadow_colour);
                            result_canvas.drawRect(600 + (prod_index * 284) + 5,curr_row + 5, 600 + 264 + (prod_index * 284) + 5,curr_row + 5 + 73, p);

                            p.setColor(prod_colour);
                            result_canvas.drawRect(600 + (prod_index * 284),curr_row, 600 + 264 + (prod_index * 284),curr_row + 73, p);

                            p.setColor(Color.BLACK);
                            p.setTypeface(Typeface.DEFAULT_BOLD);
                            p.setTextSize(20);
                            result_canvas.drawText(
                                    (prod.getTitle().length() > 14) ? prod.getTitle().substring(0,14) + "...": prod.getTitle()
                                    ,608 + (prod_index * 284),curr_row + 27,p);

                            p.setTypeface(Typeface.DEFAULT);
                            p.setTextSize(15);

                            // Picture slot 65 x 61 at the card's top right, filled by
                            // group_product_fetch.
                            product_rects.add(new dual_container<>(prod, new Rect(600 + (prod_index * 284) + 264 - 65,  curr_row + 4, 600 + (prod_index * 284) + 264,  curr_row + 65)));

                            p.setColor(Color.BLACK);
                            p.setStyle(Paint.Style.STROKE);
                            result_canvas.drawRoundRect(new RectF(600 + (prod_index * 284) + 4,curr_row + 36, 600 + (prod_index * 284) + 102,curr_row + 66), 8, 8, p);

                            p.setTextSize(18);
                            p.setStyle(Paint.Style.FILL);
                            // Both cards show the pair's single quantity from getObject3().
                            result_canvas.drawText(
                                DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_num_ltrs,""+ tri.getObject3())
                            ,600 + (prod_index * 284) + 25,curr_row + 58, p);
                        }
                        prod_index += 1;
                    }
                    curr_row += 113;
                }
            }else{
                curr_row += 113;
            }
            int mBottomBarStart = curr_row;
            if(mBottomBarStart + 113 > sheet_height - 100)
            {
                bSheetFull = true;
            }
        }

        // Same deferred save as generate_shopping_list_share: immediate when nothing needs
        // painting, otherwise from the fetch callback.
        if(product_rects.isEmpty() && texture_rects.isEmpty())
        {
            String out_file_name = "temp_" + System.currentTimeMillis() +".jpg";

            try {
                result.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        new FileOutputStream(c.getExternalCacheDir() + "/"+out_file_name));

            }
            catch(Exception e)
            {

            }

            callback.shared(c.getExternalCacheDir() + "/"+out_file_name);
        }else
        {
            new group_product_fetch(c, product_rects, texture_rects, result_canvas, new group_product_fetch.group_product_callback() {
                @Override
                public void productsFetched(final Context fetch_context, final obj_project project, final obj_project.obj_project_img image) {
                    String out_file_name = "temp_" + System.currentTimeMillis() +".jpg";

                    try {
                        result.compress(
                                Bitmap.CompressFormat.JPEG,
                                100,
                                new FileOutputStream(c.getExternalCacheDir() + "/"+out_file_name));

                    }
                    catch(Exception e)
                    {

                    }

                    callback.shared(c.getExternalCacheDir() + "/"+out_file_name);
                }
            });
        }
    }
}
