package com.ralbedor.songs.beehits;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups that the screen keeps in trackInfoTask, so that
 * cancelling the progress dialog or leaving the screen can stop whichever one runs.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
