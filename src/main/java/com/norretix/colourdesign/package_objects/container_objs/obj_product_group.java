/*
 * Models a product group holding brand ids from construction and brand objects supplied later
 * through setProductBrands. getAllProducts flattens those brands into one product list.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import java.util.LinkedList;

public class obj_product_group {
    private String mId;
    private String mTitle;

    /**
     * null until setProductBrands is called; getAllProducts and getBrands depend on that call
     * coming first.
     */
    public LinkedList<obj_product_brand> mProductsBrands;
    public LinkedList<String> mProductBrandIds;



    public obj_product_group(String id, String title, LinkedList<String> brandids)
    {
        mId=id;
        mTitle=title;
        mProductBrandIds=brandids;

    }

    public String getId(){return mId;}

    public String getTitle(){return mTitle;}

    public LinkedList<String> getProductBrandIds(){return mProductBrandIds;}
    public LinkedList<obj_product_brand> getBrands(){return mProductsBrands;}

    /**
     * Builds a new list on each call, brand by brand and then in each brand's product order; a
     * product listed under two brands appears twice.
     */
    public LinkedList<obj_product> getAllProducts()
    {
        LinkedList<obj_product> prodList=new LinkedList<obj_product>();

        for(obj_product_brand b:mProductsBrands)
        {
            for(obj_product p:b.getProducts())
            {
                prodList.add(p);
            }
        }

        return prodList;
    }

    public void setProductBrands(LinkedList<obj_product_brand> brands)
    {
        mProductsBrands=brands;
    }

}
