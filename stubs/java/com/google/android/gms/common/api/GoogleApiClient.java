package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for the Play services API client: no service is behind it, so connecting and
 * disconnecting do nothing.
 */
public class GoogleApiClient {

    public void connect() {
    }

    public void disconnect() {
    }

    /**
     * Stand-in for the API client's builder.
     */
    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
