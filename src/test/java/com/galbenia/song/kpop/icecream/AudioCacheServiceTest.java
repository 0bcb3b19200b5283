/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, covering downloads,
 * deletes, saving and loading of the cache index, the bound API and eviction. Each test queues
 * intents with host.start and processes them with host.run. It then checks what it can see:
 * broadcasts recorded by host, the service's own queries, and files on disk. The server counts
 * every request in fetches, so a test can show that a cached track is not fetched twice.
 */
package com.galbenia.song.kpop.icecream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.galbenia.song.kpop.icecream.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.galbenia.song.kpop.icecream.AudioCache.action.";
    private static final String EXTRA = "com.galbenia.song.kpop.icecream.extra.";
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    /**
     * Counts each request the server handles, whatever its path or response code.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // song.mp3 and other.mp3 are audio, page.html is text/html; anything else is not found.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port was given as 0, so the OS picks a free one; url reads it back from the server
        // address.
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // A path is audio when it ends in .mp3 and does not contain "missing": song.mp3 is
            // audio, but missing.mp3 is not.
            boolean audio = path.endsWith(".mp3") && !path.contains("missing");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            // Audio and .html paths get 200 and everything else gets 404, so page.html is a 200
            // text/html reply and missing.mp3 a 404 text/html reply; every reply carries the SONG
            // bytes with their exact length declared.
            exchange.sendResponseHeaders(audio || path.endsWith(".html") ? 200 : 404, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Extras come in key/value pairs, and each key gets the EXTRA prefix, so an odd count runs
     * past the array end.
     */
    private Intent intent(String action, String... extras) {
        Intent intent = new Intent(ACTION + action).setClass(host.app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        return intent;
    }

    /**
     * All names are started before one run, so every DOWNLOAD is queued before any is handled.
     */
    private AudioCacheService download(String... names) throws Exception {
        for (String name : names)
            host.start(intent("DOWNLOAD", "FROM_URI", url(name)));
        host.run();
        return host.service(AudioCacheService.class);
    }

    /**
     * Calls onBind directly and unwraps the ServiceBinder, giving the service itself as its
     * AudioCacheApi without a real bind.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheApi bind() {
        Intent intent = new Intent(host.app, AudioCacheService.class);
        return ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(intent)).getService();
    }

    /**
     * host keeps every broadcast since it was created, so counts add up across a whole test.
     */
    private int count(String action) {
        return Collections.frequency(host.actions(), action);
    }

    @Test
    public void downloadCachesTheTrackOnceAndSendsTheAutoplayIntent() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // This request carries the autoplay extras; download then queues a second DOWNLOAD of the
        // same URL and runs both.
        host.start(intent("DOWNLOAD", "FROM_URI", url("song.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
                   .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        AudioCacheService service = download("song.mp3");

        // Two queued requests for one URL still make a single fetch and a single
        // DOWNLOADING/DOWNLOADED pair.
        assertEquals(1, fetches.get());
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADING"));
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(service.isInCache(url("song.mp3")));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(url("song.mp3")).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachePath(url("song.mp3"))).toPath()));
        assertEquals("song.mp3", service.getCacheFileName(url("song.mp3")));
        // The autoplay PendingIntent fired and is the first broadcast the app sent.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // The service left the foreground once its queue was done.
        assertTrue(shadowOf(service).isForegroundStopped());

        download("song.mp3");
        // The total is one, so only this third request reported ALREADY_IN_CACHE, and fetches
        // stays at 1.
        assertEquals(1, count("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(1, fetches.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypesAndHttpErrorsEndInErrorWithNoFile() throws Exception {
        AudioCacheService service = download("page.html", "missing.mp3");

        assertEquals(2, count("AudioCache.broadcast.ERROR"));
        assertEquals(0, count("AudioCache.broadcast.DOWNLOADED"));
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            assertEquals(CacheStatus.ERROR, service.getCacheItem(url(name)).status);
            // Neither the wrong content type nor the 404 leaves a file at the entry's cache path.
            assertFalse(new File(service.getCachePath(url(name))).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileOrResetsAnEntryWhoseFileIsGone() throws Exception {
        AudioCacheService service = download("song.mp3", "other.mp3");
        String path = service.getCachePath(url("song.mp3"));
        // Removes other.mp3's file behind the service's back, so its entry still exists but points
        // at nothing.
        new File(service.getCachePath(url("other.mp3"))).delete();

        host.start(intent("DELETE", "FROM_URI", url("song.mp3")));
        host.start(intent("DELETE", "FROM_URI", url("other.mp3")));
        host.run();

        assertFalse(new File(path).exists());
        // Only song.mp3 had a file to delete, so only it broadcasts DELETED, yet both entries
        // leave the cache.
        assertEquals(1, count("AudioCache.broadcast.DELETED"));
        assertEquals(url("song.mp3"), host.broadcasts.get(host.actions().indexOf("AudioCache.broadcast.DELETED"))
                     .getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isInCache(url("song.mp3")));
        assertFalse(service.isInCache(url("other.mp3")));
    }

    @Test
    public void saveWritesTheIndexAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        AudioCacheService service = download("song.mp3");
        host.start(intent("SAVE_CACHE", "FILENAME", "songs.cache"));
        host.run();

        assertEquals(1, count("AudioCache.broadcast.SAVED"));
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("songs.cache")).isCached(url("song.mp3")));

        // Nothing changed since the last save, so ONLY_IF_CHANGED writes nothing and the SAVED
        // count stays at 1.
        host.start(intent("SAVE_CACHE", "FILENAME", "songs.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(1, count("AudioCache.broadcast.SAVED"));

        // Waits a few milliseconds so the status change happens at a later time than the save.
        Thread.sleep(5);
        service.setStatus(url("song.mp3"), CacheStatus.READY);
        host.start(intent("SAVE_CACHE", "FILENAME", "songs.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(2, count("AudioCache.broadcast.SAVED"));
    }

    @Test
    public void loadServesTheSavedEntriesInANewProcessAndAMissingFileIsAnError() throws Exception {
        download("song.mp3");
        host.start(intent("SAVE_CACHE", "FILENAME", "songs.cache"));
        host.run();

        // A new Host brings up a fresh service with no entries; only the saved file carries over.
        host = new Host();
        host.start(intent("LOAD_CACHE", "FILENAME", "songs.cache"));
        host.run();

        assertEquals(1, count("AudioCache.broadcast.LOADED"));
        assertTrue(host.service(AudioCacheService.class).isInCache(url("song.mp3")));

        host.start(intent("LOAD_CACHE", "FILENAME", "missing.cache"));
        host.run();
        assertEquals(1, count("AudioCache.broadcast.ERROR"));
        // The failed load also leaves no earlier entries behind, so song.mp3 is no longer reported
        // as cached.
        assertFalse(host.service(AudioCacheService.class).isInCache(url("song.mp3")));
    }

    @Test
    public void boundApiUpdatesEntriesAndBroadcastsEachStatusChange() throws Exception {
        AudioCacheApi api = bind();
        String uri = url("song.mp3");

        // Three calls but only two STATUS_CHANGE broadcasts follow, because setProgress changes no
        // status.
        api.setStatus(uri, CacheStatus.QUEUED);
        api.setProgressAndStatus(uri, 40, CacheStatus.DOWNLOADING);
        api.setProgress(uri, 60);
        // isDownloaded is already true for this DOWNLOADING entry, while isInCache stays false
        // until the cache flag is set.
        assertTrue(api.isDownloaded(uri));
        assertFalse(api.isInCache(uri));

        api.setCacheFlag(uri, true);
        CacheItem item = api.getCacheItem(uri);
        assertTrue(api.isInCache(uri));
        assertEquals(60, item.progress);
        assertEquals(CacheStatus.DOWNLOADING, item.status);
        // The entry never got a file, so its path is empty.
        assertEquals("", api.getCachePath(uri));
        assertFalse(api.isDownloaded(url("other.mp3")));
        // A URI never seen before reports READY.
        assertEquals(CacheStatus.READY, api.getCacheItem(url("other.mp3")).status);

        // The status broadcasts appear only after host.run.
        host.run();
        assertEquals(2, count("AudioCache.broadcast.STATUS_CHANGE"));
        assertEquals("DOWNLOADING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, host.broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedInThatFile() throws Exception {
        host.start(intent("LOAD_CACHE", "FILENAME", "a.cache"));
        host.run();
        // The download is queued while a.cache is active, and a LOAD_CACHE of b.cache is queued
        // behind it in the same run.
        host.start(intent("DOWNLOAD", "FROM_URI", url("song.mp3")));
        host.start(intent("LOAD_CACHE", "FILENAME", "b.cache"));
        host.run();

        assertEquals("b.cache", host.service(AudioCacheService.class).currentFilename);
        assertTrue(host.actions().contains("AudioCacheUpdater.broadcast.SAVED"));
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
        // The finished download is still written into a.cache, the file that was active when the
        // download was queued.
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("a.cache")).isCached(url("song.mp3")));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheActiveOne() throws Exception {
        // The first host's service marks song.mp3 and saves it as other.cache.
        bind().setCacheFlag(url("song.mp3"), true);
        host.start(intent("SAVE_CACHE", "FILENAME", "other.cache"));
        host.run();

        host = new Host();
        bind().setCacheFlag(url("other.mp3"), true);
        // Starts the AudioCacheLoader component directly with MERGE_AND_DELETE, not through an
        // AudioCacheService action.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                   .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();

        assertEquals(1, count("AudioCache.broadcast.LOADED"));
        assertTrue(bind().isInCache(url("song.mp3")));
        assertTrue(bind().isInCache(url("other.mp3")));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void anEntryPastTheCacheSizeDeletesTheEldestFile() throws Exception {
        AudioCacheService service = download("song.mp3");
        String path = service.getCachePath(url("song.mp3"));

        // With N = defaultCacheSize, song.mp3 plus N new tracks makes N+1 entries, one past the
        // limit, and song.mp3 is the eldest.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            service.setStatus(url("track" + i + ".mp3"), CacheStatus.READY);
        host.run();

        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url("song.mp3")));
        assertEquals(1, count("AudioCache.broadcast.DELETED"));
        // The DELETED broadcast names the removed file in TO_PATH.
        assertEquals(path, host.broadcasts.get(host.actions().indexOf("AudioCache.broadcast.DELETED"))
                     .getStringExtra(EXTRA + "TO_PATH"));
    }
}
