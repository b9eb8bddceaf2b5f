package com.google.android.gms.maps.model.a;

import android.os.IInterface;

public abstract interface b extends IInterface
{
  /**
   * The hue goes over the binder unchanged as a float, with no range check here.
   */
  public abstract com.google.android.gms.b.a a(float hue);
}
