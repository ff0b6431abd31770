/*
 * Checks the AudioCacheUpdater service through started intents. A SET_DOWNLOADED request must
 * write its key's entry into the cache file it names. A request whose key extra is empty must end
 * in the ERROR broadcast. CANCEL must make the service stop itself. Each test waits on the host
 * for the broadcast or state it expects, then reads the result back.
 */
package com.obritra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SimpleCancellableTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheUpdaterTest {
    private static final String BROADCAST = "com.obritra.mp3.AudioCacheUpdater.broadcast.";
    private final ServiceHost host = new ServiceHost(BROADCAST + "SAVED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");

    /**
     * All three extras are always set, so a test varies only the cache file name or the key.
     */
    private Intent setDownloaded(String file, String key) {
        return new Intent("com.obritra.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra("com.obritra.mp3.extra.AUDIO_CACHE_FILENAME", file)
                .putExtra("com.obritra.mp3.extra.KEY", key)
                .putExtra("com.obritra.mp3.extra.PATH", "/sdcard/Podcasts/a.mp3");
    }

    @Test
    public void setDownloadedRecordsTheDownloadInItsCacheFile() throws Exception {
        host.app.startService(setDownloaded("other.cache", "http://host/a.mp3"));
        host.runUntilBroadcast(BROADCAST + "SAVED");

        // A new map loaded from the named file shows that the entry was written out to that file.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "other.cache", new SimpleCancellableTask());
        assertTrue(saved.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus("http://host/a.mp3"));
        assertTrue(saved.getPath("http://host/a.mp3").endsWith("/a.mp3"));
    }

    @Test
    public void aMissingExtraAnswersError() {
        host.app.startService(setDownloaded("other.cache", ""));
        host.runUntilBroadcast(BROADCAST + "ERROR");
        assertNull(host.received(BROADCAST + "SAVED"));
    }

    @Test
    public void cancelStopsTheService() {
        // The updater is fetched before CANCEL is sent, so the wait below checks isStoppedBySelf
        // on that same instance.
        AudioCacheUpdater updater = host.service(AudioCacheUpdater.class);
        host.app.startService(new Intent("com.obritra.mp3.AudioCacheUpdater.action.CANCEL", null, host.app, AudioCacheUpdater.class));
        host.runUntil(() -> org.robolectric.Shadows.shadowOf(updater).isStoppedBySelf());
    }
}
