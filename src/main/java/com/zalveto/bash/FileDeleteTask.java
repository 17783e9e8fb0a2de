package com.zalveto.bash;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files away from the main thread, then tells its callback whether every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean isSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean isSuccess = true;
        for (String path : paths) {
            File file = new File(path);
            isSuccess &= file.delete() || !file.exists();
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onFinished(isSuccess);
    }
}
