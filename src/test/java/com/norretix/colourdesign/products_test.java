/*
 * Walks the products screen from end to end. It covers the brand list and its Interior/Exterior
 * switch, one brand's product list and a product's details. It ends with the product finder
 * answering Ceilings and Matt, which must narrow the results to exactly one matching product and
 * exclude the three others named.
 */
package com.norretix.colourdesign;

import android.view.View;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class products_test extends running_app
{
    @Test
    public void products_list_the_groups_brands_open_a_products_details_and_the_wizard_leads_to_the_matching_product() throws Exception
    {
        start_in_uk();
        open_menu("menu_products_clickbox");
        assertTrue(p.texts().containsAll(Arrays.asList("Product finder", "Homeline")));
        // The brand image is found through the parent row of the brand's title, by the id
        // cell_image. 0.5625 is 9/16, so a width of 320 requires a height of 180.
        View brand = ((View) p.find("Homeline").getParent()).findViewById(R.id.cell_image);
        assertEquals(Math.round(brand.getWidth() * 0.5625F), brand.getHeight());   // a brand's image is 16:9
        p.drag("products_brands_list", 160, 400, 160, 100);
        assertTrue(p.texts().contains("Outdoor Pro"));
        // Switching to Exterior must hide the interior brand; Interior is tapped again so that
        // brand can be opened next.
        p.tap("Exterior");
        assertFalse(p.texts().contains("Homeline"));
        p.tap("Interior");

        p.tap("Homeline");
        p.drag("product_brand_opened_listview", 160, 400, 160, 150);
        List<String> texts = p.texts();
        assertTrue(texts.containsAll(Arrays.asList("Silk Emulsion", "Matt Ceiling White")));
        assertFalse(texts.contains("Weathershield Masonry"));
        p.tap("Silk Emulsion");
        assertTrue(p.texts().contains("A soft silk finish for living rooms and bedrooms."));
        // The two backs leave the product details and then the brand page, returning to the
        // products screen before the finder is opened.
        p.back();
        p.back();

        p.tap("Product finder");
        p.tap("Ceilings");
        p.tap("Matt");
        texts = p.texts();
        assertTrue(texts.contains("Matt Ceiling White"));
        for (String other : new String[]{"Silk Emulsion", "Weathershield Masonry", "Woodcare Satin"})
            assertFalse(other, texts.contains(other));
        p.tap("Matt Ceiling White");
        assertTrue(p.texts().contains("A flat matt white for ceilings."));
    }
}
