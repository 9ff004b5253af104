/*
 * Lets data stores report a finished build by data code, or an error code.
 */
package com.norretix.colourdesign.package_data;

public interface data_constructed_callback {
    void constructionComplete(int dataCode);
    void constructionError(int errorCode);
}
