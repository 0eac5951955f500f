/*
 * Plays a playlist's tracks one MediaPlayer at a time and reports every change as a local
 * broadcast. Commands arrive through onStartCommand as PLAY, PAUSE, STOP, NEXT and PREVIOUS; a
 * PLAY for a playlist not yet held is parked until the playlist manager calls playlistLoaded.
 * startTrack picks the source and prepares it asynchronously, and onPrepared then starts playback
 * through resume. onCompletion moves on to the next track, while onError leads to failed, which
 * retries remote tracks a few times. Every state change passes through setState, which also copies
 * the state into the playlist.
 */
package com.ralbedor.songs.beehits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. It is started with the actions that the
 * get...Action methods return and bound by the screens, and it tells them of each change by
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared. Stopped also follows a final failure, or a
     * skip made while not playing.
     */
    public enum State { Preparing, Stopped, Paused, Playing }

    private static final String PREFIX = "com.ralbedor.songs.beehits";
    /** How often a failed remote track is tried again before ERROR is sent. */
    private static final int MAX_RETRIES = 3;
    /**
     * The pause between a failure and the next attempt at the same track.
     */
    private static final long RETRY_DELAY_MILLIS = 2000;

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /**
     * Counts the retries of the current remote track. A skip, a completed track or a loaded
     * playlist resets it; a successful prepare does not.
     */
    int retryCount;
    /**
     * Main-thread handler: it runs the delayed retries and the work posted by the static playlist
     * callbacks, so those change fields on the same thread as the lifecycle methods.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * Set by the focus listener on a short loss or by a screen through setAutoResume, and cleared
     * on the next focus gain.
     */
    private boolean autoResume;
    /** A PLAY that waits for its playlist to be loaded: the playlist's id and the track index. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is not null.
     */
    private int pendingTrackIndex;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            startTrack();
        }
    };

    /** A short loss of audio focus pauses and resumes on regain unless a screen said otherwise. */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            // On a gain the track resumes only if it is paused and autoResume was set; the flag is
            // cleared either way.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume && state == State.Paused) {
                    resume();
                }
                autoResume = false;
            } else if (state == State.Playing) {
                pause();
                // A permanent loss pauses for good; short losses, including those that allow
                // ducking, pause and come back on gain.
                autoResume = change != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        // Another instance may have set itself already, so the field is cleared only if it still
        // holds this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The index is -1 when the extra is missing, which play treats as the first track of
            // the play order.
            int index = intent.getIntExtra(PREFIX + ".extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + ".extra.PLAYLIST_ID");
            // A PLAY naming a playlist other than the one held waits for it to load. A later PLAY
            // for another id replaces the wait, so the earlier playlist is ignored when it
            // arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // the playlist manager loads it and hands it over through playlistLoaded
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + ".extra.PLAYLIST_LOAD_INTENT");
                // Without a load intent nothing loads the playlist here, and the PLAY stays
                // parked.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The load can't run, so the wait is forgotten.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                // With no playlist id, or the id of the held playlist, the index plays directly.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip(true);
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        }
        // The system does not recreate the service after killing it, so playback does not come
        // back on its own.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager's worker once it loaded a playlist; plays the track of a PLAY
     * that waits for this playlist.
     */
    static void playlistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // Posting moves the work from the manager's worker to the main thread, where the other
        // fields are changed.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A load that no PLAY waits for, or one for a different playlist, is ignored.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.retryCount = 0;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist manager's worker with the expanded playlist; the player takes it in
     * place of the same playlist that it holds, keeping its modes, state and current track.
     */
    static void playlistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service == null || expanded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                final Playlist held = service.playlist;
                // A playlist other than the held one is ignored. indexOf compares items with
                // equals over all fields, so a held current item that is missing or changed gives
                // index -1.
                if (expanded.isSame(held)) {
                    expanded.repeatMode = held.repeatMode;
                    expanded.shuffleMode = held.shuffleMode;
                    expanded.playerState = service.state;
                    expanded.setCurrentIndex(expanded.items.indexOf(held.getCurrentItem()));
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    public String getPlayAction() {
        return PREFIX + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + ".audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + ".audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + ".audio.action.PREVIOUS";
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True once the current track is prepared, while it plays or is paused. */
    public boolean isLoaded() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /** True while a remote track plays from its URL rather than from a downloaded file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The position in milliseconds, -1 when nothing is loaded. */
    public int getPosition() {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, -1 when it is not known. */
    public int getDuration() {
        int duration = isLoaded() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int milliseconds) {
        if (isLoaded()) {
            player.seekTo(milliseconds);
            Intent intent = new Intent(PREFIX + ".broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + ".extra.SEEK_POSITION", milliseconds);
            send(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Resumes the paused track at index, else starts the track at index (the first of the play
     * order when none).
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, index -1 clears the current index, and next(MANUAL) then picks the first
        // track of the play order.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.Trigger.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // The track resumes only when it is paused on the same index with the same URL; any other
        // case prepares the track from the start.
        if (state == State.Paused && playlist.isCurrentIndex(index)
                && AudioItem.sameTrack(currentItem, playlist.getItem(index))) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Moves to the next or previous track. While a track plays the new one starts; otherwise only
     * the index moves and the player stays stopped.
     */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        boolean moved = forward ? playlist.next(Playlist.Trigger.MANUAL) : playlist.previous();
        // When next or previous finds no track to move to, nothing changes.
        if (!moved) {
            return;
        }
        retryCount = 0;
        // A skip during preparation also starts the new track, dropping the prepare under way.
        if (state == State.Playing || state == State.Preparing) {
            startTrack();
        } else {
            // While paused or stopped, the old player is released and the screens only learn of
            // the new track; the next PLAY prepares it.
            releasePlayer();
            send(new Intent(PREFIX + ".broadcast.TRACK_CHANGED"));
            setState(State.Stopped);
        }
    }

    /** Prepares the playlist's current track: an asset, a downloaded copy, or the stream. */
    private void startTrack() {
        // A waiting retry is removed first so it can't restart the track a second time, and the
        // old player is always released before a new one is made.
        handler.removeCallbacks(retry);
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        // A retry of the same URL doesn't announce a track change again.
        if (!AudioItem.sameTrack(item, currentItem)) {
            send(new Intent(PREFIX + ".broadcast.TRACK_CHANGED"));
        }
        currentItem = item;
        // The title is shown, or the URL when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        Intent text = new Intent(PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + ".extra.NOW_PLAYING_TEXT", nowPlayingText);
        send(text);
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                // With folder "tracks" and url "a.mp3" the asset "tracks/a.mp3" opens; without a
                // folder the url is used alone.
                try (AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.url : item.url)) {
                    player.setDataSource(fd);
                }
            } else {
                // A remote track plays from its downloaded copy when there is one, and streams
                // from its URL otherwise.
                String path = downloadedPath(item.url);
                streaming = path == null;
                player.setDataSource(streaming ? item.url : path);
            }
            // Preparation ends in onPrepared, which starts playback, or in onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures while setting up, such as a missing asset, take the same path as player
            // errors.
            failed();
        }
    }

    /** The file of a track that the shared audio cache holds as downloaded, else null. */
    private static String downloadedPath(String url) {
        // Only the cache registered under this file name is consulted; with no registered cache
        // the track streams.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(url)) {
            String path = cache.getPath(url);
            // An entry whose file is gone is passed over.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        if (player != null) {
            // Focus is requested before every start, after a pause as well as after preparing.
            requestFocus();
            player.start();
            setState(State.Playing);
        } else {
            // With no player, for example after a pause during a retry wait, the current track is
            // prepared again.
            startTrack();
        }
    }

    /** A pause while a failed track waits to be retried drops the retry; resume starts it anew. */
    private void pause() {
        // Only a playing track pauses; a PAUSE during preparation changes nothing, so the track
        // still starts once prepared.
        if (state == State.Playing) {
            handler.removeCallbacks(retry);
            if (player != null) {
                player.pause();
            }
            setState(State.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(retry);
        releasePlayer();
        setState(State.Stopped);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        // Audio focus is given up and the service stops itself, ending playback until the next
        // start.
        stopSelf();
    }

    private void requestFocus() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** A remote track is tried again a few times; then the player stops and ERROR is sent. */
    private void failed() {
        releasePlayer();
        // With MAX_RETRIES 3, a remote track is tried four times in all, two seconds apart, before
        // ERROR is sent; an asset or downloaded file fails at once.
        if (currentItem != null && currentItem.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
            // While a retry waits, the state stays as it was, Preparing or Playing, with no
            // player.
            return;
        }
        setState(State.Stopped);
        Intent intent = new Intent(PREFIX + ".broadcast.ERROR");
        intent.putExtra(PREFIX + ".extra.ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText));
        send(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    /** At the end of a track the playlist chooses the next one; without one the player stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track resets the retry count for the next one.
        retryCount = 0;
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            startTrack();
        } else {
            // stop also ends the service.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is kept in the playlist as well, which is how playlistExpanded carries it
            // over to the new playlist.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + ".broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + ".extra.STATE", newState.name());
        intent.putExtra(PREFIX + ".extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void send(Intent intent) {
        // Broadcasts stay within the app, and every one carries the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
