/*
 * Plain record of one cached url, with a state enum whose values map to localized status texts by
 * position.
 */
package com.obritra.mp3;

import android.content.Context;

/**
 * What the audio cache knows of one url: its file, whether that file is complete, its state and
 * the saved play position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        /**
         * The status text shown for this state (R.array.cache_states, in declaration order).
         */
        public String getDisplayText(Context context) {
            // The array needs one entry per state, in this same order; a shorter array throws
            // ArrayIndexOutOfBoundsException for the later states.
            return context.getResources().getStringArray(R.array.cache_states)[ordinal()];
        }
    }

    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
