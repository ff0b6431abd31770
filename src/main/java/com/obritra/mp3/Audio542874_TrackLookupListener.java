/*
 * Forwards lookup results for the item it was built with to Audio542874.showTrackInfo, and keeps
 * the raw response of some errors in lastBadHtml.
 */
package com.obritra.mp3;

import unnamed.AudioLookup;
import unnamed.LookupResult;

/**
 * Lookup listener tied to one AudioItem.
 */
final class Audio542874_TrackLookupListener implements AudioLookup.Listener {
  final Audio542874 audio;
  final AudioItem item;

  Audio542874_TrackLookupListener(Audio542874 audio, AudioItem item) {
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
    // The item comes from the constructor, so each result is always paired with the track that
    // asked for it.
    this.audio.showTrackInfo(this.item, result);
  }
}
