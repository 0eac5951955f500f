package com.ralbedor.songs.beehits;

/**
 * The audio cache's service side, implemented by {@link AudioCacheService}.
 */
public interface AudioCacheApi {
}
