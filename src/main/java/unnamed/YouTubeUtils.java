/*
 * Builds the content URIs for a feed provider's channels and videos tables under one authority;
 * the column names are listed on each holder.
 */
package unnamed;

import android.net.Uri;

/**
 * The content URIs of the video feed provider (com.obritra.mp3.YouTubeProvider).
 */
public final class YouTubeUtils {
    /**
     * Must match the provider's declared authority, or resolving these URIs finds no provider.
     */
    public static final String AUTHORITY = "com.obritra.mp3.youtube";

    private YouTubeUtils() {
    }

    /** Channels: _id, title, link, last_update. */
    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private Channels() {
        }
    }

    /** Videos: _id, channel_id, title, video_id, description, pubdate, thumb, last_update. */
    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");

        private Videos() {
        }
    }
}
