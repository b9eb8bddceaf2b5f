package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.BaseStub;

public abstract class MarkerDelegateStub extends BaseStub
    implements IMarkerDelegate
{
  /**
   * Returns null for null; prefers the in-process object, else wraps the binder in MarkerDelegateProxy to forward
   * calls.
   */
  public static IMarkerDelegate asInterface(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
    if ((local instanceof IMarkerDelegate))
      return (IMarkerDelegate)local;
    return new MarkerDelegateProxy(binder);
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
  {
    throw new NoSuchMethodError();
  }
}
