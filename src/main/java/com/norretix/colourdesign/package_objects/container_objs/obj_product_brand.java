/*
 * Models a product brand with title, description, main and list images and a badge flag. It also
 * holds the product ids given at construction and a product object list that starts empty and
 * grows through addProduct. The id list is not used here to fill the object list, so the caller
 * resolves and adds each product. favGetType reports this kind as 4.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import java.util.LinkedList;

public class obj_product_brand implements obj_interface_favourable{

    private String mId;
    private String mTitle;
    private String mDescription;
    private String mMainImage;
    public boolean mChangeBadge;
    private String mListImage;
    private LinkedList<String> mProductIds;
    public LinkedList<obj_product> mProducts;

    private String mFavGroup;

    public obj_product_brand(String id, String title, String desc, String mainimage,String listimage,boolean changebadge, LinkedList<String> productids)
    {
        mId=id;
        mTitle=title;
        mDescription=desc;
        mMainImage=mainimage;
        mListImage=listimage;
        mChangeBadge=changebadge;
        // Stored by reference; later changes to the caller's list show here.
        mProductIds=productids;

        mProducts=new LinkedList<obj_product>();


    }

    /**
     * Appends without checking for duplicates or matching an id in mProductIds.
     */
    public void addProduct(obj_product p)
    {
        mProducts.add(p);
    }

    public String getId(){return mId;}
    public String getTitle(){return mTitle;}
    public String getMainImage(){return mMainImage;}
    public String getListImage(){return mListImage;}
    public String getDescription(){return mDescription;}
    public LinkedList<String> getProductIds(){return mProductIds;}
    public LinkedList<obj_product> getProducts(){return mProducts;}

    @Override
    public int favGetType() {
        return 4;
    }
}
