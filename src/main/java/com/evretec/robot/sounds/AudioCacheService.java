/*
 * Keeps a map of cached audio files for one named cache file, starts their downloads, loads and
 * saves that map through separate services, and relays every result as a local broadcast. Clients
 * call the AudioCacheApi methods on the bound service or send action intents to onStartCommand.
 * download, loadCache and startSaving start the FileDownloader, AudioCacheLoader and
 * AudioCacheSaver services, whose result broadcasts come back to four inner receivers registered
 * in onCreate and unregistered in onDestroy. The receivers update shared state: cacheMap and
 * currentFileName, the names of the save and load in flight, the set of pending downloads, and
 * activeDownloadCount, which holds the foreground notification while downloads run. A static
 * registry maps file names to maps so that work addressed only by file name can reach a map, and
 * lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.evretec.robot.sounds;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Passed as the first constructor argument of every AudioCacheMap this class creates, in the
	 * field initializer, onCreate and selectCache, and exposed through getMaxCacheSize.
	 */
	private static final int MAX_CACHE_SIZE_IN_MB = 1024;
	static int getMaxCacheSize() {
		return MAX_CACHE_SIZE_IN_MB;
	}

	/**
	 * Set in onCreate and used by every broadcast helper and receiver registration, so none of
	 * them may run before onCreate; all broadcasts stay inside this process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Name of the cache file whose map is cacheMap; selectCache sets it, and download tags each
	 * request with it so FileDownloaderReceiver can tell whether a result belongs to the current
	 * cache.
	 */
	String currentFileName = "";
	/**
	 * Name of the save in flight, empty or null when none; startSaving refuses a second save under
	 * the same name, and the saver receiver ignores broadcasts for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight; loadCache refuses a repeat of it, and the loader receiver
	 * reports cancel, error and other-file LOADED results only when the name matches.
	 */
	private String loadingFileName;
	/**
	 * A load to start after the current save ends; each outcome branch of the saver receiver
	 * starts it when non-empty and then clears it.
	 */
	private String pendingFileName = "";

	/**
	 * URLs of downloads that were started or reported as downloading and have not ended; created
	 * lazily and set back to null once empty, so null means no pending download.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of downloads holding the foreground notification: startForegroundNotification raises
	 * it, each ending download lowers it, and it is clamped at zero, where the service saves if
	 * changed and leaves the foreground.
	 */
	private int activeDownloadCount;
	/**
	 * A set, so adding the same URL twice still leaves a single pending entry.
	 */
	private final void trackPendingDownload(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(url);
	}
	/**
	 * False for a null set or null URL; download treats true as a download already running and
	 * returns without starting another.
	 */
	final boolean isPending(String url) {
		return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	}

	/**
	 * Millisecond timestamps. Example: a save starts at 1000, so saveStartTime is 1000; a state
	 * change at 1500 sets lastChangeTime to 1500; SAVED then sets lastSaveTime to 1000, and since
	 * 1500 > 1000 the cache still counts as unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	private final boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}
	/**
	 * Saves the current map under currentFileName; startSaving drops the request when that name is
	 * empty, the map is null or a save under that name is already running.
	 */
	private final void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, cacheMap);
		}
	}

	/**
	 * Each broadcast helper builds a local intent with the DEFAULT category and sends it through
	 * broadcastManager; URL results carry FROM_URI and TO_PATH, while load and cancel results
	 * carry FILENAME.
	 */
	final void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.robot.sounds.extra.FROM_URI", url);
		intent.putExtra("com.evretec.robot.sounds.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.robot.sounds.extra.FROM_URI", url);
		intent.putExtra("com.evretec.robot.sounds.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.robot.sounds.extra.FROM_URI", url);
		intent.putExtra("com.evretec.robot.sounds.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.robot.sounds.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.robot.sounds.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String url, String message) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.robot.sounds.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.evretec.robot.sounds.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, which receivers see as an error
	 * without text.
	 */
	final void broadcastError() {
		//generic error (no message)
		Intent intent = new Intent();
		intent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.robot.sounds.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static, so entries outlive a single service instance and stay after onDestroy; the
	 * ConcurrentHashMap is created on first registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null map removes the entry for the name; a null or empty name is ignored, which also keeps
	 * a null key out of the ConcurrentHashMap, which rejects null keys.
	 */
	static public final void registerCacheMap(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before anything is registered, or when no map is
	 * stored under the name.
	 */
	static final public AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(fileName);
			}
		}
		return null;
	}

	/**
	 * Reads the flag "notfound_" plus the file name from the private preferences file
	 * "AudioCacheService", defaulting to false; an empty name returns false without reading.
	 */
	static final boolean isMarkedNotFound(Context context, String fileName) {
		boolean result = false;
		if (fileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				result = sp.getBoolean("notfound_" + fileName, false);
			}
		}
		return result;
	}
	/**
	 * Sets the same flag to true with apply, which writes to disk asynchronously; null or empty
	 * names are ignored.
	 */
	static private final void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Relays a map's file delete result as a DELETED broadcast, or as an ERROR broadcast whose
	 * message names the file path.
	 */
	private AudioCacheMap.AudioCacheMapListener cacheMapListener = new AudioCacheMap.AudioCacheMapListener() {
		@Override
		public final void onFileDeleteResult(String url, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(url, filePath);
			} else {
				broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	//map of all the files in this cache
	AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE_IN_MB, cacheMapListener);

	/**
	 * cacheMap is null after onDestroy, so this and the other read methods below fall back to
	 * empty values, false or "" instead of delegating.
	 */
	@Override
	public final CacheItem getItem(String url) {
		if (cacheMap != null) {
			return cacheMap.getItem(url);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean isCached(String url) {
		if (cacheMap != null) {
			return cacheMap.isCached(url);
		}
		return false;
	}

	@Override
	public final boolean isDownloaded(String url) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(url);
		}
		return false;
	}

	@Override
	final public String getFilePath(String url) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(url);
		}
		return "";
	}

	@Override
	final public String getFileName(String urlFileName) {
		if (cacheMap != null) {
			return cacheMap.getFileName(urlFileName);
		}
		return "";
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	private NotificationManager notificationManager;
	@Override
	public void onCreate() {

		super.onCreate();

		// Must come first, since every receiver registration below and every broadcast helper goes
		// through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android 8.0 and later the "audio_cache" channel used by getNotificationBuilder has to
		// exist before a notification on it can be posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance, hidden on the lock screen, and with no badge, lights or vibration,
			// so download progress does not interrupt the user.
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a null map or the EMPTY instance with a fresh one, then attaches
		// cacheStateListener so every state change marks the cache changed and sends
		// STATUS_CHANGE.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(MAX_CACHE_SIZE_IN_MB, cacheMapListener);
		}
		cacheMap.listener = cacheStateListener;

		// Each receiver is created and registered only when its field is null, so a second pass
		// cannot register it twice; each filter lists exactly the actions its onReceive checks.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evretec.robot.sounds.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evretec.robot.sounds.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evretec.robot.sounds.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evretec.robot.sounds.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evretec.robot.sounds.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evretec.robot.sounds.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evretec.robot.sounds.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evretec.robot.sounds.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Marks no save as in flight, so the first save request for any name is accepted.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evretec.robot.sounds.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.evretec.robot.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.evretec.robot.sounds.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evretec.robot.sounds.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evretec.robot.sounds.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.evretec.robot.sounds.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.evretec.robot.sounds.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no result reaches the map after it is cleared;
	 * savingFileName is reset before saveIfChanged, so an earlier save under the same name cannot
	 * block this last one.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// startSaving registers the map under currentFileName before starting the saver, so the
		// save can still reach it by name after cacheMap is set to null below; its SAVED result is
		// not received, since the saver receiver is already gone.
		saveIfChanged();
		if (cacheMap != null) {
			// Detaches both listeners, because the map can stay in the static registry and would
			// otherwise keep calling into this destroyed service.
			cacheMap.listener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;

		super.onDestroy();

	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again to this
	 * same instance.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused for every notification on the "audio_cache" channel; callers set
	 * content text and progress on the shared builder, so values set by one call persist until
	 * another call overwrites them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
				.setContentTitle(AudioCacheService.this.getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				;

		}

		return notificationBuilder;

	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Handles the three outcomes of a save; a broadcast counts only when its file name matches
	 * savingFileName, and every counted outcome clears savingFileName and then starts the load
	 * queued in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if      ("com.evretec.robot.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.evretec.robot.sounds.extra.FILENAME");

				// Only the save this service started is tracked. Broadcasts for any other file
				// name are ignored. lastSaveTime is the time the save started, so a state change
				// made while it ran still counts as unsaved.
				if (filename != null && filename.equals(savingFileName)) {
					// Only SAVED advances lastSaveTime; after CANCELLED or ERROR the cache stays
					// unsaved, so a later saveIfChanged still writes it.
					lastSaveTime = saveStartTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.evretec.robot.sounds.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFileName = "";
					// Starting the queued load only here means it begins after the save has ended,
					// whatever the outcome.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						AudioCacheService.this.loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

			} else if ("com.evretec.robot.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.evretec.robot.sounds.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						AudioCacheService.this.loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

			} else if ("com.evretec.robot.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.evretec.robot.sounds.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					AudioCacheService.this.broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						AudioCacheService.this.loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * LOADED is handled in one of three ways: MERGE_AND_DELETE merges another file's map into the
	 * current one, a load of currentFileName selects that map, and a load of another file only
	 * reports LOADED.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.evretec.robot.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String fileName = intent.getStringExtra("com.evretec.robot.sounds.extra.FILENAME");

				if (fileName != null && fileName.length() > 0) {
					// On a merge, the map loaded for the other file is taken from the registry,
					// takes in the current entries through mergeFrom, becomes cacheMap and is
					// registered under currentFileName.
					boolean deleteSourceFile = intent.getBooleanExtra("com.evretec.robot.sounds.extra.MERGE_AND_DELETE", false);
					if (deleteSourceFile) {

						//other cache is being merged to current one
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap map = getCacheMap(fileName);
							if (map != null) {

								if (map != null) {
									map.mapListener = cacheMapListener;
									map.listener = cacheStateListener;
									if (map != cacheMap && cacheMap != null) {
										map.mergeFrom(cacheMap);
									}
									cacheMap = map;
									registerCacheMap(currentFileName, cacheMap);
								}

								//delete the merged cache file
								File f = AudioCacheService.this.getFileStreamPath(fileName);
								String path = f.getAbsolutePath();
								if (f.exists()) {
									// The delete result is ignored; the name is marked not found
									// either way, so isMarkedNotFound reports it even if deleting
									// the file failed.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onDeleteResult(boolean success) {
										}
									});
									deleteTask.execute(path);
								}

								markNotFound(AudioCacheService.this, fileName);

								// The other file's name is dropped from the registry, leaving the
								// merged map registered only under currentFileName.
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}

								//mark the cache as changed
								lastChangeTime = System.currentTimeMillis();
								AudioCacheService.this.broadcastLoaded(fileName);
							}
						}

					//regular load of current cache
					} else if (fileName.equals(currentFileName)) {

						// selectCache takes the map registered under this name and, with
						// deleteOldData true, merges the entries of the current map into it when
						// the two differ, before it becomes cacheMap.
						AudioCacheService.this.selectCache(fileName, true);
						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						//mark the cache as changed
						lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);
						loadingFileName = "";
					} else if (fileName.equals(loadingFileName)) {
						// Another file's map stays in the registry for a later selectCache.
						AudioCacheService.this.broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}

			} else if ("com.evretec.robot.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String fileName = intent.getStringExtra("com.evretec.robot.sounds.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					loadingFileName = "";
				}

			} else if ("com.evretec.robot.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				// A missing merge source is only marked not found; a missing file for the load in
				// flight is reported as a generic error and ends that load.
				String fileName = intent.getStringExtra("com.evretec.robot.sounds.extra.FILENAME");
				boolean deleteSourceFile = intent.getBooleanExtra("com.evretec.robot.sounds.extra.MERGE_AND_DELETE", false);
				if (deleteSourceFile) {
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					AudioCacheService.this.broadcastError(); //not found
					loadingFileName = "";
				}

			} else if ("com.evretec.robot.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				// Loader errors during a merge are dropped; only an error for the load in flight
				// is reported.
				String fileName = intent.getStringExtra("com.evretec.robot.sounds.extra.FILENAME");
				boolean deleteSourceFile = intent.getBooleanExtra("com.evretec.robot.sounds.extra.MERGE_AND_DELETE", false);
				if (!deleteSourceFile && fileName != null && fileName.equals(loadingFileName)) {
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}

			}

		}
	}
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * download puts currentFileName into AUDIO_CACHE_FILENAME, so isCurrentCache tells whether the
	 * cache in use when the download started is still current; a result for another cache is still
	 * applied here when cacheMap.isDownloaded(url) is true. cacheMap is not null-checked because
	 * these receivers are unregistered before onDestroy clears it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			String fileName = intent.getStringExtra("com.evretec.robot.sounds.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = fileName != null && fileName.equals(currentFileName);

			if      ("com.evretec.robot.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String url = intent.getStringExtra("com.evretec.robot.sounds.extra.FROM_URI");
				if (url != null && url.length() > 0) {

					if (isCurrentCache || cacheMap.isDownloaded(url)) {

						String path = intent.getStringExtra("com.evretec.robot.sounds.extra.TO_PATH");

						//change state
						cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);

						trackPendingDownload(url);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.evretec.robot.sounds.extra.FROM_URI", url);
						broadcastIntent.putExtra("com.evretec.robot.sounds.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcastIntent);

					}
				}

			}

			if      ("com.evretec.robot.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String url = intent.getStringExtra("com.evretec.robot.sounds.extra.FROM_URI");
				if (url != null && url.length() > 0) {

					if (isCurrentCache || cacheMap.isDownloaded(url)) {

						String path = intent.getStringExtra("com.evretec.robot.sounds.extra.TO_PATH");

						// Every finished download is pinned before its state becomes DOWNLOADED.
						cacheMap.setPinned(url, true); //new download is pinned
						cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);

						// The PendingIntent passed with the original download request is fired
						// once the file is in place; a cancelled PendingIntent is ignored.
						boolean autoplay = intent.getBooleanExtra("com.evretec.robot.sounds.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.evretec.robot.sounds.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									//ignored: the pending intent was cancelled
								}
							}
						}

						// Worked out before the URL is removed from pendingDownloads below, since
						// isPending(url) would be false afterwards.
						boolean decreaseProgressCounter = false;
						if (isCurrentCache || isPending(url)) {
							decreaseProgressCounter = true;
						}

						//update state
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(url, path);
						// Example: two started downloads make the count 2; the first DOWNLOADED
						// lowers it to 1 and the notification stays, and the second lowers it to
						// 0, which saves if changed and removes the foreground notification.
						if (decreaseProgressCounter) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}

					//downloads for another cache are forwarded to the updater
					if (!isCurrentCache) {

						String path = intent.getStringExtra("com.evretec.robot.sounds.extra.TO_PATH");
						if (fileName != null && fileName.length() > 0
								&& url != null && url.length() > 0
								&& path != null && path.length() > 0) {
							Intent serviceIntent = new Intent(
									"com.evretec.robot.sounds.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// All original extras are copied first, so the cache file name,
								// KEY and PATH put after them take precedence.
								serviceIntent.putExtras(intent.getExtras());
							}
							serviceIntent.putExtra("com.evretec.robot.sounds.extra.AUDIO_CACHE_FILENAME", fileName);
							serviceIntent.putExtra("com.evretec.robot.sounds.extra.KEY", url);
							serviceIntent.putExtra("com.evretec.robot.sounds.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);

						}
					}

				}

			}

			if ("com.evretec.robot.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String url = intent.getStringExtra("com.evretec.robot.sounds.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentCache || cacheMap.isDownloaded(url)) {

						long progress = intent.getLongExtra("com.evretec.robot.sounds.extra.PROGRESS_BYTES", 0L);
						long max = intent.getLongExtra("com.evretec.robot.sounds.extra.TOTAL_BYTES", 0L);
						String path = intent.getStringExtra("com.evretec.robot.sounds.extra.TO_PATH");
						// The display name is the text after the last '/', or else after the last
						// '\\'; "/data/cache/a.mp3" gives "a.mp3", and a path with no separator is
						// shown whole.
						String fileNameToDisplay = "";
						if (path != null) {
							int index = path.lastIndexOf('/');
							if (index < 0) {
								index = path.lastIndexOf('\\');
							}
							fileNameToDisplay = path;
							if (index >= 0) {
								fileNameToDisplay = path.substring(index + 1); //skip the separator
							}
						}

						//display notification
						Notification notification = getNotificationBuilder()
							.setContentText(fileNameToDisplay)
							.setProgress((int) max, (int) progress, false)
							.build();
						// Uses the same id as the foreground notification, so each PROGRESS
						// broadcast updates that notification; byte counts are cast to int, and a
						// missing TOTAL_BYTES gives 0.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}

			}

			if ("com.evretec.robot.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String url = intent.getStringExtra("com.evretec.robot.sounds.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentCache || cacheMap.isDownloaded(url)) {

						// A cancelled download only releases the counter when it was counted for
						// this cache, by the same rule as DOWNLOADED.
						cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
						if (isCurrentCache || isPending(url)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(url);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}
				}

			}

			if ("com.evretec.robot.sounds.FileDownloader.broadcast.ERROR".equals(action)) {

				String url = intent.getStringExtra("com.evretec.robot.sounds.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentCache || cacheMap.isDownloaded(url)) {

						//error - download failed
						cacheMap.setState(url, CacheItem.CacheState.ERROR);
						// A non-empty message from the downloader is relayed with the URL;
						// otherwise a generic error without text is sent.
						String brdMessage = intent.getStringExtra("com.evretec.robot.sounds.extra.ERROR_MESSAGE");
						if (brdMessage != null && brdMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.evretec.robot.sounds.extra.ERROR_MESSAGE", brdMessage);
							broadcastIntent.putExtra("com.evretec.robot.sounds.extra.FILE", url);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							AudioCacheService.this.broadcastError();
						}
						if (isCurrentCache || isPending(url)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(url);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}

				}

			}

		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Handles results of downloads forwarded to AudioCacheUpdater; SAVED fires autoplay and always
	 * sends DOWNLOADED, while CANCELLED and ERROR only release the pending entry and the counter,
	 * without broadcasting.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.evretec.robot.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String key = intent.getStringExtra("com.evretec.robot.sounds.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.evretec.robot.sounds.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.evretec.robot.sounds.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.evretec.robot.sounds.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								//ignored: the pending intent was cancelled
							}
						}
					}

					// Only a URL still pending lowers the counter, so a result for a URL that was
					// never counted, or was already ended, leaves it unchanged.
					if (isPending(key)) {

						//update state
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(key, path);
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}

					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}

				}

			} else if ("com.evretec.robot.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String key = intent.getStringExtra("com.evretec.robot.sounds.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

			} else if ("com.evretec.robot.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				String key = intent.getStringExtra("com.evretec.robot.sounds.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}

				}

			}
		}
	}

	/**
	 * These setters delegate to cacheMap and do nothing after onDestroy has cleared it.
	 */
	@Override
	public final void setProgress(String url, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(url, progress);
		}
	}

	@Override
	public final void setProgressWithState(String url, int progress, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setProgressWithState(url, progress, state);
		}
	}

	@Override
	final public void setState(String url, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(url, state);
		}
	}

	/**
	 * When no map is registered for the name, a new empty map is registered, made current and
	 * filled by an asynchronous load; currentFileName changes at once, so the later LOADED for
	 * this name takes the regular-load branch and calls selectCache again with deleteOldData true.
	 */
	final void selectCache(String fileName, boolean deleteOldData) {

		AudioCacheMap requestedCache = getCacheMap(fileName);

		if (requestedCache == null) {

			//create a new cache and load it from its file
			cacheMap = new AudioCacheMap(MAX_CACHE_SIZE_IN_MB, cacheMapListener);
			cacheMap.listener = cacheStateListener;
			registerCacheMap(fileName, cacheMap);

			loadCache(fileName);

		} else {

			//cache already in memory
			//update listeners
			requestedCache.mapListener = cacheMapListener;
			requestedCache.listener = cacheStateListener;

			//if there is current data and new item is different than the current one
			if (deleteOldData && cacheMap != null && requestedCache != cacheMap) {
				requestedCache.mergeFrom(cacheMap);
			}
			cacheMap = requestedCache;

		}

		currentFileName = fileName;

	}
	/**
	 * A null or empty name and a repeat of the load in flight are ignored; the loader intent
	 * carries only the file name, and a matching queued load is cleared because it is now running.
	 */
	final void loadCache(String fileName) {

		//load cache asynchronously
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.evretec.robot.sounds.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);

			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}

	}
	/**
	 * Always saves the current map, under whatever name is given.
	 */
	final void saveCache(String fileName) {

		//save cache asynchronously
		startSaving(fileName, cacheMap);

	}
	/**
	 * Detaches this service's listeners from the map registered under fileName. The map stays
	 * registered, so a save already requested for it still finds it.
	 */
	final void closeCache(String fileName) {
		AudioCacheMap map = getCacheMap(fileName);
		if (map != null) {
			map.listener = null;
			map.mapListener = null;
		}
	}

	/**
	 * Every call raises the counter; all downloads share one foreground notification id, so the
	 * count decides when the notification can be removed.
	 */
	private final void startForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * The map is registered under fileName before the saver starts, since the intent carries only
	 * the name; a second request for the name already being saved is dropped, so two SAVE_CACHE
	 * requests for "a" in a row start one save.
	 */
	private final void startSaving(String fileName, AudioCacheMap sourceMap) {

		if (fileName != null && fileName.length() > 0 && sourceMap != null && !fileName.equals(savingFileName)) {

			Intent intent = new Intent(this, AudioCacheSaver.class);

			AudioCacheService.registerCacheMap(fileName, sourceMap);

			intent.putExtra("com.evretec.robot.sounds.extra.FILENAME", fileName);
			savingFileName = fileName;
			// Taken here, not when SAVED arrives, so changes made while the save runs stay newer
			// than lastSaveTime.
			saveStartTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, intent);

		}

	}

	/**
	 * Same as download without overwrite or autoplay, so a cached file whose data is still on disk
	 * is reported and not fetched again.
	 */
	@Override
	public final boolean downloadIfMissing(String url) {
		return download(url, false, false, null);
	}

	@Override
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		boolean downloadStarted = false;

		if (isPending(url)) { //download already pending
			downloadStarted = true;

		} else {

			if (cacheMap == null || url == null || url.length() <= 0) {

			} else {

				if (!overwrite && cacheMap.isCached(url)) {

					String filePath = cacheMap.getFilePath(url);
					File file = new File(filePath);
					if (file.exists()) {
						cacheMap.setState(url, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(url, filePath);
						downloadStarted = true;
					}

				}

				if (!downloadStarted) {

					if (NetworkUtils.isNetworkAvailable()) {

						// The entry is set to QUEUED and the target directory is created before
						// the downloader starts; TO_PATH is the final file path, while the temp
						// path is stored in the map only.
						cacheMap.setState(url, CacheItem.CacheState.QUEUED);

						//create output directory
						File dir = new File(cacheMap.getDirectory());
						dir.mkdirs();

						//create temporary file name for downloading
						String tempPath = cacheMap.getTempPath(url);
						cacheMap.setTempPath(url, tempPath);

						Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
						intent.putExtra("com.evretec.robot.sounds.extra.FROM_URI", url);
						intent.putExtra("com.evretec.robot.sounds.extra.TO_PATH", cacheMap.getFilePath(url));
						intent.putExtra("com.evretec.robot.sounds.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.evretec.robot.sounds.extra.AUTOPLAY", autoplay);
						// Ties the result broadcasts to the cache that was current now, so
						// FileDownloaderReceiver can tell them apart after a later selectCache.
						intent.putExtra("com.evretec.robot.sounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
						intent.putExtra("com.evretec.robot.sounds.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra("com.evretec.robot.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						intent.putExtra("com.evretec.robot.sounds.extra.OVERWRITE", false);

						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html"); //HTML responses are not accepted as audio
						intent.putStringArrayListExtra("com.evretec.robot.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

						// The counter is raised only for a download that starts, since only its
						// end lowers it.
						Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
						startForegroundNotification(notification);

						AudioCacheService.this.startService(intent);
						downloadStarted = true;

						// Marks the URL pending so that a repeated request returns true without
						// starting a second download.
						trackPendingDownload(url);

					}

				}

			}

		}

		return downloadStarted;

	}


	@Override
	public final boolean deleteCached(String url) {

		// Returns true whenever the URL is cached, even when its path is empty or deleting fails
		// later; false for a null map, an empty URL or an entry not in the cache.
		boolean deleteInvoked = false;

		if (cacheMap == null || url == null || url.length() <= 0) {

		} else {

			if (cacheMap.isCached(url)) {

				deleteInvoked = true;

				String filePath = cacheMap.getFilePath(url);
				if (filePath != null && filePath.length() > 0) {

					final File file = new File(filePath);
					// An existing file is deleted asynchronously and the entry is unpinned and set
					// to READY only on success; when the file is already gone this happens at
					// once, without a DELETED broadcast.
					if (file.exists()) {

						final AudioCacheMap map = cacheMap;
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override
							public final void onDeleteResult(boolean success) {
								if (success) {
									// This runs later on the delete task's callback, so it
									// uses the map the delete was asked of, which stays set
									// after onDestroy.
									map.setPinned(url, false);
									map.setState(url, CacheItem.CacheState.READY);
									broadcastDeleted(url, filePath);
								} else {
									broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
								}
							}
						});
						deleteTask.execute(filePath);

					} else {
						cacheMap.setPinned(url, false);
						cacheMap.setState(url, CacheItem.CacheState.READY);
					}

				}

			}
		}

		return deleteInvoked;

	}

	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given; with
	 * ONLY_IF_CHANGED, a save runs only when hasUnsavedChanges is true.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		//start the service but do nothing
		if      (action.equals("com.evretec.robot.sounds.AudioCache.action.START")) {
		}
		else if (action.equals("com.evretec.robot.sounds.AudioCache.action.SAVE_CACHE")) {

			String fileName = intent.getStringExtra("com.evretec.robot.sounds.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.evretec.robot.sounds.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}

		} else if (action.equals("com.evretec.robot.sounds.AudioCache.action.LOAD_CACHE")) {

			String fileName = intent.getStringExtra("com.evretec.robot.sounds.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadCache(fileName);

		} else if (action.equals("com.evretec.robot.sounds.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.evretec.robot.sounds.AudioCache.action.DOWNLOAD")) {

			String url = intent.getStringExtra("com.evretec.robot.sounds.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.evretec.robot.sounds.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.evretec.robot.sounds.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.evretec.robot.sounds.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoPlay, pendingIntent);

		} else if (action.equals("com.evretec.robot.sounds.AudioCache.action.DELETE")) {

			deleteCached(intent.getStringExtra("com.evretec.robot.sounds.extra.FROM_URI"));

		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// a new start request arrives.
		return android.app.Service.START_NOT_STICKY;

	}

	@Override
	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	public final void setPinned(String key, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(key, pinned);
		}
	}


	/**
	 * Every state change sets lastChangeTime, which makes hasUnsavedChanges true, sends
	 * STATUS_CHANGE with the state's enum name, and is then passed to externalListener when one is
	 * set.
	 */
	private final AudioCacheApi.AudioCacheListener cacheStateListener = new AudioCacheApi.AudioCacheListener() {
		@Override
		public final void onStateChanged(String url, CacheItem.CacheState newState) {

			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.evretec.robot.sounds.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.evretec.robot.sounds.extra.STATUS", newState.name());
			intent.putExtra("com.evretec.robot.sounds.extra.FILE", url);
			broadcastManager.sendBroadcast(intent);

			if (AudioCacheService.this.externalListener != null) {
				AudioCacheService.this.externalListener.onStateChanged(url, newState);
			}

		}
	};

	private AudioCacheApi.AudioCacheListener externalListener;

}
