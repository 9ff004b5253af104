/*
 * Checks three share actions: from home, from a saved project image, and from the shopping list.
 * Each must end with a chooser that wraps an ACTION_SEND, whose stream is a JPEG 1190 pixels wide
 * served by the app's FileProvider. The shopping-list share must then also offer to complete the
 * project.
 */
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
        // sCache is a private static field, so it is reached through reflection. If it were
        // renamed, getDeclaredField would throw and every test in this class would fail in setup.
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
            // A JPEG file starts with the bytes FF D8, so byte 1 being 0xD8 checks the format
            // before decoding.
            assertEquals((byte) 0xD8, jpeg[1]);
            // decodeByteArray returns null for data it cannot decode, which would fail here with a
            // NullPointerException rather than a width mismatch.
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
        colourise_test.save_floor_as_new_project(p);
        p.tap("more");
        p.tap("Share image");
        assertEquals(1190, shared_jpeg_width());
    }

    @Test
    public void shopping_list_share_hands_out_a_jpeg_then_offers_to_complete_the_project() throws Exception
    {
        start_in_uk();
        shopping_list_test.choose_silk_for_a_painted_wall(this);
        p.tap("share_button");
        assertEquals(1190, shared_jpeg_width());
        assertTrue(p.texts().contains("Complete project"));
        // Cancel declines completing the project. The second share, from another control, must
        // hand out the same 1190-wide JPEG again.
        p.tap("Cancel");
        p.tap("share");
        assertEquals(1190, shared_jpeg_width());
    }
}
