package com.solneria.paraninewsongs;

import android.os.Environment;

/**
 * Checks on the external storage that holds downloaded episodes.
 */
public final class StorageUtils
{
    private StorageUtils()
    {
    }

    /**
     * @return True if the external storage is mounted with read and write access.
     */
    public static boolean isExternalStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return True if queued downloads may start on their own.
     */
    public static boolean isDownloadAllowed()
    {
        return isExternalStorageAvailable();
    }
}
