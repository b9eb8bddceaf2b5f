package com.google.android.gms.maps.model.internal;

import android.os.IInterface;

/**
 * Each method maps to one numbered remote call made in MarkerDelegateProxy.
 */
public abstract interface IMarkerDelegate extends IInterface
{
  public abstract String getId();

  public abstract boolean equalsRemote(IMarkerDelegate marker);

  public abstract String getSnippet();

  public abstract void showInfoWindow();

  public abstract int hashCodeRemote();
}
