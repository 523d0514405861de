/*
 * Runs one set of tests against each of three playlist manager services, which differ here only in
 * the names of their static helpers. Each test builds an intent as a player would and hands it to
 * a fresh service instance. It then checks the last local broadcast and the status the manager
 * stores. Helpers are found by reflection through the calls table, so a renamed helper fails with
 * a NoSuchMethodException wrapped in an AssertionError. Shared static state, the manager's current
 * playlist and AudioService.playlist, is cleared before every test.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The three playlist managers, each started by intent as its player starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All three managers name their extras under this one prefix, while actions and broadcasts use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, for moving saved timestamps.
     */
    private static final long HOUR = 3600000;

    /**
     * The second column names each run and is also the prefix of that manager's resource arrays.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> managers() {
        // Each row holds the service class, the resource name prefix, and seven space-separated
        // method names in the order the comment on calls lists.
        return Arrays.asList(
                new Object[] {Audioplayer_Service_PlaylistManager.class, "audioplayer_main",
                        "loadIntent setLoadedPlaylist getLoadedPlaylist getStatus isLoading isSaving isExpanding"},
                new Object[] {Audioplayer_1584110770_b63274c70e_PlaylistManager.class, "audioplayer_1584110770_b63274c70e",
                        "buildLoadIntent setCurrentPlaylist getCurrentPlaylist readStatus isLoadingOrExpanding isSavingOrExpanding isExpanding"},
                new Object[] {Audioplayer_1584108918_3cbe7182bc_PlaylistManager.class, "audioplayer_1584108918_3cbe7182bc",
                        "createLoadIntent setCurrentPlaylist getCurrentPlaylist getStatus isLoading isSaving isExpanding"});
    }

    private final Class<? extends IntentService> manager;
    private final String player;
    // The manager's names for: load intent, set/get current playlist, status, is loading/saving/expanding
    private final String[] calls;
    private final String prefix;

    private Application app;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(Class<? extends IntentService> manager, String player, String calls) {
        this.manager = manager;
        this.player = player;
        this.calls = calls.split(" ");
        // Read once per instance. Actions and broadcasts are prefix + "action." or prefix +
        // "broadcast." followed by a name.
        prefix = (String) call("getActionPrefix");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // calls[1] is the setter, and null clears what an earlier test left. The cast passes null
        // as one argument rather than as a null array.
        call(calls[1], (Object) null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // All five outcomes the tests check are recorded, in arrival order.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // Broadcasts reach the list only when the main looper is idled, which run does.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() {
        Intent load = loadIntent("playlist.json");
        // Nothing is saved yet, so the first load reports NOT_FOUND.
        assertOutcome(run(load), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        Playlist empty = new Playlist("playlist-1", "Songs");
        empty.artist = "Band";
        call(calls[1], empty);
        // EXPAND fills the current playlist's tracks from the resource arrays and, with
        // SAVE_AFTER_EXPANDING set, writes it to playlist.json.
        List<Intent> expanded = run(expandIntent("playlist.json"));
        // Expanding also publishes the playlist to AudioService.
        assertEquals(call(calls[2]), AudioService.playlist);
        // Exactly two broadcasts: EXPANDED with the id, then SAVED without a status.
        assertEquals(2, expanded.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.get(0).getAction());
        assertEquals("playlist-1", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertOutcome(expanded, "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, call(calls[3], app));

        // Cleared, so what follows has to come from the file, not from memory.
        call(calls[1], (Object) null);
        assertOutcome(run(load), "PLAYLIST_LOADED", null);
        Playlist loaded = (Playlist) call(calls[2]);
        assertEquals(Arrays.asList("playlist-1", "Songs", "Band"), Arrays.asList(loaded.id, loaded.title, loaded.artist));
        String[][] arrays = {array("files"), array("titles"), array("descriptions"), array("track_types")};
        // Track i must carry entry i of each of the four arrays.
        assertEquals(arrays[0].length, loaded.tracks.size());
        for (int i = 0; i < arrays[0].length; i++) {
            AudioItem track = loaded.tracks.get(i);
            assertEquals(Arrays.asList(arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]),
                    Arrays.asList(track.url, track.title, track.description, track.trackType));
        }
        // A file just loaded within its age limit leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, call(calls[3], app));
    }

    /**
     * Without a max age the default of 24 hours applies; a file dated in the future is stale too.
     * The players' load intents turn the check off.
     */
    @Test
    public void staleFilesAreNotLoaded() throws Exception {
        // saveCurrent writes the file with a current timestamp, so the load without a limit
        // succeeds first.
        saveCurrent("aged.json");
        Intent load = loadIntent("aged.json");
        load.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        assertOutcome(run(load), "PLAYLIST_LOADED", null);

        // 25 hours back exceeds the 24-hour default, so the same intent now finds the file STALE.
        shiftTimestamp("aged.json", -25 * HOUR);
        assertOutcome(run(load), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertOutcome(run(loadIntent("aged.json")), "PLAYLIST_LOADED", null);

        // Adding 26 hours to the earlier -25 leaves the timestamp one hour ahead of now.
        shiftTimestamp("aged.json", 26 * HOUR);
        assertOutcome(run(load), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void missingUnreadableAndUnnamedFilesAreTold() throws Exception {
        assertOutcome(run(loadIntent("missing.json")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        Files.write(app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes("UTF-8"));
        assertOutcome(run(loadIntent("broken.json")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // An empty name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertOutcome(run(loadIntent("")), "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    /**
     * The file is a pipe, so the load is under way, waiting for data, when CANCEL comes on the
     * main thread.
     */
    @Test
    public void cancelStopsALoadUnderWay() throws Exception {
        saveCurrent("source.json");
        byte[] content = Files.readAllBytes(app.getFileStreamPath("source.json").toPath());
        File pipe = app.getFileStreamPath("pipe.json");
        // mkfifo must exist on the host; a nonzero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        Intent load = loadIntent("pipe.json");
        received.clear();
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, load).create();
        // As on Android: onStartCommand on the main thread, onHandleIntent on the service's worker.
        controller.get().onStartCommand(load, 0, 1);
        // Opening a pipe waits for its reader; bounded, so a load that never opens it fails, not hangs.
        FutureTask<FileOutputStream> open = new FutureTask<>(() -> new FileOutputStream(pipe));
        new Thread(open).start();
        FileOutputStream writer;
        try {
            // Opening for writing returns only once the load has opened the pipe for reading,
            // which shows the load has started.
            writer = open.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Opening a reader unblocks the thread stuck in the FutureTask before the test fails.
            new FileInputStream(pipe).close();
            throw new AssertionError("the load did not open the file");
        }
        // Delivered on the main thread while the worker is still waiting for data.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 2);
        try {
            // The pipe stays open, so a load that went on reading would wait for more.
            writer.write(content);
        } catch (IOException stoppedBeforeTheData) {
            // The cancel came before the first read, which closed the pipe.
        }
        // Waits up to about 5 s for the worker's broadcast to be posted and delivered.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        writer.close();
        assertOutcome(received, "ERROR", PlaylistStatus.CANCELLED_LOADING);
        // A cancelled load publishes no playlist.
        assertNull(AudioService.playlist);

        // An EXPAND that this instance takes after the cancel is cancelled too, and told once.
        call(calls[1], new Playlist("playlist-4", "Songs"));
        received.clear();
        // Called directly on the same instance, as its worker would; the earlier cancel still
        // applies to it.
        ReflectionHelpers.callInstanceMethod(IntentService.class, controller.get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, expandIntent("expanded.json")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertOutcome(received, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(calls[3], app));
        controller.destroy();
    }

    @Test
    public void saveFailuresAreErrors() throws Exception {
        // With no current playlist there is nothing to save.
        assertOutcome(run(saveIntent("nothing.json")), "ERROR", PlaylistStatus.ERROR_SAVING);

        call(calls[1], new Playlist("playlist-2", "Songs"));
        assertOutcome(run(saveIntent("")), "ERROR", PlaylistStatus.ERROR_SAVING);

        // A directory under the target name makes the write fail.
        assertTrue(app.getFileStreamPath("folder.json").mkdirs());
        List<Intent> unwritable = run(saveIntent("folder.json"));
        assertOutcome(unwritable, "ERROR", PlaylistStatus.ERROR_SAVING);
        // The error names the file it tried to write.
        assertEquals("folder.json", unwritable.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call(calls[3], app));
        // Each manager stores its status under its action prefix without the final dot.
        String preferences = prefix.substring(0, prefix.length() - 1);
        // Rows follow stored, and columns are calls 4 to 6, the loading, saving and expanding
        // queries. For example, SAVING gives false, true, false, and EXPANDING answers true to all
        // three.
        boolean[][] expected = {{true, true, true}, {true, false, false}, {false, true, false}, {false, false, false}};
        PlaylistStatus[] stored = {PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDED};
        for (int s = 0; s < stored.length; s++) {
            // commit writes synchronously, so the status call that follows sees the new value.
            app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", stored[s].name()).commit();
            assertEquals(stored[s], call(calls[3], app));
            for (int q = 0; q < 3; q++) {
                // The message names the status and the query index, since the loop would otherwise
                // hide which case failed.
                assertEquals(stored[s] + " query " + q, expected[s][q], call(calls[4 + q], app));
            }
        }
    }

    /**
     * Starts the intent as a player does and hands it to a new service, as Android's worker
     * thread would; returns the broadcasts it sent.
     */
    private List<Intent> run(Intent intent) {
        // Cleared first, so only this run's broadcasts are returned.
        received.clear();
        app.startService(intent);
        // Taken back from the app as a started service, so the intent goes through the same start
        // path a player uses.
        Intent started = shadowOf(app).getNextStartedService();
        // A fresh instance per intent: created, handled on the test thread, then destroyed.
        Robolectric.buildIntentService(manager, started).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, because the next run clears received.
        return new ArrayList<>(received);
    }

    private void assertOutcome(List<Intent> broadcasts, String action, PlaylistStatus status) {
        assertFalse("no broadcast", broadcasts.isEmpty());
        // Only the last broadcast decides the outcome; earlier ones such as EXPANDED are not
        // checked here.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + action, last.getAction());
        // A null status means the broadcast must carry no STATUS extra.
        assertEquals(status == null ? null : status.name(), last.getStringExtra(EXTRA + "STATUS"));
    }

    private Object call(String name, Object... args) {
        try {
            // Matches by name only, takes the first method with that name and invokes it with a
            // null receiver, so every listed helper must be static.
            for (Method method : manager.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Intent loadIntent(String filename) {
        // Built by the manager's own helper, so it is the intent a player would send.
        return (Intent) call(calls[0], app, filename);
    }

    private Intent expandIntent(String filename) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        // The intent carries resource ids, not arrays; arrayId gives 0 when a name has no
        // resource.
        intent.putExtra(EXTRA + "FILES_RES_ID", arrayId("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrayId("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("track_types"));
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent saveIntent(String filename) {
        return new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private void saveCurrent(String filename) {
        // Replaces the current playlist with playlist-3 before saving it.
        call(calls[1], new Playlist("playlist-3", "Songs"));
        assertOutcome(run(saveIntent(filename)), "PLAYLIST_SAVED", null);
    }

    private void shiftTimestamp(String filename, long by) throws Exception {
        File file = app.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp by the given milliseconds; for example, -25 * HOUR is
        // -90,000,000.
        json.put("timestamp", json.getLong("timestamp") + by);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    private int arrayId(String kind) {
        // For example, player "audioplayer_main" and kind "files" look up the array
        // audioplayer_main_files.
        return app.getResources().getIdentifier(player + "_" + kind, "array", app.getPackageName());
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(arrayId(kind));
    }
}
