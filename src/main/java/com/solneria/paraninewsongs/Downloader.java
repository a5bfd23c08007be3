/*
 * Fetches the Shoutcast status page of the server behind a stream URL and turns it into a
 * DownloadResult with listener counts, bitrate and song title. doInBackground builds the page URL
 * from the stream's host and port, reads at most about 64 KB of it and parses the body; any
 * failure returns null and leaves a negative code in statusCode. onPostExecute then passes either
 * the parsed result or the requested URL and that code to the listener.
 */
package com.solneria.paraninewsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the Shoutcast status page (7.html) of a stream's server. The page body is
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE",
 * where the song title is the rest of the line and may itself hold commas.
 */
public class Downloader extends TrackInfoTask<String> {

    public interface DownloadListener {
        void onResult(DownloadResult result);

        /**
         * Receives the URL as requested and a negative code: ERROR_IO when the page could not be
         * fetched or was not answered with 200, ERROR_PARSE when its body did not hold the
         * expected fields.
         */
        void onStatus(String requestedUrl, int code);
    }

    private static final int TIMEOUT_MS = 15000;
    /**
     * Reading stops once this much has been collected, so a server that keeps sending cannot fill
     * memory.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;
    private static final int ERROR_IO = -1;
    private static final int ERROR_PARSE = -3;

    private final DownloadListener listener;
    /**
     * Both fields are written in doInBackground and read in onPostExecute, so they are volatile.
     */
    private volatile String requestedUrl;
    private volatile int statusCode;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        // Only the first URL is used; with none, the IOException below turns the call into an
        // ERROR_IO report.
        requestedUrl = (urls != null && urls.length > 0) ? urls[0] : null;
        HttpURLConnection connection = null;
        try {
            if (requestedUrl == null)
                throw new IOException("No stream URL");
            URL stream = new URL(requestedUrl);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            // The stream's own path and query are dropped; only the status page path is requested.
            URL page = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");

            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The listeners know a refused page as a read failure.
                statusCode = ERROR_IO;
                return null;
            }
            // A cancel noticed here returns null without touching statusCode, which keeps its
            // earlier value (0 on a first run).
            if (isCancelled())
                return null;

            DownloadResult result = parse(readPage(connection.getInputStream()));
            if (result == null)
                statusCode = ERROR_PARSE;
            return result;
        } catch (IOException e) {
            statusCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (listener == null)
            return;
        if (result != null)
            listener.onResult(result);
        else
            listener.onStatus(requestedUrl, statusCode);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The size check comes after each read, so the text may run up to one buffer past the
            // limit.
            while ((n = in.read(buffer)) != -1 && out.size() < MAX_PAGE_BYTES)
                out.write(buffer, 0, n);
            // Bytes are decoded only once all are read, so a UTF-8 character split across two
            // reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Returns null when the page does not hold the seven comma-separated fields. */
    private static DownloadResult parse(String page) {
        // Tags are searched in a lower-cased copy so "<BODY>" also matches, while the fields are
        // cut from the original text to keep the title's case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start)
            return null;
        // The limit of 7 keeps the commas of the title: "12,1,40,100,9,128,Song, Live" gives
        // "Song, Live" as the seventh field.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return null;
        DownloadResult result = new DownloadResult();
        try {
            // The first field is the current listener count and the second the stream status, in
            // the page's own order.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = unescape(fields[6].trim());
        return result;
    }

    private static String unescape(String text) {
        // "&amp;" is replaced last so "&amp;lt;" becomes "&lt;" and is not turned twice into "<".
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
