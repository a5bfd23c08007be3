/*
 * A single worker thread handles each intent in turn. It checks the item, uses the sound type to
 * pick a public folder, and names a file after the item. copy fills that file from an asset, a
 * local file, a cached download or an HTTP fetch. insertIntoMediaStore then gives a uri that
 * becomes the default sound. Any IOException or RuntimeException from any of these steps ends the
 * run with an ERROR broadcast in place of RINGTONE_SET.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies an episode to the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. The outcome is broadcast as
 * RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.solneria.paraninewsongs.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";
    /**
     * Unlike the other names this one lacks PREFIX, so receivers must read the message with this
     * exact string.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.solneria.paraninewsongs.extra.ERROR_MESSAGE";
    /**
     * Passed to AudioCacheService.getCacheMap to find earlier downloads, so a cached episode is
     * copied from disk rather than fetched again.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Used for both the connect and the read timeout of an HTTP fetch.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // Read before the try so the ERROR broadcast can carry the type as well; an intent without
        // it means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // An empty uri is turned into an IOException here so that it reaches the ERROR
            // broadcast like any other failure.
            if (item == null || item.uri == null || item.uri.length() == 0)
                throw new IOException("No audio item");

            // An unknown type makes directoryFor throw IllegalArgumentException, which the
            // RuntimeException catch reports as an error.
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Unable to create " + dir);
            // A file with the same name is overwritten, because FileOutputStream truncates it.
            File file = new File(dir, fileNameFor(item));

            copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), file);

            Uri uri = insertIntoMediaStore(item, file, type);
            // If the platform refuses to change the setting, the SecurityException is a
            // RuntimeException and ends in the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent done = new Intent(ACTION_RINGTONE_SET);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            broadcast(done);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
            Intent error = new Intent(ACTION_ERROR);
            error.putExtra(EXTRA_RINGTONE_TYPE, type);
            // Some exceptions, such as a bare NullPointerException, have no message, so toString
            // gives at least the class name.
            error.putExtra(EXTRA_ERROR_MESSAGE,
                    e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(error);
        }
    }

    private void broadcast(Intent intent) {
        // An intent matches a filter only when the filter lists all of the intent's categories, so
        // receivers must add CATEGORY_DEFAULT to their IntentFilter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** Last segment of the item's uri, made safe for a file name. */
    private static String fileNameFor(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = (item.title != null && item.title.length() > 0 ? item.title : "sound") + ".mp3";
        // Each of \ / : * ? " < > | becomes an underscore, so the title "A/B" gives "A_B.mp3".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private void copy(AudioItem item, String folder, File to) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            // With folder "sounds" and uri "ep.mp3" the asset opened is "sounds/ep.mp3".
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else if (item.isLocalFile()) {
            in = new FileInputStream(localPath(item.uri));
        } else {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
            String cached = cacheMap != null && cacheMap.isCached(item.uri)
                    ? cacheMap.getPath(item.uri) : null;
            // The cached file is used only if it still exists; otherwise the episode is fetched
            // over HTTP.
            if (cached != null && cached.length() > 0 && new File(cached).isFile()) {
                in = new FileInputStream(cached);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int code;
                // The finally below is not reached yet, so each early throw must disconnect by
                // itself.
                try {
                    code = connection.getResponseCode();
                } catch (IOException e) {
                    connection.disconnect();
                    throw e;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
        }

        // Set only after the loop reaches end of stream, so a failed read or write leaves it false
        // for the finally.
        boolean copied = false;
        // in is declared as a resource first, so it is closed even when opening the output file
        // throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1)
                out.write(buffer, 0, n);
            copied = true;
        } finally {
            if (connection != null)
                connection.disconnect();
            if (!copied)
                to.delete(); // no half-written sound left behind
        }
    }

    private static String localPath(String uri) {
        return uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
    }

    /** The media store entry of the file; a file:// uri when the store does not take it. */
    private Uri insertIntoMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file));
        // Read after the copy, so this is the copied length.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // type has already passed directoryFor, so exactly one of the three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = null;
        try {
            uri = getContentResolver().insert(table, values);
        } catch (RuntimeException e) {
            Log.w(TAG, "Media store refused " + path, e);
        }
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static String mimeTypeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The extension is lowercased, so "EP.MP3" looks up "mp3". A name without a dot, or an
        // extension the map does not know, gives "audio/mpeg".
        String type = dot >= 0 ? MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return type != null ? type : "audio/mpeg";
    }
}
