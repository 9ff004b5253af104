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
    public boolean end = false;
    public int m_position;

    public static shopping_details_bundle initWithData(String sType, obj_project project, obj_project.obj_project_img image, obj_project.obj_project_img_area area, data_shopping_list_store.obj_shopping_list_item... products) {
        shopping_details_bundle buns = new shopping_details_bundle();
        buns.mType = sType;
        buns.m_project = project;
        buns.m_image = image;
        buns.m_area = area;
        buns.mItems = products;
        return buns;
    }

    public static shopping_details_bundle initWithData(String sType, obj_project project, obj_project.obj_project_img image, obj_project.obj_project_img_area area, List<data_shopping_list_store.obj_shopping_list_item> products) {
        shopping_details_bundle buns = new shopping_details_bundle();
        buns.mType = sType;
        buns.m_project = project;
        buns.m_image = image;
        buns.m_area = area;
        buns.mItems = new data_shopping_list_store.obj_shopping_list_item[products.size()];
        products.toArray(buns.mItems);
        return buns;
    }

    public static shopping_details_bundle initWithData(String sType, obj_project project, obj_project.obj_project_img image, obj_project.obj_project_img_area area) {
        shopping_details_bundle buns = new shopping_details_bundle();
        buns.mType = sType;
        buns.m_project = project;
        buns.m_image = image;
        buns.m_area = area;
        buns.mItems = null;
        return buns;
    }
    public static shopping_details_bundle initWithData(String sType, obj_project project, obj_project.obj_project_img image, obj_project.obj_project_img_area area, int position) {
        shopping_details_bundle buns = new shopping_details_bundle();
        buns.mType = sType;
        buns.m_project = project;
        buns.m_image = image;
        buns.m_area = area;
        buns.m_position = position;
        buns.mItems = null;
        return buns;
    }

    public static shopping_details_bundle initWithData(String sType, obj_project project, obj_project.obj_project_img image, obj_project.obj_project_img_area area, data_shopping_list_store.obj_shopping_list_item product, boolean end) {
        shopping_details_bundle buns = new shopping_details_bundle();
        buns.mType = sType;
        buns.m_project = project;
        buns.m_image = image;
        buns.m_area = area;
        buns.mItems = null;
        buns.m_product = product;
        buns.end = end;
        return buns;
    }

}
