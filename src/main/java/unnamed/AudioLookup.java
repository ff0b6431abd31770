/*
 * A lookup reports to Listener either an error with its response and code, or a result.
 */
package unnamed;

/**
 * A track-info lookup.
 */
public final class AudioLookup {

    private AudioLookup() {
    }

    public interface Listener {
        void onError(String response, int code);

        void onResult(LookupResult result);
    }
}
