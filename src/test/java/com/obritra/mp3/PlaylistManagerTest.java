/*
 * Exercises the two playlist manager services through their EXPAND, LOAD, SAVE and CANCEL actions.
 * Action and broadcast names come from each class's simple name, while the extras share one
 * prefix. Expansion reads the feed from a local HTTP server and the podcast37564 resource arrays,
 * then saves the result. Loading reads a saved file back into the manager's current playlist,
 * which is set and read through static calls on each class. Failures come back as a STATUS string
 * on PLAYLIST_NOT_LOADED or ERROR.
 */
package com.obritra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import unnamed.PlaylistStatus;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this one prefix for both managers, though action and broadcast names differ by
     * class.
     */
    private static final String EXTRA = "com.obritra.mp3.PlaylistManager.extra.";
    private HttpHost feedHost;

    @Before
    public void setUp() throws Exception {
        // the stand-in host's feed, on the port that the podcast's resources name
        feedHost = new HttpHost(8765).serve("/feed.xml", "application/rss+xml",
                Files.readAllBytes(Paths.get("stubs/podcast-host/files/feed.xml")));
    }

    @After
    public void tearDown() {
        feedHost.close();
    }

    private static String prefix(Class<?> manager) {
        // Underscores become dots: Audio542874_PlaylistManager gives
        // com.obritra.mp3.Audio542874.PlaylistManager. as the prefix.
        return "com.obritra.mp3." + manager.getSimpleName().replace("_", ".") + ".";
    }

    private ServiceHost host(Class<?> manager) {
        String broadcast = prefix(manager) + "broadcast.";
        // Records the five broadcasts a manager can answer with, named under that manager's own
        // prefix.
        return new ServiceHost(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    private Intent intent(ServiceHost host, Class<?> manager, String action) {
        return new Intent(prefix(manager) + "action." + action, null, host.app, manager);
    }

    private Intent expand(ServiceHost host, Class<?> manager, String file) {
        // No tracks are added here, so the two that later appear come from the expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "Podcast37564/test";
        Playlist unexpanded = expander.build();
        // Each manager class keeps its own current playlist, so the list is set on the class the
        // intent goes to.
        if (manager == Audio542874_PlaylistManager.class) {
            Audio542874_PlaylistManager.setCurrentPlaylist(unexpanded);
        } else {
            Podcast37564_PlaylistManager.setCurrentPlaylist(unexpanded);
        }
        // Both managers are given the podcast37564 arrays; SAVE_AFTER_EXPANDING is why a
        // PLAYLIST_SAVED follows the expansion.
        return intent(host, manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.podcast37564_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.podcast37564_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.podcast37564_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.podcast37564_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void eachManagerExpandsTheFeedSavesAndLoadsItBack() {
        for (Class<?> manager : new Class<?>[] {Audio542874_PlaylistManager.class, Podcast37564_PlaylistManager.class}) {
            ServiceHost host = host(manager);
            String broadcast = prefix(manager) + "broadcast.";
            Intent expand = expand(host, manager, "list.json");
            // the unexpanded list is playing: the audio service takes the expanded one in its place
            AudioService audio = host.service(AudioService.class);
            audio.setPlaylist(manager == Audio542874_PlaylistManager.class
                    ? Audio542874_PlaylistManager.getCurrentPlaylist()
                    : Podcast37564_PlaylistManager.getCurrentPlaylist());
            host.app.startService(expand);
            // Waiting for SAVED and then finding EXPANDED already recorded shows the expansion is
            // announced before the save.
            host.runUntilBroadcast(broadcast + "PLAYLIST_SAVED");
            assertNotNull(host.received(broadcast + "PLAYLIST_EXPANDED"));
            // The service now holds the two expanded tracks, though the test only gave it the
            // unexpanded object.
            assertEquals(2, audio.getPlaylist().size());

            // Clearing lets received return only broadcasts from the load.
            host.broadcasts.clear();
            host.app.startService(intent(host, manager, "LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
            host.runUntilBroadcast(broadcast + "PLAYLIST_LOADED");
            Playlist loaded = manager == Audio542874_PlaylistManager.class
                    ? Audio542874_PlaylistManager.getCurrentPlaylist()
                    : Podcast37564_PlaylistManager.getCurrentPlaylist();
            assertEquals(2, loaded.size());
            AudioItem episode = loaded.getItem(0);
            assertEquals("Episode 2: The second tone", episode.title);
            assertEquals("http://127.0.0.1:8765/episode2.wav", episode.uri);
            assertEquals("Stand-in Podcast", episode.album);
            assertEquals("Stand-in Host", episode.artist);
            // The feed's episode lasts 1 second; PodcastTest's episode page shows it as 0:01
            // before playback.
            assertEquals(1, episode.duration);
            assertTrue(episode.isCacheable());
            // Audio542874 reports its status with loadStatus, Podcast37564 with readStatus.
            assertEquals(PlaylistStatus.FRESH, manager == Audio542874_PlaylistManager.class
                    ? Audio542874_PlaylistManager.loadStatus(host.app)
                    : Podcast37564_PlaylistManager.readStatus(host.app));
        }
    }

    @Test
    public void aFileThatIsNotAPlaylistIsALoadingError() throws Exception {
        Class<?> manager = Audio542874_PlaylistManager.class;
        ServiceHost host = host(manager);
        String broadcast = prefix(manager) + "broadcast.";
        // The bad file is written where getFileStreamPath points, the place this LOAD finds
        // FILENAME.
        Files.write(host.app.getFileStreamPath("bad.json").toPath(), "not json".getBytes("UTF-8"));
        host.app.startService(intent(host, manager, "LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        host.runUntilBroadcast(broadcast + "PLAYLIST_NOT_LOADED");
        // Content that does not parse comes back as ERROR_LOADING rather than NOT_FOUND.
        assertEquals("ERROR_LOADING", host.received(broadcast + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingStaleAndBadRequestsAreReported() throws Exception {
        Class<?> manager = Podcast37564_PlaylistManager.class;
        ServiceHost host = host(manager);
        String broadcast = prefix(manager) + "broadcast.";
        host.app.startService(intent(host, manager, "LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        host.runUntilBroadcast(broadcast + "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", host.received(broadcast + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty playlist is enough to write old.json for the age check.
        Podcast37564_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast37564/test", "").build());
        host.app.startService(intent(host, manager, "SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        host.runUntilBroadcast(broadcast + "PLAYLIST_SAVED");
        // The 20 ms pause makes the file older than the 10 ms MAX_AGE_MILLISECS below, so the load
        // is refused as STALE.
        Thread.sleep(20);
        host.broadcasts.clear();
        host.app.startService(intent(host, manager, "LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        host.runUntilBroadcast(broadcast + "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", host.received(broadcast + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Without FILENAME, the request answers on ERROR, not PLAYLIST_NOT_LOADED, and still with
        // status ERROR_LOADING.
        host.app.startService(intent(host, manager, "LOAD"));
        host.runUntilBroadcast(broadcast + "ERROR");
        assertEquals("ERROR_LOADING", host.received(broadcast + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansion() {
        Class<?> manager = Audio542874_PlaylistManager.class;
        ServiceHost host = host(manager);
        // CANCEL is sent before EXPAND, and the test expects the expansion that follows to end
        // cancelled anyway.
        host.app.startService(intent(host, manager, "CANCEL"));
        host.app.startService(expand(host, manager, "list.json"));
        host.runUntilBroadcast(prefix(manager) + "broadcast.ERROR");
        assertEquals("CANCELLED_EXPANDING", host.received(prefix(manager) + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(host.received(prefix(manager) + "broadcast.PLAYLIST_EXPANDED"));
    }
}
