/*
 * Runs the retriever on the task's background thread. Opening the data source checks the remote
 * file, and the retriever is released whether or not that worked. The result never depends on the
 * outcome.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track (execute(url)) with MediaMetadataRetriever. A file has no stream status, and the dialog shows
 * the item's own title and description, so the result is PlayerResult.empty().
 */
public class RemoteInfoTask extends InfoLoadTask {

    public RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected PlayerResult doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // The header-map overload is the one for a URL, and an empty map adds no request
                // headers; a params[0] that isn't a String fails the cast, which the outer catch
                // also absorbs.
                retriever.setDataSource((String) params[0], new HashMap<String, String>());
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
            // A file that can't be reached shows the same dialog.
        }
        return PlayerResult.empty();
    }
}
