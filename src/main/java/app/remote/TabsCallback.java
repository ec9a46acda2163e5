package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

// Callback interface that TabsService.newSession hands to the remote service.
public interface TabsCallback extends IInterface {

    // The local binder a TabsServiceProxy writes into the newSession call.
    abstract class TabsCallbackStub extends Binder implements TabsCallback {

        @Override
        public IBinder asBinder() {
            // The stub is itself the binder, so the proxy can write it straight into the
            // newSession call.
            return this;
        }
    }
}
