package com.norretix.colourdesign;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.norretix.colourdesign.package_data.DataStore;

import org.junit.Test;

import start.phone;

import static org.junit.Assert.assertEquals;

/**
 * Colouring a library image by area and colour chip, checked in DataStore and in the rendered
 * pixels.
 */
public class colourise_test extends running_app
{
    // The floor of the library image "Living room" (areas: 0 walls, 1 floor, 2 door) where it shows on the phone
    static final int FLOOR_X = 160, FLOOR_Y = 345, WALL_X = 160, WALL_Y = 200;

    // From Home: open the first library image, dismiss the help overlay, tap the floor, then the Soft Stone chip
    static void colour_the_floor(phone p) throws Exception
    {
        p.tap("Warm Neutrals");
        p.tap("dismiss_layer");
        p.touch("hotspot_layer", FLOOR_X, FLOOR_Y);
        p.tap("CD-103");
    }

    // The coloured floor saved as the new project "Front room", image "Soft floor", which opens
    static void save_floor_as_new_project(phone p) throws Exception
    {
        colour_the_floor(p);
        p.tap("Save");
        p.tap("Save as new project");
        p.type("project_name_input", "Front room");
        p.type("image_name_input", "Soft floor");
        p.tap("save_confirm_button");
    }

    /**
     * x and y index the render's bitmap directly, so FLOOR_X and the other positions only hold
     * while that bitmap lines up with them.
     */
    private int shown(int x, int y)
    {
        return ((BitmapDrawable) ((ImageView) p.find("hs3_render_imageview")).getDrawable()).getBitmap().getPixel(x, y);
    }

    private static void assert_near(int expected, int actual)
    {
        // Compares red, green and blue (shifts 16, 8 and 0), each within 32, and ignores alpha.
        // For example 0xB8 against 0x9A differs by 30 and passes.
        for (int s : new int[]{16, 8, 0})
            if (Math.abs(((expected >> s) & 255) - ((actual >> s) & 255)) > 32)
                throw new AssertionError("shown #" + Integer.toHexString(actual) + " is not near #" + Integer.toHexString(expected));
    }

    @Test
    public void tapping_an_area_and_a_colour_chip_paints_that_area_only() throws Exception
    {
        start_in_uk();
        colour_the_floor(p);

        DataStore d = DataStore.get();
        // Area 1, the floor, takes CD-103 while area 0 keeps CD-102, so the chip paints only the
        // selected area. "3" is the colour id stored for the area.
        assertEquals("CD-103", d.currentMem.colour_memory[1].mDisplayCode);
        assertEquals("3", d.mImageTemp.mAreas.get(1).colourid);
        assertEquals("CD-102", d.currentMem.colour_memory[0].mDisplayCode);
        assert_near(Color.parseColor("#B8AE9C"), shown(FLOOR_X, FLOOR_Y));
        assert_near(Color.parseColor("#D8CEBA"), shown(WALL_X, WALL_Y));
    }

    @Test
    public void reset_gives_the_areas_that_a_save_keeps_their_starting_colours_again() throws Exception
    {
        start_in_uk();
        p.tap("Warm Neutrals");
        p.tap("dismiss_layer");
        DataStore d = DataStore.get();
        // The floor's starting colour is read before any change, so the reset is checked against
        // it whatever it is.
        String floor = d.mImageTemp.mAreas.get(1).colourid;
        p.touch("hotspot_layer", FLOOR_X, FLOOR_Y);
        p.tap("CD-103");
        p.tap("button_reset");
        p.tap("Yes");
        assertEquals(floor, d.mImageTemp.mAreas.get(1).colourid);
    }
}
