/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each outcome through local broadcasts. A successful load or expansion replaces the
 * static current playlist, which expansion and saving then read. An EXPAND or SAVE therefore needs
 * a playlist loaded or set beforehand. Each step writes its status to a field and to shared
 * preferences, so other components can poll it through the static status queries while the worker
 * runs. Cancellation arrives on the main thread in onStartCommand, and the worker sees it through
 * volatile fields that it checks after each stage.
 */
package com.obritra.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Audio542874_PlaylistManager extends IntentService
{
  /**
   * This is static, so it outlives a service instance; it is replaced only after a successful load
   * or expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * The loader, expander and cancelled flag are volatile because onStartCommand and onDestroy
   * write them on the main thread while the worker reads them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Every broadcast that carries a status reads this field, so setStatus must run before the
   * broadcast is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;

  public Audio542874_PlaylistManager()
  {
    super("Audio542874_PlaylistManager");
  }

  public static String getPrefix()
  {
    return "com.obritra.mp3.Audio542874.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * onHandleIntent reads the filename extra from this intent and rejects a null or empty name with
   * ERROR_LOADING.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.obritra.mp3.Audio542874.PlaylistManager.action.LOAD", null, context, Audio542874_PlaylistManager.class);
    intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", fileName);
    // A maximum age of 0 disables the staleness check
    intent.putExtra("com.obritra.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * This reads the value that setStatus persists and returns UNKNOWN when no status has been
   * stored yet.
   */
  static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.obritra.mp3.Audio542874.PlaylistManager", 0);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during an
   * expansion.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = loadStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = loadStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * On success this returns the playlist with status FRESH; otherwise it returns null with STALE,
   * NOT_FOUND or ERROR_LOADING set, or with the status unchanged after a cancelled open.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    // The loader is stored in the field before opening, so a CANCEL or onDestroy can reach it
    // while it is open.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The age is measured from just before the open: with the default of 86400000 and a
        // playlist stamped two days earlier, the age is 172800000, which exceeds the limit and
        // gives STALE.
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        // A cancelled open returns null without changing the status, which stays as the caller set
        // it; a failed one returns null with ERROR_LOADING.
        if (!this.loader.isCancelled() && !this.loader.isFailed())
        {
          long age = now - this.loader.timestamp;
          // A playlist older than the maximum age (or saved in the future) is stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService receives the playlist here, before onHandleIntent sets currentPlaylist or
          // sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty name, or an IOException leads to ERROR_SAVING and an error
   * broadcast; success leads to SAVED and a PLAYLIST_SAVED broadcast with the filename.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // SAVING is set before the loader exists, and onDestroy leaves the loader untouched while
      // the status is SAVING.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so the stored status is already updated when the caller sends the
   * broadcast that follows.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.obritra.mp3.Audio542874.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries whatever status was set last, and a null filename or id is left out of
   * the extras.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.obritra.mp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.obritra.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path uses this manager, so it must exist before the first intent is handled.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.obritra.mp3.Audio542874.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is persisted before the filename is checked, so pollers see loading even for a
      // request that is about to fail.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME");
      // Defaults to one day
      long maxAgeMillis = intent.getLongExtra("com.obritra.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation overrides the load result, so a playlist that loaded but was cancelled is
      // dropped and CANCELLED_LOADING is reported.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || (
        (this.expander != null) && (this.expander.isCancelled()))) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (loadedPlaylist != null) {
        if (loadedPlaylist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is set before the broadcast, so receivers can read it through
          // getCurrentPlaylist.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.obritra.mp3.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcaster.sendBroadcast(loadedIntent);
        }
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
      // ERROR_LOADING.
      notLoadedIntent.putExtra("com.obritra.mp3.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    // Expansion builds a new playlist from the current playlist's id, title and metadata plus
    // tracks from four string-array resources whose ids come from the extras.
    if ("com.obritra.mp3.Audio542874.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist != null) {
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        int filesResId = intent.getIntExtra("com.obritra.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.obritra.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.obritra.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.obritra.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME");
        // A null filename passes this check, so a requested save then fails in savePlaylist with
        // ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.obritra.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist;
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander is stored in the field before addTracks and build, so a CANCEL can
            // reach it during them.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.author = playlist.author;
              playlistExpander.description = playlist.description;
              playlistExpander.genre = playlist.genre;
              playlistExpander.artwork = playlist.artwork;
              expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }
        } else {
          expandedPlaylist = null;
        }
        // Cancellation is checked before the null result, so a cancelled expansion is reported as
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the expanded playlist; currentPlaylist is replaced only after this
        // call.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.obritra.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        // The save runs on the same worker after the expanded broadcast, so the status moves from
        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, fileName);
        }
        return;
      }
      // With no current playlist the error broadcast carries neither a filename nor a playlist id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.obritra.mp3.Audio542874.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // A null currentPlaylist here ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.obritra.mp3.Audio542874.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is still pending or running is cancelled unless the status is SAVING; an
    // active expander is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a CANCEL takes effect while the
    // worker is busy; cancelled then stays true for this instance, so any later LOAD or EXPAND it
    // handles ends as cancelled.
    if ((intent != null) && ("com.obritra.mp3.Audio542874.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
