/*
 * Shares images drawn by data_redesign_share_engine. Both public methods pass it a callback built
 * by share(). When a file has been written, the callback runs on the UI thread: it hides the nav
 * loader and the optional block view, then opens a chooser with an image/jpeg send intent for that
 * file.
 */
package com.norretix.colourdesign.package_data;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.content.FileProvider;

import com.norretix.colourdesign.package_objects.container_objs.obj_project;

import java.io.File;

/**
 * The old share engine: the sheets are drawn by data_redesign_share_engine, this one shares them
 */
public class data_share_engine {

    public void generate_shopping_list(Activity a, Resources res, obj_project project, obj_project.obj_project_img image) {
        data_redesign_share_engine.generate_shopping_list_image_share(a, project, image, share(a, null));
    }

    public void generate_image_share(Activity a, Resources res, Bitmap image, obj_project.obj_project_img img, View block) {
        data_redesign_share_engine.generate_plugin_share(a, image, share(a, block));
    }

    private data_redesign_share_engine.share_callback share(final Activity a, final View block) {
        return new data_redesign_share_engine.share_callback() {
            @Override
            public void shared(final String file) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DataStore.get().mNavCenter.showLoader(false);
                        if (block != null)
                            block.setVisibility(View.GONE);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpeg");
                        // Above API 23 the file is sent as a FileProvider content URI, using the
                        // package name plus the provider suffix as authority; older versions pass
                        // a plain file URI.
                        if (Build.VERSION.SDK_INT > 23)
                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(a, a.getApplicationContext().getPackageName() + ".my.package.name.provider", new File(file)));
                        else
                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                        a.startActivity(Intent.createChooser(share, "Share Image"));
                    }
                });
            }
        };
    }
}
