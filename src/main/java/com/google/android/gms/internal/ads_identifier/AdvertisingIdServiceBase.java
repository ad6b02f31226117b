package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for binder proxies. It builds request parcels that start with the interface token and sends
 * them to the remote binder.
 */
public class AdvertisingIdServiceBase implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    /**
     * The token goes first so the receiving side can check that the call is meant for this
     * interface.
     */
    protected final Parcel obtainData() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(descriptor);
        return obtain;
    }

    /**
     * Always recycles the request parcel. The caller owns the returned reply and must recycle it.
     * readException rethrows an error reported by the remote side.
     */
    protected final Parcel transact(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            remote.transact(i, parcel, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    protected AdvertisingIdServiceBase(IBinder iBinder, String str) {
        this.remote = iBinder;
        // The passed descriptor is ignored; the interface name is fixed.
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
