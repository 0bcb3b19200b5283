package com.galbenia.song.kpop.icecream;

/**
 * One entry of the audio cache: where its file is, whether the file is cached, and how far its
 * download has come.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";

    public boolean cached;

    public int progress;

    public CacheStatus status = CacheStatus.READY;

    /**
     * The item of a URI that the cache doesn't hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
