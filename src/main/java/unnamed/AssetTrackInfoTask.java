/*
 * Reads an asset's audio details on the AsyncTask background thread. It points a MediaExtractor at
 * the asset's slice of its file and reuses MediaTrackInfoTask's reader.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;

import java.io.IOException;

/**
 * Reads the details of an audio file among the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... assets) {
        MediaExtractor extractor = new MediaExtractor();
        // The descriptor is closed by try-with-resources, and any failure gives
        // StreamInfo.empty().
        try (AssetFileDescriptor asset = assets[0]) {
            // Offset and length limit reading to this asset, since the descriptor can cover a
            // larger file.
            extractor.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return MediaTrackInfoTask.read(extractor);
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            extractor.release();
        }
    }
}
