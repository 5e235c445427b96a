/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, reporting each
 * outcome as a broadcast and mirroring progress in shared preferences. LOAD reads a file through a
 * PlaylistStore, rejects it if too old, and stores the result in the static currentPlaylist.
 * EXPAND rebuilds currentPlaylist from four string-array resources through a PlaylistExpander,
 * replaces it, and can save it afterwards. SAVE writes currentPlaylist, so EXPAND and SAVE need a
 * prior LOAD or setPlaylist(). CANCEL is handled on the main thread in onStartCommand(), which
 * cancels the store or expander that the worker is using at that moment.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio304468_PlaylistManager extends IntentService {
	// Last loaded or expanded playlist, handed to the activities through
	// getPlaylist() after the corresponding broadcast.
	private static Playlist currentPlaylist;
	/**
	 * Written by the worker thread and read by onDestroy() on the main thread, hence volatile;
	 * setStatus() keeps the preference copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, and volatile so that onStartCommand() and onDestroy() on the
	 * main thread cancel the store currently in use.
	 */
	private volatile Playlist.PlaylistStore fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true in the code shown, so after one CANCEL every later LOAD or EXPAND on
	 * this instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	public Audio304468_PlaylistManager() {
		super("Audio304468_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives the service instance and receivers read it here after a
	 * LOADED or EXPANDED broadcast.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the file opened without cancel or failure and is young enough;
	 * otherwise returns null after setting the reason. For example, with a one-day limit
	 * (86,400,000 ms) and a file stamped 25 hours earlier, age is 90,000,000 ms, so the status
	 * becomes STALE. A limit of 0 or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	fileHandler = new Playlist.PlaylistStore();
    	if (fileHandler != null) {
        	try {	
	        	// Taken before open() so that reading time does not count toward the file's age.
	        	long checkTime = System.currentTimeMillis();
	        	fileHandler.open(this, filename);
				if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
					long age = checkTime - fileHandler.timestamp;
					// && binds tighter than ||, so a future timestamp (negative age) counts as
					// stale whenever a positive limit applies.
					if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
						playlist = fileHandler.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileHandler.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

	/**
	 * Sends the current status name so receivers can tell which failure happened; filename and id
	 * are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE works on without a LOAD.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistStore(playlist);
		if (fileHandler != null) {
			try {
				fileHandler.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// The status is also kept in shared preferences so that other components
	// can query it.
	private void setStatus(PlaylistStatus stat) {
		// commit() writes synchronously, so getStatus() in another component sees the new value
		// once this returns.
		status = stat;
		SharedPreferences statusPrefs = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString("STATUS", stat.name());
				statusEditor.commit();
			}
		}
	}

	/**
	 * These helpers read the preference copy rather than the field, so callers can query the
	 * status without holding the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; setStatus() stores an enum name, which
	 * valueOf maps back.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone so a write is not abandoned part way; an expander
		// is cancelled regardless.
		if (status != PlaylistStatus.SAVING && (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning()))) {
			fileHandler.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than one day count as stale.
				long maxAgeMilliSecs = intent.getLongExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancel that arrives during
					// loading wins even if a playlist came back.
					if (cancelled ||
							fileHandler != null && fileHandler.isCancelled() || 
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// status was set to FRESH inside loadPlaylist()
						if (loadedPlaylist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getPlaylist() already
							// gets the new playlist.
							currentPlaylist = loadedPlaylist;
							playlistLoadedIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by loadPlaylist(), such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared playlist; with none loaded it ends at
				// ERROR_EXPANDING with no id.
				Playlist playlist, toExpand = currentPlaylist;
				if (toExpand != null) {
					String toExpandId = toExpand.id;
					int filesResId = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFilename = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist() then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) && 
							intent.getBooleanExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel already received stops here before any resources are read.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is kept in a field so that CANCEL or onDestroy() can
							// cancel it while expand() runs.
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// carry the original playlist's attributes over
								// to the expanded one
			    				expander.creator = toExpand.creator;
								expander.info = toExpand.info;
								expander.date = toExpand.date;
								expander.annotation = toExpand.annotation;
								playlist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked before the result so that an expansion cancelled mid-way is reported
					// as cancelled even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpandId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist here also means a later SAVE action
							// writes the expanded version.
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						// Saving follows the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, toExpandId);
					}	
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever playlist is currently shared; if none exists savePlaylist()
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, playlistFilename);
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes
		// effect while the worker is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if ("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy(), which repeats the cancellation checks
				// on the store and expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent() does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
