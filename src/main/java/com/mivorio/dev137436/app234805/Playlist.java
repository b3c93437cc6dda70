package com.mivorio.dev137436.app234805;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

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
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a radio screen, with the current track, the shuffle and repeat modes and the
 * player's state. Built from the screen's resource arrays by Builder, which expands .pls and .m3u
 * entries, and kept in app storage by PlaylistStorage.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** AUTOMATIC: build() fetches and expands .pls and .m3u entries. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track has ended. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    private static Random random;

    public String id;
    public String title;
    public String folder;
    public String artist;
    public String artworkUrl;
    public String album;
    public String genre;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Sets up the random source that shuffle draws from. */
    public static void initialize() {
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /** True when an entry of the arrays is a .pls or .m3u playlist that has to be fetched. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The key of the item's entry in the audio cache: its address. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** True when the other list is this same playlist (the same id), whatever its contents. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True for this instance, or a playlist with the same id and the same items in order. */
    public boolean isIdentical(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Moves to the previous track, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        return true;
    }

    /**
     * Moves to the next track: a random other one in shuffle mode, else the following one. When
     * a track ends, repeat ONE_TRACK keeps it, and after the last one the list starts again only
     * with ALL_TRACKS; otherwise this returns false and the index stays. The user's next always
     * moves on.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            initialize();
            int index = random.nextInt(items.size() - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the entries of the resource arrays. build() runs on the caller's
     * thread; with expandMode AUTOMATIC it fetches each .pls or .m3u entry and puts its tracks in
     * its place. cancel() may be called from another thread: build() then returns null at once.
     */
    public static class Builder {
        private enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public String name;
        public String id;
        public String artist;
        public String artworkUrl;
        public String album;
        public String genre;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> entries = new ArrayList<>();
        private volatile State state = State.PENDING;

        /** A builder for the screen: its id is the screen's class name. */
        public Builder(Context context) {
            this(context.getClass().getName(), null);
        }

        public Builder(String id, String title) {
            this.id = id;
            this.name = title;
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes,
                                 int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                                 String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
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

        public synchronized void cancel() {
            state = State.CANCELLED;
            notifyAll();
        }

        /** The playlist, or null when it was cancelled or a playlist entry could not be fetched. */
        public Playlist build() {
            synchronized (this) {
                if (state != State.PENDING) {
                    return null;
                }
                state = State.RUNNING;
            }
            List<AudioItem> items = new ArrayList<>();
            try {
                for (AudioItem entry : entries) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (entry.type == AudioItem.Type.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                        items.addAll(expand(entry));
                    } else {
                        items.add(entry);
                    }
                }
            } catch (IOException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = State.FINISHED;
                }
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = name;
            playlist.artist = artist;
            playlist.artworkUrl = artworkUrl;
            playlist.album = album;
            playlist.genre = genre;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.FINISHED;
            }
            return playlist;
        }

        /** The tracks of a .pls or .m3u playlist at the entry's address. */
        private List<AudioItem> expand(AudioItem entry) throws IOException {
            List<String> lines = fetch(entry.uri);
            List<AudioItem> tracks = new ArrayList<>();
            boolean pls = !lines.isEmpty() && lines.get(0).trim().equalsIgnoreCase("[playlist]");
            if (pls) {
                // FileN=, TitleN= and LengthN= lines, numbered from 1
                for (int n = 1; ; n++) {
                    String file = plsValue(lines, "File" + n);
                    if (file == null) {
                        break;
                    }
                    tracks.add(track(entry, resolve(entry.uri, file), plsValue(lines, "Title" + n),
                            plsValue(lines, "Length" + n)));
                }
            } else {
                String extTitle = null;
                String extLength = null;
                for (String raw : lines) {
                    String line = raw.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        extLength = line.substring(8, comma < 0 ? line.length() : comma);
                        extTitle = comma < 0 ? null : line.substring(comma + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(track(entry, resolve(entry.uri, line), extTitle, extLength));
                        extTitle = null;
                        extLength = null;
                    }
                }
            }
            return tracks;
        }

        /** A track of a fetched playlist: a length of -1 or none is a live stream. */
        private static AudioItem track(AudioItem entry, String uri, String title, String length) {
            int seconds = -1;
            try {
                seconds = length == null ? -1 : Integer.parseInt(length.trim());
            } catch (NumberFormatException e) {
                // no length
            }
            return new AudioItem(uri, TextUtils.isEmpty(title) ? entry.title : title.trim(),
                    entry.description, seconds < 0 ? AudioItem.Type.STREAM : AudioItem.Type.FILE);
        }

        private static String plsValue(List<String> lines, String key) {
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase(key)) {
                    return line.substring(equals + 1).trim();
                }
            }
            return null;
        }

        private static String resolve(String base, String address) throws IOException {
            return new URL(new URL(base), address).toString();
        }

        /**
         * The lines at the address. They are read on a thread of their own, so that cancel() ends
         * the wait at once: a blocked read cannot be interrupted, and it ends with its timeout.
         */
        @SuppressWarnings("unchecked")
        private List<String> fetch(final String address) throws IOException {
            final Object[] result = new Object[1];
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    Object lines;
                    try {
                        lines = read(address);
                    } catch (IOException e) {
                        lines = e;
                    }
                    synchronized (Builder.this) {
                        result[0] = lines;
                        Builder.this.notifyAll();
                    }
                }
            }, "Playlist.Builder " + address);
            reader.setDaemon(true);
            reader.start();
            synchronized (this) {
                while (result[0] == null && state != State.CANCELLED) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
            }
            if (result[0] instanceof IOException) {
                throw (IOException) result[0];
            }
            if (result[0] == null) {
                throw new IOException("Cancelled");
            }
            return (List<String>) result[0];
        }

        private List<String> read(String address) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            try {
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + ": HTTP " + http.getResponseCode());
                }
                List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        http.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        lines.add(line);
                    }
                }
                return lines;
            } finally {
                http.disconnect();
            }
        }
    }

    /**
     * The playlist's file in app storage, as JSON with the time it was saved. state may be set to
     * CANCELLED from another thread to stop a load or save.
     */
    public static class PlaylistStorage {
        public enum StorageState {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        public volatile StorageState state = StorageState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject data;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            state = StorageState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                timestamp = data.getLong("timestamp");
                playlist = null;
                state = StorageState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = StorageState.FAILED;
            }
        }

        /** Writes the playlist with the current time, replacing the file only when complete. */
        public void save(Context context, String filename) throws IOException {
            state = StorageState.SAVING;
            File file = context.getFileStreamPath(filename);
            File temp = new File(file.getPath() + ".tmp");
            try {
                timestamp = System.currentTimeMillis();
                byte[] json = toJson().toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(json);
                }
                if (isCancelled()) {
                    temp.delete();
                    return;
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                state = StorageState.DONE;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
        }

        /** The playlist that was loaded, or the one given to be saved. */
        public Playlist toPlaylist(Context context) {
            if (playlist == null && data != null) {
                try {
                    playlist = fromJson(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    state = StorageState.FAILED;
                }
            }
            return playlist;
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("artist", playlist.artist);
            json.put("artworkUrl", playlist.artworkUrl);
            json.put("album", playlist.album);
            json.put("genre", playlist.genre);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("uri", item.uri);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("description", item.description);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("items", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.artist = json.optString("artist", null);
            playlist.artworkUrl = json.optString("artworkUrl", null);
            playlist.album = json.optString("album", null);
            playlist.genre = json.optString("genre", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
