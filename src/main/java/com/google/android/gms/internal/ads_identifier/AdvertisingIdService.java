/*
 * Declares the three remote calls of an advertising-ID binder interface, each of which can fail
 * with a RemoteException across processes.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    boolean setLimitAdTrackingEnabled(boolean enabled) throws RemoteException;

    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled() throws RemoteException;
}
