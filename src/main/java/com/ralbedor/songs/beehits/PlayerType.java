/*
 * STREAM is the only value, so the ordinal sent is always 0.
 */
package com.ralbedor.songs.beehits;

/**
 * How the player gets its audio; the screens send its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
