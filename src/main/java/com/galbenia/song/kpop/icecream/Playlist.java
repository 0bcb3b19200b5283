/*
 * Holds a playlist in memory and moves it to and from JSON in the app's private files.
 * PlaylistFile.load parses a file into a new Playlist, and the public Playlist constructor then
 * copies it out. PlaylistFile.save serializes one back. PlaylistBuilder assembles a playlist from
 * parallel string arrays. Both helpers expose a volatile state that another thread can set to
 * CANCELLED. The track loops in load and createFiles check it between tracks, and the helpers move
 * to LOADED or ASSEMBLED only if it is still not cancelled.
 */
package com.galbenia.song.kpop.icecream;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, source, artwork and tracks.
 */
public class Playlist {

    /**
     * Immutable track record. When it is read by load, any absent field becomes an empty string
     * instead of null, because optString is used.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String playlistId;
    public final String source;
    public String artworkOnline;
    public String artworkOnlineMid;
    public String artworkOnlineLarge;
    public String artworkOnlineMax;
    /**
     * The reference is final but the list is not. The public constructor and assemble fill it with
     * addAll, which shares the immutable Track objects.
     */
    public final List<Track> tracks = new ArrayList<Track>();

    Playlist(String playlistId, String source) {
        this.playlistId = playlistId;
        this.source = source;
    }

    /**
     * The playlist of a loaded file.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Needs file.playlist to be non-null, which holds after any load that parsed. A cancelled
        // load also sets it, possibly with only some of its tracks, so callers check the file's
        // state first.
        this(file.playlist.playlistId, file.playlist.source);

        artworkOnline = file.playlist.artworkOnline;
        artworkOnlineMid = file.playlist.artworkOnlineMid;
        artworkOnlineLarge = file.playlist.artworkOnlineLarge;
        artworkOnlineMax = file.playlist.artworkOnlineMax;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist in the app's private files: one JSON object with "playlistId", "source",
     * "artworkOnline", "artworkOnlineMid", "artworkOnlineLarge", "artworkOnlineMax" and "tracks",
     * an array of {"file", "title", "description", "type"}. Only "playlistId" and "tracks" must be
     * there. The file's modification time is when it was created.
     */
    public static class PlaylistFile {

        public enum State {
            LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED
        }

        /**
         * Volatile because another thread may set it to CANCELLED while load runs.
         */
        public volatile State state;

        public long created;

        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * FileNotFoundException when there is no such file, IOException when it can't be read,
         * state FAILED when it holds no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;

            File file = context.getFileStreamPath(filename);
            // A missing file throws FileNotFoundException here, before created or playlist change,
            // and the state stays LOADING.
            byte[] data = new AtomicFile(file).readFully();

            created = file.lastModified();

            try {
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                // A missing "tracks" or "playlistId" throws JSONException and ends as FAILED. The
                // other keys fall back to empty strings through opt calls.
                JSONArray array = json.getJSONArray("tracks");
                Playlist loaded = new Playlist(json.getString("playlistId"), json.optString("source"));

                loaded.artworkOnline = json.optString("artworkOnline");
                loaded.artworkOnlineMid = json.optString("artworkOnlineMid");
                loaded.artworkOnlineLarge = json.optString("artworkOnlineLarge");
                loaded.artworkOnlineMax = json.optString("artworkOnlineMax");

                // A cancel stops the loop early, leaving only the tracks read so far.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);

                    loaded.tracks.add(new Track(track.optString("file"), track.optString("title"),
                                                track.optString("description"), track.optString("type")));
                }

                // Assigned even after a cancel, so a partial playlist can be visible while the
                // state says CANCELLED.
                playlist = loaded;

                // Keeps a CANCELLED set during parsing from being overwritten.
                if (!isCancelled())
                    state = State.LOADED;

            } catch (JSONException e) {
                // The failure is reported through the state rather than thrown, so callers must
                // check for FAILED after a normal return.
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;

            String text;

            try {
                JSONArray array = new JSONArray();

                // org.json drops a key whose value is null, so a null field is left out of the
                // file and comes back from load as an empty string.
                for (Track track : playlist.tracks)
                    array.put(new JSONObject()
                              .put("file", track.file)
                              .put("title", track.title)
                              .put("description", track.description)
                              .put("type", track.type));

                text = new JSONObject()
                    .put("playlistId", playlist.playlistId)
                    .put("source", playlist.source)
                    .put("artworkOnline", playlist.artworkOnline)
                    .put("artworkOnlineMid", playlist.artworkOnlineMid)
                    .put("artworkOnlineLarge", playlist.artworkOnlineLarge)
                    .put("artworkOnlineMax", playlist.artworkOnlineMax)
                    .put("tracks", array)
                    .toString();

            } catch (JSONException e) {
                // Wrapping the error gives callers a single IOException path for both
                // serialization and write failures.
                state = State.FAILED;
                throw new IOException(e);
            }

            // MODE_PRIVATE replaces any earlier content. The file's new modification time becomes
            // created on the next load.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }

            // Reached only when write and close succeed. An exception from either leaves the state
            // at SAVING.
            state = State.SAVED;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistBuilder {

        public enum State {
            EXPANDING, SAVING, CANCELLED, ASSEMBLED
        }

        public volatile State state = State.EXPANDING;

        public String artworkOnline;
        public String artworkOnlineMid;
        public String artworkOnlineLarge;
        public String artworkOnlineMax;

        private final String playlistId;
        private final String source;
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistBuilder(String playlistId, String source) {
            this.playlistId = playlistId;
            this.source = source;
        }

        /**
         * One track for each file, with the title, description and type of the same index; one
         * that an array lacks is empty.
         */
        public PlaylistBuilder createFiles(String[] files, String[] titles, String[] descriptions, String[] types) {

            // The count of files sets the number of tracks. A cancel stops the loop and keeps the
            // tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));

            return this;
        }

        /**
         * For example, with two titles, index 3 gets "" instead of throwing
         * ArrayIndexOutOfBoundsException.
         */
        private static String at(String[] values, int i) {
            return (i < values.length ? values[i] : "");
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A playlist is returned even after a cancel, possibly with only part of its tracks.
         * Callers must check isCancelled before using it.
         */
        public Playlist assemble() {
            Playlist playlist = new Playlist(playlistId, source);

            playlist.artworkOnline = artworkOnline;
            playlist.artworkOnlineMid = artworkOnlineMid;
            playlist.artworkOnlineLarge = artworkOnlineLarge;
            playlist.artworkOnlineMax = artworkOnlineMax;
            playlist.tracks.addAll(tracks);

            if (!isCancelled())
                state = State.ASSEMBLED;

            return playlist;
        }
    }
}
