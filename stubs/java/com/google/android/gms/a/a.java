package com.google.android.gms.a;

import android.net.Uri;

/**
 * Stand-in for the App Indexing Action: holds the described action, nothing is sent.
 */
public class a {

    private final String type;
    private final String name;
    private final Uri webUrl;
    private final Uri appUri;

    private a(String type, String name, Uri webUrl, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    // newAction
    public static a a(String type, String name, Uri webUrl, Uri appUri) {
        return new a(type, name, webUrl, appUri);
    }
}
