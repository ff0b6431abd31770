/*
 * Shows one podcast's tracks in a RecyclerView and drives playback, downloading and ringtone
 * setting through services. onStart binds AudioService and AudioCacheService and registers four
 * local broadcast receivers. onStop saves state, cancels CacheSyncTask, detaches the cache from
 * the adapter, unbinds the services and unregisters the receivers. The playlist is either built
 * directly from resource arrays or, when expandable, obtained from Podcast37564_PlaylistManager
 * through LOAD, EXPAND and SAVE intents. Those results come back as broadcasts that replace the
 * playlist field and hand it to the audio service. Track context menus encode the action in the
 * group id and the track position in the item id.
 */
package com.obritra.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import unnamed.ActivityLauncher;
import unnamed.AdHelper;
import unnamed.AssetTrackInfoTask;
import unnamed.Blinker;
import unnamed.CacheSettings;
import unnamed.CacheStatusProvider;
import unnamed.DateHelper;
import unnamed.LocalBinder;
import unnamed.MediaTrackInfoTask;
import unnamed.MenuItemActions;
import unnamed.PlaybackMode;
import unnamed.PlaylistStatus;
import unnamed.RequestCodes;
import unnamed.ShareTextHelper;
import unnamed.StreamInfo;
import unnamed.TextFormat;
import unnamed.TrackInfoTask;
import unnamed.TrackListAdapter;
import unnamed.WebTrackInfoTask;

/**
 * Acts as the click listener for the transport buttons and as the details and context-menu
 * listener of TrackListAdapter, which is constructed with this activity for both roles in
 * setupAdapter.
 */
public class Podcast37564 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnDetailsListener, TrackListAdapter.OnMenuListener
{
	/**
	 * Static, so every instance of this activity shares it; while true, onCreateTrackMenu offers
	 * the download entries for cacheable remote tracks that are not yet cached.
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Only isParentReachable uses this helper, passing the activity and the "material" key.
	 */
	private static AndromoActivity.ParentHelper parentResolver = new AndromoActivity.ParentHelper();

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. The
	 * progress dialog is shown first, and its preparation starts the task whose result later opens
	 * the track info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_DELAYED_PROGRESS = 3;

	/**
	 * These numbers are both the context-menu choice for a ringtone slot and the runtime
	 * permission request code, so onRequestPermissionsResult can map them back: 1 to
	 * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
	 */
	final static int Dialog1RequestCode = 1;
	final static int Dialog2RequestCode = 2;
	final static int Dialog3RequestCode = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult recognises the return by
	 * it and then continues the ringtone flow.
	 */
	private static final int REQUEST_ENABLE_MODIFY_SYSTEM_SETTINGS = 50;

	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceStarting is true from
	 * bindService until onStop. Together they stop onStart from binding twice and tell onStop
	 * whether unbindService is needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cache-service counterparts of serviceBound and serviceStarting, with the same rules in
	 * onStart and onStop.
	 */
	private boolean cacheBound;
	private boolean cacheStarting;
	/**
	 * Holds the most recently started sync task. It is started after either service connects and
	 * after a cache LOADED broadcast, and onStop cancels the task referenced here.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Flipped on each run of blinkRunnable, so positionText alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * The three slot flags gate context-menu groups Menu.FIRST to Menu.FIRST + 2. While a flag is
	 * false, selecting that group only returns true.
	 */
	private boolean ringtoneSlot1Allowed = false;
	private boolean ringtoneSlot2Allowed = false;
	private boolean ringtoneSlot3Allowed = false;
	/**
	 * showShareItem controls the per-track share entry in the context menu; showShareAction
	 * controls the toolbar share action in onCreateOptionsMenu.
	 */
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	/**
	 * Created when the activity object is constructed, so it posts to the main thread. Track info
	 * callbacks and IOException handling use it to reach the UI from wherever they run.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Inflated once in onCreateDialog for DIALOG_TRACK_INFO, then read by onPrepareDialog to fill
	 * the views and by onSaveInstanceState to read the scroll position.
	 */
	private View infoDialogView;
	/**
	 * Track info fields are written by setTrackInfo, displayed by onPrepareDialog and saved and
	 * restored through the instance state bundle, so the dialog text survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingInfoItem is the item whose info is being fetched. It is set before
	 * DIALOG_DELAYED_PROGRESS is shown, read when that dialog is prepared and cleared when the
	 * result arrives or the fetch is cancelled.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * isNewHtml compares a web-page item's URI against this value, and on a match no
	 * WebTrackInfoTask runs. It is marked volatile and carried across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Chooses how the playlist is obtained: true routes it through the playlist manager (load,
	 * expand, save) and the refresh action, while false builds it synchronously from resource
	 * arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, setupAdapter or the audio service connection plays track 0 once both a playlist
	 * and the service exist. onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set by onRetainCustomNonConfigurationInstance, which runs when the activity is being
	 * recreated, and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem is null until onCreateOptionsMenu finds the item. refreshing records that an
	 * animation was requested before that, so the menu can start it later. needRefreshAction
	 * decides whether the refresh item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshing;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is open; its OK and cancel handlers clear it, and onCreate
	 * uses it to choose the playlist's maximum age.
	 */
	boolean showingTrackInfo;
	private int displayRotation = -1;

	/**
	 * Track to play once the service and playlist are ready, read from the launching intent's
	 * "AutoPlayTrack" extra; -1 means none, and it is reset to -1 after use.
	 */
	private int autoPlayTrack = -1;
	int startIndex = -1;

	/**
	 * A pending ringtone request kept across the permission and settings round trips: the slot
	 * number and the track index. -1 in either means nothing is pending. Every denial,
	 * cancellation or completion resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlaybackMode playerSource = PlaybackMode.STREAM;
	/**
	 * One toast is reused for repeat-mode messages, so a new message replaces the previous text
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	private int defaultColor = -536870913;
	private int defaultTextColor = -536870913;

	/**
	 * The playlist shown and controlled here. It is replaced by loaded or expanded playlists and,
	 * on service connection, by the service's own copy when both describe the same list.
	 */
	private Playlist playlist;
	private CacheStatusProvider cacheData;
	/**
	 * progressBar and statusView are set to null in onStop. statusView and positionText are looked
	 * up again lazily from the layout when they are next needed.
	 */
	private SeekBar progressBar;
	private TextView positionText;
	private TextView statusView;
	private int toolbarColor;
	private String statusMessage;

	/**
	 * Creates a {@code PendingIntent} that starts playback of a track in the audio service
	 */
	static PendingIntent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode)
	{
		// Player type 2 is the value this activity uses in every play request and service
		// assignment.
		final Intent serviceIntent = new Intent("com.obritra.mp3.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("com.obritra.mp3.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("com.obritra.mp3.extra.PLAYER_TYPE", 2);
		// The playlist id is added only when a playlist is given; with null the service gets just
		// the track index and the load intent.
		if (playlist != null)
			serviceIntent.putExtra("com.obritra.mp3.extra.PLAYLIST_ID", playlist.id);

		// Add the intent that will be used to load the playlist
		serviceIntent.putExtra("com.obritra.mp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast37564_PlaylistManager.getActionPrefix());
		// A null or empty title adds no TITLE extra.
		if (title != null)
		{
			if (!title.isEmpty())
				serviceIntent.putExtra("com.obritra.mp3.extra.TITLE", title);
		}
		// The nested load intent lets the service reload this podcast's playlist from its JSON
		// file when the play intent fires later, for example after a download. It gets its own
		// request code from RequestCodes.next() because PendingIntents with equal request codes
		// and equivalent intents are merged, and extras are not compared.
		final Intent loadIntent = Podcast37564_PlaylistManager.createLoadIntent(context, "Podcast37564_playlist.json");
		final PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		serviceIntent.putExtra("com.obritra.mp3.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		// Flags are 0, so if a matching PendingIntent already exists for this request code, the
		// existing one and its extras are returned; callers pass a fresh code from
		// RequestCodes.next().
		return PendingIntent.getService(context, requestCode, serviceIntent, 0);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing the playlist shown here, so
			// another podcast's position or errors do not reach this screen.
			if (!isPlaybackActive())
				return;
			if ("com.obritra.mp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.obritra.mp3.extra.STATE");
				intent.getIntExtra("com.obritra.mp3.extra.PLAYER_TYPE", 0);
				// Update the track list so the playing indicator changes
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redrawing every row lets the adapter move the playing indicator to whatever
				// state the service now reports.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.obritra.mp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are shown only while progressBar is set; onStop clears it, and
				// the seek position in milliseconds is formatted by TextFormat.formatMillis.
				if (progressBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.obritra.mp3.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					if (positionText == null)
						positionText = (TextView)findViewById(R.id.positionText);
					if (positionText != null)
						positionText.setText(TextFormat.formatMillis(seekPosition));
				}
			}
			else if ("com.obritra.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.obritra.mp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.obritra.mp3.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the status text and is remembered in
				// statusMessage, so it is restored after recreation.
				final String errorMessage = intent.getStringExtra("com.obritra.mp3.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// A status change of any cached item can alter any row's badge, so the whole list is
			// redrawn.
			if ("com.obritra.mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.obritra.mp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.obritra.mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
						playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.obritra.mp3.AudioCache.broadcast.DELETED".equals(action))
			{
				// The deletion toast appears only when the deleted URI belongs to this playlist
				// (indexOfUri is not -1); deletions made for other podcasts stay silent.
				final String fromUri = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					final Playlist playlist;
					if ((playlist = Podcast37564.this.playlist) != null)
					{
						final int index = playlist.indexOfUri(fromUri);
						if (index != -1)
							Toast.makeText(Podcast37564.this, R.string.download_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.obritra.mp3.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
				if (filename != null)
				{
					// Only the shared cache file and this podcast's own file trigger a resync;
					// loads of other podcasts' cache files are ignored.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast37564_cache.dat"))
					{
						// Sync the list items with the cache
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null)
							cacheSyncTask.execute();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.obritra.mp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.obritra.mp3.AudioCache.broadcast.ERROR".equals(action))
			{
				// Null and empty messages produce no toast.
				final String message = intent.getStringExtra("com.obritra.mp3.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast37564.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Brings the cache state of the playlist items in line with the cache service and the player
	 */
	private final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Runs off the main thread on the audioService, audioCacheService and playlist it finds
		 * at its start, so onStop nulling the fields does not reach it. onStop cancels the task,
		 * and both loops check isCancelled() between items.
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			final Playlist playlist = Podcast37564.this.playlist;
			final AudioCacheService audioCacheService = Podcast37564.this.audioCacheService;
			final AudioService audioService = Podcast37564.this.audioService;
			if (playlist != null && audioCacheService != null)
			{
				boolean refresh = false;
				// Both settings are read once per run: allowOfflineMode decides whether a cached
				// file can count as available, and allowDownloads decides whether QUEUED items are
				// started.
				final boolean allowOfflineMode = CacheSettings.isCachingEnabled();
				final boolean allowDownloads = CacheSettings.isAutoCacheEnabled();
				if (audioService != null)
				{
					// When the service plays a different playlist, currentItem is
					// AudioItem.empty(), so the current-item comparison below is made against the
					// empty item.
					boolean thisPlaylistIsPlaying = playlist.isSame(audioService.getPlaylist());
					AudioItem currentItem = thisPlaylistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String fromUri = item.uri;

							final boolean isCurrentlyPlaying = item.isSameAs(currentItem);
							if (audioCacheService.containsItem(fromUri))
							{
								final CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								// An item flagged as cached must still have a file on disk. With
								// offline mode off, or with an empty or missing file name, it
								// counts as unavailable and the flag is cleared.
								if (cacheItem.cached)
								{
									boolean available = false;
									if (allowOfflineMode)
									{
										if (audioCacheService != null)
										{
											final String toFilename = cacheItem.fileName;
											if (toFilename != null && toFilename.length() > 0)
												available = (new File(audioCacheService.getCachedPath(cacheItem.fileName))).exists();
										}
									}
									if (!available)
									{
										// Previously in cache but now isn't available
										audioCacheService.setFlagFor(fromUri, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Is it still available?
									boolean available = false;
									if (allowOfflineMode)
									{
										if (audioCacheService != null)
										{
											final String toFilename = cacheItem.fileName;
											if (toFilename != null && toFilename.length() > 0)
												available = (new File(audioCacheService.getCachedPath(cacheItem.fileName))).exists();
										}
									}
									if (available)
										audioCacheService.setFlagFor(fromUri, true);
									else
										audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									refresh = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items are downloaded only when auto-caching is on, the
								// item is cacheable and it is not a web page; download is called
								// with false as its second argument.
								if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Start downloading it
									if (item.isCacheable())
									{
										if (!item.type.isWebPage())
											audioCacheService.download(item.uri, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// If it's no longer playing then mark it as stopped
									if (!thisPlaylistIsPlaying || !isCurrentlyPlaying)
									{
										audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							}

							// For the item the service is on, isPlaying gives STREAMING or PLAYING
							// depending on isStreaming, and isPaused gives PAUSED; any other
							// player state leaves the cache state unchanged.
							if (thisPlaylistIsPlaying && isCurrentlyPlaying)
							{
								// Update cache state of current item
								if (audioService.isPlaying())
								{
									final boolean isStreaming = audioService.isStreaming();
									audioCacheService.setItemState(fromUri, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									refresh = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
				else // no player connected, only check the availability of cached files
				{
					// Without a connected player only file availability is checked, using the same
					// cached and DOWNLOADED rules as the loop above; play states are left alone.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String fromUri = item.uri;
							if (audioCacheService.containsItem(fromUri))
							{
								final CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached)
								{
									boolean available = false;
									if (allowOfflineMode)
									{
										if (audioCacheService != null)
										{
											final String toFilename = cacheItem.fileName;
											if (toFilename != null && toFilename.length() > 0)
												available = (new File(audioCacheService.getCachedPath(cacheItem.fileName))).exists();
										}
									}
									if (!available)
									{
										// Previously in cache but now isn't available
										audioCacheService.setFlagFor(fromUri, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Is it still available?
									boolean available = false;
									if (allowOfflineMode)
									{
										if (audioCacheService != null)
										{
											final String toFilename = cacheItem.fileName;
											if (toFilename != null && toFilename.length() > 0)
												available = (new File(audioCacheService.getCachedPath(cacheItem.fileName))).exists();
										}
									}
									if (available)
										audioCacheService.setFlagFor(fromUri, true);
									else
										audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									refresh = true;
								}
							}
						}
					}
				}
				// The Boolean reaches onPostExecute, which redraws the list only when at least one
				// item changed.
				return new Boolean(refresh);
			}
			else if (playlist != null)
			{
				final AudioCacheService service = audioCacheService;
			}
			// Returned when there is no playlist or no cache service, so onPostExecute does
			// nothing.
			return new Boolean(false);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			// A cancelled task does not touch the list, and recyclerView is checked because this
			// runs on the main thread after the work is done.
			if (!isCancelled() && result != null)
			{
				final boolean refresh = ((Boolean)result).booleanValue();
				if (refresh && recyclerView != null)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onCreateTrackMenu(final ContextMenu menu, final int position)
	{
		// Group ids select the action handled by onContextItemSelected and item ids carry the
		// track position: +10 download and play, +11 download, +12 cancel download, +13 stream,
		// +14 play, +15 pause, +16 stop, +17 restart, +18 delete download, +3 share. With no
		// playlist or an invalid position no entries are added.
		final Playlist playlist;
		if ((playlist = this.playlist) == null)
			return;
		if (!playlist.isValidIndex(position))
			return;

		final AudioItem item;
		if ((item = playlist.getItem(position)) != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.menu_track);

		final AudioCacheService audioCacheService;
		// Without a bound cache service only the share entry can be added.
		if ((audioCacheService = this.audioCacheService) != null)
		{
			final boolean thisIsTheCurrentItem;
			// Cacheable remote tracks that are not yet cached get download and stream entries.
			// Everything else (local, cached or non-cacheable tracks) gets play and delete
			// entries.
			if (item != null && item.isCacheable() && !item.isStoredLocally() && !audioCacheService.isCached(item.uri))
			{
				if (showDownloadOptions)
				{
					final String cacheUri = item.uri;

					final boolean canDownload;
					if (audioCacheService != null)
					{
						final CacheItem.CacheState cacheState = audioCacheService.getStatus(cacheUri);
						// Download is offered unless the track is already queued, downloading,
						// downloaded or playing. A STREAMING track still gets "download", but the
						// check below hides "download and play" for it.
						canDownload = (
								cacheState != CacheItem.CacheState.QUEUED
								&&
								cacheState != CacheItem.CacheState.DOWNLOADING
								&&
								cacheState != CacheItem.CacheState.DOWNLOADED
								&&
								cacheState != CacheItem.CacheState.PLAYING
								);
					}
					else
						canDownload = false;

					if (canDownload)
					{
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
						{
							menu.add(Menu.FIRST + 10, position, 0, R.string.menu_download_and_play);
						}
						menu.add(Menu.FIRST + 11, position, 0, R.string.menu_download);
					}
				}

				// Download in progress?
				final boolean isDownloading;
				final String cacheUri = item.uri;
				if (audioCacheService != null)
				{
					final CacheItem.CacheState cacheState = audioCacheService.getStatus(cacheUri);
					isDownloading = (cacheState == CacheItem.CacheState.DOWNLOADING);
				}
				else
					isDownloading = false;
				if (isDownloading)
					menu.add(Menu.FIRST + 12, position, 0, R.string.menu_cancel_download);

				final boolean canStream;
				final String toUri = item.uri;
				if (audioCacheService != null)
				{
					final CacheItem.CacheState cacheState = audioCacheService.getStatus(toUri);
					// Streaming is offered only when the track is not already streaming,
					// downloading, downloaded or playing from cache.
					canStream = (
							cacheState != CacheItem.CacheState.STREAMING
									&&
									cacheState != CacheItem.CacheState.DOWNLOADING
									&&
									cacheState != CacheItem.CacheState.DOWNLOADED
									&&
									cacheState != CacheItem.CacheState.PLAYING
					);
				}
				else
					canStream = false;

				if (canStream)
					menu.add(Menu.FIRST + 13, position, 0, R.string.menu_stream);

				// A row is the current item only when the service holds this same playlist and the
				// row's position is the playlist's current index.
				thisIsTheCurrentItem = (this.audioService != null && playlist.isSame(this.audioService.getPlaylist())) && playlist.isCurrentIndex(position);
				if (thisIsTheCurrentItem && audioService.isPlaying())
					menu.add(Menu.FIRST + 15, position, 0, R.string.menu_pause);

				// We can stop and restart if playing or paused
				if (thisIsTheCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(Menu.FIRST + 16, position, 0, R.string.menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(Menu.FIRST + 17, position, 0, R.string.menu_restart);
				}
				else
				{
					// For a track that is not current, restart appears only when the cache service
					// remembers a resume position above 0, which playTrack would otherwise seek
					// to.
					final boolean hasPosition = (audioCacheService.getProgress(item.uri) > 0);
					if (hasPosition)
						menu.add(Menu.FIRST + 17, position, 0, R.string.menu_restart);
				}
			}
			else
			{
				thisIsTheCurrentItem = (this.audioService != null && playlist.isSame(this.audioService.getPlaylist())) && playlist.isCurrentIndex(position);
				// This branch reads the player state from playlist.state, which
				// syncServicePlaylist copies from the service, instead of asking the service.
				final AudioService.State playerState = playlist.state;
				// "Play" is hidden only for the current track while it is already playing; paused,
				// preparing or stopped current tracks still offer it.
				if (!thisIsTheCurrentItem || playerState != AudioService.State.Playing)
					menu.add(Menu.FIRST + 14, position, 0, R.string.menu_play);

				if (thisIsTheCurrentItem)
				{
					if (playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing)
						menu.add(Menu.FIRST + 15, position, 0, R.string.menu_pause);
					if (playerState != AudioService.State.Stopped)
						menu.add(Menu.FIRST + 16, position, 0, R.string.menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(Menu.FIRST + 17, position, 0, R.string.menu_restart);
				}
				else
				{
					final boolean hasPosition = (audioCacheService.getProgress(item.uri) > 0);
					if (hasPosition)
						menu.add(Menu.FIRST + 17, position, 0, R.string.menu_restart);
				}

				final boolean isCached;
				if (item != null)
				{
					final String cacheUri = item.uri;
					// "Delete download" appears only for tracks the cache service reports as
					// cached.
					isCached = audioCacheService.isCached(cacheUri);
				}
				else
					isCached = false;
				if (isCached)
					menu.add(Menu.FIRST + 18, position, 0, R.string.menu_delete_download);
			}
		}

		if (showShareItem)
			menu.add(Menu.FIRST + 3, position, 0, R.string.menu_share_track);
	}

	/**
	 * Displays a message with OK and Cancel buttons
	 * @param message The message
	 * @param onClickListener The listener that is called when a button is clicked
	 * @param cancelListener The listener that is called when the dialog is cancelled
	 */
	private void showMessageDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE); back-press and outside-touch dismissals reach only
		// the cancel listener.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Returns the share text for a track, built from its title, album, artist, date and URI
	 * @return The text
	 */
	private String buildTrackLabel(final AudioItem item)
	{
		// With a null item the result is share_text formatted with an empty string.
		String textToShare = "";
		if (item != null)
		{
			String subject = item.title;
			if (subject != null && subject.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String date = item.pubDate;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				// Builds "title (album, artist, date)", leaving out missing parts. For example,
				// title "Intro" with artist "Host" and no album or date gives "Intro (Host)", and
				// with none of the three the title stands alone.
				if (hasAlbum || hasArtist || hasDate)
				{
					String label = subject + " (";
					if (hasAlbum)
					{
						label = label + album;
						if (hasArtist)
							label = label + ", " + artist;
						if (hasDate)
						{
							// The publication date string is parsed by DateHelper and rendered
							// date-only with abbreviations in the device's locale format.
							Date dateTime = DateHelper.parse(date);
							String timeText = DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							label = label + ", " + timeText;
						}
					}
					else if (hasArtist)
					{
						label = label + artist;
						if (hasDate)
						{
							Date dateTime = DateHelper.parse(date);
							String timeText = DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							label = label + ", " + timeText;
						}
					}
					else if (hasDate)
					{
						Date dateTime = DateHelper.parse(date);
						String timeText = DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						label = label + timeText;
					}
					subject = label + ")";
				}
				// The title is non-empty here, so a space always separates it from the URI, giving
				// for example "Intro (Host) " followed by the item's URI.
				textToShare = (subject.length() > 0 ? subject + " " : subject) + item.uri;
			}
			else
			{
				// No title, so use the URI only
				String text = item.uri;
				if (text != null && text.length() > 0)
					textToShare = item.uri;
			}
		}

		return getString(R.string.share_text, textToShare);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.podcast_37564_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	private static String getAnalyticsEventName()
	{
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.parentClassNames);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_ENABLE_MODIFY_SYSTEM_SETTINGS)
		{
			// Runs on return from the system write-settings screen. If writing is now allowed, the
			// remembered slot and track continue into the storage-permission step, otherwise the
			// pending request is dropped.
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					startDownloadWithPermission(permissionRequestCode, permissionTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the previous/stop/play/pause/forward/repeat/shuffle controls
	 * @param view The clicked control
	 */
	@Override
	public void onClick(View view)
	{
		// A null view is ignored; otherwise the view id picks the control.
		if (view == null)
			return;
		int id = view.getId();

		if (id == R.id.playButton)
		{
			// Play hands this playlist to the service before sending PLAY, so the service plays
			// this list at its current index, or at 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.obritra.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.obritra.mp3.extra.PLAYER_TYPE", 2);
				startService(playIntent);

				final String eventName = getAnalyticsEventName();
				final String activityName = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pauseButton)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stopButton)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.forwardButton)
		{
			// When the service plays this playlist, next and previous go to the service. Otherwise
			// only the local selection moves and the list is redrawn, without starting playback.
			if (isPlaybackActive())
			{
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				final Playlist playlist;
				if ((playlist = this.playlist) != null)
				{
					playlist.moveNext();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.toast_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.previousButton)
		{
			if (isPlaybackActive())
			{
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				final Playlist playlist;
				if ((playlist = this.playlist) != null)
				{
					playlist.movePrevious(Playlist.ChangeSource.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.toast_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.shuffleButton)
		{
			if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				final Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				final String message = getString(R.string.toast_shuffle_on);
			}
			else
			{
				final Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				final String message = getString(R.string.toast_shuffle_off);
			}
		}
		else if (id == R.id.repeatButton)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
			// cycle starts from OFF, so the first press selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.toast_repeat_one));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.toast_repeat_all));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.toast_repeat_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Track menus put the position in the item id, so -1 marks an item that did not come from
		// onCreateTrackMenu and is passed to the superclass.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		switch (groupId)
		{
			case Menu.FIRST:
				// A ringtone slot first needs write-settings access. If that is already granted
				// the flow goes straight to the storage-permission check, otherwise the user is
				// asked to open the system settings page; both paths remember the slot and track.
				if (ringtoneSlot1Allowed)
				{
					if (canWriteSettings())
					{
						startDownloadWithPermission(Dialog1RequestCode, position);
						return true;
					}
					else
					{
						requestSettingsPermission(Dialog1RequestCode, position);
						return true;
					}
				}
				return true;

			case Menu.FIRST + 1:
				if (ringtoneSlot2Allowed)
				{
					if (canWriteSettings())
					{
						startDownloadWithPermission(Dialog2RequestCode, position);
						return true;
					}
					else
					{
						requestSettingsPermission(Dialog2RequestCode, position);
						return true;
					}
				}
				return true;

			case Menu.FIRST + 2:
				if (ringtoneSlot3Allowed)
				{
					if (canWriteSettings())
					{
						startDownloadWithPermission(Dialog3RequestCode, position);
						return true;
					}
					else
					{
						requestSettingsPermission(Dialog3RequestCode, position);
						return true;
					}
				}
				return true;

			case Menu.FIRST + 3:
			{
				// Share the selected track
				if (showShareItem)
				{
					final String text;
					if (playlist != null)
					{
						final AudioItem track;
						if ((track = playlist.getItem(position)) != null)
						{
							text = buildTrackLabel(track);
						}
						else
						{
							Toast.makeText(this, R.string.toast_track_not_found, Toast.LENGTH_LONG)
									.show();
							return true;
						}
					}
					else
					{
						Toast.makeText(this, R.string.toast_no_playlist, Toast.LENGTH_LONG)
								.show();
						return true;
					}
					// An empty label, which happens when the track has neither title nor URI, is
					// replaced by the helper's default share text.
					String tmpText = text;
					if (tmpText.length() == 0)
						tmpText = getString(R.string.share_text, ShareTextHelper.getDefaultText(this, startIndex));
					final Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, tmpText);
					startActivity(shareIntent);
					return true;
				}
				return true;
			}

			case Menu.FIRST + 5:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isWebPage();
						// The item is stored before the progress dialog is shown because
						// onPrepareDialog reads it to choose and start the right info task.
						pendingInfoItem = audioItem;
						showDialog(DIALOG_DELAYED_PROGRESS);
					}
				}
				return true;
			}

			case Menu.FIRST + 10:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isWebPage())
					{
						final String fromUri = audioItem.uri;
						// A fresh request code keeps this PendingIntent from merging with one
						// created for an earlier track.
						final int requestCode = RequestCodes.next();
						final PendingIntent playIntent = createPlayIntent(this, playlist, position, audioItem.title, requestCode);
						if (playIntent == null)
						{
							Toast.makeText(this, R.string.toast_cannot_download, Toast.LENGTH_LONG).show();
							return true;
						}
						// Download and play when done
						if (audioCacheService != null)
							audioCacheService.startDownload(fromUri, false, true, playIntent);
						else
						{
							final Intent downloadIntent = new Intent("com.obritra.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obritra.mp3.extra.FROM_URI", fromUri);
							downloadIntent.putExtra("com.obritra.mp3.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.obritra.mp3.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						// Breaking out instead of returning runs the analytics lines after the
						// switch, which also return true.
						break;
					}
				}
				return true;
			}

			case Menu.FIRST + 11:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isWebPage())
					{
						final String fromUri = audioItem.uri;
						if (audioCacheService != null)
							audioCacheService.download(fromUri, false);
						else
						{
							final Intent downloadIntent = new Intent("com.obritra.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obritra.mp3.extra.FROM_URI", fromUri);
							downloadIntent.putExtra("com.obritra.mp3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}

			case Menu.FIRST + 12:
			{
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						final String fromUri = audioItem.uri;
						audioCacheService.cancelDownload(fromUri);
					}
				}
				return true;
			}

			case Menu.FIRST + 13:
			case Menu.FIRST + 14:
				// Stream and play share one path: playTrack selects the track and starts it from
				// its saved position.
				playTrack(position);
				break;

			case Menu.FIRST + 15:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only on the track the service is currently on; for other
					// rows the choice is ignored but still consumed.
					final boolean thisIsTheCurrentItem = playlist.isSame(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (thisIsTheCurrentItem)
					{
						audioService.playerType = 2;
						audioService.setContinuous(true);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}

			case Menu.FIRST + 16:
			{
				if (audioService != null && playlist != null)
				{
					final boolean thisIsTheCurrentItem = playlist.isSame(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (thisIsTheCurrentItem)
					{
						audioService.playerType = 2;
						audioService.setContinuous(true);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}

			case Menu.FIRST + 17:
			{
				// Restart from the beginning
				if (audioService != null && playlist != null)
				{
					// Restart on the current track seeks the player to 0 and clears its saved
					// progress. On any other track only the saved progress is cleared, so the next
					// playTrack starts from 0 instead of the stored position.
					boolean sync = false;
					final boolean thisIsTheCurrentItem = playlist.isSame(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (thisIsTheCurrentItem)
					{
						audioService.playerType = 2;
						audioService.setContinuous(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						sync = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						sync = true;
					}

					if (sync)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			case Menu.FIRST + 18:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deletion goes through the bound cache service or, when unbound, through
						// a DELETE intent that starts it; the DELETED broadcast then produces the
						// toast.
						final String fromUri = audioItem.uri;
						if (audioCacheService != null)
							audioCacheService.deleteCached(fromUri);
						else
						{
							final Intent deleteIntent = new Intent("com.obritra.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.obritra.mp3.extra.FROM_URI", fromUri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		final String eventName = getAnalyticsEventName();
		final String activityName = getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.podcast_37564_title);

		// The list is set up before any playlist source runs because setupAdapter, reached
		// directly or from a broadcast, needs recyclerView and layoutManager.
		recyclerView = (RecyclerView)findViewById(R.id.playlistRv);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean previouslyFetchedTrackInfo;
		if (savedInstanceState != null)
		{
			previouslyFetchedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = previouslyFetchedTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A track info fetch that was in progress when the activity was destroyed counts as
			// fetched info, which forces a 0 maximum age below.
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				previouslyFetchedTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusMessage = savedInstanceState.getString("StatusText");
			if (statusMessage != null)
				setStatusText(statusMessage);
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			previouslyFetchedTrackInfo = false;

		final Intent intent;
		if ((intent = getIntent()) != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// Load the playlist unless the playlist manager is already busy with it
		if (!Podcast37564_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.podcast37564_track_types, R.array.podcast37564_files);

			if (playlistExpandable)
			{
				// An expandable playlist is loaded from its saved JSON file. A missing file
				// produces PLAYLIST_NOT_LOADED, which triggers an expansion, and success produces
				// PLAYLIST_LOADED.
				needRefreshAction = true;
				long maxAgeMillis;
				// The playlist may be a day old. When track info was shown or being fetched, 0 is
				// passed instead.
				if (!showingTrackInfo && !previouslyFetchedTrackInfo)
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				else
					maxAgeMillis = 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with manual advance, no repeat and the current order, and shown immediately.
				final Playlist.PlaylistExpander podcastExpander = new Playlist.PlaylistExpander(this);
				podcastExpander.path = "Podcast37564/podcast_playlist_980107_352275_37564";
				final Playlist.PlaylistExpander loadedExpander = podcastExpander.fromResources(this, R.array.podcast37564_files, R.array.podcast37564_titles, R.array.podcast37564_descriptions, R.array.podcast37564_track_types);
				loadedExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
				loadedExpander.shuffleMode = getPlaylistOrder();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = "com.obritra.mp3.Podcast37564_Episode";
				playlist = loadedExpander.build();
				setupAdapter();
			}
		}
		else
		{
			// On recreation playlistExpandable and needRefreshAction were already restored from
			// the bundle; only a fresh start computes them here.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.podcast37564_track_types, R.array.podcast37564_files);
				needRefreshAction = playlistExpandable;
			}

			// The menu does not exist yet in onCreate, so startRefreshAnimation only sets
			// refreshing, and onCreateOptionsMenu starts the animation once the item is found.
			if (Podcast37564_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.bottom_area));

		final Display display;
		if ((display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()) != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in infoDialogView so onPrepareDialog can fill it each
				// time the dialog is shown.
				infoDialogView = inflater.inflate(R.layout.dialog_podcast_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title)
						.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_DELAYED_PROGRESS:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running info task and forgets
						// the item. The dialog is removed only when a task existed, so it is
						// rebuilt the next time it is requested.
						if (pendingInfoTask != null)
						{
							// Cancel the pending track info task
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_DELAYED_PROGRESS);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_37564, menu);
		// The share action is forced onto the toolbar with its icon when enabled, and removed
		// otherwise.
		if (showShareAction)
		{
			final MenuItem shareItem = menu.findItem(R.id.menu_share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.share);
				}
			}
		}
		else
			menu.removeItem(R.id.menu_share);
		// The refresh item is kept only for expandable playlists. A pending refresh request is
		// started now that the item exists; otherwise the field is nulled so animation calls skip
		// it.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.action_refresh);
			if (refreshing)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.action_refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.bottom_area));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info task and drops the pending item so nothing refers to this
		// destroyed activity, then drops the service reference.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.action_summary:
				// Open the details of the current track
				if (playlist != null && audioService != null)
				{
					// The current-track summary opens only when the service holds this playlist
					// and it has a current index. The playlist is handed over through the
					// manager's static slot because the episode activity receives only the index.
					final boolean thisIsTheCurrentItem = playlist.isSame(audioService.getPlaylist());
					int startTrackIndex = playlist.getCurrentIndex();
					if (thisIsTheCurrentItem && startTrackIndex != -1)
					{
						final Intent detailIntent = new Intent(this, Podcast37564_Episode.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						detailIntent.putExtra("TRACK_INDEX", startTrackIndex);
						Podcast37564_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(detailIntent);
						handled = true;
					}
				}
				if (!handled)
					Toast.makeText(this, R.string.toast_not_available, Toast.LENGTH_LONG)
							.show();
				handled = true;
				break;

			case R.id.action_alphabet:
			{
				final Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.action_random:
			{
				final Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.action_none:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.action_repeat_one:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.action_repeat_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.menu_settings:
			{
				Class<?> activityClass = PodcastPreferences.class;
				final Intent settingsIntent = new Intent(this, activityClass);
				startActivity(settingsIntent);
				handled = true;
				break;
			}

			case R.id.action_refresh:
			{
				// Before expanding, the list position and player state are saved so setupAdapter
				// can scroll back after the new playlist arrives.
				savePlaylistState();
				expandPlaylist();
				final String eventName = getAnalyticsEventName();
				final String activityName = getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.menu_share:
			{
				// Share the track being played, or else the selected one
				String text = "";
				// With an active service the share text is the now-playing text, unless it equals
				// the "not playing" string, followed by a space and the current item's URI.
				// Without one, the current playlist item's label is used, and an empty result
				// falls back to the default text.
				if (audioService != null && audioService.isActive())
				{
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.not_playing)))
						text = getString(R.string.share_text, nowPlaying);

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (text.length() > 0)
							text = text + " ";
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				String tmpText = text;
				if (tmpText.length() == 0)
					tmpText = getString(R.string.share_text, ShareTextHelper.getDefaultText(this, startIndex));
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, tmpText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.stopButton:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The visible position and player state are saved on every pause, so setupAdapter can
		// restore the scroll position later.
		savePlaylistState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Views are filled only while showingTrackInfo is true; showTrackInfo sets it before
			// calling showDialog for exactly this check.
			if (showingTrackInfo && infoDialogView != null)
			{
				TextView titleTextView = (TextView)infoDialogView.findViewById(R.id.titleText);
				if (titleTextView != null)
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_info_no_title));
				View artistProgressTop = infoDialogView.findViewById(R.id.artistTopContainer);
				View artistProgressBottom = infoDialogView.findViewById(R.id.artistBottomContainer);
				TextView artistTextView = (TextView)infoDialogView.findViewById(R.id.artistText);
				// Each of the five sections shows its text and both surrounding containers only
				// when the value is non-empty, and hides all three otherwise. setTrackInfo stores
				// empty strings for artist, album and year, so after it those sections are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistProgressTop != null)
						artistProgressTop.setVisibility(View.VISIBLE);
					if (artistProgressBottom != null)
						artistProgressBottom.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistProgressTop != null)
						artistProgressTop.setVisibility(View.GONE);
					if (artistProgressBottom != null)
						artistProgressBottom.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumProgressTop = infoDialogView.findViewById(R.id.albumTopContainer);
				View albumProgressBottom = infoDialogView.findViewById(R.id.albumBottomContainer);
				TextView albumTextView = (TextView)infoDialogView.findViewById(R.id.albumText);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumProgressTop != null)
						albumProgressTop.setVisibility(View.VISIBLE);
					if (albumProgressBottom != null)
						albumProgressBottom.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumProgressTop != null)
						albumProgressTop.setVisibility(View.GONE);
					if (albumProgressBottom != null)
						albumProgressBottom.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearProgressTop = infoDialogView.findViewById(R.id.yearTopContainer);
				View yearProgressBottom = infoDialogView.findViewById(R.id.yearBottomContainer);
				TextView yearTextView = (TextView)infoDialogView.findViewById(R.id.yearText);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearProgressTop != null)
						yearProgressTop.setVisibility(View.VISIBLE);
					if (yearProgressBottom != null)
						yearProgressBottom.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearProgressTop != null)
						yearProgressTop.setVisibility(View.GONE);
					if (yearProgressBottom != null)
						yearProgressBottom.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastProgressTop = infoDialogView.findViewById(R.id.shoutcastTopContainer);
				View shoutcastProgressBottom = infoDialogView.findViewById(R.id.shoutcastBottomContainer);
				TextView shoutcastTextView = (TextView)infoDialogView.findViewById(R.id.shoutcastText);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastProgressTop != null)
						shoutcastProgressTop.setVisibility(View.VISIBLE);
					if (shoutcastProgressBottom != null)
						shoutcastProgressBottom.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastProgressTop != null)
						shoutcastProgressTop.setVisibility(View.GONE);
					if (shoutcastProgressBottom != null)
						shoutcastProgressBottom.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionProgressTop = infoDialogView.findViewById(R.id.descriptionTopContainer);
				View descriptionProgressBottom = infoDialogView.findViewById(R.id.descriptionBottomContainer);
				TextView descriptionTextView = (TextView)infoDialogView.findViewById(R.id.descriptionText);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionProgressTop != null)
						descriptionProgressTop.setVisibility(View.VISIBLE);
					if (descriptionProgressBottom != null)
						descriptionProgressBottom.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Restore the scroll position
						final ScrollView scrollView;
						// The scroll is posted so it runs after the dialog has been laid out, when
						// the saved offset can be applied.
						if ((scrollView = (ScrollView)infoDialogView.findViewById(R.id.globalScrollView)) != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (descriptionProgressTop != null)
						descriptionProgressTop.setVisibility(View.GONE);
					if (descriptionProgressBottom != null)
						descriptionProgressBottom.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_DELAYED_PROGRESS)
		{
			final AudioItem item;
			if ((item = pendingInfoItem) != null)
			{
				// Web pages go to WebTrackInfoTask unless their URI matches lastBadHtml, in which
				// case the dialog opens at once with StreamInfo.empty(), meaning title and
				// description only.
				if (item.type.isWebPage())
				{
					if (isNewHtml(item.uri))
					{
						pendingInfoItem = item;
						final TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
						{
							@Override
							public void onTrackInfo(final String fromUri, final StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						final WebTrackInfoTask htmlTask = new WebTrackInfoTask(callback);
						pendingInfoTask = htmlTask;
						htmlTask.execute(new String[]{ item.uri });
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
					return;
				}

				this.pendingInfoItem = item;
				final TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
				{
					@Override
					public void onTrackInfo(final String fromUri, final StreamInfo info)
					{
						showTrackInfo(item, info);
					}
				};
				// Assets are opened as file descriptors under the playlist's audio folder when one
				// is set. For example, folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
				// Other items are read by URI through MediaTrackInfoTask.
				if (item.isAsset())
				{
					final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
					pendingInfoTask = assetTask;
					try
					{
						String fileName = item.uri;
						final String folderName;
						if (playlist != null && (folderName = playlist.audioFolder) != null && !"".equals(folderName))
							fileName = folderName + "/" + fileName;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
					}
					catch (final IOException ioe)
					{
						// If the asset cannot be opened, the dialog still opens, with the empty
						// info, posted to the main thread.
						ioe.printStackTrace();
						pendingInfoTask = null;
						pendingInfoItem = null;
						if (mainHandler != null)
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, StreamInfo.empty());
								}
							});
					}
				}
				else
				{
					final MediaTrackInfoTask uriTask = new MediaTrackInfoTask(callback);
					pendingInfoTask = uriTask;
					uriTask.execute(new String[]{ item.uri });
				}
			}
			else if (mainHandler != null)
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_DELAYED_PROGRESS);
					}
				});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Only show this if there is a current track
		final MenuItem showCurrentChapter = menu.findItem(R.id.action_summary);
		// The current-chapter action is visible only when the service holds this playlist and a
		// current index exists, the same test that action_summary applies when selected.
		if (showCurrentChapter != null)
		{
			final Playlist playlist;
			boolean visible = false;
			if ((playlist = this.playlist) != null && audioService != null)
			{
				final boolean thisIsTheCurrentItem = playlist.isSame(this.audioService.getPlaylist());
				final int startTrackIndex = playlist.getCurrentIndex();
				if (thisIsTheCurrentItem && startTrackIndex != -1)
					visible = true;
			}
			showCurrentChapter.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode)
		{
			case Dialog1RequestCode:
			{
				// Each result maps back to the ringtone type of its slot and uses the remembered
				// track index. An empty grant array, which a cancelled request can produce, does
				// nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case Dialog2RequestCode:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case Dialog3RequestCode:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset these in case of cancellation
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Re-expand or reload the playlist if necessary
		if (playlistExpandable)
		{
			AdHelper.checkReset();
			final PlaylistStatus status = Podcast37564_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is left out and onCreate falls back to 0.
		if (showingTrackInfo && infoDialogView != null)
		{
			// Save the scroll position
			View v = infoDialogView.findViewById(R.id.globalScrollView);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusMessage);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The playback mode preference is re-read each start, so changes made in the settings
		// screen apply when returning.
		playerSource = PodcastPreferences.getPlaybackMode(this);

		// Bind to the services (if necessary)
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent = new Intent("com.obritra.mp3.audio.action.START", null, this, AudioService.class);
			final int playerType = 2;
			intent.putExtra("com.obritra.mp3.extra.PLAYER_TYPE", playerType);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStarting)
		{
			cacheStarting = true;
			// Start the service before binding in order to keep running after disconnecting
			Intent intent = new Intent("com.obritra.mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast37564_cache.dat");
		}

		// Set up broadcast receivers
		if (audioCacheReceiver == null)
		{
			IntentFilter statusFilter = new IntentFilter("com.obritra.mp3.AudioCache.broadcast.DOWNLOADED");
			statusFilter.addAction("com.obritra.mp3.AudioCache.broadcast.STATUS_CHANGE");
			statusFilter.addAction("com.obritra.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusFilter.addAction("com.obritra.mp3.AudioCache.broadcast.DELETED");
			statusFilter.addAction("com.obritra.mp3.AudioCache.broadcast.LOADED");
			statusFilter.addAction("com.obritra.mp3.AudioCache.broadcast.CANCELLED");
			statusFilter.addAction("com.obritra.mp3.AudioCache.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, statusFilter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter statusFilter = new IntentFilter("com.obritra.mp3.broadcast.STATE_CHANGED");
			statusFilter.addAction("com.obritra.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction("com.obritra.mp3.broadcast.POSITION_CHANGED");
			statusFilter.addAction("com.obritra.mp3.broadcast.TRACK_CHANGED");
			statusFilter.addAction("com.obritra.mp3.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter statusFilter = new IntentFilter("com.obritra.mp3.SetRingtoneService.RINGTONE_SET");
			statusFilter.addAction("com.obritra.mp3.SetRingtoneService.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, statusFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter statusFilter = new IntentFilter("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusFilter.addAction("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusFilter.addAction("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusFilter.addAction("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusFilter.addAction("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, statusFilter);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if necessary
		if (playlistExpandable && !Podcast37564_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelled before the services are unbound further down, since the task works on them.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The audio service is unbound even if it is still connecting (serviceStarting), and both
		// flags are cleared so the next onStart binds again.
		if (serviceBound || serviceStarting)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		// The adapter lets go of the cache service before it is unbound, so rows stop reading from
		// a service this activity no longer holds.
		final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheSource((CacheStatusProvider)null);

		// The cache is saved while the service reference is still valid; the reference is nulled
		// only after unbinding.
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheBound || cacheStarting)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarting = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		statusView = null;
		progressBar = null;

		// Stopping clears refreshing as well, so a later onCreateOptionsMenu does not restart the
		// animation.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTextRgb)
	{
		// A swatch of -1 leaves toolbarColor unchanged.
		if (swatchRgb != -1)
			toolbarColor = swatchRgb;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.podcast_37564);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeString)
	{
		// The mode goes to the service, to this playlist and to the "REPEAT_MODE" preference,
		// stored by enum name with a synchronous commit.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		final Playlist playlist;
		if ((playlist = this.playlist) != null)
			playlist.repeatMode = repeatMode;

		// Update the preferences
		final SharedPreferences settings = getSharedPreferences("com.obritra.mp3.SoundBoardActivity", 0);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Menu actions pass null and stay silent, while the repeat button passes a message that is
		// shown in the reused toast.
		if (repeatModeString != null && repeatModeString.length() > 0)
		{
			if (repeatModeString != null && repeatModeString.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(repeatModeString);
					toast.show();
				}
			}
		}
	}

	private boolean isNewHtml(final String html)
	{
		// A null URI is never new, so web-page items without a URI skip the fetch.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Callbacks may arrive off the main thread, so only the pending fields are cleared here
		// and the UI work is posted. Order matters: the progress dialog is removed, fields are
		// filled and showingTrackInfo is set before showDialog so onPrepareDialog fills the views.
		pendingInfoTask = null;
		pendingInfoItem = null;
		if (mainHandler != null)
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Hide the progress dialog
					removeDialog(DIALOG_DELAYED_PROGRESS);

					setTrackInfo(item, info);

					trackInfoScrollY = 0;

					// Show the track details dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
	}

	/**
	 * Fills the fields shown by the track details dialog
	 */
	private void setTrackInfo(final AudioItem item, final StreamInfo info)
	{
		final String details;
		// StreamInfo.empty() is compared by identity and means no details. In that case only the
		// title and the item description are shown.
		if (info != null && info != StreamInfo.empty())
		{
			final String newLineString = System.getProperty("line.separator");
			// The stream's own description is appended to the title after a blank line when
			// non-empty. The details text lists mono or stereo (stereo when channelMode is not 0),
			// then duration, sample rate, bitrate and channel count, one per line.
			trackInfoTitle = info.getDescription().length() > 0 ? item.title + newLineString + newLineString + info.getDescription() : item.title;
			details = getString(info.channelMode != 0 ? R.string.track_info_stereo : R.string.track_info_mono) + newLineString
					+ getString(R.string.track_info_duration, Integer.valueOf(info.durationMinutes), Integer.valueOf(info.durationSeconds)) + newLineString
					+ getString(R.string.track_info_sample_rate, Integer.valueOf(info.sampleRate)) + newLineString
					+ getString(R.string.track_info_bitrate, Integer.valueOf(info.bitrate)) + newLineString
					+ getString(R.string.track_info_channels, Integer.valueOf(info.channels));
		}
		else
		{
			// Null info or StreamInfo.empty() shows only the item title, with empty details.
			trackInfoTitle = item.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.obritra.mp3.Podcast37564.PlaylistManager.action.SAVE", null, this, Podcast37564_PlaylistManager.class);
		intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", "Podcast37564_playlist.json");

		// The manager reads the playlist from its static slot rather than from the intent, so it
		// is set before the SAVE service starts.
		Podcast37564_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(final long maxAgeMillisecs)
	{
		final Intent intent = new Intent("com.obritra.mp3.Podcast37564.PlaylistManager.action.LOAD", null, this, Podcast37564_PlaylistManager.class);
		intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", "Podcast37564_playlist.json");
		// A maximum age of 0 is passed when track info was being shown, and one day otherwise.
		intent.putExtra("com.obritra.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void setupAdapter() {
		if (recyclerView == null)
			return;
		// The adapter is created once and reused afterwards; later calls swap in the new playlist
		// and, when bound, the cache source.
		if (recyclerView.getAdapter() == null) {
			final TrackListAdapter itemAdapter = new TrackListAdapter(this, this, this, playlist, audioCacheService);
			recyclerView.setAdapter(itemAdapter);
		}
		else
		{
			// Change the contents
			final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheSource(audioCacheService);
			}
		}

		// Restore the saved list position
		final SharedPreferences savedData = getPreferences(MODE_PRIVATE);
		if (savedData != null)
		{
			// Restores the first fully visible position saved by savePlaylistState, or 0 when none
			// was saved.
			final int listIndex = savedData.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// See if we need to start playing
		final Playlist playlist;
		if ((playlist = this.playlist) != null)
		{
			final AudioService audioService;
			if ((audioService = this.audioService) != null)
			{
				// Autoplay needs both a playlist and the service. It plays when the service is
				// stopped, or when it is paused on another playlist, because && binds tighter than
				// ||. autoPlayTrack is consumed even when nothing plays.
				if (autoPlayTrack >= 0)
				{
					final boolean thisIsTheCurrentItem = playlist.isSame(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !thisIsTheCurrentItem)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
				else if (pendingAutoPlay)
				{
					final boolean thisIsTheCurrentItem = playlist.isSame(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !thisIsTheCurrentItem)
						playTrack(0);
				}
				else
					return;
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the track that is being played selected
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist is not identical to the activity's playlist but
				// describes the same list as newPlaylist, the playing track is located in the new
				// list. The service's current index is kept if its item matches the item being
				// played; otherwise the new list is searched by item, then by URI.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSame(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = newPlaylist.indexOfItem(audioItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
							trackIndex = -1;
					}
					// Stay on this track in the new list
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The player state is copied so rows drawn from the new playlist show the same
				// play state as the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should take the new list is decided before the field is
				// replaced: it does when the service has no playlist or holds the same list as the
				// old field.
				boolean thisIsTheCurrentItem = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null)
						thisIsTheCurrentItem = true;
					else
						thisIsTheCurrentItem = audioService.getPlaylist().isSame(playlist);
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode order = getPlaylistOrder();
				final Playlist loadedPlaylist;
				if ((loadedPlaylist = Podcast37564_PlaylistManager.getCurrentPlaylist()) != null)
				{
					// The loaded playlist always gets repeat OFF and the current order, then goes
					// to the service, the adapter and back to disk. The menu is invalidated so the
					// summary action's visibility is recomputed.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					syncServicePlaylist(playlist);

					setupAdapter();

					savePlaylist();

					if (thisIsTheCurrentItem)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it
				expandPlaylist();
			}
			else if ("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean thisIsTheCurrentItem = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null)
						thisIsTheCurrentItem = true;
					else
						thisIsTheCurrentItem = audioService.getPlaylist().isSame(playlist);
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode order = getPlaylistOrder();
				final Playlist loadedPlaylist;
				if ((loadedPlaylist = Podcast37564_PlaylistManager.getCurrentPlaylist()) != null)
				{
					// Same handling as a load, except no save is requested here because
					// expandPlaylist asked the manager to save after expanding; the refresh
					// animation stops afterwards.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					syncServicePlaylist(playlist);

					setupAdapter();

					if (thisIsTheCurrentItem)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}
			else if ("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.obritra.mp3.Podcast37564.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.obritra.mp3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name it does not
					// know. Only ERROR_EXPANDING has an effect here, stopping the refresh
					// animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.obritra.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.obritra.mp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private void requestSettingsPermission(final int dialogNumber, final int trackIndex)
	{
		// Remember these values in order to call setRingtone when the permission has been granted
		permissionRequestCode = dialogNumber;
		// The slot and track are remembered because they must survive the trip through the system
		// settings screen before onActivityResult continues the request.
		permissionTrackIndex = trackIndex;
		showMessageDialog(getString(R.string.write_settings_rationale),
				new DialogInterface.OnClickListener()
				{
					@Override
					final public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Opens the write-settings page for this package; the result comes
								// back to onActivityResult under
								// REQUEST_ENABLE_MODIFY_SYSTEM_SETTINGS.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obritra.mp3"));
								startActivityForResult(intent, REQUEST_ENABLE_MODIFY_SYSTEM_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
								// Declining or dismissing the rationale drops the pending request.
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;

							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	private void playTrack(final int trackIndex)
	{
		final Playlist playlist;
		// The current index is set before playback so the list and the service agree on the
		// selected track.
		if ((playlist = this.playlist) != null)
			playlist.setCurrentIndex(trackIndex);

		// Get the audio item
		AudioItem item = null;
		// The item is read from the adapter's playlist, which setupAdapter and the service
		// connection keep pointing at the playlist shown here.
		final TrackListAdapter allGenreAdapter = (TrackListAdapter)recyclerView.getAdapter();
		if (allGenreAdapter != null)
		{
			if (allGenreAdapter.playlist != null)
				item = (AudioItem)allGenreAdapter.playlist.getItem(trackIndex);
		}

		// Play it in the service
		if (item != null)
		{
			AudioService service;
			if ((service = audioService) != null)
			{
				// Playback starts only with a connected service: it receives this playlist,
				// continuous mode and a PLAY intent with the track index.
				service.setPlaylist(this.playlist);
				service.playerType = 2;
				service.setContinuous(true);
				Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
				playIntent.putExtra("com.obritra.mp3.extra.TRACK_INDEX", trackIndex);
				// Resume from the saved position
				final AudioCacheService audioCacheService;
				if ((audioCacheService = this.audioCacheService) != null)
				{
					// The cache service's saved progress is sent as SEEK_TO when it is 0 or more,
					// so playback resumes where it stopped; restart sets it to 0 first.
					final int position = audioCacheService.getProgress(item.uri);
					if (position >= 0)
						playIntent.putExtra("com.obritra.mp3.extra.SEEK_TO", position);
				}

				startService(playIntent);
				statusView = null;

				// If the connection was lost, the play intent is also used to bind again.
				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public final void onTrackDetails(final int index)
	{
		// Negative indexes are ignored. The playlist goes through the manager's static slot
		// because the episode activity receives only the index, and the activity starts via
		// AdHelper.launchAfterAd.
		if (index < 0)
			return;
		// Open the item details activity
		final Intent detailIntent = new Intent(this, Podcast37564_Episode.class);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailIntent.putExtra("TRACK_INDEX", index);
		Podcast37564_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.launchAfterAd(this, new ActivityLauncher(this, detailIntent));
	}

	private void setRingtone(final int trackIndex, final int intentType) {
		final boolean externalStorageAvailable;
		final String state = Environment.getExternalStorageState();
		// Setting a ringtone requires mounted external storage; otherwise a toast names the
		// ringtone type that could not be set.
		if (Environment.MEDIA_MOUNTED.equals(state))
			externalStorageAvailable = true;
		else
			externalStorageAvailable = false;
		if (externalStorageAvailable) {
			final Playlist playlist;
			if ((playlist = this.playlist) != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null) {
					// Web-page items are refused with a toast naming the requested type.
					if (item.type.isWebPage()) {
						Toast.makeText(this, getString(R.string.toast_web_page_not_sound, getRingtoneTypeName(intentType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Devices without telephony cannot have a ringtone
					boolean isPhone = true;
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					if (tm != null)
						isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					// Only TYPE_RINGTONE needs telephony; notification and alarm sounds are still
					// allowed on devices whose phone type is PHONE_TYPE_NONE.
					if (!isPhone && intentType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.toast_no_telephony, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, its audio folder and the type go to SetRingtoneService, which
					// reports back through the broadcasts SetRingtoneReceiver listens for.
					final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.obritra.mp3.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.obritra.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					setRingtoneIntent.putExtra("com.obritra.mp3.SetRingtoneService.RINGTONE_TYPE", intentType);
					startService(setRingtoneIntent);
				} else
					Toast.makeText(this, R.string.toast_track_not_found, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.toast_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.toast_storage_needed, getRingtoneTypeName(intentType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns a human-readable string identifying the type of ringtone
	 * @param type One of the enumeration values RingtoneManager.TYPE_*
	 * @return The name of the type
	 */
	private String getRingtoneTypeName(final int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.ringtone_type_alarm);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone_type_ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.ringtone_type_notification);
			default:
				// Only the three RingtoneManager types used by this activity are accepted; any
				// other value throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private Playlist.ShuffleMode getPlaylistOrder() {
		// Yields SEQUENTIAL, the value order holds when it is tested against null.
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if (order == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; when no row is fully visible (NO_POSITION) 0
			// is stored. The playlist's state name and current index are saved with it when a
			// playlist exists.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor dataEditor = preferences.edit();
				if (dataEditor != null) {
					dataEditor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						dataEditor.putString("playerState", playlist.state.name());
						dataEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					dataEditor.commit();
				}
			}
		}
	}

	/**
	 * Indicates whether the service is playing the playlist shown by this activity
	 */
	private boolean isPlaybackActive()
	{
		final AudioService audioService;
		return ((audioService = this.audioService) != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;
		return result;
	}

	private void startDownloadWithPermission(final int dialogNumber, final int trackIndex)
	{
		// The slot and track are remembered first because the permission answer comes back
		// asynchronously in onRequestPermissionsResult.
		permissionRequestCode = dialogNumber;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showMessageDialog(getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener()
				{
					@Override
					final public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Show the permissions dialog
								ActivityCompat.requestPermissions(
										Podcast37564.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;

							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						dialogNumber);
			}
		}
		else
		{
			// With storage permission already granted, the slot maps to its ringtone type at once
			// and the pending request is cleared.
			switch (dialogNumber)
			{
				case Dialog1RequestCode:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case Dialog2RequestCode:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case Dialog3RequestCode:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Starts the refresh animation, or remembers to start it once the menu item exists
	 */
	private void startRefreshAnimation() {
		final boolean refreshMenuItemNotFound;
		// refreshing ends up true only when the item was missing. For example, a call from
		// onCreate leaves refreshing true, and onCreateOptionsMenu later starts the animation.
		if (refreshMenuItem != null) {
			MenuItemActions.startRefresh(refreshMenuItem);
			refreshMenuItemNotFound = false;
		} else
			refreshMenuItemNotFound = true;
		refreshing = refreshMenuItemNotFound;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemActions.stopRefresh(refreshMenuItem);
		refreshing = false;
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.obritra.mp3.Podcast37564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37564_PlaylistManager.class);
		// The manager receives an empty, configured playlist through its static slot plus the four
		// resource array ids, and fills it. SAVE_AFTER_EXPANDING makes it write the JSON file, and
		// completion arrives as PLAYLIST_EXPANDED.
		final Playlist.PlaylistExpander podcastExpander = new Playlist.PlaylistExpander(this);
		podcastExpander.path = "Podcast37564/podcast_playlist_980107_352275_37564";
		podcastExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
		podcastExpander.shuffleMode = getPlaylistOrder();
		podcastExpander.repeatMode = Playlist.RepeatMode.OFF;
		podcastExpander.ownerClassName = "com.obritra.mp3.Podcast37564_Episode";
		Podcast37564_PlaylistManager.setCurrentPlaylist(podcastExpander.build());
		intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.podcast37564_files);
		intent.putExtra("com.obritra.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.podcast37564_titles);
		intent.putExtra("com.obritra.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.podcast37564_descriptions);
		intent.putExtra("com.obritra.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.podcast37564_track_types);
		intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", "Podcast37564_playlist.json");
		intent.putExtra("com.obritra.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			final LocalBinder binderBridge = (LocalBinder)binder;
			audioService = (AudioService)binderBridge.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
				final Playlist serviceList = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this same list, that copy is
				// adopted so both share one index and state. A null or empty service playlist is
				// replaced by this one. A different non-empty playlist is left in the service.
				if (serviceList != null && serviceList.size() != 0)
				{
					// Take over the service's copy if it is the same playlist
					if (playlist.isSame(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setContinuous(true);
						final TrackListAdapter allGenreAdapter;
						if ((allGenreAdapter = (TrackListAdapter)recyclerView.getAdapter()) != null)
							allGenreAdapter.setPlaylist(serviceList);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setContinuous(true);
				}

				// Once a playlist exists, the cache states are resynchronised against the new
				// player and any queued autoplay request is carried out.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The menu is recomputed because the summary action depends on the service's playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			final LocalBinder binderBridge = (LocalBinder)binder;
			audioCacheService = (AudioCacheService)binderBridge.serviceRef.get();
			cacheBound = true;
			// The cache service is pointed at the shared cache file and this podcast's own cache
			// file is passed to mergeAndDelete before the adapter starts reading cache states.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast37564_cache.dat");

			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()))
				audioService.setContinuous(true);

			final TrackListAdapter allGenreAdapter;
			if ((allGenreAdapter = (TrackListAdapter)recyclerView.getAdapter()) != null) {
				allGenreAdapter.setCacheSource(audioCacheService);
			}
			// A sync runs after each cache connection, so file availability is checked even before
			// the audio service connects.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// On an unexpected disconnect the adapter stops reading cache states; the
			// audioCacheService field itself is cleared only in onStop.
			cacheBound = false;
			cacheData = null;
			final TrackListAdapter allGenreAdapter;
			if ((allGenreAdapter = (TrackListAdapter)recyclerView.getAdapter()) != null)
				allGenreAdapter.setCacheSource((CacheStatusProvider)null);
		}
	};

	////////////////////////////////////////////////////////
	// For the top progress bar
	////////////////////////////////////////////////////////

	private Blinker blinkRunnable = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips positionText between visible and invisible; it does nothing while
			// positionText is not looked up yet.
			if (positionText != null)
			{
				if (blinkVisible)
					positionText.setVisibility(View.VISIBLE);
				else
					positionText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					final int seekPosition = audioService.getPosition();
					// A position of -1 is still passed to the bar, but the text shows "0:00"
					// instead of a formatted time.
					if (seekPosition != -1)
					{
						progressBar.setProgress(seekPosition);
						if (positionText == null)
							positionText = (TextView)findViewById(R.id.positionText);
						if (positionText != null)
							positionText.setText(TextFormat.formatMillis(seekPosition));
					}
					else
					{
						progressBar.setProgress(seekPosition);
						if (positionText == null)
							positionText = (TextView)findViewById(R.id.positionText);
						if (positionText != null)
							positionText.setText("0:00");
					}
					// The updater reschedules itself every second only while playing, so the loop
					// ends on pause or stop and must be posted again to restart.
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private void setStatusText(final String statusMessage) {
		// The message is stored even when the view is missing, so onSaveInstanceState can keep it
		// and onCreate can show it again.
		this.statusMessage = statusMessage;
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.statusView);
		if (statusView != null)
			statusView.setText(statusMessage);
	}
}
