/*
 * Checks under Robolectric that the proxy each delegate's stub gives from asInterface turns calls
 * into binder transactions and decodes the replies. Three far-side stubs (marker, polyline and
 * bitmap-descriptor factory) override onTransact. Each one checks the interface token, writes the
 * reply header and answers only the call codes its test uses, with fixed values that the
 * assertions then expect. Each test wraps a far-side binder, asserts the proxy class, then calls
 * through it. It checks both the values returned and the effects recorded on the far-side object.
 */
package com.google.android.gms.maps.model.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The marker, polyline and bitmap-descriptor delegates: the proxy that the Stub's asInterface
 * gives for a binder calls the far side, and reads back what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderDelegatesTest {

    /**
     * Interface tokens that each onTransact enforces; a proxy writing any other descriptor makes
     * Parcel.enforceInterface throw instead of answering.
     */
    private static final String MARKER = "com.google.android.gms.maps.model.internal.IMarkerDelegate";
    private static final String POLYLINE = "com.google.android.gms.maps.model.internal.IPolylineDelegate";
    private static final String FACTORY = "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate";

    // The far side of a marker: answers the call codes of MarkerDelegateProxy
    private static class RemoteMarker extends MarkerDelegateStub {
        /**
         * Counts showInfoWindow calls, so the test can see that one proxy call reached the far
         * side exactly once.
         */
        int shown;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Both the token check and the no-exception header come before the switch, so every
            // handled code replies with the header the proxy reads first.
            data.enforceInterface(MARKER);
            reply.writeNoException();
            switch (code) {
                // The codes are the ones the proxy sends for each method; a proxy sending a
                // different code falls through to default and gets no answer.
                case 2: reply.writeString(getId()); break;
                case 8: reply.writeString(getSnippet()); break;
                case 11: showInfoWindow(); break;
                // The proxy sends the other delegate as a strong binder; it is wrapped again here
                // and compared by identity with this stub, so a delegate equals only one built
                // over the same binder.
                case 16: reply.writeInt(equalsRemote(MarkerDelegateStub.asInterface(data.readStrongBinder())) ? 1 : 0); break;
                case 17: reply.writeInt(hashCodeRemote()); break;
                // Unknown codes return false, so the transaction counts as unhandled.
                default: return false;
            }
            return true;
        }

        public String getId() { return "m7"; }
        /**
         * Identity comparison of binders: true only when the argument's binder is this very
         * object.
         */
        public boolean equalsRemote(IMarkerDelegate other) { return other.asBinder() == this; }
        public String getSnippet() { return "3"; }
        public void showInfoWindow() { shown++; }
        public int hashCodeRemote() { return 42; }
    }

    // The far side of a polyline: answers the call codes of PolylineDelegateProxy
    private static class RemotePolyline extends IPolylineDelegate.Stub {
        boolean removed;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(POLYLINE);
            reply.writeNoException();
            switch (code) {
                case 1: remove(); break;
                // Polyline uses different call codes from the marker for equality (15) and hash
                // (16); the same unwrap-and-compare as the marker decides the answer.
                case 15: reply.writeInt(equalsRemote(IPolylineDelegate.Stub.asInterface(data.readStrongBinder())) ? 1 : 0); break;
                case 16: reply.writeInt(hashCodeRemote()); break;
                default: return false;
            }
            return true;
        }

        public void remove() { removed = true; }
        public boolean equalsRemote(IPolylineDelegate other) { return other.asBinder() == this; }
        /**
         * A fixed hash that the test reads back through the proxy.
         */
        public int hashCodeRemote() { return 7; }
    }

    // A default marker icon handed over the binder
    private static class Icon extends IObjectWrapper.Stub {
        /**
         * The hue as it arrived, read back by the test after the round trip.
         */
        final float hue;

        Icon(float hue) { this.hue = hue; }
    }

    // The far side of the descriptor factory: answers call 5 of BitmapDescriptorFactoryDelegateProxy
    private static class RemoteFactory extends BitmapDescriptorFactoryDelegateStub {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(FACTORY);
            // The token is enforced before the code check, so even an unhandled call with a wrong
            // token throws rather than returning false.
            if (code != 5) {
                return false;
            }
            reply.writeNoException();
            // Reads the float hue that the proxy wrote and answers with the new icon's binder.
            reply.writeStrongBinder(defaultMarkerWithHue(data.readFloat()).asBinder());
            return true;
        }

        public IObjectWrapper defaultMarkerWithHue(float hue) { return new Icon(hue); }
    }

    @Test
    public void markerProxyReadsIdSnippetAndEquality() {
        RemoteMarker remote = new RemoteMarker();
        // Wraps the far side's binder so that calls go through a proxy, as the next assertion
        // checks, rather than straight to the object.
        IMarkerDelegate marker = MarkerDelegateStub.asInterface(remote.asBinder());

        assertTrue(marker instanceof MarkerDelegateProxy);
        assertEquals("m7", marker.getId());
        assertEquals("3", marker.getSnippet());
        marker.showInfoWindow();
        assertEquals(1, remote.shown);
        // Passing the proxy itself sends the far side its own binder, so the identity check
        // answers true; a second RemoteMarker answers false.
        assertTrue(marker.equalsRemote(marker));
        assertFalse(marker.equalsRemote(MarkerDelegateStub.asInterface(new RemoteMarker().asBinder())));
        assertEquals(42, marker.hashCodeRemote());

        // a binder of this process gives its own object; none gives none
        remote.attachInterface(remote, MARKER);
        // Once the stub is attached under the marker token, asInterface finds the local object and
        // returns it without a proxy.
        assertSame(remote, MarkerDelegateStub.asInterface(remote.asBinder()));
        assertNull(MarkerDelegateStub.asInterface((IBinder) null));
    }

    @Test
    public void polylineProxyRemovesAndCompares() {
        RemotePolyline remote = new RemotePolyline();
        // Same pattern for the polyline: a proxy over the far side's binder, checked through
        // equality, hash and remove.
        IPolylineDelegate line = IPolylineDelegate.Stub.asInterface(remote.asBinder());

        assertTrue(line instanceof PolylineDelegateProxy);
        assertTrue(line.equalsRemote(line));
        assertFalse(line.equalsRemote(IPolylineDelegate.Stub.asInterface(new RemotePolyline().asBinder())));
        assertEquals(7, line.hashCodeRemote());
        line.remove();
        // remove sends no reply value, so the far side's flag is the only evidence that the call
        // went through.
        assertTrue(remote.removed);
    }

    @Test
    public void defaultMarkerHueGoesOverAndBack() {
        // The factory proxy is built over a RemoteFactory binder, which answers only call 5.
        IBitmapDescriptorFactoryDelegate factory = BitmapDescriptorFactoryDelegateStub.asInterface(new RemoteFactory().asBinder());

        assertTrue(factory instanceof BitmapDescriptorFactoryDelegateProxy);
        // The cast holds only if the icon binder in the reply resolves back to the same Icon
        // object. A delta of 0 demands the hue come back exactly as 90.
        assertEquals(90f, ((Icon) factory.defaultMarkerWithHue(90f)).hue, 0f);
    }
}
