/*
 * Keeps tracks as AudioItems plus a current index, and moves through them in either list order or
 * a stored shuffle permutation while applying the repeat mode. A playlist comes from one of three
 * sources. Builder makes it from the app's string arrays. Expander does the same but downloads
 * M3U/PLS entries and splices in the entries they list. Loader round-trips the full state,
 * including shuffle order and current index, through a JSON file. Loader and Expander share a
 * PENDING → RUNNING → FINISHED state machine that another thread can switch to CANCELLED.
 */
package com.ralbedor.songs.beehits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered list of tracks with its play modes. Its identity is its id (the path it was built
 * from), so the screen's copy and the player's copy of one playlist are the same playlist.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL is a user's press; AUTOMATIC is the player advancing when a track ends. */
    public enum Trigger { MANUAL, AUTOMATIC }

    /**
     * Defaults to id, but a loaded file may store a different path, or none.
     */
    String path;
    String id;
    String name;
    String title;
    String folder;
    Builder.SourceType source;
    int version;
    String category;
    Map<String, String> extras;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Permutation of item indices, used only in SHUFFLE mode. playOrder rebuilds it when its size
     * no longer matches items.
     */
    List<Integer> shuffleOrder = new ArrayList<>();
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    String activityClassName;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Either -1 (no current track) or a valid index into items, since setCurrentIndex turns
     * out-of-range values into -1.
     */
    private int currentIndex = -1;

    /**
     * Shared by all playlists and changed only under the class lock in beginUpdate.
     */
    private static int updateCount;

    private Playlist(final String id) {
        this.id = id;
        this.path = id;
        // The part after the last '/', or the whole id when it has no '/'. For example,
        // "Audio523943/playlist_0" gives "playlist_0".
        this.name = id == null ? null : id.substring(id.lastIndexOf('/') + 1);
        // Assets of "Audio523943/playlist_0" lie in the folder "Audio523943".
        this.folder = id == null || id.indexOf('/') < 0 ? null : id.substring(0, id.lastIndexOf('/'));
    }

    /** Builds the playlist that the loader read. */
    Playlist(final Loader loader, final Context context) throws IOException {
        // Derives name and folder from the stored id first. The reads below then overwrite them,
        // with null where the file lacks the key.
        this(loader.json.optString("id", null));
        final JSONObject o = loader.json;
        try {
            path = o.optString("path", null);
            name = o.optString("name", null);
            title = o.optString("title", null);
            folder = o.optString("folder", null);
            // An unknown enum name makes valueOf throw IllegalArgumentException, which is rethrown
            // below as IOException.
            source = o.has("source") ? Builder.SourceType.valueOf(o.getString("source")) : null;
            version = o.optInt("version");
            category = o.optString("category", null);
            final JSONObject extrasJson = o.optJSONObject("extras");
            if (extrasJson != null) {
                extras = new HashMap<>();
                for (final Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    extras.put(key, extrasJson.getString(key));
                }
            }
            activityClassName = o.optString("activityClassName", null);
            // These three modes, items and shuffleOrder are required; a missing key throws
            // JSONException.
            updateMode = UpdateMode.valueOf(o.getString("updateMode"));
            shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            final JSONArray itemsJson = o.getJSONArray("items");
            for (int i = 0; i < itemsJson.length(); i++) {
                final JSONObject item = itemsJson.getJSONObject(i);
                // Each item must have url and type; the other fields may be absent and become
                // null.
                final AudioItem audioItem = new AudioItem(item.getString("url"), item.optString("title", null),
                        item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                items.add(audioItem);
            }
            final JSONArray order = o.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.getInt(i));
            }
            // Must come after items are read, because the index is checked against them. A stored
            // index beyond the loaded items becomes -1.
            setCurrentIndex(o.optInt("currentIndex", -1));
        } catch (final JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    private JSONObject toJson() throws JSONException {
        final JSONObject o = new JSONObject();
        // Android's org.json drops a key whose value is null. Null fields are therefore left out
        // of the file, and the optString defaults read them back as null.
        o.put("id", id).put("path", path).put("name", name).put("title", title).put("folder", folder);
        o.put("source", source == null ? null : source.name()).put("version", version).put("category", category);
        if (extras != null) {
            // Copies the map's entries into a new JSON object.
            o.put("extras", new JSONObject(extras));
        }
        o.put("activityClassName", activityClassName).put("updateMode", updateMode.name());
        o.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
        final JSONArray itemsJson = new JSONArray();
        for (final AudioItem item : items) {
            itemsJson.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.type.name()));
        }
        // No timestamp is written here; Loader.save adds it.
        o.put("items", itemsJson).put("shuffleOrder", new JSONArray(shuffleOrder));
        return o;
    }

    /** True when the app's track list has an entry that must be fetched and expanded. */
    static boolean isExpandable(final Context context) {
        // Looks only at the types array. A single entry that parses as PLAYLIST means the track
        // list must go through an Expander.
        for (final String type : context.getResources().getStringArray(R.array.Audio523943_track_types)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Counts the hand-overs of a playlist to the player; returns the new count. */
    static synchronized int beginUpdate() {
        // Pre-increment under the class lock, so concurrent callers each get a distinct count; the
        // first call returns 1.
        return ++updateCount;
    }

    boolean isSame(final Playlist other) {
        // Playlists with null ids are the same only when they are the same object.
        return other == this || other != null && id != null && id.equals(other.id);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUrl(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(final int index) {
        // With 3 items, both 3 and -2 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(final int index) {
        // -1 never matches, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Builds a new random play order of all items. */
    void shuffle() {
        // Installs a new list rather than reordering the old one. The current index is left as it
        // is.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The play order: the shuffle order in SHUFFLE mode, else the items' own order. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt when missing or stale, for example after items changed or when a loaded file
            // had a shorter shuffleOrder, so reading the order can reshuffle it.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In SEQUENTIAL mode a fresh identity order, 0 to size-1, is built on every call.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK repeats the current track when the player
     * advances by itself; past the last track only ALL_TRACKS wraps. Returns false, keeping the
     * index, when there is no next track.
     */
    boolean next(final Trigger trigger) {
        // Only an AUTOMATIC advance with a current track repeats. The index stays and true tells
        // the player to replay it, while a MANUAL next steps as usual.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger != Trigger.MANUAL && currentIndex != -1) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps. */
    boolean previous() {
        return step(-1);
    }

    private boolean step(final int delta) {
        final List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // -1 when there is no current track, or when the index is missing from the order.
        int position = order.indexOf(currentIndex);
        // With no current position, next moves from -1 to 0, the first in order. previous starts
        // from size, so it lands on size-1, the last.
        position = position == -1 && delta < 0 ? order.size() : position;
        position += delta;
        // Example with order [2, 0, 1] and current 1 (position 2): next gives position 3. It wraps
        // to (3 + 3) % 3 = 0 under ALL_TRACKS, so index 2 plays; in other modes it returns false
        // and the index is unchanged.
        if (position < 0 || position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Adding size first keeps the result non-negative when stepping back from position 0:
            // (-1 + 3) % 3 = 2.
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Reads the track arrays into items; missing titles, descriptions or types are empty. */
    private static List<AudioItem> tracks(final String[] files, final String[] titles, final String[] descriptions,
                                          final String[] types) {
        final List<AudioItem> result = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // The length of files sets the count, and extra titles, descriptions or types beyond
            // it are ignored.
            result.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Type.parse(i < types.length ? types[i] : null)));
        }
        return result;
    }

    /** Builds a playlist from the app's track list. */
    public static class Builder {

        public enum SourceType { RESOURCES }

        String path;
        SourceType sourceType;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(final Context context) {
        }

        Builder setTracks(final String[] files, final String[] titles, final String[] descriptions,
                          final String[] types) {
            // Replaces any tracks set before.
            items = tracks(files, titles, descriptions, types);
            return this;
        }

        Playlist build() {
            // The path becomes the id, so name and folder are derived from it.
            final Playlist playlist = new Playlist(path);
            playlist.source = sourceType;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // Each build gets its own list, so changes to one built playlist's items do not reach
            // another one or the builder.
            playlist.items = new ArrayList<>(items);
            // Only SHUFFLE builds an order here; otherwise shuffleOrder stays empty until
            // playOrder or shuffle fills it.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Saves a playlist to, or reads one from, a JSON file in the app's files directory. */
    public static class Loader {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /** Written by the main thread to cancel, read by the worker. */
        volatile State state = State.PENDING;
        /** The time the loaded playlist was saved, in epoch milliseconds. */
        long timestamp;
        private final Playlist playlist;
        /**
         * Set by load and read by the Playlist(Loader, Context) constructor, so load must succeed
         * first.
         */
        private JSONObject json;

        Loader() {
            // For loading only; save needs the playlist given to the other constructor.
            this(null);
        }

        Loader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** A missing file throws FileNotFoundException, a bad one IOException. */
        void load(final Context context, final String filename) throws IOException {
            // start fails once the loader is CANCELLED, FINISHED or FAILED. The file is then not
            // read and json keeps its previous value.
            if (!start()) {
                return;
            }
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                json = new JSONObject(new String(readAll(in), "UTF-8"));
                // The timestamp key is required; a file without it fails as a bad file.
                timestamp = json.getLong("timestamp");
            } catch (final IOException | JSONException e) {
                state = State.FAILED;
                // JSON errors are wrapped so callers deal with one exception type, and the loader
                // is left FAILED.
                throw e instanceof IOException ? (IOException) e : new IOException("Bad playlist file", e);
            }
            finish();
        }

        void save(final Context context, final String filename) throws IOException {
            start();
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                // The save time is added only to the written JSON. On load it becomes
                // Loader.timestamp.
                out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (final IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /**
         * Synchronized, so a concurrent state change cannot slip between the check and the set.
         * Only PENDING moves to RUNNING, and a loader already RUNNING also passes.
         */
        private synchronized boolean start() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            return state == State.RUNNING;
        }

        private synchronized void finish() {
            // Only RUNNING becomes FINISHED, so a cancel or failure recorded during the work is
            // kept.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }
    }

    /**
     * Builds a playlist from the track list, fetching each playlist-file entry (M3U or PLS) and
     * putting the entries it lists in its place.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * PENDING becomes RUNNING in addTracks and FINISHED in build. cancel or a failed fetch
         * ends it early.
         */
        volatile State state = State.PENDING;
        final String id;
        final String name;
        Builder.SourceType source;
        int version;
        String category;
        Map<String, String> extras;
        /**
         * Filled only by the thread running addTracks; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();

        Expander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        Expander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                           final String[] types) {
            // Makes addTracks a one-shot call: a second call, or one after cancel, returns at once
            // without adding anything.
            synchronized (this) {
                if (state != State.PENDING) {
                    return this;
                }
                state = State.RUNNING;
            }
            for (final AudioItem track : tracks(files, titles, descriptions, types)) {
                // The state is read again before each track, so a cancel or failure stops at the
                // next track. A fetch already under way finishes first.
                if (state != State.RUNNING) {
                    break;
                }
                if (track.type == AudioItem.Type.PLAYLIST) {
                    try {
                        items.addAll(fetch(track));
                    } catch (final IOException e) {
                        e.printStackTrace();
                        // Marks the failure only if no cancel came in first, so the state still
                        // says which of the two ended the run.
                        synchronized (this) {
                            if (state == State.RUNNING) {
                                state = State.FAILED;
                            }
                        }
                    }
                } else {
                    items.add(track);
                }
            }
            return this;
        }

        /** Null when cancelled or when a playlist file could not be fetched. */
        synchronized Playlist build() {
            // PENDING (addTracks never ran), CANCELLED and FAILED all give null. Because a success
            // moves the state to FINISHED, build succeeds at most once.
            if (state != State.RUNNING) {
                return null;
            }
            state = State.FINISHED;
            final Playlist playlist = new Playlist(id);
            playlist.name = name;
            playlist.source = source;
            playlist.version = version;
            playlist.category = category;
            // The same map is handed over, not a copy.
            playlist.extras = extras;
            // Unlike Builder, no modes are set here, so the playlist keeps SEQUENTIAL, OFF and no
            // activity class.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        /**
         * Reads the entries of a playlist file. An entry with a negative length (a PLS LengthN or
         * an M3U #EXTINF length of -1) is a live stream; the others are files.
         */
        private static List<AudioItem> fetch(final AudioItem track) throws IOException {
            final URL base = new URL(track.url);
            final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final String text;
            // The finally disconnects whether reading succeeds or throws. An HTTP error status
            // surfaces as an IOException from getInputStream.
            try (InputStream in = connection.getInputStream()) {
                text = new String(readAll(in), "UTF-8");
            } finally {
                connection.disconnect();
            }
            return parse(base, text, track);
        }

        /** The entries of a playlist file's text; relative URLs resolve against base. */
        static List<AudioItem> parse(final URL base, final String text, final AudioItem track) throws IOException {
            final List<AudioItem> result = new ArrayList<>();
            // Splits on LF or CRLF.
            final String[] lines = text.split("\r?\n");
            // Text that starts with "[playlist]", in any case and after leading blanks, is read as
            // PLS; anything else is read as M3U.
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                final Map<String, String> keys = new HashMap<>();
                for (final String line : lines) {
                    final int equals = line.indexOf('=');
                    // equals > 0 skips lines without '=' and lines that start with it. Keys are
                    // lower-cased, so File1 and file1 match, and a later duplicate key wins.
                    if (equals > 0) {
                        keys.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
                    }
                }
                // Entries are taken from file1 upward and stop at the first gap, so file1, file2
                // and file4 give two entries.
                for (int i = 1; keys.containsKey("file" + i); i++) {
                    result.add(entry(base, keys.get("file" + i), keys.get("title" + i), keys.get("length" + i), track));
                }
            } else {
                String title = null;
                String length = null;
                for (String line : lines) {
                    line = line.trim();
                    // "#EXTINF:-1,Title" gives length "-1" and title "Title". Without a comma,
                    // everything after the colon is the length and there is no title.
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Any other non-blank line not starting with '#' is a URL. It takes the
                        // latest #EXTINF, which is then cleared so that it applies to this one
                        // entry only.
                        result.add(entry(base, line, title, length, track));
                        title = null;
                        length = null;
                    }
                }
            }
            return result;
        }

        private static AudioItem entry(final URL base, final String url, final String title, final String length,
                                       final AudioItem track) throws IOException {
            boolean live;
            try {
                // A non-numeric length such as "1:30" throws and counts as a file, as does a
                // missing one.
                live = length != null && Integer.parseInt(length) < 0;
            } catch (final NumberFormatException e) {
                live = false;
            }
            // A relative entry resolves against the playlist file's URL, so a bare file name lands
            // in that file's directory. An unparsable URL throws MalformedURLException, which
            // fails the expander. An empty title falls back to the playlist entry's title, and the
            // description always comes from it.
            return new AudioItem(new URL(base, url).toString(), title == null || title.length() == 0 ? track.title : title,
                    track.description, live ? AudioItem.Type.STREAM : AudioItem.Type.FILE);
        }
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // Reads to end of stream into memory; the caller owns and closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
