/*
 * Carries the audio details a track-info task fills in, plus one shared empty instance that
 * callers recognise by reference.
 */
package unnamed;

/**
 * What a track-info task read of a track: its channels, length, sample rate and bit rate, and a
 * description.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 1 for stereo, 0 for mono. */
    public int channelMode;
    public int durationMinutes;
    public int durationSeconds;
    public int sampleRate;
    /** In kbit/s. */
    public int bitrate;
    public int channels;
    /**
     * Never null: it starts empty and is set only by code in this package.
     */
    String description = "";

    /** The one "nothing found" result, told apart by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
