/*
 * Downloads a web page and takes its meta description, or else its title, as the track's
 * description, with entities decoded and whitespace trimmed. Any failure, no match or blank text
 * gives the shared empty result.
 */
package unnamed;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a web page says of itself: its description, or else its title.
 */
public class WebTrackInfoTask extends TrackInfoTask<String> {
    /**
     * Matches only when name comes before content in the tag, and the capture stops at the first
     * quote of either kind.
     */
    private static final Pattern DESCRIPTION = Pattern.compile(
            "<meta\\s+[^>]*name=[\"']description[\"'][^>]*content=[\"']([^\"']*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    public WebTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        fromUri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // The size check comes after each write, so the page can pass 1 << 20 (1,048,576)
                // bytes by up to one 8192-byte buffer; a cancel stops reading early, and the
                // partial page is still searched.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 1 << 20 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            String html = page.toString("UTF-8");
            Matcher matcher = DESCRIPTION.matcher(html);
            if (!matcher.find()) {
                matcher = TITLE.matcher(html);
                if (!matcher.find()) {
                    return StreamInfo.empty();
                }
            }
            StreamInfo info = new StreamInfo();
            info.description = Html.fromHtml(matcher.group(1)).toString().trim();
            return info.description.isEmpty() ? StreamInfo.empty() : info;
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
    }
}
