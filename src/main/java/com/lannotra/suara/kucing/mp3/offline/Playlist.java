package com.lannotra.suara.kucing.mp3.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of audio items with a current index, a play order and a repeat mode. Built by a
 * Creator, an Expander (from the track arrays) or from a Loader that read a saved file.
 */
public class Playlist {

    public enum Source {
        AUTOMATIC
    }

    public enum Order {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a user's step, AUTOMATIC the step at the end of a track.
     */
    public enum Advance {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The loader whose file the last loaded playlist was read from, kept until resetLoader.
     */
    private static Loader lastLoader;

    public String id;
    public String name;
    public String folder;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    /**
     * The order as it was in the saved file; null for a playlist not read from a file.
     */
    public Order savedOrder;
    public Source source;
    public Order order = Order.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Creator.LoadState loadState;
    public AudioService.State playerState = AudioService.State.Stopped;
    public int settings;
    public int mode;
    public int position;
    public Map<String, String> extras;
    /**
     * When the tracks were read from the resources; the saved file's age is counted from it.
     */
    public long timestamp;
    private int current = -1;

    Playlist() {
    }

    public Playlist(Loader loader, Context context) {
        JSONObject o = loader.json;
        id = o.optString("id", null);
        name = o.optString("name", null);
        folder = o.optString("folder", null);
        source = valueOf(Source.class, o.optString("source", null));
        order = valueOf(Order.class, o.optString("order", null));
        savedOrder = order;
        repeatMode = valueOf(RepeatMode.class, o.optString("repeatMode", null));
        loadState = Creator.LoadState.LOADED;
        settings = o.optInt("settings");
        mode = o.optInt("mode");
        position = o.optInt("position");
        timestamp = o.optLong("timestamp");
        current = o.optInt("current", -1);
        JSONArray a = o.optJSONArray("items");
        if (a != null) {
            items = new ArrayList<>(a.length());
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.optJSONObject(i);
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = j.optString("uri", null);
                b.title = j.optString("title", null);
                b.description = j.optString("description", null);
                b.type = valueOf(AudioItem.Type.class, j.optString("type", null));
                b.artist = j.optString("artist", null);
                b.album = j.optString("album", null);
                b.year = j.optString("year", null);
                items.add(b.build());
            }
        }
        a = o.optJSONArray("shuffleOrder");
        if (a != null) {
            shuffleOrder = new ArrayList<>(a.length());
            for (int i = 0; i < a.length(); i++) {
                shuffleOrder.add(a.optInt(i));
            }
        }
        JSONObject e = o.optJSONObject("extras");
        if (e != null) {
            extras = new HashMap<>();
            for (Iterator<String> keys = e.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, e.optString(key));
            }
        }
        lastLoader = loader;
    }

    private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
        return name == null ? null : Enum.valueOf(type, name);
    }

    /**
     * True when the activity's saved playlist file, named after its class (for example
     * Audio495309_playlist.json), exists.
     */
    public static boolean hasSavedState(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public static void resetLoader() {
        lastLoader = null;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrent() {
        return getItem(current);
    }

    public int currentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        current = index;
    }

    public boolean isCurrent(int index) {
        return current == index;
    }

    public boolean isSameAs(Playlist playlist) {
        return playlist != null && Equality.equal(id, playlist.id);
    }

    /**
     * Makes a new random order that starts with the current track.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(current)) {
            shuffleOrder.remove(Integer.valueOf(current));
            shuffleOrder.add(0, current);
        }
    }

    /**
     * The play order, or null for the item order.
     */
    private List<Integer> playOrder() {
        if (order != Order.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Moves to the next track in the play order and returns its index. At a track's end ONE_TRACK
     * repeats it, and after the last track OFF gives -1 and leaves the current index alone; every
     * other step past the last track wraps to the first.
     */
    public int next(Advance advance) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current)) {
            return current;
        }
        List<Integer> o = playOrder();
        int p = (isValidIndex(current) ? (o == null ? current : o.indexOf(current)) : -1) + 1;
        if (p >= n) {
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            p = 0;
        }
        current = o == null ? p : o.get(p);
        return current;
    }

    /**
     * Moves to the previous track in the play order, wrapping from the first to the last.
     */
    public int previous() {
        int n = size();
        if (n == 0) {
            return -1;
        }
        List<Integer> o = playOrder();
        int p = isValidIndex(current) ? (o == null ? current : o.indexOf(current)) : 0;
        p = (p + n - 1) % n;
        current = o == null ? p : o.get(p);
        return current;
    }

    public static class Creator {

        public enum LoadState {
            LOADING,
            CANCELLED,
            LOADED
        }

        public String id;
        public String name;
        public String folder;
        public List<AudioItem> items;
        public Source source;
        public Order order = Order.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public LoadState loadState;

        public Creator(Context context) {
            name = context.getClass().getSimpleName();
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.folder = folder;
            p.items = items;
            p.source = source;
            p.order = order;
            p.repeatMode = repeatMode;
            p.timestamp = timestamp;
            p.loadState = loadState;
            return p;
        }
    }

    /**
     * Builds a playlist's tracks from the four parallel track arrays.
     */
    public static class Expander {

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        public String folder;
        public int settings;
        public int mode;
        public int position;
        public Map<String, String> extras;
        private final String id;
        private final String name;
        private List<AudioItem> items;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Arrays of unequal length add nothing, and build then gives null.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled() || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                return this;
            }
            state = State.RUNNING;
            items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = files[i];
                b.title = titles[i];
                b.description = descriptions[i];
                b.type = AudioItem.Type.valueOf(types[i]);
                items.add(b.build());
            }
            return this;
        }

        public Playlist build() {
            if (isCancelled() || items == null) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.folder = folder;
            p.items = items;
            p.source = Source.AUTOMATIC;
            p.loadState = Creator.LoadState.LOADED;
            p.timestamp = System.currentTimeMillis();
            p.settings = settings;
            p.mode = mode;
            p.position = position;
            p.extras = extras;
            state = State.DONE;
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist's saved file, a JSON object.
     */
    public static class Loader {

        public enum State {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            ERROR
        }

        public volatile State state = State.IDLE;
        /**
         * The playlist's timestamp, read from or written to the file.
         */
        public long timestamp;
        private JSONObject json;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A file that is not valid JSON ends in ERROR without throwing.
         */
        public void read(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(out.toString("UTF-8"));
                timestamp = json.optLong("timestamp");
                state = State.LOADED;
            } catch (JSONException e) {
                state = State.ERROR;
            }
        }

        public void write(DataOutputStream dos) throws IOException {
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                o.put("id", p.id);
                o.put("name", p.name);
                o.put("folder", p.folder);
                o.put("source", p.source == null ? null : p.source.name());
                o.put("order", p.order == null ? null : p.order.name());
                o.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
                o.put("settings", p.settings);
                o.put("mode", p.mode);
                o.put("position", p.position);
                o.put("timestamp", timestamp);
                o.put("current", p.current);
                if (p.items != null) {
                    JSONArray a = new JSONArray();
                    for (AudioItem item : p.items) {
                        JSONObject j = new JSONObject();
                        j.put("uri", item.uri);
                        j.put("title", item.title);
                        j.put("description", item.description);
                        j.put("type", item.type == null ? null : item.type.name());
                        j.put("artist", item.artist);
                        j.put("album", item.album);
                        j.put("year", item.year);
                        a.put(j);
                    }
                    o.put("items", a);
                }
                if (p.shuffleOrder != null) {
                    o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                if (p.extras != null) {
                    o.put("extras", new JSONObject(p.extras));
                }
                dos.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
