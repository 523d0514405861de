/*
 * Keeps per-uri cache records in insertion order and writes them to and reads them from a private
 * app file. Every public-facing accessor goes through item(), which creates an entry on first use
 * and then runs evict(), so writing to a new uri can delete another track's file; reads go through
 * getItem() and never add entries. Eviction skips pinned entries and the entry being added, picks
 * the lowest priority, and breaks ties by insertion order. The on-disk format is a count followed
 * by seven fields per entry, and read() must consume them in the same order that write() produces
 * them.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a track's uri to its {@link CacheItem}. Unpinned items beyond the capacity are evicted,
 * the lowest priority first and the oldest among equals; their files are deleted. Saver and
 * updater threads use a map too, so its methods are synchronized.
 */
public class AudioCacheMap
{
    /** Stands for no map at all; AudioCacheService replaces it with a real one. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** Set by AudioCacheService.onCreate, so that a map needs no Context. */
    static String cacheDirectory;

    /**
     * Maximum number of entries before evict() removes unpinned ones; a capacity of 0 keeps only
     * pinned entries and the one being added.
     */
    private final int capacity;
    /**
     * Insertion order is what makes "oldest" meaningful: evict() scans from the first-inserted
     * entry.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Told about each file that eviction removes, but only when that file existed on disk.
     */
    DeleteListener deleteListener;
    /**
     * Told only when a status actually changes, not on every setStatus call.
     */
    StatusListener statusListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The item of a uri, added with a file path in the cache directory if it is new. */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // the same uri always gets the same file
            item.path = new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
            items.put(uri, item);
            // The new uri is passed as keep so that adding it can never evict the entry itself.
            evict(uri);
        }
        return item;
    }

    /** Evicts unpinned items other than keep until the map fits its capacity. */
    private void evict(String keep)
    {
        // Loops because each pass removes at most one entry; with capacity 2 and 4 unpinned
        // entries it runs twice.
        while (items.size() > capacity) {
            String victim = null;
            CacheItem lowest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The strict "<" keeps the first entry found among equal priorities; with
                // priorities 1, 0, 0 in insertion order, the first 0 is chosen.
                if (!item.pinned && !entry.getKey().equals(keep) && (lowest == null || item.priority < lowest.priority)) {
                    victim = entry.getKey();
                    lowest = item;
                }
            }
            // Only pinned entries and keep remain, so the map is left over capacity rather than
            // dropping them.
            if (victim == null) {
                return;
            }
            items.remove(victim);
            File file = new File(lowest.path);
            if (file.exists()) {
                // deleted is false when File.delete fails; the entry is already removed from the
                // map either way.
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(victim, lowest.path, deleted);
                }
            }
        }
    }

    String getCacheDirectory()
    {
        return cacheDirectory;
    }

    synchronized String getFilePath(String uri)
    {
        return item(uri).path;
    }

    synchronized void setFilePath(String uri, String path)
    {
        item(uri).path = path;
    }

    synchronized String createTempPath(String uri)
    {
        // The temp path is derived from the current file path, for example "<hex>_a.mp3" gives
        // "<hex>_a.mp3.tmp", and is not stored; setTempPath records it.
        return item(uri).path + ".tmp";
    }

    synchronized void setTempPath(String uri, String tempPath)
    {
        item(uri).tempPath = tempPath;
    }

    synchronized String getTempPath(String uri)
    {
        // Reads use getItem, so asking about an unknown uri neither adds an entry nor triggers
        // eviction.
        return getItem(uri).tempPath;
    }

    synchronized void setPriority(String uri, int priority)
    {
        item(uri).priority = priority;
    }

    synchronized void setPinned(String uri, boolean pinned)
    {
        item(uri).pinned = pinned;
    }

    /** A pinned item is a kept download. */
    synchronized boolean isCached(String uri)
    {
        return getItem(uri).pinned;
    }

    synchronized void setStatus(String uri, CacheItem.DownloadState status)
    {
        CacheItem item = item(uri);
        // Comparing first keeps repeated updates with the same status from reaching the listener.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    /** Sets the status and the track's position in its playlist. */
    synchronized void setStatusAt(String uri, int index, CacheItem.DownloadState status)
    {
        // The index is set before the status, so a status listener that reads the item sees the
        // new index.
        item(uri).index = index;
        setStatus(uri, status);
    }

    synchronized CacheItem.DownloadState getStatus(String uri)
    {
        return getItem(uri).status;
    }

    /** Never null: a uri the map does not hold gives {@link CacheItem#empty()}. */
    synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * Takes in the entries of another map: an entry of the other map replaces this map's entry of
     * the same uri, unless only this map's entry is pinned.
     */
    synchronized void mergeFrom(AudioCacheMap other)
    {
        // Locks this map and then the other, so the other map cannot change while it is iterated.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // For example, if this entry is pinned and the other is not, this entry stays; if
                // both are pinned, or this one is not, the other's item replaces it.
                if (item == null || !item.pinned || entry.getValue().pinned) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Passing null spares no entry, so merged entries can push out older unpinned ones.
        evict(null);
    }

    /** Writes the map to the file of that name in the app's files dir. */
    synchronized void write(Context context, String filename) throws IOException
    {
        // MODE_PRIVATE replaces any earlier contents of the file, so a shorter map leaves no
        // trailing entries behind.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Layout: the entry count, then per entry the uri, path, tempPath, status name,
            // priority, index and pinned flag.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.tempPath);
                out.writeUTF(item.status.name());
                out.writeInt(item.priority);
                out.writeInt(item.index);
                out.writeBoolean(item.pinned);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries of the file written by {@link #write}. Returns false when there is no such
     * file.
     */
    synchronized boolean read(Context context, String filename) throws IOException
    {
        DataInputStream in;
        try {
            in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        } catch (FileNotFoundException e) {
            // Only a missing file is reported this way; any other read failure propagates as an
            // IOException.
            return false;
        }
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.tempPath = in.readUTF();
                // The status is stored by enum constant name, so renaming a DownloadState constant
                // makes older files unreadable.
                item.status = CacheItem.DownloadState.valueOf(in.readUTF());
                item.priority = in.readInt();
                item.index = in.readInt();
                item.pinned = in.readBoolean();
                // Replaces any entry of the same uri without running eviction, so a map read from
                // a file can exceed its capacity.
                items.put(uri, item);
            }
        } finally {
            // Closed in finally so a truncated file, which throws EOFException, does not leak the
            // stream.
            in.close();
        }
        return true;
    }

    public interface DeleteListener
    {
        void onDeleted(String uri, String path, boolean deleted);
    }
}
