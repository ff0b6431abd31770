/*
 * Drives the Podcast37564 list screen and its episode pages against a local HTTP server on port
 * 8765. Setup mounts external storage, clears any registered cache map, starts the list and waits
 * for its two rows. Tests then act through taps, options menus and context menus. They wait on the
 * recorded manager and cache broadcasts, or on the state of AudioService and AudioCacheService.
 * The default play mode streams, while the DOWNLOAD play mode caches the episode first and then
 * plays the file. tearDown stops the server so the next setup can take the same fixed port again.
 */
package com.obritra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private static final String MANAGER = "com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.";
    private static final String CACHE = "com.obritra.mp3.AudioCache.broadcast.";
    private ServiceHost host;
    private HttpHost web;
    private ActivityController<Podcast37564> controller;
    private Podcast37564 list;

    @Before
    public void setUp() throws Exception {
        // Every source reports 2000 ms, which later replaces the feed's one-second duration on the
        // episode page.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Storage is reported as mounted, so any storage-state check in the app sees it as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the stand-in host's files, on the port that the podcast's resources name
        web = new HttpHost(8765).serve("/feed.xml", "application/rss+xml", file("feed.xml"))
                .serve("/episode2.wav", "audio/wav", file("episode2.wav"));
        // Records the manager and cache broadcasts the tests wait for, and is made bindable before
        // any screen is built.
        host = new ServiceHost(MANAGER + "PLAYLIST_SAVED", MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED",
                CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "LOADED").bindable();
        // The cache map registration is static, so a map left by another test is cleared before
        // the screen starts.
        AudioCacheService.registerMap("audio_cache.dat", null);
        controller = Robolectric.buildActivity(Podcast37564.class).setup();
        list = controller.get();
        host.runUntil(() -> rows() == 2);
    }

    @After
    public void tearDown() {
        web.close();
    }

    private static byte[] file(String name) throws java.io.IOException {
        return Files.readAllBytes(Paths.get("stubs/podcast-host/files", name));
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list.findViewById(R.id.playlistRv)).getAdapter();
        // Before the adapter is set, the count is taken as 0, so waits on rows() can start right
        // after the screen is built.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private View row(int position) {
        RecyclerView recycler = list.findViewById(R.id.playlistRv);
        // A holder exists only once the row is laid out, so this waits for it instead of failing
        // on null.
        host.runUntil(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Taps the episode row and opens the page it starts. */
    private Podcast37564_Episode openEpisode(int position) {
        row(position).performClick();
        // The tap starts the page by intent, and building the page from that intent gives it the
        // same extras.
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast37564_Episode page = Robolectric.buildActivity(Podcast37564_Episode.class, intent).setup().get();
        host.runUntil(() -> true);
        return page;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static final String EPISODE_2 = "http://127.0.0.1:8765/episode2.wav";

    @Test
    public void theListShowsTheFeedsEpisodesAndIsSavedAndReloaded() {
        assertEquals("Episode 2: The second tone", rowText(0, R.id.titleText));
        assertEquals("Episode 1: The first tone", rowText(1, R.id.titleText));
        controller.pause().stop();
        host.runUntilBroadcast(MANAGER + "PLAYLIST_SAVED");
        // Clearing makes the wait below need a PLAYLIST_LOADED sent after the restart, not one
        // from the first start.
        host.broadcasts.clear();
        controller.restart().resume();
        host.runUntilBroadcast(MANAGER + "PLAYLIST_LOADED");
        host.runUntil(() -> rows() == 2);
    }

    @Test
    public void tappingAnEpisodeOpensItsPage() {
        Podcast37564_Episode page = openEpisode(0);
        assertEquals("Episode 2: The second tone", text(page, R.id.episodeTitle));
        // Row 0 is shown as episode 1 of 2, so the index is one-based.
        assertEquals(page.getString(R.string.episode_index, 1, 2), text(page, R.id.episodeIndex));
        assertNotEquals("", text(page, R.id.dateText));
        // The shown date must differ from the raw date text in the feed, so the page formats it.
        assertNotEquals("Tue, 08 Dec 2026 09:00:00 +0000", text(page, R.id.dateText));
        assertEquals("A one-second tone at 660 Hz.", text(page, R.id.episodeDescription));
        assertEquals("0:01", text(page, R.id.episodeDuration));
        assertEquals(new PorterDuffColorFilter(0xDFFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) page.findViewById(R.id.episodePlay)).getColorFilter());
    }

    @Test
    public void thePagePlaysByThePlayModeAndItsMenuActs() {
        Podcast37564_Episode page = openEpisode(0);
        page.findViewById(R.id.episodePlay).performClick();
        host.runUntil(() -> player().isPlaying());
        assertTrue(player().isStreaming());
        // Once the player has the track, the label moves from the feed's 0:01 to the 2000 ms that
        // the player reports.
        host.runUntil(() -> text(page, R.id.episodeDuration).equals("0:02"));
        page.findViewById(R.id.episodePause).performClick();
        host.runUntil(() -> player().isPaused());
        Menus.select(page, R.id.menuRestart, host);
        assertEquals(0, player().getPosition());
        Menus.select(page, R.id.menuEpisodeStop, host);
        host.runUntil(() -> player().isStopped());

        // another episode's page offers to go to the playing one
        page.findViewById(R.id.episodePlay).performClick();
        host.runUntil(() -> player().isPlaying());
        Podcast37564_Episode other = openEpisode(1);
        // While episode 0 plays, episode 1's page shows the item that leads to the playing
        // episode.
        assertTrue(Menus.item(other, R.id.menuGoToPlaying).isVisible());

        // the other play mode downloads the episode and then plays its file
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Menus.select(other, R.id.menuEpisodeStop, host);
        // The preference was committed before this page is built, so its play tap already reads
        // DOWNLOAD.
        Podcast37564_Episode downloading = openEpisode(0);
        downloading.findViewById(R.id.episodePlay).performClick();
        // The episode must end up cached as well as playing, and the source checked next must be
        // the local file.
        host.runUntil(() -> cache().isCached(EPISODE_2) && player().isPlaying());
        assertTrue(player().isPlayingLocalFile());
    }

    @Test
    public void thePageDownloadsCancelsAndDeletesItsEpisode() {
        Podcast37564_Episode page = openEpisode(0);
        assertTrue(Menus.item(page, R.id.menuDownload).isVisible());
        Menus.select(page, R.id.menuDownload, host);
        // After DOWNLOADED, one more host pass lets the page show the new status.
        host.runUntilBroadcast(CACHE + "DOWNLOADED");
        host.runUntil(() -> true);
        assertEquals(CacheItem.CacheState.DOWNLOADED.getDisplayText(page), text(page, R.id.episodeStatus));
        assertFalse(Menus.item(page, R.id.menuDownload).isVisible());
        assertTrue(Menus.item(page, R.id.menuDeleteDownload).isVisible());

        // The context menu is opened on the controls view, and its entry is picked by its
        // displayed string.
        Menus.contextMenu(page.findViewById(R.id.controls), page.getString(R.string.menu_delete_download), host);
        host.runUntilBroadcast(CACHE + "DELETED");
        host.runUntil(() -> true);
        assertEquals(page.getString(R.string.status_deleted), text(page, R.id.episodeStatus));
        assertFalse(cache().isCached(EPISODE_2));

        // a slow download is cancelled from the context menu
        web.serve("/episode1.wav", "audio/wav", new byte[3000000], true);
        // episode1.wav was just served as 3000000 bytes sent slowly, in 46 chunks over about 4.6
        // s, which is long enough to see DOWNLOADING and cancel partway.
        Podcast37564_Episode second = openEpisode(1);
        Menus.contextMenu(second.findViewById(R.id.controls), second.getString(R.string.menu_download), host);
        host.runUntil(() -> cache().getStatus("http://127.0.0.1:8765/episode1.wav") == CacheItem.CacheState.DOWNLOADING);
        // While the cache reports DOWNLOADING, the options menu offers Cancel download.
        assertTrue(Menus.item(second, R.id.menuCancelDownload).isVisible());
        Menus.contextMenu(second.findViewById(R.id.controls), second.getString(R.string.menu_cancel_download), host);
        host.runUntil(() -> cache().getStatus("http://127.0.0.1:8765/episode1.wav") == CacheItem.CacheState.CANCELLED);
        // The cache state changes first, and the page's status text may follow later, hence a
        // separate wait.
        host.runUntil(() -> text(second, R.id.episodeStatus).equals(CacheItem.CacheState.CANCELLED.getDisplayText(second)));
    }

    @Test
    public void theListsContextMenuActsOnItsEpisode() {
        Menus.contextMenu(row(0), list.getString(R.string.menu_download), host);
        host.runUntilBroadcast(CACHE + "DOWNLOADED");
        // The row's status text follows the cache broadcast, so it is waited for rather than read
        // at once.
        host.runUntil(() -> rowText(0, R.id.statusText).equals(CacheItem.CacheState.DOWNLOADED.getDisplayText(list)));

        Menus.contextMenu(row(0), list.getString(R.string.menu_play), host);
        // Play on a downloaded row must use the local file, not a stream.
        host.runUntil(() -> player().isPlaying() && player().isPlayingLocalFile());
        Menus.contextMenu(row(0), list.getString(R.string.menu_pause), host);
        host.runUntil(() -> player().isPaused());
        Menus.contextMenu(row(0), list.getString(R.string.menu_stop), host);
        host.runUntil(() -> player().isStopped());

        Menus.contextMenu(row(0), list.getString(R.string.menu_delete_download), host);
        host.runUntilBroadcast(CACHE + "DELETED");
        assertEquals(list.getString(R.string.download_deleted), ShadowToast.getTextOfLatestToast());

        // Row 1 was never downloaded, so Stream is picked, and the player must report that it is
        // streaming.
        Menus.contextMenu(row(1), list.getString(R.string.menu_stream), host);
        host.runUntil(() -> player().isPlaying() && player().isStreaming());
        assertEquals("Episode 1: The first tone", player().getCurrentItem().title);

        Menus.contextMenu(row(1), list.getString(R.string.menu_share_track), host);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8765/episode1.wav"));
    }

    @Test
    public void theListsMenuActs() {
        // With another list playing, summary has nothing of this list to show.
        player().setPlaylist(new Playlist.PlaylistExpander("Audio542874/other", "").build());  // another list plays
        Menus.select(list, R.id.action_summary, host);
        assertEquals(list.getString(R.string.toast_not_available), ShadowToast.getTextOfLatestToast());

        Menus.select(list, R.id.action_repeat_one, host);
        // The adapter's playlist is read directly to see the repeat mode the menu set.
        Playlist shown = ((unnamed.TrackListAdapter) ((RecyclerView) list.findViewById(R.id.playlistRv)).getAdapter()).playlist;
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
        // the repeat button moves on from the list's mode
        View repeatButton = new View(list);
        repeatButton.setId(R.id.repeatButton);
        // A bare view with the repeat button's id is enough, since onClick tells clicks apart by
        // id; from ONE_TRACK the button moves to ALL_TRACKS.
        list.onClick(repeatButton);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);

        Menus.select(list, R.id.menu_settings, host);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        Menus.select(list, R.id.menu_share, host);
        assertEquals(Intent.ACTION_SEND, shadowOf(list).getNextStartedActivity().getAction());

        // Cleared so the wait needs the PLAYLIST_EXPANDED that refresh causes.
        host.broadcasts.clear();
        Menus.select(list, R.id.action_refresh, host);
        host.runUntilBroadcast(MANAGER + "PLAYLIST_EXPANDED");

        Menus.contextMenu(row(0), list.getString(R.string.menu_stream), host);
        host.runUntil(() -> player().isPlaying());
        // Now this list plays, so summary opens the playing episode's page instead of a toast.
        Menus.select(list, R.id.action_summary, host);
        assertEquals(Podcast37564_Episode.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        Menus.select(list, R.id.stopButton, host);
        host.runUntil(() -> player().isStopped());
    }

    @Test
    public void theCacheSyncKeepsCopiesWithFilesAndClearsTheOthers() {
        cache().download(EPISODE_2, false);
        host.runUntilBroadcast(CACHE + "DOWNLOADED");
        String gone = "http://127.0.0.1:8765/episode1.wav";
        // Episode 1 gets a file name and the cached flag, but no file on disk.
        AudioCacheService.getCacheMap("audio_cache.dat").setFilename(gone, "gone.wav");
        cache().setFlagFor(gone, true);
        // Going through pause, stop, restart and resume makes the screen sync the cache, which
        // must clear the entry without a file and keep EPISODE_2.
        controller.pause().stop().restart().resume();
        host.runUntil(() -> !cache().isCached(gone));
        assertTrue(cache().isCached(EPISODE_2));
    }
}
