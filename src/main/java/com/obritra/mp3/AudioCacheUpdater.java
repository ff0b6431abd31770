/*
 * Runs queued requests on a background worker thread to mark one entry of a saved audio cache map
 * as downloaded, then reports the outcome by local broadcast. onStartCommand runs on the main
 * thread for each start: on O+ it promotes the service to the foreground with a quiet notification
 * on the channel made in onCreate, and a CANCEL action cancels whatever downloadTask holds and
 * stops the service. onHandleIntent loads the map named by the filename extra, sets the path,
 * cached flag and DOWNLOADED status for the key, and saves it, broadcasting SAVED, CANCELLED or
 * ERROR with the request's extras copied. downloadTask is the state shared between the two
 * threads, so a cancel can reach the load or save in progress.
 */
package com.obritra.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CancellableTask;
import unnamed.SimpleCancellableTask;

public class AudioCacheUpdater extends IntentService {
    private static int notificationId = R.id.notification_audio_cache_updater;  // unique number in project
    /**
     * Must match between the channel created in onCreate and the notification built in
     * onStartCommand.
     */
    private static String channelId = "audio_cache";

    /**
     * Holds the load or save task the worker thread is running, so onStartCommand and onDestroy
     * can cancel it from the main thread.
     */
    private CancellableTask downloadTask;
    /**
     * Tracks whether startForeground was called, so onHandleIntent and onDestroy demote the
     * service only after a promotion.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras into the broadcast, so receivers can tell which file and key the
     * cancelled request was for.
     */
    private void broadcastCancelled(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obritra.mp3.AudioCacheUpdater.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Same as broadcastCancelled but with the ERROR action; used for missing extras and for load
     * or save I/O failures.
     */
    private void broadcastError(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obritra.mp3.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched before any intent is handled, because the broadcast helpers use it on the worker
        // thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // O+ requires that you create a channel for each notification type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, together with the badge, lights and vibration turned off below,
            // keeps the foreground notification silent.
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.notification_channel_audio_cache),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every onCreate.
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancel any running task
        if (downloadTask != null) {
            // Cancelling here lets a load or save still running on the worker thread stop when the
            // service is torn down, for example after the stopSelf issued for CANCEL.
            downloadTask.cancel();
            downloadTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Mark an entry of the cache map as downloaded and save the map
            if ("com.obritra.mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.obritra.mp3.extra.AUDIO_CACHE_FILENAME");
                // Without a file name there is no map to load or save, so the request fails at
                // once.
                if (fileName == null || fileName.length() <= 0) {
                    broadcastError(intent);
                } else {
                    String key = intent.getStringExtra("com.obritra.mp3.extra.KEY");
                    String path = intent.getStringExtra("com.obritra.mp3.extra.PATH");
                    // Both the key and the path are required, since the entry is looked up by key
                    // and given this path.
                    if (key == null || key.length() <= 0 || path == null || path.length() <= 0) {
                        broadcastError(intent);
                    } else {
                        final AudioCacheMap audioCache = new AudioCacheMap();
                        boolean proceed = true;
                        CancellableTask loadTask = new SimpleCancellableTask();
                        // Publishing the task before the load starts lets a CANCEL arriving on the
                        // main thread stop the load midway.
                        downloadTask = loadTask;
                        try {
                            audioCache.load(this, fileName, loadTask);
                            // A cancelled load may leave the map partly read, so nothing is
                            // updated or written back.
                            if (loadTask.isCancelled()) {
                                broadcastCancelled(intent);
                                proceed = false;
                            }
                            downloadTask = null;
                        } catch (FileNotFoundException e) {
                            // No saved map yet; continue with an empty one
                        } catch (IOException e) {
                            // Any other read failure ends the request with ERROR, and the map is
                            // not saved.
                            e.printStackTrace();
                            broadcastError(intent);
                            downloadTask = null;
                            proceed = false;
                        }

                        // Reached after a complete load or after a missing file, which leaves the
                        // map empty with just this entry added.
                        if (proceed) {
                            // These changes are only in memory until the save below writes the map
                            // under the same file name.
                            audioCache.setPath(key, path);
                            audioCache.setCached(key, true);
                            audioCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            // Save the updated map
                            if (fileName != null && fileName.length() > 0) {
                                CancellableTask saveTask = new SimpleCancellableTask();
                                // Published for the same reason as the load task, so CANCEL can
                                // also interrupt the save.
                                downloadTask = saveTask;
                                try {
                                    audioCache.save(this, fileName, saveTask);
                                    // A cancelled save reports CANCELLED and sends no SAVED.
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                    } else {
                                        downloadTask = null;

                                        // Raise SAVED signal only if everything done
                                        Intent localIntent = new Intent();
                                        localIntent.setAction("com.obritra.mp3.AudioCacheUpdater.broadcast.SAVED");
                                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            localIntent.putExtras(intent.getExtras());
                                        }
                                        // SAVED carries the original extras, so a receiver can
                                        // match it to the key and path it asked for.
                                        broadcastManager.sendBroadcast(localIntent);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failed save reports ERROR; the in-memory update is
                                    // discarded with the map.
                                    broadcastError(intent);
                                }
                            }
                        }
                    }
                }

            } else if ("com.obritra.mp3.AudioCacheUpdater.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand

            }
        }

        // Demote the service from the foreground
        if (foreground) {
            // Runs after every handled intent, including invalid requests and CANCEL, so the
            // notification does not stay up once the request is done.
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // Run in the foreground on O+ while the work is done
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Every start, CANCEL included, promotes the service before its action is checked;
                // the empty text leaves only the title visible.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.notification_audio_cache))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_notification_black_24dp)
                        .setShowWhen(false)
                        .build();

                // Set before startForeground so the demotion in onHandleIntent or onDestroy knows
                // a notification is up.
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL is acted on here on the main thread, because onHandleIntent would only see it
            // after the request now running had finished.
            if (action != null && action.equals("com.obritra.mp3.AudioCacheUpdater.action.CANCEL")) {
                // Cancel the running task
                if (downloadTask != null) {
                    // The worker thread then sees isCancelled on the load or save and broadcasts
                    // CANCELLED.
                    downloadTask.cancel();
                }

                stopForeground(true);
                foreground = false;
                // stopSelf leads to onDestroy, which cancels downloadTask again and resets the
                // foreground flag.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so a CANCEL intent is also
        // delivered there.
        return super.onStartCommand(intent, flags, startId);
    }
}
