package com.obritra.mp3;

import unnamed.PlaylistInfo;
import unnamed.PlaylistInfoListener;

/**
 * Fills the track-info fields for one item from playlist info and shows dialog 2 in place of
 * dialog 3.
 */
final class Audio542874$17 implements PlaylistInfoListener {
	final Audio542874 audio;
	final AudioItem item;

	Audio542874$17(Audio542874 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void onPlaylistInfo(PlaylistInfo info) {
		this.audio.removeDialog(3);
		Audio542874.access$7000(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year so none of them is left null.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio542874.access$6800(this.audio);
		// The flag is set before dialog 2 is shown.
		this.audio.showingTrackInfo = true;
		Audio542874.access$7200(this.audio);
		this.audio.showDialog(2);
	}

}
