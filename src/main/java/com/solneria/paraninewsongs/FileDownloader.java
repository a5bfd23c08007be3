/*
 * Works as an IntentService: each start intent passes through onStartCommand on the main thread
 * and is then handled one at a time by onHandleIntent on the service's worker thread, which copies
 * the link into the target file. The queued and cancelled lists, both guarded by the monitor of
 * queued, let a CANCEL mark waiting requests to be dropped before they start, while currentLink
 * and cancelRequested let it stop the download in progress. download() checks the content type and
 * length, throttles progress reports and deletes the target file unless the copy completed; every
 * outcome is sent as a local broadcast.
 */
package com.solneria.paraninewsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH, one request after the other, and reports through
 * FileDownloader broadcasts: DOWNLOADING, PROGRESS (at most four a second), then DOWNLOADED,
 * CANCELLED or ERROR. Every broadcast echoes AUDIO_CACHE_FILENAME. The CANCEL action is handled on
 * the main thread as soon as it arrives: it stops the running download of its link (the partial
 * file is deleted) and drops queued requests for it.
 */
public class FileDownloader extends IntentService
{
    /**
     * Checked both in onStartCommand, where the cancel is acted on, and in onHandleIntent, where
     * the queued copy of the same intent is skipped.
     */
    private static final String ACTION_CANCEL      = "com.solneria.paraninewsongs.FileDownloader.action.CANCEL";
    /**
     * Prefix of every broadcast action; newBroadcast appends the event name, as in
     * "...broadcast.PROGRESS".
     */
    private static final String BROADCAST          = "com.solneria.paraninewsongs.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key, both in the requests read here and in the broadcasts sent.
     */
    private static final String EXTRA              = "com.solneria.paraninewsongs.extra.";
    /**
     * Minimum gap in ms between two PROGRESS broadcasts of one download.
     */
    private static final long   PROGRESS_INTERVAL  = 250;

    /** Links of requests waiting in the queue, one entry per request. */
    private final List<String> queued    = new ArrayList<String>();
    /** Links whose queued requests are to be dropped, one entry per dropped request. */
    private final List<String> cancelled = new ArrayList<String>();
    /**
     * Set and cleared by the worker thread, read by cancel() on the main thread under the queued
     * lock.
     */
    private volatile String    currentLink;
    /**
     * Written by the main thread (cancel, onDestroy) and polled by the worker before each read,
     * hence volatile.
     */
    private volatile boolean   cancelRequested;

    public FileDownloader()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Read before the action is checked because both the cancel and the download branch
            // need it.
            String link = intent.getStringExtra(EXTRA + "FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction()))
                cancel(link,intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            else
            if (link != null)
                synchronized (queued)
                {
                    // Only download requests with a link are counted; one without FROM_URI is not,
                    // but still reaches download(), which answers ERROR.
                    queued.add(link);
                }
        }
        // The cancel request is queued as well, so the service stops only after its start id is
        // handled; onHandleIntent ignores it.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy()
    {
        // A download still running when the service goes away is cancelled.
        cancelRequested = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or the queued copy of a CANCEL has nothing to download.
        if (intent == null  ||  ACTION_CANCEL.equals(intent.getAction()))
            return;
        String link = intent.getStringExtra(EXTRA + "FROM_URI");
        String cacheFilename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        boolean dropped;
        synchronized (queued)
        {
            // remove(Object) drops one entry, the first equal link, matching the one entry added
            // per request.
            queued.remove(link);
            // Consumes one drop mark: with two requests for a link queued and one cancel, the
            // first is dropped and the second still downloads.
            dropped = cancelled.remove(link);
            // Setting currentLink in the same locked block as the queue check means a cancel
            // arriving now either finds the request queued or finds it running, never neither, so
            // it cannot answer CANCELLED while the download still goes ahead.
            if (!dropped)
            {
                currentLink = link;
                // Cleared per request so a cancel meant for the previous download does not stop
                // this one.
                cancelRequested = false;
            }
        }
        if (dropped)
        {
            // A dropped request answers CANCELLED without opening a connection or touching its
            // file.
            broadcastCancelled(link,cacheFilename);
            return;
        }
        try
        {
            download(intent,link,cacheFilename);
        }
        finally
        {
            // Cleared on every exit, so a later cancel for this link is answered at once instead
            // of setting a flag no loop reads.
            currentLink = null;
        }
    }

    /**
     * Stops the running download of the link, or drops one queued request for it. With neither,
     * CANCELLED is answered at once.
     */
    private void cancel(String link, String cacheFilename)
    {
        // A cancel without a link is ignored and gets no answer.
        if (link == null)
            return;
        synchronized (queued)
        {
            // The running download sees the flag at its next loop check and sends CANCELLED itself
            // after closing the streams.
            if (link.equals(currentLink))
            {
                cancelRequested = true;
                return;
            }
            if (queued.contains(link))
            {
                // A request already marked to drop sends its own CANCELLED, which answers a repeated cancel.
                if (Collections.frequency(queued,link) > Collections.frequency(cancelled,link))
                    cancelled.add(link);
                return;
            }
        }
        // Sent outside the lock; the link is neither running nor waiting, so nothing else would
        // answer.
        broadcastCancelled(link,cacheFilename);
    }

    private void download(Intent intent, String link, String cacheFilename)
    {
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Checked before any broadcast other than this ERROR, so a bad request never reports
        // DOWNLOADING.
        if (link == null  ||  link.length() == 0  ||  toPath == null  ||  toPath.length() == 0)
        {
            broadcastError(link,cacheFilename,getString(R.string.cache_download_no_target));
            return;
        }
        // DOWNLOADING goes out before connecting, so it is sent even when the connection then
        // fails.
        Intent downloading = newBroadcast("DOWNLOADING",link,cacheFilename);
        downloading.putExtra(EXTRA + "TO_PATH",toPath);
        send(downloading);

        File file = new File(toPath);
        URLConnection connection = null;
        boolean complete = false;
        try
        {
            connection = connect(link,intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            String refused = refusedType(connection.getContentType(),intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"));
            if (refused != null)
            {
                broadcastError(link,cacheFilename,getString(R.string.cache_download_unacceptable_type,refused));
                return;
            }
            long total = contentLength(connection);
            // The result of mkdirs is not checked; a folder that cannot be made makes
            // FileOutputStream throw, which is reported as ERROR.
            File folder = file.getParentFile();
            if (folder != null)
                folder.mkdirs();
            long done = 0;
            // Real time, so the first chunk is always reported.
            long lastProgress = System.nanoTime() / 1000000 - PROGRESS_INTERVAL;
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel flag is checked before each read, so a cancel takes effect after at
                // most one read, which the 30 s read timeout bounds.
                while (!cancelRequested  &&  (count = input.read(buffer)) >= 0)
                {
                    output.write(buffer,0,count);
                    done += count;
                    long now = System.nanoTime() / 1000000;
                    // With reads finishing at 0, 100 and 260 ms, PROGRESS is sent for the first
                    // and the third only.
                    if (now - lastProgress >= PROGRESS_INTERVAL)
                    {
                        lastProgress = now;
                        Intent progress = newBroadcast("PROGRESS",link,cacheFilename);
                        progress.putExtra(EXTRA + "TO_PATH",toPath);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES",done);
                        // TOTAL_BYTES is 0 when the server gave no usable Content-Length.
                        progress.putExtra(EXTRA + "TOTAL_BYTES",total);
                        send(progress);
                    }
                }
            }
            finally
            {
                output.close();
                input.close();
            }
            // The partial file is removed by the finally block because complete is still false.
            if (cancelRequested)
            {
                broadcastCancelled(link,cacheFilename);
                return;
            }
            // With Content-Length 1000000 and a stream ending at 600000 bytes this reports ERROR;
            // with an unknown length any amount is accepted.
            if (total > 0  &&  done < total)
            {
                broadcastError(link,cacheFilename,getString(R.string.cache_download_incomplete,done,total));
                return;
            }
            // Set before the broadcast so the finally block keeps the file.
            complete = true;
            Intent downloaded = newBroadcast("DOWNLOADED",link,cacheFilename);
            downloaded.putExtra(EXTRA + "TO_PATH",toPath);
            downloaded.putExtra(EXTRA + "AUTOPLAY",intent.getBooleanExtra(EXTRA + "AUTOPLAY",false));
            // The PendingIntent is forwarded only when the request carried one, so receivers may
            // find the extra missing.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null)
                downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT",autoplayIntent);
            send(downloaded);
        }
        catch (IOException | RuntimeException e)
        {
            String message = e.getMessage();
            // Falls back to the exception's class name so ERROR_MESSAGE is never empty or null
            // here.
            broadcastError(link,cacheFilename,message != null  &&  message.length() > 0 ? message : e.getClass().getSimpleName());
        }
        finally
        {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection)connection).disconnect();
            // Runs on every path but DOWNLOADED, including a refused type or a failed connect, so
            // whatever file is at TO_PATH is deleted then too.
            if (!complete)
                file.delete();
        }
    }

    /**
     * Opens the link. An HTTP answer other than 2xx throws.
     */
    private URLConnection connect(String link, String accept) throws IOException
    {
        URLConnection connection = new URL(link).openConnection();
        // 15 s to connect and 30 s for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (accept != null  &&  accept.length() > 0)
            connection.setRequestProperty("Accept",accept);
        // Non-HTTP links such as file URLs have no response code, so only connect() is done and
        // their content is taken as it is.
        if (!(connection instanceof HttpURLConnection))
        {
            connection.connect();
            return connection;
        }
        HttpURLConnection http = (HttpURLConnection)connection;
        // getResponseCode sends the request; an answer outside 200 to 299 becomes an IOException
        // whose text ends up in ERROR_MESSAGE.
        int code = http.getResponseCode();
        if (code < 200  ||  code >= 300)
        {
            String message = http.getResponseMessage();
            http.disconnect();
            throw new IOException(getString(R.string.cache_download_http_error,code,message != null ? message : ""));
        }
        return http;
    }

    /**
     * @return The content type if it is in the unacceptable list (entries like "text/*" match a
     * whole family), null otherwise.
     */
    private static String refusedType(String contentType, ArrayList<String> unacceptable)
    {
        // A missing content type or no list never refuses a download.
        if (contentType == null  ||  unacceptable == null)
            return null;
        String type = contentType;
        int parameters = type.indexOf(';');
        if (parameters >= 0)
            type = type.substring(0,parameters);
        // Parameters and case are dropped, so "Text/HTML; charset=utf-8" is compared as
        // "text/html".
        type = type.trim().toLowerCase(Locale.US);
        for (String refused : unacceptable)
        {
            if (refused == null)
                continue;
            String pattern = refused.trim().toLowerCase(Locale.US);
            if (type.equals(pattern)  ||  (pattern.endsWith("/*")  &&  type.startsWith(pattern.substring(0,pattern.length() - 1))))
                return type;
        }
        return null;
    }

    /**
     * @return Length of the body in bytes, 0 if unknown.
     */
    private static long contentLength(URLConnection connection)
    {
        String length = connection.getHeaderField("Content-Length");
        if (length != null)
            try
            {
                // A length of 0 or less, or one that does not parse, is treated as unknown.
                long value = Long.parseLong(length.trim());
                if (value > 0)
                    return value;
            }
            catch (NumberFormatException e)
            {
                // Unknown length.
            }
        return 0;
    }

    private Intent newBroadcast(String name, String link, String cacheFilename)
    {
        Intent intent = new Intent(BROADCAST + name);
        // An intent with a category only matches receiver filters that list that category as well.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI",link);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",cacheFilename);
        return intent;
    }

    private void broadcastCancelled(String link, String cacheFilename)
    {
        send(newBroadcast("CANCELLED",link,cacheFilename));
    }

    private void broadcastError(String link, String cacheFilename, String message)
    {
        Intent error = newBroadcast("ERROR",link,cacheFilename);
        error.putExtra(EXTRA + "ERROR_MESSAGE",message);
        send(error);
    }

    private void send(Intent intent)
    {
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
