/*
 * Serves two SQLite tables through content uris. A uri that ends in a number addresses one row by
 * _id; a bare table uri addresses the whole table with the caller's selection. The uri matcher
 * picks the table. Every query registers its cursor for changes on its uri and every write sends a
 * change notice, so cursors observing those uris are told to reload.
 */
package com.obritra.mp3;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import unnamed.YouTubeUtils;

/**
 * The channels and videos of the video feeds, in SQLite. Inserting a channel whose link is already
 * stored gives that channel's row.
 */
public class YouTubeProvider extends SQLiteContentProvider {
    /**
     * Match codes for the four uri shapes. The "#" in the patterns matches only digits, so
     * "channels/abc" matches nothing and is rejected.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(YouTubeUtils.AUTHORITY, "channels", CHANNELS);
        MATCHER.addURI(YouTubeUtils.AUTHORITY, "channels/#", CHANNEL);
        MATCHER.addURI(YouTubeUtils.AUTHORITY, "videos", VIDEOS);
        MATCHER.addURI(YouTubeUtils.AUTHORITY, "videos/#", VIDEO);
    }

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // link is UNIQUE, so a second channel with the same link would fail in the
                // database; insert looks for an existing row first.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                // videos has no unique key, so YouTubeService checks channel_id and video_id
                // itself before it inserts.
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT,"
                        + " video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of the uri, and for a single row the selection that picks it. */
    private static String table(Uri uri) {
        // Any unmatched uri throws IllegalArgumentException, and every public method reaches this
        // check through table().
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return "channels";
            case VIDEOS:
            case VIDEO:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static boolean isRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CHANNEL || match == VIDEO;
    }

    private static String rowSelection(Uri uri, String selection) {
        // For a single-row uri the caller's selection is dropped and replaced by the id.
        return isRow(uri) ? "_id=?" : selection;
    }

    private static String[] rowArgs(Uri uri, String[] selectionArgs) {
        // Example: "videos/7" gives the selection "_id=?" with the argument {"7"}, whatever the
        // caller passed.
        return isRow(uri) ? new String[] {Long.toString(ContentUris.parseId(uri))} : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database.getReadableDatabase().query(table(uri), projection, rowSelection(uri, selection),
                rowArgs(uri, selectionArgs), null, null, sortOrder);
        // Ties the cursor to this uri, so a notifyChange on it or on a descendant uri tells the
        // cursor's observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = database.getWritableDatabase();
        // For the channels table only: if a row with the same link exists, its uri is returned
        // with no write and no notification.
        if (MATCHER.match(uri) == CHANNELS) {
            try (Cursor existing = db.query("channels", new String[] {"_id"}, "link=?",
                    new String[] {values.getAsString("link")}, null, null, null)) {
                if (existing.moveToFirst()) {
                    return ContentUris.withAppendedId(uri, existing.getLong(0));
                }
            }
        }
        // insertOrThrow raises SQLException on a constraint failure instead of returning -1.
        long id = db.insertOrThrow(table(uri), null, values);
        // The notice goes to the table uri, not to the new row's uri.
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().update(table(uri), values, rowSelection(uri, selection),
                rowArgs(uri, selectionArgs));
        // The notice is sent even when no row changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().delete(table(uri), rowSelection(uri, selection),
                rowArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // Example: "channels/5" gives "vnd.android.cursor.item/vnd." + AUTHORITY + ".channels"; an
        // unknown uri throws inside table().
        return (isRow(uri) ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.")
                + YouTubeUtils.AUTHORITY + "." + table(uri);
    }
}
