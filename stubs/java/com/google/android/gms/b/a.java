package com.google.android.gms.b;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.bft;
import com.google.android.gms.internal.bfu;

/**
 * Stand-in for Play services' IObjectWrapper: an object handed over a binder.
 */
public interface a extends IInterface {

    String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    /**
     * The local side; an object made in this process is found again from its binder.
     */
    abstract class a_2 extends bfu implements a {

        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        // The wrapper behind a binder: the local object, or a proxy to a remote one
        public static a a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof a) {
                return (a) local;
            }
            return new Proxy(binder);
        }

        private static final class Proxy extends bft implements a {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }
        }
    }
}
