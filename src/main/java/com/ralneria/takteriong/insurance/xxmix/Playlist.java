package com.ralneria.takteriong.insurance.xxmix;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of the audio screen with the play order: the current track, the shuffle order and
 * the repeat mode. The screen and AudioService share one Playlist object.
 */
public class Playlist {

    /** The folder in the app's assets that holds the bundled tracks. */
    public static final String ASSET_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: built by the app from its track arrays; EXPANDED: built by the playlist manager. */
    public enum PlaylistSource { AUTOMATIC, EXPANDED }

    /** Why the playlist moves on: the user asked, the track ended, or the track could not be played. */
    public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

    private static final Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String description;
    public int version;
    public String author;
    public String category;
    public PlaylistSource source;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long createdTime;
    public PlaylistStatus loadState = PlaylistStatus.UNKNOWN;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a FileTask has loaded.
     */
    public Playlist(FileTask task, Context context) {
        JSONObject o = task.json;
        id = optString(o, "id");
        name = optString(o, "name");
        title = optString(o, "title");
        description = optString(o, "description");
        version = o.optInt("version");
        author = optString(o, "author");
        category = optString(o, "category");
        String s = optString(o, "source");
        source = s == null ? null : PlaylistSource.valueOf(s);
        folder = optString(o, "folder");
        shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
        createdTime = o.optLong("createdTime");
        currentIndex = o.optInt("currentIndex", -1);
        JSONArray order = o.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); ++i) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        JSONArray list = o.optJSONArray("items");
        if (list != null) {
            items = new ArrayList<>(list.length());
            for (int i = 0; i < list.length(); ++i) {
                JSONObject item = list.optJSONObject(i);
                String type = optString(item, "type");
                items.add(new AudioItem(optString(item, "url"), optString(item, "title"),
                        optString(item, "description"), optString(item, "artist"),
                        optString(item, "album"), optString(item, "year"),
                        type == null ? null : AudioItem.AudioItemType.valueOf(type)));
            }
        }
        loadState = PlaylistStatus.FRESH;
    }

    private static String optString(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("title", title);
        o.put("description", description);
        o.put("version", version);
        o.put("author", author);
        o.put("category", category);
        o.put("source", source == null ? null : source.name());
        o.put("folder", folder);
        o.put("shuffleMode", shuffleMode.name());
        o.put("repeatMode", repeatMode.name());
        o.put("createdTime", createdTime);
        o.put("currentIndex", currentIndex);
        if (shuffleOrder != null) {
            o.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        if (items != null) {
            JSONArray list = new JSONArray();
            for (AudioItem item : items) {
                JSONObject i = new JSONObject();
                i.put("url", item.url);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                i.put("type", item.type == null ? null : item.type.name());
                list.put(i);
            }
            o.put("items", list);
        }
        return o;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The URI of the item at index, its url; the audio cache keys its files by it. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order. When a track has ended (COMPLETED), ONE_TRACK stays on
     * it. Past the last track the list wraps around for ALL_TRACKS or a MANUAL move; otherwise
     * the current track is kept and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = position(currentIndex) + 1;
        if (position >= size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; from the first (or from none) to the last.
     */
    public void previous() {
        if (size() == 0) {
            return;
        }
        int position = position(currentIndex) - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = trackAt(position);
    }

    /**
     * Makes a new random play order of all tracks. The current track comes first, so every other
     * track follows it once.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); ++i) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /** The place of a track in play order, -1 for none. */
    private int position(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int trackAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * The same logical playlist: the same id, whatever its tracks, modes or state.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Playlists are shared by the screen and AudioService, so they are changed on the main thread
     * only.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is changed off the main thread");
        }
    }

    /**
     * True when the playlist manager loads and expands the playlist; false when the screen builds
     * it from the track arrays itself.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Reads a playlist from, or writes it to, an app-private JSON file.
     */
    public static class FileTask {
        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the loaded file was last written. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public FileTask() {
            this(null);
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; Playlist(FileTask, Context) then makes the playlist of it.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is no JSON
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        public void write(DataOutputStream output) throws IOException {
            try {
                output.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the track arrays, with the header given.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile State state = State.PENDING;
        public final String id;
        public final String title;
        public String description;
        public int version;
        public String author;
        public String category;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the parallel arrays. Arrays of different lengths, or a type
         * that names no AudioItemType, leave the expander in ERROR.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                state = State.ERROR;
                return this;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                    builder.url = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.AudioItemType.valueOf(types[i]);
                    items.add(builder.build());
                }
            } catch (IllegalArgumentException e) {
                state = State.ERROR;
            }
            return this;
        }

        /** The playlist, or null when cancelled or in error. */
        public Playlist build() {
            if (state == State.CANCELLED || state == State.ERROR) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.category = category;
            playlist.source = PlaylistSource.EXPANDED;
            playlist.folder = ASSET_FOLDER;
            playlist.createdTime = System.currentTimeMillis();
            playlist.items = new ArrayList<>(items);
            playlist.loadState = PlaylistStatus.EXPANDED;
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist from fields the caller fills in.
     */
    public static class PlaylistBuilder {
        public enum BuildState { RUNNING, CANCELLED, DONE }

        public String name;
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public volatile BuildState state;
        public long timestamp;

        public PlaylistBuilder(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.id = id;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items;
            playlist.createdTime = timestamp;
            playlist.folder = ASSET_FOLDER;
            return playlist;
        }
    }
}
