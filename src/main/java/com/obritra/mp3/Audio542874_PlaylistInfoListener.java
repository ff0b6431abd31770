/*
 * Runs when the playlist-info lookup for one item returns and writes the track-info fields
 * straight into the Audio542874 it was built with. It clears pendingTask and pendingTrackItem so
 * that the screen holds no lookup in flight by the time the dialog opens.
 */
package com.obritra.mp3;

import unnamed.PlaylistInfo;
import unnamed.PlaylistInfoListener;

/**
 * Fills the track-info fields for one item from playlist info and shows the track-info dialog in
 * place of the getting-info dialog.
 */
final class Audio542874_PlaylistInfoListener implements PlaylistInfoListener {
	final Audio542874 audio;
	final AudioItem item;

	Audio542874_PlaylistInfoListener(Audio542874 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void onPlaylistInfo(PlaylistInfo info) {
		this.audio.removeDialog(Audio542874.DIALOG_GETTING_INFO);
		this.audio.pendingTask = null;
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
		// The shoutcast field is always blanked and the scroll position reset, so the dialog opens
		// at its top.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// The flag is set before the track-info dialog is shown.
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackItem = null;
		this.audio.showDialog(Audio542874.DIALOG_FETCH_TRACK_INFO);
	}

}
