/*
 * Holds a read-only set of listener counts, stream status, bitrate and song title, all in final
 * fields that the constructor sets once.
 */
package com.ralbedor.songs.beehits;

/**
 * The figures of a Shoutcast server's /7.html page. empty() is the one instance that stands for
 * "no stats"; the screen compares against it by reference.
 */
public class ListenerStats {
    /**
     * Shared all-zero instance. A newly built all-zero object would fail the reference test, so
     * callers must use empty().
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is up. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public ListenerStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The title of the song on air, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
