/*
 * Deletes the paths on the background thread and reports one combined result on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already gone counts as deleted. Every path is tried, and &= keeps an
            // earlier failure from being hidden by later successes; no paths at all gives true.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback is optional.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
