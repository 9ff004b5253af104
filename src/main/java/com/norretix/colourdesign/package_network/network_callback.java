package com.norretix.colourdesign.package_network;

/**
 * One callback contract for every network result, error message and mapped error code in the app.
 */
public interface network_callback {
    //this callback gets used for all network returns in the app
    void networkObjectReturned(int jobNumber, Object returnObject, int jobType);
    void networkError(int jobNumber, String errorMessage);
    void errorCodeReturned(network_error_codes errorCode, network_activity_requester returner);
}
