package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.bfu;

public abstract class f extends bfu
    implements e
{
  /**
   * Returns null for null; prefers the in-process object, else wraps the binder in g to forward
   * calls.
   */
  public static e a(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
    if ((local instanceof e))
      return (e)local;
    return new g(binder);
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
  {
    throw new NoSuchMethodError();
  }
}
