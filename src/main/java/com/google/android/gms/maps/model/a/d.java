package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.bft;

public final class d extends bft
    implements b
{
  d(IBinder binder)
  {
    super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
  }

  @Override
  public final com.google.android.gms.b.a a(float hue)
  {
    Parcel data = t();
    data.writeFloat(hue);
    Parcel reply = a(5, data);
    com.google.android.gms.b.a result = com.google.android.gms.b.a.a_2.a(reply.readStrongBinder());
    // The strong binder is read before the reply is recycled; reading it afterwards would be
    // invalid.
    reply.recycle();
    return result;
  }
}
