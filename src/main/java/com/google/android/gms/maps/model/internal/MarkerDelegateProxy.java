/*
 * Client side of IMarkerDelegate over a binder. Each method starts a parcel with the interface
 * token, adds its argument if it has one, and sends one numbered transaction. It then reads the
 * result from the reply. The codes 2, 8, 11, 16 and 17 must match the numbering the remote side
 * expects. Every reply that is read is recycled after its value is taken.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.BaseProxy;
import com.google.android.gms.internal.Codecs;

public final class MarkerDelegateProxy extends BaseProxy
    implements IMarkerDelegate
{
  MarkerDelegateProxy(IBinder binder)
  {
    // Must match the descriptor queried in MarkerDelegateStub.asInterface, which decides whether
    // this proxy is used.
    super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
  }

  @Override
  public final String getId()
  {
    Parcel reply = transactAndReadException(2, obtainAndWriteInterfaceToken());
    String str = reply.readString();
    reply.recycle();
    return str;
  }

  @Override
  public final boolean equalsRemote(IMarkerDelegate marker)
  {
    Parcel data = obtainAndWriteInterfaceToken();
    Codecs.writeStrongBinder(data, marker);
    Parcel reply = transactAndReadException(16, data);
    // The value is read before recycle(), because a recycled parcel goes back to the pool and must
    // not be read.
    boolean result = Codecs.readBoolean(reply);
    reply.recycle();
    return result;
  }

  @Override
  public final String getSnippet()
  {
    Parcel reply = transactAndReadException(8, obtainAndWriteInterfaceToken());
    String str = reply.readString();
    reply.recycle();
    return str;
  }

  @Override
  public final void showInfoWindow()
  {
    // Nothing comes back, so this method has no reply of its own to read or recycle.
    transactAndReadExceptionReturnVoid(11, obtainAndWriteInterfaceToken());
  }

  @Override
  public final int hashCodeRemote()
  {
    Parcel reply = transactAndReadException(17, obtainAndWriteInterfaceToken());
    int result = reply.readInt();
    reply.recycle();
    return result;
  }
}
