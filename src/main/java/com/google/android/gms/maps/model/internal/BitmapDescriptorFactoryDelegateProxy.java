/*
 * Client side of the bitmap descriptor factory call: defaultMarkerWithHue writes the interface
 * token and the hue into a parcel, sends it as transaction 5 through BaseProxy, and wraps the
 * strong binder in the reply as an IObjectWrapper.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.BaseProxy;

public final class BitmapDescriptorFactoryDelegateProxy extends BaseProxy
    implements IBitmapDescriptorFactoryDelegate
{
  BitmapDescriptorFactoryDelegateProxy(IBinder binder)
  {
    // Must equal the descriptor queried in BitmapDescriptorFactoryDelegateStub.asInterface, which
    // is what creates this object.
    super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
  }

  @Override
  public final IObjectWrapper defaultMarkerWithHue(float hue)
  {
    Parcel data = obtainAndWriteInterfaceToken();
    data.writeFloat(hue);
    Parcel reply = transactAndReadException(5, data);
    IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
    // The strong binder is read before the reply is recycled; reading it afterwards would be
    // invalid.
    reply.recycle();
    return result;
  }
}
