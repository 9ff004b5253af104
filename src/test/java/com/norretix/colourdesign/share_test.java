package com.norretix.colourdesign;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class share_test extends running_app
{
    // FileProvider keeps its roots for the process; each test here is a fresh app with its own folders
    @Before
    public void forget_file_provider_roots() throws Exception
    {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((HashMap<?, ?>) cache.get(null)).clear();
    }

    // The width of the JPEG that the last intent out of the app, a chooser, shares through the app's FileProvider
    private int shared_jpeg_width() throws Exception
    {
        Intent chooser = p.outside.get(p.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.norretix.colourdesign.my.package.name.provider", uri.getAuthority());
        try (InputStream in = p.top().getContentResolver().openInputStream(uri))
        {
            byte[] jpeg = in.readAllBytes();
            assertEquals((byte) 0xD8, jpeg[1]);
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
        }
    }

    @Test
    public void home_share_hands_out_the_shown_image_as_a_jpeg() throws Exception
    {
        start_in_uk();
        p.tap("main_screen_additional_button");
        assertEquals(1190, shared_jpeg_width());
    }

    @Test
    public void project_image_share_hands_out_a_jpeg() throws Exception
    {
        start_in_uk();
        colourise_test.colour_the_floor(p);
        p.tap("Save");
        p.tap("Save as new project");
        p.type("project_name_input", "Front room");
        p.type("image_name_input", "Soft floor");
        p.tap("save_confirm_button");
        p.tap("more");
        p.tap("Share image");
        assertEquals(1190, shared_jpeg_width());
    }

    @Test
    public void shopping_list_share_hands_out_a_jpeg_then_offers_to_complete_the_project() throws Exception
    {
        start_in_uk();
        paint_photo_test.paint_wall_of_gallery_photo(p);
        p.tap("button_save");
        p.tap("new_button");
        p.type("project_name_input", "Lounge");
        p.type("image_name_input", "Back wall");
        p.tap("save_confirm_button");
        open_menu("menu_shopping_clickbox");
        p.tap("Choose finish");
        p.tap("Walls");
        p.tap("Silk");
        p.tap("Silk Emulsion");
        p.tap("share_button");
        assertEquals(1190, shared_jpeg_width());
        assertTrue(p.texts().contains("Complete project"));
        p.tap("Cancel");
        p.tap("share");
        assertEquals(1190, shared_jpeg_width());
    }
}
