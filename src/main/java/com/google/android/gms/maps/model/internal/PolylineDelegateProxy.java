/*
 * Forwards IPolylineDelegate calls over a binder. remove sends transaction 1 with only the
 * interface token. equalsRemote sends 15 with the other polyline written after the token and reads
 * a boolean. hashCodeRemote sends 16 and reads an int. Each reply parcel is recycled once its
 * value is read.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.BaseProxy;
import com.google.android.gms.internal.Codecs;

public final class PolylineDelegateProxy extends BaseProxy implements IPolylineDelegate {

	PolylineDelegateProxy(IBinder binder) {

		// This descriptor must stay identical to the one queried in IPolylineDelegate.Stub.asInterface.
		super(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
	}

	@Override
	public final void remove() {

		transactAndReadExceptionReturnVoid(1, obtainAndWriteInterfaceToken());
	}

	@Override
	public final boolean equalsRemote(IPolylineDelegate overlay) {

		Parcel data = obtainAndWriteInterfaceToken();
		Codecs.writeStrongBinder(data, overlay);
		Parcel replyData = transactAndReadException(15, data);
		boolean result = Codecs.readBoolean(replyData);
		replyData.recycle();
		return result;
	}

	@Override
	public final int hashCodeRemote() {

		Parcel replyData = transactAndReadException(16, obtainAndWriteInterfaceToken());
		int result = replyData.readInt();
		replyData.recycle();
		return result;
	}
}
