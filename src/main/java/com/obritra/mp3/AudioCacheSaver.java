/*
 * Handles each request on the IntentService worker thread: the map already registered in
 * AudioCacheService under the given name is written to the app's files folder, and the outcome is
 * broadcast locally. On Android O and later, every start command shows a notification and puts the
 * service in the foreground, and onDestroy removes it.
 */
package com.obritra.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import unnamed.CancellableTask;
import unnamed.SimpleCancellableTask;

/**
 * Saves the cache map registered under FILENAME with AudioCacheService and answers SAVED,
 * CANCELLED or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy cancels it from the main thread while the worker thread sets and
     * clears it.
     */
    private volatile CancellableTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the channel is made by AudioCacheService, which starts this service
            startForeground(R.id.notification_audio_cache_saver, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.notification_audio_cache))
                    .setSmallIcon(R.drawable.ic_notification_black_24dp).setShowWhen(false).build());
        }
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent == null ? null : intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
        if (filename == null || filename.isEmpty()) {
            return;
        }
        String result;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        task = new SimpleCancellableTask();
        try {
            if (map == null) {
                // A name with no registered map counts as ERROR, the same as a failed write.
                throw new IOException("No cache map " + filename);
            }
            map.save(this, filename, task);
            // A cancelled save wrote nothing, so CANCELLED means the old file is unchanged.
            result = task.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        task = null;
        Intent reply = new Intent("com.obritra.mp3.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        CancellableTask running = task;
        if (running != null) {
            running.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }
}
