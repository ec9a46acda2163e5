package app.activityresult;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import app.activityresult.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Maps string keys to random request codes and routes each result by code to the key's callback.
 * It holds results that arrive while no callback is registered.
 */
public abstract class ActivityResultRegistry {

    // 生成请求码Key
    public Random random = new Random();

    // -- Bookkeeping for unique integer request codes ---------------------- //

    /**
     * Map from RequestCode to Key.
     */
    public final Map<Integer, String> requestCodeToKey = new HashMap<>();
    /**
     * Map from Key to RequestCode.
     */
    public final Map<String, Integer> keyToRequestCode = new HashMap<>();

    public static class LifecycleContainer {

        public final Lifecycle lifecycle;

        public final ArrayList<LifecycleEventObserver> observers;

        public LifecycleContainer(Lifecycle lifecycle) {
            this.lifecycle = lifecycle;
            this.observers = new ArrayList<>();
        }
    }

    /**
     * Map from Key to LifecycleContainer.
     */
    public final Map<String, LifecycleContainer> keyToLifecycleContainer = new HashMap<>();

    /**
     * Keys that have been launched and are still waiting for a result.
     */
    public ArrayList<String> launchedKeys = new ArrayList<>();

    // -- ActivityResultRegistry implementation ---------------------- //

    /**
     * Holds a result callback together with the contract that parses its result.
     *
     * @param <O> The type of data the contract returns
     */
    public static class ContractCallback<O> {

        public final ActivityResultCallback<O> callback;

        public final ActivityResultContract<?, O> contract;

        public ContractCallback(
                ActivityResultCallback<O> callback,
                ActivityResultContract<?, O> contract) {
            this.callback = callback;
            this.contract = contract;
        }
    }

    public final transient Map<String, ContractCallback<?>> keyToCallbackContract =
            new HashMap<>();

    /**
     * Holds already parsed outputs, which register delivers as they are.
     */
    public final Map<String, Object> pendingResults = new HashMap<>();

    /**
     * Holds raw ActivityResults, which register parses with its contract.
     */
    public final Bundle pendingResultBundle = new Bundle();

    /**
     * Delivers a result to the callback registered for the request code, or keeps it
     * until a callback is registered.
     */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        // A code that was never issued or has been released returns false and stores nothing.
        String key = requestCodeToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        // remove drops one occurrence, so a key launched twice stays listed until two results
        // arrive.
        launchedKeys.remove(key);
        ContractCallback callbackAndContract = keyToCallbackContract.get(key);
        // With no callback the raw result is kept and any older parsed result is discarded, so
        // only the latest is delivered on the next register.
        if (callbackAndContract == null || callbackAndContract.callback == null) {
            pendingResults.remove(key);
            pendingResultBundle.putParcelable(key, new ActivityResult(resultCode, data));
            return true;
        }
        //noinspection unchecked
        callbackAndContract.callback.onActivityResult(
                callbackAndContract.contract.parseResult(resultCode, data));
        return true;
    }

    /**
     * Registers a callback for the key and delivers any result that arrived before
     * the registration.
     */
    public final <I, O> ActivityResultLauncher<I> register(
            final String key,
            final ActivityResultContract<I, O> contract,
            final ActivityResultCallback<O> callback) {
        // A key keeps its existing code; registering again replaces the previous callback.
        int requestCode = generateRequestCode(key);
        keyToCallbackContract.put(key, new ContractCallback<>(callback, contract));

        // Parsed pending output is delivered before the raw bundle entry; when both exist the
        // callback runs twice.
        if (pendingResults.containsKey(key)) {
            //noinspection unchecked
            O output = (O) pendingResults.get(key);
            pendingResults.remove(key);
            callback.onActivityResult(output);
        }

        final ActivityResult activityResult =
                pendingResultBundle.getParcelable(key);
        if (activityResult != null) {
            pendingResultBundle.remove(key);
            callback.onActivityResult(contract.parseResult(activityResult.resultCode, activityResult.data));
        }

        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input, ActivityOptionsCompat options) {
                launchedKeys.add(key);
                // Uses the key's current code if it is still mapped, otherwise the code captured
                // at registration. onLaunch always receives null options from this launcher.
                Integer innerCode = keyToRequestCode.get(key);
                onLaunch(innerCode != null ? innerCode : requestCode, contract, input, null);
            }

            @Override
            public void unregister() {
                ActivityResultRegistry.this.unregister(key);
            }
        };
    }

    public final int generateRequestCode(String key) {
        Integer existing = keyToRequestCode.get(key);
        if (existing != null) {
            return existing;
        }

        // Loop over and over until we find a number we haven't used before
        int nextRequestCode;
        do {
            // nextInt yields 0..2147418111, so codes span 65536..2147483647 (Integer.MAX_VALUE).
            // They are never below 65536 and the sum cannot overflow.
            nextRequestCode = random.nextInt(2147418112) + 65536;
        }
        while (requestCodeToKey.containsKey(nextRequestCode));
        // Both maps are written together and must remain inverses of each other.
        requestCodeToKey.put(nextRequestCode, key);
        keyToRequestCode.put(key, nextRequestCode);

        return nextRequestCode;
    }

    /**
     * Starts the request for the given contract and input under the given request code.
     */
    public abstract <I, O> void onLaunch(
            int requestCode,
            ActivityResultContract<I, O> contract,
            @SuppressLint("UnknownNullness") I input,
            ActivityOptionsCompat options);

    /**
     * Removes the key's callback, pending results and lifecycle observers, and releases
     * its request code unless a launch for the key is still outstanding.
     */
    public final void unregister(String key) {
        // A key with an outstanding launch keeps its code, so a late result is still matched and
        // held for a later register.
        if (!launchedKeys.contains(key)) {
            Integer removedRequestCode = keyToRequestCode.remove(key);
            if (removedRequestCode != null) {
                requestCodeToKey.remove(removedRequestCode);
            }
        }
        keyToCallbackContract.remove(key);
        if (pendingResults.containsKey(key)) {
            Log.w(
                    "ActivityResultRegistry",
                    "Dropping pending result for request " + key + ": " + pendingResults.get(key));
            pendingResults.remove(key);
        }
        if (pendingResultBundle.containsKey(key)) {
            Log.w(
                    "ActivityResultRegistry",
                    "Dropping pending result for request " + key + ": " + pendingResultBundle.getParcelable(key));
            pendingResultBundle.remove(key);
        }
        LifecycleContainer wrappedLifecycle = keyToLifecycleContainer.get(key);
        if (wrappedLifecycle != null) {
            for (LifecycleEventObserver observer : wrappedLifecycle.observers) {
                wrappedLifecycle.lifecycle.removeObserver(observer);
            }
            wrappedLifecycle.observers.clear();
            keyToLifecycleContainer.remove(key);
        }
    }
}
