/*
 * Receives an item's key and its new status each time AudioCacheMap.setStatus changes that status.
 */
package com.ralbedor.songs.beehits;

public interface AudioCacheStatusListener {
    void onStatusChanged(String filename, CacheItem.CacheStatus status);
}
