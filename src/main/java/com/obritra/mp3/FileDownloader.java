/*
 * IntentService hands each request to onHandleIntent on one worker thread, so downloads run
 * strictly one after another. A CANCEL is noted earlier, in onStartCommand, by adding its url to a
 * set shared with the worker. The worker checks that set before starting and before writing each
 * chunk. Data goes to the target path plus ".part" and is renamed into place only when complete.
 * Every outcome is a local broadcast whose action is the BROADCAST prefix plus the outcome name.
 */
package com.obritra.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and answers with DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcasts that carry the request's extras back. A
 * CANCEL request stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.obritra.mp3.FileDownloader.broadcast.";
    private static final String CANCEL = "com.obritra.mp3.FileDownloader.action.CANCEL";

    /**
     * Urls to cancel, written on the main thread and read on the worker. Removing an entry
     * consumes it, so one CANCEL stops one request; a CANCEL for a url with nothing pending stays
     * and stops the next request for that url.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, as the worker may be busy with the download to stop.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.obritra.mp3.extra.FROM_URI"));
        }
        // The CANCEL intent is still queued here, and onHandleIntent discards it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(Intent request, String what, String message, long progress, long total) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the request's own extras back, such as FROM_URI and TO_PATH, so they can
        // match the answer to its request.
        intent.putExtras(request.getExtras());
        if (message != null) {
            intent.putExtra("com.obritra.mp3.extra.ERROR_MESSAGE", message);
        }
        intent.putExtra("com.obritra.mp3.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.obritra.mp3.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("com.obritra.mp3.extra.FROM_URI");
        String path = intent.getStringExtra("com.obritra.mp3.extra.TO_PATH");
        if (url == null || path == null) {
            broadcast(intent, "ERROR", "No url or path", 0, 0);
            return;
        }
        if (cancelled.remove(url)) {
            broadcast(intent, "CANCELLED", null, 0, 0);
            return;
        }
        File file = new File(path);
        // An existing file counts as already downloaded unless OVERWRITE is set; its length goes
        // out as both progress and total.
        if (file.exists() && !intent.getBooleanExtra("com.obritra.mp3.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null, file.length(), file.length());
            return;
        }
        broadcast(intent, "DOWNLOADING", null, 0, 0);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.obritra.mp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any final status but 200, 206 included, ends in the catch below as an ERROR such
                // as "HTTP 404 Not Found".
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.obritra.mp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    // A prefix match against the lowercased content type: a refused "text/html"
                    // catches "text/html; charset=utf-8". Entries are not lowercased, so they must
                    // be given in lowercase.
                    if (type.toLowerCase().startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            // -1 when the server sends no length; receivers get it unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per chunk, so a cancel takes effect after at most one more
                    // read.
                    if (cancelled.remove(url)) {
                        part.delete();
                        broadcast(intent, "CANCELLED", null, done, total);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Throttles PROGRESS to one per 65536 new bytes: with full 16384-byte reads,
                    // one every fourth read.
                    if (done - reported >= 65536) {
                        reported = done;
                        broadcast(intent, "PROGRESS", null, done, total);
                    }
                }
            }
            // Reached only after try-with-resources has closed both streams, so the renamed file
            // is complete.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + path);
            }
            // A last PROGRESS with the final count, as the throttle may have held back up to 65535
            // bytes.
            broadcast(intent, "PROGRESS", null, done, total);
            broadcast(intent, "DOWNLOADED", null, done, total);
        } catch (IOException | RuntimeException e) {
            // Drops the partial data; a target file already present is not touched.
            part.delete();
            String message = e.getMessage();
            broadcast(intent, "ERROR", message != null ? message : e.toString(), 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
