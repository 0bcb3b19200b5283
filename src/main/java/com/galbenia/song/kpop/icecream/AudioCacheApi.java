/*
 * Declares the calls a bound client makes on the audio cache, each keyed by the source URI string:
 * caching or queuing a download, deleting, asking whether an entry is downloaded or held, setting
 * its cached flag, progress and status, and reading the cache folder and an entry's path and file
 * name.
 */
package com.galbenia.song.kpop.icecream;

import android.app.PendingIntent;

import com.galbenia.song.kpop.icecream.CacheItem.CacheStatus;

/**
 * The calls that a client bound to AudioCacheService makes on it.
 */
public interface AudioCacheApi {

    boolean cacheFile(String fromURI);

    boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    boolean deleteFromCache(String fromURI);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromURI);

    boolean isDownloaded(String fromURI);

    boolean isInCache(String fromURI);

    void setCacheFlag(String fromURI, boolean cached);

    void setProgress(String fromURI, int progress);

    void setStatus(String fromURI, CacheStatus status);

    void setProgressAndStatus(String fromURI, int progress, CacheStatus status);

    String getCachePath(String fromURI);

    String getCacheFileName(String fromURI);
}
