package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.BaseStub;

public interface IPolylineDelegate extends IInterface {

	public abstract void remove();

	public abstract boolean equalsRemote(IPolylineDelegate overlay);

	public abstract int hashCodeRemote();

	public abstract static class Stub extends BaseStub implements IPolylineDelegate {

		/**
		 * Returns null for a null binder; an object living in this process is cast directly,
		 * otherwise PolylineDelegateProxy forwards calls over the binder.
		 */
		public static IPolylineDelegate asInterface(IBinder binder) {

			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
			if (local instanceof IPolylineDelegate) {
				return (IPolylineDelegate) local;
			}
			return new PolylineDelegateProxy(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {

			throw new NoSuchMethodError();
		}		
	}
}
