/*
 * Shows the settings fragment as the activity's whole content, and reads the stored default play
 * mode on behalf of other code.
 */
package com.obritra.mp3;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

import unnamed.PlaybackMode;

/**
 * Settings screen: shows PodcastPreferencesFragment.
 */
public class PodcastPreferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager has already restored the
        // fragment together with its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PodcastPreferencesFragment())
                    .commit();
        }
    }

    /**
     * The play mode chosen under DEFAULT_PLAY_MODE, STREAM until one is chosen.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // PlaybackMode constant.
        return PlaybackMode.valueOf(value);
    }
}
