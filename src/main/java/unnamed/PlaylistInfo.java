/*
 * Plain public fields; each one stays null until it is set.
 */
package unnamed;

/**
 * What a lookup knows of a track's record.
 */
public class PlaylistInfo {
    public String artist;
    public String album;
    public String year;
}
