/*
 * Notified when a background task begins, before its work starts.
 */
package com.ralnovan.vezuzerno.listing;

public interface StartListener {
    void onStart();
}
