package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.bfu;

public abstract class c extends bfu
    implements b
{
  /**
   * A null binder yields null; an object in this process is cast directly, otherwise d wraps the
   * binder.
   */
  public static b a(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    if ((local instanceof b))
      return (b)local;
    return new d(binder);
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
  {
    throw new NoSuchMethodError();
  }
}
