/*
 * Carries an id for a static image that can be favourited, with favourite type 5.
 */
package com.norretix.colourdesign.package_objects.container_objs;

public class obj_static_image implements obj_interface_favourable {
	public String mId;
	
	public obj_static_image(){
		mId = "";
	}
	
	@Override
	public int favGetType() {
		return 5;
	}
}
