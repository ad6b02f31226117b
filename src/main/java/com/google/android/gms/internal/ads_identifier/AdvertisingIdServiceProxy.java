/*
 * Client-side stub that turns each interface method into a binder transaction: it builds a request
 * through the base class, sends it under a fixed code, reads one value from the reply and recycles
 * the reply.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends AdvertisingIdServiceBase implements AdvertisingIdService {

    AdvertisingIdServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    // Always sends true; the argument is not used.
    @Override
    public final boolean setLimitAdTrackingEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeBoolean(data, true);
        Parcel reply = transact(2, data);
        boolean b = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return b;
    }

    @Override
    public final String getId() throws RemoteException {
        // Sends code 1 with no arguments beyond the interface token; the reply is recycled only
        // after the string has been read from it.
        Parcel reply = transact(1, obtainData());
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        // Same pattern under code 6: token only, with one boolean read back through ParcelHelper.
        Parcel reply = transact(6, obtainData());
        boolean b = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return b;
    }
}
