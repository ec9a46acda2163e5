/*
 * Marshals two service calls into binder transactions on a remote IBinder held by the nested
 * proxy. Each call obtains a request and a reply Parcel, writes the interface token and its
 * argument, and makes a blocking transact. It then rethrows any exception the remote side reported
 * and reads back an int, where nonzero means true. Both Parcels are recycled in a finally block,
 * whether the call returns or throws.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Client side of the custom tabs service binder interface.
public interface TabsService extends IInterface {

    boolean newSession(TabsCallback callback) throws RemoteException;

    boolean warmup(long flags) throws RemoteException;

    // Stub implementation.
    abstract class TabsServiceStub extends Binder implements TabsService {

        public static final int DEFAULT_FLAGS = 0;

        // Forwards the service calls to the remote binder.
        public static class TabsServiceProxy implements TabsService {

            // Used to make interprocess calls.
            public IBinder remote;

            public TabsServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean newSession(TabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first so the receiving side can check it before
                    // reading the argument.
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // The callback is cast to the stub type to be written as a binder, so a
                    // callback of any other class throws ClassCastException here.
                    data.writeStrongBinder((TabsCallback.TabsCallbackStub) callback);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(flags);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
