/*
 * A playlist keeps its tracks, metadata and a current index, and all navigation steps through
 * order(). That method yields either positions 0..n-1 or a cached shuffled sequence, and stepping
 * wraps at the ends only when all tracks repeat. PlaylistExpander builds a playlist from parallel
 * resource arrays, downloading and parsing RSS feeds in place of feed tracks; its volatile flags
 * let another thread watch progress or cancel. PlaylistLoader saves a playlist as JSON in the
 * app's files folder and loads it back, and open must run before read, since read works only on
 * the JSON that open parsed.
 */
package com.obritra.mp3;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one list with the current track, the play order and the repeat rule.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Whether the player goes on to the next track by itself at the end of one. */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    public enum ChangeSource { MANUAL, AUTOMATIC }

    /** The list's path: the folder of its asset tracks, a slash, and its own name. */
    public String id = "";
    public String title = "";
    public String author = "";
    public String description = "";
    public String genre = "";
    public String artwork = "";
    public String filename = "";
    public String category = "";
    /**
     * Filled from the expander, or on loading from the time the file was written.
     */
    public long timestamp;
    /** The assets folder of the list's asset tracks. */
    public String audioFolder = "";
    /** The screen that shows the list, and the part of the id that names it. */
    public String ownerClassName = "";
    public String ownerTag = "";
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** The item indexes in shuffled play order. */
    public ArrayList<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public AudioService.State state = AudioService.State.Stopped;
    /**
     * Never checked against items, so it can point outside the list; getCurrentItem then gives
     * null.
     */
    private int currentIndex;

    public static boolean prepare() {
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, not reference identity; the first match wins, and
            // the result is -1 when none matches.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive uri comparison; a null argument matches no item.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list, perhaps loaded or expanded anew. */
    public boolean isSame(Playlist other) {
        // Only the id counts, so a reloaded or re-expanded copy with other tracks still counts as
        // the same list.
        return other != null && id.equals(other.id);
    }

    /** This very list object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** A new random play order; the current track plays first. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        // A fresh Random on each call, so every shuffle differs.
        Collections.shuffle(shuffleOrder, new Random());
        // remove(Integer) removes by value, not by position. With 4 items, current 2 and a shuffle
        // of [3, 2, 0, 1], the result is [2, 3, 0, 1]; a current index outside the list removes
        // nothing and the order stays fully random.
        if (shuffleOrder.remove(Integer.valueOf(currentIndex))) {
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** The positions of the items in play order. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A list whose item count changed gets a new shuffle, which again starts with the
            // current track.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is built anew on each call, so nothing is cached for it.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    private boolean move(int step) {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return false;
        }
        // indexOf gives -1 when the current index is not in the order, so a step of 1 lands on
        // position 0, the first track, while a step of -1 gives -2 and is handled below.
        int position = order.indexOf(currentIndex) + step;
        if (position < 0 || position >= order.size()) {
            // Only ALL_TRACKS wraps; with OFF or ONE_TRACK, stepping past either end fails and the
            // current index is left as it was.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Adding the size first keeps the result non-negative. With 5 tracks, position 5
            // becomes 0, -1 becomes 4, and the -2 from an unknown current index becomes 3.
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the next track in play order; past the last only when all tracks repeat. */
    public boolean moveNext() {
        return move(1);
    }

    public boolean movePrevious(ChangeSource source) {
        return move(-1);
    }

    /** Whether the track types hold a feed, which only an expansion turns into tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Only the track types array is read; any FEED entry makes the list expandable.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the resource arrays of its tracks, fetching each feed track over HTTP
     * and putting its episodes in its place.
     */
    public static class PlaylistExpander {
        public String path = "";
        public String title = "";
        public String author = "";
        public String description = "";
        public String genre = "";
        public String artwork = "";
        public String filename = "";
        public String category = "";
        public long timestamp;
        public String ownerClassName = "";
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because addTracks runs on one thread while isRunning, isPending, cancel and
         * build may be called from another.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            // The four arrays run in parallel: entry i of each describes track i.
            return addTracks(context.getResources().getStringArray(filesResId), context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId), context.getResources().getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            try {
                // A cancel stops the loop before the next track; tracks already added stay, and
                // build returns them as a partial list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Type, title and description arrays shorter than the files array give an
                    // empty string for the missing positions.
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : "");
                    if (type == AudioItem.TrackType.FEED) {
                        // The feed's episodes are appended where the feed entry stood, so list
                        // order follows the files array.
                        addFeed(files[i]);
                    } else {
                        AudioItem item = new AudioItem();
                        item.uri = files[i];
                        item.title = i < titles.length ? titles[i] : "";
                        item.description = i < descriptions.length ? descriptions[i] : "";
                        item.type = type;
                        items.add(item);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // a feed that can't be had leaves nothing to build
                items.clear();
                // Makes build return null; tracks added before the failing feed are discarded as
                // well.
                failed = true;
            } finally {
                // Set on success, failure and cancel alike, so isRunning turns false in every
                // case.
                finished = true;
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, getName returns the prefixed name, so "itunes:duration" and
                // "itunes:author" can be matched as plain strings.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // The channel's first title seen outside any item; every episode gets it as its
                // album.
                String album = "";
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // getName is null for text events; the constant-first equals calls below
                    // handle that.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem();
                        item.album = album;
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An episode is kept only when an enclosure gave it a non-empty url.
                        if (item != null && !item.uri.isEmpty()) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG) {
                        // readText advances the parser past the element's text, and the event it
                        // stops on is never seen by this loop. For a text-only element that event
                        // is its own end tag. For an element with children it is the first child's
                        // start tag, so a title inside the channel's image element never becomes
                        // the album.
                        String text = readText(parser);
                        if (item == null) {
                            if ("title".equals(name) && album.isEmpty()) {
                                album = text;
                            }
                        } else if ("title".equals(name)) {
                            item.title = text;
                        } else if ("description".equals(name)) {
                            item.description = text;
                        } else if ("pubDate".equals(name)) {
                            item.pubDate = text;
                        } else if ("itunes:duration".equals(name)) {
                            item.duration = parseDuration(text);
                        } else if ("itunes:author".equals(name) || "author".equals(name)) {
                            // When both author tags appear, the later one wins.
                            item.artist = text;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // next() reports CDATA sections as TEXT too, so CDATA content is collected; the result
            // is trimmed.
            while (parser.next() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
            return text.toString().trim();
        }

        /** "h:mm:ss", "mm:ss" or seconds. */
        static int parseDuration(String text) {
            // Each colon-separated part shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 =
            // 3723, "4:05" gives 245 and "45" gives 45. Any part that is not a number, including
            // the empty string, yields 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /** The playlist, or null when a feed could not be expanded. */
        public Playlist build() {
            // Cancelling does not set failed, so a cancelled expansion builds with the tracks
            // gathered so far.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.filename = filename;
            playlist.category = category;
            playlist.timestamp = timestamp;
            playlist.ownerClassName = ownerClassName;
            // The path up to its first slash: "news/daily" gives "news", and a path without a
            // slash is taken whole.
            playlist.ownerTag = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
            playlist.audioFolder = playlist.ownerTag;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.advanceMode = advanceMode;
            // A copy, so a later change to the expander's list leaves the playlist alone.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Writes a playlist as a JSON file in the app's files folder, with the time it was written, and
     * reads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel stored by another thread is seen by the read loop in open.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        private void setState(LoadState newState) {
            // CANCELLED is final: once a caller stores it, no later step changes the state.
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file and its timestamp; read then gives the playlist. */
        public void open(Context context, String filename) throws IOException {
            // On success the state stays RUNNING, as only read sets DONE. Unreadable JSON sets
            // FAILED without throwing, while file errors still propagate as IOException.
            setState(LoadState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                // A cancel stops the copy early; the bytes read so far are still parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(LoadState.FAILED);
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                // id, the three modes, items, and each track's uri and type are required; the
                // other fields fall back to an empty string or 0.
                p.id = json.getString("id");
                p.title = json.optString("title");
                p.author = json.optString("author");
                p.description = json.optString("description");
                p.genre = json.optString("genre");
                p.artwork = json.optString("artwork");
                p.filename = json.optString("filename");
                p.category = json.optString("category");
                p.timestamp = timestamp;
                p.audioFolder = json.optString("audioFolder");
                p.ownerClassName = json.optString("ownerClassName");
                p.ownerTag = json.optString("ownerTag");
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // below like a JSON error.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                // Restored as saved, without a check against the item count.
                p.currentIndex = json.optInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = track.getString("uri");
                    item.title = track.optString("title");
                    item.description = track.optString("description");
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    item.pubDate = track.optString("pubDate");
                    item.duration = track.optInt("duration");
                    item.type = AudioItem.TrackType.valueOf(track.getString("type"));
                    p.items.add(item);
                }
                setState(LoadState.DONE);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                // Every parse failure reaches the caller as one IOException, with the cause
                // attached.
                throw new IOException("Bad playlist file", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("pubDate", item.pubDate).put("duration", item.duration)
                            .put("type", item.type.name()));
                }
                // The saved timestamp is the write time, not playlist.timestamp; read hands it
                // back as the loaded playlist's timestamp.
                JSONObject out = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("genre", playlist.genre)
                        .put("artwork", playlist.artwork).put("filename", playlist.filename)
                        .put("category", playlist.category).put("audioFolder", playlist.audioFolder)
                        .put("ownerClassName", playlist.ownerClassName).put("ownerTag", playlist.ownerTag)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("advanceMode", playlist.advanceMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", tracks);
                File file = context.getFileStreamPath(filename);
                // Written to a .part file and then renamed over the target, so a reader never sees
                // a half-written file and the old file survives a write that fails.
                File part = new File(file.getPath() + ".part");
                try (FileOutputStream stream = new FileOutputStream(part)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                if (!part.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }
    }
}
