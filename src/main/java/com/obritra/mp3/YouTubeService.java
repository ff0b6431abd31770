/*
 * Handles one refresh at a time on the worker thread. It announces the start, then streams the
 * feed through a pull parser that writes each entry as soon as the entry closes. Unless the
 * service was destroyed in the meantime, it prunes stale videos when asked and records the refresh
 * date. FEED_PROCESSED is sent even when the download or the parse fails, so listeners can always
 * end their progress display.
 */
package com.obritra.mp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DateHelper;
import unnamed.YouTubeUtils;

/**
 * Fetches a channel's video feed (URL) and writes its videos for CHANNEL_ID into the provider,
 * each stamped with this refresh's date. With REMOVE_ITEMS_NOT_IN_FEED the channel's videos that
 * the feed no longer holds go. It broadcasts FEED_STARTING as it begins and FEED_PROCESSED when done.
 */
public class YouTubeService extends IntentService {
    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile. Once it
     * is true, parsing stops at the next event and both the pruning and the date record are
     * skipped.
     */
    private volatile boolean stopped;

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private void broadcast(String action, String url) {
        // The short word becomes a full action name: "FEED_STARTING" gives
        // "com.obritra.mp3.intent.action.FEED_STARTING". setPackage limits delivery to this app.
        Intent intent = new Intent("com.obritra.mp3.intent.action." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Without CHANNEL_ID, the string "-1" is used as the channel id everywhere below.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast("FEED_STARTING", url);
        // One stamp covers the whole refresh: it is put on every video row and kept as the
        // channel's refresh date.
        String stamp = DateHelper.currentDate();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            List<String> videoIds = new ArrayList<>();
            try (InputStream in = connection.getInputStream()) {
                write(in, Long.toString(channelId), stamp, videoIds);
            } finally {
                // The connection is disconnected whether parsing ends normally or throws.
                connection.disconnect();
            }
            // Reached only when the whole feed parsed without an exception, so a failed fetch
            // never prunes the list.
            if (!stopped) {
                if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                    // The channel id goes first so the arguments line up with "channel_id=?"
                    // followed by one "?" per video id. Example: ids a and b give "video_id NOT IN
                    // (?,?)" with the arguments {channel, a, b}.
                    videoIds.add(0, Long.toString(channelId));
                    getContentResolver().delete(YouTubeUtils.Videos.CONTENT_URI, "channel_id=? AND video_id NOT IN ("
                            + TextUtils.join(",", Collections.nCopies(videoIds.size() - 1, "?")) + ")",
                            videoIds.toArray(new String[0]));
                }
                // The date is kept per channel id in a private preferences file, and only after a
                // refresh that ran to the end.
                getSharedPreferences("com.obritra.mp3.YouTubeRefreshDates", MODE_PRIVATE).edit()
                        .putString(Long.toString(channelId), stamp).apply();
            }
        } catch (IOException | XmlPullParserException e) {
            // the list keeps the videos it had
        }
        broadcast("FEED_PROCESSED", url);
    }

    /** Each entry of the feed becomes or updates its video row. */
    private void write(InputStream in, String channelId, String stamp, List<String> videoIds)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, prefixed tags such as yt:videoId and media:thumbnail
        // arrive under their literal qualified names, which the checks below compare against.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        ContentValues video = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !stopped; event = parser.next()) {
            String name = parser.getName();
            // Each entry starts with fresh values. Tags outside any entry, such as the feed's own
            // title, are ignored because video is null there.
            if (event == XmlPullParser.START_TAG && "entry".equals(name)) {
                video = new ContentValues();
            } else if (event == XmlPullParser.END_TAG && "entry".equals(name) && video != null) {
                // An entry is saved only when its end tag is read; an entry cut short by stopping
                // or by a parse error is never written.
                save(video, channelId, stamp);
                videoIds.add(video.getAsString("video_id"));
                video = null;
            } else if (event == XmlPullParser.START_TAG && video != null) {
                if ("media:thumbnail".equals(name)) {
                    // The thumbnail address comes from an attribute, so the parser stays on the
                    // start tag.
                    video.put("thumb", parser.getAttributeValue(null, "url"));
                } else if ("yt:videoId".equals(name)) {
                    // nextText leaves the parser on the matching end tag, and the loop's next()
                    // then moves past it; such end tags are never "entry".
                    video.put("video_id", parser.nextText().trim());
                } else if ("title".equals(name)) {
                    video.put("title", parser.nextText().trim());
                } else if ("media:description".equals(name)) {
                    video.put("description", parser.nextText().trim());
                } else if ("published".equals(name)) {
                    video.put("pubdate", parser.nextText().trim());
                }
            }
        }
    }

    private void save(ContentValues video, String channelId, String stamp) {
        // Channel id and stamp are added to the same values used for both insert and update, so a
        // video seen again gets the new stamp.
        video.put("channel_id", channelId);
        video.put("last_update", stamp);
        ContentResolver resolver = getContentResolver();
        // A video is identified by channel and video id together, so the same video under two
        // channels gets two rows.
        String[] key = {channelId, video.getAsString("video_id")};
        try (Cursor existing = resolver.query(YouTubeUtils.Videos.CONTENT_URI, new String[] {"_id"},
                "channel_id=? AND video_id=?", key, null)) {
            // A null cursor from the resolver is treated as no match, and the video is inserted.
            if (existing != null && existing.moveToFirst()) {
                resolver.update(YouTubeUtils.Videos.CONTENT_URI, video, "channel_id=? AND video_id=?", key);
            } else {
                resolver.insert(YouTubeUtils.Videos.CONTENT_URI, video);
            }
        }
    }
}
