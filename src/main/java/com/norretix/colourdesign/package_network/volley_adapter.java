/*
 * Callback pair receiving either a Volley response string or a VolleyError.
 */
package com.norretix.colourdesign.package_network;

import com.android.volley.VolleyError;

public interface volley_adapter {
    void volleyReturnedData(String returnedDataString);
    void volleyReturnedError(VolleyError exception);
}
