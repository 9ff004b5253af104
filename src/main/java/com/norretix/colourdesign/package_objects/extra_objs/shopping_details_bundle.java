/*
 * Carries the context for one shopping-list entry: a type string, the project, image and area,
 * plus product data. The product data is either an array of items, a single item with an end flag,
 * or a position. Each static factory sets the type, project, image and area, then fills only the
 * fields its variant needs and leaves the rest at their defaults. Readers therefore have to check
 * mItems for null before using it, and treat m_product, end and m_position as meaningful only for
 * the factories that set them.
 */
package com.norretix.colourdesign.package_objects.extra_objs;

import com.norretix.colourdesign.package_data.data_shopping_list_store;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;

import java.util.List;

public class shopping_details_bundle {

    public obj_project m_project;
    public obj_project.obj_project_img m_image;
    public obj_project.obj_project_img_area m_area;

    public data_shopping_list_store.obj_shopping_list_item m_product;
    public data_shopping_list_store.obj_shopping_list_item[] mItems;

    public String mType;
    /**
     * Marks the bundle as the final one. Only the single-product factory sets this field.
     */
    public boolean end = false;
    /**
     * Set only by the position factory. Every other factory leaves it at 0.
     */
    public int m_position;

    /**
     * The varargs array is stored as it is passed. Calling with no products gives an empty array
     * rather than null.
     */
    public static shopping_details_bundle initWithData(String sType, obj_project project, obj_project.obj_project_img image, obj_project.obj_project_img_area area, data_shopping_list_store.obj_shopping_list_item... products) {
        shopping_details_bundle bundle = new shopping_details_bundle();
        bundle.mType = sType;
        bundle.m_project = project;
        bundle.m_image = image;
        bundle.m_area = area;
        bundle.mItems = products;
        return bundle;
    }

    /**
     * Copies the list into a new array sized to list.size(). Because the array is already large
     * enough, toArray fills it in place. The list must not be null.
     */
    public static shopping_details_bundle initWithData(String sType, obj_project project, obj_project.obj_project_img image, obj_project.obj_project_img_area area, List<data_shopping_list_store.obj_shopping_list_item> products) {
        shopping_details_bundle bundle = new shopping_details_bundle();
        bundle.mType = sType;
        bundle.m_project = project;
        bundle.m_image = image;
        bundle.m_area = area;
        bundle.mItems = new data_shopping_list_store.obj_shopping_list_item[products.size()];
        products.toArray(bundle.mItems);
        return bundle;
    }

    /**
     * Sets mItems to null explicitly to show that this bundle has no product list.
     */
    public static shopping_details_bundle initWithData(String sType, obj_project project, obj_project.obj_project_img image, obj_project.obj_project_img_area area) {
        shopping_details_bundle bundle = new shopping_details_bundle();
        bundle.mType = sType;
        bundle.m_project = project;
        bundle.m_image = image;
        bundle.m_area = area;
        bundle.mItems = null;
        return bundle;
    }
    /**
     * Same as the bare factory, but also records a position, for example an index into a list.
     */
    public static shopping_details_bundle initWithData(String sType, obj_project project, obj_project.obj_project_img image, obj_project.obj_project_img_area area, int position) {
        shopping_details_bundle bundle = new shopping_details_bundle();
        bundle.mType = sType;
        bundle.m_project = project;
        bundle.m_image = image;
        bundle.m_area = area;
        bundle.m_position = position;
        bundle.mItems = null;
        return bundle;
    }

    /**
     * Holds one product in m_product instead of mItems, along with the caller's end flag.
     */
    public static shopping_details_bundle initWithData(String sType, obj_project project, obj_project.obj_project_img image, obj_project.obj_project_img_area area, data_shopping_list_store.obj_shopping_list_item product, boolean end) {
        shopping_details_bundle bundle = new shopping_details_bundle();
        bundle.mType = sType;
        bundle.m_project = project;
        bundle.m_image = image;
        bundle.m_area = area;
        bundle.mItems = null;
        bundle.m_product = product;
        bundle.end = end;
        return bundle;
    }

}
