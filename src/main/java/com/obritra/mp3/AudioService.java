/*
 * A started and bound service that owns one MediaPlayer at a time and the playlist it plays from.
 * Commands arrive as PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; a PLAY may wait for its
 * playlist, which managers deliver through the static onPlaylistLoaded. Each track is prepared
 * asynchronously, and onPrepared starts it and goes foreground. Every change of state, track and
 * title, and the position once a second while playing, is sent as a local broadcast, and the state
 * is mirrored into the playlist. With continuous play, the position of remote tracks is kept as
 * progress in the audio cache map.
 */
package com.obritra.mp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

import unnamed.LocalBinder;

/**
 * Plays a playlist on MediaPlayer: asset tracks from the playlist's audio folder, the audio
 * cache's copy of a remote track when it holds one, and otherwise the stream. It reports by local
 * broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.obritra.mp3.audio.action.";
    private static final String EXTRA = "com.obritra.mp3.extra.";
    private static final String BROADCAST = "com.obritra.mp3.broadcast.";
    /** The cache file the screens select in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL = "audio_playback";

    /** The running instance, kept in step with the playlists the managers load. */
    private static AudioService instance;

    public State state = State.Stopped;
    /**
     * -1 until playTrack or takePlaylist picks a track.
     */
    public int currentIndex = -1;
    /** 0 for the audio screen, 2 for the podcast screens, as their PLAYER_TYPE extras say. */
    public int playerType;
    private boolean continuous;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem = AudioItem.empty();
    private boolean streaming;
    private boolean playingLocalFile;
    /**
     * A seek in milliseconds asked for before the player was prepared. onPrepared applies it once
     * and resets it to 0.
     */
    private int pendingSeek;
    private String nowPlayingText = "";
    /**
     * A PLAY whose playlist is not loaded yet. takePlaylist replays it when the matching list
     * arrives.
     */
    private Intent pendingPlay;
    private Handler handler;
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself only while playing, and setState removes it on every
            // change, so at most one runs.
            if (state == State.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Managers may call from any thread, so posting to the main-looper handler makes the
            // swap run on the thread that handles commands. With no running service, the list is
            // ignored.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** A reloaded copy of the playing list replaces it; a PLAY waiting for its list goes on. */
    private void takePlaylist(Playlist loaded) {
        if (pendingPlay != null) {
            String id = pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A pending PLAY without a playlist id takes any list, while one with an id waits for
            // that id. The list is set before the PLAY is replayed, so play finds it and goes on.
            if (id == null || id.equals(loaded.id)) {
                Intent play = pendingPlay;
                pendingPlay = null;
                playlist = loaded;
                onStartCommand(play, 0, 0);
            }
        } else if (playlist != null && playlist.isSame(loaded) && playlist != loaded) {
            int index = loaded.indexOfItem(currentItem);
            if (index >= 0) {
                loaded.setCurrentIndex(index);
                currentIndex = index;
            }
            loaded.state = state;
            playlist = loaded;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // A new list takes on the player's state, and null clears the playlist.
        if (newPlaylist != playlist && newPlaylist != null) {
            newPlaylist.state = state;
        }
        playlist = newPlaylist;
    }

    /**
     * With continuous play the position of each remote track carries on across plays: it is kept
     * in the audio cache when playback pauses or stops, and a PLAY without SEEK_TO resumes there.
     */
    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public int getPlayerType() {
        return playerType;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return isActive() && streaming;
    }

    public boolean isPlayingLocalFile() {
        return isActive() && playingLocalFile;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** In milliseconds. */
    public int getPosition() {
        // Positions are 0 unless the player is prepared, since otherwise it is absent or still
        // preparing.
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            // Before preparation the seek is kept for onPrepared, but a later playTrack overwrites
            // it with its own start position.
            pendingSeek = position;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        // Notification channels exist from API 26, and this one must be there before
        // startForeground posts to it.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(android.content.Intent intent) {
        // A new LocalBinder around this service is returned for every bind.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                // The position is kept while the state is still Playing, which keepPosition
                // requires.
                keepPosition();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When moveNext or movePrevious returns false, as at the end of the list, playback is
            // left as it is.
            if (playlist != null && playlist.moveNext()) {
                moved();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.movePrevious(Playlist.ChangeSource.MANUAL)) {
                moved();
            }
        }
        // After the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    /** Plays the track the playlist moved to; a stopped player only keeps the new selection. */
    private void moved() {
        // A running player plays the new track from its start.
        if (isActive()) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            broadcastTrackChanged(playlist.getCurrentIndex());
        }
    }

    private void play(Intent intent) {
        // Without a PLAYER_TYPE extra, the previous type is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // With no playlist, or a different id, this PLAY cannot run yet. It is parked and the
        // PLAYLIST_LOAD_INTENT is sent; if there is no load intent, or it was cancelled, the PLAY
        // is dropped.
        if (playlist == null || (id != null && !id.equals(playlist.id))) {
            // The list comes from its manager first (autoplay after a download)
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                pendingPlay = intent;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
            }
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // A PLAY without a track index resumes a paused track where it stopped, with no new
        // preparation.
        if (index == -1 && state == State.Paused) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        AudioItem item = playlist.getItem(index);
        // Continuous play looks up the stored progress only when there is no explicit SEEK_TO. A
        // url the cache does not know starts at 0.
        if (seek < 0 && continuous && item != null) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            seek = cache != null && cache.contains(item.uri) ? cache.getProgress(item.uri) : 0;
        }
        // Asking for the paused track again resumes the same player. A seek of 0 leaves the
        // position alone, so only a stored or given position above 0 moves it.
        if (state == State.Paused && index == currentIndex && AudioItem.areSame(item, currentItem)) {
            if (seek > 0) {
                player.seekTo(seek);
            }
            player.start();
            setState(State.Playing);
            return;
        }
        // -1, meaning no position, becomes 0.
        playTrack(index, Math.max(seek, 0));
    }

    private void playTrack(int index, int seek) {
        AudioItem item = playlist.getItem(index);
        // An index outside the list leaves the current playback untouched.
        if (item == null) {
            return;
        }
        // The old player is released before any field changes, so the old track stops before the
        // new one is set up.
        release();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        pendingSeek = seek;
        streaming = false;
        playingLocalFile = false;
        // Listeners hear TRACK_CHANGED, then the new title, then Preparing, in that order.
        broadcastTrackChanged(index);
        setNowPlayingText(item.title);
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            // The cache's copy is used only when the map marks the url cached and the file is
            // still on disk; otherwise the uri is played directly.
            String cached = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
            if (item.isAsset()) {
                // Asset tracks open <audioFolder>/<uri> from the app's assets, whatever the cache
                // holds.
                AssetFileDescriptor asset = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
                // closed at once.
                asset.close();
                playingLocalFile = true;
            } else if (!cached.isEmpty() && new File(cached).exists()) {
                player.setDataSource(cached);
                playingLocalFile = true;
            } else {
                player.setDataSource(item.uri);
                // A non-asset uri that is not remote (LOCAL, EMBEDDED or FEED) counts as a local
                // file.
                streaming = item.isRemote();
                playingLocalFile = !streaming;
            }
            // Preparation ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open the source stops the player at once and sends an ERROR broadcast.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that has since been replaced is ignored.
        if (mp != player) {
            return;
        }
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        mp.start();
        setState(State.Playing);
        // The service goes foreground only after playback begins, with the track title as the
        // notification text.
        startForeground(R.id.notification_audio_playback, new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(nowPlayingText).setSmallIcon(R.drawable.ic_notification_black_24dp)
                .setOngoing(true).setShowWhen(false).build());
    }

    /** At a track's end the playlist's repeat, shuffle and advance modes pick what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // A single-track repeat replays the same index from 0 without moving the playlist.
            playTrack(currentIndex, 0);
        } else if (playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC && playlist.moveNext()) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.playback_error, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        release();
        setState(State.Stopped);
        Intent error = new Intent(BROADCAST + "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void stop() {
        // The position is kept before release, while the player can still report it.
        keepPosition();
        release();
        setState(State.Stopped);
        stopForeground(true);
    }

    private void keepPosition() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Only with continuous play, a prepared player and a REMOTE track. The milliseconds go
        // into the entry's progress, which play reads back as the start position, and they stay in
        // memory until the map is saved.
        if (continuous && cache != null && isPrepared() && currentItem.isCacheable()) {
            cache.setProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors every state so that its screens can see it without asking the
            // service.
            playlist.state = newState;
        }
        Intent changed = new Intent(BROADCAST + "STATE_CHANGED");
        changed.putExtra(EXTRA + "STATE", newState.name());
        changed.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        changed.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        send(changed);
        // The ticker is restarted only on Playing, so position updates stop with any other state.
        handler.removeCallbacks(positionUpdate);
        if (newState == State.Playing) {
            handler.post(positionUpdate);
        }
    }

    private void broadcastTrackChanged(int index) {
        Intent changed = new Intent(BROADCAST + "TRACK_CHANGED");
        changed.putExtra(EXTRA + "TRACK_INDEX", index);
        send(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        send(changed);
    }

    private void broadcastPosition(int position) {
        Intent changed = new Intent(BROADCAST + "POSITION_CHANGED");
        // FILE carries the track's uri so that receivers can tell which track the position belongs
        // to.
        changed.putExtra(EXTRA + "FILE", currentItem.uri);
        changed.putExtra(EXTRA + "SEEK_POSITION", position);
        send(changed);
    }

    private void send(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT and stays within the app through
        // LocalBroadcastManager.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
