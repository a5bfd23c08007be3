package com.solneria.paraninewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether they are all
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
    public interface DeleteListener
    {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = paths.length > 0;
        for (String path : paths)
        {
            if (path == null  ||  path.length() == 0)
            {
                success = false;
                continue;
            }
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete()  &&  file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (listener != null)
            listener.onDeleted(success != null  &&  success);
    }
}
