package com.galbenia.song.kpop.icecream;

import com.galbenia.song.kpop.icecream.CacheItem.CacheStatus;

/**
 * Told of every status change of an AudioCacheMap entry. The filename is the entry's URI.
 */
public interface StatusListener {

    void onStatusChanged(String filename, CacheStatus newStatus);
}
