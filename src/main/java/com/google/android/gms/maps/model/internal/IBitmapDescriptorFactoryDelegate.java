/*
 * Binder interface with a single call that takes a hue and returns a wrapped object.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public abstract interface IBitmapDescriptorFactoryDelegate extends IInterface
{
  public abstract IObjectWrapper defaultMarkerWithHue(float hue);
}
