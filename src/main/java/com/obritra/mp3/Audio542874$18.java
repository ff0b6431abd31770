package com.obritra.mp3;

/**
 * Shows track info for an item with no lookup data: only title and description are filled, and the
 * other fields are blanked.
 */
final class Audio542874$18
  implements Runnable
{
  final Audio542874 audio;
  final AudioItem item;

  Audio542874$18(Audio542874 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void run()
  {
    this.audio.removeDialog(3);
    Audio542874.access$7000(this.audio);
    Audio542874.access$7200(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio542874.access$6800(this.audio);
    // The flag is set before dialog 2 is shown.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
