/*
 * Tests FileDownloader against the local server from CacheTestSupport. It covers a full download
 * with its broadcast sequence, refused answers, reuse of an existing file, cancellation matched by
 * URI and timestamp, and the buffer size rule. Most tests start the service through the app and
 * run it on the test thread with runStartedServices. The cancel test instead keeps one real
 * service whose worker thread is busy with a stalled download while further commands arrive.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import static com.calvotro.coldplaymusic.cold_play_song.coldplay.CacheTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public final CacheTestSupport source = new CacheTestSupport();
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    private final List<Intent> received = record("FileDownloader",
            "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED");

    private Intent request(String path) {
        // The destination is the files directory. The file name comes from the URL's last path
        // segment, as song.mp3 from /music/song.mp3 shows.
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", source.url(path))
                .putExtra(P + "extra.TO_PATH", dir.getPath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private void download(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().startService(intent);
        runStartedServices();
    }

    @Test
    public void downloadsIntoDirectoryWithProgress() throws Exception {
        download(request("/music/song.mp3"));

        File file = new File(dir, "song.mp3");
        assertEquals(1000, file.length());
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(received));
        // A single PROGRESS broadcast covers all 1000 bytes, and its total matches the declared
        // length.
        assertEquals(1000, received.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(1000, received.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // DOWNLOADED reports the full path of the file, not the directory that was asked for.
        assertEquals(file.getPath(), extra(received.get(2), "TO_PATH"));
    }

    @Test
    public void refusedAnswersAndKeptFiles() throws Exception {
        download(request("/missing.mp3"));
        download(request("/page.mp3"));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions(received));
        assertTrue(extra(received.get(1), "ERROR_MESSAGE").contains("404"));
        assertTrue(extra(received.get(3), "ERROR_MESSAGE").contains("text/html"));
        // Neither refusal leaves a file behind.
        assertFalse(new File(dir, "missing.mp3").exists() || new File(dir, "page.mp3").exists());

        // an existing file is kept without a request unless OVERWRITE is set
        download(request("/kept.mp3"));
        download(request("/kept.mp3").putExtra(P + "extra.OVERWRITE", false));
        // Three requests were made: /missing, /page and the first /kept. The second /kept used the
        // existing file.
        assertEquals(3, source.requests.get());
        assertEquals("DOWNLOADED", actions(received).get(received.size() - 1));
    }

    @Test
    public void cancelStopsOnlyTheMatchingCurrentDownload() throws Exception {
        Intent intent = request("/slow.mp3").putExtra(P + "extra.TIMESTAMP", 200L);
        // A real worker thread takes this download, so later commands can arrive while it is
        // stalled on the last MB.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        await(() -> actions(received).contains("PROGRESS"));
        // Queued behind the stalled download on the same worker.
        controller.withIntent(request("/song.mp3")).startCommand(0, 6);

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", source.url("/slow.mp3"));
        // Its timestamp of 100 is older than the running download's 200, so it must not cancel.
        // The next two name an empty URI and a different one.
        controller.withIntent(new Intent(cancel).putExtra(P + "extra.TIMESTAMP", 100L)).startCommand(0, 2);
        controller.withIntent(new Intent(cancel).putExtra(P + "extra.FROM_URI", "")).startCommand(0, 3);
        controller.withIntent(new Intent(cancel).putExtra(P + "extra.FROM_URI", source.url("/other.mp3"))).startCommand(0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actions(received).contains("CANCELLED"));

        // Timestamp 300 is newer than 200 and the URI matches, so this one cancels.
        controller.withIntent(new Intent(cancel).putExtra(P + "extra.TIMESTAMP", 300L)).startCommand(0, 5);
        // The service keeps running, so the queued /song.mp3 still gets its turn.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // Lets the server finish sending, so the stalled read returns and the worker can act on
        // the cancel.
        source.release.countDown();
        // the worker ends the download, then takes the queued download and CANCEL requests
        shadowOf(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(received));
        // The cancelled download's partial file is removed, while the next download completes in
        // full.
        assertFalse(new File(dir, "slow.mp3").exists());
        assertEquals(1000, new File(dir, "song.mp3").length());
    }

    @Test
    public void bufferIsFivePercentOfTheTotalAndAtLeastTwoMegabytes() {
        FileDownloader.ProgressListener listener = new FileDownloader().new ProgressListener("u", new Intent());
        // With no total known, the buffer is the 2 MB floor.
        assertEquals(2 << 20, listener.getBufferSize());
        listener.setTotalBytes(10 << 20);
        // 5% of 10 MB is 0.5 MB, below the floor, so the buffer stays 2 MB.
        assertEquals(2 << 20, listener.getBufferSize());
        listener.setTotalBytes(100 << 20);
        // 5% of 100 MB is 5 MB, above the floor.
        assertEquals(5 << 20, listener.getBufferSize());
    }
}
