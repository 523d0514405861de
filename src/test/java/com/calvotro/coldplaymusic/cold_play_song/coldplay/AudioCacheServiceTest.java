/*
 * Drives AudioCacheService through its start intents and its bound CacheController against the
 * source CacheTestSupport serves. It checks result broadcasts, files on disk and saved cache maps.
 * startService must run first in every test, because send and cache use what it sets. Some tests
 * use AudioCacheMap directly: eviction under a size bound, merging, and reading a map file back by
 * name.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import static com.calvotro.coldplaymusic.cold_play_song.coldplay.CacheTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final CacheTestSupport source = new CacheTestSupport();
    /**
     * Filled by record with the AudioCache result broadcasts named here; actions turns it into
     * their action names in arrival order.
     */
    private final List<Intent> received = record("AudioCache",
            "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR");
    private ServiceController<AudioCacheService> service;
    private CacheController cache;

    @SuppressWarnings("unchecked")
    private void startService() {
        // The START intent with start id 1 brings the service up; every later command goes through
        // this same controller.
        service = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
        // The binder's getService is the CacheController the tests call directly, without intents.
        cache = ((LocalBinder<CacheController>) service.get().onBind(new Intent())).getService();
    }

    private void send(String action, String extra, String value) {
        // Each action arrives as its own start command on the same instance, with the URI or file
        // name in a single extra.
        service.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 2);
    }

    @Test
    public void downloadsTracksIntoCacheAndDeletesThem() throws Exception {
        startService();
        List<Integer> progress = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // registered after the service's receiver: sees the notification PROGRESS made
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, "FileDownloader", "PROGRESS");
        String a = source.url("/a.mp3"), b = source.url("/b.mp3");
        send("DOWNLOAD", "FROM_URI", a);
        send("DOWNLOAD", "FROM_URI", b);
        runStartedServices();

        assertEquals(Arrays.asList("DOWNLOADED", "DOWNLOADED"), actions(received));
        // Two PROGRESS broadcasts, one per 1000-byte track, each finding the notification at 1000
        // of 1000: progress, max, progress, max.
        assertEquals(Arrays.asList(1000, 1000, 1000, 1000), progress);
        for (String uri : Arrays.asList(a, b)) {
            assertTrue(cache.isInCache(uri));
            assertEquals(1000, new File(cache.getFilePath(uri)).length());
            assertEquals(cache.getCacheDirectory(), new File(cache.getFilePath(uri)).getParent());
        }

        // as a player's Download does: nothing starts, so the notification stays down
        assertTrue(cache.download(a, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        send("DELETE", "FROM_URI", a);
        // Deletion finishes off the test thread, so wait for the fourth broadcast: two DOWNLOADED,
        // then ALREADY_IN_CACHE, then DELETED.
        await(() -> received.size() == 4);
        assertEquals(Arrays.asList("DOWNLOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), actions(received));
        // Only the two real downloads reached the source; the cached repeat made no request.
        assertEquals(2, source.requests.get());
        assertFalse(cache.isInCache(a) || new File(cache.getFilePath(a)).exists());

        String c = source.url("/c.mp3");
        // the first cache file takes over what the default map holds
        cache.setCurrentFile("offline");
        send("DOWNLOAD", "FROM_URI", c);
        runStartedServices();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // 8 is the size bound, as 3 is in the eviction test, and leaves room for every item
        // written here.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.read(app, "offline");
        // b comes from the default map that was taken over, and c from the download made after
        // switching.
        assertTrue(saved.isCached(c) && saved.isCached(b));
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        startService();
        // Each refused URL must end as an ERROR item with no file behind it, checked before the
        // next one is sent.
        for (String uri : Arrays.asList(source.url("/missing.mp3"), source.url("/page.mp3"))) {
            send("DOWNLOAD", "FROM_URI", uri);
            runStartedServices();
            assertEquals(CacheItem.DownloadState.ERROR, cache.getCacheItem(uri).status);
            assertFalse(cache.isInCache(uri) || new File(cache.getFilePath(uri)).exists());
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions(received));

        // With no active network, download refuses at once and returns false, starting no service
        // and leaving the notification down.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(source.url("/a.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void cacheFileOutlivesTheService() throws Exception {
        startService();
        String a = source.url("/a.mp3");
        cache.setCurrentFile("tracks");
        send("DOWNLOAD", "FROM_URI", a);
        runStartedServices();
        send("SAVE_CACHE", "FILENAME", "tracks");
        runStartedServices();
        // Destroying the service and putting null for tracks leaves the saved file as the only
        // place the item can come back from.
        service.destroy();
        AudioCacheService.putCacheMap("tracks", null);

        startService();
        send("LOAD_CACHE", "FILENAME", "tracks");
        runStartedServices();
        cache.setCurrentFile("tracks");
        assertTrue(cache.isInCache(a));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getCacheItem(a).status);
    }

    @Test
    public void changeWhileASaveRunsIsSavedLater() throws Exception {
        // registered before the service's receiver: the change comes before it hears of the save
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Changes the map after the first save has written it, but before the service
                // learns that save finished.
                cache.setItemStatus("changed", CacheItem.DownloadState.QUEUED);
            }
        }, "AudioCacheSaver", "SAVED");
        startService();
        cache.setCurrentFile("saved");
        send("SAVE_CACHE", "FILENAME", "saved");
        // the change comes a few milliseconds after the save started
        Thread.sleep(5);
        runStartedServices();
        // The file only holds changed if a save after the first one, reached here through destroy,
        // wrote it.
        service.destroy();
        runStartedServices();
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.read(app, "saved");
        assertTrue(saved.hasItem("changed"));
    }

    @Test
    public void downloadForAnotherCacheFileReachesItThroughTheUpdater() throws Exception {
        startService();
        String a = source.url("/a.mp3");
        cache.setCurrentFile("first");
        cache.download(a, false, false, null);
        // Switching before the download runs means it completes for a cache file that is no longer
        // current.
        cache.setCurrentFile("second");
        runStartedServices();

        // The last broadcast still names the track, yet the current map lacks it; the item went
        // into first's file instead.
        assertEquals(a, extra(received.get(received.size() - 1), "FROM_URI"));
        assertFalse(cache.isInCache(a));
        AudioCacheMap first = new AudioCacheMap(8, null);
        first.read(app, "first");
        assertTrue(first.isCached(a));
    }

    @Test
    public void evictionSparesPinsAndNewItemsAndMergeKeepsPins() throws Exception {
        startService();
        List<String> deleted = new ArrayList<>();
        // Bound of 3; the listener records each evicted URI followed by its boolean, so "low" and
        // true give "lowtrue".
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, done) -> deleted.add(uri + done));
        map.setPinned("pinned", true);
        map.setPriority("pinned", -1);
        map.setPriority("high", 5);
        // Asking for low's path enters it in the map, and a real file is created so eviction has
        // one to delete.
        File low = new File(map.getFilePath("low"));
        assertTrue(low.getParentFile().mkdirs() && low.createNewFile());
        // A fourth item exceeds the bound. pinned survives despite priority -1, new because it was
        // just added, and high by its priority 5. So low goes, both file and entry.
        map.setStatus("new", CacheItem.DownloadState.QUEUED);
        assertEquals(Arrays.asList("lowtrue"), deleted);
        assertFalse(low.exists() || map.hasItem("low"));

        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setStatus("pinned", CacheItem.DownloadState.ERROR);
        other.setPinned("high", true);
        other.setPriority("extra", 1);
        // Merging keeps pinned's READY over other's ERROR, takes high's pin and adds extra; the
        // bound of 3 then drops new.
        map.mergeFrom(other);
        assertEquals(CacheItem.DownloadState.READY, map.getStatus("pinned"));
        assertTrue(map.isCached("pinned") && map.isCached("high") && map.hasItem("extra"));
        assertFalse(map.hasItem("new"));
    }

    @Test
    public void loadAndMergeTakesEachFileOnce() throws Exception {
        startService();
        // Pinned in the service's current map, so merging must not lose it.
        cache.setItemPinned("kept", true);
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setPinned("old", true);
        old.write(app, "old");
        cache.loadAndMerge("old");
        cache.loadAndMerge("gone");
        runStartedServices();
        assertTrue(cache.isInCache("old") && cache.isInCache("kept"));
        // The merged file is removed off the test thread, hence the wait.
        await(() -> !app.getFileStreamPath("old").exists());
        assertFalse(app.getFileStreamPath("old").exists());

        // Repeating both names starts nothing: each file is taken once, whether it existed or not.
        cache.loadAndMerge("old");
        cache.loadAndMerge("gone");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
