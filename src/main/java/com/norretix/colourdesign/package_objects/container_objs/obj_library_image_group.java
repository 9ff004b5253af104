/*
 * Holds a titled group of library images, turning each id into an image object at construction
 * through the shared DataStore's library image store. Both lists keep the same order.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import com.norretix.colourdesign.package_data.DataStore;

import java.util.LinkedList;

public class obj_library_image_group {
    private String mId;
    private String mTitle;

    private LinkedList<String> mLibraryImageIds;
    public LinkedList<obj_library_image> mLibraryImages;

    public obj_library_image_group(String id, String title, LinkedList<String> imgids)
    {
        mId = id;
        mTitle = title;

        // The caller's id list is kept by reference, not copied.
        mLibraryImageIds = imgids;

        mLibraryImages=new LinkedList<obj_library_image>();

        // One lookup per id, in order. A duplicate id gives a duplicate entry, and an empty id
        // list gives an empty image list.
        for(String s:mLibraryImageIds)
        {
            mLibraryImages.add(DataStore.get().getLibraryImageStore().getLibImageById(s));
        }
    }

    public String getId(){return mId;}

    public String getTitle(){return mTitle;}

    public LinkedList<String> getLibImageIds(){return mLibraryImageIds;}

    public LinkedList<obj_library_image> getLibImages(){return mLibraryImages;}




}
