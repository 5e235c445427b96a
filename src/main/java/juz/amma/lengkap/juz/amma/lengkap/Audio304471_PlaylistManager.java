package juz.amma.lengkap.juz.amma.lengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */

public class Audio304471_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives each service instance; only LOAD and EXPAND replace it on
	 * success, and setCurrentPlaylist() can set it from outside.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread and cancel this
	 * while onHandleIntent() runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistStore store;

	/**
	 * Set on the main thread by a CANCEL request; the worker thread checks it between steps.
	 */
	private volatile boolean cancelled;


	/** Creates the service and names its worker thread.
	 */
	public Audio304471_PlaylistManager()
	{
		super("Audio304471_PlaylistManager");
	}


	/**
	 * Returns the current playlist.
	 * @return The current Playlist object.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Loads a Playlist from a local file.
	 * @param filename Name of the file that contains the Playlist.
	 * @param maxAge Maximum amount of time before the playlist is considered stale.
	 * @return The Playlist that was loaded, or {@code null} on error.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist rv = null;
		// Kept in a field so a CANCEL request or onDestroy() can mark the running load as
		// cancelled.
		this.store = new Playlist.PlaylistStore();
		if (this.store == null) {
			return rv;
		}
		try {
			// Taken before open() so the time spent opening does not count toward the file's age.
			long nowTs = System.currentTimeMillis();
			this.store.open(this, filename);
			// A cancelled store returns null without changing the status, so it stays LOADING.
			if (!this.store.isCancelled() && !this.store.isFailed()) {
				// Check the age of the file.
				long age = nowTs-this.store.timestamp;
				boolean needReload = false;
				// A maxAge of zero or less turns the age check off. A negative age, meaning
				// modified in the future, counts as stale. Example: maxAge 86400000 and a file
				// modified 25 hours ago gives an age of 90000000, so the result is STALE and null.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					needReload = true;
					setStatus(PlaylistStatus.STALE);
				}
				if (!needReload) {
					rv = this.store.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (this.store.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException ex) {
			// Nothing is broadcast here; the caller reports a null result.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return rv;
	}


	/**
	 * Sends a broadcast message indicating an error or a cancellation.
	 * @param fileName Name of the file that was being processed, or {@code null}.
	 * @param playlistID ID of playlist being processed.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent msg = new Intent();
		msg.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must set the error status before
		// calling this.
		msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", fileName);
		if (playlistID != null)
			msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(msg);
	}


	/**
	 * Sets the current playlist.
	 * @param playlist The playlist to use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Writes a Playlist to a local file.
	 * @param filename Name of the file into which the Playlist should be written.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any load store in the field; onDestroy() leaves it running while the status is
		// SAVING.
		this.store = new Playlist.PlaylistStore(playlist);
		if (this.store == null)
			return;
		try {
			this.store.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent msg = new Intent();
			msg.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(msg);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Sets the current status indicator and saves it into the application's preferences.
	 * @param curStatus New status value for the current playlist.
	 */
	private void setStatus(PlaylistStatus curStatus)
	{
		this.status = curStatus;
		SharedPreferences prefs = this.getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		// Stored by enum name; renaming a constant makes getStatus() fail on an older stored
		// value.
		editor.putString("STATUS", curStatus.name());
		// commit() writes synchronously, so the static status checks see the new value as soon as
		// this returns.
		editor.commit();
	}


	/**
	 * Checks whether the {@link IntentService} is currently expanding the playlist.
	 *
	 * @return {@code true} if {@link IntentService} is expanding, {@code false} if it is not.
	 */
	static boolean isExpanding(ContextWrapper configContext)
	{
		return (getStatus(configContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper configContext)
	{
		PlaylistStatus status = getStatus(configContext);
		// EXPANDING also counts as loading here and as saving in isSaving().
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper configContext)
	{
		PlaylistStatus status = getStatus(configContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Reads the last status stored in the preferences.
	 * @param configContext {@link ContextWrapper} instance that can give us access to the current configuration.
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	private static PlaylistStatus getStatus(ContextWrapper configContext)
	{
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = configContext.getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			rv = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return rv;
	}


	/**
	 * Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/** Called by the system to notify a Service that it is no longer used and is being removed.
	 *  Stops any loading or expansion that is still running.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (this.store != null && (this.store.isPending() || this.store.isRunning())) {
				this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (this.expander != null && (expander.isPending() || expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand, save and cancel requests on the worker thread.
	 *
	 * @param intent The request to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // Defaults to one day.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist newList = this.loadPlaylist(fileName, maxAge);
				// Checked after the load: a CANCEL flag, a cancelled store or an expander cancelled
				// earlier all report CANCELLED_LOADING, even when a playlist was read.
				if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					// Abort operation.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// The STATUS extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
				if (newList == null) {
					Intent msg = new Intent();
					msg.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS", status.name());
					msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(msg);
				} else if (newList != null) {
					// The playlist was loaded successfully.
					Intent msg = new Intent();
					msg.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_LOADED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only after a successful load.
					currentPlaylist = newList;
					msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(msg);
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist orig = currentPlaylist;
				if (orig == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newList = null;
				String playlistId = orig.id;
				// All four array IDs must be sent. The default 0 is not a valid resource ID, and
				// getStringArray() throws Resources.NotFoundException for it.
				int filesResID = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResID = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResID = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				// Let's check whether we should (optionally) save the expanded list too.
				String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
				// A null file name passes this test, and savePlaylist() then reports ERROR_SAVING.
				boolean saveModified = (!"".equals(fileName) && intent.getBooleanExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					newList = null;
					return;
				} else {
					Resources res = this.getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(orig.id, orig.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descs = res.getStringArray(descsResID);
							String[] types = res.getStringArray(typesResID);
							// Let's expand the playlist into individual tracks.
							expander.sourceDir = orig.sourceDir;
							expander.path = orig.folder;
							expander.sourceFile = orig.sourceFile;
							expander.version = orig.version;
							newList = expander.expand(files, titles, descs, types).build();
						}
					}
				}
				// A cancellation during expansion wins over a built list, and the current playlist
				// is left unchanged.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newList != null) {
					// The expanded playlist is ready.
					setStatus(PlaylistStatus.EXPANDED);
					if (newList != null) {
						Intent msg = new Intent();
						msg.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers calling getCurrentPlaylist()
						// get the expanded list.
						currentPlaylist = newList;
						msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID", newList.id);
						sendBroadcast(msg);
					}
					// The save runs after the EXPANDED broadcast, and its status replaces
					// EXPANDED.
					if (saveModified)
						this.savePlaylist(newList, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist orig = currentPlaylist;
				String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
				this.savePlaylist(orig, fileName);
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
				return;
			}
		}
	}


	/**
	 * Handles a cancel request right away, before it reaches the worker thread.
	 *
	 * @param intent The request to process.
	 * @param flags Additional data about this start request.
	 * @param id Identifier of this start request.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int id) {
		if (intent != null) {
			String action = intent.getAction();
			if ("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true; // This is so that we won't have to wait until the end to be able to execute this code.
				if (this.store != null) {
					// Only marks the store as cancelled; the worker thread stops at its own next
					// check.
					this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service runs onDestroy(), which cancels the same store and
				// expander again.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent() returns on it without
		// doing anything.
		return super.onStartCommand(intent, flags, id);
	}

}
