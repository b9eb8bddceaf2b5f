package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.bft;
import com.google.android.gms.internal.bfv;

public final class g extends bft
    implements e
{
  g(IBinder binder)
  {
    // Must match the descriptor queried in f.a, which decides whether g is used.
    super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
  }

  @Override
  public final String a()
  {
    Parcel reply = a(2, t());
    String str = reply.readString();
    reply.recycle();
    return str;
  }

  @Override
  public final boolean a(e marker)
  {
    Parcel data = t();
    bfv.a(data, marker);
    Parcel reply = a(16, data);
    // The reply is read fully before recycling; a recycled parcel must not be read.
    boolean result = bfv.a(reply);
    reply.recycle();
    return result;
  }

  @Override
  public final String b()
  {
    Parcel reply = a(8, t());
    String str = reply.readString();
    reply.recycle();
    return str;
  }

  @Override
  public final void c()
  {
    // Unlike the other methods, no reply parcel is read or recycled here.
    b(11, t());
  }

  @Override
  public final int d()
  {
    Parcel reply = a(17, t());
    int result = reply.readInt();
    reply.recycle();
    return result;
  }
}
