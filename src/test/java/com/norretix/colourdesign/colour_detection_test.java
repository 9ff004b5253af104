package com.norretix.colourdesign;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import start.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class colour_detection_test extends running_app
{
    // A photo of a Harbour Blue wall on the left and a Walnut one on the right
    private static File two_colour_photo() throws Exception
    {
        // An 800 by 600 image: the first colour covers x 0 to 500 and the second covers x 500 to
        // 800.
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF4F7A9E);
        Paint right = new Paint();
        right.setColor(0xFF6B4A33);
        c.drawRect(500, 0, 800, 600, right);
        File photo = File.createTempFile("walls", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            // JPEG is lossy, so the pixels are near the drawn colours but not equal to them. That
            // is why the tests compare colour names.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return photo;
    }

    private String first_match()
    {
        // Only the first cell_name is read, which is the top match in the list.
        return ((TextView) p.find("cell_name")).getText().toString();
    }

    // Colours -> camera button -> existing photos -> the gallery's photo; a tap on each wall lists its colour first
    @Test
    public void tapped_point_of_a_gallery_photo_lists_the_nearest_colours_and_a_heart_keeps_one() throws Exception
    {
        start_in_uk();
        p.photo(two_colour_photo());
        open_menu("menu_colour_clickbox");
        p.tap("main_screen_additional_button");
        p.tap("camera_options_pick_from_library");
        View image = p.find("main_canvas");
        // 0.2 of the width falls in the left part (160 of 800) and 0.8 in the right part (640 of
        // 800), as long as the canvas keeps the photo's proportions.
        p.touch("main_canvas", image.getWidth() * 0.2f, image.getHeight() / 2f);
        assertEquals("Harbour Blue", first_match());
        p.touch("main_canvas", image.getWidth() * 0.8f, image.getHeight() / 2f);
        assertEquals("Walnut", first_match());

        p.tap("cell_fav_button");
        // Two backs leave the matches and the camera screen. The heart was on Walnut, the last
        // match shown.
        p.back();
        p.back();
        open_menu("menu_favourites_clickbox");
        assertTrue(p.texts().toString(), p.texts().contains("Walnut"));
    }

    // A long press on the camera button shows the camera; a tap on its picture lists the colours it sees
    @Test
    public void live_camera_lists_the_dominant_colours_it_sees() throws Exception
    {
        start_in_uk();
        // The camera gets the same two-colour photo as its picture, so both names must be listed.
        camera.show(two_colour_photo());
        open_menu("menu_colour_clickbox");
        p.hold("main_screen_additional_button");
        p.tap("view2");
        assertTrue(p.texts().toString(), p.texts().contains("Harbour Blue") && p.texts().contains("Walnut"));
    }
}
