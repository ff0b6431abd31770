/*
 * Receives the record info that a lookup found for a track.
 */
package unnamed;

public interface PlaylistInfoListener {
    void onPlaylistInfo(PlaylistInfo info);
}
