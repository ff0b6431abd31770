/*
 * An activity that lists audio tracks in a RecyclerView and controls a bound AudioService from a
 * toolbar with play, next, rewind, fast-forward, shuffle and repeat buttons and a seek bar.
 * Commands go to the service as start-service intents that carry an action string and a track
 * index, and playback state comes back through local broadcasts to AudioServiceReceiver and
 * through progressUpdater polling the service once a second. Non-expandable playlists are built at
 * once from resource arrays. Expandable ones are loaded or expanded by
 * Audio542874_PlaylistManager, which returns its result through a static current-playlist slot and
 * a broadcast handled by PlaylistManagerReceiver. Shuffle and repeat modes are kept in a named
 * SharedPreferences file and copied into both the activity's playlist and the service's. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so the UI gets updates only between those two calls.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AdHelper;
import unnamed.AssetTrackInfoTask;
import unnamed.AudioCallbacks;
import unnamed.Blinker;
import unnamed.CacheSettings;
import unnamed.LocalBinder;
import unnamed.MediaTrackInfoTask;
import unnamed.MenuItemActions;
import unnamed.PlaybackMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.RequestCodes;
import unnamed.ShareTextHelper;
import unnamed.StreamInfo;
import unnamed.TextFormat;
import unnamed.ThemeColors;
import unnamed.TrackInfoTask;
import unnamed.WebTrackInfoTask;

/**
 * The activity registers itself as the click listener for every toolbar button and as the
 * adapter's item-click and context-menu listener, so onClick, onItemClicked, onCreateContextMenu
 * and onContextItemSelected below are the entry points for all user actions on the player and the
 * list.
 */
public class Audio542874 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener, AudioCallbacks.PlaybackCallback, AudioCallbacks.CacheCallback {
    /**
     * The activity's own playlist. It is replaced wholesale by PlaylistManagerReceiver, and in
     * onServiceConnected it is swapped for the service's instance when the two are the same list,
     * after which both sides share one object.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop so a background cache scan does not outlive the visible
     * activity.
     */
    private Audio542874.CacheSyncTask cacheSyncTask;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set just before each
     * bindService call so that onStart does not bind a second time while a connection is still
     * pending. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that all start true. They decide whether the share toolbar action and the
     * ringtone, notification, alarm and share context-menu entries are offered and acted on.
     */
    private boolean showShareAction = true;
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;

    /**
     * recyclerView is looked up once in onCreate and then used without null checks by playTrackAt,
     * refreshPlayerUi and several click branches, so those paths require onCreate to have found
     * it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton nextButton;
    private SeekBar seekBar;
    private Toast toast = null;
    private TextView nowPlayingLabel;
    private TextView positionLabel;
    private TextView durationLabel;
    private View trackInfoView;
    /**
     * Set only from cacheConnection. When it is null, the download, delete and play-and-cache menu
     * actions fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheLoader pendingLoader;
    private AudioService audioService;
    private int accentColor = 0XDFFFFFFF; // Default color, has alpha for 87% opacity
    /**
     * Starts equal to the accent color. applyThemeColors replaces it with a blend of the toolbar
     * color and the accent, and it marks the shuffle and repeat buttons as inactive.
     */
    private int dimColor = 0XDFFFFFFF;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio542874.PlaylistManagerReceiver playlistReceiver;
    /**
     * Overwritten from PodcastPreferences at every onStart, so the STREAM default holds only until
     * the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created with the activity on the main thread. It posts dialog work that is triggered from
     * async track-info callbacks back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blinker tick, so the position label alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * The track whose info the DIALOG_GETTING_INFO dialog is fetching. It is saved in the instance
     * bundle so that a recreated activity restarts the fetch, and showTrackInfo clears it once the
     * result arrives.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * The track-info fields are filled by showTrackInfo, copied into the dialog by onPrepareDialog
     * and saved in the bundle, so the dialog can be rebuilt with the same text and scroll position
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The URI of the last web page that gave no track info. It is written from the track-info
     * callback and compared by isNewTrack to skip fetching that page again.
     */
    volatile String lastBadHtml;
    private MenuItem refreshMenuItem;
    private String statusText;
    private boolean playlistExpandable;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu checks it and starts the animation once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable. It decides whether onCreateOptionsMenu keeps the
     * refresh action or removes it.
     */
    private boolean needRefreshAction;
    /**
     * Passed to ShareTextHelper.getDefaultText when a share has no track title to fall back on.
     */
    int activeIndex = -1;
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this activity when isParentReachable is
     * asked.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;
    private boolean pendingAutoPlay;
    boolean showingTrackInfo;
    /**
     * A ringtone request waiting on a permission step. The type is 1 for ringtone, 2 for
     * notification or 3 for alarm, and the index is a playlist position. -1 in both fields means
     * nothing is pending. The type also serves as the runtime-permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Ids for the managed dialogs built in onCreateDialog. DIALOG_GETTING_INFO shows progress
     * while a fetch runs, and DIALOG_FETCH_TRACK_INFO shows the result.
     */
    static final int DIALOG_FETCH_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Preference keys whose values are enum constant names, read back with valueOf in
     * getRepeatMode and getPlaylistMode.
     */
    private static final String SETTINGS_REPEAT_MODE = "REPEAT_MODE";
    private static final String SETTINGS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    /**
     * An int extra naming a track to play at once. Its default of -1 means no autoplay.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Maximum ages passed to loadPlaylist. 86,400,000 ms is 24 × 60 × 60 × 1000, one day, while
     * NOW passes 0.
     */
    private static final long NOW = 0L;
    private static final long TWENTY_FOUR_HOURS = 86400000L;
    private int toolbarColor;

    // Toggles the position label on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the label and then flips the flag. Because blinkVisible starts
            // false, the first tick hides the label and the second shows it again. stopBlink makes
            // sure the label ends up visible.
            if (positionLabel != null) {
                if (blinkVisible) {
                    positionLabel.setVisibility(View.VISIBLE);
                } else {
                    positionLabel.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * From API 23 (M) writing system settings needs a permission granted separately by the user.
     * Before that level it is granted at install, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * A phone type of PHONE_TYPE_NONE means the device has no cellular radio. setAsRingtone and
     * onCreateContextMenu use this check to refuse or hide the ringtone option on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        // If we can't tell, assume we do
        return true;
    }
    /**
     * Stores the pending type and index first, because the OK path leaves the activity for the
     * system settings screen. The result comes back to onActivityResult under request code 50,
     * which resumes the request from these fields.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the write-settings page for this application's
                        // package and no other.
                        intent.setData(Uri.parse("package:com.obritra.mp3"));
                        startActivityForResult(intent, 50);
                        break;
                    // Cancel and any other button clear the pending request, so a later result
                    // with request code 50 finds nothing to resume.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * The second permission step: storage write access. If it is already granted, the ringtone is
     * set right away and the pending fields are cleared. Otherwise the request is handed to the
     * runtime permission flow, and onRequestPermissionsResult finishes it with the stored index.
     */
    private void startRingtoneWithPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission once and not chosen to stop being
            // asked, so an explanation dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1, 2 or 3), so
                                // onRequestPermissionsResult can pick the matching RingtoneManager
                                // type without any other lookup.
                                ActivityCompat.requestPermissions(Audio542874.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the internal types 1, 2 and 3 to the RingtoneManager constants. Any other type
            // sets nothing but still clears the pending request below.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, and that the item is not a web page. Each failed check shows its own toast.
     * The copy itself is left to SetRingtoneService, which gets the item, the audio folder and the
     * type as extras, and it reports back through SetRingtoneReceiver broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isWebPage()) {
                        Toast.makeText(this, getString(R.string.toast_web_page_not_sound, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone radio. Notification and alarm
                        // sounds are allowed on devices without telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obritra.mp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obritra.mp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                            intent.putExtra("com.obritra.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.toast_no_telephony, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.toast_track_not_found, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.toast_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.toast_storage_needed, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Gives the label used in toast messages. It accepts only the three RingtoneManager types and
     * throws IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone_type_ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.ringtone_type_notification;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.ringtone_type_alarm;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * An accent of -1 means no swatch color was given, so a contrasting color is derived from the
     * playToolbarColor theme attribute. If that attribute is missing, the current accentColor
     * stays. The dim color is then a blend of the same attribute's color with the accent, and
     * every player control found in the layout is tinted with one of the two colors.
     */
    private void applyThemeColors(int accent) {
        if (accent != -1) {
            accentColor = accent;
        } else {
            int foregroundAttr = ThemeColors.getAttrResId(this, R.attr.playToolbarColor);
            if (foregroundAttr != 0) {
                accentColor = ThemeColors.getContrastColor(ThemeColors.getColor(this, foregroundAttr));
            }
        }
        // Used as is when the theme attribute is missing, so inactive icons then look the same as
        // active ones.
        dimColor = accentColor;
        int backgroundAttr = ThemeColors.getAttrResId(this, R.attr.playToolbarColor);
        if (backgroundAttr != 0) {
            dimColor = ThemeColors.blend(ThemeColors.getColor(this, backgroundAttr), accentColor);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.playButton);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.nextButton);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.nowPlayingLabel);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.positionLabel);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageButton = (ImageView) findViewById(R.id.fastForwardButton);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.rewindButton);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed. updateShuffleButton and updateRepeatIcon switch them to
        // the accent color when their mode is on.
        imageButton = (ImageView) findViewById(R.id.shuffleButton);
        if (imageButton != null) {
            imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.repeatButton);
        if (imageButton != null) {
            imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.durationLabel);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Reuses one Toast, so quick taps on shuffle or repeat replace the message instead of queuing
     * several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the text in statusText even when the label cannot be found, so onSaveInstanceState
     * and the checks against the not_playing string still see the latest status.
     */
    private void setNowPlayingText(String text) {
        statusText = text;
        // Looked up lazily because onStop and playTrackAt set this reference to null.
        if (nowPlayingLabel == null) {
            nowPlayingLabel = (TextView) findViewById(R.id.nowPlayingLabel);
        }
        if (nowPlayingLabel != null) {
            nowPlayingLabel.setText(text);
        }
    }

    private void setPositionText(String text) {
        if (positionLabel == null) {
            positionLabel = (TextView) findViewById(R.id.positionLabel);
        }
        if (positionLabel != null) {
            positionLabel.setText(text);
        }
    }

    private void setDurationText(String text) {
        if (durationLabel == null) {
            durationLabel = (TextView) findViewById(R.id.durationLabel);
        }
        if (durationLabel != null) {
            durationLabel.setText(text);
        }
    }

    /**
     * If the menu has not been created yet, only the flag is set, and onCreateOptionsMenu starts
     * the animation when it captures the refresh item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemActions.startRefresh(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred-start flag even when there is no menu item, so a later menu creation
     * does not start an animation after the work has finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemActions.stopRefresh(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads the stored constant name with SEQUENTIAL as the default. Because valueOf either
     * returns a constant or throws, the fallback chain through the playlist, then the service,
     * then SEQUENTIAL runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SETTINGS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's playlist first, shuffling it when needed, and then to the
     * service's playlist. The service gets a copy of the activity's shuffle order so that both
     * lists step through tracks in the same order. Finally the icon is updated, the mode is
     * stored, and the optional toast is shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                Playlist p = this.playlist;
                boolean shuffled = false;
                if (p != null) {
                    if (p.shuffleOrder != null) {
                        // Example: if the activity shuffled 10 tracks and the service holds 10
                        // items, the order is copied. If the service holds 12 items, the sizes
                        // differ and the service shuffles on its own. If the service list is empty
                        // or null, the order is copied as is.
                        if (servicePlaylist.items != null && servicePlaylist.items.size() != 0) {
                            if (p.shuffleOrder.size() == servicePlaylist.items.size()) {
                                servicePlaylist.shuffleOrder = new ArrayList<>(p.shuffleOrder);
                                shuffled = true;
                            }
                        } else {
                            servicePlaylist.shuffleOrder = new ArrayList<>(p.shuffleOrder);
                            shuffled = true;
                        }
                    }
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTINGS_PLAYLIST_MODE, newMode.name());
                // commit writes synchronously, so the new mode is on disk before getPlaylistMode
                // can read it again.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button already has and only changes its tint to the
     * accent. SEQUENTIAL and any other value show shuffle_off with the dim tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.shuffleButton);
        if (imageButton != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_off));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_off));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows repeat_off dimmed, ONE_TRACK shows repeat_one in the accent color, and ALL_TRACKS
     * shows repeat_off in the accent color. In the ALL_TRACKS case, the colorPrimary filter set
     * inside the case is replaced by the accent filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageButton = (ImageView) findViewById(R.id.repeatButton);
        if (imageButton != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.repeat_off));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.repeat_one));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.repeat_off));
                    imageButton.setColorFilter(ThemeColors.getAttrColor(this, android.support.v7.preference.R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.repeat_off));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as getPlaylistMode: the stored name with OFF as the default, and the fallbacks
     * are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(SETTINGS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Updates the service before the activity's playlist. The service call is made even when the
     * service is playing a different playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTINGS_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    /**
     * True only when the service is playing the same playlist this activity shows. UI updates,
     * seeking and broadcast handling are gated on it, so the toolbar ignores tracks started from
     * another list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes. It is separate from
        // getPreferences(0), which keeps this activity's list scroll position and player state.
        return getSharedPreferences("com.obritra.mp3.AudioActivity", 0);
    }

    /**
     * The same click listener serves OK and Cancel, and the which argument tells them apart.
     * Dismissing the dialog by other means goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Creates the adapter on first call and after that only swaps in the current playlist. It then
     * scrolls to the saved list position and runs any pending autoplay. Autoplay needs both a
     * playlist and a bound service, so whichever of this method and onServiceConnected runs second
     * performs it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, (PlaylistAdapter.OnItemClickListener) this, (PlaylistAdapter.OnContextMenuListener) this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // read back last index
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads as stopped, or paused on another
                // playlist. Example: a pause on this same list is left alone, while a pause on
                // another list is replaced by the requested track.
                boolean startPlaying = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (startPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so one request can start playback at
                // most once.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                boolean startPlaying = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (startPlaying) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON file with the given maximum age. It answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads PlaylistManagerReceiver to
     * call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.obritra.mp3.Audio542874.PlaylistManager.action.LOAD", null, this, Audio542874_PlaylistManager.class);
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", "Audio542874_playlist.json");
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes a template playlist that carries the path, modes and owner class through the
     * manager's static slot before starting the EXPAND action. The intent carries the resource
     * array ids the manager expands from, and SAVE_AFTER_EXPANDING asks it to write the JSON file
     * afterwards. The result arrives as PLAYLIST_EXPANDED, which stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obritra.mp3.Audio542874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542874_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio542874/playlist_980107_352275_542874";
        playlistExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio542874_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542874_files);
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542874_titles);
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542874_descriptions);
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542874_track_types);
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", "Audio542874_playlist.json");
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, not through the
     * intent, so the slot must be set before the service handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obritra.mp3.Audio542874.PlaylistManager.action.SAVE", null, this, Audio542874_PlaylistManager.class);
        intent.putExtra("com.obritra.mp3.PlaylistManager.extra.FILENAME", "Audio542874_playlist.json");
        Audio542874_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist state and current index. refreshPlaylistView reads listIndex back to restore
     * the scroll position.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int centerIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (centerIndex == -1) {
                centerIndex = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", centerIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stopping the blinker may leave the label in its hidden phase, so it is made visible
     * explicitly.
     */
    private void stopBlink() {
        if (blinker != null && positionLabel != null) {
            blinker.stop();
            positionLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play and next take turns: while this playlist is playing only next is shown, and otherwise
     * only play. The flag is forced to false when the service is playing another list.
     */
    private void updateTransportButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playButton);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.nextButton);
        }
        if (nextButton != null) {
            if (isPlaying) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires recyclerView to be set. Sets the index on the activity's playlist, reads the item
     * through the adapter's playlist, gives the playlist to the service, and starts the play
     * action with the index as an extra. If the service is not bound yet, the same intent is used
     * to bind. Otherwise the UI is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 0;
            audioService.setContinuous(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obritra.mp3.extra.TRACK_INDEX", index);
            startService(intent);
            nowPlayingLabel = null; // Reset, will be looked up again when the text is set
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    // Points the loaded playlist at the service's current track and hands it to the service
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Only a loaded playlist that matches the service's list gets its index fixed. If the
        // service's own current index no longer points at the item the service is playing, the
        // track is looked up in the loaded list by item and then by URI. Example: the service
        // plays item B while its index says 3 and points at A. If B is at 5 in the loaded list,
        // the loaded list gets index 5. If B is not found, the index stays as it was.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    // Returning here leaves the service's playlist, index and playerType untouched.
                    // Only a loaded list that matches what the service is playing may replace it.
                    if (!servicePlaylist.isSame(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem thisTrack = audioService.getCurrentItem();
                        if (thisTrack != null) {
                            index = loadedPlaylist.indexOfItem(thisTrack);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(thisTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a playlist, so the list shows
                // playing or paused correctly. Even when the service has no playlist, the loaded
                // one is handed over below.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.c__activity_audio_542874);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.audio_542874_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A color of -1 means no toolbar color was found, so the toolbar background stays unchanged.
     * The accent is passed on even when it is -1, which makes applyThemeColors derive a color from
     * the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.playToolbar);
            if (toolbarContainer != null) {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * Saves what is needed to rebuild the track-info dialogs and the refresh state after
     * recreation. The playlist itself is not stored here because onCreate loads it again through
     * the manager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the item whose track info is being fetched, if any
        if (pendingTrackItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        // save last bad html to check in case activity restarts (e.g., on screen rotation)
        outState.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);
        // save whether the track info dialog is showing
        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // save the text content and scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollView);
            if (scrollView != null) {
                // The scroll offset is read at save time. onPrepareDialog later posts a scrollTo
                // with this value once the rebuilt dialog has been laid out.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * The track index from the launch intent, or -1. It is consumed by refreshPlaylistView or
     * onServiceConnected, whichever runs with both a playlist and a service present.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Order matters here: the toolbar stub is inflated before its buttons are looked up, the saved
     * state is restored before deciding how to load the playlist, and theme colors are applied
     * last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.audio_542874_title);

        // The stub is given the toolbar layout, and NO_ID keeps the inflated root's own id instead
        // of giving it a new one. If inflation yields no view, the stub is hidden.
        ViewStub playToolbar = (ViewStub) findViewById(R.id.playToolbar);
        if (playToolbar != null) {
            playToolbar.setLayoutResource(R.layout.c_1_toolbar_many_st_audio);
            playToolbar.setInflatedId(View.NO_ID);
            if (playToolbar.inflate() == null) {
                playToolbar.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playButton);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.nextButton);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.fastForwardButton);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.rewindButton);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.shuffleButton);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.repeatButton);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The list view is assumed to be in the layout and is used without a null check from here
        // on.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        //noinspection ConstantConditions
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was in progress before recreation. In that case loadPlaylist
        // is passed NOW instead of a 24-hour age.
        boolean haveAsyncTask = false;

        if (savedInstanceState != null) {
            // Restore whether the track info dialog was showing
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                haveAsyncTask = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                // Pushes the restored status to the label right away instead of waiting for the
                // service connection.
                setNowPlayingText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        // Handle auto play request, if any
        Intent intent = getIntent();
        // Only the autoplay index is used from the launch intent. The notification flag is read,
        // but its value is not stored.
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        this.pendingAutoPlay = false;
        // When the manager is idle, the playlist is either loaded from the manager's file, if it
        // has expandable tracks, or built directly from the four resource arrays and shown at
        // once.
        if (!Audio542874_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542874_track_types, R.array.Audio542874_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With an open track-info dialog or a pending fetch, the age passed is 0 (NOW)
                // instead of 86,400,000 ms. Either way the answer arrives later through
                // PlaylistManagerReceiver.
                loadPlaylist(!showingTrackInfo && !haveAsyncTask ? TWENTY_FOUR_HOURS : NOW);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio542874/playlist_980107_352275_542874";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio542874_files, R.array.Audio542874_titles, R.array.Audio542874_descriptions, R.array.Audio542874_track_types);
                playlistExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, for example after a rotation. The flags are recomputed
            // only on a fresh launch because a restored bundle already holds them, and the refresh
            // spinner resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542874_track_types, R.array.Audio542874_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio542874_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch color yet, so applyThemeColors derives an accent from the theme.
        // onToolbarSwatchReady may apply a real color later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * False for a null URI and for the URI of the last page that gave no info. Example: after page
     * "p" returns empty info, isNewTrack("p") is false and the fetch is skipped, while any other
     * page is fetched.
     */
    private boolean isNewTrack(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    /**
     * Called from async-task callbacks, so the dialog work is posted to the handler. The pending
     * task and item are cleared at once, which also keeps the progress dialog's cancel handler
     * from acting on a finished fetch. The artist, album and year fields are blanked because this
     * path fills only the title, the stream details and the description.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcastInfo = "";
                    // A reference comparison with StreamInfo.empty() tells a real result apart
                    // from the empty marker used for failures and skipped pages.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a stream description, the title becomes the item title, a blank
                        // line and then the description. Without one, it is the bare item title.
                        trackInfoTitle = info.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getDescription() : item.title;
                        shoutcastInfo =
                                getString(info.channelMode != 0 ? R.string.track_info_stereo : R.string.track_info_mono) + lineSeparator
                                        + getString(R.string.track_info_duration, info.durationMinutes, info.durationSeconds) + lineSeparator
                                        + getString(R.string.track_info_sample_rate, info.sampleRate) + lineSeparator
                                        + getString(R.string.track_info_bitrate, info.bitrate) + lineSeparator
                                        + getString(R.string.track_info_channels, info.channels);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_FETCH_TRACK_INFO);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * These are managed dialogs. Each is built once here and reused until removeDialog is called,
     * while onPrepareDialog runs before every showing to fill in the content or start the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_FETCH_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.dialog_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen a dialog the user has closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running task and forgets the item.
                // Because showTrackInfo clears pendingTask, a cancel after the result has arrived
                // does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_FETCH_TRACK_INFO:
                // Fills the dialog from the saved fields. Each of the artist, album, year, stream
                // and description rows is shown with its two spacers when the text is non-empty
                // and hidden together with them otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.trackInfoTitle);
                    if (trackInfoTitleView != null) {
                        trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_info_no_title));
                    }
                    TextView fieldView;
                    View labelSpacer1 = trackInfoView.findViewById(R.id.artistSpacer1);
                    View labelSpacer2 = trackInfoView.findViewById(R.id.artistSpacer2);
                    fieldView = (TextView) trackInfoView.findViewById(R.id.trackInfoArtist);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelSpacer1 != null) {
                            labelSpacer1.setVisibility(View.VISIBLE);
                        }
                        if (labelSpacer2 != null) {
                            labelSpacer2.setVisibility(View.VISIBLE);
                        }
                        if (fieldView != null) {
                            fieldView.setText(trackInfoArtist);
                            fieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelSpacer1 != null) {
                            labelSpacer1.setVisibility(View.GONE);
                        }
                        if (labelSpacer2 != null) {
                            labelSpacer2.setVisibility(View.GONE);
                        }
                        if (fieldView != null) {
                            fieldView.setVisibility(View.GONE);
                        }
                    }
                    labelSpacer1 = trackInfoView.findViewById(R.id.albumSpacer1);
                    labelSpacer2 = trackInfoView.findViewById(R.id.albumSpacer2);
                    fieldView = (TextView) trackInfoView.findViewById(R.id.trackInfoAlbum);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelSpacer1 != null) {
                            labelSpacer1.setVisibility(View.VISIBLE);
                        }
                        if (labelSpacer2 != null) {
                            labelSpacer2.setVisibility(View.VISIBLE);
                        }
                        if (fieldView != null) {
                            fieldView.setText(trackInfoAlbum);
                            fieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelSpacer1 != null) {
                            labelSpacer1.setVisibility(View.GONE);
                        }
                        if (labelSpacer2 != null) {
                            labelSpacer2.setVisibility(View.GONE);
                        }
                        if (fieldView != null) {
                            fieldView.setVisibility(View.GONE);
                        }
                    }
                    labelSpacer1 = trackInfoView.findViewById(R.id.yearSpacer1);
                    labelSpacer2 = trackInfoView.findViewById(R.id.yearSpacer2);
                    fieldView = (TextView) trackInfoView.findViewById(R.id.trackInfoYear);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelSpacer1 != null) {
                            labelSpacer1.setVisibility(View.VISIBLE);
                        }
                        if (labelSpacer2 != null) {
                            labelSpacer2.setVisibility(View.VISIBLE);
                        }
                        if (fieldView != null) {
                            fieldView.setText(trackInfoYear);
                            fieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelSpacer1 != null) {
                            labelSpacer1.setVisibility(View.GONE);
                        }
                        if (labelSpacer2 != null) {
                            labelSpacer2.setVisibility(View.GONE);
                        }
                        if (fieldView != null) {
                            fieldView.setVisibility(View.GONE);
                        }
                    }
                    // The stream details row holds the mono/stereo, duration, sample rate, bitrate
                    // and channel lines built by showTrackInfo, and it is empty when no stream
                    // info was found.
                    labelSpacer1 = trackInfoView.findViewById(R.id.shoutcastSpacer1);
                    labelSpacer2 = trackInfoView.findViewById(R.id.shoutcastSpacer2);
                    fieldView = (TextView) trackInfoView.findViewById(R.id.trackInfoShoutcast);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelSpacer1 != null) {
                            labelSpacer1.setVisibility(View.VISIBLE);
                        }
                        if (labelSpacer2 != null) {
                            labelSpacer2.setVisibility(View.VISIBLE);
                        }
                        if (fieldView != null) {
                            fieldView.setText(trackInfoShoutcast);
                            fieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelSpacer1 != null) {
                            labelSpacer1.setVisibility(View.GONE);
                        }
                        if (labelSpacer2 != null) {
                            labelSpacer2.setVisibility(View.GONE);
                        }
                        if (fieldView != null) {
                            fieldView.setVisibility(View.GONE);
                        }
                    }
                    labelSpacer1 = trackInfoView.findViewById(R.id.descriptionSpacer1);
                    labelSpacer2 = trackInfoView.findViewById(R.id.descriptionSpacer2);
                    fieldView = (TextView) trackInfoView.findViewById(R.id.trackInfoDescription);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelSpacer1 != null) {
                            labelSpacer1.setVisibility(View.VISIBLE);
                        }
                        if (labelSpacer2 != null) {
                            labelSpacer2.setVisibility(View.VISIBLE);
                        }
                        if (fieldView != null) {
                            fieldView.setText(trackInfoDescription);
                            fieldView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollView);
                            if (scroll != null) {
                                // Posted so the scroll happens after the description text has been
                                // laid out. Scrolling earlier would be clamped to the old content
                                // height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelSpacer1 != null) {
                            labelSpacer1.setVisibility(View.GONE);
                        }
                        if (labelSpacer2 != null) {
                            labelSpacer2.setVisibility(View.GONE);
                        }
                        if (fieldView != null) {
                            fieldView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starting the fetch here, instead of where the dialog is requested, means that
            // showing the dialog again after recreation, with pendingTrackItem restored from the
            // bundle, starts a fresh fetch.
            case DIALOG_GETTING_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isWebPage()) {
                        // Web pages are fetched only if they are not the page that last gave
                        // nothing. A repeated bad page goes straight to the dialog with empty
                        // info.
                        if (isNewTrack(item.uri)) {
                            pendingTrackItem = item;
                            final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfo(String fromUri, StreamInfo info) {
                                    if (info == StreamInfo.empty()) {
                                        // Remember the page that gave no track info so it isn't fetched again
                                        lastBadHtml = fromUri;
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            WebTrackInfoTask task = new WebTrackInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(String fromUri, StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Asset tracks are opened through the asset manager, with the playlist's
                        // audio folder prefixed when set. Example: folder "music" and URI "a.mp3"
                        // open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                String audioFolder = this.playlist.audioFolder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MediaTrackInfoTask task = new MediaTrackInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending, for example after the progress dialog was cancelled,
                    // the dialog is removed in a posted runnable that runs after this prepare call
                    // has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Binds the service and registers the three local receivers, which onStop undoes. The UI is
     * refreshed right away, showing the not-playing state if no service is bound yet, and
     * onServiceConnected refreshes it again once connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Guards against binding twice while a connection from playTrackAt or an earlier onStart
        // is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.obritra.mp3.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.obritra.mp3.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obritra.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.obritra.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obritra.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.obritra.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.obritra.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obritra.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obritra.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    private int lastRotation = -1;

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position and current track survive even if the
        // process is killed later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels background
     * work, unbinds, and unregisters every receiver. The cached views are cleared so that the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio542874_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        nowPlayingLabel = null;
        // With seekBar null, progressUpdater stops at its next tick, because it reschedules itself
        // only while seekBar is set.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            // Dialog probably still showing, get rid of it
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // Dropping the service reference makes later callbacks treat the service as absent.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the one started by requestWriteSettingsPermission. If writing is now
     * allowed, the stored request continues to the storage-permission step. Otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                        startRingtoneWithPermission(pendingRequestType, pendingRequestIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the pending ringtone types. A grant sets the stored index as that
     * type and a denial does nothing. In both cases the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * For expandable playlists, the manager's last status picks the action: EXPANDED expands again
     * from resources, while SAVED reloads the saved file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.checkReset();
            PlaylistStatus status = Audio542874_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.c__activity_audio_542874, menu);
        // The share action is forced always-visible with the share icon. With showShareAction
        // false, it is removed from the menu instead.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.shareAction);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.share);
                }
            }
        } else {
            menu.removeItem(R.id.shareAction);
        }
        // Keeps a reference to the refresh item for the animation helpers and starts an animation
        // that was requested before the menu existed.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refreshAction);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refreshAction);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entry that matches each stored mode. Any shuffle mode other than
     * SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.playlistShuffleAction);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.playlistShuffleOff : R.id.playlistShuffleOn);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeatAction);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId;
                switch (mode) {
                    case OFF:
                    default:
                        modeId = R.id.repeatOff;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeatOne;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeatAll;
                        break;
                }
                item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the list position, so
     * onContextItemSelected can act without remembering which row was pressed. Group 6 is track
     * info, and groups 1 to 4 are ringtone, notification, alarm and share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.menu_track);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsRingtone.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.menu_set_as_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.menu_set_as_notification);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.menu_set_as_alarm);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.menu_share_track);
            }
        }
    }

    /**
     * Acts only on user drags. The service seeks only when it is playing this playlist, while the
     * position label follows the thumb in every case.
     */
    private SeekBar.OnSeekBarChangeListener seekChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setPositionText(TextFormat.formatMillis(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }
    };

    /**
     * Polls the service once a second. It reschedules itself only while the service reports
     * playing, so a pause or stop ends the loop until refreshPlayerUi starts it again. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setPositionText(TextFormat.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setPositionText("0:00");
                }
                if (audioService.isPlaying()) { // Still playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar again each time. When the service is playing this playlist, it sets
     * the bar's maximum to the track duration, fills the labels and starts polling. Otherwise it
     * disables the bar, resets the labels to the not-playing state and redraws the list.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekBar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Overwrites the status only when the label is unknown or still says not
                    // playing, so an error message set from a broadcast is kept.
                    if (nowPlayingLabel == null || statusText == null || statusText.equals(getString(R.string.not_playing))) {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TextFormat.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setPositionText(timeText);
                    position = audioService.getDuration();
                    setDurationText(position != -1 ? TextFormat.formatMillis(position) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekChanged);
                updateTransportButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateTransportButtons(false);
                setPositionText("0:00");
                setDurationText("0:00");
                setNowPlayingText(getString(R.string.not_playing));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Plays the playlist's current index, or 0 when there is no playlist. The playlist
                // is handed to the service first, so the index refers to this list.
                case R.id.playButton:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.obritra.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.obritra.mp3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                // The next button, shown by updateTransportButtons only while this list is
                // playing, sends the service its pause action.
                case R.id.nextButton:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return;
                case R.id.stopAction:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return;
                // When the service is playing this list, the service moves to the next track.
                // Otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                case R.id.fastForwardButton:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.moveNext();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.toast_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                case R.id.rewindButton:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.movePrevious(Playlist.ChangeSource.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.toast_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                case R.id.shuffleButton:
                    // Toggles between SEQUENTIAL and SHUFFLE, and the helper stores the result and
                    // shows a toast.
                    Playlist.ShuffleMode playlistMode = getPlaylistMode();
                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.toast_shuffle_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.toast_shuffle_off));
                    }
                    return;
                case R.id.repeatButton:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.toast_repeat_one));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.toast_repeat_all));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.toast_repeat_off));
                            break;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Builds the analytics event name from the lowercased type, giving "audio_event".
     */
    private static String getEventName() {
        // Analytics event name for this activity type
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The item id is the list position and the group id picks the action. A handled action returns
     * true, while an unknown group or a position of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // Set as Ringtone
                    if (canSetRingtone) {
                        // If settings can already be written, the request goes straight to the
                        // storage step. Otherwise it first detours through the system
                        // write-settings screen.
                        if (canWriteSettings()) {
                            startRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Set as Notification
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            startRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Set as Alarm
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            startRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    if (canShare) {
                        Intent outbound = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String title = formatTrackTitle(audioItem);
                                // formatTrackTitle returns an empty string when the item has
                                // neither title nor URI, and then the helper's default text is
                                // shared instead.
                                if (title.length() == 0) {
                                    String file = ShareTextHelper.getDefaultText(this, activeIndex);
                                    title = getString(R.string.share_text, file);
                                }
                                outbound = new Intent(Intent.ACTION_SEND);
                                outbound.setType("text/plain");
                                outbound.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.toast_track_not_found, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.toast_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (outbound != null) {
                            startActivity(outbound);
                        }
                    }
                    break;
                case 6: // Track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isWebPage();
                            // Records the item before showing the progress dialog, because
                            // onPrepareDialog starts the fetch from this field.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                // Builds a play intent for this position and wraps it in a PendingIntent, so the
                // cache service can start playback when the download is ready. A second
                // PendingIntent carrying the manager's load intent lets the service reload this
                // playlist by itself.
                case 11: // Play and cache
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isWebPage()) {
                            PendingIntent pendingIntent = null;
                            // Each PendingIntent gets its own code from RequestCodes.next(), so it
                            // is not matched with an earlier one that has the same action and
                            // component.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String name = audioItem.title;
                            Intent castIntent = new Intent("com.obritra.mp3.audio.action.PLAY", null, this, AudioService.class);
                            castIntent.putExtra("com.obritra.mp3.extra.TRACK_INDEX", position);
                            castIntent.putExtra("com.obritra.mp3.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                castIntent.putExtra("com.obritra.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            castIntent.putExtra("com.obritra.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio542874_PlaylistManager.getPrefix());
                            if (name != null && !name.isEmpty()) {
                                castIntent.putExtra("com.obritra.mp3.extra.TITLE", name);
                            }
                            // Lets the service reload this playlist when it starts playing
                            Intent loadIntent = Audio542874_PlaylistManager.createLoadIntent(this, "Audio542874_playlist.json");
                            castIntent.putExtra("com.obritra.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            pendingIntent = PendingIntent.getService(this, requestCode, castIntent, 0);
                            if (pendingIntent != null) {
                                // Calls the bound cache service directly when available. Otherwise
                                // it sends a DOWNLOAD intent with the same URI, autoplay flag and
                                // play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.obritra.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obritra.mp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.obritra.mp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.obritra.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.toast_cannot_download, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isWebPage()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.obritra.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obritra.mp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obritra.mp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing. A request for any other row is ignored but still reported as
                // handled.
                case 16:
                    if (audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSame(audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setContinuous(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSame(audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setContinuous(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track, playback is rewound to 0 and the cached progress reset.
                // For other rows, only the cached progress is reset. The list is redrawn when
                // something changed.
                case 18:
                    if (audioService != null && this.playlist != null) {
                        boolean listModified = false;
                        boolean samePlaylist = this.playlist.isSame(audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setContinuous(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            listModified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            listModified = true;
                        }
                        if (listModified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by a DELETE intent when
                // the service is not bound.
                case 19: // Delete downloaded file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.obritra.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obritra.mp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, appends the URI
     * for remote items, and wraps the result in the share_text string. Example: title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". A remote item adds " " and its URI. An
     * item without a title shares just its URI.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    trackTitle = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    trackTitle = title;
                }
            } else {
                // Without a title, only the URI is used, with no detail part.
                final String fullPath = audioItem.uri;
                if (fullPath != null && fullPath.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        // An empty trackTitle stays empty, so the callers fall back to the default share text.
        return trackTitle.length() > 0 ? getString(R.string.share_text, trackTitle) : "";
    }

    /**
     * Each branch that sets handled stops here and returns true. The shuffle entries leave handled
     * false, so the superclass is asked about them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.transferAction:
                Toast.makeText(this, R.string.toast_not_available, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stopAction:
                if (audioService != null) {
                    Intent castIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(castIntent);
                }
                handled = true;
                break;
            case R.id.shareAction:
                String trackTitle = "";
                // Prefers the service's now-playing text when a track is prepared, ignoring the
                // not_playing placeholder, and adds the item URI for remote tracks. Otherwise it
                // falls back to the current item of this playlist.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.not_playing))) {
                        trackTitle = getString(R.string.share_text, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = formatTrackTitle(audioItem);
                }
                if (trackTitle.length() == 0) {
                    String file = ShareTextHelper.getDefaultText(this, activeIndex);
                    trackTitle = getString(R.string.share_text, file);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;
            case R.id.playlistShuffleOn:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.playlistShuffleOff:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeatAll:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeatOne:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeatOff:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Saves the scroll position before expanding, so refreshPlaylistView can restore it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refreshAction:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Negative positions are ignored. A valid position starts playback of that row.
     */
    @Override
    public void onItemClicked(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * On connection, the cache service switches to the shared cache file and folds this activity's
     * own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio542874_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The service reference is kept after a disconnect. Only the bound flag and the
            // pending loader are reset.
            pendingLoader = null;
        }
    };

    /**
     * After binding, the UI is refreshed and the blink starts if this list is paused. The activity
     * then adopts the service's instance when it holds the same non-empty list, so both share one
     * object. An empty or missing service list is given this playlist. A pending autoplay runs
     * last, before the icons are updated from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setContinuous(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setContinuous(false);
                }
                // Unlike refreshPlaylistView, this path plays the requested track without first
                // checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleButton(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. onStart will not bind again while serviceBinding is
            // still set.
            serviceBound = false;
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another list's playback does not change this toolbar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.obritra.mp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.obritra.mp3.extra.STATE");
                    intent.getIntExtra("com.obritra.mp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.State constant, since valueOf
                    // throws for any other value.
                    AudioService.State newState = AudioService.State.valueOf(state);
                    // Preparing resets the position to zero and already shows the playing-style
                    // buttons before audio starts.
                    switch (newState) {
                        case Preparing:
                            if (audioService != null) {
                                setNowPlayingText(audioService.getNowPlayingText());
                            }
                            updateTransportButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setPositionText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekBar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setPositionText("0:00");
                            updateTransportButtons(false);
                            stopBlink();
                            // The label is blanked on stop, but only when it holds something other
                            // than the not-playing text.
                            if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                                setNowPlayingText("");
                            }
                            break;
                        // refreshPlayerUi sets the duration and starts the polling loop again for
                        // the new or resumed track.
                        case Playing:
                            refreshPlayerUi();
                            updateTransportButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updateTransportButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    // The list is redrawn after every state change so row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obritra.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.obritra.mp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setPositionText(TextFormat.formatMillis(position));
                    }
                } else if ("com.obritra.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.obritra.mp3.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes not_playing. While the service is stopped, non-empty text
                    // is blanked unless the label already shows not_playing. Example: stopped with
                    // status "Song" gives ""; stopped with status not_playing keeps the new text.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.not_playing);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                            newText = "";
                        }
                    }
                    setNowPlayingText(newText);
                } else if ("com.obritra.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                    // NOP
                } else if ("com.obritra.mp3.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.obritra.mp3.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setNowPlayingText(message);
                    }
                }
            }
        }
    }

    /**
     * Both the success and the error actions from SetRingtoneService are received, and neither
     * changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obritra.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obritra.mp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings cache records in line with the files on disk and with playback state, off the main
     * thread. It reads the activity's fields directly, so activity must be assigned before
     * execute. onPostExecute redraws the list on the main thread if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542874 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean refreshUI = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingOn = CacheSettings.isCachingEnabled();
                boolean autoCache = CacheSettings.isAutoCacheEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service is playing another list, a placeholder from
                    // AudioItem.empty() is compared against instead of the service's current item.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record marked cached loses the flag when its file is gone or
                                // caching is off. With caching disabled, exists is always false,
                                // so every cached flag is cleared.
                                if (cacheItem.cached) {
                                    boolean exists = cachingOn && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setFlagFor(fromUri, false);
                                        refreshUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachingOn && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setFlagFor(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshUI = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-cache on, queued cacheable items that are not web
                                // pages start downloading. Items left in PLAYING or STREAMING that
                                // are not the item now playing are set to STOPPED.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isWebPage()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isPlayingItem) {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        refreshUI = true;
                                    }
                                }
                            }
                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When the service is stopped, the
                            // loop moves to the next item and the record is left unchanged.
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Stopped or not started
                                    continue;
                                }
                                activity.audioCacheService.setItemState(fromUri, newState);
                                refreshUI = true;
                            }
                        }
                    }
                } else { // activity.audioService == null
                    // Without a service, only the file-existence checks run. Playback-related
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean exists = cachingOn && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setFlagFor(fromUri, false);
                                        refreshUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachingOn && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setFlagFor(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshUI = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshUI);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task never touches the list.
            Boolean bool = (Boolean) result;
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's answers to LOAD, SAVE and EXPAND. A loaded or expanded playlist is
     * taken from the manager's static slot and replaces the activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's playlist is replaced. It is true when the service
                // has no playlist or holds one that is the same as the old one, and in that case
                // the new list is handed to the service below.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio542874_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preference modes override whatever modes were saved with the
                    // playlist file.
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again at once, so the index and state set by
                    // syncServicePlaylist are written to the file.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays, and
                // that expansion reports back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding. The refresh animation
                // stops even if no playlist came back.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio542874_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.obritra.mp3.Audio542874.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obritra.mp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expansion
                    // error stops the spinner, while load and save errors change nothing on
                    // screen.
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Supplies the parent class names from resources, which the base activity uses when working
     * out where up-navigation leads.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parentClassNames);
    }
}
