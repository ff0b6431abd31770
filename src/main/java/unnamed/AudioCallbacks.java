/*
 * Groups two empty marker interfaces under a holder class that cannot be instantiated.
 */
package unnamed;

/**
 * What a player screen is for the playback and the cache; nothing calls these yet.
 */
public final class AudioCallbacks {

    private AudioCallbacks() {
    }

    public interface PlaybackCallback {
    }

    public interface CacheCallback {
    }
}
