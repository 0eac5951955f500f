/*
 * Loads, expands and saves a playlist as an IntentService, so LOAD, EXPAND and SAVE run one at a
 * time on the worker thread. CANCEL is handled in onStartCommand on the main thread, so it can
 * flag a running loader or expander while onHandleIntent is busy. Every step goes through
 * setStatus, which keeps the status in a field and writes it to SharedPreferences, where the
 * static readStatus helpers let other components query it. The current playlist lives in a static
 * field: a successful load sets it, expansion builds a larger playlist from four resource string
 * arrays and replaces it, and results go out as local broadcasts carrying the status name,
 * filename or playlist id.
 */
package com.ralbedor.songs.beehits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio523943_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared with callers of getLoadedPlaylist and setLoadedPlaylist and outlives
     * each service instance for as long as the process runs.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcasts read this field, and SharedPreferences holds
     * the same value for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile. savePlaylist also replaces it with a loader that wraps the playlist being
     * saved.
     */
    private volatile Playlist.Loader playlistLoader;
    /**
     * Only ever set to true in onStartCommand and never cleared for the life of this instance.
     */
    private volatile boolean cancelled;


    /**
     * Action and broadcast names use this prefix, while the extra keys use a different literal
     * prefix, so receivers must match each string exactly.
     */
    public static String getNamePrefix() {
        return "com.ralbedor.songs.beehits.Audio523943.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getNamePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getNamePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getNamePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getNamePrefix() + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = "com.ralbedor.songs.beehits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralbedor.songs.beehits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralbedor.songs.beehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralbedor.songs.beehits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralbedor.songs.beehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.ralbedor.songs.beehits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralbedor.songs.beehits.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.ralbedor.songs.beehits.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ralbedor.songs.beehits.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = getNamePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getNamePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getNamePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getNamePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getNamePrefix() + "broadcast.ERROR";

    private static final String SHARED_PREFERENCES_NAME = "com.ralbedor.songs.beehits.Audio523943.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    public Audio523943_PlaylistManager() {
        super("Audio523943_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio523943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns a playlist only for a completed, uncancelled, fresh load, and sets the matching
     * status on every non-cancelled path. The catch order matters because FileNotFoundException is
     * a subclass of IOException.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.Loader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so age measures how old the stored timestamp
                // was when the load began.
                final long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it; a
                // failed one returns null with ERROR_LOADING.
                if (! this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.Loader.State.FAILED) {
                    final long age = now-this.playlistLoader.timestamp;
                    // Both ends are checked: a timestamp in the future gives a negative age and
                    // also counts as stale. Example: maxAge 86,400,000 ms and a timestamp
                    // 90,000,000 ms old gives STALE and a null return.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(this.playlistLoader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.playlistLoaded(playlist);
                    }
                }
                else if (this.playlistLoader.state == Playlist.Loader.State.FAILED) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * These helpers read the persisted status, so they report the last value written, even one
     * left by an earlier service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus constant name.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms applies only when the extra is absent;
                // createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // maximum age in milliseconds
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel seen through any of the three sources turns the result into
                    // CANCELLED_LOADING, even if a playlist was built.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared static is updated only on this successful,
                                // uncancelled path.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the static, so its replacement later in this branch does not
                // change the id or metadata read below.
                final Playlist loadedPlaylist = Audio523943_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // All four array ids are required: a missing extra gives 0, which
                    // getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so savePlaylist later rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // After this early cancel the expander and newPlaylist are still unset, and
                    // cancelled is true, so none of the branches below sends a second broadcast.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                    }
                    else if (loadedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the loaded one's id and name through the
                                // constructor and its other metadata through these fields.
                                this.playlistExpander.source = loadedPlaylist.source;
                                this.playlistExpander.version = loadedPlaylist.version;
                                this.playlistExpander.category = loadedPlaylist.category;
                                this.playlistExpander.extras = loadedPlaylist.extras;
                                newPlaylist = this.playlistExpander.addTracks(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because a CANCEL can reach the expander from the main
                    // thread mid-expansion; this takes priority over a built result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static switches to
                        // newPlaylist only just before the broadcast.
                        AudioService.playlistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static switches to the expanded playlist only after AudioService
                            // has received it, just before the broadcast.
                            Audio523943_PlaylistManager.loadedPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no loaded playlist, the error broadcast carries neither filename nor
                    // id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null loaded playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                this.savePlaylist(Audio523943_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Success sends the saved broadcast and returns early; invalid input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Setting the status to SAVING before replacing the loader lets onDestroy see SAVING
            // and leave this loader alone.
            this.playlistLoader = new Playlist.Loader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The reason travels as the current status name, which is why callers set the status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field is set before the preference so broadcasts built right after this call carry the
     * new status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatusPreference(PREF_STATUS, newStatus);
    }

    private void saveStatusPreference(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus calls in this process see the value
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL acts at once on the main thread; the queued copy that reaches onHandleIntent
            // does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.playlistLoader != null) {
                    // The loader is marked cancelled by setting its state directly, while the
                    // expander is cancelled through its own method.
                    this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled on teardown unless a save is in progress, since
        // during a save the loader holds the playlist being written.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null && (this.playlistLoader.state == Playlist.Loader.State.PENDING || this.playlistLoader.state == Playlist.Loader.State.RUNNING))) {
            this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
        }
        // A pending or running expander is always cancelled on teardown.
        if (this.playlistExpander != null && (
                this.playlistExpander.state == Playlist.Expander.State.PENDING || this.playlistExpander.state == Playlist.Expander.State.RUNNING
                )
            ) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
