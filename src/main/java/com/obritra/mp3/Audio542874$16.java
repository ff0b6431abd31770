package com.obritra.mp3;

import unnamed.AudioLookup;
import unnamed.LookupResult;

/**
 * Lookup listener tied to one AudioItem.
 */
final class Audio542874$16 implements AudioLookup.Listener {
  final Audio542874 audio;
  final AudioItem item;

  Audio542874$16(Audio542874 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 keep the response; other errors are dropped.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = response;
  }

  public final void onResult(LookupResult result)
  {
    Audio542874.access$5000(this.audio, this.item, result);
  }
}
