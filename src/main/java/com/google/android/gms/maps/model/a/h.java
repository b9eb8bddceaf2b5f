package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.bft;
import com.google.android.gms.internal.bfv;

public final class h extends bft implements a {

	h(IBinder binder) {

		// This descriptor must stay identical to the one queried in a.a_2.a.
		super(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
	}

	@Override
	public final void a() {

		b(1, t());
	}

	@Override
	public final boolean a(a overlay) {

		Parcel data = t();
		bfv.a(data, overlay);
		Parcel replyData = a(15, data);
		boolean result = bfv.a(replyData);
		// The reply is read fully before recycling; a recycled parcel must not be read.
		replyData.recycle();
		return result;
	}

	@Override
	public final int b() {

		Parcel replyData = a(16, t());
		int result = replyData.readInt();
		replyData.recycle();
		return result;
	}
}
