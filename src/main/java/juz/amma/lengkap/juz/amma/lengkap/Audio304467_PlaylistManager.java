/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier on the calling thread. Every step records a status both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * isLoading, isSaving and isExpanding. Each outcome is also announced by broadcast. The playlist
 * that a load or expand produces is kept in the static currentPlaylist, which expand and save
 * read, so those actions need a prior load or a call to setCurrentPlaylist.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio304467_PlaylistManager extends IntentService {
	
	final static String ACTION_LOAD = "juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.action.LOAD";
	final static String ACTION_SAVE = "juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.action.SAVE";
	final static String ACTION_EXPAND = "juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.action.EXPAND";
	final static String ACTION_CANCEL = "juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.action.CANCEL";
	
	final static String BROADCAST_ERROR = "juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.ERROR";
	final static String BROADCAST_PLAYLIST_LOADED = "juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = "juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	final static String EXTRA_STATUS = "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILENAME = "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_FILES_RES_ID = "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Used when a load intent carries no max-age extra. A max age of zero or less turns the age
	 * check off.
	 */
	final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	
	/**
	 * Static, so it outlives any one service instance and can be read by callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so once a cancel arrives every later request handled by this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio304467_PlaylistManager() {
		super("Audio304467_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		// The store is kept in a field so that a cancel or onDestroy can mark it CANCELLED while
		// it is reading.
		playlistStore = new Playlist.PlaylistStore();
		try {
			if (playlistStore != null) {
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Loaded successfully
					long fileTimestamp = playlistStore.timestamp;
					long playlistAge = now - fileTimestamp;
					// The age is measured from the store's timestamp. With a 24-hour limit, a file
					// written 25 hours ago has an age of 90,000,000 ms, which exceeds 86,400,000,
					// so the result is STALE. A timestamp in the future gives a negative age and
					// is also STALE.
					if (maxPlaylistAge <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAge)) {
						playlist = playlistStore.toPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
					else {
						// Found, but too old to accept
						saveStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.isFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
		} catch (FileNotFoundException e) {
			// Playlist not found
			saveStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null when not found, stale, failed or cancelled. A read that was cancelled returns null
		// without changing the status.
		return playlist;
	}
	
	/**
	 * The broadcast carries the current status name, so receivers can tell which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without any
		// write being attempted.
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		saveStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistStore(playlist);
		try {
			if (playlistStore != null) {
				playlistStore.write(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus from any context sees the new value as soon as
	 * this returns.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		status = newStatus;
		prefs = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Without a stored value the status stays UNKNOWN.
			String playlistStatusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
		}
		return playlistStatus;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The store is not cancelled while SAVING, so a write in progress can finish.
		if (playlistStore != null && (status != PlaylistStatus.SAVING)) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				// Playlist has started loading but not finished loading
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				// Playlist has started expanding but not finished expanding
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Load playlist
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxPlaylistAge);
				}
				else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before success, so a playlist read just before a cancel
				// arrived is discarded.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			}
			// Expand playlist
			else if (ACTION_EXPAND.equals(action)) {
				Playlist basePlaylist, playlist;
				saveStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared currentPlaylist, so an ACTION_LOAD must
				// have succeeded earlier.
				basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					// Get resource ids for playlist data
					String basePlaylistId = basePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not caught here. If saving is requested, savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Expand playlist
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						playlist = null;
						return;
					}
					else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the base id and title and copies creator, info,
							// annotation and image from the base playlist. The four string arrays
							// are passed to expand together.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								playlistExpander.creator = basePlaylist.creator;
								playlistExpander.info = basePlaylist.info;
								playlistExpander.annotation = basePlaylist.annotation;
								playlistExpander.image = basePlaylist.image;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
					// The expander's own cancel flag takes priority over any playlist it may have
					// produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (playlist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			// Save playlist
			else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				// The current playlist is saved to the filename in the intent, and an empty or
				// null name ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancel
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a store or expander that is
				// still pending or running, unless a save is in progress.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
