package com.google.android.gms.appindexing;

/**
 * Stand-in for App Indexing's AppIndex: its API key for the API client.
 */
public class AppIndex {

    public static final Object API = new Object();
}
