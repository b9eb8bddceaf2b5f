package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for the App Indexing Action: the app only makes it; no indexing service is behind it,
 * so nothing of it is kept or sent.
 */
public class Action {

    private Action() {
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
