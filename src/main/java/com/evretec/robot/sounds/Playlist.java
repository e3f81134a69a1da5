/*
 * Holds playlist metadata and items in package-visible fields. advance and previous move a
 * selection index, and a separate playingIndex is set by other code. An Expander turns parallel
 * track arrays into a new playlist and stamps createdAt. A Loader writes a playlist as one JSON
 * object with its save time, and later reads it back and checks the content by building a Playlist
 * from it. The JSON keys written by save are exactly those the Loader constructor reads, so adding
 * a field means changing both.
 */
package com.evretec.robot.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of sounds with a current (selected) and a playing index. Built from the track
 * arrays by an Expander, saved to and read from a JSON file by a Loader.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum AdvanceReason {MANUAL, COMPLETED}

    public enum Origin {MANUAL}

    String id;
    String abbreviation;
    String name;
    String description;
    String category;
    String language;
    String folder;
    Origin origin;
    long createdAt;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String trackType;
    String sourceName;
    String className;
    List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means nothing is playing; getItem returns null for it, as for any invalid index.
     */
    int playingIndex = -1;
    /**
     * Starts at -1, meaning no selection. setCurrentIndex stores any value unchecked, and
     * getCurrentItem then yields null for an out-of-range one.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist a Loader has read.
     */
    Playlist(Loader loader, Context context) {
        try {
            JSONObject json = loader.json;
            // Optional strings fall back to null. save omits keys whose value is null, since
            // org.json put drops a null mapping, so these fields round-trip.
            id = json.optString("id", null);
            abbreviation = json.optString("abbreviation", null);
            name = json.optString("name", null);
            description = json.optString("description", null);
            category = json.optString("category", null);
            language = json.optString("language", null);
            folder = json.optString("folder", null);
            // Origin is optional for the same reason: a null origin is not written, so has() is
            // false when reading.
            origin = json.has("origin") ? Origin.valueOf(json.getString("origin")) : null;
            // createdAt, shuffleMode, repeatMode and items are required. A missing key throws
            // JSONException, and an unknown enum name throws IllegalArgumentException.
            createdAt = json.getLong("createdAt");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            trackType = json.optString("trackType", null);
            sourceName = json.optString("sourceName", null);
            className = json.optString("className", null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.url = object.optString("url", null);
                item.title = object.optString("title", null);
                item.description = object.optString("description", null);
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                // Each item needs a sourceType that names a SourceType constant.
                item.sourceType = AudioItem.SourceType.valueOf(object.getString("sourceType"));
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both failures surface as one unchecked exception, which Loader.load turns into
            // FAILED.
            throw new IllegalStateException("Loader holds no valid playlist", e);
        }
    }

    /**
     * Whether the playlist is loaded from its saved copy and can be refreshed from the track
     * arrays, as the app's configuration says.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists share no state that needs preparing before they are compared or handed over.
     */
    static void prepare() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean canPlayIndex(int index) {
        // Needs a valid index and an item whose hasUrl is true.
        return isValidIndex(index) && items.get(index).hasUrl();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Same playlist: same id and screen, whatever the items.
     */
    boolean matches(Playlist other) {
        // Items, names and indexes are ignored; two playlists with null ids and null classNames
        // match.
        return (other != null) && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(className, other.className);
    }

    /**
     * Moves the selection to the next item, from the last back to the first.
     *
     * @return false for an empty playlist
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Wraps with modulo: in a 3-item list, index 2 goes to 0, and -1 (no selection) goes to 0.
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    /**
     * Moves the selection to the previous item, from the first back to the last.
     */
    void previous() {
        if (!items.isEmpty()) {
            // Any index at or below 0, including -1, goes to the last item. In a 3-item list, 0
            // goes to 2 and 1 goes to 0.
            currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     */
    static class Loader {

        enum State {STARTED, RUNNING, CANCELLED, FAILED}

        /**
         * Volatile, so a CANCELLED written from another thread is seen by the read loop in load.
         */
        volatile State state = State.STARTED;
        /**
         * Save time in milliseconds as read from the file; load requires it.
         */
        long timestamp;
        /**
         * Holds the parsed object for the Playlist(Loader, Context) constructor; both load and
         * save set it.
         */
        private JSONObject json;
        private Playlist playlist;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A file that is not valid JSON leaves the loader FAILED; a missing one throws
         * FileNotFoundException.
         */
        void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // Opened before the try, so a missing file throws with state already RUNNING.
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each read, so at most one buffer is read after it
                // is set.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                // A cancelled load returns without parsing, and json and timestamp keep their
                // earlier values.
                return;
            }
            try {
                // Decoded as UTF-8 to match the bytes that save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                // The Playlist is built only to validate the content and is then dropped; on
                // success the state stays RUNNING.
                new Playlist(this, context);
            } catch (JSONException | IllegalStateException e) {
                state = State.FAILED;
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("sourceType", item.sourceType.name()));
                }
                // timestamp is the save time; every other key mirrors a field read by the Loader
                // constructor.
                json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("abbreviation", playlist.abbreviation).put("name", playlist.name)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("language", playlist.language).put("folder", playlist.folder)
                        .put("origin", (playlist.origin != null) ? playlist.origin.name() : null)
                        .put("createdAt", playlist.createdAt).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("trackType", playlist.trackType)
                        .put("sourceName", playlist.sourceName).put("className", playlist.className)
                        .put("items", array);
            } catch (JSONException e) {
                // Building the JSON fails before the file is opened, so an existing saved file is
                // left untouched.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays: file (asset path or URL), title, description
     * and source type (a SourceType name) of each track.
     */
    static class Expander {

        enum State {STARTED, RUNNING, RESOURCES}

        volatile State state = State.STARTED;
        String id;
        String abbreviation;
        String name;
        String description;
        String category;
        String language;
        Origin origin;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        /**
         * Volatile, so a cancel from another thread stops build at the next item.
         */
        private volatile boolean cancelled;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        /**
         * Takes a Context but keeps nothing; all fields start at their defaults.
         */
        Expander(Context context) {
        }

        Expander(String id, String abbreviation) {
            this.id = id;
            this.abbreviation = abbreviation;
        }

        /**
         * The arrays must be non-null, since build reads their lengths.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Marks the expander RUNNING and returns it, so build can be chained.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            setTracks(files, titles, descriptions, types);
            return this;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * @return the playlist, or null when cancelled while building
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.abbreviation = abbreviation;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.language = language;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            // createdAt is the build time, not the time any track was added.
            playlist.createdAt = System.currentTimeMillis();
            // files decides how many items there are, and shorter arrays leave gaps: with 3 files
            // and 2 titles, the third item has a null title.
            for (int i = 0; i < files.length; i++) {
                // Checked before each item, so a cancel returns null rather than a partial
                // playlist.
                if (cancelled) {
                    return null;
                }
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = (i < titles.length) ? titles[i] : null;
                item.description = (i < descriptions.length) ? descriptions[i] : null;
                if (i < types.length) {
                    // Names are uppercased with Locale.US, so matching does not depend on the
                    // device locale. A name with no matching constant throws
                    // IllegalArgumentException out of build. An item past the end of types keeps
                    // its default sourceType.
                    item.sourceType = AudioItem.SourceType.valueOf(types[i].toUpperCase(Locale.US));
                }
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
