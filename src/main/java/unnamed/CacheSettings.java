/*
 * Both answers are worked out from the storage state again on every call, never cached.
 */
package unnamed;

import android.os.Environment;

/**
 * Whether cached audio can be used, and whether queued items may be downloaded, by the state of
 * external storage.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCachingEnabled() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts as enabled, since files already cached can still be read.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isAutoCacheEnabled() {
        return StorageState.isAvailable();
    }
}
