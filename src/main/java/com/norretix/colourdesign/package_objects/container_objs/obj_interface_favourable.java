/*
 * Lets objects report a numeric type code; obj_colour returns 0 and obj_library_image 2.
 */
package com.norretix.colourdesign.package_objects.container_objs;

public interface obj_interface_favourable {
    public int favGetType();
}
