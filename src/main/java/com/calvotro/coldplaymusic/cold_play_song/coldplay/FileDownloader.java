package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling file download requests. An existing file is
 * overwritten unless the overwrite extra is false.
 * <p>
 * broadcast intents are sent to indicate:<br>
 *     - download in progress<br>
 *     - download completed<br>
 *     - download error<br>
 *     - download cancelled<br>
 * </p>
 */
public class FileDownloader extends IntentService
{
    /**
     * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread.
     * Each download request clears it as it starts.
     */
    private volatile boolean cancelled;
    /** The URI of the resource currently being downloaded. */
    private volatile String currentUrl;
    /** The timestamp sent with the current download request. */
    private volatile long timestamp;
    /**
     * Replaced for every download, so a cancel only reaches the download currently in progress.
     */
    ProgressListener progressListener;
    /**
     * Set in onCreate. All broadcasts stay inside the app.
     */
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a download, or when the file exists and overwrite is false.
     * Returns null for null arguments or after an IOException, which also sends an error
     * broadcast. Throws IllegalArgumentException when the target is a directory and no name can be
     * guessed.
     */
    private File downloadFile(
        String fromUri,
        String toPath,
        String acceptHeader,
        Collection<String> unacceptableMimeTypes,
        boolean overwrite,
        Intent originalIntent)
    {
        File outputFile = null;

        if ((fromUri != null) && (toPath != null))
        {
            outputFile = new File(toPath);

            // For a directory target, the file name is guessed from the URL and the file is placed
            // inside that directory.
            if (outputFile.isDirectory())
            {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                outputFile = new File(outputFile, fileName);
            }

            // An existing file is returned without downloading or broadcasting. The caller still
            // reports DOWNLOADED unless the download was cancelled.
            if (!overwrite && outputFile.exists()) {
                return outputFile;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try
            {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquire fails, the download continues without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();    // log and ignore
                    }
                }


                String path = outputFile.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Caller extras are copied first, so the FROM_URI and TO_PATH put afterwards
                // replace any same-named keys.
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }

                broadcastIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                // The listener gets its own copy of the request intent to use for progress extras.
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));

                DownloadManager.download(
                        fromUri,
                        outputFile,
                        acceptHeader,
                        unacceptableMimeTypes,
                        progressListener);
                // Returned even when cancelled; onHandleIntent checks cancelled before reporting
                // success.
                return outputFile;
            }
            catch (IOException e)
            {
                e.printStackTrace();

                sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            }
            finally
            {
                // isHeld guards the case where acquire failed.
                if ((wifiLock != null) && wifiLock.isHeld())
                {
                    wifiLock.release();
                }
            }

        }

        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }

        cancelledIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }


    private void sendErrorBroadcast(String fromUri, String message, Intent originalIntent) {
        Intent failureIntent = new Intent();
        failureIntent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.ERROR");
        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            failureIntent.putExtras(originalIntent.getExtras());
        }

        failureIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", fromUri);
        failureIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(failureIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the listener, whose onProgress return value tells the download to stop.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL request was handled in onStartCommand; it is not a download.
        if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        currentUrl = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI");
        // Zero when the extra is absent; zero disables the timestamp test in cancel requests.
        timestamp = intent.getLongExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.ACCEPT_HEADER");

        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.UNACCEPTABLE_MIME_TYPES");

        boolean overwrite = intent.getBooleanExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.OVERWRITE", true);

        if ((currentUrl != null) && (toPath != null))
        {
            File file = downloadFile(
                currentUrl,
                toPath,
                acceptHeader,
                unacceptableMimeTypes,
                overwrite,
                intent);

            // Cancellation is checked first, so a cancelled download never reports DOWNLOADED.
            if (cancelled) {
                sendCancelledBroadcast(currentUrl, intent);
            } else if (file != null) {
                String path = file.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", currentUrl);
                broadcastIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            sendErrorBroadcast(currentUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TIMESTAMP", 0);
                // A cancel request sent before the current download started does not apply to it
                boolean timestampMatches = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                // A null URI cancels whatever is current. An empty URI cancels nothing. Otherwise
                // the URL must match. For example, a cancel stamped 100 is ignored while the
                // current request is stamped 200. A zero on either side always matches.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUrl) && timestampMatches)) {
                    cancelled = true;
                    // The worker reports CANCELLED once the download stops, then goes on with the
                    // requests still queued.
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressListener implements DownloadManager.DownloadListener {

        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called. The buffer is 5% of the total with a 2 MB floor:
         * 100 MB gives 5 MB, 10 MB gives 2 MB, and 0 gives 2 MB.
         */
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Returns suggested size of buffer where a portion of a downloaded file is stored before it is written to disk.
         * @return size in bytes
         */
        @Override
        public final int getBufferSize() {
            // ~5% of downloaded file
            return Math.max((int) (totalBytes * 0.05), 2*1024*1024);   // at least 2MB
        }

        /**
         * Reports that more data has been downloaded.
         * @param bytesDownloaded number of downloaded bytes
         * @return true if download was cancelled
         */
        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // Once cancelled, no more progress broadcasts are sent, and returning true reports the
            // cancellation.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }

                progressIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.PROGRESS_BYTES", bytesDownloaded);
                progressIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }
    }
}
