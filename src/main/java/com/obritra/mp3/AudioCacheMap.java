/*
 * Keeps per-url cache state (file name, cached flag, CacheState and progress) in a concurrent map,
 * and reads and writes it as one JSON object keyed by url. Setters create the entry they touch,
 * while getters never do and answer an empty item for unknown urls. A status change reaches
 * statusListener only when the state really changes. AudioCacheLoader and AudioCacheSaver call
 * load and save off the main thread, each with a task they can cancel.
 */
package com.obritra.mp3;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CacheStatusProvider;
import unnamed.CancellableTask;

/**
 * Maps each audio url to its CacheItem. The files live in one folder on external storage; the map
 * itself is saved as a JSON file in the app's files folder.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public interface CompletionListener {
        void onDeleteComplete(String url, String path, boolean deleted);
    }

    public CompletionListener completionListener;
    public CacheStatusProvider.StatusListener statusListener;

    /**
     * ConcurrentHashMap lets the player and the loader or saver threads share the map. It also
     * rejects null keys, so the setters throw on a null url.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public String getDirectory() {
        // The folder is <public Podcasts folder>/com.obritra.mp3 on external storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "com.obritra.mp3").getAbsolutePath();
    }

    /**
     * A file name of its own for url: a hash of the whole url, then its last path segment.
     */
    public String makeFilename(String url) {
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    public CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        // Never returns null. An unknown url gets an item from CacheItem.empty() that is not put
        // in the map, so changing that item changes nothing here.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String url) {
        // Setters go through this, so the first write for a url creates its entry.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public boolean isCached(String url) {
        return getItem(url).cached;
    }

    public void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    /**
     * The file of url in the cache folder, or "" when it has none. The screens' cache checks pass a
     * file name instead, which stands for that file of the folder.
     */
    public String getPath(String url) {
        // For a url in the map, its stored file name is used; otherwise the argument itself is
        // taken as the file name, so getPath("x.mp3") gives <folder>/x.mp3. An empty or null name
        // gives "".
        String fileName = contains(url) ? getItem(url).fileName : url;
        return fileName == null || fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getAbsolutePath();
    }

    public void setFilename(String url, String fileName) {
        item(url).fileName = fileName;
    }

    public void setPath(String url, String path) {
        // Only the last name is kept, and getPath rebuilds the full path under getDirectory, so a
        // path in another folder is read back as one in the cache folder.
        setFilename(url, new File(path).getName());
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = item(url);
        // Setting the same state twice is silent, though the entry is still created.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    }

    public int getProgress(String url) {
        return getItem(url).progress;
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.CacheState state) {
        // Progress is set first so that a status listener already sees the new progress.
        setProgress(url, progress);
        setStatus(url, state);
    }

    /**
     * Takes in the entries of other that this map lacks, and those that other holds cached.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // Entries are taken over as the same CacheItem objects, not copies. A url cached only
            // in other replaces this map's entry; when both or neither are cached, this map's
            // entry is kept.
            if (mine == null || (entry.getValue().cached && !mine.cached)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the map saved under filename, stopping early when task is cancelled.
     *
     * @throws java.io.FileNotFoundException when no map was saved under that name
     */
    public void load(Context context, String filename, CancellableTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The file lives in the app's files folder. FileInputStream throws FileNotFoundException
        // when it is missing, and that reaches the caller unchanged.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // Cancellation is checked per url, so a cancelled load leaves the entries read so far
            // in the map.
            for (Iterator<String> urls = json.keys(); urls.hasNext() && !task.isCancelled(); ) {
                String url = urls.next();
                JSONObject entry = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.fileName = entry.optString("fileName");
                item.cached = entry.optBoolean("cached");
                // Missing keys read as "", false, NONE and 0. A state name that is not a
                // CacheState constant makes valueOf throw IllegalArgumentException, which is
                // turned into IOException below along with JSON errors.
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                item.progress = entry.optInt("progress");
                items.put(url, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
    }

    /**
     * Writes the map under filename; nothing is written once task is cancelled.
     */
    public void save(Context context, String filename, CancellableTask task) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // A cancelled save returns before the file is touched, so the previous file stays
                // as it was.
                if (task.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("cached", item.cached)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = context.getFileStreamPath(filename);
        // The JSON goes to a .part file that is then renamed over the target, so the old file is
        // replaced only after the write has finished. A failed rename leaves the .part file behind
        // and throws.
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        if (!part.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }
}
