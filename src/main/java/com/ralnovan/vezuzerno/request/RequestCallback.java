/*
 * Receives the filled request data once the user taps send in the request dialog.
 */
package com.ralnovan.vezuzerno.request;

public interface RequestCallback {
    void onRequestSubmitted(RequestData data);
}
