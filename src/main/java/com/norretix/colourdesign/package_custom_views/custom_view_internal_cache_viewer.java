/*
 * Shows the app's internal files directory as a browsable list. At construction the directory is
 * walked once into a tree of file nodes held in mFileTree, and the adapter then points at one
 * level at a time, starting at the top. Each directory node's child list begins with a synthetic
 * Back entry whose parent is that directory; tapping it, or calling checkBack, moves up a level,
 * while tapping a directory moves into it. Rows show name, a size string and an icon chosen by the
 * node's kind, with thumbnails for .jpg names.
 */
package com.norretix.colourdesign.package_custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class custom_view_internal_cache_viewer extends ListView {

    private cacheAdapter mAdapter;
    private File mCacheDir;
    /**
     * Top-level nodes; their parent is null, so the top level has no Back row.
     */
    private ArrayList<file> mFileTree = new ArrayList<>();

    public custom_view_internal_cache_viewer(Context context) {
        super(context);
        init();
    }

    public custom_view_internal_cache_viewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        setBackgroundColor(Color.WHITE);
        setPadding(
                view_utils.dpToPx(getContext(), 16),
                view_utils.dpToPx(getContext(), 16),
                view_utils.dpToPx(getContext(), 16),
                view_utils.dpToPx(getContext(), 16)
        );

        // Skipped in the layout editor, where the top list stays empty.
        if ( !isInEditMode() ) {

            // Read once here, so files created later appear only in a newly built view.
            mCacheDir = new File(getContext().getFilesDir().getAbsolutePath());

            for ( File file : mCacheDir.listFiles() )
                construct_filetree(null, file);

        }

        mAdapter = new cacheAdapter();
        mAdapter.sort(null);

        setAdapter(mAdapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

               file item_file = mAdapter.mSortList.get(position);

                // Position 0 with a parent is the Back row. Its parent is the directory on screen,
                // so the target is that directory's parent, or the top list when there is none: in
                // top/a/b, Back in b shows a and Back in a shows the top list.
                if ( item_file.parent != null && position == 0 ) {
                    // back
                    if ( item_file.parent.parent != null ) {
                        mAdapter.sort(item_file.parent.parent);
                    } else {
                        mAdapter.sort(null);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                // Back rows are not directories, so a Back tap does not also enter this branch.
                if ( item_file.isDir ) {

                    mAdapter.sort(item_file);
                    mAdapter.notifyDataSetChanged();

                }

            }
        });

    }

    private class cacheAdapter extends BaseAdapter {

        /**
         * List on screen; sort assigns it by reference to mFileTree or a node's subfiles, so no
         * copy is made.
         */
        public ArrayList<file> mSortList;

        @Override
        public int getCount() {
            return mSortList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void sort( file sort ) {

            mSortList = new ArrayList<>();

            if ( sort == null )
                mSortList = mFileTree;
            else
                mSortList = sort.subfiles;

        }

        /**
         * Inflates a new row on each call; the passed convertView is overwritten.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from( getContext() );
            convertView = inflater.inflate( R.layout.inflate_file_cell, null );
            ImageView image = convertView.findViewById(R.id.cell_image);

            // Any entry whose name lowercases to "back", the synthetic Back row included, keeps
            // the layout's own filename text.
            if ( !mSortList.get(position).Name.toLowerCase().equals("back") ) {
                ((TextView) convertView.findViewById(R.id.filename)).setText(mSortList.get(position).Name);
                ((TextView) convertView.findViewById(R.id.filename)).setTypeface(Typeface.DEFAULT);
            }
            // Any failure while setting the size is swallowed so the row still renders.
            try {
                ((TextView) convertView.findViewById(R.id.filesize)).setText(mSortList.get(position).size);
            } catch (Exception ex) {

            }

            // Icon order: directory, then Back row, then names containing .jpg, then a generic
            // file icon.
            if ( mSortList.get(position).isDir ) {
                image.setImageResource(R.drawable.images_folder_icon);
                image.setColorFilter(null);
            } else if (  mSortList.get(position).parent != null && position == 0 ) {
                // Back row: folder image plus a black back arrow in the separate up_image view.
                image.setImageResource(R.drawable.images_folder_icon);
                ((ImageView) convertView.findViewById(R.id.up_image)).setImageResource(R.drawable.images_back_arrow_icon);
                ((ImageView) convertView.findViewById(R.id.up_image)).setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP ));
            } else if ( mSortList.get(position).Name.contains(".jpg")) {

                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(mSortList.get(position).filepath);
                    // Images over 256 on either side are scaled so the longer side becomes 256
                    // with the aspect ratio kept: 1024x512 gives factor 2 and 256x128; 300x600
                    // gives 128x256.
                    if ( bitmap.getWidth() > 256 || bitmap.getHeight() > 256 ) {

                        if ( bitmap.getWidth() > bitmap.getHeight() ) {
                            double factor = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                            int height = (int) ( (double) (256) / factor );
                            bitmap = Bitmap.createScaledBitmap(
                                    bitmap,
                                    256,
                                    height,
                                    false
                            );
                        } else {
                            double factor = (double) bitmap.getHeight() / (double) bitmap.getWidth();
                            int width = (int) ( (double) (256) / factor );
                            bitmap = Bitmap.createScaledBitmap(
                                    bitmap,
                                    width,
                                    256,
                                    false
                            );
                        }

                    }
                    image.setImageBitmap(bitmap);
                    image.setColorFilter(null);

                } catch (NullPointerException ex) {
                    // decodeFile returns null for an image it cannot read, the getWidth call then
                    // throws, and the row shows a red cross.
                    image.setImageResource(R.drawable.images_cross);
                    image.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                }

            } else {
                image.setImageResource(R.drawable.image_file_icon);
                image.setColorFilter(null);
            }


            return convertView;

        }

    }

    /**
     * Tree node; filepath is set only for plain files, and size holds the formatted length.
     */
    private class file {

        public boolean isDir = false;
        public String Name = "";
        public file parent;
        public ArrayList<file> subfiles;
        public String filepath = "";
        public String size = "";

        public file(String name, boolean directory, file parent, String size) {

            this.Name = name;
            this.isDir = directory;
            this.parent = parent;
            this.subfiles = new ArrayList<>();
            this.size = size;

        }

    }

    /**
     * Depth-first walk that builds a node for child and attaches it under parent, or to mFileTree
     * when parent is null.
     */
    private void construct_filetree( file parent, File child ) {

        file construct = new file( child.getName(), false, parent, format_size( (double) child.length() ) );

        if ( child.isDirectory() ) {

            construct.isDir = true;

            // Added before any real child so the Back row always sits at position 0 of a
            // directory's list.
            construct.subfiles.add(new file("Back", false, construct, ""));

            for ( File file : child.listFiles() )
                construct_filetree(construct, file);

        } else {
            construct.filepath = child.getAbsolutePath();
        }

        if ( parent == null ) {
            mFileTree.add(construct);
        } else {
            parent.subfiles.add(construct);
        }

    }

    /**
     * Picks a unit by thresholds: below 125 gives e.g. "100.0b"; below 1000 divides by 125, so 500
     * gives "4.0kb"; below 125000 divides by 1000, so 2048 gives "2.0KB"; otherwise divides by
     * 125000, so 1000000 gives "8.0mb".
     */
    private String format_size( Double bytes ) {

        if ( bytes < 125 ) {

           return bytes.toString() + "b";

        } else if ( bytes < 1000 ) {

            Double kilobits = bytes / 125;

            return String.format(Locale.ENGLISH, "%.1f", kilobits) + "kb";

        } else if ( bytes < 125000 ) {

            Double kilobytes = bytes / 1000;

            return String.format(Locale.ENGLISH, "%.1f", kilobytes) + "KB";

        }

        Double megabits = bytes / 125000;

        return String.format(Locale.ENGLISH, "%.1f", megabits) + "mb";

    }

    /**
     * Moves up one level as a Back tap does and returns true; at the top level the first entry has
     * no parent, so it returns false and leaves the back action to the caller. Expects the list on
     * screen to be non-empty.
     */
    public boolean checkBack() {

        file item_file = mAdapter.mSortList.get(0);

        if ( item_file.parent != null ) {

            // back
            if ( item_file.parent.parent != null ) {
                mAdapter.sort(item_file.parent.parent);
            } else {
                mAdapter.sort(null);
            }

            if ( item_file.isDir ) {

                mAdapter.sort(item_file);
                mAdapter.notifyDataSetChanged();

            } else {
                mAdapter.notifyDataSetChanged();
            }

            return true;

        } else {
            return false;
        }
    }

}
