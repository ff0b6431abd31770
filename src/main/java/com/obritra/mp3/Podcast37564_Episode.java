/*
 * Shows one episode of a podcast playlist and drives its playback, offline caching and sharing. In
 * onStart the activity binds to AudioService for playback and to AudioCacheService for downloads
 * and saved positions, and registers three local broadcast receivers; onStop undoes all of it and
 * nulls both service fields. loadTrack fills the views for trackIndex. startPlayback chooses
 * between direct playback, streaming and download-then-play. The receivers push playback state,
 * position, download progress and cache changes back into the same views and menu items. Most
 * helpers null-check both services because binding completes asynchronously.
 */
package com.obritra.mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import unnamed.ActivityLabels;
import unnamed.AdHelper;
import unnamed.Blinker;
import unnamed.DateHelper;
import unnamed.LocalBinder;
import unnamed.PlaybackMode;
import unnamed.RequestCodes;
import unnamed.StorageState;
import unnamed.TextFormat;
import unnamed.ThemeColors;

/**
 * Views kept in fields are looked up lazily, and some are cleared in onStop, so helpers re-find
 * them with findViewById when null rather than relying on onCreate having set them.
 */
public class Podcast37564_Episode extends AndromoActivity {
    /**
     * Index of the displayed episode in playlist, or -1 when none is shown; loadTrack sets it only
     * after the playlist yields an item for that index, and onSaveInstanceState stores it under
     * the key "Track".
     */
    private int trackIndex = -1;
    /**
     * Comes from Podcast37564_PlaylistManager, or is replaced by the service's own instance when
     * the two are the same playlist, so that getCurrentIndex here then follows the service's
     * position.
     */
    private Playlist playlist = null;
    private boolean shareEnabled = true;
    /**
     * Refreshed from PodcastPreferences on every onStart and passed to startPlayback by the play
     * button and by context item 15; context item 14 forces STREAM instead.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private int toolbarColor = 0;
    private final Handler handler = new Handler();
    /**
     * For both services a requested flag is set before the bind completes, so a later onStart does
     * not bind again while a connection is pending; onStop unbinds when either the requested or
     * the bound flag is set and then clears both.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheBindRequested = false;
    private boolean cacheServiceBound = false;
    /**
     * Flipped by the blinker's runnable on each tick so the position label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager localBroadcastManager = null;
    private TextView statusText = null;
    private TextView durationText = null;
    private TextView positionText = null;
    private SeekBar seekBar = null;
    private ProgressBar downloadProgress = null;
    private int tintColor = -536870913;
    private AudioService audioService = null;
    private AudioServiceReceiver audioReceiver = null;
    private AudioCacheService audioCacheService = null;
    private AudioCacheServiceReceiver cacheReceiver = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private View controlsView = null;
    private MenuItem playMenuItem = null;
    private MenuItem downloadMenuItem = null;
    private MenuItem cancelMenuItem = null;
    private MenuItem deleteMenuItem = null;
    /**
     * Both listeners are created once and reused: the buttons keep theirs from onCreate, while
     * setPlayingControls swaps which one the whole controls area uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Position of this podcast's class name within the first resource array that lists it, found
     * once in onCreate; stays -1 when neither array lists it.
     */
    int classIndex = -1;
    /**
     * Static switch that gates the download, cancel and delete items of the options menu and the
     * download items of the context menu.
     */
    private static boolean offlineEnabled = true;
    private static AndromoActivity.ParentHelper navHelper = new AndromoActivity.ParentHelper();
    /**
     * Binding callback for the playback service; it decides whose playlist the service keeps and
     * refreshes the seek bar and menu for the displayed episode.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands out the service through serviceRef; when that reference is already
            // empty the method returns with serviceBound still false.
            Podcast37564_Episode.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            if (Podcast37564_Episode.this.audioService == null) {
                return;
            }
            Podcast37564_Episode.this.serviceBound = true;
            Podcast37564_Episode.this.setupSeekBar();
            // With a playlist of its own, three cases apply: an empty service takes this playlist;
            // a service holding an equal playlist keeps its instance, which this activity adopts;
            // a service holding a different playlist is replaced only while not Preparing, Playing
            // or Paused, so an episode started elsewhere keeps going. On replacement playerType is
            // set to 2, the value this activity sends with its play and bind intents and checks in
            // STATE_CHANGED broadcasts.
            if (Podcast37564_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast37564_Episode.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast37564_Episode.this.audioService.setPlaylist(Podcast37564_Episode.this.playlist);
                    Podcast37564_Episode.this.audioService.playerType = 2;
                } else if (Podcast37564_Episode.this.playlist.isSame(servicePlaylist)) {
                    Podcast37564_Episode.this.playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.State.Preparing && servicePlaylist.state != AudioService.State.Playing && servicePlaylist.state != AudioService.State.Paused) {
                    Podcast37564_Episode.this.audioService.setPlaylist(Podcast37564_Episode.this.playlist);
                    Podcast37564_Episode.this.audioService.playerType = 2;
                }
                // Re-evaluates the go-to-playing item now that both the service and the playlist
                // are known.
                Podcast37564_Episode.this.supportInvalidateOptionsMenu();
                // Blinks the position label when the service is paused on the displayed episode,
                // matched both by the playlist's current index and by item identity.
                if (Podcast37564_Episode.this.audioService != null && Podcast37564_Episode.this.playlist.getCurrentIndex() == Podcast37564_Episode.this.trackIndex && Podcast37564_Episode.this.audioService.state == AudioService.State.Paused) {
                    AudioItem currentItem = Podcast37564_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(Podcast37564_Episode.this.audioService.getCurrentItem())) {
                        Podcast37564_Episode.this.startBlinking();
                        return;
                    }
                    return;
                }
                return;
            }
            // Without a playlist of its own, the activity adopts the service's non-empty playlist
            // when the service runs with player type 2 and the playlist's owner fields point at
            // this class, then shows the service's current episode.
            Playlist servicePlaylist = Podcast37564_Episode.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast37564_Episode.this.audioService.getPlayerType() == 2) {
                // Adopt the service's playlist if it was started from this podcast
                String name = Podcast37564_Episode.this.getClass().getName();
                if (name.equals(servicePlaylist.ownerClassName) || name.contains(servicePlaylist.ownerTag)) {
                    Podcast37564_Episode.this.playlist = servicePlaylist;
                    Podcast37564_Episode.this.loadTrack(Podcast37564_Episode.this.playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast37564_Episode.this.serviceBound = false;
            Podcast37564_Episode.this.audioService = null;
        }
    };
    /**
     * Binding callback for the cache service; it prepares the cache data, then shows the displayed
     * episode's cache status, saved position and download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast37564_Episode.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            Podcast37564_Episode.this.cacheServiceBound = true;
            if (Podcast37564_Episode.this.audioCacheService != null) {
                // The shared cache file is selected first and the podcast-specific file is merged
                // into it; onStart repeats the same pair in the same order when the service is
                // already bound.
                Podcast37564_Episode.this.audioCacheService.selectFile("audio_cache.dat");
                Podcast37564_Episode.this.audioCacheService.mergeAndDelete("Podcast37564_cache.dat");
                if (Podcast37564_Episode.this.playlist != null) {
                    AudioItem item = Podcast37564_Episode.this.playlist.getItem(Podcast37564_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast37564_Episode.this.updateCacheStatus(item.uri);
                        // The saved position is applied only when the service is not already on
                        // this episode, because in that case setupSeekBar shows the live position
                        // instead.
                        if (Podcast37564_Episode.this.audioService == null || !(Podcast37564_Episode.this.playlist.isSame(Podcast37564_Episode.this.audioService.getPlaylist()) && Podcast37564_Episode.this.audioService.currentIndex == Podcast37564_Episode.this.trackIndex)) {
                            Podcast37564_Episode.this.restoreProgress(item.uri);
                        }
                    }
                    Podcast37564_Episode.this.updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast37564_Episode.this.cacheServiceBound = false;
            Podcast37564_Episode.this.audioCacheService = null;
        }
    };
    // Toggles the position text on and off to make it blink
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The visibility is set from the flag before the flag flips, so successive ticks
            // alternate visible and invisible; nothing happens before the label has been looked
            // up.
            if (Podcast37564_Episode.this.positionText != null) {
                Podcast37564_Episode.this.positionText.setVisibility(Podcast37564_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast37564_Episode.this.blinkVisible = !Podcast37564_Episode.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the playback position once a second; it re-posts itself on the seek bar only while
     * isPlaying is true, so pausing or stopping ends the loop until setupSeekBar starts it again.
     * Posting on the view keeps the work on the UI thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The bar and label change only when the service is on the displayed episode; a
            // position of 0 or less resets them to 0:00.
            if (Podcast37564_Episode.this.seekBar != null && Podcast37564_Episode.this.audioService != null && (Podcast37564_Episode.this.audioService.isPlaying() || Podcast37564_Episode.this.audioService.isPaused())) {
                boolean samePlaylist = Podcast37564_Episode.this.playlist != null && Podcast37564_Episode.this.playlist.isSame(Podcast37564_Episode.this.audioService.getPlaylist());
                if (samePlaylist && Podcast37564_Episode.this.audioService.currentIndex == Podcast37564_Episode.this.trackIndex) {
                    int position = Podcast37564_Episode.this.audioService.getPosition();
                    if (position > 0) {
                        Podcast37564_Episode.this.seekBar.setProgress(position);
                        Podcast37564_Episode.this.setPositionText(TextFormat.formatMillis(position));
                    } else {
                        Podcast37564_Episode.this.seekBar.setProgress(0);
                        Podcast37564_Episode.this.setPositionText("0:00");
                    }
                }
                if (Podcast37564_Episode.this.audioService.isPlaying()) {
                    Podcast37564_Episode.this.seekBar.postDelayed(Podcast37564_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * seekBar is nulled in onStop and replaced by setupSeekBar, so callers go through this lookup
     * before dereferencing the field.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.episodeSeekBar);
        }
        return this.seekBar;
    }

    /**
     * Returns the cache service's status for uri whenever it is anything other than NONE, even
     * during playback, and falls back to cacheState only for NONE or when the cache service is
     * unbound.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState cacheState) {
        CacheItem.CacheState itemState = this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        return itemState != CacheItem.CacheState.NONE ? itemState : cacheState;
    }

    /**
     * A color of -1 asks for the contrast color of the theme's playToolbarColor attribute; if the
     * theme lacks that attribute the previous tintColor is kept. The result tints the play and
     * pause icons with SRC_IN and colors the position, status, duration, index and date labels.
     * onCreate calls this with -1 and onToolbarSwatchReady with the swatch's tint.
     */
    private void setTintColor(int color) {
        if (color == -1) {
            int resourceId = ThemeColors.getAttrResId(this, R.attr.playToolbarColor);
            if (resourceId != 0) {
                color = ThemeColors.getContrastColor(ThemeColors.getColor(this, resourceId));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.episodePlay);
        if (playIcon != null) {
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.episodePause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView positionLabel = (TextView) findViewById(R.id.episodePosition);
        if (positionLabel != null) {
            positionLabel.setTextColor(this.tintColor);
        }
        TextView statusLabel = (TextView) findViewById(R.id.episodeStatus);
        if (statusLabel != null) {
            statusLabel.setTextColor(this.tintColor);
        }
        TextView durationLabel = (TextView) findViewById(R.id.episodeDuration);
        if (durationLabel != null) {
            durationLabel.setTextColor(this.tintColor);
        }
        TextView indexLabel = (TextView) findViewById(R.id.episodeIndex);
        if (indexLabel != null) {
            indexLabel.setTextColor(this.tintColor);
        }
        TextView dateLabel = (TextView) findViewById(R.id.dateText);
        if (dateLabel == null) {
            return;
        }
        dateLabel.setTextColor(this.tintColor);
    }

    /**
     * startService comes first so the service is started on its own, not just bound, and keeps
     * running after onStop unbinds until it is stopped; when already bound only the seek bar is
     * refreshed, otherwise a bind is requested and the connection callback calls setupSeekBar.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (this.serviceBound) {
            setupSeekBar();
            return;
        }
        this.serviceBindRequested = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Adds the item only when no item with that id exists yet, in group 0 with order 0, so items
     * appear in the order of the calls.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the label; any other state shows its display text. The view is
     * looked up again after onStop cleared it.
     */
    private void setStatusText(CacheItem.CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.episodeStatus);
        }
        if (this.statusText != null) {
            if (cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY) {
                this.statusText.setText(cacheState.getDisplayText(this));
                return;
            }
            this.statusText.setText("");
        }
    }

    /**
     * Both values are in whatever units the caller supplies; the bar hides itself once progress
     * reaches max, e.g. 40 of 100 stays visible while 100 of 100 is gone.
     */
    private void showDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.downloadProgress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing without a uri, a cache service or a playlist. A position of -1, which is what
     * is used when no playback service is bound, records only the state; any other position is
     * stored together with the state.
     */
    private void storePosition(String uri, CacheItem.CacheState cacheState) {
        if (uri != null && this.audioCacheService != null && this.playlist != null) {
            int position;
            if (this.audioService != null) {
                position = this.audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                this.audioCacheService.setProgressState(uri, position, cacheState);
                return;
            }
            this.audioCacheService.setItemState(uri, cacheState);
        }
    }

    /**
     * Does nothing unless the displayed index is valid in the playlist. A bound service first
     * receives this playlist with continuous play on, then the episode's kind picks the path. Each
     * play intent carries the track index, player type 2 and the seek bar's position as the start
     * point, and that position is also written to the cache as saved progress where the cache
     * service is bound, so the seek bar decides where playback begins.
     */
    private void startPlayback(PlaybackMode mode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setContinuous(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                // Local and embedded items play directly; the cache is only told the start
                // position.
                if (item.isLocal() || item.isEmbedded()) {
                    Intent intent = new Intent("com.obritra.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.obritra.mp3.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.obritra.mp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.obritra.mp3.extra.SEEK_TO", seekPosition);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Remote episodes that are not live streams need the cache service, and
                    // without it only a toast is shown. A live stream that is neither local nor
                    // embedded matches none of these branches and starts nothing.
                    if (this.audioCacheService == null) {
                        Toast.makeText(this, R.string.cache_not_connected, Toast.LENGTH_LONG).show();
                    } else if (this.audioCacheService.isCached(item.uri)) {
                        // A cached copy plays whatever mode was asked for; the label reads
                        // STREAMING only when the service is already streaming this same uri.
                        Intent intent = new Intent("com.obritra.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.obritra.mp3.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.obritra.mp3.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.obritra.mp3.extra.SEEK_TO", seekPosition);
                        this.audioCacheService.setProgress(item.uri, seekPosition);
                        setStatusText((this.audioService != null && isPlayingFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAudioService(intent);
                    } else if (mode == PlaybackMode.STREAM) {
                        // STREAM mode plays the remote uri without downloading first; the label
                        // reads PLAYING only when the service is already playing this uri from a
                        // local file.
                        Intent intent = new Intent("com.obritra.mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.obritra.mp3.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.obritra.mp3.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.obritra.mp3.extra.SEEK_TO", seekPosition);
                        this.audioCacheService.setProgress(item.uri, seekPosition);
                        setStatusText((this.audioService != null && isPlayingFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAudioService(intent);
                    } else if (isDownloadable(item.uri)) {
                        // Any other mode downloads first, provided the episode is not already
                        // queued, downloading, downloaded or playing, its uri is non-empty and
                        // storage is available.
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageState.isAvailable()) {
                                // The seek bar position is saved for the uri before the download
                                // is requested, and the pending play intent gets a fresh request
                                // code from RequestCodes.next().
                                this.audioCacheService.setProgress(item.uri, getSeekPosition());
                                // Unlike the menu's download action, the download autoplays: the
                                // cache service sends this play intent when it is done.
                                if (!this.audioCacheService.startDownload(uri, false, true, Podcast37564.createPlayIntent(this, this.playlist, this.trackIndex, item.title, RequestCodes.next()))) {
                                    Toast.makeText(this, R.string.download_not_started, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.storage_unavailable, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Play and pause buttons are shown exclusively, and the whole controls area gets the listener
     * for the opposite action, so tapping it while playing pauses and otherwise plays.
     */
    private void setPlayingControls(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.episodePlay);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.episodePause);
        }
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.controls);
        }
        if (this.controlsView != null) {
            this.controlsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache service is unbound; otherwise true for every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState itemState = this.audioCacheService.getStatus(uri);
        return !(itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING || itemState == CacheItem.CacheState.DOWNLOADED || itemState == CacheItem.CacheState.PLAYING);
    }

    /**
     * Returns early, keeping the previous episode on screen, when there is no playlist or no item
     * at index. Otherwise it fills the text views, cache status, saved position and duration for
     * the item, refreshes both menu helpers, and mirrors the playback service's state onto the
     * controls. onStart, onNewIntent, the go-to-playing action and TRACK_CHANGED broadcasts all
     * route through here.
     */
    private void loadTrack(int index) {
        if (this.playlist == null) {
            return;
        }
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        this.trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateText = "";
        // A null or empty pubDate leaves dateText empty, which hides the date label further down.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date published = DateHelper.parse(item.pubDate);
            Date now = new Date();
            if (published != null) {
                // The relative date is measured against now, with a resolution of one minute.
                // A pubDate that can't be parsed is shown as the raw string.
                dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.pubDate;
            }
        }
        TextView titleLabel = (TextView) findViewById(R.id.episodeTitle);
        if (titleLabel != null) {
            titleLabel.setText(title);
        }
        TextView indexLabel = (TextView) findViewById(R.id.episodeIndex);
        if (this.trackIndex == -1 || this.playlist == null) {
            if (indexLabel != null) {
                indexLabel.setVisibility(View.GONE);
            }
        } else {
            // The label is 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the
            // episode_index format.
            String string = getString(R.string.episode_index, this.trackIndex + 1, this.playlist.size());
            if (indexLabel != null) {
                indexLabel.setText(string);
                indexLabel.setVisibility(View.VISIBLE);
            }
        }
        TextView dateLabel = (TextView) findViewById(R.id.dateText);
        if (dateText == null || dateText.length() <= 0) {
            if (dateLabel != null) {
                dateLabel.setVisibility(View.GONE);
            }
        } else if (dateLabel != null) {
            dateLabel.setText(dateText);
            dateLabel.setVisibility(View.VISIBLE);
        }
        TextView descriptionLabel = (TextView) findViewById(R.id.episodeDescription);
        if (descriptionLabel != null) {
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionLabel.setText(description);
        }
        TextView authorLabel = (TextView) findViewById(R.id.authorLabel);
        View separatorView = findViewById(R.id.authorSeparator);
        TextView authorText = (TextView) findViewById(R.id.authorText);
        if ("".length() > 0) {
            if (authorLabel != null) {
                authorLabel.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
                separatorView.setVisibility(View.VISIBLE);
            }
            if (authorText != null) {
                authorText.setText("");
                authorText.setVisibility(View.VISIBLE);
            }
        } else {
            if (authorLabel != null) {
                authorLabel.setVisibility(View.GONE);
            }
            if (separatorView != null) {
                separatorView.setVisibility(View.GONE);
            }
            if (authorText != null) {
                authorText.setVisibility(View.GONE);
            }
        }
        // With a bound cache service the status label shows this uri's cache state; otherwise the
        // previous text stays.
        updateCacheStatus(item.uri);
        // The download bar is hidden unless this episode is the one downloading, so a bar left
        // over from another episode does not remain on screen.
        if ((this.audioCacheService != null ? this.audioCacheService.getStatus(item.uri) : CacheItem.CacheState.NONE) != CacheItem.CacheState.DOWNLOADING) {
            if (this.downloadProgress == null) {
                this.downloadProgress = (ProgressBar) findViewById(R.id.downloadProgress);
            }
            if (this.downloadProgress != null) {
                this.downloadProgress.setVisibility(View.GONE);
            }
        }
        // A positive saved position from the cache moves the seek bar and position label to it.
        restoreProgress(item.uri);
        // Item durations are in seconds while the seek bar works in milliseconds: 1800 s gives a
        // max of 1,800,000. Items without a positive duration leave the label and max unchanged.
        if (item.duration > 0) {
            String durationLabel = TextFormat.formatSeconds(item.duration);
            if (this.durationText == null) {
                this.durationText = (TextView) findViewById(R.id.episodeDuration);
            }
            if (this.durationText != null) {
                this.durationText.setText(durationLabel);
            }
            if (getSeekBar() != null) {
                this.seekBar.setMax(item.duration * 1000);
            }
        }
        updateNowPlayingMenu();
        updateDownloadMenuItems();
        // Mirrors the service's current state with the same per-state steps as the STATE_CHANGED
        // handler, so a freshly loaded episode shows matching controls without waiting for a
        // broadcast.
        if (this.audioService != null) {
            setPlayingControls(this.audioService.isPlaying());
            AudioService.State state = this.audioService.getState();
            if (state == AudioService.State.Playing) {
                setupSeekBar();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.State.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.State.Stopped) {
                resetProgress();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.State.Preparing) {
                stopBlinking();
                // "Connecting" is shown only for remote episodes without a cached copy; item is
                // re-read from trackIndex for this check.
                if (this.playlist != null && (item = this.playlist.getItem(this.trackIndex)) != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(item.uri))) {
                    setStatusMessage(getString(R.string.status_connecting));
                }
            }
        }
        getActivityTitleForAnalytics();
        String analyticsLabel = "Podcast (" + ActivityLabels.getLabel(this, this.classIndex) + ")";
    }

    /**
     * True only when the service holds an equal playlist and its current index is the displayed
     * episode.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
    }

    /**
     * Weaker check: the service holds an equal playlist, whichever episode it is on; stop and
     * restart are gated by this.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Only QUEUED and DOWNLOADING count; the options menu's prepare step and the context menu show
     * their cancel items based on this.
     */
    private boolean isInDownloadQueue(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState itemState = this.audioCacheService.getStatus(uri);
        return itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares against the displayed episode's uri, not the service's; a null or empty uri never
     * matches.
     */
    private boolean isPlayingFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Acts only when the service is on the displayed episode; the cache entry is marked PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setItemState(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.obritra.mp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void setStatusMessage(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.episodeStatus);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * The seek bar's progress in milliseconds, or 0 without a seek bar; play requests use it as
     * their start position.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Without a bound cache service the label is left untouched.
     */
    private void updateCacheStatus(String uri) {
        if (this.audioCacheService != null) {
            setStatusText(this.audioCacheService.getStatus(uri));
        }
    }

    private void restoreProgress(String uri) {
        int progress;
        if (this.audioCacheService != null && (progress = this.audioCacheService.getProgress(uri)) > 0 && getSeekBar() != null) {
            this.seekBar.setProgress(progress);
            setPositionText(TextFormat.formatMillis(progress));
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; the broadcast
     * handlers require a non-empty uri, so they then match nothing.
     */
    private String getCurrentUri() {
        AudioItem item;
        return (this.playlist == null || (item = this.playlist.getItem(this.trackIndex)) == null) ? "" : item.uri;
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.downloadProgress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setDurationText(String text) {
        if (this.durationText == null) {
            this.durationText = (TextView) findViewById(R.id.episodeDuration);
        }
        if (this.durationText != null) {
            this.durationText.setText(text);
        }
    }

    /**
     * The go-to-playing item shows when the service holds this playlist and the playlist's current
     * index differs from the displayed one; the menu is invalidated only when the visibility
     * actually changes, avoiding a rebuild on every call.
     */
    private void updateNowPlayingMenu() {
        if (this.playMenuItem != null) {
            boolean isVisible = this.playMenuItem.isVisible();
            boolean shouldShow = this.audioService != null && this.trackIndex != -1 && isPlaylistActive() && (this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex);
            if (isVisible != shouldShow) {
                this.playMenuItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setPositionText(String text) {
        if (this.positionText == null) {
            this.positionText = (TextView) findViewById(R.id.episodePosition);
        }
        if (this.positionText != null) {
            this.positionText.setText(text);
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache between menu
     * preparations: download when the remote episode is uncached and downloadable, cancel only
     * while DOWNLOADING, delete when a cached copy exists. With no cache service or playlist all
     * three are hidden. The menu is invalidated once, and only if some item changed.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (this.audioCacheService != null && this.playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean notCached = item != null && item.isRemote() && !this.audioCacheService.isCached(currentUri);
            if (this.downloadMenuItem != null) {
                boolean shouldShow = notCached && isDownloadable(currentUri);
                if (this.downloadMenuItem.isVisible() != shouldShow) {
                    this.downloadMenuItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (this.cancelMenuItem != null) {
                boolean shouldShow = notCached && (this.audioCacheService != null && this.audioCacheService.getStatus(currentUri) == CacheItem.CacheState.DOWNLOADING);
                if (this.cancelMenuItem.isVisible() != shouldShow) {
                    this.cancelMenuItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (this.deleteMenuItem != null) {
                boolean shouldShow = this.audioCacheService.isCached(getCurrentUri());
                if (this.deleteMenuItem.isVisible() != shouldShow) {
                    this.deleteMenuItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        } else {
            if (this.downloadMenuItem != null && this.downloadMenuItem.isVisible()) {
                this.downloadMenuItem.setVisible(false);
                changed = true;
            }
            if (this.cancelMenuItem != null && this.cancelMenuItem.isVisible()) {
                this.cancelMenuItem.setVisible(false);
                changed = true;
            }
            if (this.deleteMenuItem != null && this.deleteMenuItem.isVisible()) {
                this.deleteMenuItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.episodeSeekBar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setPositionText("0:00");
    }

    /**
     * Always replaces the cached seek bar from the layout, and does nothing more while the
     * playback service is unbound. When the service is prepared on the displayed episode the bar
     * takes the live duration and position, and the once-a-second poller starts if playing;
     * otherwise it shows the cache's saved position or 0. It then installs the drag listener and
     * sets the play or pause controls.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.episodeSeekBar);
        if (this.seekBar != null && this.audioService != null) {
            boolean samePlaylist = this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
            boolean sameTrack = samePlaylist && this.audioService.currentIndex == this.trackIndex;
            if (this.audioService.isPrepared() && sameTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setPositionText(TextFormat.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    setPositionText("0:00");
                }
                int duration = this.audioService.getDuration();
                setDurationText(duration > 0 ? TextFormat.formatMillis(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem item;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                } else {
                    item = null;
                }
                // Without a cache service or an item the bar goes to 0 while the position label
                // keeps its text.
                if (this.audioCacheService != null && item != null) {
                    int savedPosition = this.audioCacheService.getProgress(item.uri);
                    if (savedPosition > 0) {
                        this.seekBar.setProgress(savedPosition);
                        setPositionText(TextFormat.formatMillis(savedPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }
            // While the playback service is bound, a user drag seeks the service only when it is
            // on the displayed episode, but the label and the cache's saved progress follow every
            // drag, so a later play request starts from the dragged point through getSeekPosition.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Podcast37564_Episode.this.audioService != null) {
                        if (Podcast37564_Episode.this.playlist != null && Podcast37564_Episode.this.playlist.isSame(Podcast37564_Episode.this.audioService.getPlaylist()) && Podcast37564_Episode.this.audioService.currentIndex == Podcast37564_Episode.this.trackIndex) {
                            Podcast37564_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast37564_Episode.this.setPositionText(TextFormat.formatMillis(progress));
                        if (Podcast37564_Episode.this.audioCacheService != null) {
                            Podcast37564_Episode.this.audioCacheService.setProgress(Podcast37564_Episode.this.getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Pause is shown only when the service is playing the displayed episode.
            boolean playing = false;
            if (this.audioService.isPlaying() && sameTrack) {
                playing = true;
            }
            setPlayingControls(playing);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The label is forced visible because stopping mid-blink can leave it invisible; this needs
     * the label to have been looked up already.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.positionText != null) {
            this.blinker.stop();
            this.positionText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.podcast_37564_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parentClassNames);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_37564_episode);
    }

    /**
     * Inflates the controls into their stub, wires the buttons and their long-press menus, finds
     * this podcast's class index, restores or launches the displayed episode, loads the banner and
     * applies the theme tint. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.podcast_37564_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.episodeControls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.podcast_37564_episode_controls);
            // NO_ID keeps the id declared by the controls layout instead of overriding it with the
            // stub's setting.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.episodePlay);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // The play, pause and controls views open the episode context menu on long press.
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.episodePause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.controls);
        }
        if (this.controlsView != null) {
            registerForContextMenu(this.controlsView);
        }
        if (this.classIndex == -1) {
            // Find the position of the podcast class in the class name arrays
            int[] classArrays = {R.array.parentClassNames, R.array.podcastClassNames};
            int length = classArrays.length;
            int arrayIndex = 0;
            int foundIndex = -1;
            while (true) {
                if (arrayIndex >= length) {
                    break;
                }
                // Entries are stored without the package, so each is prefixed with the package
                // name and a dot and compared with the fully qualified podcast class; the first
                // array with a match wins, e.g. no match in parentClassNames and a match at
                // position 3 of podcastClassNames gives 3.
                String[] classNames = getResources().getStringArray(classArrays[arrayIndex]);
                String prefix = getPackageName() + ".";
                int count = classNames.length;
                int position = 0;
                int match = -1;
                while (true) {
                    if (position >= count) {
                        break;
                    } else if ("com.obritra.mp3.Podcast37564".equals(prefix + classNames[position])) {
                        match = position;
                        break;
                    } else {
                        position++;
                    }
                }
                if (match != -1) {
                    foundIndex = match;
                    break;
                } else {
                    arrayIndex++;
                    foundIndex = match;
                }
            }
            this.classIndex = foundIndex;
        }
        // After recreation the saved index is restored here, and onStart calls loadTrack with it
        // again.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int launchIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast37564_PlaylistManager.getCurrentPlaylist();
                loadTrack(launchIndex);
            }
        }
        // The banner is loaded here and again in onDelayedAdLoad.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.episodeAdSpace));
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks setTintColor for the theme-derived contrast color until a toolbar swatch
        // supplies a tint.
        setTintColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate under the same key.
        bundle.putInt("Track", this.trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.episodeAdSpace));
    }

    /**
     * References to four items are kept so later updates can toggle their visibility; share is
     * pinned to the action bar with its icon when sharing is enabled and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_37564_episode, menu);
        this.playMenuItem = menu.findItem(R.id.menuGoToPlaying);
        this.downloadMenuItem = menu.findItem(R.id.menuDownload);
        this.cancelMenuItem = menu.findItem(R.id.menuCancelDownload);
        this.deleteMenuItem = menu.findItem(R.id.menuDeleteDownload);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.menuEpisodeShare);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.share);
            }
        } else {
            menu.removeItem(R.id.menuEpisodeShare);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs each time the menu is shown. Go-to-playing is visible when the service holds an equal
     * playlist whose current index is set and differs from the displayed episode. The download
     * items follow the cache service: download for uncached downloadable remote episodes, cancel
     * while queued or downloading, delete when cached; all three hide when offline use is off or
     * the cache service or playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.playMenuItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.playMenuItem.setVisible(false);
            } else {
                boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.playMenuItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            }
        }
        if (offlineEnabled && this.audioCacheService != null && this.playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean notCached = item != null && item.isRemote() && !this.audioCacheService.isCached(currentUri);
            if (this.downloadMenuItem != null) {
                this.downloadMenuItem.setVisible(notCached && isDownloadable(currentUri));
            }
            if (this.cancelMenuItem != null) {
                this.cancelMenuItem.setVisible(notCached && isInDownloadQueue(currentUri));
            }
            if (this.deleteMenuItem != null) {
                this.deleteMenuItem.setVisible(this.audioCacheService.isCached(getCurrentUri()));
            }
        } else {
            if (this.downloadMenuItem != null) {
                this.downloadMenuItem.setVisible(false);
            }
            if (this.cancelMenuItem != null) {
                this.cancelMenuItem.setVisible(false);
            }
            if (this.deleteMenuItem != null) {
                this.deleteMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * With the cache service bound, cancel, delete and download call it directly; otherwise delete
     * and download fall back to a start intent naming the uri in FROM_URI, while cancel does
     * nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menuCancelDownload:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentUri());
                    break;
                }
                break;
            case R.id.menuDeleteDownload:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCached(getCurrentUri());
                    break;
                } else {
                    Intent intent = new Intent("com.obritra.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obritra.mp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                    break;
                }
            case R.id.menuDownload:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentUri(), false);
                    break;
                } else {
                    Intent downloadIntent = new Intent("com.obritra.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.obritra.mp3.extra.FROM_URI", getCurrentUri());
                    // The options-menu download never autoplays, unlike context item 11.
                    downloadIntent.putExtra("com.obritra.mp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    break;
                }
            // Moves the display to the playlist's current index, which is the service's episode
            // once the service's playlist has been adopted.
            case R.id.menuGoToPlaying:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        break;
                    } else {
                        Toast.makeText(this, R.string.toast_not_available, Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    Toast.makeText(this, R.string.toast_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
            case R.id.menuEpisodeSettings:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            // Restarting needs only the same playlist: the service seeks to 0 and the saved
            // progress of the playlist's current item is reset, while the seek bar is reset only
            // when that item is the displayed one.
            case R.id.menuRestart:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        setPositionText("0:00");
                        break;
                    }
                }
                break;
            // Builds "title (artist, album, date) uri" from whichever of artist, album and pubDate
            // are non-empty; a pubDate that cannot be parsed is left out. For example title "Ep
            // 5", artist "Ann" and album "Show" with no date give "Ep 5 (Ann, Show) " followed by
            // the uri. Without a playlist the activity title is shared instead; either way the
            // text is wrapped by the share_text string.
            case R.id.menuEpisodeShare:
                String shareText = "";
                String titleText = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(this.trackIndex);
                    if (shareItem != null) {
                        String heading = shareItem.title;
                        String author = shareItem.artist;
                        String album = shareItem.album;
                        String pubDate = shareItem.pubDate;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasAlbum || hasDate) {
                            String details = heading + " (";
                            if (hasAuthor) {
                                String withAuthor = details + author;
                                if (hasAlbum) {
                                    withAuthor = withAuthor + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateHelper.parse(pubDate);
                                    if (date != null) {
                                        details = withAuthor + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    } else {
                                        details = withAuthor;
                                    }
                                } else {
                                    details = withAuthor;
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateHelper.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateHelper.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            heading = details + ")";
                        }
                        shareText = (heading + " ") + shareItem.uri;
                    }
                } else {
                    shareText = titleText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, shareText));
                startActivity(shareIntent);
                break;
            // Stop is sent whenever the service holds this playlist, even if it is on another
            // episode.
            case R.id.menuEpisodeStop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.obritra.mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                    break;
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Built on each long press of the play, pause or controls views, with items only when the
     * cache service and playlist are present. Local or cached episodes get play, pause and stop
     * according to the service state; uncached remote episodes get download options, cancel,
     * stream, pause and stop. Restart and delete are added last. The numeric ids 11 to 19 are the
     * cases handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.menu_track);
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item == null || !item.isRemote() || this.audioCacheService.isCached(getCurrentUri())) {
                if (this.audioService == null) {
                    if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.menu_play);
                    }
                    if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.menu_pause);
                    }
                    if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.menu_stop);
                    }
                }
            } else {
                // Download-and-play (11) and plain download (12) appear together, only with
                // offline use on and a downloadable state.
                if (offlineEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(contextMenu, 11, R.string.menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.menu_download);
                }
                if (isInDownloadQueue(getCurrentUri())) {
                    addMenuItem(contextMenu, 13, R.string.menu_cancel_download);
                }
                String uri = getCurrentUri();
                CacheItem.CacheState itemState = this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
                // Streaming is offered unless the episode is already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = !(itemState == CacheItem.CacheState.STREAMING || itemState == CacheItem.CacheState.DOWNLOADING || itemState == CacheItem.CacheState.DOWNLOADED || itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.PAUSED);
                if (canStream) {
                    addMenuItem(contextMenu, 14, R.string.menu_stream);
                }
                if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.menu_pause);
                }
                if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.menu_stop);
                }
            }
            // Restart appears when the seek bar shows any progress.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.menu_restart);
            }
            if (this.audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(contextMenu, 19, R.string.menu_delete_download);
            }
        }
    }

    /**
     * Handles the ids added by onCreateContextMenu; each handled id returns true even when its
     * action is skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11:
                if (this.playlist == null) {
                    return true;
                }
                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item == null) {
                    return true;
                }
                // A fresh request code keeps this PendingIntent from being matched with earlier
                // ones, since PendingIntents with equal intents and request codes are shared.
                // Without a bound cache service the same pending intent travels in AUTOPLAY_INTENT
                // with AUTOPLAY true.
                int requestCode = RequestCodes.next();
                PendingIntent playIntent = Podcast37564.createPlayIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
                } else {
                    Intent intent = new Intent("com.obritra.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obritra.mp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.obritra.mp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.obritra.mp3.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.obritra.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.obritra.mp3.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.obritra.mp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Item 14 forces streaming, while 15 uses the mode from preferences, like the play
            // button.
            case 14:
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                startPlayback(this.playerType);
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only to the displayed episode, stop to the whole playlist.
            case 16:
                if (!isCurrentTrackActive()) {
                    return true;
                }
                pausePlayback();
                return true;
            case 17:
                if (!isPlaylistActive()) {
                    return true;
                }
                Intent stopIntent = new Intent("com.obritra.mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
                return true;
            // Same restart steps as the options-menu restart.
            case 18:
                if (!isPlaylistActive()) {
                    return true;
                }
                this.audioService.seekTo(0);
                if (this.audioCacheService != null && this.playlist != null) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    if (currentItem != null) {
                        this.audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() == null || !isCurrentTrackActive()) {
                    return true;
                }
                this.seekBar.setProgress(0);
                setPositionText("0:00");
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCached(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.obritra.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.obritra.mp3.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Picks up the shared playlist if none is held, reloads the restored or launched episode,
     * rereads the playback mode, binds to both services and registers the three receivers. Binding
     * is asynchronous, so the final setupSeekBar does nothing beyond the lookup while the playback
     * service is not yet connected, and the connection callbacks refresh the views when they
     * arrive.
     */
    @Override
    protected void onStart() {
        Playlist currentPlaylist;
        super.onStart();
        if (this.playlist == null && (currentPlaylist = Podcast37564_PlaylistManager.getCurrentPlaylist()) != null) {
            this.playlist = currentPlaylist;
        }
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int launchIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (launchIndex != -1) {
                        loadTrack(launchIndex);
                    }
                }
            }
        }
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // The playback service is only bound here, with a START action and player type 2;
        // startAudioService starts it separately when playback is requested.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent bindIntent = new Intent("com.obritra.mp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.obritra.mp3.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound with BIND_IMPORTANT; when it is already bound
        // only the cache files are reselected and merged.
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.obritra.mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.mergeAndDelete("Podcast37564_cache.dat");
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations pair one to one across start and stop.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.obritra.mp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.obritra.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.obritra.mp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.obritra.mp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.obritra.mp3.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.obritra.mp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.obritra.mp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.obritra.mp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.obritra.mp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.obritra.mp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.obritra.mp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.obritra.mp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.obritra.mp3.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.obritra.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.obritra.mp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.obritra.mp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.obritra.mp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        setupSeekBar();
    }

    /**
     * Saves the cache while the cache service reference is still held, then unbinds both services,
     * unregisters the three receivers and clears the cached status label and seek bar so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, this.audioCacheService);
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * finish is called before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A swatch color of -1 leaves the controls and header backgrounds as they are; the tint is
     * applied in every case, and a tint of -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tint) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.episodeControls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episodeHeader);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        setTintColor(tint);
    }

    /**
     * setIntent makes the new extras visible to later getIntent calls in onStart; the playlist is
     * refreshed from the manager and the launched episode loaded when the intent names one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Playlist currentPlaylist;
        if (intent != null) {
            setIntent(intent);
            if (intent != null && (currentPlaylist = Podcast37564_PlaylistManager.getCurrentPlaylist()) != null) {
                this.playlist = currentPlaylist;
            }
            int launchIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (launchIndex != -1) {
                loadTrack(launchIndex);
            }
        }
    }

    /**
     * Applies playback broadcasts to the displayed episode while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obritra.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obritra.mp3.extra.STATE");
                int playerType = intent.getIntExtra("com.obritra.mp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.obritra.mp3.extra.CURRENT_ITEM");
                // A state change is applied only when it comes with player type 2 and concerns the
                // displayed episode, checked by the playlist's current index and by item identity;
                // any other state change resets the seek bar, shows play and stops blinking.
                if (playerType == 2 && Podcast37564_Episode.this.playlist != null && currentItem != null && Podcast37564_Episode.this.playlist.getCurrentIndex() == Podcast37564_Episode.this.trackIndex && currentItem.isSameAs(Podcast37564_Episode.this.playlist.getCurrentItem())) {
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    Podcast37564_Episode.this.setPlayingControls(state == AudioService.State.Playing);
                    if (state == AudioService.State.Playing) {
                        Podcast37564_Episode.this.setupSeekBar();
                        Podcast37564_Episode.this.stopBlinking();
                        Podcast37564_Episode.this.setStatusText(Podcast37564_Episode.this.resolveCacheState(Podcast37564_Episode.this.getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.State.Paused) {
                        Podcast37564_Episode.this.startBlinking();
                        Podcast37564_Episode.this.setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.State.Stopped) {
                        Podcast37564_Episode.this.resetProgress();
                        Podcast37564_Episode.this.stopBlinking();
                        Podcast37564_Episode.this.setStatusText(Podcast37564_Episode.this.resolveCacheState(Podcast37564_Episode.this.getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.State.Preparing) {
                        Podcast37564_Episode.this.stopBlinking();
                        if (Podcast37564_Episode.this.playlist != null) {
                            AudioItem item = Podcast37564_Episode.this.playlist.getItem(Podcast37564_Episode.this.trackIndex);
                            if (item != null && item.isRemote() && (Podcast37564_Episode.this.audioCacheService == null || !Podcast37564_Episode.this.audioCacheService.isCached(item.uri))) {
                                Podcast37564_Episode.this.setStatusMessage(Podcast37564_Episode.this.getString(R.string.status_connecting));
                            }
                        }
                    }
                    // Only a Playing state also refreshes the go-to-playing item.
                    if (AudioService.State.valueOf(stateName) != AudioService.State.Playing) {
                        return;
                    }
                    Podcast37564_Episode.this.updateNowPlayingMenu();
                    return;
                }
                Podcast37564_Episode.this.resetProgress();
                Podcast37564_Episode.this.setPlayingControls(false);
                Podcast37564_Episode.this.stopBlinking();
            } else if ("com.obritra.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only for the displayed episode's uri and are also written
                // to the cache as its saved progress.
                String file = intent.getStringExtra("com.obritra.mp3.extra.FILE");
                if (Podcast37564_Episode.this.isPlayingFile(file)) {
                    int seekPosition = intent.getIntExtra("com.obritra.mp3.extra.SEEK_POSITION", 0);
                    if (Podcast37564_Episode.this.getSeekBar() != null) {
                        Podcast37564_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast37564_Episode.this.setPositionText(TextFormat.formatMillis(seekPosition));
                    }
                    if (Podcast37564_Episode.this.audioCacheService != null) {
                        Podcast37564_Episode.this.audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.obritra.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else {
                if ("com.obritra.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                    // A track change moves the display to the service's new index; loadTrack
                    // returns early when the playlist has no item there.
                    int newIndex = intent.getIntExtra("com.obritra.mp3.extra.TRACK_INDEX", -1);
                    if (newIndex != Podcast37564_Episode.this.trackIndex) {
                        Podcast37564_Episode.this.loadTrack(newIndex);
                    }
                } else if ("com.obritra.mp3.broadcast.ERROR".equals(action) && Podcast37564_Episode.this.audioService != null) {
                    // Reached only while the playback service is bound.
                    Podcast37564_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache broadcasts to the displayed episode. LOADED reacts to either of the two cache
     * files; every other action is ignored unless its uri is the displayed episode's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obritra.mp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37564_cache.dat"))) {
                    Podcast37564_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.obritra.mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast37564_Episode.this.getCurrentUri())) {
                    Podcast37564_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.obritra.mp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.obritra.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already present download hides the progress bar, refreshes the
                // menu items, and records DOWNLOADED together with the current playback position
                // when one is available.
                String fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast37564_Episode.this.getCurrentUri())) {
                    Podcast37564_Episode.this.hideDownloadProgress();
                    Podcast37564_Episode.this.updateDownloadMenuItems();
                    Podcast37564_Episode.this.setStatusText(CacheItem.CacheState.DOWNLOADED);
                    Podcast37564_Episode.this.storePosition(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.obritra.mp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast37564_Episode.this.getCurrentUri())) {
                    Podcast37564_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    // The "deleted" message stays for 4500 ms before the runnable restores a
                    // state: playing or paused from the service, otherwise the cache's status for
                    // the displayed uri. The handler posts to the thread that created the
                    // activity.
                    if (Podcast37564_Episode.this.handler != null) {
                        // Replace the "deleted" message with the current state after a delay
                        Podcast37564_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast37564_Episode.this.audioService != null) {
                                    if (Podcast37564_Episode.this.audioService.isPlaying()) {
                                        Podcast37564_Episode.this.setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (Podcast37564_Episode.this.audioService.isPaused()) {
                                        Podcast37564_Episode.this.setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (Podcast37564_Episode.this.audioCacheService != null) {
                                        Podcast37564_Episode.this.setStatusText(Podcast37564_Episode.this.audioCacheService.getStatus(Podcast37564_Episode.this.getCurrentUri()));
                                    }
                                } else if (Podcast37564_Episode.this.audioCacheService != null) {
                                    Podcast37564_Episode.this.setStatusText(Podcast37564_Episode.this.audioCacheService.getStatus(Podcast37564_Episode.this.getCurrentUri()));
                                }
                                Podcast37564_Episode.this.updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast37564_Episode.this, context.getString(R.string.download_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.obritra.mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast37564_Episode.this.getCurrentUri())) {
                    Podcast37564_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
                    Podcast37564_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.obritra.mp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast37564_Episode.this.getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.obritra.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast37564_Episode.this.setStatusMessage(context.getString(R.string.download_error, errorMessage));
                    } else {
                        Podcast37564_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
                    }
                    Podcast37564_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.obritra.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.obritra.mp3.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(Podcast37564_Episode.this.getCurrentUri())) {
                    String status = intent.getStringExtra("com.obritra.mp3.extra.STATUS");
                    if (status != null) {
                        // The status extra must name a CacheItem.CacheState constant, because
                        // valueOf rejects any other string.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        Podcast37564_Episode.this.setStatusText(cacheState);
                        Podcast37564_Episode.this.updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the downloader's progress, cancel and error broadcasts for the displayed episode in
     * the status label, progress bar and menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obritra.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast37564_Episode.this.getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.obritra.mp3.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.obritra.mp3.extra.TOTAL_BYTES", 0L);
                    // When the total size is known the label shows progress against it and the bar
                    // is driven by both byte counts converted through TextFormat.toProgressUnits;
                    // with a total of 0 only the byte count is shown and the bar is left as it
                    // was.
                    if (totalBytes > 0) {
                        Podcast37564_Episode.this.setStatusMessage(TextFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloaded_progress)));
                        Podcast37564_Episode.this.showDownloadProgress(TextFormat.toProgressUnits(progressBytes), TextFormat.toProgressUnits(totalBytes));
                    } else {
                        Podcast37564_Episode.this.setStatusMessage(TextFormat.formatBytes(context, progressBytes, context.getString(R.string.downloaded_bytes)));
                    }
                    Podcast37564_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.obritra.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast37564_Episode.this.getCurrentUri())) {
                    return;
                }
                Podcast37564_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
                Podcast37564_Episode.this.hideDownloadProgress();
                Podcast37564_Episode.this.updateDownloadMenuItems();
            } else if ("com.obritra.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast37564_Episode.this.getCurrentUri())) {
                    return;
                }
                // A non-empty error message from the extra is shown in the label, otherwise the
                // generic ERROR state text; cancel and error both hide the progress bar.
                String errorMessage = intent.getStringExtra("com.obritra.mp3.extra.ERROR_MESSAGE");
                if (errorMessage == null || errorMessage.length() <= 0) {
                    Podcast37564_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
                } else {
                    Podcast37564_Episode.this.setStatusMessage(context.getString(R.string.download_error, errorMessage));
                }
                Podcast37564_Episode.this.hideDownloadProgress();
                Podcast37564_Episode.this.updateDownloadMenuItems();
            }
        }
    }

    /**
     * Plays the displayed episode in the mode read from preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast37564_Episode.this.startPlayback(Podcast37564_Episode.this.playerType);
            Podcast37564_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on the displayed episode; otherwise the click does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast37564_Episode.this.pausePlayback();
        }
    }
}
