/*
 * Holds cache entries in an access-ordered LinkedHashMap capped at the size given to the
 * constructor; a put past the cap evicts the least recently used entry and hands its file to a
 * FileDeleteTask, whose result goes to deleteListener. Setters create an entry for an unknown URI
 * through item(), and the two status setters also notify statusListener. Most methods synchronize
 * on the map. write and read move the entries to and from a JSON file through AtomicFile, keeping
 * their order.
 */
package com.galbenia.song.kpop.icecream;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import com.galbenia.song.kpop.icecream.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by URI, least recently used first. A new entry past the size drops the
 * least recently used one and deletes its file.
 *
 * Saved as a JSON array of the entries, least recently used first, each
 * {"uri", "path", "cached", "progress", "status"}.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromURI, String toPath, boolean success);
    }

    /**
     * With size 0 any put is undone at once: size() becomes 1, above 0, so the new entry is
     * evicted, and as its path is still "" no file is deleted.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Notified from setStatus and setProgressAndStatus; null means no one is told.
     */
    StatusListener statusListener;

    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * deleteListener may be null, as read and EMPTY pass it.
     */
    public AudioCacheMap(final int size, DeleteListener deleteListener) {

        this.deleteListener = deleteListener;

        // Access order: get and put move an entry to the end, so isCached, getItem and the setters
        // count as use, while contains (containsKey) does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

                // Runs after each put of a new key; with size 2, a third URI makes size() 3, so
                // the eldest entry goes.
                if (size() <= size)
                    return false;

                deleteFile(eldest.getKey(), eldest.getValue().path);

                return true;
            }
        };
    }

    /**
     * An entry with no path has no file to delete.
     */
    private void deleteFile(final String fromURI, final String path) {

        if (path == null || path.length() == 0)
            return;

        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onComplete(boolean success) {
                    // Read once into a local, so the null check and the call see the same
                    // listener.
                    DeleteListener listener = deleteListener;

                    if (listener != null)
                        listener.onDeleted(fromURI, path, success);
                }
            }).execute(new String[] {path});
    }

    // A URI the map doesn't hold gets a new entry.
    private CacheItem item(String fromURI) {

        // Callers hold the lock, except read, whose map is not yet shared.
        CacheItem item = items.get(fromURI);

        if (item == null) {
            item = new CacheItem();
            // This put can evict; with size 0 the new item itself is evicted, so it is returned
            // but not kept.
            items.put(fromURI, item);
        }

        return item;
    }

    private void statusChanged(String fromURI, CacheStatus status) {

        StatusListener listener = statusListener;

        if (listener != null)
            listener.onStatusChanged(fromURI, status);
    }

    public synchronized boolean isCached(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String fromURI) {
        return items.containsKey(fromURI);
    }

    public synchronized CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        // The empty item is new and not stored, so changes to it never reach the map.
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized String getPath(String fromURI) {
        return getItem(fromURI).path;
    }

    public synchronized void setPath(String fromURI, String path) {
        item(fromURI).path = path;
    }

    /**
     * For an unknown URI the path is "", so the name is "".
     */
    public String getFileName(String fromURI) {
        return new File(getPath(fromURI)).getName();
    }

    /**
     * The folder that downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in getDirectory() named after the URI's last segment, that neither a file nor another
     * entry has yet: "song.mp3", then "song-1.mp3", "song-2.mp3" and so on.
     */
    public synchronized String newPath(String fromURI) {

        String name = Uri.parse(fromURI).getLastPathSegment();

        if (name == null || name.length() == 0)
            name = "audio";

        // dot > 0 keeps a name such as ".mp3" whole as the base with no extension, giving ".mp3-1"
        // next.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");

        File file = new File(getDirectory(), name);

        // Checks the disk and every entry's path, so a path handed out but not yet written is not
        // reused; with song.mp3 on disk and song-1.mp3 held by an entry, the result is song-2.mp3.
        for (int i = 1; file.exists() || hasPath(file.getPath()); i++)
            file = new File(getDirectory(), base + "-" + i + extension);

        return file.getPath();
    }

    /**
     * Iterating values does not count as access, so the order is unchanged; the caller holds the
     * lock.
     */
    private boolean hasPath(String path) {

        for (CacheItem item : items.values()) {
            if (path.equals(item.path))
                return true;
        }

        return false;
    }

    public synchronized void setCached(String fromURI, boolean cached) {
        item(fromURI).cached = cached;
    }

    public synchronized void setProgress(String fromURI, int progress) {
        item(fromURI).progress = progress;
    }

    public synchronized void setStatus(String fromURI, CacheStatus status) {
        item(fromURI).status = status;
        // The listener runs while this map's lock is held.
        statusChanged(fromURI, status);
    }

    public synchronized void setProgressAndStatus(String fromURI, int progress, CacheStatus status) {
        CacheItem item = item(fromURI);
        item.progress = progress;
        item.status = status;
        statusChanged(fromURI, status);
    }

    /**
     * Adds the other map's entries for URIs that this one lacks; this map's own entries stay.
     */
    public synchronized void merge(AudioCacheMap other) {

        // The CacheItem objects are shared, not copied, so a later change through either map shows
        // in both; each put can also evict and delete files when this map is full.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void write(File file) throws IOException {

        JSONArray entries = new JSONArray();

        try {
            // Iteration runs least recently used first, and read restores that order by inserting
            // in file order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();

                entries.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("path", item.path)
                            .put("cached", item.cached)
                            .put("progress", item.progress)
                            .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }

        // AtomicFile keeps the previous file until finishWrite; failWrite drops the partial write
        // and leaves the old content in place.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();

        try {
            out.write(entries.toString().getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * FileNotFoundException when there is no such file; JSONException or IllegalArgumentException
     * when its content is not a cache map.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {

        // readFully throws FileNotFoundException when neither the file nor its backup exists.
        JSONArray entries = new JSONArray(new String(new AtomicFile(file).readFully(), "UTF-8"));

        // A file with more entries than this size keeps only the last ones; the earlier ones are
        // evicted as they are inserted and their files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // A missing "uri" throws JSONException; the other fields default to "", false and 0.
            CacheItem item = map.item(entry.getString("uri"));

            item.path = entry.optString("path");
            item.cached = entry.optBoolean("cached");
            item.progress = entry.optInt("progress");
            // A missing status gives READY; an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.status = CacheStatus.valueOf(entry.optString("status", CacheStatus.READY.name()));
        }

        return map;
    }
}
