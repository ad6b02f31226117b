/*
 * Wraps a remote binder and gives subclasses two helpers: obtainData starts a request parcel with
 * the interface token, and transact sends it and returns the reply after rethrowing any exception
 * the remote side wrote into it.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class AdvertisingIdServiceBase implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    /**
     * Callers write their arguments after the token and must pass the parcel to transact, which
     * recycles it.
     */
    protected final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * The caller owns the returned reply and must recycle it after reading; the data parcel is
     * recycled here in the finally block.
     */
    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    protected AdvertisingIdServiceBase(IBinder remote, String descriptor) {
        this.remote = remote;
        // The passed descriptor is ignored; the interface name is fixed.
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
