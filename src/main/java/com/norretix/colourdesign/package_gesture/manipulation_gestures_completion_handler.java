/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package com.norretix.colourdesign.package_gesture;

public interface manipulation_gestures_completion_handler {

}
