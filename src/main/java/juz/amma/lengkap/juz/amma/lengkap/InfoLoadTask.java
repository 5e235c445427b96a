/*
 * Subclasses supply doInBackground from the Object arguments passed to execute. This class only
 * relays the returned PlayerResult. AsyncTask calls onCancelled, not onPostExecute, once cancel
 * was called.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.os.AsyncTask;

/**
 * Looks up what the track-info dialog shows about a track, off the main thread. The listener gets the result once,
 * on the main thread, and never after the task was cancelled.
 */
public abstract class InfoLoadTask extends AsyncTask<Object, Void, PlayerResult> {

    public interface TrackInfoListener {
        void onResult(PlayerResult result);
    }

    private final TrackInfoListener listener;

    protected InfoLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(PlayerResult result) {
        listener.onResult(result);
    }
}
