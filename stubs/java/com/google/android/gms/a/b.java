package com.google.android.gms.a;

/**
 * Stand-in for App Indexing's AppIndex: its API key for the API client.
 */
public class b {

    public static final Object a = new Object();
}
