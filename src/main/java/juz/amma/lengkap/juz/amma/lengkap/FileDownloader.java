/*
 * IntentService runs jobs one at a time on a worker thread, while onStartCommand runs on the main
 * thread as each intent arrives. The synchronized cancelled set is how a CANCEL reaches a job that
 * is already queued or running. A job skips the network when the target exists and OVERWRITE is
 * false. Otherwise it checks the status and MIME type before writing, then copies in 8 KB chunks,
 * polling the set. Every broadcast carries FROM_URI so that receivers can match it to its job.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH (through a ".part" file, renamed when complete), one job after the
 * other, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The action CANCEL + FROM_URI stops the
 * queued or running download of that URL: it is flagged at once, and the flag is cleared when the CANCEL intent's own
 * turn in the queue comes, after that download.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "juz.amma.lengkap.juz.amma.lengkap.FileDownloader.action.CANCEL";
    private static final String EXTRA = "juz.amma.lengkap.juz.amma.lengkap.extra.";
    private static final String BROADCAST = "juz.amma.lengkap.juz.amma.lengkap.FileDownloader.broadcast.";

    /**
     * Written on the main thread and read on the worker, hence synchronized. It is keyed by URL,
     * so every job for that URL queued before the CANCEL intent is cut short.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so the running download sees the flag at its next
        // chunk.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The CANCEL intent gets here only after every job queued before it, so later
            // downloads of the same URL run normally.
            cancelled.remove(url);
            return;
        }
        final String path = intent.getStringExtra(EXTRA + "TO_PATH");
        final File target = new File(path);
        // An existing file counts as finished: DOWNLOADED is sent with no DOWNLOADING before it.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcastDownloaded(intent, url, path);
            return;
        }

        sendBroadcast(broadcast("DOWNLOADING", url).putExtra(EXTRA + "TO_PATH", path));

        // Bytes go to path.part, so path never holds a partial file; the rename below publishes
        // it.
        final File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status but 200 is reported as code plus
            // reason, and nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(url, getString(R.string.unable_to_download, url,
                        connection.getResponseCode() + " " + connection.getResponseMessage()));
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(url, getString(R.string.unacceptable_content_type, url, contentType));
                return;
            }

            // The mkdirs result is not checked; a folder that cannot be made shows up as an
            // IOException when the .part file is opened.
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked after each read, so a cancel stops the copy within one
                // chunk, and the chunk just read is dropped.
                while ((n = in.read(buffer)) != -1 && !cancelled.contains(url)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop also ends at end of stream; a cancel that arrives
            // after the last chunk still discards the file.
            if (cancelled.contains(url)) {
                part.delete();
                sendBroadcast(broadcast("CANCELLED", url));
            } else if (part.renameTo(target)) {
                broadcastDownloaded(intent, url, path);
            } else {
                part.delete();
                broadcastError(url, getString(R.string.unable_to_download, url, path));
            }
        } catch (IOException e) {
            // Connection, read and write failures all end here; deleting the part file lets the
            // next attempt start empty.
            part.delete();
            broadcastError(url, getString(R.string.unable_to_download, url, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String event, String url) {
        Intent intent = new Intent(BROADCAST + event);
        // Every category of an intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", url);
        return intent;
    }

    private void broadcastDownloaded(Intent job, String url, String path) {
        sendBroadcast(broadcast("DOWNLOADED", url).putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUTOPLAY", job.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
    }

    private void broadcastError(String url, String message) {
        sendBroadcast(broadcast("ERROR", url).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
