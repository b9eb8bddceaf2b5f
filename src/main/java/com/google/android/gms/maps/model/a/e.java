package com.google.android.gms.maps.model.a;

import android.os.IInterface;

/**
 * Each method maps to one numbered remote call made in g.
 */
public abstract interface e extends IInterface
{
  public abstract String a();

  public abstract boolean a(e marker);

  public abstract String b();

  public abstract void c();

  public abstract int d();
}
