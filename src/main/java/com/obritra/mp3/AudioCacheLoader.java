/*
 * Handles each load request on the IntentService worker thread, one at a time. A fresh
 * AudioCacheMap is filled from the file and handed to AudioCacheService only when the load
 * finished without being cancelled. The outcome is then broadcast locally.
 */
package com.obritra.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CancellableTask;
import unnamed.SimpleCancellableTask;

/**
 * Loads the cache map saved under FILENAME, registers it with AudioCacheService and answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread.
     */
    private volatile CancellableTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent == null ? null : intent.getStringExtra("com.obritra.mp3.extra.FILENAME");
        if (filename == null || filename.isEmpty()) {
            // A request without a file name gets no broadcast at all.
            return;
        }
        String result;
        AudioCacheMap map = new AudioCacheMap();
        task = new SimpleCancellableTask();
        try {
            map.load(this, filename, task);
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file is told
            // apart from a broken one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        task = null;
        Intent reply = new Intent("com.obritra.mp3.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME among them, are copied back so that a receiver can match
        // each reply to its request.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        CancellableTask running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }
}
