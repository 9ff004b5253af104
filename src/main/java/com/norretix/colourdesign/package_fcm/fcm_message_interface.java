/*
 * Defines the callback that receives incoming push message data as a map.
 */
package com.norretix.colourdesign.package_fcm;

import java.util.HashMap;

public interface fcm_message_interface {
    void messageReceived(HashMap<String,Object> messageinfo);
}
