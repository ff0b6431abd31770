/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static is* helpers can check progress from elsewhere, and each
 * outcome goes out as a local broadcast. The static currentPlaylist passes work between steps:
 * LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. A CANCEL intent is caught in
 * onStartCommand before it is queued, and flags the running loader or expander so the worker's
 * later checks report a cancelled status.
 */
package com.obritra.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Podcast37564_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    /**
     * Holds the last status written; broadcastError and the not-loaded broadcast send its name,
     * and onDestroy checks it before touching the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance of the service and by callers through the static accessors; it is
     * null until a load succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Podcast37564_PlaylistManager() {
        super("Podcast37564_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted however old it is; without the extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.obritra.mp3.Podcast37564.PlaylistManager.action.LOAD",
                null, context, Podcast37564_PlaylistManager.class);
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed. Each outcome except cancel leaves its own status (STALE, NOT_FOUND, ERROR_LOADING)
     * for the caller to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                final long timeNow = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancel during open skips reading and sets no status here; onHandleIntent then
                // sees the cancelled loader and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = timeNow - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    // Example: with a max age of 86,400,000 ms, a file written 90,000,000 ms ago
                    // gives STALE and null.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                // A loader can report failure without throwing, and this maps that case to
                // ERROR_LOADING.
                if (loader.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the status that updateStatus stored, so any component with a context can check
     * progress without binding to the service. It returns UNKNOWN when nothing is stored, and a
     * stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.obritra.mp3.Podcast37564.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Prefix shared by the action and broadcast strings; for example, this prefix plus
     * "action.LOAD" gives the LOAD action.
     */
    public static String getActionPrefix() {
        return "com.obritra.mp3.Podcast37564.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success, writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with
     * the filename. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING and an error broadcast. Storing the writer in loader makes it visible to
     * onStartCommand's cancel path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field and saves the name with commit, which writes synchronously, so a readStatus
     * call right afterwards sees the new value. If the prefs or editor is missing, the field is
     * still updated.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.obritra.mp3.Podcast37564.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * The status name tells receivers which failure or cancel happened. The filename and playlist
     * ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.obritra.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any context and
     * report the last recorded step.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only to receivers inside this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader's state is left alone so the write is not marked cancelled; the
        // expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.obritra.mp3.Podcast37564.PlaylistManager.action.LOAD".equals(action)) {
            // Status moves to LOADING before the filename check, so a request with no filename
            // still passes through LOADING before ending in ERROR_LOADING.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME");

            // The default max age is one day: 60 * 60 * 24 * 1000 = 86,400,000 ms.
            final long maxAgeMsecs = intent.getLongExtra(
                    "com.obritra.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000L);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMsecs);

            // Cancellation overrides any result: a playlist that was already read is dropped, and
            // no PLAYLIST_LOADED is sent.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the one that EXPAND and SAVE work on.
                    Podcast37564_PlaylistManager.currentPlaylist = playlist;
                    result.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", filename);
                    result.putExtra("com.obritra.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
            } else {
                Intent result = new Intent();
                result.setAction("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Usually STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, which tells
                // receivers why nothing was loaded.
                result.putExtra("com.obritra.mp3.PlaylistManager.extra.STATUS", status.name());
                result.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(result);
            }
            return;
        } else if ("com.obritra.mp3.Podcast37564.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever the last LOAD or setCurrentPlaylist left; if there is none,
            // it reports ERROR_EXPANDING.
            final Playlist playlistToExpand = Podcast37564_PlaylistManager.currentPlaylist;
            if (playlistToExpand == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlistToExpand.id;
            // Each extra names a string-array resource; a missing extra gives 0.
            final int trackFilesStringArrayId = intent.getIntExtra(
                    "com.obritra.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
            final int trackTitlesStringArrayId = intent.getIntExtra(
                    "com.obritra.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int trackDescriptionsStringArrayId = intent.getIntExtra(
                    "com.obritra.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesStringArrayId = intent.getIntExtra(
                    "com.obritra.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filenameToSave = intent.getStringExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME");
            // Because !"".equals(null) is true, a null filename with SAVE_AFTER_EXPANDING set
            // still reaches savePlaylist, which then reports ERROR_SAVING; only an empty filename
            // skips the save.
            final boolean saveAfter = !"".equals(filenameToSave)
                    && intent.getBooleanExtra("com.obritra.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expanded = null;
            // A cancel that arrived before this point stops the request before any expander is
            // built.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(
                            playlistToExpand.id,
                            playlistToExpand.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(trackFilesStringArrayId);
                        String[] titles = resources.getStringArray(trackTitlesStringArrayId);
                        String[] descriptions = resources.getStringArray(trackDescriptionsStringArrayId);
                        String[] trackTypes = resources.getStringArray(trackTypesStringArrayId);

                        // The source playlist's timestamp, description, filename and category are
                        // copied onto the expander before the tracks are added and built.
                        expander.timestamp = playlistToExpand.timestamp;
                        expander.description = playlistToExpand.description;
                        expander.filename = playlistToExpand.filename;
                        expander.category = playlistToExpand.category;
                        expanded = expander.addTracks(
                                files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during addTracks or build turns any result into CANCELLED_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast is sent and before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent result = new Intent();
                    result.setAction("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    Podcast37564_PlaylistManager.currentPlaylist = expanded;
                    result.putExtra("com.obritra.mp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(result);
                }
                // The save runs after PLAYLIST_EXPANDED is sent, so receivers learn of the
                // expansion even if the save then fails.
                if (saveAfter) {
                    savePlaylist(expanded, filenameToSave);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if ("com.obritra.mp3.Podcast37564.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, and a null currentPlaylist there ends in
            // ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            final Playlist playlistToSave = Podcast37564_PlaylistManager.currentPlaylist;
            final String filenameToSave = intent
                    .getStringExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME");
            savePlaylist(playlistToSave, filenameToSave);
            return;
        } else if ("com.obritra.mp3.Podcast37564.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obritra.mp3.Podcast37564.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
