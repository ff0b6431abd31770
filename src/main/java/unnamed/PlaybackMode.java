/*
 * Constants are stored by name, so renaming one makes saved settings unreadable.
 */
package unnamed;

/**
 * How a remote, uncached episode is played: streamed, or downloaded first and then played.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
