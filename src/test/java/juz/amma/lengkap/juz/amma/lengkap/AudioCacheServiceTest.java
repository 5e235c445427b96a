/*
 * Drives AudioCacheService under Robolectric against a local HttpServer. Commands go straight to
 * onStartCommand. Each service a command starts is taken from the shadow application, passed
 * through a Parcel, and run as an IntentService job or on a FileDownloader controller. Results
 * come from the recorded broadcasts and the service's cache queries. The /slow.mp3 handler waits
 * on the release latch, so a test can act while a download is part-way.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "juz.amma.lengkap.juz.amma.lengkap.";
    /**
     * 100 000 zero bytes: the body /track.mp3 serves and the unit the /slow.mp3 lengths are
     * counted in.
     */
    private static final byte[] AUDIO = new byte[100_000];

    /**
     * Holds /slow.mp3 after its first 1000 bytes until a test counts it down or 10 seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The Accept header of the last /track.mp3 request; volatile because the server thread writes
     * it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.mp3", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", AUDIO, AUDIO.length);
        });
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes(), 7));
        server.createContext("/slow.mp3", ex -> {
            // Declares 200 000 bytes but sends 1000 now; after the latch it writes 100 000 and
            // then 99 000 more, so the body totals exactly the declared length.
            OutputStream body = reply(ex, "audio/mpeg", new byte[1000], 2 * AUDIO.length);
            try {
                release.await(10, TimeUnit.SECONDS);
                body.write(AUDIO);
                body.write(AUDIO, 1000, AUDIO.length - 1000);
                body.close();
            } catch (InterruptedException | IOException e) {
                ex.close();
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Opens the latch first so a /slow.mp3 handler that is still waiting finishes before the
        // server stops.
        release.countDown();
        server.stop(0);
    }

    /** Sends headers and {@code part}; closes the body when {@code part} is all of it. */
    private static OutputStream reply(HttpExchange ex, String type, byte[] part, int length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // With a fixed length the response is complete only once that many bytes are written;
        // /page.mp3 sends all 7 bytes of <html/> and closes at once.
        ex.sendResponseHeaders(200, length);
        OutputStream body = ex.getResponseBody();
        body.write(part);
        body.flush();
        if (part.length == length) {
            body.close();
        }
        return body;
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void command(AudioCacheService target, String action, String extra, String value) {
        // Calls onStartCommand directly with start id 1, using the names PREFIX +
        // AudioCache.action.<action> and PREFIX + extra.<extra>; a null value still adds the
        // extra.
        target.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value), 0, 1);
    }

    /** The next service the app started, as it arrives in another process. */
    private Intent nextJob() {
        Parcel parcel = Parcel.obtain();
        // Writing the Intent out and reading it back unmarshals its extras as another process
        // would, so a parcelable that doesn't survive a Parcel fails here.
        shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent job = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this class loader, the unparcelled extras couldn't resolve the app's classes.
        job.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        return job;
    }

    /** Runs the next started IntentService's job and delivers its broadcasts. */
    @SuppressWarnings("unchecked")
    private void runNextJob() throws ClassNotFoundException {
        Intent job = nextJob();
        // The intent's component names the IntentService to build, so one helper runs whichever
        // job the command started.
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(job.getComponent().getClassName());
        Robolectric.buildIntentService(type, job).create().handleIntent();
        // handleIntent runs the job synchronously; idling the main looper then delivers the
        // broadcasts the job sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, for about 10 seconds. The main looper is idled each
        // time so broadcasts from the download threads reach the service before the condition is
        // checked again.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Keeps the last matching broadcast; the result is null when none was sent.
            if ((PREFIX + "AudioCache.broadcast." + action).equals(broadcast.getAction())) last = broadcast;
        }
        return last;
    }

    private String download(String path) throws Exception {
        String url = url(path);
        // Assumes DOWNLOAD starts exactly one service, which runNextJob runs to the end.
        command(service, "DOWNLOAD", "FROM_URI", url);
        runNextJob();
        return url;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndTheSavedCacheLoadsBack() throws Exception {
        String url = download("/track.mp3");

        String path = service.getFilePath(url);
        Intent done = lastBroadcast("DOWNLOADED");
        assertEquals(url, done.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(path, done.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(path.startsWith(service.getCacheDirectory() + "/") && path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(service.getCacheItem(url).complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
        List<String> states = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "AudioCache.broadcast.STATUS_CHANGE").equals(broadcast.getAction())) states.add(broadcast.getStringExtra(PREFIX + "extra.STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);

        command(service, "SAVE_CACHE", "FILENAME", null);
        runNextJob();
        assertEquals("juz.amma.lengkap.juz.amma.lengkap_cache.dat", lastBroadcast("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // A second service instance reads the file the first one saved, and its entry must match
        // path, completeness and state.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        command(restarted, "LOAD_CACHE", "FILENAME", null);
        runNextJob();
        CacheItem loaded = restarted.getCacheItem(url);
        assertEquals(path, loaded.path);
        assertTrue(loaded.complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsThePartialFile() throws Exception {
        String url = url("/slow.mp3");
        command(service, "DOWNLOAD", "FROM_URI", url);
        // The downloader runs on a ServiceController rather than through runNextJob, so it stays
        // alive to receive the cancel command.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextJob()).create();
        downloader.startCommand(0, 1);
        await(() -> service.getStatus(url) == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(url);
        // The intent that cancelDownload started goes to the same downloader with start id 2.
        downloader.withIntent(nextJob()).startCommand(0, 2);
        // The rest of the body is released only after the cancel was delivered.
        release.countDown();
        await(() -> service.getStatus(url) == CacheItem.CacheState.CANCELLED);

        String path = service.getFilePath(url);
        // Neither the finished file nor its .part file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertFalse(service.isCached(url));
        downloader.destroy();
    }

    @Test
    public void cancelWhileQueuedStopsTheDownload() throws Exception {
        String url = url("/slow.mp3");
        command(service, "DOWNLOAD", "FROM_URI", url);
        // The download job is taken before cancelling, so its intent reaches the downloader ahead
        // of the cancel's.
        Intent job = nextJob();
        // Cancelled while the download still waits in the downloader's queue.
        service.cancelDownload(url);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, job).create();
        downloader.startCommand(0, 1);
        downloader.withIntent(nextJob()).startCommand(0, 2);
        release.countDown();
        await(() -> service.getStatus(url) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(url));
        downloader.destroy();
    }

    @Test
    public void htmlAnswerIsRefusedAsAnUnacceptableType() throws Exception {
        String url = download("/page.mp3");

        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
        Intent error = lastBroadcast("ERROR");
        // The ERROR broadcast names the url under extra.FILE, not FROM_URI.
        assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("/track.mp3");
        String path = service.getFilePath(url);

        command(service, "DELETE", "FROM_URI", url);
        // DELETE completes asynchronously, so the test waits for its broadcast.
        await(() -> lastBroadcast("DELETED") != null);

        assertEquals(path, lastBroadcast("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // After a delete the url returns to READY, and a second delete reports false.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(url));
        assertFalse(service.deleteCachedFile(url));
    }

    @Test
    public void selectCacheSavesTheCurrentFileBeforeLoadingTheOther() throws Exception {
        String url = url("/track.mp3");
        // selectCache starts one job here and two on each later switch; runNextJob runs each in
        // turn.
        service.selectCache("a.dat");
        runNextJob();
        // Progress is recorded while a.dat is selected and must survive the round trip through
        // b.dat.
        service.setProgress(url, 1234);

        service.selectCache("b.dat");
        runNextJob();
        runNextJob();
        assertFalse(service.isTracked(url));

        service.selectCache("a.dat");
        runNextJob();
        runNextJob();
        // Back on a.dat the progress returns, so it was stored in a.dat before b.dat was loaded.
        assertEquals(1234, service.getCacheItem(url).progress);
    }
}
