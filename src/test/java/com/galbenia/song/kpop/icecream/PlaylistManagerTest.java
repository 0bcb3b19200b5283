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

    private void write(String filename, String text) throws Exception {
        try (FileOutputStream out = host.app.openFileOutput(filename, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, host.app, Audioplayer_1598655198_76cd97ecca_PlaylistManager.class)
            .putExtra(Audioplayer_1598655198_76cd97ecca_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent run(Intent intent) throws Exception {
        host.broadcasts.clear();
        host.start(intent);
        host.run();
        assertEquals(1, host.broadcasts.size());
        return host.broadcasts.get(0);
    }

    private LoadStatus status() {
        return Audioplayer_1598655198_76cd97ecca_PlaylistManager.getStatus(host.app);
    }

    private Playlist load(String filename) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, filename);
        return new Playlist(file, host.app);
    }

    @Test
    public void loadGivesFreshPlaylistsAndRefusesStaleMissingOrBadOnes() throws Exception {
        write("hits.playlist", PLAYLIST);
        Intent loaded = run(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_LOAD, "hits.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction().substring(Host.PACKAGE.length() + 1));
        assertEquals("kpop-hits", loaded.getStringExtra(Audioplayer_1598655198_76cd97ecca_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(LoadStatus.FRESH, status());
        assertEquals("Song", Audioplayer_1598655198_76cd97ecca_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);

        host.app.getFileStreamPath("hits.playlist").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals(Audioplayer_1598655198_76cd97ecca_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                     run(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_LOAD, "hits.playlist")).getAction());
        assertEquals(LoadStatus.STALE, status());

        // createLoadIntent turns the age check off.
        run(Audioplayer_1598655198_76cd97ecca_PlaylistManager.createLoadIntent(host.app, "hits.playlist"));
        assertEquals(LoadStatus.FRESH, status());

        assertEquals(Audioplayer_1598655198_76cd97ecca_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                     run(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_LOAD, "missing.playlist")).getAction());
        assertEquals(LoadStatus.NOT_FOUND, status());

        write("bad.playlist", "[\"not a playlist\"]");
        assertEquals(Audioplayer_1598655198_76cd97ecca_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                     run(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_LOAD, "bad.playlist")).getAction());

        assertEquals(Audioplayer_1598655198_76cd97ecca_PlaylistManager.BROADCAST_ERROR,
                     run(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_LOAD, "")).getAction());
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsOneTrackPerEntryAndSavesWhenAsked() throws Exception {
        run(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_EXPAND, null));
        assertEquals(LoadStatus.ERROR_EXPANDING, status());

        write("hits.playlist", PLAYLIST);
        run(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_LOAD, "hits.playlist"));
        String[] files = host.app.getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);

        host.broadcasts.clear();
        host.start(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_EXPAND, "expanded.playlist")
                   .putExtra(Audioplayer_1598655198_76cd97ecca_PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.phoneTypes)
                   .putExtra(Audioplayer_1598655198_76cd97ecca_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                   .putExtra(Audioplayer_1598655198_76cd97ecca_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.phoneTypes)
                   .putExtra(Audioplayer_1598655198_76cd97ecca_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes)
                   .putExtra(Audioplayer_1598655198_76cd97ecca_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        host.run();

        assertEquals(List.of(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED"), host.actions());
        assertEquals(LoadStatus.SAVED, status());
        Playlist expanded = load("expanded.playlist");
        assertEquals("kpop-hits", expanded.playlistId);
        assertEquals("a.png", expanded.artworkOnline);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("", expanded.tracks.get(files.length - 1).title);
    }

    @Test
    public void saveWritesTheCurrentPlaylistSoThatItLoadsBack() throws Exception {
        write("hits.playlist", PLAYLIST);
        run(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_LOAD, "hits.playlist"));

        assertEquals(Audioplayer_1598655198_76cd97ecca_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                     run(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_SAVE, "copy.playlist")).getAction());
        assertEquals(LoadStatus.SAVED, status());
        Playlist copy = load("copy.playlist");
        assertEquals("kpop-hits", copy.playlistId);
        assertEquals("hand", copy.source);
        assertEquals("A song", copy.tracks.get(0).description);
        assertEquals("audio", copy.tracks.get(0).type);

        assertEquals(Audioplayer_1598655198_76cd97ecca_PlaylistManager.BROADCAST_ERROR,
                     run(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_SAVE, "")).getAction());
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsTheRunningLoadAsCancelled() throws Exception {
        write("hits.playlist", PLAYLIST);
        Looper worker = ReflectionHelpers.getField(host.service(Audioplayer_1598655198_76cd97ecca_PlaylistManager.class), "mServiceLooper");

        shadowOf(worker).pause();
        host.start(intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_LOAD, "hits.playlist"));
        host.start(new Intent(Audioplayer_1598655198_76cd97ecca_PlaylistManager.ACTION_CANCEL, null, host.app,
                              Audioplayer_1598655198_76cd97ecca_PlaylistManager.class));
        shadowOf(worker).unPause();
        host.run();

        assertEquals(List.of(BROADCAST + "ERROR"), host.actions());
        assertEquals(LoadStatus.CANCELLED_LOADING, status());
        assertNull(Audioplayer_1598655198_76cd97ecca_PlaylistManager.getCurrentPlaylist());
    }
}
