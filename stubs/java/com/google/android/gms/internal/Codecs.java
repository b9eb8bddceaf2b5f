package com.google.android.gms.internal;

import android.os.IInterface;
import android.os.Parcel;

/**
 * Stand-in for the Play services parcel helpers.
 */
public class Codecs {

    public static void writeStrongBinder(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    public static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
