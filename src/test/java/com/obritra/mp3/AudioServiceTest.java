/*
 * Drives AudioService through started intents and direct calls on the bound instance, then checks
 * its state broadcasts, current index, position and source. The media player shadow sets how long
 * each source lasts or when it fails, so idling the main looper past that length ends a track. The
 * tests cover transport actions, moves at the end of a track by repeat and advance modes, and an
 * error shown on the Audio542874 screen. They also cover playback from a cached file and a PLAY
 * that must first load its playlist.
 */
package com.obritra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.LocalBinder;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.obritra.mp3.broadcast.";
    private static final String EXTRA = "com.obritra.mp3.extra.";
    private ServiceHost host;
    private AudioService service;
    private Playlist playlist;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // the device's decoder: every source lasts 5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new ServiceHost(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "POSITION_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR");
        // Takes the service object out of its local binder so tests can call it and read fields
        // such as currentIndex; this cast is why unchecked warnings are suppressed.
        service = ((LocalBinder<AudioService>) host.service(AudioService.class).onBind(null)).serviceRef.get();
        // The four arrays line up by index, so track 1 is b.mp3 titled B, which the play test
        // expects back as the now-playing text.
        playlist = new Playlist.PlaylistExpander("Test/list", "Test").addTracks(
                new String[] {"http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build();
    }

    private void start(String action, int index) {
        Intent intent = new Intent("com.obritra.mp3.audio.action." + action, null, host.app, AudioService.class);
        // A negative index leaves TRACK_INDEX out, so PLAY with -1 resumes the current track, as
        // currentIndex staying 0 after pause and play shows.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        host.app.startService(intent);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Assertions compare the result to a whole list, so they check the order of the states and
        // that no other state came in between.
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    @Test
    public void playStreamsTheTrackAndReportsIt() {
        service.setPlaylist(playlist);
        start("PLAY", 1);
        host.runUntil(service::isPlaying);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, host.received(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertEquals(5000, service.getDuration());
    }

    @Test
    public void transportActionsActAndAreBroadcast() {
        service.setPlaylist(playlist);
        start("PLAY", 0);
        host.runUntil(service::isPlaying);
        start("PAUSE", -1);
        host.runUntil(service::isPaused);
        start("PLAY", -1);
        host.runUntil(service::isPlaying);
        assertEquals(0, service.currentIndex);

        service.seekTo(2000);
        // Matching on the SEEK_POSITION value keeps any other POSITION_CHANGED broadcast from
        // ending the wait early.
        host.runUntil(() -> host.broadcasts.stream().anyMatch(intent -> intent.getAction().equals(BROADCAST + "POSITION_CHANGED")
                && intent.getIntExtra(EXTRA + "SEEK_POSITION", 0) == 2000));
        assertEquals(2000, service.getPosition());

        start("NEXT", -1);
        host.runUntil(() -> service.currentIndex == 1 && service.isPlaying());
        start("PREVIOUS", -1);
        host.runUntil(() -> service.currentIndex == 0 && service.isPlaying());
        start("STOP", -1);
        host.runUntil(service::isStopped);
        assertEquals(AudioService.State.Stopped, playlist.state);
    }

    @Test
    public void theEndOfATrackMovesOnByThePlaylistModes() {
        service.setPlaylist(playlist);
        start("PLAY", 0);
        host.runUntil(service::isPlaying);
        // Six seconds of looper time passes the 5000 ms length, so track 0 completes and the
        // default modes move on to track 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        host.runUntil(() -> service.currentIndex == 1 && service.isPlaying());

        // The modes are set on the same Playlist object the service holds, so they apply at the
        // next track end without another setPlaylist.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        host.runUntil(() -> service.currentIndex == 1 && service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.advanceMode = Playlist.AdvanceMode.MANUAL;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // With repeat off and manual advance, the end of track 1 stops playback and leaves the
        // index at 1 instead of moving on.
        host.runUntil(service::isStopped);
        assertEquals(1, service.currentIndex);
    }

    @Test
    public void aTrackThatFailsEndsInErrorWhichTheScreenShows() {
        // the screen's remote track breaks off half a second into playback
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // The error fires at 500 ms with the codes 1 and -1004, which the expected message is
        // formatted from.
        breaking.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> breaking);
        // No setPlaylist is called in this test; the wait after building the screen relies on the
        // screen handing its own playlist, with at least three tracks, to the service.
        host.bindable();
        Audio542874 screen = Robolectric.buildActivity(Audio542874.class).setup().get();
        host.runUntil(() -> service.getPlaylist() != null);
        start("PLAY", 2);
        host.runUntil(service::isPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.runUntilBroadcast(BROADCAST + "ERROR");
        String message = host.received(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertEquals(screen.getString(R.string.playback_error, 1, -1004), message);
        assertTrue(service.isStopped());
        assertEquals(message, ((TextView) screen.findViewById(R.id.nowPlayingLabel)).getText().toString());
    }

    @Test
    public void aCachedCopyPlaysFromItsFile() throws Exception {
        AudioCacheMap cache = new AudioCacheMap();
        // The entry gets a file name and the cached flag, and an empty file is created at the
        // map's path, so a local copy exists to play.
        cache.setFilename("http://127.0.0.1:1/a.mp3", "a.mp3");
        cache.setCached("http://127.0.0.1:1/a.mp3", true);
        File file = new File(cache.getPath("http://127.0.0.1:1/a.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Registration goes through a static call, so the last line sets it back to null to keep
        // it from reaching later tests.
        AudioCacheService.registerMap("audio_cache.dat", cache);
        service.setPlaylist(playlist);
        start("PLAY", 0);
        host.runUntil(service::isPlaying);
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    @Test
    public void aPlayWithoutItsPlaylistLoadsItFirst() throws Exception {
        // Writes the playlist to the file the load intent reads; setPlaylist is never called, so
        // the service starts without a playlist and must load it from PLAYLIST_LOAD_INTENT.
        new Playlist.PlaylistLoader(playlist).write(host.app, "Podcast37564_playlist.json");
        Intent play = new Intent("com.obritra.mp3.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Test/list")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Podcast37564_PlaylistManager.createLoadIntent(host.app, "Podcast37564_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        PendingIntent.getService(host.app, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
        host.runUntil(service::isPlaying);
        assertNotNull(service.getPlaylist());
        assertEquals("B", service.getCurrentItem().title);
    }
}
