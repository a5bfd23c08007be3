/*
 * Holds an ordered list of AudioItem tracks, a cursor into it and the repeat and shuffle modes
 * that next() and previous() follow when moving it. The list is guarded by its own monitor, while
 * the cursor and modes are volatile fields used without that lock. PlaylistExpander gathers items
 * from resource arrays or from RSS feeds it downloads and parses, and build() copies its fields
 * and items into a new Playlist. PlaylistLoader writes a Playlist as JSON into a private file and
 * reads one back. The shuffle Random is static and created lazily, so all playlists share it.
 */
package com.solneria.paraninewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, playback modes and the details of the screen that owns
 * it. The same object is handed between the screens, the playlist manager and the audio service.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { MANUAL, AUTO }

    public enum ExpandMode { MANUAL, AUTO }

    /**
     * Reached only through getRandom(), which creates it on first use.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    /** Asset sub-folder of the tracks; null or "" for the assets root. */
    public String folder;
    /**
     * Saved and restored by constant name in PlaylistLoader; an unknown name reads back as
     * Stopped.
     */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Full class name of the episode screen, may be null. */
    public String activityClassName;
    /** Simple name of the owning screen, taken from the id ("Podcast30628/..." -> "Podcast30628"). */
    public String activityName = "Podcast";

    /**
     * Every access synchronizes on this list; setItems copies into it and copyItems copies out, so
     * the list itself is never handed to other code.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; next() and previous() treat any value outside the list the same
     * way and start over.
     */
    private volatile int currentIndex = -1;

    /** Makes sure the shared state used by the playlists (the shuffle Random) exists. */
    public static void prepare() {
        // The returned Random is discarded; the call only makes sure it exists before the first
        // shuffle.
        getRandom();
    }

    /**
     * Static synchronized locks on the class, so two threads cannot each create a Random.
     */
    private static synchronized Random getRandom() {
        if (random == null) {
            random = new Random();
        }

        return random;
    }

    /**
     * True when the track types hold a feed entry with a URL, so the playlist has to be expanded
     * by fetching the feed.
     */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        try {
            Resources resources = ctx.getResources();
            String[] types = resources.getStringArray(typesResId);
            String[] files = resources.getStringArray(filesResId);

            // Entries beyond the shorter of the two arrays are not looked at, and a FEED type
            // whose file is blank does not count.
            for (int i = 0; i < types.length && i < files.length; i++) {
                if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.FEED
                        && files[i] != null && files[i].trim().length() > 0) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // A missing resource array is logged and the method answers false.
            e.printStackTrace();
        }

        return false;
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    public AudioItem getItem(int index) {
        synchronized (items) {
            // An index out of range gives null instead of throwing, which is how getCurrentItem()
            // answers null while the cursor is -1.
            return (index >= 0 && index < items.size()) ? items.get(index) : null;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded so an index of -1 is not reported as current when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        if (item != null) {
            synchronized (items) {
                for (int i = 0; i < items.size(); i++) {
                    // Compares by AudioItem.isSameAs, not by reference, and returns the first
                    // match.
                    if (items.get(i).isSameAs(item)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            synchronized (items) {
                for (int i = 0; i < items.size(); i++) {
                    // uri.equals keeps a null item uri from ever matching; the first equal uri
                    // wins.
                    if (uri.equals(items.get(i).uri)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves the cursor back one track, wrapping from the first to the last. False for an empty
     * playlist.
     */
    public boolean previous() {
        int count = size();

        if (count == 0) {
            return false;
        }

        int index = currentIndex;

        // An unset cursor starts at the first track instead of wrapping to the last, as -1 would
        // otherwise suggest.
        if (index < 0 || index >= count) {
            currentIndex = 0;
        } else if (index == 0) {
            // With 5 tracks, index 0 goes to 4; index 3 goes to 2.
            currentIndex = count - 1;
        } else {
            currentIndex = index - 1;
        }

        return true;
    }

    /**
     * MANUAL always moves (wrapping at the end). AUTO, used when a track has finished, follows the
     * repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF returns false at the end and leaves the
     * cursor alone. SHUFFLE picks a random other track instead of the next one.
     */
    public boolean next(AdvanceMode mode) {
        int count = size();

        if (count == 0) {
            return false;
        }

        int index = currentIndex;
        boolean auto = (mode == AdvanceMode.AUTO);

        if (index < 0 || index >= count) {
            // With no current track, sequential mode starts at 0 and shuffle at any track; this
            // returns true even for AUTO with repeat OFF.
            currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? getRandom().nextInt(count) : 0;
            return true;
        }

        // The cursor stays and true is returned, so the finished track is the one that comes up
        // again.
        if (auto && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }

        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (count == 1) {
                // A single track has no other to pick: the cursor stays, and true comes back only
                // for MANUAL or repeat ALL_TRACKS.
                return !auto || repeatMode == RepeatMode.ALL_TRACKS;
            }

            // Drawing from count - 1 slots and shifting those at or past the current index skips
            // it evenly: with 5 tracks and index 2, draws 0,1,2,3 give 0,1,3,4.
            int other = getRandom().nextInt(count - 1);
            currentIndex = (other >= index) ? other + 1 : other;
            // In shuffle the repeat mode is not consulted past this point, so AUTO goes on as long
            // as there are two or more tracks.
            return true;
        }

        if (index + 1 < count) {
            currentIndex = index + 1;
            return true;
        }

        // At the last track MANUAL wraps regardless of repeat mode; with 4 tracks at index 3, AUTO
        // with OFF returns false and the cursor stays at 3.
        if (!auto || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }

        return false;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id never count as the same, even when they are one object.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean matches(Object o) {
        // Identity only; two playlists with equal content do not match.
        return this == o;
    }

    /**
     * The new items are copied into the guarded list, so later changes to newItems do not show
     * here.
     */
    private void setItems(List<AudioItem> newItems) {
        synchronized (items) {
            items.clear();
            items.addAll(newItems);
        }
    }

    private List<AudioItem> copyItems() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    /**
     * "Podcast30628/podcast_playlist_3" -> "Podcast30628". Without an id the episode class name
     * ("...Podcast30628_Episode") is used instead.
     */
    private static String deriveActivityName(String id, String className) {
        if (id != null && id.trim().length() > 0) {
            int slash = id.indexOf('/');
            // An id starting with '/' is not cut, so "/abc" is used whole.
            String name = (slash > 0) ? id.substring(0, slash) : id;

            if (name.trim().length() > 0) {
                // A name of only spaces falls through to the class name.
                return name.trim();
            }
        }

        if (className != null && className.length() > 0) {
            String name = className.substring(className.lastIndexOf('.') + 1);
            int underscore = name.indexOf('_');

            if (underscore > 0) {
                // "com.example.Podcast30628_Episode" gives "Podcast30628"; a name starting with
                // '_' is kept whole.
                name = name.substring(0, underscore);
            }

            if (name.length() > 0) {
                return name;
            }
        }

        return "Podcast";
    }

    /**
     * Builds playlists, either at once from the resource arrays (on the screen) or by fetching the
     * RSS feeds named in them (on the manager's worker thread). cancel() may be called from
     * another thread while addTracks runs.
     */
    public static class PlaylistExpander {
        /**
         * Used for both the connect and the read timeout of a feed request.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Compared ignoring case against the namespace the parser reports for each element.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * Becomes the playlist id; the fields are volatile so values set on one thread are seen by
         * build() on another.
         */
        public volatile String path;
        public volatile String title;
        public volatile String description;
        public volatile String link;
        public volatile String author;
        public volatile String imageUrl;
        public volatile String folder;
        public volatile String itemClassName;
        public volatile ExpandMode expandMode = ExpandMode.MANUAL;
        public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public volatile RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Passed through setCurrentIndex in build(), so an index outside the gathered items leaves
         * the cursor at -1.
         */
        public volatile int currentIndex = -1;

        /**
         * Guarded by its own monitor so build() can copy it while addTracks appends.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set only by cancel(); nothing clears it.
         */
        private volatile boolean cancelled;
        /**
         * Set when addTracks begins and never reset, so isPending() turns false for good.
         */
        private volatile boolean started;
        /**
         * True only while addTracks runs; cleared in its finally block even when it throws.
         */
        private volatile boolean running;

        public PlaylistExpander(Context ctx) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * Adds one item per resource entry without touching the network. A feed entry becomes a
         * single REMOTE item with the feed URL.
         */
        public PlaylistExpander withResources(Context ctx, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = ctx.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);

            // Loops over files only; the other arrays may be shorter, as at() answers null past
            // their end.
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = AudioItem.Type.fromString(at(types, i));

                if (type == AudioItem.Type.FEED) {
                    // No network here, so the feed URL itself becomes one playable item.
                    type = AudioItem.Type.REMOTE;
                }

                addItem(files[i], at(titles, i), at(descriptions, i), type);
            }

            return this;
        }

        /**
         * Adds the entries, fetching and parsing each "feed" entry; a feed that fails adds
         * nothing. Runs on a worker thread and stops early when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            running = true;

            try {
                // The cancel flag is checked before each entry; a null files array adds nothing.
                for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromString(at(types, i));

                    if (type == AudioItem.Type.FEED) {
                        try {
                            // The feed is fetched outside the items lock, so build() and the other
                            // readers are not held up by network I/O.
                            List<AudioItem> feedItems = fetchFeed(files[i]);

                            // parseFeed returns a partial list when cancelled midway; this check
                            // keeps it out of the items.
                            if (!isCancelled()) {
                                synchronized (items) {
                                    items.addAll(feedItems);
                                }
                            }
                        } catch (IOException | XmlPullParserException | RuntimeException e) {
                            e.printStackTrace();
                        }
                    } else {
                        addItem(files[i], at(titles, i), at(descriptions, i), type);
                    }
                }
            } finally {
                running = false;
            }

            return this;
        }

        public Playlist build() {
            // Copies the fields and items into a new Playlist; the expander can still be used
            // after this.
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.title = title;
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.activityClassName = itemClassName;
            playlist.activityName = deriveActivityName(path, itemClassName);
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            // Null modes fall back to SEQUENTIAL and OFF.
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;

            synchronized (items) {
                // The expander's lock is held while the new playlist's lock is taken; that
                // playlist is not visible to any other thread yet, so the second lock cannot be
                // waited on.
                playlist.setItems(items);
            }

            // Set after the items so the index is checked against them: currentIndex 3 with two
            // items leaves -1.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // withResources does not change it; only addTracks marks the expander as started.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        private void addItem(String uri, String itemTitle, String itemDescription,
                AudioItem.Type type) {
            // Blank or null links are skipped; titles and descriptions may be null.
            if (uri == null || uri.trim().length() == 0) {
                return;
            }

            AudioItem item = new AudioItem();
            item.uri = uri.trim();
            item.title = itemTitle;
            item.description = itemDescription;
            item.type = type;

            synchronized (items) {
                items.add(item);
            }
        }

        private static String at(String[] array, int index) {
            // Answers null for a null array or an index past its end.
            return (array != null && index < array.length) ? array[index] : null;
        }

        private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = open(feedUrl);

            try {
                InputStream in = new BufferedInputStream(connection.getInputStream());

                try {
                    // The stream is closed and the connection dropped on every path, including a
                    // parse error.
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Opens the URL; an answer other than 200 throws. */
        private static HttpURLConnection open(String address) throws IOException {
            // A null address throws NullPointerException and a non-HTTP URL a ClassCastException;
            // both are RuntimeExceptions that addTracks catches like other failures.
            HttpURLConnection connection = (HttpURLConnection) new URL(address.trim()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int code = connection.getResponseCode();

            // Only 200 counts as success; any other code, even another 2xx, throws.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + address);
            }

            return connection;
        }

        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, iTunes elements report their local name and ITUNES_NS instead of
            // a prefixed name.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser work it out from the document.
            parser.setInput(in, null);

            List<AudioItem> feedItems = new ArrayList<>();
            // The first plain title seen outside an item, which is the channel's own title; later
            // ones, such as an image title, are ignored.
            String channelTitle = null;
            AudioItem item = null;
            // Both authors are reset for each item so one item's author does not carry over to the
            // next.
            String itemAuthor = null;
            String itunesAuthor = null;

            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String ns = parser.getNamespace();
                    boolean plain = (ns == null || ns.length() == 0);
                    boolean itunes = ITUNES_NS.equalsIgnoreCase(ns);

                    if (plain && "item".equals(name)) {
                        item = new AudioItem();
                        itemAuthor = null;
                        itunesAuthor = null;
                    } else if (item == null) {
                        // Outside an item only the first title is kept; other channel-level tags
                        // are passed over.
                        if (plain && "title".equals(name) && channelTitle == null) {
                            channelTitle = readText(parser);
                        }
                    } else if (plain && "title".equals(name)) {
                        item.title = readText(parser);
                    } else if (plain && "description".equals(name)) {
                        item.description = cleanHtml(readText(parser));
                    } else if (itunes && "summary".equals(name) && item.description == null) {
                        // The summary only fills a missing description; a description tag after it
                        // overwrites it.
                        item.description = cleanHtml(readText(parser));
                    } else if (plain && "pubDate".equals(name)) {
                        // Kept as the raw text; EpisodeActivity parses it with DateParser when
                        // showing the episode.
                        item.date = readText(parser);
                    } else if (plain && "enclosure".equals(name)) {
                        String url = parser.getAttributeValue(null, "url");

                        // The url attribute has no namespace; a later enclosure replaces an
                        // earlier one, and a blank url is ignored.
                        if (url != null && url.trim().length() > 0) {
                            item.uri = url.trim();
                        }
                    } else if (itunes && "duration".equals(name)) {
                        item.duration = parseDuration(readText(parser));
                    } else if (itunes && "author".equals(name)) {
                        itunesAuthor = readText(parser);
                    } else if (plain && "author".equals(name)) {
                        itemAuthor = readText(parser);
                    }
                } else if (event == XmlPullParser.END_TAG && item != null
                        && "item".equals(parser.getName())) {
                    // An item without an enclosure has nothing to play and is left out.
                    if (item.uri != null && item.uri.length() > 0) {
                        item.type = AudioItem.Type.REMOTE;
                        // The iTunes author wins when non-empty; otherwise the plain author, which
                        // may be null.
                        item.artist = (itunesAuthor != null && itunesAuthor.length() > 0)
                                ? itunesAuthor : itemAuthor;
                        // Every item of the feed gets the channel title as its album.
                        item.album = channelTitle;
                        feedItems.add(item);
                    }

                    // Cleared so that tags between items go to the channel branch again.
                    item = null;
                }

                // readText leaves the parser on the element's end tag, so this step moves past it
                // and nested tags are never taken for item fields.
                event = parser.next();
            }

            return feedItems;
        }

        /**
         * Reads the text of the current element up to its end tag, skipping any nested tags. The
         * parser is left on the end tag.
         */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // Counts the element being read; each nested start adds one and each end removes one,
            // so "Hi <b>there</b>" inside a description yields "Hi there".
            int depth = 1;

            while (depth > 0) {
                int event = parser.next();

                if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.TEXT) {
                    // next() hands back CDATA sections as TEXT too, so their content is kept.
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    // A document that ends inside the element gives the text gathered so far.
                    break;
                }
            }

            return text.toString().trim();
        }

        @SuppressWarnings("deprecation")
        private static String cleanHtml(String text) {
            // Text without '<' or '&' cannot hold markup or entities and is returned unchanged.
            if (text == null || (text.indexOf('<') < 0 && text.indexOf('&') < 0)) {
                return text;
            }

            // Tags are stripped and entities decoded: "Tom &amp; Jerry" becomes "Tom & Jerry".
            return Html.fromHtml(text).toString().trim();
        }

        /** "h:mm:ss", "mm:ss" or plain seconds; 0 when unknown. */
        private static int parseDuration(String text) {
            if (text == null || text.trim().length() == 0) {
                return 0;
            }

            try {
                int seconds = 0;

                for (String part : text.trim().split(":")) {
                    // "1:02:03" gives ((1*60)+2)*60+3 = 3723; "45:30" gives 2730; "12.7" gives 12;
                    // an empty part as in "1::2" throws and gives 0.
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }

                // A negative value such as "-5" is clamped to 0.
                return Math.max(seconds, 0);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. load() runs on the manager's
     * worker thread; the manager may set state to CANCELLED from the main thread meanwhile.
     */
    public static class PlaylistLoader {

        /**
         * IDLE until load or save runs, RUNNING during them, then DONE or FAILED; CANCELLED is set
         * from outside and finish() never replaces it.
         */
        public enum LoaderState { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        private static final int BUFFER_SIZE = 8192;

        /**
         * Public and volatile because the manager sets CANCELLED on it from another thread.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in ms. */
        public volatile long timestamp;

        private final Playlist toSave;
        /**
         * Set only by a load that parsed the whole file and was not cancelled; read() hands it
         * out.
         */
        private Playlist loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. Broken content sets the
         * state to FAILED instead of throwing.
         */
        public void load(Context ctx, String fileName) throws IOException {
            // A loader cancelled before the load starts does not open the file or change its
            // state.
            if (isCancelled()) {
                return;
            }

            state = LoaderState.RUNNING;
            // Cleared first so a failed or cancelled load does not leave an older playlist for
            // read().
            loaded = null;
            String text;

            try {
                // A missing file throws FileNotFoundException, an IOException, so the state
                // becomes FAILED before it is rethrown.
                InputStream in = ctx.openFileInput(fileName);

                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }

            // Null only when cancelled during the read; the state stays CANCELLED and nothing is
            // loaded.
            if (text == null) {
                return;
            }

            try {
                JSONObject json = new JSONObject(text);
                Playlist playlist = fromJson(json);

                // A cancel during fromJson leaves a partial item list, so that playlist is
                // dropped.
                if (!isCancelled()) {
                    timestamp = json.optLong("timestamp", 0L);
                    loaded = playlist;
                }

                // Has no effect when cancelled, since finish() keeps CANCELLED.
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        public Playlist read(Context ctx) throws IOException {
            if (loaded == null) {
                // Thrown for a loader never loaded, and for a load that failed or was cancelled.
                throw new IOException("No playlist has been loaded");
            }

            return loaded;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time. A save that
         * has started is finished even if the state is set to CANCELLED, so the file is never left
         * half written by a cancel.
         */
        public void save(Context ctx, String fileName) throws IOException {
            if (toSave == null) {
                // Thrown before the state is touched, so it stays as it was.
                throw new IOException("No playlist to save");
            }

            // Unlike load(), no cancel check comes first; a CANCELLED state set before this line
            // is replaced by RUNNING.
            state = LoaderState.RUNNING;
            // The same value is written into the file and kept in timestamp.
            long now = System.currentTimeMillis();
            byte[] data;

            try {
                JSONObject json = toJson(toSave);
                json.put("timestamp", now);
                // The whole text is built before the file is opened; openFileOutput in private
                // mode truncates the file, so a JSON failure here leaves the old file intact.
                data = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // Wrapped so callers deal with one exception type.
                throw new IOException(e);
            }

            try {
                OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);

                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }

            // Updated only after the bytes are fully written and the stream closed.
            timestamp = now;
            finish(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.IDLE;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        // A cancel set by another thread is never overwritten.
        private void finish(LoaderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        /** Returns null when cancelled while reading. */
        private String readAll(InputStream in) throws IOException {
            // Decoded only at the end, so a UTF-8 character split across two reads stays whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;

            while ((count = in.read(buffer)) != -1) {
                // Checked after each read, so a cancel takes effect within one 8 KB chunk once
                // data flows.
                if (isCancelled()) {
                    return null;
                }

                bytes.write(buffer, 0, count);
            }

            return bytes.toString("UTF-8");
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("link", playlist.link);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("activityName", playlist.activityName);
            // Stored as is; fromJson passes it through setCurrentIndex, which checks it against
            // the restored items.
            json.put("currentIndex", playlist.getCurrentIndex());
            // Enums are stored by constant name; a null enum leaves the key out.
            json.put("state", name(playlist.state));
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("shuffleMode", name(playlist.shuffleMode));

            JSONArray array = new JSONArray();

            // Iterates a copy, so the playlist's lock is not held while the JSON is built.
            for (AudioItem item : playlist.copyItems()) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("date", item.date);
                itemJson.put("duration", item.duration);
                itemJson.put("type", name(item.type));
                array.put(itemJson);
            }

            json.put("items", array);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.description = string(json, "description");
            playlist.link = string(json, "link");
            playlist.author = string(json, "author");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.folder = string(json, "folder");
            playlist.activityClassName = string(json, "activityClassName");

            String activityName = string(json, "activityName");
            // Files without an activityName, or with an empty one, get it derived from the id or
            // class name as build() does.
            playlist.activityName = (activityName != null && activityName.length() > 0)
                    ? activityName : deriveActivityName(playlist.id, playlist.activityClassName);

            // A missing or unknown name falls back instead of failing the load.
            playlist.state = enumValue(AudioService.PlaybackState.class, string(json, "state"),
                    AudioService.PlaybackState.Stopped);
            playlist.repeatMode = enumValue(RepeatMode.class, string(json, "repeatMode"),
                    RepeatMode.OFF);
            playlist.shuffleMode = enumValue(ShuffleMode.class, string(json, "shuffleMode"),
                    ShuffleMode.SEQUENTIAL);

            JSONArray array = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<>();

            // Stops early when cancelled; load() then drops the partial playlist.
            for (int i = 0; array != null && i < array.length() && !isCancelled(); i++) {
                // An entry that is not an object throws JSONException, which makes load() end in
                // FAILED.
                JSONObject itemJson = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                String uri = string(itemJson, "uri");
                // A missing uri becomes "" rather than null.
                item.uri = (uri != null) ? uri : "";
                item.title = string(itemJson, "title");
                item.description = string(itemJson, "description");
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.date = string(itemJson, "date");
                item.duration = itemJson.optInt("duration", 0);
                item.type = AudioItem.Type.fromString(string(itemJson, "type"));
                items.add(item);
            }

            playlist.setItems(items);
            // Restored after the items so the saved index is checked against them: a saved 7 with
            // five items leaves -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String name(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }

        // Null values are not written, so a missing key reads back as null.
        private static String string(JSONObject json, String key) {
            // optString turns a non-string value into its text, so a number 5 reads back as "5".
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
            if (name != null) {
                try {
                    // The match is exact and case-sensitive, so "off" falls back rather than
                    // reading as OFF.
                    return Enum.valueOf(type, name);
                } catch (IllegalArgumentException e) {
                    return fallback;
                }
            }

            return fallback;
        }
    }
}
