/*
 * STAND-IN, not part of the app: a small SHOUTcast-style server standing in for the stream host the app's track data
 * points at (http://localhost:8765/files/tone.ogg and http://localhost:8765/stream), since a real one can't be had here.
 * It serves the files of a folder at /files/<name>, an endless stream at /stream made by looping one of them at the
 * stream's bitrate, and SHOUTcast's /7.html status line computed from its state:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE (listeners are open
 * /stream connections; unique ones count their addresses; the status is 1 while there is a file to stream; the song
 * title is that file's name without its extension).
 * Settings: arguments [port [folder [file]]], or -Dstreamserver.port (default 8765), -Dstreamserver.dir (default the
 * Audio304467 asset folder), -Dstreamserver.file (default tone.ogg). It listens on localhost only.
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {

    public static final int BITRATE = 64;
    public static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dir;
    private final File streamFile;
    private final Map<String, Integer> listenersByAddress = new HashMap<>();
    private int listeners;
    private int peak;

    public StreamServer(int port, File dir, String streamFileName) throws IOException {
        this.dir = dir;
        File file = new File(dir, streamFileName);
        this.streamFile = file.isFile() ? file : null;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/files/", this::file);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("streamserver.port", 8765);
        String dir = args.length > 1 ? args[1]
                : System.getProperty("streamserver.dir", "src/main/assets/Audio304467/playlist_786943_547916_304467");
        String file = args.length > 2 ? args[2] : System.getProperty("streamserver.file", "tone.ogg");
        StreamServer server = new StreamServer(port, new File(dir), file);
        server.start();
        System.out.println("Stream server on http://localhost:" + server.getPort() + "/ : /files/<name> of " + dir
                + ", /stream of " + file + ", /7.html. Stop with Ctrl+C.");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The /7.html line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
    private synchronized String statusLine() {
        String title = streamFile == null ? "" : streamFile.getName().replaceFirst("\\.[^.]*$", "");
        return listeners + "," + (streamFile == null ? 0 : 1) + "," + peak + "," + MAX_LISTENERS + ","
                + listenersByAddress.size() + "," + BITRATE + "," + title;
    }

    private void status(HttpExchange ex) throws IOException {
        byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statusLine()
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(ex, 200, body);
    }

    private void file(HttpExchange ex) throws IOException {
        File file = new File(dir, ex.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !dir.equals(file.getParentFile())) {
            send(ex, 404, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(file));
        send(ex, 200, Files.readAllBytes(file.toPath()));
    }

    private void stream(HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (streamFile == null || listeners == MAX_LISTENERS) {
                send(ex, 503, new byte[0]);
                return;
            }
            listeners++;
            peak = Math.max(peak, listeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        try (OutputStream out = ex.getResponseBody()) {
            byte[] data = Files.readAllBytes(streamFile.toPath());
            ex.getResponseHeaders().set("Content-Type", contentType(streamFile));
            ex.getResponseHeaders().set("icy-name", streamFile.getName());
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Sends an ordinary HTTP 200 status line and ignores any Icy-MetaData request header.
            // A SHOUTcast v1 server instead answers listeners with an "ICY 200 OK" status line and
            // can interleave metadata when asked.
            ex.sendResponseHeaders(200, 0);
            // A tenth of a second of the stream every tenth of a second, the file over and over.
            byte[] chunk = new byte[BITRATE * 1000 / 8 / 10];
            for (int pos = 0; ; pos = (pos + chunk.length) % data.length) {
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = data[(pos + i) % data.length];
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            synchronized (this) {
                listeners--;
                listenersByAddress.computeIfPresent(address, (a, n) -> n == 1 ? null : n - 1);
            }
            ex.close();
        }
    }

    private static String contentType(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".ogg") ? "audio/ogg" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
