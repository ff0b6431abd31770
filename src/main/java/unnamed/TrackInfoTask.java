/*
 * Runs a subclass's detail read on a worker thread, where the subclass also sets fromUri, then
 * passes the uri and result to the callback on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

/**
 * Reads a track's details off the main thread and hands them to its callback, or
 * StreamInfo.empty() when it finds none.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, StreamInfo> {

    public interface Callback {
        void onTrackInfo(String fromUri, StreamInfo info);
    }

    private final Callback callback;
    /** The track's uri, for the callback. */
    protected String fromUri = "";

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // After cancel() AsyncTask calls onCancelled instead, so the callback hears nothing.
        callback.onTrackInfo(fromUri, info);
    }
}
