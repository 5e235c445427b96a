/*
 * Calls File.delete on every path given to execute, off the main thread, and folds the outcomes
 * into one flag for the callback.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback, on the main thread, whether all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure, and one false makes
            // the whole result false. With no paths the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteFinished(result);
    }
}
