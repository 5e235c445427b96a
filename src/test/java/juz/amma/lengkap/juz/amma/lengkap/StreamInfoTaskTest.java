/*
 * Checks StreamInfoTask against local HTTP servers. With a StreamServer and one connected
 * listener, the task should yield the parsed status fields. Once that server is gone, or when a
 * plain page has no status line, it should yield the shared PlayerResult.empty() instance. lookUp
 * drives the task as a screen would and drains the main looper, so the listener callback has run
 * before its result is read.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Runs the task as a screen does and returns what its listener got on the main thread. */
    static PlayerResult lookUp(String streamUrl) throws Exception {
        // A one-slot array lets the anonymous listener store a value the enclosing method can
        // read, since captured locals must be effectively final.
        final PlayerResult[] got = new PlayerResult[1];
        new StreamInfoTask(new InfoLoadTask.TrackInfoListener() {
            public void onResult(PlayerResult result) {
                got[0] = result;
            }
        }).execute(streamUrl).get(20, TimeUnit.SECONDS);
        // get only waits, up to 20 seconds, for the background work. The listener is called on the
        // main looper, so idling it is what fills got[0]; otherwise null would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test
    public void readsTheStreamServersStatusLine() throws Exception {
        // The comma in the name tests the title. The status line becomes "1,1,1,32,1,64,Song,
        // live", so the title must be everything after the sixth comma, not one more split field.
        Files.write(folder.newFile("Song, live.ogg").toPath(), new byte[] { 1, 2, 3 });
        // Port 0 lets the system pick a free port, which getPort then reports.
        StreamServer server = new StreamServer(0, folder.getRoot(), "Song, live.ogg");
        server.start();
        String stream = "http://localhost:" + server.getPort() + "/stream";
        try (InputStream listener = new URL(stream).openStream()) {
            // The server counts the connection before sending headers. Once a byte has arrived,
            // the expected values are one current, peak and unique listener.
            listener.read();
            PlayerResult result = lookUp(stream);
            assertEquals(1, result.currentListeners);
            assertEquals(1, result.status);
            assertEquals(1, result.peakListeners);
            assertEquals(StreamServer.MAX_LISTENERS, result.maxListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(StreamServer.BITRATE, result.bitrate);
            assertEquals("Song, live", result.getSongTitle());
        } finally {
            server.stop();
        }
        // Nothing listens there any more.
        assertSame(PlayerResult.empty(), lookUp(stream));
    }

    @Test
    public void aPageWithoutTheStatusLineGivesEmpty() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // This context is bound to "/", so every request path, including the one looked up below,
        // gets this page without a status line.
        server.createContext("/", ex -> {
            byte[] page = "<html><body>Stream offline</body></html>".getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            assertSame(PlayerResult.empty(), lookUp("http://localhost:" + server.getAddress().getPort() + "/;stream.mp3"));
        } finally {
            server.stop(0);
        }
    }
}
