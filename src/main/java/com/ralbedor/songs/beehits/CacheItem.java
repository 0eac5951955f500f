/*
 * Plain mutable record of one track's cache state. A new item is uncached, with status NONE, an
 * empty file name and zero progress.
 */
package com.ralbedor.songs.beehits;

/**
 * One entry of an {@link AudioCacheMap}: the downloaded file of a track and its status.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
