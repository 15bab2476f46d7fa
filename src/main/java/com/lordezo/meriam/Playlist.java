package com.lordezo.meriam;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that decide
 * which track comes next. Built by a {@link PlaylistExpander}, stored by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the user asked for it, or the current track came to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random;

    String id;
    String title;
    String description;
    String author;
    String category;
    String coverArt;
    String baseUrl;
    String localDir;
    String version;
    String created;
    String supplierScriptName;
    String supplierFilesName;
    String supplierVariableSegmentsId;
    /** The asset folder that bundled tracks are read from. */
    String audioFolder;
    /** The screen that shows this playlist. */
    String className;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The order in which the items play while shuffled; a permutation of their indexes. */
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    /**
     * Prepares the shared state that shuffling uses before a playlist is synchronised with the
     * service.
     */
    static synchronized void prepareSync() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the track types name a remote M3U playlist, which only expanding can turn into
     * tracks.
     */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST
                    && files[i].length() > 0) {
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

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, by id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean isEquivalent(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Equivalent, and at the same track. */
    public boolean matches(Playlist other) {
        return isEquivalent(other) && currentIndex == other.currentIndex;
    }

    /**
     * Draws a new play order; the current track keeps playing and the others follow in random
     * order.
     */
    public void shuffle() {
        prepareSync();
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the track that plays next. A finished track plays again on ONE_TRACK; past the
     * last one the list starts over on ALL_TRACKS or when the user asks, and otherwise stops.
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track that played before; from the first one it goes round to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size();
    }

    private int positionOf(int index) {
        return isShuffled() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? order.get(position) : position;
    }

    /**
     * Builds a playlist from track arrays. A remote M3U item is fetched over HTTP and replaced by
     * the tracks it lists, so build must run off the main thread when the tracks hold one.
     */
    public static class PlaylistExpander {

        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        private volatile ExpanderState state = ExpanderState.PENDING;

        String id;
        String title;
        String description;
        String author;
        String category;
        String coverArt;
        String baseUrl;
        String localDir;
        String version;
        String created;
        String supplierScriptName;
        String supplierFilesName;
        String supplierVariableSegmentsId;
        /** The playlist's asset folder; it names the playlist when no id is given. */
        String path;
        String className;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /**
         * @return the playlist, or null when cancelled or when an M3U item could not be fetched
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : path;
            playlist.audioFolder = path != null ? path : id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.coverArt = coverArt;
            playlist.baseUrl = baseUrl;
            playlist.localDir = localDir;
            playlist.version = version;
            playlist.created = created;
            playlist.supplierScriptName = supplierScriptName;
            playlist.supplierFilesName = supplierFilesName;
            playlist.supplierVariableSegmentsId = supplierVariableSegmentsId;
            playlist.className = className;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(types[i]));
                if (item.type != AudioItem.TrackType.REMOTE_PLAYLIST) {
                    playlist.items.add(item);
                }
                else if (!fetchTracks(item, playlist.items)) {
                    return null;
                }
                if (isCancelled()) {
                    return null;
                }
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = ExpanderState.DONE;
            return playlist;
        }

        /**
         * Reads the M3U file that the item names and adds a remote track for each entry, titled by
         * its #EXTINF line when it has one.
         */
        private boolean fetchTracks(AudioItem m3u, List<AudioItem> tracks) {
            HttpURLConnection connection = null;
            try {
                URL base = new URL(m3u.uri);
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String trackTitle = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        tracks.add(new AudioItem(uri, trackTitle != null ? trackTitle : line,
                                m3u.description, AudioItem.TrackType.REMOTE_FILE));
                        trackTitle = null;
                    }
                }
                reader.close();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files. The file's age, from its
     * modification time, is what the managers compare with their maximum age.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;

        /** When the file read by readHeader was last written, in milliseconds since the epoch. */
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its time stamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist
         */
        public void readHeader(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = context.getFileStreamPath(fileName).lastModified();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * @return the playlist read by readHeader, or null when cancelled
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.coverArt = json.optString("coverArt", null);
                result.audioFolder = json.optString("audioFolder", null);
                result.className = json.optString("className", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                if (result.shuffleMode == ShuffleMode.SHUFFLE) {
                    result.shuffle();
                }
                state = LoaderState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void write(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("coverArt", playlist.coverArt);
                out.put("audioFolder", playlist.audioFolder);
                out.put("className", playlist.className);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("items", tracks);
                FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                file.write(out.toString().getBytes("UTF-8"));
                file.close();
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
