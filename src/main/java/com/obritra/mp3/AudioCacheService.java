/*
 * Keeps a map of audio URLs to cached files for the currently selected cache file, and drives the
 * worker services FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. It
 * starts them with intents and follows their progress through four inner receivers that listen for
 * their local broadcasts. startDownload queues a download and moves the service into the
 * foreground; the receivers then update the current map's state, send the results out again under
 * this service's own actions, and leave the foreground once the count of active downloads falls
 * back to zero. A static registry keyed by cache filename holds maps across instances, and
 * selectFile, setCurrentFile and mergeLoaded swap which map is current. changeTime and saveTime
 * record whether the map has changed since the last save the saver reported.
 */
package com.obritra.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CacheStatusProvider;
import unnamed.FileDeleteTask;
import unnamed.LocalBinder;
import unnamed.StorageState;

public class AudioCacheService extends Service implements CacheStatusProvider {
    /**
     * Local-only broadcaster, assigned in onCreate; every broadcast helper below goes through it,
     * so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Registry of maps keyed by cache filename, shared by all instances because it is static;
     * registerMap creates it on first use as a ConcurrentHashMap, and getCacheMap treats a null
     * registry as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to; empty means none is selected yet. Downloads
     * and cancels carry it so that FileDownloaderReceiver can tell whether a result still belongs
     * to the current map.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends; the saver receiver starts a loader for it on
     * SAVED, CANCELLED or ERROR and then clears it.
     */
    private String pendingFilename = "";
    /**
     * File a loader is running for; startLoader skips a second start for the same name, and the
     * loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR for other names. Reset to empty
     * when the load ends.
     */
    private String loadingFilename;
    /**
     * File a saver is running for; startSaver skips a duplicate start for it, and saver broadcasts
     * for any other name are ignored. Reset to empty on every outcome of the matching save.
     */
    private String savingFilename;
    /**
     * Wall-clock time of the last SAVED broadcast for savingFilename; hasChanged compares it with
     * changeTime.
     */
    private long saveTime;
    /**
     * Wall-clock time of the last status change or completed load, stamped by mapStatusListener
     * and the loader receiver.
     */
    private long changeTime;

    /**
     * URLs whose download was started or seen as running and has not finished yet; the receivers
     * set it back to null once the last URL is removed, so null and empty mean the same.
     */
    private Set<String> pendingUrls;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads still running. Each decrement is clamped at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheStatusProvider.StatusListener listener;

    /**
     * Turns the map's deletion result into a DELETED broadcast, or into an ERROR broadcast
     * carrying the path in the deletion-error text.
     */
    private AudioCacheMap.CompletionListener mapListener = new AudioCacheMap.CompletionListener() {
        @Override
        public final void onDeleteComplete(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService
                        .this.getString(R.string.text_deletion_error, path));
            }
        }
    };

    /**
     * Map in use at the moment; setCurrentFile and mergeLoaded replace it, onCreate replaces it if
     * it is null or AudioCacheMap.EMPTY, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to every map that becomes current. Stamping changeTime here is what makes any state
     * change count as unsaved for hasChanged and saveIfChanged.
     */
    private CacheStatusProvider.StatusListener mapStatusListener = new CacheStatusProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state) {
            AudioCacheService.this.changeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.obritra.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obritra.mp3.extra.STATUS", state.name());
            intent.putExtra("com.obritra.mp3.extra.FILE", filename);
            AudioCacheService.this.broadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Generic error with an empty FILE extra and no message, used when nothing more specific is
     * known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obritra.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.mp3.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Error that names the affected URL or file and carries readable text, for example a failed
     * deletion.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.mp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obritra.mp3.extra.FILE", file);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces a finished download as a source URL and the local path it was written to.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.mp3.extra.FROM_URI", url);
        intent.putExtra("com.obritra.mp3.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces that the cached file for a URL was removed from the given path.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.mp3.extra.FROM_URI", url);
        intent.putExtra("com.obritra.mp3.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces that a load or save for the given cache filename was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.mp3.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces that the map for the given cache filename is now in memory.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.mp3.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present on disk,
     * or a download has just been started; returns false for a null or empty URL, when there is no
     * map, or when storage is unavailable. For example, a cached URL whose file was deleted
     * outside this class falls through to a fresh download.
     */
    public final boolean startDownload(String url, boolean ignoreCache, boolean autoplay, PendingIntent pendingIntent) {
        // The pending check comes first, so a repeated call for a URL that is still downloading
        // neither starts a second download nor raises activeDownloads.
        if (isPending(url)) {
            return true;
        }
        if (this.cacheMap != null && url != null && url.length() > 0) {
            if (!ignoreCache && this.cacheMap.isCached(url)) {
                String path = this.cacheMap.getPath(url);
                // The map's cached flag alone is not trusted; the file must also exist before the
                // URL is reported as ALREADY_IN_CACHE and set to READY.
                if (new File(path).exists()) {
                    this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.obritra.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obritra.mp3.extra.FROM_URI", url);
                    intent.putExtra("com.obritra.mp3.extra.TO_PATH", path);
                    this.broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            if (StorageState.isAvailable()) {
                // The notification starts with empty text; PROGRESS broadcasts later rebuild it
                // from the same builder with the file name and a progress bar.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Every download that is started raises this counter. The receivers lower it on
                // DOWNLOADED, CANCELLED or ERROR for a pending or current-file url, and leave the
                // foreground once it reaches zero.
                this.activeDownloads++;
                // Uses the same id as the progress notify in FileDownloaderReceiver, so progress
                // updates replace this foreground notification instead of adding a second one.
                startForeground(R.id.cache_download_id, notification);
                this.cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                // Creates the cache directory before the target path is built and handed to the
                // downloader; the result of mkdirs is not checked.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The filename is stored in the map before getPath is called below, because the
                // TO_PATH handed to the downloader is built from it.
                String filename = this.cacheMap.makeFilename(url);
                this.cacheMap.setFilename(url, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.obritra.mp3.extra.FROM_URI", url);
                intent.putExtra("com.obritra.mp3.extra.TO_PATH", this.cacheMap.getPath(url));
                intent.putExtra("com.obritra.mp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obritra.mp3.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now; if selectFile
                // switches files before the download finishes, the receiver sees a different name
                // and hands the result to AudioCacheUpdater.
                intent.putExtra("com.obritra.mp3.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.obritra.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.obritra.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // Always false here; ignoreCache only skips the cache check above and is not
                // passed on to the downloader.
                intent.putExtra("com.obritra.mp3.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // text/html is the one type listed as unacceptable for this download.
                intent.putStringArrayListExtra("com.obritra.mp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Marked pending only after the downloader has been started; from here on, further
                // calls for this URL return true at the first check.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience form that uses the cache and sends no autoplay intent.
     */
    public final boolean download(String url, boolean autoplay) {
        return startDownload(url, false, autoplay, null);
    }

    /**
     * An empty name does nothing, and so does the name that is already current. If another file is
     * current, its map is registered under the old name, a save is queued, and then the new file
     * is selected without merging. If no file was current yet, the new file is selected with
     * merge, so entries gathered before any selection are kept.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (!filename.equals(this.currentFilename)) {
                    if (this.currentFilename != null && this.currentFilename.length() > 0) {
                        registerMap(this.currentFilename, this.cacheMap);
                        queueSave(this.currentFilename);
                    } else {
                        setCurrentFile(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Reached when cacheMap is null, or after the old file's save has been queued; no
            // merge takes place.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the map's state changes later, when the
     * downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(String url) {
        if (this.cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getStatus(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.obritra.mp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.obritra.mp3.extra.FROM_URI", url);
                intent.putExtra("com.obritra.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obritra.mp3.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when nothing can be deleted: no map, an empty URL, no storage, or a URL that
     * is not cached. Returns true when there is no path, when the file is already missing (flags
     * are then cleared at once, with no broadcast), or when an asynchronous delete has been
     * started.
     */
    public final boolean deleteCached(String url) {
        if (this.cacheMap == null || url == null || url.length() <= 0 || !StorageState.isAvailable() || !this.cacheMap.isCached(url)) {
            return false;
        }
        final String path = this.cacheMap.getPath(url);
        // An entry marked cached but without a path counts as handled, and its cached flag stays
        // set.
        if (path == null || path.length() <= 0) {
            return true;
        }
        if (new File(path).exists()) {
            // The delete runs in the background; the map is updated only in the callback, and only
            // when the delete succeeded, so a failure leaves the entry cached and sends an error
            // instead.
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onDeleted(boolean success) {
                    if (success) {
                        AudioCacheService.this.cacheMap.setCached(url, false);
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(url, path);
                        return;
                    }
                    AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.text_deletion_error, path));
                }
            }).execute(path);
        } else {
            this.cacheMap.setCached(url, false);
            this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Each accessor below falls back to a neutral value when no map exists, for example after
     * onDestroy has set cacheMap to null.
     */
    public final boolean isCached(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(url);
        }
        return false;
    }

    public final String getCachedPath(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(url);
        }
        return "";
    }

    @Override
    public final CacheItem.CacheState getStatus(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    public final boolean containsItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(url);
        }
        return false;
    }

    public final void setFlagFor(String url, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(url, flag);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final int getProgress(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getProgress(url);
        }
        // -1 marks that no progress is known because there is no map.
        return -1;
    }

    public final void setItemState(String url, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(url, state);
        }
    }

    /**
     * These setters go through the map, whose status listener stamps changeTime and broadcasts
     * STATUS_CHANGE.
     */
    public final void setProgress(String url, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(url, progress);
        }
    }

    public final void setProgressState(String url, int progress, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(url, progress, state);
        }
    }

    /**
     * With a running instance the save happens directly; without one, the service is started with
     * SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand then queues a save only if hasChanged is
     * true. A null context does nothing.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent intent = new Intent("com.obritra.mp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.obritra.mp3.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    /**
     * Saves the current map under currentFilename; startSaver ignores the call when no file is
     * current or when a save for that file is already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Loads another cache file so that its entries can be merged into the current one. Names that
     * markNotFound recorded in preferences are skipped, and so is the current file. The loader is
     * started directly rather than through startLoader, so loadingFilename is left unchanged, and
     * the LOADED handler sends the result to mergeLoaded.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // Mode 0 is MODE_PRIVATE; markNotFound writes to the same preferences file with
                // the same key prefix.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", 0);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obritra.mp3.extra.FILENAME", filename);
                intent.putExtra("com.obritra.mp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Example: a status change at 1000 after a save at 900 gives true; the next SAVED broadcast
     * sets saveTime to a later time, and the result is false again until the next change.
     */
    private boolean hasChanged() {
        return this.changeTime > this.saveTime;
    }

    /**
     * A null set, because nothing is pending, or a null URL both give false.
     */
    final boolean isPending(String url) {
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    /**
     * The set is created on first use; adding a URL twice keeps one entry, which is why the
     * DOWNLOADING handler can add a URL again safely.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    /**
     * Built once and reused, so each progress update changes the same builder; the "audio_cache"
     * channel it names is created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audiocache_notification_title))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * A null or empty filename is ignored; a null map removes the entry for that filename, and a
     * non-null map replaces any earlier one.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (map != null) {
                        cacheMaps.put(filename, map);
                    } else {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, when no registry exists yet, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Makes filename current. With merge true, the entries of the map that was current are merged
     * into the one that becomes current.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        // With no registered map, an empty one is made and registered at once, and then the loader
        // is started. When merge is true, the previous current entries are carried over.
        if (map == null) {
            AudioCacheMap previous = this.cacheMap;
            this.cacheMap = new AudioCacheMap(this.mapListener);
            if (merge && previous != null) this.cacheMap.mergeFrom(previous);
            // The listener is attached before the map is registered and the loader started, so
            // status changes made while loading already stamp changeTime and broadcast.
            this.cacheMap.statusListener = this.mapStatusListener;
            registerMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            // A map found in the registry takes over this instance's listeners, whichever instance
            // set it up.
            map.completionListener = this.mapListener;
            map.statusListener = this.mapStatusListener;
            // Merging a map into itself is skipped; the in-memory entries go into the registered
            // map, not the other way round.
            if (merge && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        // Set last, because the registry lookup and the merge above must still see the previous
        // current file.
        this.currentFilename = filename;
    }

    // Merges a cache loaded for merge-and-delete into the current one and removes its file.
    private boolean mergeLoaded(String filename) {
        // Runs only for a file other than the current one and only when a map is registered under
        // its name. That map takes in the current entries, becomes cacheMap and is registered
        // under currentFilename; afterwards the other file's stored copy is deleted and its name
        // is dropped from the registry. Returns true only when the merge took place.
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                map.completionListener = this.mapListener;
                map.statusListener = this.mapStatusListener;
                if (map != this.cacheMap && this.cacheMap != null) {
                    map.mergeFrom(this.cacheMap);
                }
                this.cacheMap = map;
                registerMap(this.currentFilename, this.cacheMap);
                // Looks up the file by name in the app's private files directory.
                File cache = getFileStreamPath(filename);
                final String path = cache.getAbsolutePath();
                if (cache.exists()) {
                    // the deletion result is ignored
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onDeleted(boolean success) {
                        }
                    }).execute(path);
                }
                // Recorded so that a later mergeAndDelete for the same name does not load it
                // again.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename, as in
     * selectFile where it is the file being left.
     */
    private void queueSave(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * apply() writes the flag in the background; a later read through getSharedPreferences on the
     * same preferences file sees the value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so the registry holds it under
     * that name while the save runs. The guard skips a second save of the file already being
     * saved; a save of a different file replaces savingFilename, and broadcasts for the earlier
     * file are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.obritra.mp3.extra.FILENAME", filename);
            this.savingFilename = filename;
            // Started as a foreground service, which on API 26 and later lets it start while the
            // app is in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips a load of the file already loading; after a load ends, loadingFilename is set back to
     * empty, and the same file can then be loaded again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obritra.mp3.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Sets up the broadcaster first, because registering the receivers and every broadcast helper
     * depend on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the ongoing download notification stays quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audiocache_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Ensures a usable map of this service's own, with the status listener attached, before
        // any receiver can call into it.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.mapStatusListener;
        // Each receiver is registered once and kept in a field so that onDestroy can unregister
        // it; the DEFAULT category is added to match the category that the broadcast helpers set.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obritra.mp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obritra.mp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obritra.mp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.obritra.mp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obritra.mp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obritra.mp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.obritra.mp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.obritra.mp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, intentFilter);
                // Clears any leftover file tag, so the first save or load is not mistaken for a
                // duplicate.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obritra.mp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.obritra.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.obritra.mp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.obritra.mp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obritra.mp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.obritra.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.obritra.mp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Every branch returns 2, which is START_NOT_STICKY, so the system does not restart the
     * service with these intents after killing it. START and SET_ITEM only make sure the service
     * exists.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.obritra.mp3.AudioCache.action.START")) {
            return 2;
        }
        boolean overwrite;
        boolean autoplay;
        if (action.equals("com.obritra.mp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
            // An intent without a filename falls back to the current file; if none is current,
            // startSaver and startLoader receive a null or empty name and do nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // Without ONLY_IF_CHANGED the save is queued unconditionally; with it, only when
            // hasChanged is true.
            if (!intent.getBooleanExtra("com.obritra.mp3.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                queueSave(filename);
            }
            return 2;
        } else if (action.equals("com.obritra.mp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            startLoader(filename);
            return 2;
        } else if (action.equals("com.obritra.mp3.AudioCache.action.SET_ITEM")) {
            return 2;
        } else {
            if (action.equals("com.obritra.mp3.AudioCache.action.DOWNLOAD")) {
                String fromuri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                // The OVERWRITE extra of the request is passed on as ignoreCache, so true
                // re-downloads even if the URL is already cached.
                overwrite = intent.getBooleanExtra("com.obritra.mp3.extra.OVERWRITE", false);
                autoplay = intent.getBooleanExtra("com.obritra.mp3.extra.AUTOPLAY", false);
                PendingIntent pintent = (PendingIntent) intent.getParcelableExtra("com.obritra.mp3.extra.AUTOPLAY_INTENT");
                startDownload(fromuri, overwrite, autoplay, pintent);
            } else if (action.equals("com.obritra.mp3.AudioCache.action.DELETE")) {
                deleteCached(intent.getStringExtra("com.obritra.mp3.extra.FROM_URI"));
            }
            return 2;
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The receivers are unregistered before the final save is started, so this instance never
     * receives that save's SAVED broadcast. The listeners are then detached from the map, which
     * other code may still hold through the registry.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.completionListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each call, and each one wraps this service instance.
        return new LocalBinder<>(this);
    }

    /**
     * Handles loader results for both kinds of load: a plain load of the current file, and a
     * merge-and-delete load started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.obritra.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // This path does not clear loadingFilename, because mergeAndDelete never set
                    // it.
                    if (intent.getBooleanExtra("com.obritra.mp3.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeLoaded(filename)) {
                            AudioCacheService.this.changeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }
                        AudioCacheService.this.changeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared only after setCurrentFile, for the reason given above.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.obritra.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
                // Only the load this service is tracking is reported; a cancelled merge-and-delete
                // load is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.obritra.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
                // A missing file during merge-and-delete is recorded, so mergeAndDelete skips that
                // name from then on; a missing file during a plain load is reported as a generic
                // error.
                if (intent.getBooleanExtra("com.obritra.mp3.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.obritra.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
                // Errors during merge-and-delete are not reported, and the name is not marked, so
                // a later mergeAndDelete may try again.
                if (!intent.getBooleanExtra("com.obritra.mp3.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * On every outcome of the tracked save, savingFilename is cleared and any pendingFilename load
     * is started, so a waiting load runs even after a failed save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.obritra.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Moving saveTime past changeTime makes hasChanged false until the next status
                    // change.
                    AudioCacheService.this.saveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.obritra.mp3.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.obritra.mp3.extra.FILENAME", filename);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.obritra.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.obritra.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for another cache file. The URL arrives under KEY and the path under PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;
            if ("com.obritra.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                url = intent.getStringExtra("com.obritra.mp3.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.obritra.mp3.extra.PATH");
                    // The autoplay intent is sent if present; a cancelled PendingIntent is
                    // ignored.
                    if (intent.getBooleanExtra("com.obritra.mp3.extra.AUTOPLAY", false)) {
                        PendingIntent pintent = (PendingIntent) intent.getParcelableExtra("com.obritra.mp3.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending URL ends its download here: it is removed from the pending set,
                    // the result is broadcast and the active count is lowered. A URL that is not
                    // pending is only broadcast.
                    if (AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(url, path);
                }
            } else if ("com.obritra.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.obritra.mp3.extra.KEY");
                // Only pending URLs are handled, and nothing is broadcast; the only effect is
                // lowering the active count and possibly leaving the foreground.
                if (url != null && url.length() > 0 && AudioCacheService.this.isPending(url)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(url);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.obritra.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.obritra.mp3.extra.KEY");
                if (url != null && url.length() > 0 && AudioCacheService.this.isPending(url)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(url);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. An event is applied to the current map only if it was tagged
     * with the current file or the map already holds its URL; DOWNLOADED for another file is
     * additionally forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.obritra.mp3.extra.AUDIO_CACHE_FILENAME");
            // A null tag, such as one from a download started while no file was current and the
            // service later switched, counts as not current.
            boolean isCurrentFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            String fromUri;
            if ("com.obritra.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.obritra.mp3.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marks downloads that are already running as pending too, for example ones
                    // started by an earlier instance, so their completion lowers activeDownloads.
                    AudioCacheService.this.addPendingUrl(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.obritra.mp3.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.obritra.mp3.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.obritra.mp3.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                }
            }
            // A separate if rather than else-if; since the two actions differ, at most one of
            // these first two branches runs.
            if ("com.obritra.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.obritra.mp3.extra.TO_PATH");
                        // The cached flag is set before the DOWNLOADED status, so anything
                        // reacting to the status change sees the URL as cached.
                        AudioCacheService.this.cacheMap.setCached(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.obritra.mp3.extra.AUTOPLAY", false)) {
                            PendingIntent pintent = (PendingIntent) intent.getParcelableExtra("com.obritra.mp3.extra.AUTOPLAY_INTENT");
                            if (pintent != null) {
                                try {
                                    pintent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        boolean isActive;
                        // Decided before the URL is removed from pendingUrls below, because after
                        // the removal isPending would always return false.
                        if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                            isActive = true;
                        } else {
                            isActive = false;
                        }
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // A download that was neither tagged with the current file nor pending
                        // does not lower the count; the count was not raised for it by this
                        // instance.
                        if (isActive) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map knew the URL, so a download tagged with
                    // another file is always recorded in that file through the updater, provided
                    // the filename, URL and path are all non-empty.
                    if (!isCurrentFile) {
                        // the download belongs to another cache file: let the updater record it there
                        String to_path = intent.getStringExtra("com.obritra.mp3.extra.TO_PATH");
                        if (!(filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || to_path == null || to_path.isEmpty())) {
                            Intent service = new Intent("com.obritra.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first, then the file tag, KEY
                                // and PATH are set explicitly, so these three hold even if the
                                // copied extras also contain them.
                                service.putExtras(intent.getExtras());
                            }
                            service.putExtra("com.obritra.mp3.extra.AUDIO_CACHE_FILENAME", filename);
                            service.putExtra("com.obritra.mp3.extra.KEY", fromUri);
                            service.putExtra("com.obritra.mp3.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            } else if ("com.obritra.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // Both values default to 0 when missing and are cast to int for setProgress;
                    // for example, 1,500,000 of 3,000,000 bytes shows a half-full bar.
                    long progress = intent.getLongExtra("com.obritra.mp3.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.obritra.mp3.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.obritra.mp3.extra.TO_PATH");
                    // show only the file name part of the path
                    if (path == null) {
                        path = "";
                    } else {
                        // Takes the text after the last separator, trying the second separator
                        // only when the first is absent; for example, /storage/cache/track.mp3
                        // becomes track.mp3, and a path with neither separator is shown whole.
                        int index = path.lastIndexOf(47);
                        if (index < 0) {
                            index = path.lastIndexOf(92);
                        }
                        if (index >= 0) {
                            path = path.substring(index + 1);
                        }
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(path)
                            .setProgress((int) max, (int) progress, false).build();
                    // Reuses the foreground notification's id, so the ongoing notification is
                    // updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.cache_download_id, notification);
                }
            } else if ("com.obritra.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // The CANCELLED state is recorded for any known URL, but the active count is
                    // lowered only when the download was tagged with the current file or is
                    // pending.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.obritra.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.obritra.mp3.extra.ERROR_MESSAGE");
                    // Without a message the generic error goes out with an empty FILE extra; with
                    // a message the URL goes in FROM_URI, not in FILE as in broadcastErrorMessage.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.obritra.mp3.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.obritra.mp3.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.obritra.mp3.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                    }
                    // The same clean-up as for CANCELLED: a failed download no longer counts as
                    // active, and the last one to finish triggers a save and leaves the
                    // foreground.
                    if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
