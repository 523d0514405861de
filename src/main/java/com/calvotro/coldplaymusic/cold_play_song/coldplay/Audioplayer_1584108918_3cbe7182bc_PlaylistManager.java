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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each outcome goes out as a local broadcast. The status is kept in a field and also written to
 * shared preferences, so other components can read it through the static getters.
 */
public class Audioplayer_1584108918_3cbe7182bc_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.calvotro.coldplaymusic.cold_play_song.coldplay.Audioplayer_1584108918_3cbe7182bc.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.calvotro.coldplaymusic.cold_play_song.coldplay.PlaylistManager.extra.STATUS";
	private static final String SETTINGS_NAME = "com.calvotro.coldplaymusic.cold_play_song.coldplay.Audioplayer_1584108918_3cbe7182bc.PlaylistManager";
	private static final String SETTINGS_KEY_STATUS = "STATUS";
	/**
	 * Static so the playlist outlives this service instance. An expand or save intent only sees a
	 * playlist loaded by an earlier intent through this field.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.FileHandler playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Once set it stays set for the life of this instance, so every load or expand that finishes
	 * afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1584108918_3cbe7182bc_PlaylistManager()
	{
		super("Audioplayer_1584108918_3cbe7182bc_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Creates an intent for loading a playlist file.
	 * 
	 * @param context	The context to use
	 * @param filename	Name of playlist file
	 * 
	 * @return An intent for starting the IntentService to load the playlist file
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1584108918_3cbe7182bc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);// Playlist is always up to date
		
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Obtain instance of local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD_PLAYLIST.equals(action))
			{
				// Playlist file loading has been registered but not yet performed
				// Set status to LOADING
				setStatus(PlaylistStatus.LOADING);

				// Load playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours (24 * 60 * 60 * 1000 = 86,400,000 ms) when the intent
				// carries no max age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if(filename != null && !"".equals(filename))
				{
					// Returns null on failure and leaves the reason in status (NOT_FOUND, STALE or
					// ERROR_LOADING). The not-loaded broadcast passes that status on in
					// EXTRA_STATUS.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loading and takes priority over a successful
					// result, so a playlist read before the cancel is not published.
					if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
					{
						// Operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// Broadcast success
					else if(playlist != null)
					{
						// currentPlaylist is replaced only on success, so a failed load keeps the
						// previous playlist.
						if(playlist != null)
						{
							// Create intent to be broadcasted in case of success
							final Intent playlistLoadedIntent = new Intent();
							// Set action for broadcasting
							playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							// Set broadcast category
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set current playlist
							currentPlaylist = playlist;
							// Put extra for key EXTRA_FILENAME
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							// Put extra for key EXTRA_PLAYLIST_ID
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcast success intent
							localBroadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					// Broadcast failing
					else
					{
						// Create intent to be broadcasted in case of an error
						final Intent playlistNotLoadedIntent = new Intent();
						// Set action for broadcasting
						playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						// Set broadcast category
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Put extra for key EXTRA_STATUS
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						// Put extra for key EXTRA_FILENAME
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						// Broadcast error
						localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
				else
				{
					// No playlist file specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// Common playlist expanding has been registered but not yet performed
				
				// Set status to EXPANDING
				setStatus(PlaylistStatus.EXPANDING);

				// Expand common playlist
				final Playlist commonPlaylist = currentPlaylist;

				// Expanding works on whatever load last succeeded; with none, the error goes out
				// with both filename and id null.
				if(commonPlaylist != null)
				{
					final String playlistId = commonPlaylist.id;
					// Each id becomes 0 when absent. All four must name real string-array
					// resources: getStringArray throws Resources.NotFoundException otherwise, and
					// nothing here catches it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, commonPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else
					{
						// Obtain expanded playlist
						if(commonPlaylist != null)
						{
							// Obtain resources
							final Resources res = getResources();

							if(res != null)
							{
								// Kept in the field so a cancel intent or onDestroy can reach it
								// while addTracks runs.
								playlistExpander = new Playlist.Builder(commonPlaylist.id, commonPlaylist.title);

								if(playlistExpander != null)
								{
									// Obtain resources
									final String [] files = res.getStringArray(filesResId);
									final String [] titles = res.getStringArray(titlesResId);
									final String [] descriptions = res.getStringArray(descriptionsResId);
									final String [] trackTypes = res.getStringArray(trackTypesResId);

									// Copies folder, album, artist, variant and image from the common
									// playlist so the expanded one keeps them.
									playlistExpander.folder = commonPlaylist.folder;
									playlistExpander.album = commonPlaylist.album;
									playlistExpander.artist = commonPlaylist.artist;
									playlistExpander.variant = commonPlaylist.variant;
									playlistExpander.imageUrl = commonPlaylist.imageUrl;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
								else
								{
									expandedPlaylist = null;
								}
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					
					// Checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						// Operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// Broadcast success
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Update playlist loaded in audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if(expandedPlaylist != null)
						{
							// Create intent to be broadcasted in case of success
							final Intent playlistExpandedIntent = new Intent();
							// Set action for broadcasting
							playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							// Set broadcast category
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set current playlist
							currentPlaylist = expandedPlaylist;
							// Put extra for key EXTRA_PLAYLIST_ID
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							// Broadcast success intent
							localBroadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						// Save playlist if required
						if(saveAfterExpanding)
						{
							// Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so
							// EXPANDED does not remain the stored status.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					// Broadcast failing
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No common playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Playlist file saving has been registered but not yet performed
				// Set status to SAVING
				setStatus(PlaylistStatus.SAVING);

				// Save playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever load or expand last succeeded; with no current playlist,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Saves the specified playlist to a playlist file
	 * 
	 * @param playlist	The playlist
	 * @param filename	Name of playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist, a null or empty filename, or an IOException from write all end in
		// ERROR_SAVING. The early return keeps the error broadcast for failures only.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it. onDestroy does not cancel it while
			// status is SAVING.
			playlistLoader = new Playlist.FileHandler(playlist);
			
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Loads the specified playlist from a playlist file
	 * 
	 * @param filename			Name of playlist file to load
	 * @param maxAgeMillisecs	Specifies how old loaded playlist file can be (in milliseconds)
	 * 
	 * @return Loaded playlist or null if loading failed
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistLoader = new Playlist.FileHandler();
		
		if(playlistLoader != null)
		{
			try
			{
				// Get current time
				final long now = System.currentTimeMillis();
				
				// Read playlist file
				playlistLoader.read(this, filename);
				
				// A cancelled read returns null and leaves status at LOADING, as set by the caller. A
				// read that failed without throwing reports ERROR_LOADING.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// The time is taken before the read, so time spent reading does not add to the
					// age. With the default 86,400,000 ms, a file 36,000,000 ms old (10 h) is
					// FRESH and one 108,000,000 ms old (30 h) is STALE. A negative age is STALE
					// unless the check is turned off.
					final long age = now - playlistLoader.timestamp;// Age in milliseconds
					
					// Check age of playlist file
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						// Parse playlist
						final Playlist playlist = playlistLoader.toPlaylist(this);
						// Set playlist
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);

						return playlist;
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the main thread because onHandleIntent would only see a cancel after the
		// queued work ahead of it finishes.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			// Cancel loading or expanding of playlist, if it is loading or expanding
			if(playlistLoader != null)
			{
				// Setting the state directly lets a read in progress on the worker thread see the
				// cancellation.
				playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
			}
			
			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			// Stop service
			stopSelf();
		}
		
		// The cancel intent still goes to super and is queued; onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop loading or saving of playlist, if it is loading or saving
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// Reached only when status is not SAVING, so a save running on the worker thread is
			// not cancelled here.
			playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
		}
		
		// Stop expanding of playlist, if it is expanding
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Sets the status of playlist loading
	 * 
	 * @param status	Status to set
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Set status
		this.status = status;

		// Save status
		saveStatus(SETTINGS_KEY_STATUS, status);
	}
	
	/**
	 * Saves the specified status for the specified key
	 * 
	 * @param key		Key used for status
	 * @param status	Status to save
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		// Obtain settings
		final SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		if(prefs != null)
		{
			// Obtain editor for editing settings
			final SharedPreferences.Editor edit = prefs.edit();

			if(edit != null)
			{
				// Save status
				edit.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the stored status is in
				// place before the following broadcast is sent.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts a local broadcast on an error.
	 * 
	 * @param filename		Name of playlist file or null
	 * @param playlistId	Id of playlist or null
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Create intent to be broadcasted in case of an error
		final Intent errorIntent = new Intent();
		// Set action for broadcasting
		errorIntent.setAction(ACTION_ERROR);
		// Set broadcast category
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Put extra for key EXTRA_STATUS
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			// Put extra for key EXTRA_FILENAME
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		// Absent ids are left out of the intent rather than put as null extras.
		if(playlistId != null)
		{
			// Put extra for key EXTRA_PLAYLIST_ID
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast error
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Broadcasts a local broadcast on successful saving of playlist.
	 * 
	 * @param filename	Name of playlist file that was saved
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		// Create intent to be broadcasted in case of a successful saving of playlist
		final Intent playlistSavedIntent = new Intent();
		// Set action for broadcasting
		playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
		// Set broadcast category
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Put extra for key EXTRA_FILENAME
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcast success
		localBroadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * Returns the current playlist.
	 * 
	 * @return Current playlist or null
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist	New current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the status of loading of the playlist.
	 * 
	 * @param wrapper	Context used for loading settings
	 * 
	 * @return Status of loading of the current playlist
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		// Get default status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Obtain settings
		final SharedPreferences prefs = wrapper.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		// The stored value is an enum name written by saveStatus. Renaming a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException for a value saved earlier.
		if(prefs != null && prefs.contains(SETTINGS_KEY_STATUS))
		{
			// Read status from settings
			status = PlaylistStatus.valueOf(prefs.getString(SETTINGS_KEY_STATUS, status.name()));
		}
		
		return status;
	}
	
	/**
	 * Returns whether the playlist is loading or not.
	 * 
	 * @param wrapper	Context used for loading settings
	 * 
	 * @return true if the playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper wrapper)
	{
		// Get status
		final PlaylistStatus status = getStatus(wrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the playlist is saving or not.
	 * 
	 * @param wrapper	Context used for loading settings
	 * 
	 * @return true if the playlist is saving or expanding
	 */
	static boolean isSaving(ContextWrapper wrapper)
	{
		// Get status
		final PlaylistStatus status = getStatus(wrapper);

		// EXPANDING counts as saving here, as well as loading in isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the playlist is expanding or not.
	 * 
	 * @param wrapper	Context used for loading settings
	 * 
	 * @return true if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
}
