/*
 * Exercises PlaylistManager's load, expand, save and cancel actions under Robolectric. Each test
 * writes JSON into app files, runs intents through host, and checks the one broadcast and the
 * static LoadStatus. Saved output is read back through PlaylistFile and Playlist. run clears the
 * recorded broadcasts first and asserts that exactly one arrives.
 */
package com.galbenia.song.kpop.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PLAYLIST = "{\"playlistId\": \"kpop-hits\", \"source\": \"hand\", \"artworkOnline\": \"a.png\","
        + " \"tracks\": [{\"file\": \"song.mp3\", \"title\": \"Song\", \"description\": \"A song\", \"type\": \"audio\"}]}";
    private static final String BROADCAST = "Audioplayer_1598655198_76cd97ecca.PlaylistManager.broadcast.";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /**
     * Mode 0 opens the file private to the app and replaces any earlier content.
     */
    private void write(String filename, String text) throws Exception {
        try (FileOutputStream out = host.app.openFileOutput(filename, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, host.app, PlaylistManager.class)
            .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent run(Intent intent) throws Exception {
        host.broadcasts.clear();
        host.start(intent);
        host.run();
        // Every action tested through run is expected to answer with exactly one broadcast.
        assertEquals(1, host.broadcasts.size());
        return host.broadcasts.get(0);
    }

    private LoadStatus status() {
        return PlaylistManager.getStatus(host.app);
    }

    private Playlist load(String filename) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, filename);
        return new Playlist(file, host.app);
    }

    @Test
    public void loadGivesFreshPlaylistsAndRefusesStaleMissingOrBadOnes() throws Exception {
        write("hits.playlist", PLAYLIST);
        Intent loaded = run(intent(PlaylistManager.ACTION_LOAD, "hits.playlist"));
        // The +1 in the substring skips the separator after the package prefix, leaving the part
        // the test compares.
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction().substring(Host.PACKAGE.length() + 1));
        assertEquals("kpop-hits", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(LoadStatus.FRESH, status());
        assertEquals("Song", PlaylistManager.getCurrentPlaylist().tracks.get(0).title);

        // Dates the file two days back (2 × 86,400,000 ms), so a plain load refuses it as STALE.
        host.app.getFileStreamPath("hits.playlist").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                     run(intent(PlaylistManager.ACTION_LOAD, "hits.playlist")).getAction());
        assertEquals(LoadStatus.STALE, status());

        // createLoadIntent turns the age check off.
        run(PlaylistManager.createLoadIntent(host.app, "hits.playlist"));
        assertEquals(LoadStatus.FRESH, status());

        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                     run(intent(PlaylistManager.ACTION_LOAD, "missing.playlist")).getAction());
        assertEquals(LoadStatus.NOT_FOUND, status());

        // A JSON array instead of an object loads nothing.
        write("bad.playlist", "[\"not a playlist\"]");
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                     run(intent(PlaylistManager.ACTION_LOAD, "bad.playlist")).getAction());

        // An empty filename is an error, not a NOT_LOADED result, and gives ERROR_LOADING.
        assertEquals(PlaylistManager.BROADCAST_ERROR,
                     run(intent(PlaylistManager.ACTION_LOAD, "")).getAction());
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsOneTrackPerEntryAndSavesWhenAsked() throws Exception {
        // With no filename and nothing loaded yet, expanding fails with ERROR_EXPANDING.
        run(intent(PlaylistManager.ACTION_EXPAND, null));
        assertEquals(LoadStatus.ERROR_EXPANDING, status());

        write("hits.playlist", PLAYLIST);
        run(intent(PlaylistManager.ACTION_LOAD, "hits.playlist"));
        // Framework string arrays stand as sample data: files and descriptions share one array,
        // titles come from another.
        String[] files = host.app.getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);

        host.broadcasts.clear();
        host.start(intent(PlaylistManager.ACTION_EXPAND, "expanded.playlist")
                   .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.phoneTypes)
                   .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                   .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.phoneTypes)
                   .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes)
                   .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        host.run();

        // Both broadcasts arrive in this order: EXPANDED, then SAVED.
        assertEquals(List.of(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED"), host.actions());
        assertEquals(LoadStatus.SAVED, status());
        Playlist expanded = load("expanded.playlist");
        assertEquals("kpop-hits", expanded.playlistId);
        assertEquals("a.png", expanded.artworkOnline);
        // Expanding makes one track per file entry and keeps the loaded playlist's id and artwork.
        // Index 1 takes the title at index 1, and the last track is expected to have an empty
        // title.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("", expanded.tracks.get(files.length - 1).title);
    }

    @Test
    public void saveWritesTheCurrentPlaylistSoThatItLoadsBack() throws Exception {
        write("hits.playlist", PLAYLIST);
        run(intent(PlaylistManager.ACTION_LOAD, "hits.playlist"));

        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                     run(intent(PlaylistManager.ACTION_SAVE, "copy.playlist")).getAction());
        assertEquals(LoadStatus.SAVED, status());
        // Reading the copy back proves that id, source, description and type all survive the save.
        Playlist copy = load("copy.playlist");
        assertEquals("kpop-hits", copy.playlistId);
        assertEquals("hand", copy.source);
        assertEquals("A song", copy.tracks.get(0).description);
        assertEquals("audio", copy.tracks.get(0).type);

        // An empty filename makes the save fail with ERROR_SAVING.
        assertEquals(PlaylistManager.BROADCAST_ERROR,
                     run(intent(PlaylistManager.ACTION_SAVE, "")).getAction());
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsTheRunningLoadAsCancelled() throws Exception {
        write("hits.playlist", PLAYLIST);
        // Reads the service's worker looper by reflection from its mServiceLooper field, so the
        // test can hold back its work.
        Looper worker = ReflectionHelpers.getField(host.service(PlaylistManager.class), "mServiceLooper");

        // With the worker paused, LOAD and CANCEL are both queued before the load starts.
        shadowOf(worker).pause();
        host.start(intent(PlaylistManager.ACTION_LOAD, "hits.playlist"));
        host.start(new Intent(PlaylistManager.ACTION_CANCEL, null, host.app,
                              PlaylistManager.class));
        shadowOf(worker).unPause();
        host.run();

        // The load ends as a single ERROR with CANCELLED_LOADING, and no playlist is kept.
        assertEquals(List.of(BROADCAST + "ERROR"), host.actions());
        assertEquals(LoadStatus.CANCELLED_LOADING, status());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }
}
