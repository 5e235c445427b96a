/*
 * Playlist pairs a fixed item list with a mutable current index and modes. next, previous and
 * hasSameOrder all walk playOrder(): positions 0..n-1, or a cached shuffled permutation that puts
 * the current track first. PlaylistExpander builds Playlists from a screen's string arrays,
 * optionally replacing M3U rows by entries read from assets or the web, while a main-thread caller
 * may cancel it. PlaylistStore saves a Playlist to app-private JSON and reads it back: open first,
 * then toPlaylist. The shuffled order is never saved, so a loaded SHUFFLE list draws a new one on
 * first use.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track, the shuffle/repeat modes and the play order.
 * The list itself never changes; shuffling draws a new play order over it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * next takes this, but moves the same way whatever the reason.
     */
    public enum AdvanceReason { MANUAL }

    /**
     * Switching to SHUFFLE takes effect at the next playOrder call, which draws an order if none
     * fits.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither build() nor PlaylistStore sets this, so a rebuilt or reloaded list starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /** The id is the screen's asset folder string; folder is where the ASSET items live. */
    public String id, title, folder;
    public String creator, info, annotation, image, date, description, version, sourceDir, sourceFile;

    private final List<AudioItem> items;
    /**
     * setCurrentIndex does not check range; an out-of-range value acts like -1 in getCurrentItem,
     * isCurrentIndex, next and previous.
     */
    private int currentIndex = -1;
    /** The shuffled play order (list positions), drawn by shuffle(); unused while SEQUENTIAL. */
    private List<Integer> shuffledOrder;

    Playlist(List<AudioItem> items) {
        // The list is kept as given. build() and toPlaylist each pass a fresh list that nothing
        // else holds.
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current position in the list, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The first position holding the same track (uri, title and type), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first position whose item has this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri never match, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same list: equal ids (the id survives rebuilding, reloading and expanding). */
    public boolean isSame(Playlist other) {
        // Two null ids never count as the same, not even for a list compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Draws a new play order; the current track comes first, so one round plays every other track once. */
    public void shuffle() {
        // Example: 4 items with current 2 and a draw of [3,0,2,1] become [2,3,0,1].
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // The cast selects remove(Object), removing the value rather than the position. With
        // currentIndex -1 nothing is removed and the draw stays as it is.
        if (order.remove((Integer) currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    /** The play order: the list's own when SEQUENTIAL, the shuffled one (drawn on first use) when SHUFFLE. */
    private List<Integer> playOrder() {
        // A new 0..n-1 list on each call. The shuffled order is kept, so returning to SHUFFLE
        // reuses it.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            List<Integer> order = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            return order;
        }
        // Drawn on first use, and redrawn should the item count differ from the cached order's
        // size.
        if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
            shuffle();
        }
        return shuffledOrder;
    }

    /**
     * Moves the current index to the next track of the play order; past the last one it wraps to the first
     * and returns false (so the player can stop there when repeat is OFF). Without a current track it moves
     * to the first. The repeat mode is the player's business at the end of a track.
     */
    public boolean next(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // Example, sequential with 3 items: current 2 gives position 3, so index 3 % 3 = 0 and the
        // result is false. Current -1 gives indexOf -1, position 0, so the first track, with the
        // result true.
        int position = order.indexOf(currentIndex) + 1;
        currentIndex = order.get(position % order.size());
        return position < order.size();
    }

    /** Moves the current index to the previous track of the play order, wrapping to the last one. */
    public void previous() {
        List<Integer> order = playOrder();
        if (!order.isEmpty()) {
            // A current track at the head of the order, or none (-1), both go to the last entry:
            // with order [2,0,1], current 2 moves to 1.
            int position = order.indexOf(currentIndex);
            currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        }
    }

    /** The same tracks play in the same order (true for the list itself). */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Walking each list's own play order means the same tracks, with one list shuffled,
        // usually differ. Calling playOrder may draw a shuffle on either list.
        List<Integer> mine = playOrder();
        List<Integer> theirs = other.playOrder();
        for (int i = 0; i < mine.size(); i++) {
            if (!items.get(mine.get(i)).isSameTrack(other.items.get(theirs.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** True when a row of the screen's track arrays is an M3U playlist, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Rows past the shorter array are skipped; the files array only bounds the loop, and only
        // types are read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(types[i]) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays of a screen: one item per row, or, when expanding,
     * one item per entry of each M3U row.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until expand starts, RUNNING during it, DONE or FAILED at the end. expand never
         * overwrites CANCELLED.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The manager builds expanders without a Context, yet reads asset M3U files. */
        private static Context appContext;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() runs on the main thread while expand runs on a worker; the
         * loop sees the change before its next row.
         */
        private volatile State state = State.PENDING;

        /** The asset folder of the items; the built list's folder (and its id when none is given). */
        public String path;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String creator, info, annotation, image, date, description, version, sourceDir, sourceFile;

        public PlaylistExpander(Context context) {
            // Stored in the static field shared by every expander. The application context is
            // kept, not the Activity, since the field outlives any screen. readM3u opens assets
            // through it, so an asset M3U row needs some expander built this way first.
            appContext = context.getApplicationContext();
            this.id = null;
            this.title = null;
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            // path starts as the id, so asset M3U files are looked up in the folder named by the
            // id unless path is reassigned.
            this.path = id;
        }

        /** Adds one item per row of the four string-array resources. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The loop runs over files' length, so the other three arrays must be at least as
            // long. State is not touched, so build() works without expand.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromToken(types[i])));
            }
            return this;
        }

        /**
         * Adds the rows, each M3U row (an asset in path, or an http URL) replaced by its entries. Runs on a
         * worker thread and stops between rows once cancelled; an unreadable M3U file fails the expansion
         * (build() then returns null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays CANCELLED and the loop below adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
                    if (type == AudioItem.TrackType.M3U) {
                        // The M3U row's own title is dropped; each entry takes the row's
                        // description.
                        readM3u(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                // If cancel came during a row, the state stays CANCELLED. The items added so far
                // remain, and build() still returns them.
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        private void readM3u(String file, String description) throws IOException {
            // For an asset, path "juz" and file "a.m3u" open "juz/a.m3u"; a null or empty path
            // opens "a.m3u" at the asset root.
            InputStream in = isWebUri(file) ? new URL(file).openStream()
                    : appContext.getAssets().open(path == null || path.isEmpty() ? file : path + "/" + file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String entryTitle = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // The text after the first comma titles the next entry only:
                    // "#EXTINF:95,Intro" gives "Intro". With no comma, the next entry falls back
                    // to its file name.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Without a title, the part after the last slash names the entry:
                        // "audio/01.mp3" gives "01.mp3". A line with no slash is used whole, since
                        // lastIndexOf returns -1.
                        String name = entryTitle != null ? entryTitle : line.substring(line.lastIndexOf('/') + 1);
                        items.add(new AudioItem(name, description, line,
                                isWebUri(line) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                        entryTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private static boolean isWebUri(String uri) {
            return uri.startsWith("http://") || uri.startsWith("https://");
        }

        /** The list built so far (id = the given id, else path; folder = path), or null when expanding failed. */
        public Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            // Copied, so items a later expand adds do not reach a Playlist already built.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id != null ? id : path;
            playlist.title = title;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.date = date;
            playlist.description = description;
            playlist.version = version;
            playlist.sourceDir = sourceDir;
            playlist.sourceFile = sourceFile;
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Called from the main thread; expand() stops at its next row. */
        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * The playlist file of a playlist manager: JSON in the app's private files, its save time the file's
     * modification time. A manager cancels a read by setting state to CANCELLED from the main thread.
     */
    public static class PlaylistStore {

        /**
         * Same life cycle as the expander's: begin and end never overwrite CANCELLED.
         */
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * A manager writes CANCELLED from the main thread while open or write runs elsewhere.
         * Neither stops early on it; they only leave the state CANCELLED.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** When the opened file was saved (ms since the epoch). */
        public long timestamp;

        /**
         * Set only by the one-argument constructor, which write needs.
         */
        private Playlist playlist;
        /**
         * Filled by open and read by toPlaylist, so open must come first.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it cannot be parsed. */
        public void open(Context context, String fileName) throws IOException {
            begin();
            try {
                File file = context.getFileStreamPath(fileName);
                // A missing file throws FileNotFoundException, an IOException, which the catch
                // below turns into FAILED before rethrowing.
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is read into memory, then decoded as UTF-8, matching what write
                // stores.
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = file.lastModified();
                end(StoreState.DONE);
            } catch (JSONException e) {
                end(StoreState.FAILED);
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                end(StoreState.FAILED);
                throw e;
            }
        }

        /** The playlist of the opened file. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file opened");
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // A key saved as null is absent from the file, so title and description come
                    // back null through their fallbacks. uri and trackType are required, and
                    // trackType must be an enum constant name exactly as write stores it.
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null), track.getString("uri"),
                            AudioItem.TrackType.valueOf(track.getString("trackType")));
                    // Without a fallback, optString gives "" for a missing key, so an artist,
                    // album or year saved as null reads back as "".
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.creator = json.optString("creator", null);
                loaded.info = json.optString("info", null);
                loaded.annotation = json.optString("annotation", null);
                loaded.image = json.optString("image", null);
                loaded.date = json.optString("date", null);
                loaded.description = json.optString("description", null);
                loaded.version = json.optString("version", null);
                loaded.sourceDir = json.optString("sourceDir", null);
                loaded.sourceFile = json.optString("sourceFile", null);
                // An unknown mode name throws IllegalArgumentException, which the catch below
                // turns into IOException.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored as saved, with no range check; the shuffled order is not stored, so it
                // is redrawn with this track first.
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the store's playlist to the app-private file fileName. */
        public void write(Context context, String fileName) throws IOException {
            begin();
            try {
                JSONObject root = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file.
                root.put("id", playlist.id);
                root.put("title", playlist.title);
                root.put("folder", playlist.folder);
                root.put("creator", playlist.creator);
                root.put("info", playlist.info);
                root.put("annotation", playlist.annotation);
                root.put("image", playlist.image);
                root.put("date", playlist.date);
                root.put("description", playlist.description);
                root.put("version", playlist.version);
                root.put("sourceDir", playlist.sourceDir);
                root.put("sourceFile", playlist.sourceFile);
                root.put("shuffleMode", playlist.shuffleMode.name());
                root.put("repeatMode", playlist.repeatMode.name());
                root.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                // Tracks are saved in list order, not play order.
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("trackType", item.trackType.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                root.put("tracks", tracks);
                File file = context.getFileStreamPath(fileName);
                // Replaces any earlier file of that name with one write of the UTF-8 JSON text.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Taken after close, so it matches what open later reports for this file.
                timestamp = file.lastModified();
                end(StoreState.DONE);
            } catch (JSONException e) {
                end(StoreState.FAILED);
                throw new IOException("Cannot write playlist file: " + fileName, e);
            } catch (IOException e) {
                end(StoreState.FAILED);
                throw e;
            }
        }

        /** A cancel that came first is kept. */
        private void begin() {
            // A cancel set before the call survives, so the state still reads CANCELLED after a
            // successful read or write.
            if (state != StoreState.CANCELLED) {
                state = StoreState.RUNNING;
            }
        }

        private void end(StoreState endState) {
            if (state != StoreState.CANCELLED) {
                state = endState;
            }
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }
    }
}
