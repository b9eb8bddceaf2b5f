package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for the Play services API client: no service is behind it, so connecting and
 * disconnecting do nothing.
 */
public class f {

    // connect
    public void e() {
    }

    // disconnect
    public void g() {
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
