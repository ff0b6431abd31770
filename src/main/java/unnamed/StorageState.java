/*
 * Checks external storage state; a read-only mount or any state other than MEDIA_MOUNTED counts as
 * unavailable.
 */
package unnamed;

import android.os.Environment;

public final class StorageState {

    private StorageState() {
    }

    /**
     * Whether external storage, where cached audio lives, is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
