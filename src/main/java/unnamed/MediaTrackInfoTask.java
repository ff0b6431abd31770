/*
 * Opens a path or url with MediaExtractor on the background thread and reads the first audio
 * track's format into a StreamInfo. read is shared with AssetTrackInfoTask.
 */
package unnamed;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * Reads the details of an audio file or stream by its uri.
 */
public class MediaTrackInfoTask extends TrackInfoTask<String> {

    public MediaTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        // fromUri is set first, so it is recorded even when opening the source fails.
        fromUri = uris[0];
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fromUri);
            return read(extractor);
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            extractor.release();
        }
    }

    /** The first audio track's details, or StreamInfo.empty() when there is none. */
    static StreamInfo read(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                StreamInfo info = new StreamInfo();
                // Each missing format key becomes 0 instead of throwing.
                info.channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0;
                // Channel mode is 1 for two or more channels and 0 otherwise, including when the
                // count is unknown.
                info.channelMode = info.channels > 1 ? 1 : 0;
                info.sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0;
                // Bit rate is kept in kilobits: 128000 gives 128.
                info.bitrate = format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) / 1000 : 0;
                // Duration goes from microseconds to whole seconds and is then split: 185000000
                // gives 185 s, which is 3 minutes and 5 seconds.
                long seconds = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) / 1000000 : 0;
                info.durationMinutes = (int) (seconds / 60);
                info.durationSeconds = (int) (seconds % 60);
                return info;
            }
        }
        return StreamInfo.empty();
    }
}
