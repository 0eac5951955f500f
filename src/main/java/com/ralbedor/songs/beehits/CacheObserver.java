package com.ralbedor.songs.beehits;

/**
 * Watches the audio cache for a screen.
 */
public interface CacheObserver {
}
