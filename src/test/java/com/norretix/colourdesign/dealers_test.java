/*
 * Checks the dealer finder from a fixed London location. The first list shows only the nearby
 * dealer, and the additional button widens it to both dealers, listed in order of distance. The
 * map has one marker per dealer in the same order, and tapping a marker highlights that dealer's
 * row before its details are opened.
 */
package com.norretix.colourdesign;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class dealers_test extends running_app
{
    private GoogleMap map() throws Exception
    {
        // The map is nested: the dealers fragment in fragment_holder holds the MapFragment in
        // dealer_fragment_holder.
        Fragment dealers = p.top().getFragmentManager().findFragmentById(R.id.fragment_holder);
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) dealers.getChildFragmentManager().findFragmentById(R.id.dealer_fragment_holder)).getMapAsync(m -> map[0] = m);
        // getMapAsync hands the map to the callback instead of returning it, so map[0] is read
        // only after p.idle(); the one-element array lets the lambda store it.
        p.idle();
        return map[0];
    }

    // The colour in the middle of the circle on a dealer's row
    private int circle_of(String dealer)
    {
        // The row is the parent of the view found by the dealer's name, and its cell_image_view
        // bitmap is sampled at the centre pixel.
        View row = (View) p.find(dealer).getParent();
        Bitmap b = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.cell_image_view)).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void find_a_dealer_lists_the_markets_dealers_with_their_markers_and_shows_the_tapped_dealer() throws Exception
    {
        // Set before start_in_uk so that distances are measured from this point: 4 km to Camden
        // and 262 km to Pennine.
        p.location(51.5074, -0.1278);
        start_in_uk();
        open_menu("menu_dealer_clickbox");
        List<String> texts = p.texts();
        assertTrue(texts.contains("Colour Centre Camden") && texts.contains("4 km"));
        assertFalse(texts.contains("Pennine Decorators"));

        p.tap("main_screen_additional_button");
        texts = p.texts();
        assertTrue(texts.contains("262 km"));
        // Nearer dealers come first: Camden at 4 km is listed before Pennine at 262 km, and the
        // markers follow the same order.
        assertTrue(texts.indexOf("Colour Centre Camden") < texts.indexOf("Pennine Decorators"));
        List<Marker> markers = map().getMarkers();
        assertEquals(2, markers.size());
        assertEquals("Colour Centre Camden", markers.get(0).getTitle());
        Marker pennine = markers.get(1);
        assertEquals("Pennine Decorators", pennine.getTitle());
        assertEquals(53.4794, pennine.getPosition().latitude, 1e-6);
        assertEquals(-2.2453, pennine.getPosition().longitude, 1e-6);

        map().clickMarker(pennine);
        p.idle();
        // After clickMarker the tapped dealer's circle must be exactly the orange resource colour,
        // compared as an int.
        assertEquals(p.top().getColor(R.color.orange), circle_of("Pennine Decorators"));
        p.tap("Pennine Decorators");
        assertTrue(p.texts().containsAll(List.of("0161 496 0002", "jobs@pennine.example", "4 Mill Lane, Manchester M1", "Mon-Fri 7-17")));
    }
}
