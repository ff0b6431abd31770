/*
 * Lets callers ask for the cache state and progress of one url, and be told when that state
 * changes.
 */
package unnamed;

import com.obritra.mp3.CacheItem;

/**
 * Tells the cache state and progress of a url.
 */
public interface CacheStatusProvider {
    CacheItem.CacheState getStatus(String url);

    int getProgress(String url);

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
