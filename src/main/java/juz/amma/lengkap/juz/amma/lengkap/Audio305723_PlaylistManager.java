/*
 * Runs playlist work on the IntentService worker thread, one request at a time: it loads a
 * playlist from a file, expands the current playlist from resource string arrays, or saves it to a
 * file, and reports each outcome by broadcast. The current playlist lives in a static field. LOAD
 * and EXPAND replace it only on success, and SAVE writes it out. Every step records a status both
 * in a volatile field and in private shared preferences, so the static helpers can query progress
 * from any context. CANCEL is acted on in onStartCommand, before queuing, by raising a flag and
 * marking the active store or expander cancelled.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio305723_PlaylistManager extends IntentService {

	/**
	 * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. The L suffix makes the product a
	 * long.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISEC = 24L * 60 * 60 * 1000;
	/**
	 * Static, so the playlist outlives each service instance and stays shared with callers within
	 * the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * The store and expander hold the operation in progress so CANCEL and onDestroy can reach it
	 * from another thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;

	public Audio305723_PlaylistManager() {
		super("Audio305723_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, or when the store ends
	 * cancelled or failed. A failed store sets ERROR_LOADING; a cancelled one leaves the status
	 * as it was.
	 */
	private Playlist loadPlaylist(String fname, long maxPlaylistAgeMillis) {
		Playlist pl = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before opening the file, so time spent reading is not counted
				// toward the age.
				long now = System.currentTimeMillis();
				store.open(this, fname);
				if (!store.isCancelled() && !store.isFailed()) {
					long age = now - store.timestamp;
					// A max age of zero or less disables the check, and a timestamp in the future
					// counts as stale. Example: with max age 86,400,000 and a file written 25
					// hours ago, age is 90,000,000, so the status becomes STALE and null is
					// returned.
					if ((maxPlaylistAgeMillis > 0)
							&& ((age < 0) || (age > maxPlaylistAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void broadcastError(String fname, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the enum constant's name, which PlaylistStatus.valueOf can turn back into
		// a status.
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS", status.name());
		if (fname != null) {
			intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", fname);
		}
		if (playlistId != null) {
			intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the
		// broadcast carries no playlist id.
		if ((pl == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The field is replaced so that CANCEL sees the saving store. onDestroy leaves it running
		// while status is SAVING.
		store = new Playlist.PlaylistStore(pl);
		if (store != null) {
			try {
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// Remembers the status in memory and in the shared preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// This is the same preferences file and key that readStatus uses, which is how the static
		// queries see the service's progress.
		SharedPreferences prefs = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step runs.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, which setStatus guarantees
			// by writing status.name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a task already running. The CANCEL intent still reaches onHandleIntent,
			// which ignores it.
			if ("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the store is left alone so the write goes on. Otherwise a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.action.LOAD".equals(action)) {
				{
				setStatus(PlaylistStatus.LOADING);
				Playlist pl = null;
				String fname = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the 24-hour default applies.
				long maxAge = intent.getLongExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DEFAULT_MAX_PLAYLIST_AGE_MILLISEC);
				if ((fname == null) || "".equals(fname)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				} else {
					pl = loadPlaylist(fname, maxAge);
					// Cancellation is checked before the result, so a playlist loaded during a
					// cancel is discarded rather than published.
					if (cancelled
							|| ((store != null) && store.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on success. A failed or cancelled
							// load keeps the previous one.
							currentPlaylist = pl;
							broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", fname);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", fname);
						sendBroadcast(broadcast);
					}
				}
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.action.EXPAND".equals(action)) {
				{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				String fname = null;
				// Expanding needs a current playlist. Without one, control goes to ERROR_EXPANDING
				// with a null playlist id.
				Playlist basePlaylist = getCurrentPlaylist();
				String basePlaylistId = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(
							"juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fname = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(fname)
							&& intent.getBooleanExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the base playlist's id, title and metadata, so
							// the expanded playlist keeps the base's identity fields.
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.title);
							if (expander != null) {
								String[] ayahAudioFiles = res
										.getStringArray(filesResId);
								String[] ayahAudioTitles = res
										.getStringArray(titlesResId);
								String[] ayahAudioDescriptions = res
										.getStringArray(descriptionsResId);
								String[] ayahAudioTrackTypes = res
										.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.annotation = basePlaylist.annotation;
								expander.creator = basePlaylist.creator;
								expander.image = basePlaylist.image;
								pl = expander
										.expand(ayahAudioFiles, ayahAudioTitles,
												ayahAudioDescriptions,
												ayahAudioTrackTypes).build();
							}
						}
					}
					// Cancellation during expansion wins over a built result, and the error
					// carries the base playlist's id.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(broadcast);
						}
						// The save happens after the PLAYLIST_EXPANDED broadcast, so receivers
						// hear of the expansion before the save.
						if (saveAfterExpand) {
							savePlaylist(pl, fname);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.action.SAVE".equals(action)) {
				{
				// savePlaylist sets SAVING again, or ERROR_SAVING at once when there is no current
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String fname = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), fname);
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
