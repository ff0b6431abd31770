package com.obritra.mp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast (duration 1).
 */
final class Audio542874$19 implements Runnable {
  final Audio542874 audio;

  Audio542874$19(Audio542874 audio) {
    this.audio = audio;
  }

  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.track_info_not_found, 1)
    .show();
  }
}
