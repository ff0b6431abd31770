/*
 * Runs the audio cache service under Robolectric against a local HTTP server, binding it directly
 * to call its methods and also starting it with intents. Each test waits for the service's
 * broadcasts, recorded by the helper host, then checks cache status, files on disk and the saved
 * map. setUp resets the static map registry and selects an unsaved map file, so every test starts
 * from an empty cache.
 */
package com.obritra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.LocalBinder;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every result broadcast's action is this prefix plus a result name.
     */
    private static final String BROADCAST = "com.obritra.mp3.AudioCache.broadcast.";
    /**
     * 200,000 zero bytes, checked against the downloaded file's length.
     */
    private final byte[] audio = new byte[200000];
    private HttpHost http;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The 3,000,000-byte body under /slow/ is the download that gets cancelled part way, and
        // the HTML one is refused as audio.
        http = new HttpHost().serve("/a.mp3", "audio/mpeg", audio).serve("/slow/b.mp3", "audio/mpeg", new byte[3000000])
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        host = new ServiceHost(BROADCAST + "DOWNLOADED", BROADCAST + "DOWNLOADING", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        // Clears any map left by an earlier test, since static state outlives the service
        // instance.
        AudioCacheService.registerMap("podcast.cache", null);  // the registry is static
        cache = bind();
        cache.selectFile("podcast.cache");
        host.runUntilBroadcast(BROADCAST + "ERROR");  // no saved map yet
        // Cleared so the received() checks in each test see only that test's broadcasts.
        host.broadcasts.clear();
    }

    @After
    public void tearDown() {
        http.close();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // onBind hands back a binder holding a reference to the running service, which is
        // unwrapped so tests can call it directly.
        return ((LocalBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(null)).serviceRef.get();
    }

    private void start(String action, String url) {
        // Actions are a fixed prefix plus the name, and the URL goes in the FROM_URI extra.
        host.app.startService(new Intent("com.obritra.mp3.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.obritra.mp3.extra.FROM_URI", url));
    }

    @Test
    public void downloadFetchesIntoTheCacheRecordsSavesAndAutoplays() throws Exception {
        List<Intent> autoplayed = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("test.AUTOPLAY"));
        // Immutable broadcast intent that the service fires after the download when autoplay is
        // set; the receiver above counts it.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String url = http.url("/a.mp3");
        host.app.startService(new Intent("com.obritra.mp3.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.obritra.mp3.extra.FROM_URI", url)
                .putExtra("com.obritra.mp3.extra.AUTOPLAY", true)
                .putExtra("com.obritra.mp3.extra.AUTOPLAY_INTENT", autoplay));
        // Waits for the map save; the DOWNLOADED check below shows the fetch broadcast had already
        // come.
        host.runUntilBroadcast(BROADCAST + "SAVED");

        assertNotNull(host.received(BROADCAST + "DOWNLOADED"));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        File file = new File(cache.getCachedPath(url));
        // The file lives in the map's cache directory and keeps the full 200,000 bytes.
        assertEquals(new AudioCacheMap().getDirectory(), file.getParent());
        assertEquals(audio.length, file.length());
        // A fresh map loaded from disk proves the save was written, not just held in memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "podcast.cache", new unnamed.SimpleCancellableTask());
        assertTrue(saved.isCached(url));
        // Autoplay fires exactly once.
        assertEquals(1, autoplayed.size());
    }

    @Test
    public void aCachedUrlIsAnsweredWithoutDownloading() {
        String url = http.url("/a.mp3");
        // download() returns true both when it starts a fetch and when the file is already cached.
        assertTrue(cache.download(url, false));
        host.runUntilBroadcast(BROADCAST + "DOWNLOADED");
        host.broadcasts.clear();

        assertTrue(cache.download(url, false));
        host.runUntilBroadcast(BROADCAST + "ALREADY_IN_CACHE");
        assertNull(host.received(BROADCAST + "DOWNLOADING"));
        // After a cache hit the status reads READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
        // nothing is downloading, so the service is out of the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = http.url("/slow/b.mp3");
        cache.download(url, false);
        // Cancels only after DOWNLOADING, so a transfer is under way.
        host.runUntilBroadcast(BROADCAST + "DOWNLOADING");
        cache.cancelDownload(url);
        host.runUntil(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(url));
        // The partial file is removed as well as the cache flag.
        assertFalse(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void unreachableOrHtmlEndsInErrorWithAMessage() throws Exception {
        String unreachable;
        // Closing the server straight away leaves a URL whose port no longer answers.
        try (HttpHost closed = new HttpHost()) {
            unreachable = closed.url("/gone.mp3");
        }
        // One URL cannot be reached and the other serves HTML, and both must end the same way.
        for (String url : new String[] {unreachable, http.url("/page.mp3")}) {
            host.broadcasts.clear();
            start("DOWNLOAD", url);
            host.runUntilBroadcast(BROADCAST + "ERROR");
            Intent error = host.received(BROADCAST + "ERROR");
            // The error names the URL it concerns and carries a non-empty message.
            assertEquals(url, error.getStringExtra("com.obritra.mp3.extra.FROM_URI"));
            assertFalse(error.getStringExtra("com.obritra.mp3.extra.ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
            assertFalse(cache.isCached(url));
        }
    }

    @Test
    public void deleteRemovesTheFileOrJustClearsTheFlags() {
        String url = http.url("/a.mp3");
        cache.download(url, false);
        host.runUntilBroadcast(BROADCAST + "DOWNLOADED");
        File file = new File(cache.getCachedPath(url));

        // The DELETE intent removes the file and broadcasts DELETED.
        start("DELETE", url);
        host.runUntilBroadcast(BROADCAST + "DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));

        // With only the flag set and no file, deleteCached still returns true and clears the flag,
        // but sends no DELETED broadcast and leaves the status READY.
        cache.setFlagFor(url, true);
        host.broadcasts.clear();
        assertTrue(cache.deleteCached(url));
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
        assertNull(host.received(BROADCAST + "DELETED"));
    }

    @Test
    public void mapsAreSavedLoadedMergedAndSurviveARestart() throws Exception {
        String url = http.url("/a.mp3");
        cache.download(url, false);
        host.runUntilBroadcast(BROADCAST + "SAVED");

        // another cache file holding another url is merged in, and its file deleted
        AudioCacheMap other = new AudioCacheMap();
        // A second map holding one URL flagged as cached, saved under another file name.
        other.setFilename("http://example.invalid/x.mp3", "x.mp3");
        other.setCached("http://example.invalid/x.mp3", true);
        other.save(host.app, "other.cache", new unnamed.SimpleCancellableTask());
        // Merging adds that entry to the live map, keeps the existing one and deletes the other
        // file, all asynchronously.
        cache.mergeAndDelete("other.cache");
        host.runUntil(() -> cache.isCached("http://example.invalid/x.mp3"));
        assertTrue(cache.isCached(url));
        host.runUntil(() -> !host.app.getFileStreamPath("other.cache").exists());

        host.broadcasts.clear();
        // SAVE_CACHE by intent writes the merged map again.
        host.app.startService(new Intent("com.obritra.mp3.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.runUntilBroadcast(BROADCAST + "SAVED");

        // a new service instance loads the saved map
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerMap("podcast.cache", null);
        cache = bind();
        // Nothing is cached until a map file is selected and loaded.
        assertFalse(cache.isCached(url));
        // a flag set before the first file is chosen is kept with the loaded map
        cache.setFlagFor("http://example.invalid/y.mp3", true);
        host.broadcasts.clear();
        cache.selectFile("podcast.cache");
        // LOADED marks the end of the load from file.
        host.runUntilBroadcast(BROADCAST + "LOADED");
        assertTrue(cache.isCached("http://example.invalid/y.mp3"));
        assertTrue(cache.isCached(url));
        assertTrue(cache.isCached("http://example.invalid/x.mp3"));
        // A loaded entry reports DOWNLOADED, as it did before the restart.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
    }
}
