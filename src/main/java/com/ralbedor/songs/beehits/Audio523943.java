package com.ralbedor.songs.beehits;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so all user input from the controls and the list ends up in onClick,
 * onPlaylistItemClick, onPlaylistContextMenu and onContextItemSelected below.
 */
public class Audio523943 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Held statically so every instance shares one helper; isParentReachable passes it this
     * activity and the theme key "material".
     */
    private static AndromoActivity.NavigationHelper parentNavigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Seeds the five feature flags below; with true, the ringtone, notification, alarm, share and
     * share action entries all start enabled.
     */
    private static boolean defaultEnabled = true;

    /**
     * Position of this class in activity_000_classes, found in onCreate; it stays -1 when no entry
     * matches and is passed to ActivityTitles.getTitle for the fallback share text.
     */
    int activityIndex = -1;

    /**
     * A sound request waiting on a permission answer: type 1, 2 or 3 for ringtone, notification or
     * alarm, and the playlist position. -1 in both means nothing is pending; every outcome of the
     * permission flow resets them so onActivityResult cannot replay a stale request.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether the
     * service's now-playing text may replace it.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a quick series of mode changes updates its text instead of
     * stacking separate toasts.
     */
    private Toast toast = null;
    /**
     * Background of the music controls, taken from the toolbar swatch when one is supplied.
     */
    private int toolbarColor;
    /**
     * Both start white. applyTheme replaces the value when the toolbar theme supplies a color.
     */
    private int trackColor = Color.WHITE;
    private int accentColor = Color.WHITE;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested is set before
     * bindService so onStart does not bind again while a connection is still pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;

    /**
     * cacheServiceBound holds bindService's return value, so a failed bind is retried on the next
     * onStart; cacheObserver is cleared on disconnect and cacheSyncTask is the one sync running,
     * replaced by each startCacheSync.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheObserver cacheObserver;
    private CacheSyncTask cacheSyncTask;

    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationSoundEnabled = defaultEnabled;
    private boolean alarmSoundEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareActionVisible = defaultEnabled;

    private boolean textBlinkVisible = false; //visibility of the current time text view blink
    /**
     * Created with the activity, so posted work runs on the thread that built it; track info
     * callbacks use it to swap dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each run shows or hides currentTimeView according to textBlinkVisible and then flips the
     * flag, so successive runs alternate the elapsed time on and off while playback is paused;
     * startBlink schedules it and resetBlink stops it with the text left visible.
     */
    private DelayedRunner blinkRunner = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    //region activity fields
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played once both the
     * service and the playlist are available and then set back to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the service and playlist are ready; onCreate sets it to
     * false.
     */
    private boolean autoPlayFirst;
    //endregion

    //region dialog fields
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. They are saved and restored so the dialog can
     * refill itself after recreation without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled; it also
     * makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up while progress dialog 3 is up; it is saved as a
     * parcelable so the lookup can restart after recreation, and null means no lookup is pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Stream URL whose Shoutcast lookup last failed; isNewUrl returns false for it, so the next
     * info request for that stream opens the dialog without querying. It is written from a task
     * listener callback, hence volatile.
     */
    volatile String lastFailedUrl;
    //endregion

    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean configurationRetained;
    /**
     * Refresh action item, or null when the menu has none; startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady remembers a refresh animation requested before the menu existed, so
     * onCreateOptionsMenu can start it; needRefreshAction decides whether the menu keeps the
     * refresh item at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    //region controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //endregion

    //region broadcast receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    //endregion

    //region local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    //endregion

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Once connected, the UI is redrawn, the paused blink restarted, the activity's and
        // service's playlists reconciled, and any pending autoplay run. The order matters:
        // playTrack and updateModeIndicators need audioService and the chosen playlist in place.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference may yield null; the checks below skip the playlist work in
            // that case.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's copy of this playlist
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // A fresh retry count and no auto resume, so the service starts clean for
                        // playback requested from this screen.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A launch-time track index wins over autoPlayFirst; each is cleared after use so
                // a reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Mode lookups fall back to the playlist and then the service, both of which may only
            // now exist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Moves the cache service onto the shared cache file, merges this activity's own cache file
     * into it, and then starts a cache sync against the result.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // switch the cache service over to the shared cache file
            String sharedCacheName = "audio_cache.dat";
            if (sharedCacheName.length() > 0) {
                // If the service has a cache open under another name, that file is saved and
                // closed before switching; with no current name the switch passes true and nothing
                // is saved; with no cache object the switch passes false.
                if (audioCacheService.cache != null) {
                    if (!sharedCacheName.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchCache(sharedCacheName, true);
                        } else {
                            audioCacheService.saveFile(audioCacheService.currentFileName);
                            audioCacheService.closeCache(audioCacheService.currentFileName);
                            audioCacheService.switchCache(sharedCacheName, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(sharedCacheName, false);
                }
            }

            // merge this activity's own cache file into the shared one
            String activityCacheName = "Audio523943_cache.dat";
            // The activity's own file is handed to AudioCacheLoader with MERGE_AND_DELETE at most
            // once. It is skipped when isMarkedNotFound reports it merged, or when it is the service's open
            // file.
            if (activityCacheName.length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, activityCacheName)
                    && !activityCacheName.equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.ralbedor.songs.beehits.extra.FILENAME", activityCacheName);
                intent.putExtra("com.ralbedor.songs.beehits.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Runs after the switch so the sync reads the shared cache.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the observer together with the flag lets the next onStart bind afresh.
            cacheObserver = null;
        }
    };

    /**
     * Each run copies the service position into the seek bar and elapsed time, then reposts itself
     * after 1000 ms only while the service reports playing, so pausing or stopping ends the loop.
     * A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeUtils.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523943_activity_title);
    }

    /**
     * Produces "audio_event": the lowercased type name with the event suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" theme key.
        return parentNavigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Also read in onCreate to find this activity's index.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden with an empty body, so the base class's leave-hint handling does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A toolbar color of -1 means the swatch supplied none and the controls keep their background;
     * the accent value always goes to applyTheme, where -1 means derive the color from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchToolbarColor, int swatchAccentColor) {
        if (swatchToolbarColor != -1) {
            toolbarColor = swatchToolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null ) musicControls.setBackgroundColor(toolbarColor);
        }
        applyTheme(swatchAccentColor);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, giving a maximum age in
     * milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * The one-day value passed elsewhere is 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.action.LOAD",
                null, this, Audio523943_PlaylistManager.class);
        intent.putExtra("com.ralbedor.songs.beehits.PlaylistManager.extra.FILENAME", "Audio523943_playlist.json");
        intent.putExtra("com.ralbedor.songs.beehits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when the saved state held a pending track info lookup; it forces a playlist load
        // with max age 0.
        boolean restoredGettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio523943_activity_title);

        // The controls bar is inflated from a stub; NO_ID leaves the inflated root with the id
        // given in its own layout rather than replacing it, and a null result hides the stub.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need this activity as click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; later code calls it without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class in activity_000_classes by prefixing each entry with the package name
        // and a dot; an entry "Audio523943" matches the class name built from this package, and
        // its position becomes activityIndex.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String name = this.getClass().getName();
            String classPrefix = this.getPackageName() + ".";
            for (int i = 0, size = classes.length; i < size; i++) {
                if (name.equals(classPrefix + classes[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restores the dialog, title, refresh and expandability state written by
        // onSaveInstanceState; the "LastBad7Html" key carries lastFailedUrl.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoredGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back into the title view.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is -1 when the extra is absent, which means no autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // If the manager is idle, an expandable playlist is requested from it and any other
        // playlist is built here from resources. If the manager is already loading or expanding,
        // its later broadcast supplies the playlist and only the refresh state is set up.
        if (!Audio523943_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when a track info dialog is showing or being fetched, otherwise one
                // day, 86,400,000 ms.
                loadPlaylist(showingTrackInfo || restoredGettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // The resource-built playlist takes its shuffle and repeat modes from the stored
                // preferences and records this class as its owner; refreshPlaylistView then
                // attaches it to the list.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio523943/playlist_0";
                builder.sourceType = Playlist.Builder.SourceType.RESOURCES;
                Resources res = this.getResources();
                builder.setTracks(res.getStringArray(R.array.Audio523943_track_files),
                        res.getStringArray(R.array.Audio523943_track_titles),
                        res.getStringArray(R.array.Audio523943_track_descriptions),
                        res.getStringArray(R.array.Audio523943_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start expandability is read now; after recreation the restored flags are
            // kept.
            if (savedInstanceState == null) {
                // the playlist manager is already working on this playlist
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Shows the refresh animation while the manager is expanding, so the user sees work
            // already in progress.
            if (Audio523943_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 takes the control colors from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyTheme(-1);
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup keeps its listener from posting dialog work for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Managed dialogs: id 2 shows track info from the trackInfo fields, id 3 is the progress
     * dialog shown while a lookup runs; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the item;
                // removeDialog discards the managed dialog so the next request builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Called before each show, so each time the progress dialog appears it starts a new lookup
        // for pendingTrackItem, chosen by the item's kind; every path ends in a showTrackInfo call
        // that closes dialog 3 and opens dialog 2.
        switch (id) {
            case 3:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams get Shoutcast listener statistics, unless their URL is the last
                    // one that failed, in which case the dialog opens at once with empty stats.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewUrl(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            ShoutcastTrackInfo.Listener listener = new ShoutcastTrackInfo.Listener() {
                                @Override
                                public void onTrackInfoReceived(String url, ListenerStats stats) {
                                    // A null result is replaced by ListenerStats.empty(), which
                                    // fillStreamTrackInfo treats as having no statistics.
                                    if (stats != null) {
                                        showTrackInfo(trackItem, stats);
                                    } else {
                                        showTrackInfo(trackItem, ListenerStats.empty());
                                    }
                                }

                                @Override
                                public void onTrackInfoCancelled(String url, String message) {
                                    pendingTrackItem = null;
                                }

                                @Override
                                public void onTrackInfoFailed(String url, String message) {
                                    // Recording the URL makes isNewUrl false for it, so the next
                                    // info request for this stream skips the query.
                                    lastFailedUrl = trackItem.url;
                                    showTrackInfo(trackItem, ListenerStats.empty());
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            // Lookup runs off the main thread; the listener then posts the dialog
                            // swap through the handler.
                            task.execute(new String[]{trackItem.url});
                        } else {
                            showTrackInfo(trackItem, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        PodcastTrackInfo.Listener listener = new PodcastTrackInfo.Listener() {
                            @Override
                            public void onTrackInfoReceived(String url, String folder, Podcast track) {
                                showTrackInfo(trackItem, track);
                            }

                            @Override
                            public void onTrackInfoCancelled(String url, String message) {
                                pendingTrackItem = null;
                            }
                        };
                        // Bundled assets are read through an opened file descriptor; other
                        // non-stream items are queried by URL.
                        if (trackItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String trackUrl = trackItem.url;
                                // Assets are opened at folder + "/" + url when the playlist has a
                                // folder, else at url. Folder "music" with url "a.mp3" gives
                                // "music/a.mp3". A dialog restored before the playlist has loaded
                                // has no folder. If openFd fails, the dialog still opens with only
                                // the item's own fields.
                                String folder = playlist != null ? playlist.folder : null;
                                String uri;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + trackUrl;
                                } else {
                                    uri = trackUrl;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // Clearing trackInfoTask and pendingTrackItem first means a
                                // recreation now will not restart the lookup; the posted call then
                                // fills the dialog from the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, (Podcast) null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are looked up by
                            // their URL.
                            UrlMetadataTask task = new UrlMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed from a posted runnable that runs after this method returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            case 2:
                // Skipped unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections works the same way: with text, its heading, divider
                // line and text view are shown; with null or empty text, all three are set to
                // GONE. An artist of "" hides the whole artist section.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied from a posted runnable so the scroll
                        // view has laid out its new text first; only the description branch
                        // restores it.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionVisible the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set, and an animation requested
        // before the menu existed starts now that the item does.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode: SEQUENTIAL checks
        // shuffle_mode_off, any other mode checks shuffle_mode_on.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                mi = sub.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                // OFF is the default choice; ONE_TRACK checks repeat_mode_single and ALL_TRACKS
                // checks repeat_mode_all.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                mi = sub.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        boolean handled = true;
        switch (item.getItemId()) {
            // Saves the list position before asking the manager to expand the playlist, so the
            // scroll can be restored when the new list arrives.
            case R.id.refresh:
                saveListState();

                requestPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                // handled stays false, so the base class also receives shuffle selections after
                // the mode is set.
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled here only when a playlist exists; otherwise they pass
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Stop goes to the service as an intent with its stop action rather than as a direct
            // call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // Share text is built in order of preference: the service's now-playing text plus
                // a shareable URL, the playlist's current item, and finally the activity title.
                String listeningTo = "";

                if (audioService != null && audioService.isLoaded()) {
                    String playerTitle = audioService.getNowPlayingText();
                    // A title equal to the no_track string is not shared as a track name.
                    if (playerTitle != null && playerTitle.length() > 0 &&
                            !playerTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, playerTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUrl()) {
                        // The URL is appended after a space when there is already text, otherwise
                        // it stands alone.
                        if (listeningTo.length() > 0) listeningTo = listeningTo + " ";
                        listeningTo = listeningTo + trackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem trackItem = playlist.getCurrentItem();
                    listeningTo = listeningToText(trackItem);
                }

                // without a track, fall back to the activity's name
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }

        // Returns true for handled items and otherwise leaves the decision to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The item is written only while a lookup is pending, so a missing key restores as null.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing with its view; otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types. Only a
        // first result of PERMISSION_GRANTED proceeds, and an empty result array counts as denied.
        // The pending state is cleared after every request code, granted or not.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M this permission needs no runtime check; from M the system setting
        // decides.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system screen for changing
     * system settings, scoped to this app, with request code 50, and onActivityResult resumes from
     * there. Any other answer or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));

                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        // One listener serves both buttons; the which argument tells them apart.
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second stage after the settings check: needs WRITE_EXTERNAL_STORAGE. If it is missing,
     * either a rationale dialog is shown first or the permission is requested directly; the
     * request code equals the sound type 1, 2 or 3, so onRequestPermissionsResult can map the
     * answer back. With the permission already granted the sound is set at once.
     */
    private void requestSoundPermissionAndSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // The pending fields are recorded first and stay set while a permission request is
        // outstanding.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then ask again

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The stored type is reused as the request code, since the dialog
                                // answers after this method has returned.
                                ActivityCompat.requestPermissions(Audio523943.this, permissions, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
                return;
            }
        }

        // permission granted: request types 1, 2, 3 map to the ringtone, notification and alarm types
        switch (type) {
            case 1:
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after the direct path; the request paths above return before this point and
        // leave clearing to the callbacks.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * OK and Cancel both call the same listener, which distinguishes BUTTON_POSITIVE from
     * BUTTON_NEGATIVE; dismissing the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the settings screen opened by requestWriteSettingsPermission; the
        // permission is checked again directly instead of trusting resultCode, and if granted the
        // storage stage runs for the still-pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSoundPermissionAndSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // don't bind if we are already bound, or if binding was already requested
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.ralbedor.songs.beehits.audio.action.START", null,
                    this, AudioService.class);
            // Binding with BIND_AUTO_CREATE starts the service if needed; player type 0 is passed
            // with the start action.
            intent.putExtra("com.ralbedor.songs.beehits.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // started as well as bound, so that it runs on while its downloads finish
            Intent cacheIntent = new Intent("com.ralbedor.songs.beehits.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            startService(cacheIntent);
            // The returned flag records whether the bind succeeded, so onStop unbinds only a real
            // binding.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Local broadcasts from the player: state, now-playing text, position, track change and
        // error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralbedor.songs.beehits.broadcast.STATE_CHANGED");
            filter.addAction("com.ralbedor.songs.beehits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralbedor.songs.beehits.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralbedor.songs.beehits.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralbedor.songs.beehits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results from SetRingtoneService arrive as local broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralbedor.songs.beehits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralbedor.songs.beehits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Load, not-loaded, saved, expanded and error results from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws from whatever service is bound now; before the first connection this shows the
        // stopped state.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return to the screen: an expanded one is
        // expanded again, a saved one is reloaded if older than a day.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio523943_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist if it is older than a day
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause clears it.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row, current track and player state each time the screen
        // is paused.
        saveListState();
        configurationRetained = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Writes the playlist back through the manager unless it is already saving or expanding.
        if (playlistExpandable && !Audio523943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync is cancelled because the cache service is about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Keyed on serviceBindRequested, not serviceBound, so a bind still waiting for its
        // connection is released as well.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes refreshPlaybackUi look them up again and lets it write the
        // service's title, since it replaces the title when titleView is null.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped screen does not start the animation
        // when its menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again when the base class signals a delayed ad load.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        Intent intent;
        switch (v.getId()) {
            case R.id.prev:
                // When the service holds this playlist, previous and next go to the service as
                // intents; otherwise only the playlist's own index moves and the list is redrawn,
                // and without a playlist a toast explains.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode rMode = getRepeatModeOrDefault();
                switch (rMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
            case R.id.play:
                // Play hands the service this playlist and starts it at the playlist's current
                // index, or 0 without a playlist; nothing happens while the service is not
                // connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    if (playlist != null) {
                        intent.putExtra("com.ralbedor.songs.beehits.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.ralbedor.songs.beehits.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.ralbedor.songs.beehits.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(service);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(service);
                }
                break;
        }
    }

    private void resetBlink() {
        // Stops the blink and leaves the elapsed time visible, whatever state the last blink run
        // left it in.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkRunner != null) {
            // The running flag prevents a second post when several Paused broadcasts arrive in a
            // row.
            if (!blinkRunner.running) {
                blinkRunner.handler.postDelayed(blinkRunner.task, blinkRunner.delayMillis);
                blinkRunner.running = true;
            }
        }
    }

    /**
     * Rebuilds the controls from the service. With no service, or when the service holds another
     * playlist, everything is reset to the stopped look and the list redrawn; otherwise the seek
     * bar range, position, times, title and buttons are copied from the service. Nothing happens
     * when the seek bar view is missing.
     */
    private void refreshPlaybackUi() {
        // if we are playing from a different playlist,
        // change the UI to reflect the stopped state and return
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when no title view is cached
                // yet, when no text was set, or when the text is the no_track string; a restored
                // error or custom text survives otherwise.
                if (titleView == null || (statusText == null ||
                        statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeUtils.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int dur = audioService.getDuration();
                String maxtime = "0:00";
                // An unknown duration of -1 shows as 0:00.
                if (dur != -1) {
                    maxtime = TimeUtils.formatTime(dur);
                }
                setTotalTimeText(maxtime);
                // Restarts the once-per-second position loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Installed on each call; user drags seek the service only when it holds this
            // playlist, but the elapsed time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeUtils.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * The pause button shows only when the service is playing and holds this playlist; in every
     * other case the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean playing = play && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Builds the share text from the title followed by the non-empty parts of artist, album and
     * year in parentheses, joined by ", ", then a shareable URL after a space. A title "Song" with
     * artist "A", no album and year "1999" gives "Song (A, 1999)". Without a title only the URL is
     * used, and a null item gives empty text, all wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem trackItem) {
        String trackTitle = "";
        if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0) {
            String artist = trackItem.artist;
            String album = trackItem.album;
            String year = trackItem.year;
            trackTitle = trackItem.title;
            boolean trackHasArtist = artist != null && artist.length() > 0;
            boolean trackHasAlbum = album != null && album.length() > 0;
            boolean trackHasYear = year != null && year.length() > 0;
            if (trackHasArtist || trackHasAlbum || trackHasYear) {
                trackTitle = trackTitle + " (";
                if (trackHasArtist) {
                    trackTitle = trackTitle + artist;
                    if (trackHasAlbum) {
                        trackTitle = trackTitle + ", " + album;
                        if (trackHasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (trackHasYear) {
                        trackTitle = trackTitle + ", " + year;
                    }
                } else if (trackHasAlbum) {
                    trackTitle = trackTitle + album;
                    if (trackHasYear) {
                        trackTitle = trackTitle + ", " + year;
                    }
                } else if (trackHasYear) {
                    trackTitle = trackTitle + year;
                }
                trackTitle = trackTitle + ")";
            }

            if (trackItem.hasShareableUrl()) {
                if (trackTitle.length() > 0) {
                    trackTitle = trackTitle + " ";
                }
                trackTitle = trackTitle + trackItem.url;
            }
        } else if (trackItem != null) {
            String url = trackItem.url;
            if (url != null && url.length() > 0) {
                trackTitle = trackItem.url;
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    // type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    private void setItemAsSound(int index, int type) {
        // Checks run in order: writable external storage, a playlist, a valid index, not a live
        // stream, and, for ringtones only, a phone radio. Each failure shows its own
        // toast instead of starting SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist's folder and the RingtoneManager type go to
                            // SetRingtoneService, which reports back through the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralbedor.songs.beehits.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralbedor.songs.beehits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralbedor.songs.beehits.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // A ringtone needs a phone radio; without one a toast explains
                            // instead.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException, including request type 3 before it is mapped to TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setCurrentTimeText(String text) {
        // Looks the view up on first use and writes the text only when the view exists.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when no title view is found, so it can still be saved and
        // compared later.
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * True whenever the service holds a playlist that isSame as this one, whether it is playing,
     * paused or stopped; callers use it to decide whether controls act on the service or only on
     * the local list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Brings the list's cache states in line with the files and the player, once the cache
     * service is connected and again for each playlist shown.
     */
    private void startCacheSync() {
        // A previous sync is cancelled so only one runs; its loop checks isCancelled and its
        // onPostExecute does nothing once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a connected cache service and a non-empty name whose file exists in the
        // service's cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Makes index current, then starts the service on that track. The item comes from the adapter,
     * so nothing plays when the list has no adapter or the index is outside it, and nothing is
     * sent while the service is not connected.
     */
    private void playTrack(int index) {
        AudioItem trackItem = null;
        if (playlist != null) {
            // Set first so the playlist handed to the service already points at the chosen track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent service = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                service.putExtra("com.ralbedor.songs.beehits.extra.TRACK_INDEX", index);
                startService(service);

                // Cleared so the next refresh writes the new track's title.
                titleView = null;
                // If the connection has dropped, the play intent itself is used to bind again and
                // the connection callback redraws; otherwise the UI is redrawn now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Sets trackColor and accentColor and tints the controls with them. With -1, trackColor
     * becomes the toolbar theme's primary text color, or keeps its previous value, white at first,
     * when the theme attribute does not resolve. accentColor is the theme's secondary text color
     * with trackColor as fallback; shuffle and repeat take the accent, the other controls the
     * track color.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            // take the control color from the toolbar theme
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainStyle(this, resId));
                trackColor = color;
            }
        } else {
            trackColor = color;
        }
        accentColor = trackColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, resId), trackColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(trackColor);
        TextView trackPos = findViewById(R.id.time_current);
        if (trackPos != null) trackPos.setTextColor(trackColor);
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView durationLabel = findViewById(R.id.time_total);
        if (durationLabel != null) durationLabel.setTextColor(trackColor);
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save it
     * afterwards. An empty playlist carrying the path, stored modes and owning class is placed in
     * the manager first as the base to expand; the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio523943_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio523943/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.activityClassName = getClass().getName();
        Audio523943_PlaylistManager.setLoadedPlaylist(builder.build());
        
        intent.putExtra("com.ralbedor.songs.beehits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523943_track_files);
        intent.putExtra("com.ralbedor.songs.beehits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523943_track_titles);
        intent.putExtra("com.ralbedor.songs.beehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523943_track_descriptions);
        intent.putExtra("com.ralbedor.songs.beehits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523943_track_types);
        intent.putExtra("com.ralbedor.songs.beehits.PlaylistManager.extra.FILENAME", "Audio523943_playlist.json");
        intent.putExtra("com.ralbedor.songs.beehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position, starts a cache sync
     * if the cache service is connected, and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListScroll();
        if (audioCacheService != null) {
            startCacheSync();
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on a different playlist;
            // since && binds tighter than ||, a service playing or paused on this same list is
            // left alone. autoPlayTrack is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean matches = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // hands a loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // same compares the activity's playlist with the service's field by field, or is
                // true when they are one object; when they match, only the player state is copied
                // before the new list is handed over.
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualityUtils.equal(servicePlaylist.path, current.path)
                                || !EqualityUtils.equal(servicePlaylist.id, current.id)
                                || !EqualityUtils.equal(servicePlaylist.title, current.title)
                                || !EqualityUtils.equal(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualityUtils.equal(servicePlaylist.updateMode, current.updateMode)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
                                || !EqualityUtils.equal(servicePlaylist.items, current.items)
                                || !EqualityUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playlist that is not the same list as the new one is left in place
                    // and nothing is handed over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item there is the track the service is
                    // on. Otherwise the new list is searched for that item by equals, then by URL
                    // ignoring case: with the service on a track found at position 6 of the new
                    // list, 6 becomes current. If it is not found, the index is -1 and the new
                    // list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so rows can show what the player
                // is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private SharedPreferences getModePreferences() {
        // One private preferences file holds both modes under REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.ralbedor.songs.beehits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value defaults to OFF, so a mode comes back whenever the preferences object
     * exists; the playlist, service and OFF fallbacks apply only when it is null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = readRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * name synchronously with commit, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * As with repeat, the stored value defaults to SEQUENTIAL, so the fallbacks apply only when
     * the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = readShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Switching to SHUFFLE reshuffles the local list, and the service's list copies that order so
     * both agree on what comes next.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse the activity's shuffle order so both playlists match
                boolean copyOfShuffle = false;
                // The order is copied only when it fits: with 10 entries and 10 service items it
                // is copied, while with 12 service items the service list shuffles itself instead.
                // An empty service list also takes the copy.
                if (playlist != null && playlist != null &&
                        playlist.shuffleOrder != null &&
                        (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A new list, so later reshuffles of one playlist leave the other's order
                    // unchanged.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copyOfShuffle = true;
                }
                if (!copyOfShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences prefs = getModePreferences();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * valueOf throws if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences prefs = getModePreferences();
        return prefs != null ? 
                Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Both modes use the same shuffle icon and differ only in tint: SEQUENTIAL takes accentColor,
     * SHUFFLE takes trackColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        int drawable = R.drawable.ic_shuffle_black_24dp;
        int color;
        switch (shuffleMode) {
            default:
            case SEQUENTIAL:
                color = accentColor;
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(drawable));
                shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                color = trackColor;
                shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in trackColor, and
     * ALL_TRACKS the repeat icon in trackColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        int drawable = R.drawable.ic_repeat_black_24dp;
        int color;
        switch (repeatMode) {
            default:
            case OFF:
                color = accentColor;
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(drawable));
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                drawable = R.drawable.ic_repeat_one_black_24dp;
                color = trackColor;
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(drawable));
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(drawable));
                int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(primary);
                color = trackColor;
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    
    private void restoreListScroll() {
        // Reads the row saved by saveListState from this activity's own preferences, 0 if none was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * A NO_POSITION from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible,
     * is stored as 0. playerState and currentTrack are written only when there is a playlist.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The activity's playlist object is placed in the manager before the save intent starts, so
     * the manager writes this instance to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.action.SAVE", null,
                this, Audio523943_PlaylistManager.class);
        intent.putExtra("com.ralbedor.songs.beehits.PlaylistManager.extra.FILENAME", "Audio523943_playlist.json");
        Audio523943_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private boolean isNewUrl(String url) {
        // A null URL counts as not new, and so does the URL that last failed.
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    public final void onPlaylistContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem trackItem = playlist.getItem(position);

                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio; notification, alarm and share need
                // only their flags.
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // the download and player groups, each where onContextItemSelected acts on it
                if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // Cancel appears only while the cache reports the URL queued or downloading; with
                // no service or cache the status is NONE.
                CacheItem.CacheStatus status = trackItem != null && audioCacheService != null && audioCacheService.cache != null
                        ? audioCacheService.cache.getStatus(trackItem.url) : CacheItem.CacheStatus.NONE;
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (trackItem != null && audioCacheService != null && audioCacheService.isSaved(trackItem.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                // current needs the service to hold this list with this row as its current index;
                // a stopped service still offers Play.
                boolean current = audioService != null && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (!current || audioService.isStopped()) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else if (audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set in onPlaylistContextMenu; -1 means the entry is
        // not one of this activity's.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 check their flag again and then go through the write-settings
                // stage, if needed, before the storage permission stage.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String listeningTo = listeningToText(trackItem);
                            // Falls back to the activity title when the built text is empty.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        // Only records the item; showing dialog 3 makes onPrepareDialog start the
                        // lookup.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
                // download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // The service PLAY intent for this row is wrapped in a PendingIntent and
                        // given to the cache service, which fires it once the download completes.
                        // A pending load intent for the playlist file goes with it. Each
                        // PendingIntent takes its own code from RequestCodes.next(), so neither
                        // replaces another pending intent that differs only in extras.
                        int requestCode = RequestCodes.next();
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.ralbedor.songs.beehits.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ralbedor.songs.beehits.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ralbedor.songs.beehits.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ralbedor.songs.beehits.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ralbedor.songs.beehits.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio523943_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ralbedor.songs.beehits.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio523943_PlaylistManager.createLoadIntent(this,
                                "Audio523943_playlist.json");
                        playIntent.putExtra("com.ralbedor.songs.beehits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, autoPlayIntent);
                            } else {
                                // Without a connected cache service the same download request goes
                                // as an intent with the URL and the autoplay intent.
                                Intent intent = new Intent("com.ralbedor.songs.beehits.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralbedor.songs.beehits.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY", true);
                                intent.putExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio523943.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download the track without playing it
                if (playlist != null) {
                    AudioItem trackItem =
                            playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queued in the connected service, or sent as a DOWNLOAD intent with
                            // AUTOPLAY false when it is not connected.
                            audioCacheService.enqueueDownload(trackItem.url);
                        } else {
                            Intent intent = new Intent("com.ralbedor.songs.beehits.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralbedor.songs.beehits.extra.FROM_URI", trackItem.url);
                            intent.putExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // cancel a queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem =
                            playlist.getItem(position);
                    if (trackItem != null) {
                        String url = trackItem.url;
                        if (audioCacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = audioCacheService.cache.getStatus(url);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.ralbedor.songs.beehits.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.ralbedor.songs.beehits.extra.FROM_URI", url);
                                intent.putExtra("com.ralbedor.songs.beehits.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.ralbedor.songs.beehits.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Play and resume both go through playTrack, which sends a play action for this
                // row.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this row is the current track of the list the
                // service holds.
                if (audioService != null) {
                    boolean currentAudio = playlist != null &&
                            playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (currentAudio) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean currentAudio = playlist != null &&
                            playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (currentAudio) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // restart the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean itemChanged = false;
                    boolean currentAudio = playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    // For the current track the service seeks to the start; for any other row only
                    // its stored progress is reset, and only when the cache service is connected.
                    if (currentAudio) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        }
                        itemChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                            itemChanged = true;
                        }
                    }
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem trackItem =
                            playlist.getItem(position);
                    if (trackItem != null) {
                        // Deleted through the connected cache service, or through a DELETE intent
                        // when it is not connected.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.url);
                        } else {
                            Intent intent = new Intent("com.ralbedor.songs.beehits.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralbedor.songs.beehits.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as having a phone radio; otherwise any
        // phone type other than NONE counts.
        return telephonyManager == null ? true :
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only a fully mounted volume counts; read-only storage fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Clears the pending lookup at once, then on the handler's thread swaps the progress dialog
     * for dialog 2. The title comes from the metadata when it is non-empty, else from the item;
     * artist, album and year come from the metadata or are empty when it is null; the description
     * comes from the item.
     */
    private void showTrackInfo(final AudioItem trackItem, final Podcast track) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = track != null && track.title != null && track.title.length() > 0 ?
                            track.title : trackItem.title;
                    trackInfoArtist = track != null ? track.artist : "";
                    trackInfoAlbum = track != null ? track.album : "";
                    trackInfoYear = track != null ? track.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void fillStreamTrackInfo(AudioItem trackItem, ListenerStats info) {
        String shoutcast;
        // ListenerStats.empty() is compared by identity, so only that exact instance counts as
        // having no stats.
        if (info != null && info != ListenerStats.empty()) {
            String line = System.getProperty("line.separator");
            // With a current song, the title is the item title, two line separators and the song
            // title; without one, the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    trackItem.title + line + line + info.getSongTitle() :
                    trackItem.title;
            // Lists online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, one per line.
            shoutcast = getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    line + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    line + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    line + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * The stream counterpart of the method above: clears the pending lookup, then on the handler's
     * thread closes dialog 3, fills the fields from the stats and opens dialog 2 at the top of its
     * scroll.
     */
    private void showTrackInfo(final AudioItem trackItem, final ListenerStats info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(trackItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(trackItem.url);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralbedor.songs.beehits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralbedor.songs.beehits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another list does not change these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ralbedor.songs.beehits.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralbedor.songs.beehits.extra.STATE");
                intent.getIntExtra("com.ralbedor.songs.beehits.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an AudioService.State name; a missing or unknown value
                // throws.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title with the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopping clears the title unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                }
                // Rows are redrawn after every state change so each shows the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralbedor.songs.beehits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.
                            getIntExtra("com.ralbedor.songs.beehits.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeUtils.formatTime(seekPos));
                }
            } else if ("com.ralbedor.songs.beehits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.
                        getStringExtra("com.ralbedor.songs.beehits.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while the service is stopped and a real title is
                // shown, the title is blanked instead of updated.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ralbedor.songs.beehits.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra
                        ("com.ralbedor.songs.beehits.extra.ERROR_MESSAGE");
                if (error != null) {
                    // An error message replaces the title; a missing message changes nothing.
                    setTrackTitle(error);
                }
            }
        }
    }

    // brings the cache status of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields through
         * it off the main thread.
         */
        Audio523943 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a connected player, every tracked row gets its cached flag checked against the
            // file on disk, queued downloads re-enqueued when online, stale playing or streaming
            // marks turned to STOPPED, and the current row marked playing, streaming or paused.
            // Without a player only the file checks run. The result tells onPostExecute whether to
            // redraw.
            boolean needUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only volume also counts, since the files only need to exist.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean onLine = ConnectionChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isPlaying) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.emptyItem();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            boolean currentTrack;
                            if (audioItem != null && trackItem.url != null && audioItem.url != null) {
                                // URLs are normalized and compared ignoring case, so small
                                // spelling differences still match the current track.
                                currentTrack = AudioItem.normalizeUrl(trackItem.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUrl(audioItem.url));
                            } else {
                                currentTrack = false;
                            }
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached flag without its file is cleared; a DOWNLOADED item
                                // whose file exists becomes cached, and one whose file is missing
                                // goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(mediaMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.markCached(url, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mediaMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued download is handed to the service again only while
                                // online, and only for remote non-stream items.
                                if (onLine && status == CacheItem.CacheStatus.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(trackItem.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlaying || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current row is marked after the loop's other checks so its live
                            // state overrides them.
                            if (isPlaying && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // Rows whose cached file is present, or which are neither
                                    // cached nor DOWNLOADED, need no change and are skipped.
                                    if (mediaMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the needUpdate Boolean; a cancelled sync or one with no
            // changes leaves the list as it is.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service has no playlist or already plays this one
                boolean servicePlaying = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSame(playlist)) {
                    servicePlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio523943_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override those in the loaded file, and the service is
                    // synced before the list is redrawn so rows reflect the service's current
                    // track.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    // Writes the loaded list back through the manager with the modes just applied.
                    savePlaylist();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Redraws the controls and restarts the blink when the service is paused on
                    // this list.
                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is expanded from its resources
                // instead.
                requestPlaylistExpand();
            } else if ("com.ralbedor.songs.beehits.Audio523943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaying = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSame(playlist)) {
                    servicePlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio523943_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh animation ends whether or not an expanded playlist was returned.
                stopRefreshAnimation();
            } else if (!"com.ralbedor.songs.beehits.Audio523943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralbedor.songs.beehits.Audio523943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch. STATUS must be a PlaylistStatus
                // name or valueOf throws. Only ERROR_EXPANDING has an effect, ending the refresh
                // animation.
                String statusValue = intent.getStringExtra("com.ralbedor.songs.beehits.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
