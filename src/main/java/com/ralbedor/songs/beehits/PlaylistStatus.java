/*
 * Lists the in-progress, done and error states of loading, expanding and saving. Loading and
 * expanding also have cancelled states, and UNKNOWN means none of these.
 */
package com.ralbedor.songs.beehits;

/**
 * The playlist manager's status, persisted in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
