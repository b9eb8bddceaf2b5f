package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for the Play services API client: no service is behind it, it only keeps whether it
 * is connected.
 */
public class f {

    private boolean connected;

    // connect
    public void e() {
        connected = true;
    }

    // disconnect
    public void g() {
        connected = false;
    }

    /**
     * Stand-in for the API client's builder.
     */
    public static class a {

        public a(Context context) {
        }

        // addApi
        public a a(Object api) {
            return this;
        }

        // build
        public f b() {
            return new f();
        }
    }
}
