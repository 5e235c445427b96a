/*
 * Runs playlist jobs on the IntentService worker thread, one queued Intent at a time: LOAD reads a
 * stored playlist from a file and rejects it when too old, EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata and can then save it, and SAVE
 * writes the current playlist to a file. Results go out as broadcasts, and a successful load or
 * expand replaces the static current playlist. Each step also records a PlaylistStatus in private
 * SharedPreferences, so other components can query progress through the static helpers without
 * binding. CANCEL is caught in onStartCommand on the main thread, so it reaches a job that is
 * already running.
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

public class Audio304473_PlaylistManager extends IntentService {
	// The current playlist is kept at class level instead of being passed in Intents.
	private static Playlist currentPlaylist = null;

	// state information
	private volatile Playlist.PlaylistStore store = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread to cancel the running store or expander.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it to report which outcome
	 * occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio304473_PlaylistManager() {
		super("Audio304473_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opens and is fresh enough. The current time is taken before
	 * opening, so read time does not add to the age. With maxAge 86,400,000 and a file stamped
	 * 90,000,000 ms ago, the status becomes STALE and null is returned. A maxAge of zero or less
	 * turns the check off. A timestamp in the future also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.open(Audio304473_PlaylistManager.this, filename);
				// A store that is cancelled but not failed leaves the status at LOADING and
				// returns null; the caller then detects the cancellation.
				if (!(store.isCancelled() || store.isFailed())) {
					long ageInMillis = now - store.timestamp;
					if ((maxAgeInMillis > 0)
							&& ((ageInMillis < 0) || (ageInMillis > maxAgeInMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.toPlaylist(Audio304473_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Tell the listeners there was a problem.
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during the write all fall
	 * through to ERROR_SAVING and an error broadcast. Only success returns early after
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.write(Audio304473_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * sees the new value. It uses the same file name and STATUS key that getStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string must match a
	 * PlaylistStatus constant name for valueOf to succeed.
	 */
	static private PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(
				"juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store is not cancelled while the status is SAVING, so a file write in progress is left
		// to finish.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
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
			if ("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.action.LOAD".equals(action)) {
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
				long maxAgeInMillis = intent.getLongExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						(24 * 60 * 60 * 1000));
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked before the result, so a cancelled job reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((store != null) && store.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS", status
									.name());
							broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The current playlist is read once, so a setCurrentPlaylist call during expansion
				// cannot change the source midway.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					final String playlistId = origPlaylist.id;
					// A missing resource extra defaults to id 0.
					int filesResId = intent.getIntExtra(
							"juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracktypesResId = intent.getIntExtra(
							"juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveToFile = (!"".equals(filename) && intent
							.getBooleanExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrives before expansion starts skips reading the resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									origPlaylist.id,
									origPlaylist.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] tracktypes = res
										.getStringArray(tracktypesResId);
								// Only the track lists come from resources; the descriptive
								// metadata is carried over unchanged from the original playlist.
								expander.description = origPlaylist.description;
								expander.annotation = origPlaylist.annotation;
								expander.creator = origPlaylist.creator;
								expander.image = origPlaylist.image;
								playlist = expander.expand(
										files, titles, descriptions,
										tracktypes).build();
							}
						}
					}
					// The built playlist is discarded if the expander was cancelled.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so
							// receivers that react to it read the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs only after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveToFile) {
							Audio304473_PlaylistManager.this.savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and runs them one after another, so a CANCEL handled only
		// in onHandleIntent would wait behind the job it should stop. Here it sets the flags that
		// the running load or expansion checks.
		if ((intent != null) &&
				"juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop the service right away rather than let it complete the current job.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
