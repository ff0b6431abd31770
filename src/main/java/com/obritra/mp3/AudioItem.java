/*
 * Holds a track's text fields, duration and TrackType, with "" defaults rather than null. The type
 * decides the source checks: remote covers REMOTE, LIVE_STREAM and WEB_PAGE, only REMOTE is
 * cacheable, and FEED is neither remote nor stored locally. Items travel between screens and the
 * service as Parcelables, and two items count as the same track when their uri and title match.
 */
package com.obritra.mp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as the playlists' track-type arrays name it.
     */
    public enum TrackType {
        /**
         * Constant names are read by parse and written by the parcel code, so renaming one breaks
         * both.
         */
        ASSET, LOCAL, EMBEDDED, REMOTE, LIVE_STREAM, WEB_PAGE, FEED;

        public boolean isWebPage() {
            return this == WEB_PAGE;
        }

        /** Reads a track-type array entry such as "asset", "remote" or "web_page"; unknown ones are remote. */
        public static TrackType parse(String name) {
            try {
                // Locale.US keeps the upper-casing independent of the device language. For
                // example, " web_page " becomes WEB_PAGE, while "video" or null falls back to
                // REMOTE.
                return valueOf(name.trim().toUpperCase(java.util.Locale.US));
            } catch (IllegalArgumentException | NullPointerException e) {
                return REMOTE;
            }
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String pubDate = "";
    /** In seconds, 0 when unknown. */
    public int duration;
    public TrackType type = TrackType.REMOTE;

    public AudioItem() {
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocal() {
        return type == TrackType.LOCAL;
    }

    public boolean isEmbedded() {
        return type == TrackType.EMBEDDED;
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM || type == TrackType.WEB_PAGE;
    }

    public boolean isLiveStream() {
        return type == TrackType.LIVE_STREAM;
    }

    /** A remote recording that can be downloaded for offline play. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isStoredLocally() {
        return isAsset() || isLocal() || isEmbedded();
    }

    public boolean isSameAs(AudioItem other) {
        // Only uri and title are compared, and TextUtils.equals treats two nulls as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item is never the same as anything, not even another null.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel.
        for (String value : new String[] {uri, title, description, artist, album, year, pubDate}) {
            out.writeString(value);
        }
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            // A type name unknown to this enum makes valueOf throw, rather than falling back as
            // parse does.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
