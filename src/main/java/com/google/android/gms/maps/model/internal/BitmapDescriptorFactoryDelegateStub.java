/*
 * Turns a binder into an IBitmapDescriptorFactoryDelegate. asInterface returns the in-process
 * implementation registered under the descriptor when there is one, and otherwise a
 * BitmapDescriptorFactoryDelegateProxy that forwards calls. Incoming transactions are not served:
 * onTransact throws NoSuchMethodError.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.BaseStub;

public abstract class BitmapDescriptorFactoryDelegateStub extends BaseStub
    implements IBitmapDescriptorFactoryDelegate
{
  /**
   * A null binder yields null; an object in this process is cast directly, otherwise BitmapDescriptorFactoryDelegateProxy wraps the
   * binder.
   */
  public static IBitmapDescriptorFactoryDelegate asInterface(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    if ((local instanceof IBitmapDescriptorFactoryDelegate))
      return (IBitmapDescriptorFactoryDelegate)local;
    return new BitmapDescriptorFactoryDelegateProxy(binder);
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
  {
    // Unless a subclass overrides this, any transaction sent to a binder of this type fails here.
    throw new NoSuchMethodError();
  }
}
