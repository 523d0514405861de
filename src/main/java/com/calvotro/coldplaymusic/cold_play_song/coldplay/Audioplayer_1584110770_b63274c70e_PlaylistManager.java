/*
 * Runs playlist work on the IntentService's single background thread. Each start intent carries a
 * LOAD, EXPAND or SAVE action and is handled in onHandleIntent, while CANCEL is acted on earlier,
 * in onStartCommand on the main thread. Loading reads a file through Playlist.FileHandler,
 * expanding rebuilds the current playlist with tracks from string-array resources through
 * Playlist.Builder, and saving writes the current playlist to a file. Results go out as local
 * broadcasts, and a loaded or expanded playlist is kept in a static field that getCurrentPlaylist
 * returns. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so readStatus and the is... helpers can query progress from other components.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling selected tasks in the background.
 */
public class Audioplayer_1584110770_b63274c70e_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix, and getActionPrefix returns
     * it to callers.
     */
    private static final String ACTION_PREFIX_PLAYLIST_MANAGER = "com.calvotro.coldplaymusic.cold_play_song.coldplay.Audioplayer_1584110770_b63274c70e.PlaylistManager.";
    /**
     * Extra keys use this separate prefix, which differs from the action prefix.
     */
    private static final String EXTRA_PREFIX_PLAYLIST_MANAGER = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.";
    /**
     * Name of the private preferences file where setStatus stores the status under the key STATUS
     * and readStatus reads it back.
     */
    private static final String PREFERENCES_NAME = "com.calvotro.coldplaymusic.cold_play_song.coldplay.Audioplayer_1584110770_b63274c70e.PlaylistManager";

    /**
     * Commands handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX_PLAYLIST_MANAGER + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX_PLAYLIST_MANAGER + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX_PLAYLIST_MANAGER + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX_PLAYLIST_MANAGER + "action.CANCEL";

    /**
     * Outgoing local broadcasts. ERROR carries the status name in EXTRA_STATUS and, when known,
     * the filename or playlist id.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.FILENAME";
    /**
     * Age limit for a load. If the extra is absent, onHandleIntent uses one day, and a value of
     * zero or below turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the four string arrays an expand reads; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string. With no filename at all, the later save
     * reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance. It is set after a successful load or expand
     * and by setCurrentPlaylist, and EXPAND and SAVE work from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent works on the worker thread.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Builder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked between the steps of LOAD and
     * EXPAND; this class never resets it.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every result and error broadcast goes through it to receivers within
     * this app.
     */
    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1584110770_b63274c70e_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1584110770_b63274c70e_PlaylistManager");
    }


    /**
     * Builds a LOAD intent with a max age of 0, which skips the staleness check in loadPlaylist,
     * so any readable file is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584110770_b63274c70e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Loads a playlist from the given file, unless it is older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can mark the read as cancelled
        // while it runs.
        loader = new Playlist.FileHandler();

        if (loader != null) {
            try {
                // The clock is read before the file, so age is measured from when loading began.
                long now = System.currentTimeMillis();

                loader.read(this, filename);

                // If the read was cancelled, this returns null and leaves the status as the caller
                // set it. A read that failed without throwing reports ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // Example: with maxAgeMillisecs of one day (86,400,000) and a timestamp
                    // 90,000,000 ms before now, age exceeds the limit and the result is STALE. A
                    // negative age, meaning a timestamp in the future, also counts as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // Conversion happens only after the age check passes, and FRESH is recorded
                    // before the music service is told.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Share the loaded playlist with the music service
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gets
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for every outcome but FRESH. onHandleIntent then detects cancellation through the
        // flag and the loader, and tells the other outcomes apart by status.
        return playlist;
    }


    /**
     * Reads the status stored by setStatus, so it works from any component, even after this
     * service has stopped; it gives UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX_PLAYLIST_MANAGER;
    }


    /**
     * Replaces the shared playlist that EXPAND and SAVE use as their source.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Saves the given playlist to the given file.
     */
    private void savePlaylist(final Playlist playlist, String filename) {

        // Null or empty input fails before any file handler is made; the error broadcast carries
        // ERROR_SAVING and the filename when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Marking SAVING makes onDestroy leave this writer alone, and isSavingOrExpanding reports
        // true meanwhile.
        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field, so the cancel in onStartCommand reaches the writer too.
        loader = new Playlist.FileHandler(playlist);

        if (loader != null) {
            try {
                // SAVED and its broadcast follow only when write returns without throwing.
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Every status change passes through here, which updates the field and the preferences
     * together, so broadcasts and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so every caller sets the failure status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Null until a playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the stored status, so they reflect the last recorded step even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // A save in progress is not cancelled on destroy; a running or pending load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Cancel the load action
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel the expand action
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one intent at a time in arrival order, and
        // stops itself once the queue is empty.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even an invalid request
                // briefly shows LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the default when the extra is absent; buildLoadIntent always passes
                // 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancelled read returns null with the status still at LOADING, and this check
                // turns that into CANCELLED_LOADING. A cancelled expander left over from an
                // earlier EXPAND in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is replaced only on success; a failed load leaves the previous
                // playlist in place.
                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast that a playlist has been loaded
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentPlaylistLoaded);
                    }
                } else {
                    // Broadcast that a playlist could not be loaded
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries a status such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                    // tell why nothing was loaded.
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                Playlist playlist = null;
                // The expand works from this reference even if setCurrentPlaylist changes the
                // shared field meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                Resources resources = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                Intent intentPlaylistExpanded;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding;

                // An expand needs a loaded playlist; this error broadcast has neither a filename
                // nor an id.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // An absent id stays 0, and getStringArray(0) then throws
                // Resources.NotFoundException out of onHandleIntent.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "" gives false whatever the flag is; a null filename with the
                // flag true gives true, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked once before building; a cancel that arrives later is seen through
                // expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null && null != (resources = getResources())) {
                    // Stored in the field before building, so onStartCommand and onDestroy can
                    // cancel it mid-build. It keeps the old id and title and copies subtitle,
                    // artist, description and image, while the tracks come only from the four
                    // arrays.
                    if (null != (expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.title))) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.subtitle = oldPlaylist.subtitle;
                        expander.artist = oldPlaylist.artist;
                        expander.description = oldPlaylist.description;
                        expander.imageUrl = oldPlaylist.imageUrl;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Checked after the build, so a cancel during the build is reported as
                // CANCELLED_EXPANDING even when a playlist came back.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED is recorded before the broadcast and any save, so a failed save
                    // afterwards replaces it with ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the music service that the playlist was expanded
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Broadcast that a playlist has been expanded
                        intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentPlaylistExpanded);
                    }

                    // The save runs on the same worker thread, after the expanded broadcast has
                    // gone out.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when the builder produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the intent arrives, before queued intents are
        // handled, so a CANCEL can reach the work in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancels whatever loader and expander the fields still hold, then stops the service.
            if (loader != null) {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stop the service after cancelling
            stopSelf();
        }

        // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
