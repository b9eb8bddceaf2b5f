package com.google.android.gms.a;

import android.net.Uri;

/**
 * Stand-in for the App Indexing Action: the app only makes it; no indexing service is behind it,
 * so nothing of it is kept or sent.
 */
public class a {

    private a() {
    }

    // newAction
    public static a a(String type, String name, Uri webUrl, Uri appUri) {
        return new a();
    }
}
