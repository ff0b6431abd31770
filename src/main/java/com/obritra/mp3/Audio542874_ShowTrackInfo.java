/*
 * A Runnable bound to one Audio542874 and one item. When run, it clears the screen's pending
 * lookup state, refills its track-info fields and opens the track-info dialog.
 */
package com.obritra.mp3;

/**
 * Shows track info for an item with no lookup data: only title and description are filled, and the
 * other fields are blanked.
 */
final class Audio542874_ShowTrackInfo
  implements Runnable
{
  final Audio542874 audio;
  final AudioItem item;

  Audio542874_ShowTrackInfo(Audio542874 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void run()
  {
    // The getting-info dialog is removed before the track-info dialog is shown, so the two never
    // appear together.
    this.audio.removeDialog(Audio542874.DIALOG_GETTING_INFO);
    this.audio.pendingTask = null;
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    // The flag is set before the track-info dialog is shown.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio542874.DIALOG_FETCH_TRACK_INFO);
  }
}
