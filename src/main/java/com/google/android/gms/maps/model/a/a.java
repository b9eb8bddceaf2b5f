package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.bfu;

public interface a extends IInterface {

	public abstract void a();

	public abstract boolean a(a overlay);

	public abstract int b();

	public abstract static class a_2 extends bfu implements a {

		/**
		 * Returns null for a null binder; an object living in this process is cast directly,
		 * otherwise h forwards calls over the binder.
		 */
		public static a a(IBinder binder) {

			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
			if (local instanceof a) {
				return (a) local;
			}
			return new h(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {

			throw new NoSuchMethodError();
		}		
	}
}
