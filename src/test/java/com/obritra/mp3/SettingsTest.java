/*
 * Checks that the play-mode list preference starts as Stream, and that choosing Download updates
 * both the summary and the mode read back through PodcastPreferences.getPlaybackMode.
 */
package com.obritra.mp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.PlaybackMode;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void choosingAPlayModeChangesSummaryAndMode() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(activity));

        // what the list dialog does with the entry the user taps
        if (playMode.callChangeListener("DOWNLOAD")) {
            // The value is stored only if the change listener accepts it. A refusal would leave
            // both the summary and the mode as they were.
            playMode.setValue("DOWNLOAD");
        }
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(activity));
    }
}
