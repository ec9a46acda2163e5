package app.activityresult.contract;

import android.content.Intent;

/**
 * Turns an activity's raw result into the output a callback receives.
 *
 * @param <I> The type of input a launch takes
 * @param <O> The type of output parseResult gives
 */
public abstract class ActivityResultContract<I, O> {

    /**
     * resultCode is the activity's result code; intent is null when the activity set no result
     * data.
     */
    public abstract O parseResult(int resultCode, Intent intent);
}
