/*
 * Keeps an in-memory map of audio cache entries for one current cache file, starts audio downloads
 * through a separate downloader service and shows their progress in a foreground notification.
 * Loading and saving of a map are handed to loader and saver services: the map is put into a
 * static registry keyed by filename, only the filename travels in the intent, and the results come
 * back as local broadcasts to inner receivers registered in onCreate. A finished download that
 * belongs to a different cache file is passed on to an updater service, whose result arrives at
 * its own receiver. Every status change in the current map is stamped in lastChangeTime and
 * rebroadcast, and comparing it with lastSaveTime decides whether a save is due when the last
 * download finishes or the service is destroyed. The savingFilename and loadingFilename fields
 * keep a second save or load of the same file from starting while one runs.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements CacheController
{
    /**
     * Number of downloads that raised the foreground notification. startForegroundNotification
     * adds one and finishDownload takes one away, clamping at zero; reaching zero triggers a save
     * and removes the notification.
     */
    private int activeDownloads;
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file whose entries cacheMap holds. It stays empty until setCurrentFile picks a file,
     * and it is written into each download intent so later downloader broadcasts can be matched
     * against it.
     */
    private String currentFilename = "";
    /**
     * A file whose load waits for the running save to end; each of the three saver results starts
     * the loader for it and clears it, and startLoader clears it when it starts that same file.
     */
    private String queuedFilename = "";
    /**
     * URIs with a download in flight. Created on first add and set back to null when the last URI
     * is removed, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Wall-clock time of the most recent change to the current map, compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save the saver confirmed; stays 0 until one is confirmed.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time at which the save now running was started; copied into lastSaveTime when
     * that save is confirmed.
     */
    private long savingTime;
    /**
     * Given to every map this service creates or adopts. A successful delete is rebroadcast as
     * DELETED; a failed one becomes an ERROR broadcast whose message is the unable_to_delete_file
     * string formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener(){

        @Override
        public final void onDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map for currentFilename. selectFile and mergeCache replace it, onDestroy sets it to
     * null, and the public accessors below fall back to empty values when it is null. Its
     * statusListener is not set here; onCreate wires it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
    /**
     * Stamps lastChangeTime first so hasUnsavedChanges sees the change, then broadcasts
     * STATUS_CHANGE with the state name and the file, and finally forwards the same call to
     * statusListener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener(){

        @Override
        public final void onStatusChanged(String file, CacheItem.DownloadState downloadState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.STATUS", downloadState.name());
            intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILE", file);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(file, downloadState);
            }
        }
    };
    /**
     * File whose save is running, or empty. startSaver refuses another save of this same file, and
     * saver results are ignored unless their filename equals it.
     */
    private String savingFilename;
    /**
     * File whose ordinary load is running, or empty. startLoader skips a second load of it, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR results only count when they name it.
     */
    private String loadingFilename;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Extra listener called by cacheStatusListener after each STATUS_CHANGE broadcast, only when
     * non-null.
     */
    private StatusListener statusListener;
    /**
     * Process-wide maps keyed by cache filename. Static, so entries outlive a service instance;
     * created lazily as a ConcurrentHashMap because several services and threads may touch it.
     * startSaver puts a map here before starting the saver, which receives only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more download and posts the notification under the single
     * audio_download_notification id, so repeated calls update one notification rather than adding
     * more.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passes a finished download that belongs to another cache file to AudioCacheUpdater with the
     * SET_DOWNLOADED action. All extras of the source broadcast are copied first, so AUTOPLAY and
     * AUTOPLAY_INTENT ride along, and then the cache filename, key and path are written over any
     * copies. If any of the three strings is null or empty nothing is started.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent sourceIntent) {
        if (cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.KEY", key);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Stores a map under a filename, or removes the entry when the map is null; a null or empty
     * filename is ignored. The registry is created on the first call that has a filename.
     */
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(filename, audioCacheMap);
                    return;
                }
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map was ever stored, or when nothing
     * is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Records in the private preferences file named AudioCacheService that a cache file should not
     * be loaded for merging again; loadAndMerge reads the same notfound_ key and skips the file.
     * apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The flag persists across restarts, and nothing in this class clears it.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Puts the map into the registry and starts AudioCacheSaver as a foreground service with only
     * the filename, noting which file and when. A request for the file already being saved is
     * dropped; a request for another file starts at once and replaces savingFilename, so only
     * results for the newer file are matched afterwards.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, audioCacheMap);
            intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename the current file. When the registry has no map for it, a fresh map is
     * created, registered under the name and a load is started; when the registry has one, that
     * map is adopted and its listeners rewired to this service. Example: the first
     * setCurrentFile("a") calls selectFile("a", true), finds nothing, builds a new map holding the
     * entries gathered so far, registers it as "a" and starts the loader.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        if (audioCacheMap == null) {
            AudioCacheMap outgoingMap = this.cacheMap;
            this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
            // A new map needs the status listener, or its changes would not be stamped or
            // rebroadcast.
            this.cacheMap.statusListener = this.cacheStatusListener;
            // With merge set, the outgoing map's entries are carried into the new one here too.
            if (merge && outgoingMap != null) {
                this.cacheMap.mergeFrom(outgoingMap);
            }
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            this.startLoader(filename);
        } else {
            // A map from the registry may have been made elsewhere, so both listeners are set
            // before it becomes current.
            audioCacheMap.deleteListener = this.deleteListener;
            audioCacheMap.statusListener = this.cacheStatusListener;
            // Comparing the objects avoids merging a map into itself when the current map is the
            // one stored under this name.
            if (merge && this.cacheMap != null && audioCacheMap != this.cacheMap) {
                audioCacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = audioCacheMap;
        }
        // Updated only after cacheMap points to the map for this file, so the two stay paired.
        this.currentFilename = filename;
    }

    /**
     * Handles a map loaded for merging: the map registered under the other filename takes in the
     * current entries, becomes current and is registered under currentFilename, and the other file
     * is then deleted, flagged not found and dropped from the registry. Returns true only when a
     * map for that filename was registered; a null or empty name, the current name, or no
     * registered map gives false with nothing changed.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
            if (audioCacheMap != null) {
                // Always true here, since the enclosing check already excluded null.
                if (audioCacheMap != null) {
                    audioCacheMap.deleteListener = this.deleteListener;
                    audioCacheMap.statusListener = this.cacheStatusListener;
                    if (audioCacheMap != this.cacheMap && this.cacheMap != null) {
                        audioCacheMap.mergeFrom(this.cacheMap);
                    }
                    this.cacheMap = audioCacheMap;
                    // The merged map is stored under the current name, so later saves of
                    // currentFilename write the combined entries.
                    AudioCacheService.putCacheMap(this.currentFilename, this.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the merged cache file is looked for.
                File file = this.getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is not used; the file is flagged and unregistered below
                    // whether or not the delete succeeds.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                        @Override
                        public final void onCompleted(boolean deleted) {
                        }
                    }).execute(absolutePath);
                }
                // The flag stops loadAndMerge from asking for this file again, even after a
                // restart.
                AudioCacheService.markNotFound(this, filename);
                AudioCacheService.putCacheMap(filename, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current file only when something changed after the last confirmed save start;
     * startSaver still drops the call for an empty currentFilename or while the same file is being
     * saved.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Tells listeners that a requested URI already has its file on disk, with the URI and the path
     * in the same extras DOWNLOADED uses.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", uri);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: both times start at 0, so nothing counts as unsaved until the first change; a
     * change at 1005 after a save that started at 1000 and was confirmed leaves 1005 > 1000, so a
     * save is still due.
     */
    private boolean hasUnsavedChanges() {
        // Both times come from the wall clock. lastChangeTime is set on every status change and
        // after loads or merges; lastSaveTime is set when the saver confirms, to the time that
        // save started.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused for every notification, so values set by earlier builds, such as the
     * progress bar, stay on it until overwritten. The audio_cache channel id must match the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Removing a URI that is not pending does nothing; emptying the set resets it to null so
     * isPendingDownload stays false with no set kept around.
     */
    private void removePendingDownload(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads raise the count to 2; the first to finish leaves 1 and the
     * notification stays, the second leaves 0, saves if changed and removes the notification. A
     * call with the count already 0 ends at 0 and does the same.
     */
    private void finishDownload() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Example: "/data/files/audio_cache/song.mp3" gives "song.mp3" and "dir\\track.mp3" gives
     * "track.mp3"; backslashes are looked at only when there is no slash, a path without
     * separators comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Saves the current map under the given name, which from a SAVE_CACHE request may differ from
     * currentFilename.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * The set ignores duplicates, so a URI that is added twice is removed by one call.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Starts AudioCacheLoader as an ordinary service with only the filename; its results arrive at
     * AudioCacheLoaderReceiver. A second request for the file already loading, or a null or empty
     * name, does nothing.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            // Starting the queued file here means the saver receiver will not start it a second
            // time.
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * This and the setters below are no-ops once cacheMap is null, which is the case after
     * onDestroy.
     */
    public final void setItemPriority(String uri, int priority) {
        if (this.cacheMap != null) {
            this.cacheMap.setPriority(uri, priority);
        }
    }

    public final void setItemStatusAt(String uri, int index, CacheItem.DownloadState downloadState) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatusAt(uri, index, downloadState);
        }
    }

    public final void setItemStatus(String uri, CacheItem.DownloadState downloadState) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, downloadState);
        }
    }

    /**
     * Reports a finished download with its source URI and the path of the file on disk.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", uri);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final void setItemPinned(String uri, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setPinned(uri, pinned);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started; returns false with no map, a null or empty URI, or no network. With
     * overwrite set the cache check is skipped and a new download starts even for a cached URI.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPendingDownload(uri)) {
            return true;
        }
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && this.cacheMap.isCached(uri)) {
                String path = this.cacheMap.getFilePath(uri);
                // A cache entry whose file is gone falls through and is downloaded again.
                if (new File(path).exists()) {
                    // Setting READY passes through cacheStatusListener, so a STATUS_CHANGE
                    // broadcast goes out before ALREADY_IN_CACHE.
                    this.cacheMap.setStatus(uri, CacheItem.DownloadState.READY);
                    this.broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (NetworkUtil.isNetworkAvailable()) {
                this.cacheMap.setStatus(uri, CacheItem.DownloadState.QUEUED);
                // The cache directory is created before the downloader runs; the result of mkdirs
                // is not checked.
                new File(this.cacheMap.getCacheDirectory()).mkdirs();
                // The temporary path is recorded in the map; the downloader intent carries only
                // the final path as TO_PATH.
                String tempPath = this.cacheMap.createTempPath(uri);
                this.cacheMap.setTempPath(uri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", uri);
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell whether a result still belongs to the cache
                // file that is current when it arrives.
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Always false here; the overwrite argument only decides whether the cache check
                // above is skipped.
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a download that is started raises activeDownloads; finishDownload lowers it.
                this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                // Started after the foreground notification, so the service is already in the
                // foreground while the download runs.
                this.startService(intent);
                // Recorded as pending so a repeated request for the same URI returns true at the
                // top without a second download.
                this.addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Used both for deletes reported by the map's listener and for files removed by
     * deleteCacheFile.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", uri);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when loads, saves or downloads
     * fail without a text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; when it reports
     * LOADED, mergeCache folds the current entries into it and deletes that file. Skipped for the
     * current file and for files flagged not found. loadingFilename is not set, so such loads are
     * not deduplicated. filename must not be null.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME", filename);
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Error broadcast carrying a message and the file or URI it concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the active cache file. An empty name or the current name does nothing. With no
     * current file yet, the entries gathered so far are merged into the new file's map; otherwise
     * the outgoing map is registered and saved under its old name and the new file starts without
     * merging. With cacheMap null the new file is selected directly. filename must not be null.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (this.cacheMap != null) {
            if (filename.equals(this.currentFilename)) {
                return;
            }
            if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                this.selectFile(filename, true);
                return;
            }
            AudioCacheService.putCacheMap(this.currentFilename, this.cacheMap);
            this.saveCache(this.currentFilename);
        }
        this.selectFile(filename, false);
    }

    /**
     * True only for a non-null URI in a non-null pending set.
     */
    final boolean isPendingDownload(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Downloads without overwriting a cached file and without autoplay; the result has the same
     * meaning as for download.
     */
    public final boolean queueDownload(String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Only a URI whose state is QUEUED or DOWNLOADING gets a CANCEL request to FileDownloader;
     * other states are ignored. Any CANCELLED broadcast that follows is handled by
     * FileDownloaderReceiver, which ends the download's count.
     */
    public final void cancelDownload(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.DownloadState downloadState = this.cacheMap.getStatus(uri);
            if (downloadState == CacheItem.DownloadState.QUEUED || downloadState == CacheItem.DownloadState.DOWNLOADING) {
                Intent intent = new Intent("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", uri);
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns false unless there is a map, a non-empty URI, an available network and a cached
     * item. When the file exists it is deleted in the background and the item is unpinned and set
     * READY only if that succeeds; when it is already gone that happens at once. A cached item
     * with an empty path changes nothing but still returns true.
     */
    public final boolean deleteCacheFile(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0 && NetworkUtil.isNetworkAvailable() && this.cacheMap.isCached(uri)) {
            final String path = this.cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback(){

                        @Override
                        public final void onCompleted(boolean deleted) {
                            if (deleted) {
                                // The callback reads cacheMap when it runs, so it acts on
                                // whichever map is current at that time.
                                AudioCacheService.this.cacheMap.setPinned(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.DownloadState.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                this.cacheMap.setPinned(uri, false);
                this.cacheMap.setStatus(uri, CacheItem.DownloadState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * False when there is no map.
     */
    public final boolean hasItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(uri);
        }
        return false;
    }

    /**
     * False when there is no map.
     */
    public final boolean isInCache(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getFilePath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getTempPath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getTempPath(uri);
        }
        return "";
    }

    /**
     * Sent after a load or a merge has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load or a save of this file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new LocalBinder around this instance, so bound clients call the
     * service's methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Wires everything that the other methods rely on, so it has to run before any download, load
     * or broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static fields, so the cache directory and the context are shared by all code in the
        // process, not just this instance.
        AudioCacheMap.cacheDirectory = new File(this.getFilesDir(), "audio_cache").getAbsolutePath();
        NetworkUtil.context = this.getApplicationContext();
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before any notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already built a map; it is replaced only if it is null or the
        // EMPTY sentinel.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
        }
        // The field initializer does not set the status listener, so it is wired here.
        this.cacheMap.statusListener = this.cacheStatusListener;
        IntentFilter intentFilter = null;
        // Each receiver is created and registered only once, guarded by its field being null.
        if (this.downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // The saving name starts empty so the first startSaver is not blocked.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // The loading name starts empty so the first startLoader is not blocked.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            intentFilter = new IntentFilter("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result broadcast reaches this instance after it is
     * torn down.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Resetting the name here means the saveIfChanged call below is not blocked by a save
            // already running; that save's result is no longer received.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save runs in the saver service from the map placed in the registry, so it can go on
        // after this instance is gone.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // Listeners are removed so a map kept in the registry no longer calls back into this
            // destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.action.START")) {
            if (action.equals("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
                // A missing filename falls back to the current file.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // Example: with ONLY_IF_CHANGED true and lastChangeTime 900 while lastSaveTime is
                // 1000, nothing is saved; without the flag the save always goes through
                // startSaver.
                if (!intent.getBooleanExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                    this.saveCache(filename);
                }
            } else if (action.equals("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
                // A missing filename falls back to the current file, as for SAVE_CACHE.
                filename = (filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0 ? this.currentFilename : filename;
                this.startLoader(filename);
            } else if (!action.equals("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.action.DOWNLOAD")) {
                    String uri = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUTOPLAY", false);
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUTOPLAY_INTENT");
                    // The return value is not used; a request that cannot start leaves no trace
                    // here.
                    this.download(uri, overwrite, autoplay, pendingIntent);
                } else if (action.equals("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.action.DELETE")) {
                    // The return value is not used, so a refused delete produces no broadcast.
                    this.deleteCacheFile(intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI"));
                }
            }
        }
        // The system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind for clients that bind
        // again later.
        return true;
    }

    /**
     * Handles the loader's results for both kinds of load. A plain load only counts when it
     * concerns the current or loading file; a load requested with MERGE_AND_DELETE by loadAndMerge
     * is handled by mergeCache, and its failures are either flagged or dropped without an error
     * broadcast.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.MERGE_AND_DELETE", false)) {
                        // If mergeCache finds no map for the file, nothing changes and no LOADED
                        // broadcast goes out.
                        if (AudioCacheService.this.mergeCache(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // selectFile looks the name up in the registry again: a map found there is
                        // adopted and the current entries merged into it, while no map gives a
                        // fresh one and a new load.
                        AudioCacheService.this.selectFile(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared last so the next load of this file is allowed again.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
                // Only the load in progress is reported as cancelled.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
                // Merge loads do not set loadingFilename, so their missing files are only flagged
                // and no error is shown.
                if (intent.getBooleanExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // A missing file for an ordinary load becomes a generic error and frees the
                // loading slot.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
                // Errors from merge loads are dropped; ordinary load errors count only for the
                // file being loaded.
                if (!intent.getBooleanExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the saver's results. Each of the three counts only for the file now being saved,
     * frees the saving slot and then starts any queued load, so a queued file is loaded only after
     * the save ends.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // lastSaveTime is the time this save started, so a change recorded while it ran
                    // still counts as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater for downloads that belonged to another cache file.
     * A URI still pending here is removed and its count ended, so the foreground notification can
     * go away; SAVED also reports the file as downloaded and sends the autoplay intent when the
     * broadcast asks for it.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.KEY");
                // A broadcast with no key cannot be matched to a download and is ignored.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.PATH");
                    if (intent.getBooleanExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {
                                // the receiver of the autoplay intent is gone
                            }
                        }
                    }
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                        return;
                    }
                    // A URI that is no longer pending is still reported, but the download count is
                    // not touched again.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.KEY");
                // Only a pending URI ends a download count, so a result that arrives twice is
                // counted once.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.finishDownload();
                }
                return;
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Each branch acts only when the URI is non-empty and the
     * download was started for the current cache file or the URI is already in the current map;
     * results for other cache files still go to the updater on DOWNLOADED.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUDIO_CACHE_FILENAME");
            // whether the download was started for the cache file currently in use
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI");
                // A DOWNLOADING result does not return, but it matches none of the later actions.
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    String path = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.DownloadState.DOWNLOADING);
                    // The URI is added as pending without raising activeDownloads; the clamp in
                    // finishDownload keeps the count from dropping below zero when such a download
                    // ends.
                    AudioCacheService.this.addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH");
                        // A completed download is pinned and marked DOWNLOADED, each change
                        // passing through cacheStatusListener.
                        AudioCacheService.this.cacheMap.setPinned(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.DownloadState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {
                                    // the receiver of the autoplay intent is gone
                                }
                            }
                        }
                        // Read before removal; for the current cache file the count is ended even
                        // if the URI was not pending.
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPendingDownload(uri);
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (wasPending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // Runs even when the branch above already handled the URI, and for a null
                    // filename too; startUpdater then does nothing because the filename is empty.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(cacheFilename, uri, path, intent);
                    }
                }
                return;
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    // Missing extras read as 0.
                    long progressBytes = intent.getLongExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.TO_PATH");
                    // Only the file name part of the path is shown, e.g. "song.mp3".
                    String name = path != null ? AudioCacheService.fileNameOf(path) : "";
                    // The byte counts are cast to int, keeping only their low 32 bits, so sizes
                    // above 2147483647 bytes wrap.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Posted under the same id as the foreground notification, so it updates that
                    // notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    // Marked CANCELLED through the map, which also stamps the change time and
                    // broadcasts the status.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.DownloadState.CANCELLED);
                    // For the current cache file the count is ended even if the URI was not
                    // pending.
                    if (isCurrentCache || AudioCacheService.this.isPendingDownload(uri)) {
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
                return;
            }
            if ("com.calvotro.coldplaymusic.cold_play_song.coldplay.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    // Marked ERROR before the error is broadcast, so listeners see the new status
                    // first.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.DownloadState.ERROR);
                    String errorMessage = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on; without one a generic error goes
                    // out.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // As for CANCELLED, the download count ends here so the notification can be
                    // removed once no download remains.
                    if (isCurrentCache || AudioCacheService.this.isPendingDownload(uri)) {
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

}
