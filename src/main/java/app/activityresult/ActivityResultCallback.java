package app.activityresult;

/**
 * Receives the parsed result of a launched request.
 *
 * @param <O> The type of result the contract parses
 */
public interface ActivityResultCallback<O> {
    /**
     * Gets the value the contract's parseResult produced from the raw activity result.
     */
    void onActivityResult(O result);
}
