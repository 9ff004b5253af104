/*
 * Describes one project entry as a type string plus an optional image, an optional area and an
 * integer tag, and implements the isable interface so that two bundles with the same contents can
 * be matched. The static factory is the only path that fills the fields.
 */
package com.norretix.colourdesign.package_objects.extra_objs;

import com.norretix.colourdesign.package_interfaces.isable;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;

public class project_details_bundle implements isable<project_details_bundle> {
    public int tag = -1;
    public obj_project.obj_project_img m_image;
    public obj_project.obj_project_img_area m_area;
    public String bundle_type;

    /**
     * Only the first value in itags is used. When no tag is passed, tag stays -1.
     */
    public static project_details_bundle initWithData(String sType, obj_project.obj_project_img image, obj_project.obj_project_img_area area, int... itags) {
        project_details_bundle bundle = new project_details_bundle();
        bundle.bundle_type = sType;
        bundle.m_area = area;
        bundle.m_image = image;
        if (itags.length > 0) {
            bundle.tag = itags[0];
        }
        return bundle;
    }

    @Override
    public String toString() {
        return "Cell: " + bundle_type + ", Image: " +(m_image != null ? m_image.mId : "NULL") + ", Area: " + (m_area != null ? m_area.a_id : "NULL");
    }

    /**
     * Type strings are compared with equals, so this bundle's bundle_type must be non-null. The
     * image and the area each match when both sides are null, or when equals holds between them.
     */
    @Override
    public boolean is(project_details_bundle bun) {
        return bundle_type.equals(bun.bundle_type)
                && (m_image == null ? bun.m_image == null : m_image.equals(bun.m_image))
                && (m_area == null ? bun.m_area == null : m_area.equals(bun.m_area));
    }

}
