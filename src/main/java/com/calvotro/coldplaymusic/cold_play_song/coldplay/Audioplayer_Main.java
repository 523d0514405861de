/*
 * The player screen lists a playlist's track titles and plays the tapped track. It also reads that
 * track's metadata on demand and offers download and delete through the cache service. At creation
 * it registers for its manager's playlist broadcasts, asks the manager to load the playlist file,
 * and binds AudioCacheService. A NOT_LOADED reply triggers an expand request, and a LOADED or
 * EXPANDED reply shows the manager's current playlist. Track info is read on a background thread
 * and handed back on the UI thread through listener objects from overridable factories, while
 * readingTrackInfo keeps a second request from starting before the first finishes.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The audio player of the playlist of Audioplayer_Service_PlaylistManager, and the player the
 * other players extend: they override only the manager, the playlist resources and, for
 * Audioplayer_1584110770_b63274c70e, the track info and image listeners.
 */
public class Audioplayer_Main extends AppCompatActivity
        implements AdapterView.OnItemClickListener, ServiceConnection
{

    /**
     * Keys of the expand request use this shared prefix, not the per-manager action prefix.
     */
    private static final String EXTRA_PREFIX = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.";

    /**
     * Formatted by getTrackInfoText into dialog 2; this class itself only reads them.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean showingTrackInfo;
    String failedImageUrl;

    private ListView trackList;
    private ImageView trackImage;
    /**
     * Null until the first playlist broadcast; the list has no adapter until then, so onItemClick
     * cannot run first.
     */
    private Playlist playlist;
    /** The track last tapped; the menu actions apply to it. */
    private AudioItem currentItem;
    /**
     * Set while a track's info is read; the track info menu item waits until
     * finishTrackInfoRequest.
     */
    private boolean readingTrackInfo;
    /**
     * Null until the cache service connects and again after it disconnects; the cache menu group
     * stays disabled while it is null.
     */
    private CacheController cacheController;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // NOT_LOADED means the file gave no playlist, so one is built from the string arrays;
            // only this action is compared exactly.
            if((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                expandPlaylist();
            } else
            {
                // LOADED and EXPANDED both land here, and the playlist is read from the manager's
                // static state, not from the broadcast.
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        setSupportActionBar(findViewById(R.id.toolbar));
        trackList = findViewById(R.id.track_list);
        trackImage = findViewById(R.id.track_image);
        trackList.setOnItemClickListener(this);

        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // The managers add this category to their broadcasts, and a filter must hold it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the manager's reply has a receiver when it
        // arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFileName()));
        // BIND_AUTO_CREATE starts the cache service if needed; cacheController arrives later in
        // onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // Undoes both registrations made in onCreate, so neither the receiver nor the connection
        // outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    /**
     * No playlist could be loaded from the file (none yet, or unreadable): the manager gets an
     * empty one with this player's id, title and image, fills it from the string arrays and saves
     * it.
     */
    private void expandPlaylist()
    {
        // For the main player the id is "audioplayer_main.playlist" and the title is the activity
        // title.
        Playlist empty = new Playlist(getPlaylistFileName(), getTitle().toString());
        empty.imageUrl = getString(R.string.player_image_url);
        // Made current before the service starts, so it is the manager's current playlist when the
        // expand request runs.
        setCurrentPlaylist(empty);
        int[] arrays = getPlaylistArrays();
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass());
        // Indexes 0 to 3 follow the order of getPlaylistArrays: files, titles, descriptions, track
        // types.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFileName());
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist shown)
    {
        // Kept so onItemClick can map a list position back to its track; titles are added in track
        // order, so position i is tracks.get(i).
        playlist = shown;
        List<String> titles = new ArrayList<String>();
        for(AudioItem item : shown.tracks)
        {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Plays the tapped track and shows its image.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        currentItem = playlist.tracks.get(position);
        // AudioService releases any player it holds, so this tap replaces whatever is playing.
        startService(new Intent(this, AudioService.class).setData(Uri.parse(getSource(currentItem))));
        // The image URL belongs to the playlist, so every track of a playlist asks for the same
        // image; results go to the subclass's listener.
        new TrackImageLoader(trackImage, playlist.imageUrl, createImageListener(currentItem)).load();
        // Rebuilds the menu so the items that need a current track become enabled.
        invalidateOptionsMenu();
    }

    /**
     * The downloaded copy when the cache holds the track, else its URL.
     */
    private String getSource(AudioItem item)
    {
        // The cached copy is used only once the controller is connected and reports the URL
        // cached; before that, even a downloaded track streams from its URL.
        if(cacheController != null && cacheController.isInCache(item.url))
        {
            return cacheController.getFilePath(item.url);
        }
        return item.url;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // For example, after a tap the item is enabled, and from requestTrackInfo until
        // finishTrackInfoRequest it is disabled.
        menu.findItem(R.id.menu_track_info).setEnabled(currentItem != null && !readingTrackInfo);
        menu.setGroupEnabled(R.id.menu_group_cache, currentItem != null && cacheController != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        case R.id.menu_track_info:
            requestTrackInfo(currentItem);
            return true;
        case R.id.menu_download:
            // Reached only while the cache group is enabled, which requires a tapped track and a
            // connected controller.
            cacheController.download(currentItem.url, false, false, null);
            return true;
        case R.id.menu_delete:
            cacheController.deleteCacheFile(currentItem.url);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void requestTrackInfo(final AudioItem item)
    {
        // The source is chosen on the UI thread before the worker starts, because cacheController
        // changes on the UI thread.
        final String source = getSource(item);
        readingTrackInfo = true;
        // Progress dialog 3 stays up until one of the listeners removes it.
        showDialog(3);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                readTrackInfo(item, source);
            }
        }).start();
        // Disables the track info item, because readingTrackInfo is now set.
        invalidateOptionsMenu();
    }

    /**
     * Runs off the UI thread and hands the outcome to the UI thread: the info listener with what
     * was read, the updater when the track holds no metadata, the error notifier when reading
     * throws.
     */
    private void readTrackInfo(AudioItem item, String source)
    {
        final TrackInfo info;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            try
            {
                // Network URLs go through the overload with a header map, which here is empty;
                // file paths use the plain overload.
                if(URLUtil.isNetworkUrl(source))
                {
                    retriever.setDataSource(source, new HashMap<String, String>());
                } else
                {
                    retriever.setDataSource(source);
                }
                info = new TrackInfo(metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        metadata(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE),
                        metadata(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
            } finally
            {
                // Released in finally, so a failed read does not keep native resources.
                retriever.release();
            }
        } catch(RuntimeException | IOException e)
        {
            // Created on this worker thread but run only on the UI thread, as are all the
            // listeners.
            final Runnable errorNotifier = createInfoErrorNotifier();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The error notifiers neither forget the request nor refresh the menu.
                    finishTrackInfoRequest(Audioplayer_Main.this);
                    refreshMenu(Audioplayer_Main.this);
                    errorNotifier.run();
                }
            });
            return;
        }
        // For example artist "", album "", genre "" and year "" join to length 0, which counts as
        // no metadata; one non-empty value is enough for the listener.
        if((info.artist + info.album + info.genre + info.year).length() == 0)
        {
            runOnUiThread(createInfoUpdater(item));
            return;
        }
        final TrackInfoListener listener = createInfoListener(item);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTrackInfo(info);
            }
        });
    }

    /**
     * The value of key, or "" when the track does not hold it.
     */
    private static String metadata(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 3 is the progress dialog while info is read; any other id, which the shown code only
        // uses as 2, is the info alert.
        if(id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.player_reading_track_info));
            return progressDialog;
        }
        // The text is read only when the dialog is created; showDialog reuses it afterwards, which
        // is why the listeners remove dialog 2 before showing it again.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.player_track_info)
                .setMessage(getTrackInfoText())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    String getTrackInfoText()
    {
        return getString(R.string.player_track_info_genre, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be AudioCacheService's LocalBinder; the result is assigned to
        // CacheController, so AudioCacheService is one.
        cacheController = ((LocalBinder<AudioCacheService>) binder).getService();
        // For example "audioplayer_main.playlist" becomes the cache file
        // "audioplayer_main.playlist.cache".
        cacheController.setCurrentFile(getPlaylistFileName() + ".cache");
        // Rebuilds the menu so the cache group can be enabled now that a controller exists.
        invalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // After a disconnect, getSource falls back to the track URL.
        cacheController = null;
    }

    /** Shows the image loaded for item. */
    static void showTrackImage(Audioplayer_Main owner, AudioItem item, TrackImage image)
    {
        // These helpers are static and take the owner so that listener classes nested in
        // subclasses can reach trackImage and readingTrackInfo, which are private here.
        owner.trackImage.setImageDrawable(image.drawable);
        owner.trackImage.setContentDescription(item.title);
    }

    /** Drops dialog 2, so the next showDialog(2) builds it from the new track fields. */
    static void removeTrackInfoDialog(Audioplayer_Main owner)
    {
        owner.removeDialog(2);
    }

    /** Forgets the finished info request, so a new one can start. */
    static void finishTrackInfoRequest(Audioplayer_Main owner)
    {
        owner.readingTrackInfo = false;
    }

    /** Refreshes the options menu, whose track info item waits for the info request. */
    static void refreshMenu(Audioplayer_Main owner)
    {
        owner.invalidateOptionsMenu();
    }

    /**
     * The four factories are the hooks a subclass overrides to send results to its own fields.
     */
    TrackImageLoader.Listener createImageListener(AudioItem item)
    {
        return new TrackLoadListener(this, item);
    }

    TrackInfoListener createInfoListener(AudioItem item)
    {
        return new TrackInfoCallback(this, item);
    }

    Runnable createInfoUpdater(AudioItem item)
    {
        return new TrackInfoUpdater(this, item);
    }

    Runnable createInfoErrorNotifier()
    {
        return new TrackInfoErrorNotifier(this);
    }

    /**
     * The manager hooks tie this player to Audioplayer_Service_PlaylistManager; each subclass
     * returns its own manager's members.
     */
    String getActionPrefix()
    {
        return Audioplayer_Service_PlaylistManager.getActionPrefix();
    }

    Class<?> getManagerClass()
    {
        return Audioplayer_Service_PlaylistManager.class;
    }

    Intent createLoadIntent(String filename)
    {
        return Audioplayer_Service_PlaylistManager.loadIntent(this, filename);
    }

    Playlist getCurrentPlaylist()
    {
        return Audioplayer_Service_PlaylistManager.getLoadedPlaylist();
    }

    void setCurrentPlaylist(Playlist current)
    {
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(current);
    }

    /** The files, titles, descriptions and track types arrays of the playlist. */
    int[] getPlaylistArrays()
    {
        return new int[] {R.array.audioplayer_main_files, R.array.audioplayer_main_titles,
                R.array.audioplayer_main_descriptions, R.array.audioplayer_main_track_types};
    }

    /**
     * Used both as the manager's playlist file and, with ".cache" appended, as the cache file
     * name.
     */
    String getPlaylistFileName()
    {
        return "audioplayer_main.playlist";
    }
}
