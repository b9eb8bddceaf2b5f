package com.google.android.gms.maps.model.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The marker, polyline and bitmap-descriptor delegates: the proxy that the Stub's a(IBinder)
 * gives for a binder calls the far side, and reads back what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderDelegatesTest {

    private static final String MARKER = "com.google.android.gms.maps.model.internal.IMarkerDelegate";
    private static final String POLYLINE = "com.google.android.gms.maps.model.internal.IPolylineDelegate";
    private static final String FACTORY = "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate";

    // The far side of a marker: answers the call codes of g
    private static class RemoteMarker extends f {
        int shown;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(MARKER);
            reply.writeNoException();
            switch (code) {
                case 2: reply.writeString(a()); break;
                case 8: reply.writeString(b()); break;
                case 11: c(); break;
                case 16: reply.writeInt(a(f.a(data.readStrongBinder())) ? 1 : 0); break;
                case 17: reply.writeInt(d()); break;
                default: return false;
            }
            return true;
        }

        public String a() { return "m7"; }
        public boolean a(e other) { return other.asBinder() == this; }
        public String b() { return "3"; }
        public void c() { shown++; }
        public int d() { return 42; }
    }

    // The far side of a polyline: answers the call codes of h
    private static class RemotePolyline extends a.a_2 {
        boolean removed;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(POLYLINE);
            reply.writeNoException();
            switch (code) {
                case 1: a(); break;
                case 15: reply.writeInt(a(a.a_2.a(data.readStrongBinder())) ? 1 : 0); break;
                case 16: reply.writeInt(b()); break;
                default: return false;
            }
            return true;
        }

        public void a() { removed = true; }
        public boolean a(a other) { return other.asBinder() == this; }
        public int b() { return 7; }
    }

    // A default marker icon handed over the binder
    private static class Icon extends com.google.android.gms.b.a.a_2 {
        final float hue;

        Icon(float hue) { this.hue = hue; }
    }

    // The far side of the descriptor factory: answers call 5 of d
    private static class RemoteFactory extends c {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(FACTORY);
            if (code != 5) {
                return false;
            }
            reply.writeNoException();
            reply.writeStrongBinder(a(data.readFloat()).asBinder());
            return true;
        }

        public com.google.android.gms.b.a a(float hue) { return new Icon(hue); }
    }

    @Test
    public void markerProxyReadsIdSnippetAndEquality() {
        RemoteMarker remote = new RemoteMarker();
        e marker = f.a(remote.asBinder());

        assertTrue(marker instanceof g);
        assertEquals("m7", marker.a());
        assertEquals("3", marker.b());
        marker.c();
        assertEquals(1, remote.shown);
        assertTrue(marker.a(marker));
        assertFalse(marker.a(f.a(new RemoteMarker().asBinder())));
        assertEquals(42, marker.d());

        // a binder of this process gives its own object; none gives none
        remote.attachInterface(remote, MARKER);
        assertSame(remote, f.a(remote.asBinder()));
        assertNull(f.a((IBinder) null));
    }

    @Test
    public void polylineProxyRemovesAndCompares() {
        RemotePolyline remote = new RemotePolyline();
        a line = a.a_2.a(remote.asBinder());

        assertTrue(line instanceof h);
        assertTrue(line.a(line));
        assertFalse(line.a(a.a_2.a(new RemotePolyline().asBinder())));
        assertEquals(7, line.b());
        line.a();
        assertTrue(remote.removed);
    }

    @Test
    public void defaultMarkerHueGoesOverAndBack() {
        b factory = c.a(new RemoteFactory().asBinder());

        assertTrue(factory instanceof d);
        assertEquals(90f, ((Icon) factory.a(90f)).hue, 0f);
    }
}
