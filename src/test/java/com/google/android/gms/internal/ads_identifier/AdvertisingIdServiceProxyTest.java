/*
 * Checks that AdvertisingIdServiceProxy's calls go through a real Binder transaction to a local
 * Service, which enforces the interface token and answers codes 1, 2 and 6; any other code gets an
 * empty reply and is still reported as handled.
 */
package com.google.android.gms.internal.ads_identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceProxyTest {
    /** The service side: checks the token and answers each code. */
    private static class Service extends Binder {
        final List<String> calls = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            if (code == 1) {
                reply.writeNoException();
                reply.writeString("id-42");
            } else if (code == 2) {
                // Records the boolean read from the request so the test sees what the proxy
                // marshalled.
                calls.add("set " + ParcelHelper.readBoolean(data));
                reply.writeNoException();
                ParcelHelper.writeBoolean(reply, true);
            } else if (code == 6) {
                // Written as an exception reply, which Parcel.readException on the calling side
                // rethrows as SecurityException with this message.
                reply.writeException(new SecurityException("refused"));
            }
            return true;
        }
    }

    @Test
    public void callsCrossTheBinder() throws Exception {
        Service service = new Service();
        AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(service);
        assertEquals("id-42", proxy.getId());
        assertTrue(proxy.setLimitAdTrackingEnabled(false));
        assertEquals(List.of("set true"), service.calls);
        try {
            proxy.isLimitAdTrackingEnabled();
            // assertFalse with true always fails, so this line runs only if no exception came
            // back.
            assertFalse("the remote error is rethrown", true);
        } catch (SecurityException e) {
            assertEquals("refused", e.getMessage());
        }
    }
}
