/*
 * Drives the player activity through Robolectric, with a helper host that runs its services and a
 * local web server on port 8765. Tests tap rows, toolbar buttons and menus, then wait on the audio
 * service's state before checking labels, visibility, toasts, started intents and dialogs. Every
 * track's length is fixed at two seconds, and some tests recreate the activity to check what
 * survives or to get fresh dialogs.
 */
package com.obritra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaFormat;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio542874Test {
    private ServiceHost host;
    private HttpHost web;
    private ActivityController<Audio542874> controller;
    private Audio542874 activity;

    @Before
    public void setUp() throws Exception {
        // the device's decoder: every track lasts 2 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        web = new HttpHost(8765).serve("/about.html", "text/html",
                Files.readAllBytes(Paths.get("stubs/podcast-host/files/about.html")));
        // Records the two set-ringtone result broadcasts, one of which the notification-sound test
        // waits for.
        host = new ServiceHost("com.obritra.mp3.SetRingtoneService.RINGTONE_SET", "com.obritra.mp3.SetRingtoneService.ERROR").bindable();
        open();
    }

    @After
    public void tearDown() {
        // Frees the fixed port so the next test's setUp can serve on it again.
        web.close();
    }

    private void open() {
        // setup() brings the activity to resumed and visible before any view lookup.
        controller = Robolectric.buildActivity(Audio542874.class).setup();
        activity = controller.get();
        idle();
    }

    /** A new screen: Robolectric prepares a managed dialog only when it first creates it. */
    private void reopen() {
        // Anything still seen after this has outlived the activity instance, as the kept repeat
        // and shuffle modes must.
        controller.pause().stop().destroy();
        open();
    }

    private void idle() {
        // Always-true condition, used wherever a test only needs queued work handled, not a
        // particular state.
        host.runUntil(() -> true);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = view(R.id.recyclerView);
        // Only laid-out rows have holders, so the row is scrolled into view and layout is allowed
        // to run first; otherwise the lookup would return null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void menu(int id) {
        Menus.select(activity, id, host);
    }

    private MenuItem menuItem(int id) {
        return Menus.item(activity, id);
    }

    private void contextMenu(int position, int titleId) {
        Menus.contextMenu(row(position), activity.getString(titleId), host);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithThePlaylistAndTheIdleToolbar() {
        RecyclerView list = view(R.id.recyclerView);
        // Four playlist rows with nothing playing: labels at 0:00, seek bar off, play shown and
        // the pause button hidden.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.titleText)).getText().toString());
        assertEquals(activity.getString(R.string.not_playing), text(R.id.nowPlayingLabel));
        assertEquals("0:00", text(R.id.positionLabel));
        assertEquals("0:00", text(R.id.durationLabel));
        assertFalse(view(R.id.seekBar).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.playButton).getVisibility());
        // nextButton is the pause button's id, and it is hidden while stopped.
        assertEquals(View.GONE, view(R.id.nextButton).getVisibility());
    }

    @Test
    public void tappingATrackPlaysItAndPausingBlinks() {
        row(1).performClick();
        // Waits on the service rather than the UI, then idles again so the activity shows the new
        // state.
        host.runUntil(() -> service().isPlaying());
        idle();
        assertEquals("Tone E", text(R.id.nowPlayingLabel));
        // Two seconds from the media-info provider in setUp, shown as 0:02.
        assertEquals("0:02", text(R.id.durationLabel));
        assertTrue(view(R.id.seekBar).isEnabled());
        assertEquals(View.GONE, view(R.id.playButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.nextButton).getVisibility());
        assertTrue(service().isPlayingLocalFile());
        // 1100 ms of simulated time shows as 0:01, with the part second dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.positionLabel));

        SeekBar seekBar = view(R.id.seekBar);
        // Calls the listener directly as a user drag (fromUser true); seek-bar progress is in
        // milliseconds, so 500 reaches the service as position 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertEquals(500, service().getPosition());

        click(R.id.nextButton);  // the pause button
        host.runUntil(() -> service().isPaused());
        idle();
        assertEquals(View.VISIBLE, view(R.id.playButton).getVisibility());
        // While paused the position label blinks, so its visibility must differ after 500 ms of
        // looper time, whichever phase it starts in.
        int before = view(R.id.positionLabel).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != view(R.id.positionLabel).getVisibility());
    }

    @Test
    public void toolbarButtonsMoveTheSelectionOrThePlayingTrack() {
        // The adapter's playlist holds the selected index that the toolbar buttons move.
        Playlist playlist = ((unnamed.PlaylistAdapter) ((RecyclerView) view(R.id.recyclerView)).getAdapter()).playlist;
        // While stopped, fast forward and rewind only shift the selection by one and leave the
        // service stopped.
        click(R.id.fastForwardButton);
        assertEquals(1, playlist.getCurrentIndex());
        click(R.id.rewindButton);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service().isStopped());

        click(R.id.playButton);
        host.runUntil(() -> service().isPlaying());
        // While playing, the same buttons switch the service to the next or previous track and
        // keep it playing.
        click(R.id.fastForwardButton);
        host.runUntil(() -> service().currentIndex == 1 && service().isPlaying());
        click(R.id.rewindButton);
        host.runUntil(() -> service().currentIndex == 0 && service().isPlaying());
        menu(R.id.stopAction);
        host.runUntil(() -> service().isStopped());
        idle();
        // Stopping resets the position label and brings the play button back.
        assertEquals("0:00", text(R.id.positionLabel));
        assertEquals(View.VISIBLE, view(R.id.playButton).getVisibility());
    }

    private boolean tinted(int id, int color) {
        // True only when the view carries an SRC_IN filter of exactly that colour, relying on
        // PorterDuffColorFilter equality by colour and mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN).equals(((ImageView) view(id)).getColorFilter());
    }

    @Test
    public void shuffleAndRepeatChangeTheListAndServiceAndAreKept() {
        int accent = 0xDFFFFFFF;  // contrast colour of the play toolbar
        click(R.id.shuffleButton);
        assertEquals(activity.getString(R.string.toast_shuffle_on), ShadowToast.getTextOfLatestToast());
        assertTrue(tinted(R.id.shuffleButton, accent));
        // Repeat cycles off, one, all, so two taps from off land on all tracks.
        click(R.id.repeatButton);
        assertEquals(activity.getString(R.string.toast_repeat_one), ShadowToast.getTextOfLatestToast());
        click(R.id.repeatButton);
        assertEquals(activity.getString(R.string.toast_repeat_all), ShadowToast.getTextOfLatestToast());
        // Both modes reach the service, not just the button state.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        // Menu items set each mode directly, and the shuffle tint goes away once shuffle is off.
        menu(R.id.repeatOff);
        menu(R.id.playlistShuffleOff);
        assertFalse(tinted(R.id.shuffleButton, accent));
        menu(R.id.repeatOne);
        assertTrue(tinted(R.id.repeatButton, accent));

        // After recreation the last chosen modes, one-track repeat and sequential order, are still
        // on the playlist.
        reopen();
        Playlist playlist = ((unnamed.PlaylistAdapter) ((RecyclerView) view(R.id.recyclerView)).getAdapter()).playlist;
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        // Called by hand so the menu's checked state is set from the restored modes before it is
        // read.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(menuItem(R.id.repeatOne).isChecked());
    }

    @Test
    public void shareSendsThePlayingOrChosenTrack() {
        // With nothing playing, the shared title is that of the selected first track.
        menu(R.id.shareAction);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_text, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));

        // A row's share puts its title and its URL together in the one format argument.
        contextMenu(2, R.string.menu_share_track);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.share_text, "Episode 1 from the host http://127.0.0.1:8765/episode1.wav"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRowCanBecomeTheNotificationSoundThroughThePermissionDialogs() {
        // External storage reads as mounted and writable for the whole flow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Denying the write-settings app op makes the activity first ask the user to grant it in
        // system settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(1, R.string.menu_set_as_notification);
        // the user agrees to open the system settings and allows writing them
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button started the system's write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, so the activity's check on return succeeds.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // then allows writing to storage
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand with request code 2, as the system would deliver it after
        // the dialog.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The set-ringtone service reports success by broadcast, after which the notification
        // ringtone is set.
        host.runUntilBroadcast("com.obritra.mp3.SetRingtoneService.RINGTONE_SET");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    private TextView infoField(int id) {
        // Looks up fields in whichever dialog was shown last, so call it only after the wanted
        // dialog is up.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void trackInfoShowsProgressThenTheDetails() {
        // Two channels make the details read stereo; 75,000,000 µs is 75 s, shown as 1 minute 15
        // seconds.
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 2);
        format.setLong(MediaFormat.KEY_DURATION, 75000000L);
        // The extractor returns this format for the remote episode's URL.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("http://127.0.0.1:8765/episode1.wav"), format, new byte[0]);

        contextMenu(2, R.string.menu_track_info);
        // A progress dialog shows while the read runs on a worker thread.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        // Waits until the result dialog replaces it.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String details = infoField(R.id.trackInfoShoutcast).getText().toString();
        assertTrue(details, details.contains(activity.getString(R.string.track_info_stereo)));
        assertTrue(details, details.contains(activity.getString(R.string.track_info_duration, 1, 15)));
        assertEquals("A remote track", infoField(R.id.trackInfoDescription).getText().toString());
        reopen();

        // Row 3 is a web page, so its details come from the page's own description or title.
        contextMenu(3, R.string.menu_track_info);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(infoField(R.id.trackInfoTitle).getText().toString()
                .contains("A page of the stand-in podcast host, made for trying the app on this machine."));
        reopen();

        // Asset tracks are opened by file descriptor, so every descriptor is mapped to the one key
        // that the extractor track below is registered under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");  // the asset tracks
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("asset"), format, new byte[0]);
        contextMenu(0, R.string.menu_track_info);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // For the local tone, the title field shows the track's own title.
        assertEquals("Tone A", infoField(R.id.trackInfoTitle).getText().toString());
    }

    @Test
    public void transferShowsItsToastAndThereIsNoRefresh() {
        menu(R.id.transferAction);
        // Transfer is present but only reports that it is unavailable, and the menu has no refresh
        // entry.
        assertEquals(activity.getString(R.string.toast_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(menuItem(R.id.refreshAction));
    }
}
