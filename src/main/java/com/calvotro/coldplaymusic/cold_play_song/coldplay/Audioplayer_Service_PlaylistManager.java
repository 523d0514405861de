/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. It records each step's
 * PlaylistStatus in a volatile field, which feeds broadcasts, and in private SharedPreferences,
 * which the static isLoading/isSaving/isExpanding helpers read. LOAD reads a file into the static
 * loadedPlaylist, EXPAND rebuilds that playlist with tracks from four string-array resources and
 * replaces it, and SAVE writes it back to a file. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. Cancellation reaches onStartCommand on the main
 * thread, which marks the active file handler and builder cancelled so the worker's later checks
 * report a CANCELLED status.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent takes one intent at a time on a single worker thread, so LOAD, EXPAND and SAVE
 * never overlap within one instance. CANCEL is acted on in onStartCommand before it is queued.
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * Written by the worker and read on the main thread in onDestroy, hence volatile.
     * broadcastError and the NOT_LOADED broadcast copy it into EXTRA_STATUS, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and save, and cancelled from the main thread by onStartCommand and
     * onDestroy while the worker may still be using it.
     */
    private volatile Playlist.FileHandler playlistStore;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Only ever set to true, in onStartCommand. A new service instance starts with false.
     */
    private volatile boolean cancelled;

    public Audioplayer_Service_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1584108105_c92a3e278a_PlaylistManager");
    }

    private static final String PREFS_NAME = "com.calvotro.coldplaymusic.cold_play_song.coldplay.Audioplayer_1584108105_c92a3e278a.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.";
    /**
     * Static initialisers may call getActionPrefix here because it returns a constant literal and
     * reads no static fields.
     */
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Key inside the PREFS_NAME file. Its value is the enum constant's name() and is parsed back
     * by getStatus.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Returns an Intent to load the playlist
     */
    static Intent loadIntent(final Context context, final String playlistFileName) {

        //Create an Intent to load the playlist as a service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        //If the playlist is stored and older than the maximum age it is treated as stale; 0 disables the check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // The playlist that has been loaded; static so that instances of the service share it.
    private static Playlist loadedPlaylist;
    /**
     * Loads the Playlist from a file.
     *
     * @param filename The name of the file.
     * @param maxAge   The maximum age in milliseconds; 0 or less accepts any age.
     * @return The loaded Playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.FileHandler();
        if (playlistStore == null) {
            return null;
        }
        PlaylistStatus status;
        try {
            // The time is taken before the read. age = now - timestamp; with maxAge 86,400,000 and
            // a stored timestamp 90,000,000 ms earlier, age exceeds maxAge and the result is
            // STALE. A negative age, meaning a timestamp after now, is also STALE.
            long now = System.currentTimeMillis();
            playlistStore.read(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long age = now - playlistStore.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is notified here. onHandleIntent stores the result
                // in loadedPlaylist only after its cancellation check passes.
                Playlist playlist = playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            // A failed store reports ERROR_LOADING. A cancelled one leaves the status as the caller
            // set it, and the caller checks for cancellation.
            if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return null;
        } catch (FileNotFoundException e) {
            // The local status carries the catch result to the shared setStatus call below, so a
            // missing file reports NOT_FOUND and any other IOException reports ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return null;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus from any instance, even after
     * the service has stopped. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Shared root for the ACTION_ and BROADCAST_ names, so both stay under one namespace.
     */
    public static String getActionPrefix() {
        return "com.calvotro.coldplaymusic.cold_play_song.coldplay.Audioplayer_1584108105_c92a3e278a.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING plus an error broadcast. Success sets SAVED and broadcasts the filename; an
     * IOException ends in the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.FileHandler(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field for this instance's broadcasts and the preferences for the static status
     * queries, in that order.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, getStatus on another thread sees
     * the new value.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * EXPANDING counts as loading, so isLoading is true during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * EXPANDING also counts as saving, so during an expand isLoading and isSaving both return
     * true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager. onCreate runs before onStartCommand and
        // onHandleIntent, so it is set before any of them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running write is not marked cancelled while the status is SAVING. Otherwise a pending
        // or running file handler is cancelled, as is the builder below.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.FileHandler.State.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoading answers true for the whole read, including the
            // filename check.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Evaluates to 86,400,000 ms, one day, used only when the extra is absent. loadIntent
            // always supplies 0, which turns the age check off.
            long defaultAge = 1 * 24 * 60 * 60 * 1000;
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultAge);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Request the loading operation
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation wins over the result. Even a successfully read playlist is dropped,
            // loadedPlaylist keeps its old value and CANCELLED_LOADING is broadcast.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist has already stored why it failed (STALE, NOT_FOUND or ERROR_LOADING),
            // and that name travels in EXTRA_STATUS.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast so receivers calling getLoadedPlaylist get the new
                // playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // This local hides the static field of the same name for the rest of the branch.
            final Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = loadedPlaylist.id;
            // Each id defaults to 0 when its extra is missing. The four arrays are read
            // unconditionally below, so callers must supply all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.Builder(loadedPlaylist.id, loadedPlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The Builder constructor takes only the id and title, so the remaining
                        // metadata is copied from the loaded playlist by hand.
                        playlistExpander.description = loadedPlaylist.description;
                        playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                        playlistExpander.artist = loadedPlaylist.artist;
                        playlistExpander.genre = loadedPlaylist.genre;

                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancelled builder takes precedence over any playlist it built; the
            // CANCELLED_EXPANDING broadcast names the id read before expansion.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist; the static copy is replaced just
                // below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting, so listeners reading getLoadedPlaylist see the
                    // expanded version.
                    setLoadedPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and the save
                // sends its own broadcast after PLAYLIST_EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist, unless the playlist or filename
            // check fails first.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getLoadedPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * @param intent  The Intent supplied to startService(Intent), as given.
     * @param flags   Additional data about this start request. Currently either 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the handler and
        // builder while a long job is still running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.FileHandler.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // The CANCEL intent is still passed to super below, queued, and handled as a no-op
                // by onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
