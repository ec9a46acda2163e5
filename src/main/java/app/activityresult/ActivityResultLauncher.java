package app.activityresult;

import androidx.core.app.ActivityOptionsCompat;

/**
 * Returned by ActivityResultRegistry.register: starts the request for its key, or gives the key up.
 *
 * @param <I> The type of input the contract takes
 */
public abstract class ActivityResultLauncher<I> {

    /**
     * Starts the request for this launcher's key with the given input and start options.
     */
    public abstract void launch(I input, ActivityOptionsCompat options);

    /**
     * Gives the key up; call it once the result is no longer wanted.
     */
    public abstract void unregister();
}
