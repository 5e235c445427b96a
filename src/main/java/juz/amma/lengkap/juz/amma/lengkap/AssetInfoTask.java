package juz.amma.lengkap.juz.amma.lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track (execute(AssetFileDescriptor)) with MediaMetadataRetriever and closes it. A file has no
 * stream status, and the dialog shows the item's own title and description, so the result is PlayerResult.empty().
 */
public class AssetInfoTask extends InfoLoadTask {

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected PlayerResult doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                retriever.release();
                afd.close();
            }
        } catch (Exception e) {
            // A file that can't be read shows the same dialog.
        }
        return PlayerResult.empty();
    }
}
