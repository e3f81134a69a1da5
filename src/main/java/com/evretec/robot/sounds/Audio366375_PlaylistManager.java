package com.evretec.robot.sounds;

import android.app.AlarmManager;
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
 * An {@link IntentService} subclass for managing {@link Playlist}s in a background thread.
 */
public class Audio366375_PlaylistManager extends IntentService {
	private static final String TAG = "Audio366375_PlaylistManager";

	/**
	 * Static fields initialize in textual order; this prefix must come before the action and
	 * broadcast names built from it.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	
	/**
	 * Action to load a playlist.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to expand the current playlist.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action to save the current playlist.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	

	/**
	 * Action to cancel the current action.
	 * Warning: By setting the boolean variable {@link #cancelled} internal code may be stopped together with the background thread.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use their own literal, so changing the action prefix leaves them unchanged.
	 */
	private static final String EXTRA_PREFIX = "com.evretec.robot.sounds.PlaylistManager.extra.";
	
	/**
	 * Intent extra for the file name to load or save.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	
	/**
	 * Intent extra for the long value which indicates the maximum age in milliseconds of a serialized loaded playlist.
	 * On older playlists loading operation is aborted.
	 * A nonpositive value indicates that there's no limit on age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Intent extra to indicate the resource id of the files to load.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * Intent extra to indicate the resource id of the titles to load.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * Intent extra to indicate the resource id of the descriptions to load.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra to indicate the resource id of the track types to load.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Intent extra to indicate if the expanded playlist should be saved afterwards.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Intent extra for the name of the current status.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Intent extra for the id of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	
	/**
	 * Shared preferences key
	 */
	private static final String SHARED_PREFS_KEY = "com.evretec.robot.sounds.Audio366375.PlaylistManager";

	/**
	 * Shared preferences status key
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Is the current work cancelled?
	 */
	private volatile boolean cancelled;
	
	/**
	 * Broadcast names share the action prefix, e.g.
	 * "com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.ERROR".
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Broadcast when loading a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast when NOT loading a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast when saving a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Broadcast when expanding a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast when something wrong happens.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	
	/**
	 *  The current {@link PlaylistStatus}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 *  Broadcast manager.
	 *  */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reference to the current {@link Playlist}.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reference to the current {@link Playlist.Loader}.
	 */
	private volatile Playlist.Loader loader;

	/**
	 * Reference to the current {@link Playlist.Expander}.
	 */
	private volatile Playlist.Expander expander;

	/**
	 * Render/create an intent to load a playlist
	 * @param context The application {@link Context}
	 * @param fn The file name to load the playlist from
	 * @return The intent to render/create
	 */
	static Intent createLoadIntent(final Context context, final String fn) {
		final Intent intent =  new Intent(ACTION_LOAD, null, context, Audio366375_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fn);
		// Zero means no age limit. Without this extra, the one-day default in onHandleIntent would
		// apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Gets the action prefix that must be concatenated with the actions of this app.
	 * @return The action prefix that must be concatenated with the actions of this app.
	 */
	public static String getActionPrefix() {
		return "com.evretec.robot.sounds.Audio366375.PlaylistManager.";
	}
	
	/** 
	 * Creates a PlaylistManager. Invoked by our OS.
	 */
	public Audio366375_PlaylistManager() {
        // The name is used for the worker thread of the IntentService.
        super(TAG);
    }

	/**
	 * <p>
	 * Loads a {@link Playlist} from a file.
	 * </p>
	 * <p>
	 * Warning: For a time consuming process; don't run this on the main (=UI) thread!
	 * </p>
	 * @param fn The name of the file to load the playlist from
	 * @param maxAgeMillisecs After how many milliseconds does the playlist get stale? A nonpositive value never gets it stale.
	 * @return If all went fine the loaded {@link Playlist}; otherwise `null`
	 */
	private Playlist loadPlaylist(final String fn, final long maxAgeMillisecs) {
		Playlist res = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, fn);
				// A cancelled or failed load without an exception leaves res null and does not
				// change the status set by the caller.
				if (!loader.isCancelled() && loader.state != Playlist.Loader.State.FAILED) {
					// A timestamp in the future gives a negative difference and counts as stale
					// unless the limit is disabled. Example: with a limit of 86,400,000 ms and a
					// timestamp 3,600,000 ms before now, the difference is 3,600,000, so the
					// playlist is fresh.
					final long timeDiff = now - loader.timestamp;
					if (maxAgeMillisecs<=0 || (timeDiff>=0 && timeDiff<=maxAgeMillisecs)) {
						// OK.
						res = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(res);						
					} else {
						// Too old.
						setStatus(PlaylistStatus.STALE);						
					}
				}
			}
			catch (FileNotFoundException nse) {
				// This catch must precede the IOException one: FileNotFoundException is a
				// subclass, and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}

	/**
	 * <p>
	 * Retreives "our" shared preferences instance.
	 * If the context has no shared preferences instance (that is null),
	 * null is returned.
	 * </p>
	 * @param context The {@link android.content.Context} to read from
	 * @return Our shared preferences instance (if successfully read) or null
	 */
	private static SharedPreferences getSharedPreferences(final ContextWrapper context) {
		// Static readers and the running service use the same private file, so the status can be
		// read without a service instance.
		return context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);	
	}
	
	/**
	 * <p>
	 * Write one of the String values associated with an enum into our shared preferences.
	 * </p>
	 * @param name The shared preferences key to write
	 * @param value The associated enum value (converted first to string)
	 */
	private void writeStatus(final String name, final PlaylistStatus value) {
		final SharedPreferences sp = getSharedPreferences(this);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(name, value.name());
				// commit writes synchronously, so getStatus from any context sees the new value
				// once this returns.
				ed.commit();
			}
		}
	}

	/**
	 * Sets the current state of this manager.
	 * Variable status is updated together with writing it to SharedPreferences.
	 * @param newStatus The new status for this manager
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because the broadcast helpers copy it into EXTRA_STATUS. Callers
		// must set the status before broadcasting.
		status = newStatus;
		writeStatus(STATUS_KEY, status);		
	}
	
	/**
	 * <p>
	 * Saves a {@link Playlist} into a file.
	 * </p>
	 * <p>
	 * Warning: For a long process it is highly recommended not to run this on the main (=UI) thread!
	 * </p>
	 * @param pl The {@link Playlist} to save.
	 * @param fname The name of the file to save the playlist to.
	 */
	private void savePlaylist(final Playlist pl, final String fname) {				
		// A null playlist, or a null or empty name, ends in ERROR_SAVING with an error broadcast
		// carrying the given name.
		if (pl != null && fname != null && !"".equals(fname)) {				
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(pl);
			if (loader != null) {
				try {
					loader.save(this, fname);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fname);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fname, null);
				}
				// Returning here skips the fallback below, so each save reports exactly one
				// outcome.
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fname, null);
	}
	
	/**
	 * Render a Intent with the BROADCAST_PLAYLIST_SAVED action.
	 */
	private void broadcastPlaylistSaved(final String fname) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fname);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Render a Intent with the BROADCAST_ERROR action.
	 */
	private void broadcastError(final String fname, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fname != null) {
			intent.putExtra(EXTRA_FILENAME, fname);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return The current {@link Playlist} used, if existing. Otherwise: null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * <p>
	 * Is a playlist being expanded?
	 * </p>
	 * @param context The {@link android.content.Context} to read from
	 * @return true if expanding, else false
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context)  == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>
	 * Sets the current {@link Playlist} to be used.
	 * @param param The playlist to set as default
	 */
	static void setCurrentPlaylist(Playlist param) {
		currentPlaylist = param;
	}	
	
	/**
	 * @return The status stored in our shared preferences, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = getSharedPreferences(context);
		if (sp != null && sp.contains(STATUS_KEY)) {
			// Stored values always come from name(), but valueOf throws IllegalArgumentException
			// for a name that no longer exists. Renaming a PlaylistStatus constant breaks reading
			// statuses persisted earlier.
			res = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}

	/**
	 * <p>
	 * Is a {@link Playlist} being loaded or expanded?
	 * </p>
	 * @param context The {@link android.content.Context} to read from
	 * @return true if loading, else false
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus st = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so both report true
		// during an expansion.
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>
	 * Is a playlist being saved or expanded?
	 * </p>
	 * @param context The {@link android.content.Context} to read from
	 * @return true if saving, else false
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus st = getStatus(context);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	/**
	 * Installs Broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers rely on this; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running load or expansion before shutting down.
	 */
	@Override
	public void onDestroy() {
		// The loader is also used for saving, so it is not cancelled while the status is SAVING. A
		// save in progress is left to finish.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Loader.State.STARTED || loader.state == Playlist.Loader.State.RUNNING) ) {
			loader.state = Playlist.Loader.State.CANCELLED;
		}
		if (expander != null && (expander.state==Playlist.Expander.State.STARTED || expander.state==Playlist.Expander.State.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Do the work of this IntentService.
	 * Note: each call of this method is performed on the worker thread of this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// LoadPlaylist
				final String fn = intent.getStringExtra(EXTRA_FILENAME); // may be null from getStringExtra
				// If the extra is absent, the limit defaults to one day (86,400,000 ms). Only an
				// explicit nonpositive value disables it.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (fn != null && !"".equals(fn)) {
					final Playlist loadedPlaylist = loadPlaylist(fn, maxAgeMillisecs);
					// A cancellation wins even if a playlist was loaded. In that case
					// currentPlaylist is not replaced and an error is broadcast instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(fn, null);
					} else {
						if (loadedPlaylist != null) {
							// Successful.
							broadcastPlaylistLoaded(fn, loadedPlaylist);
						} else {
							broadcastPlaylistNotLoaded(fn);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(fn, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					// The id is captured before expanding so that error broadcasts name the
					// playlist being expanded.
					String playlistId = currentPlaylist.id;
					// All four ids must be supplied. A missing extra gives 0, which getStringArray
					// rejects with Resources.NotFoundException.
					final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off here. A null name with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the current id and abbreviation; the other
							// fields are copied below.
							expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.abbreviation);
							if (expander != null) {								
								final String[] files=res.getStringArray(resIdFiles), titles=res.getStringArray(resIdTitles), descriptions=res.getStringArray(resIdDescriptions), trackTypes=res.getStringArray(resIdTrackTypes);
								// Transfer the remaining settings of the current playlist to the `expander` instance
								expander.name = currentPlaylist.name;
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.language = currentPlaylist.language;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} // -if (expander != null)
						} // -if (res != null)
					} // elseif (currentPlaylist != null)
					  // The expansion may have been cancelled meanwhile.
					if (expander != null && expander.isCancelled()) {
						// No expanded playlist!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Successful.
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						if (saveAfterExpanding) {
							// Saving runs after the status became EXPANDED, so the last persisted
							// status is SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {						
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, and otherwise
				// replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)); // may be null from getStringExtra
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Makes the loaded playlist the current one and renders a Intent with the BROADCAST_PLAYLIST_LOADED action.
	 */
	private void broadcastPlaylistLoaded(final String fname, final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is static, so it is shared by all instances and outlives this service
		// while the process lives.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, fname);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Render a Intent with the BROADCAST_PLAYLIST_NOT_LOADED action.
	 */
	private void broadcastPlaylistNotLoaded(final String fname) {		
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fname);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes the expanded playlist the current one and renders a Intent with the BROADCAST_PLAYLIST_EXPANDED action.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * <p>
	 * Handles the CANCEL action before it is queued; all intents are then passed on normally.
	 * </p>
	 * @param intent -- The `Intent` (maybe `null`)
	 * @param flags The start flags
	 * @param startId The unique startId
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach the load or expansion already running on the worker thread. The
				// volatile fields make the change visible there.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent. Returning early
		// here would drop LOAD, EXPAND and SAVE requests.
		return super.onStartCommand(intent, flags, startId);
	}
}
