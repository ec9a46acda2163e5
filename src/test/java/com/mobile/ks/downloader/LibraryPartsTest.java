/*
 * Checks three library pieces on their own under Robolectric: an activity result registry that
 * must hold a dispatched result for a key until a callback registers for it, a binder proxy for
 * the tabs service whose newSession call must go out as transaction 3 carrying the callback
 * binder, and the parcel round trip of ActivityResult. Each test builds its own objects, so the
 * tests share no state.
 */
package com.mobile.ks.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import androidx.core.app.ActivityOptionsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.activityresult.ActivityResult;
import app.activityresult.ActivityResultRegistry;
import app.activityresult.contract.ActivityResultContract;
import app.remote.TabsCallback;
import app.remote.TabsService;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void registryKeepsAResultUntilACallbackIsRegistered() {
        // onLaunch does nothing here, because the test feeds results straight in through
        // dispatchResult instead of launching anything.
        ActivityResultRegistry registry = new ActivityResultRegistry() {
            @Override
            public <I, O> void onLaunch(int requestCode, ActivityResultContract<I, O> contract, I input,
                                        ActivityOptionsCompat options) {
            }
        };
        ActivityResultContract<String, String> contract = new ActivityResultContract<String, String>() {
            @Override
            public String parseResult(int resultCode, Intent intent) {
                return resultCode + ":" + intent.getStringExtra("value");
            }
        };
        List<String> results = new ArrayList<>();
        // Registering and then at once unregistering leaves the key known to the registry with no
        // live callback, which is the state under test.
        registry.register("pick", contract, results::add).unregister();
        int requestCode = registry.generateRequestCode("pick");
        // dispatchResult still returns true with no callback present, so the result was accepted
        // and held.
        assertTrue(registry.dispatchResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("value", "a")));

        registry.register("pick", contract, results::add);
        // Registering again delivers the held result once: RESULT_OK is -1 and the extra is a, so
        // parseResult gives -1:a.
        assertEquals(List.of("-1:a"), results);
    }

    @Test
    public void newSessionIsTransactionThreeWithTheServiceToken() throws Exception {
        List<Integer> codes = new ArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                codes.add(code);
                // enforceInterface throws if the proxy did not write this descriptor first, so a
                // wrong interface token fails the call.
                data.enforceInterface("android.support.customtabs.ICustomTabsService");
                // Within one process readStrongBinder hands back the local Binder object, so this
                // passes only if the proxy wrote the callback stub itself.
                assertTrue(data.readStrongBinder() instanceof TabsCallback.TabsCallbackStub);
                reply.writeNoException();
                // No exception followed by 1, which the proxy reads as a true result.
                reply.writeInt(1);
                return true;
            }
        };
        TabsService proxy = new TabsService.TabsServiceStub.TabsServiceProxy(service);
        assertTrue(proxy.newSession(new TabsCallback.TabsCallbackStub() {
        }));
        assertEquals(List.of(3), codes);
    }

    @Test
    public void activityResultSurvivesParcellingWithAndWithoutData() {
        for (Intent data : new Intent[]{new Intent("pick").putExtra("value", "a"), null}) {
            Parcel parcel = Parcel.obtain();
            new ActivityResult(Activity.RESULT_OK, data).writeToParcel(parcel, 0);
            // Rewinds to the start, because reading continues from the write position and would
            // otherwise find no data.
            parcel.setDataPosition(0);
            ActivityResult result = ActivityResult.CREATOR.createFromParcel(parcel);
            assertEquals(Activity.RESULT_OK, result.resultCode);
            // Compares the value extra and treats a missing Intent as null, so one check covers
            // both loop cases.
            assertEquals(data == null ? null : "a", result.data == null ? null : result.data.getStringExtra("value"));
            parcel.recycle();
        }
    }
}
