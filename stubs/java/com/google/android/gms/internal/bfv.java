package com.google.android.gms.internal;

import android.os.IInterface;
import android.os.Parcel;

/**
 * Stand-in for the Play services parcel helpers.
 */
public class bfv {

    public static void a(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    public static boolean a(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
