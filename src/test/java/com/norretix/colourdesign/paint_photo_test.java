/*
 * Drives painting a photo taken from the gallery. An 800x600 image with a light upper area and a
 * dark band at the bottom is handed over as the picked photo. One colour is applied with the magic
 * tool, and the tests then check the model's single paint layer and pixels sampled from the drawn
 * view. A second test checks that a renamed area is kept when the picture is saved as a new
 * project. The two static helpers are also called from shopping_list_test, so their screen steps
 * are a shared path.
 */
package com.norretix.colourdesign;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import start.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class paint_photo_test extends running_app
{
    // Home -> use own picture -> gallery, with a photo of a light wall over a dark floor; then the wall painted
    // Harbour Blue with the magic tool
    static void paint_wall_of_gallery_photo(phone p) throws Exception
    {
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(230, 225, 210));
        Paint floor = new Paint();
        floor.setColor(Color.rgb(60, 40, 30));
        // The dark band covers y 450 to 600, the bottom quarter of the image; everything above it
        // keeps the light colour, so the top of the picture is wall and the bottom is floor.
        c.drawRect(0, 450, 800, 600, floor);
        File photo = File.createTempFile("wall", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            // JPEG at quality 95 is lossy, so pixel values come back slightly shifted; this is one
            // reason the pixel checks below use a tolerance rather than exact equality.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        p.photo(photo);

        p.tap("home_button_picture");
        p.tap("existing_button");
        assertTrue(p.top() instanceof PaintActivity);
        p.tap("dismiss_layer");
        p.drag("horizontal_listview_headers", 300, 20, 100, 20);   // the palettes' headers, to the second
        p.tap("Calm Blues");
        p.tap("CD-106");
        // With the magic tool and CD-106 selected, this tap is what the first test expects to
        // produce exactly one paint layer carrying that code.
        p.tap("paint_view");
    }

    // The painted photo saved as the new project "Lounge", image "Back wall", which then opens
    static void save_as_new_project(phone p) throws Exception
    {
        p.tap("button_save");
        p.tap("new_button");
        p.type("project_name_input", "Lounge");
        p.type("image_name_input", "Back wall");
        p.tap("save_confirm_button");
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8 and 16) one at a time and fails if any
     * pair differs by 24 or more. Alpha is never compared, so the expected value can be a plain
     * 0xRRGGBB. Example: 0x4F7A9E against 0x507C90 differs by 1, 2 and 14, so it passes.
     */
    private static void assert_near(int expected, int actual)
    {
        for (int shift = 0; shift <= 16; shift += 8)
            assertTrue(Integer.toHexString(actual) + " near " + Integer.toHexString(expected),
                    Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) < 24);
    }

    @Test
    public void magic_tool_paints_the_tapped_wall_of_a_gallery_photo() throws Exception
    {
        start_in_uk();
        paint_wall_of_gallery_photo(p);

        // The layers are read straight from the shared model, so a size of one means the single
        // tap made a single layer.
        List<PaintLayer> layers = SingletonModel.getCurrentCanvas().paintLayerChain;
        assertEquals(1, layers.size());
        assertEquals("CD-106", layers.get(0).getColor().getCode());
        View view = p.find("paint_view");
        // The view is rendered into an offscreen bitmap of its own size so that pixels can be
        // read. This needs real drawing, which the NATIVE graphics mode on running_app provides.
        Bitmap seen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(seen));
        // Point (20, a quarter of the height) lies in the upper wall area and must now be near the
        // painted blue. The point 20 pixels above the bottom lies in the floor band and must still
        // be near the unpainted floor colour.
        assert_near(0x4F7A9E, seen.getPixel(20, view.getHeight() / 4));
        assert_near(Color.rgb(60, 40, 30), seen.getPixel(20, view.getHeight() - 20));
    }

    @Test
    public void area_names_lists_the_painted_areas_and_a_renamed_area_is_saved_with_the_project() throws Exception
    {
        start_in_uk();
        paint_wall_of_gallery_photo(p);
        // A second colour is picked and touched at (160, 360), which the test expects to fall on
        // the floor, giving a second area painted CD-107.
        p.tap("CD-107");
        p.touch("paint_view", 160, 360);   // the floor
        p.tap("button_toggle");
        p.tap("Area names");
        // Both areas must be listed under their default names, next to their colour codes.
        assertTrue(p.texts().containsAll(List.of("Manage areas", "Area 1", "CD-106", "Area 2", "CD-107")));

        p.tap("Area 1");
        p.type("alert_input_box", "Window wall");
        p.tap("OK");
        assertTrue(p.texts().contains("Window wall"));
        p.tap("areas_done");
        assertFalse(p.texts().contains("Manage areas"));

        save_as_new_project(p);
        // The saved project opens at its top; dragging up from y 400 to 10 scrolls down to where
        // the area names are listed.
        p.drag("main_list", 100, 400, 100, 10);
        assertTrue(p.texts().containsAll(List.of("Window wall", "Area 2")));
    }
}
