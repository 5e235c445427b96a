/*
 * Works on the task's background thread. It derives the status URL from the stream URL and fetches
 * the page with a browser user agent and ten-second timeouts. It then joins the page's lines and
 * parses the seven fields with STATUS_LINE into a PlayerResult.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's SHOUTcast server for its status: execute(streamUrl) reads http://host:port/7.html, whose
 * body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE (the title may
 * hold commas). Any failure gives PlayerResult.empty().
 */
public class StreamInfoTask extends InfoLoadTask {

    /**
     * Groups 1 to 6 are the counters, and group 7 is the title, taken lazily up to any spaces
     * before </body>. A body of 12,1,40,100,9,128,Song, Live gives 12 listeners, status 1, peak
     * 40, max 100, unique 9, bitrate 128 and the title Song, Live.
     */
    private static final Pattern STATUS_LINE = Pattern.compile(
            "<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected PlayerResult doInBackground(Object... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL((String) params[0]);
            // Only the protocol, host and port are kept. A URL without a port gives -1, which
            // makes the new URL use the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // SHOUTcast serves its status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                // Lines are joined without separators, so a page spread over several lines still
                // forms one string for the pattern.
                page.append(line);
            }
            reader.close();
            Matcher matcher = STATUS_LINE.matcher(page);
            if (!matcher.find()) {
                return PlayerResult.empty();
            }
            // parseInt throws on a counter too large for an int, and the catch turns that into the
            // empty result.
            return new PlayerResult(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)),
                    Integer.parseInt(matcher.group(6)), matcher.group(7));
        } catch (Exception e) {
            return PlayerResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
