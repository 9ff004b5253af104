package com.norretix.colourdesign;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import start.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class paint_photo_test extends running_app
{
    static File photo;

    // The phone's gallery: MediaStore's provider holding one upright photo
    public static class gallery extends ContentProvider
    {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order)
        {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{0});
            return c;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String w, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
    }

    // Home -> use own picture -> gallery, with a photo of a light wall over a dark floor; then the wall painted
    // Harbour Blue with the magic tool
    static void paint_wall_of_gallery_photo(phone p) throws Exception
    {
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(230, 225, 210));
        Paint floor = new Paint();
        floor.setColor(Color.rgb(60, 40, 30));
        c.drawRect(0, 450, 800, 600, floor);
        photo = File.createTempFile("wall", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Robolectric.setupContentProvider(gallery.class, "media");

        p.tap("home_button_picture");
        p.tap("existing_button");
        shadowOf(p.top()).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        p.idle();
        assertTrue(p.top() instanceof PaintActivity);
        p.tap("Calm Blues");
        p.tap("CD-106");
        p.tap("paint_view");
    }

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

        List<PaintLayer> layers = SingletonModel.getCurrentCanvas().paintLayerChain;
        assertEquals(1, layers.size());
        assertEquals("CD-106", layers.get(0).getColor().getCode());
        View view = p.find("paint_view");
        Bitmap seen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(seen));
        assert_near(0x4F7A9E, seen.getPixel(20, view.getHeight() / 4));
        assert_near(Color.rgb(60, 40, 30), seen.getPixel(20, view.getHeight() - 20));
    }
}
