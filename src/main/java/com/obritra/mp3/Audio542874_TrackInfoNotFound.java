/*
 * A Runnable that ends a failed lookup on the given screen. Unlike the track-info handlers, it
 * leaves pendingTask and pendingTrackItem as they are.
 */
package com.obritra.mp3;

import android.widget.Toast;

/**
 * Dismisses the getting-info dialog and shows a long toast that no track info was found.
 */
final class Audio542874_TrackInfoNotFound implements Runnable {
  final Audio542874 audio;

  Audio542874_TrackInfoNotFound(Audio542874 audio) {
    this.audio = audio;
  }

  public final void run() {
    this.audio.removeDialog(Audio542874.DIALOG_GETTING_INFO);
    Toast.makeText(this.audio, R.string.track_info_not_found, Toast.LENGTH_LONG)
    .show();
  }
}
