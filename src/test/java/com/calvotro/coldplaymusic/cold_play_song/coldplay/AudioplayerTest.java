/*
 * Opens each player as a user would, from its card on Dashboard_000, and checks playlist loading,
 * playback, metadata dialogs, artwork, downloads and failure reporting, repeating every check for
 * all three cards. Each test first writes the playlist file the player will read, or leaves none.
 * After every user action it idles the main looper and runs the services the app started, so
 * asynchronous work settles before asserting. setUp shares one AudioCacheService instance through
 * bindService, so the cache the players change is the one the tests inspect.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static com.calvotro.coldplaymusic.cold_play_song.coldplay.CacheTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The three players, each opened from its dashboard card, with the services they start run as
 * Android would, a bound AudioCacheService and an HTTP server on 127.0.0.1 (/missing* 404,
 * /slow* waits for {@link #slow}, *.png a PNG, anything else audio bytes).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Indexed by card: open asserts the player class at each dashboard position, and file derives
     * each playlist name from it.
     */
    private static final Class<?>[] PLAYERS = {Audioplayer_Main.class, Audioplayer_1584110770_b63274c70e.class,
            Audioplayer_1584108918_3cbe7182bc.class};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer the app creates is added here, so assertPlaying can check the newest one.
     */
    private final List<ShadowMediaPlayer> mediaPlayers = new ArrayList<>();
    /**
     * One controller per plain Service class, so later intents reach the instance the first one
     * created.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * Read on the server's threads, hence volatile; only the slow-image test sets it.
     */
    private volatile CountDownLatch slow;
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // the support library's instance would keep the receivers of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every source reports a 1000 ms duration and no preparation delay, so prepare completes
        // at once and playback can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayers.add(shadow));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One 8x8 PNG, encoded once and served for every .png path.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 takes any free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".png") ? png.toByteArray() : new byte[1000];
            try {
                if (path.startsWith("/slow")) {
                    // Holds the response until the test counts the latch down, or until 10 seconds
                    // pass.
                    slow.await(10, TimeUnit.SECONDS);
                }
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "audio/mpeg");
                // The declared length is the body's size, 1000 bytes for audio, which the download
                // tests check against.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool keeps a blocked /slow request from delaying the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Created but not started; the players reach it by binding.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService call for the cache gets this binder, so every player talks to the
        // instance the tests read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void showsPlaylistFromArraysOnFirstRunThenFromItsFile() throws Exception {
        for (int card = 0; card < 3; card++) {
            Audioplayer_Main player = open(card);
            // No file exists yet, so the playlist comes from the arrays: three tracks.
            assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles(player));
            assertTrue(app.getFileStreamPath(file(card)).exists());
            // Overwrites the file just saved; reopening must show its single track instead.
            writePlaylist(card, null, "Saved track");
            assertEquals(Arrays.asList("Saved track"), titles(open(card)));
        }
    }

    @Test
    public void playsTappedTrack() throws Exception {
        for (int card = 0; card < 3; card++) {
            // Position 1 is the second URL, b.mp3.
            tap(openWith(card, null, url("/a.mp3"), url("/b.mp3")), 1);
            assertPlaying(url("/b.mp3"));
        }
    }

    @Test
    public void showsTrackInfoReadFromTrack() throws Exception {
        for (int card = 0; card < 3; card++) {
            // A URL per card keeps the metadata registered for one player from answering another.
            String track = url("/" + card + ".mp3");
            ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_ALBUM, "The Album");
            Audioplayer_Main player = openWith(card, null, track);
            tap(player, 0);
            requestInfo(player, track);
            assertTrue(dialogText().contains("Artist: The Artist\nAlbum: The Album"));
        }
    }

    /** The placeholder artwork on a first run (expanded) and a later one (loaded), then a playlist's own image. */
    @Test
    public void showsTrackImage() throws Exception {
        for (int card = 0; card < 3; card++) {
            for (int run = 0; run < 2; run++) {
                Audioplayer_Main placeholder = open(card);
                tap(placeholder, 0);
                // Glide loads off the main thread, so wait for a drawable to appear.
                await(() -> image(placeholder).getDrawable() != null);
                assertNotNull(image(placeholder).getDrawable());
            }
            Audioplayer_Main player = openWith(card, url("/art.png"), url("/a.mp3"));
            tap(player, 0);
            await(() -> image(player).getDrawable() != null);
            // The shown image is described by the URL of the track it belongs to.
            assertEquals(url("/a.mp3"), image(player).getContentDescription().toString());
        }
    }

    @Test
    public void downloadedTrackPlaysFromCacheUntilDeleted() throws Exception {
        for (int card = 0; card < 3; card++) {
            String track = url("/" + card + ".mp3");
            Audioplayer_Main player = openWith(card, null, track);
            tap(player, 0);
            // Downloads the track just tapped; runServices lets the download finish before the
            // next tap.
            shadowOf(player).clickMenuItem(R.id.menu_download);
            runServices();
            // Tapping again must play from the 1000-byte cached file rather than from the URL.
            tap(player, 0);
            File cached = new File(cache.getFilePath(track));
            assertEquals(1000, cached.length());
            assertPlaying(cached.getPath());

            shadowOf(player).clickMenuItem(R.id.menu_delete);
            // Deletion completes off the main thread.
            await(() -> !cache.isInCache(track));
            assertFalse(cached.exists());
            tap(player, 0);
            // With the file gone, the track plays from its URL again.
            assertPlaying(track);
        }
    }

    /**
     * Each player hands the outcome to its own listeners: nothing to read runs the updater (empty
     * fields), a failing read the error notifier (toast), after which the menu item is enabled
     * again and a new request works; what a track does not hold shows empty.
     */
    @Test
    public void trackInfoOutcomesReachTheirListeners() throws Exception {
        for (int card = 0; card < 3; card++) {
            String none = url("/none" + card + ".mp3");
            String bad = url("/bad" + card + ".mp3");
            String good = url("/good" + card + ".mp3");
            // Reading bad throws, which each player must turn into the error toast.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
            ShadowMediaMetadataRetriever.addMetadata(good, METADATA_KEY_ALBUM, "Second");
            Audioplayer_Main player = openWith(card, null, none, bad, good);
            // This player keeps track info in its own fields rather than the shared ones.
            boolean own = player instanceof Audioplayer_1584110770_b63274c70e;

            tap(player, 0);
            requestInfo(player, none);
            // none holds no metadata, so the artist reads as empty in both kinds of player.
            assertEquals("", own ? ((Audioplayer_1584110770_b63274c70e) player).infoArtist : player.trackArtist);
            // Album differs: this player leaves it null, the others set it empty.
            assertEquals(own ? null : "", player.trackAlbum);
            assertTrue(own ? ((Audioplayer_1584110770_b63274c70e) player).infoReady : player.showingTrackInfo);

            // Counted first so the wait below only sees the toast this request causes.
            int toasts = ShadowToast.shownToastCount();
            tap(player, 1);
            shadowOf(player).clickMenuItem(R.id.menu_track_info);
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            Toolbar toolbar = player.findViewById(R.id.toolbar);
            // A failed read re-enables the menu item, and the request at position 2 relies on
            // that.
            assertTrue(toolbar.getMenu().findItem(R.id.menu_track_info).isEnabled());

            tap(player, 2);
            requestInfo(player, good);
            // The absent artist reads as empty and the album as stored.
            assertTrue(dialogText().contains("Artist: \nAlbum: Second"));
        }
    }

    /**
     * An invalid image URL (-1) and a failed load (-3) are recorded; a load cleared by a newer one
     * (-2) is not, and the newer one shows.
     */
    @Test
    public void imageFailuresRecordInvalidUrlAndFailedLoadOnly() throws Exception {
        for (int card = 0; card < 3; card++) {
            // Not a valid URL: failure -1 is recorded synchronously, so no wait is needed.
            Audioplayer_Main player = openWith(card, "no url", url("/a.mp3"));
            tap(player, 0);
            assertEquals("no url", recordedImageFailure(player));

            // The server answers 404, and the failed load, -3, is recorded once Glide gives up.
            String missing = url("/missing" + card + ".png");
            Audioplayer_Main failing = openWith(card, missing, url("/a.mp3"));
            tap(failing, 0);
            await(() -> missing.equals(recordedImageFailure(failing)));
            assertEquals(missing, recordedImageFailure(failing));

            slow = new CountDownLatch(1);
            Audioplayer_Main cleared = openWith(card, url("/slow" + card + ".png"), url("/a.mp3"));
            // The second tap starts a new load for the same view, which clears the first (-2)
            // while the server still holds it.
            tap(cleared, 0);
            tap(cleared, 0);
            // Releases both requests; only the newer one's image should show.
            slow.countDown();
            await(() -> image(cleared).getDrawable() != null);
            assertNotNull(image(cleared).getDrawable());
            // The cleared load left no record.
            assertNull(recordedImageFailure(cleared));
        }
    }

    /**
     * A playlist file that can't be read is replaced by the playlist expanded from the arrays,
     * saved under the player's id and title.
     */
    @Test
    public void unreadablePlaylistFileIsReplacedByExpandedPlaylist() throws Exception {
        for (int card = 0; card < 3; card++) {
            try (FileWriter out = new FileWriter(app.getFileStreamPath(file(card)))) {
                // A lone brace can't be parsed as a playlist.
                out.write("{");
            }
            Audioplayer_Main player = open(card);
            assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles(player));
            // The replacement is read back from disk, to check what was saved and not just what is
            // shown.
            Playlist.FileHandler saved = new Playlist.FileHandler();
            saved.read(app, file(card));
            Playlist playlist = saved.toPlaylist(app);
            assertEquals(3, playlist.tracks.size());
            // Saved with the file name as id and the player's title.
            assertEquals(file(card), playlist.id);
            assertEquals(player.getTitle().toString(), playlist.title);
        }
    }

    private Audioplayer_Main open(int card) throws Exception {
        // A new dashboard each time, so every open starts from the card click, as a user's would.
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Runs posted work so the RecyclerView has laid out its card holders before one is looked
        // up.
        idle();
        RecyclerView cards = dashboard.findViewById(R.id.dashboard_list);
        cards.findViewHolderForAdapterPosition(card).itemView.performClick();
        // The click only records the intent; the test builds the activity from it.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Audioplayer_Main player = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Audioplayer_Main.class), intent).setup().get();
        assertEquals(PLAYERS[card], player.getClass());
        // Lets the player's startup posts, and any services it starts, finish before the test
        // acts.
        idle();
        runServices();
        return player;
    }

    private Audioplayer_Main openWith(int card, String imageUrl, String... urls) throws Exception {
        writePlaylist(card, imageUrl, urls);
        return open(card);
    }

    private void writePlaylist(int card, String imageUrl, String... urls) throws Exception {
        Playlist playlist = new Playlist(file(card), "Test");
        playlist.imageUrl = imageUrl;
        // Each URL fills AudioItem's first two values, so the list shows every URL as its title.
        for (String url : urls) {
            playlist.tracks.add(new AudioItem(url, url, "", "audio"));
        }
        new Playlist.FileHandler(playlist).write(app, file(card));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String file(int card) {
        // For example, Audioplayer_Main gives "audioplayer_main.playlist".
        return PLAYERS[card].getSimpleName().toLowerCase() + ".playlist";
    }

    /** Runs every service the app started, as Android would, until none is left. */
    private void runServices() throws Exception {
        // onHandleIntent is protected, so reflection calls it directly; the work then runs on the
        // test thread and is done when invoke returns.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // idle() after each service lets main-thread posts run, and any services they start are
        // picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioCacheService.class) {
                continue; // recorded by bindService; the bound instance is set up above
            }
            if (IntentService.class.isAssignableFrom(type)) {
                // A fresh instance per intent, whose onHandleIntent runs without the service's own
                // worker thread.
                handle.invoke(Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get(), intent);
            } else {
                running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).withIntent(intent).startCommand(0, 1);
            }
        }
    }

    private void tap(Audioplayer_Main player, int position) throws Exception {
        ListView list = player.findViewById(R.id.track_list);
        // No child view is passed, so the list's click listener gets null for it.
        list.performItemClick(null, position, position);
        idle();
        runServices();
    }

    private void requestInfo(Audioplayer_Main player, String track) throws Exception {
        shadowOf(player).clickMenuItem(R.id.menu_track_info);
        // The dialog appears only after the read completes off the main thread.
        await(() -> dialogText().contains("URL: " + track));
        assertTrue(dialogText().contains("URL: " + track));
    }

    private void assertPlaying(String source) {
        // The newest player is the one created by the last tap.
        ShadowMediaPlayer last = mediaPlayers.get(mediaPlayers.size() - 1);
        assertEquals(DataSource.toDataSource(source), last.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
    }

    private static List<String> titles(Audioplayer_Main player) {
        ListView list = player.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    private static ImageView image(Audioplayer_Main player) {
        return player.findViewById(R.id.track_image);
    }

    private static String recordedImageFailure(Audioplayer_Main player) {
        return player instanceof Audioplayer_1584110770_b63274c70e
                ? ((Audioplayer_1584110770_b63274c70e) player).errorMessage : player.failedImageUrl;
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog, or one already dismissed, reads as empty, so contains checks just fail.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
