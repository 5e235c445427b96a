/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by broadcast. Actions pass playlists to each other through the static cachedPlaylist.
 * LOAD reads a stored playlist into it. EXPAND builds a fuller playlist from string-array
 * resources plus the cached one, replaces the cache with it, and can save it. SAVE writes whatever
 * is cached. Every status change goes into a volatile field and into SharedPreferences, so the
 * static is* helpers can read it from any context. CANCEL is handled in onStartCommand on the main
 * thread, which sets flags that the worker checks after each load or expansion.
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

public class Audio304472_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy touch this and the expander from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private 		volatile 	Playlist.PlaylistStore 	storage;
	private 		volatile 	Playlist.PlaylistExpander 	expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches.
	 */
	private 		volatile	boolean 					cancelled;
	private 		volatile 	PlaylistStatus				status	=	PlaylistStatus.UNKNOWN;
	private static	Playlist 							cachedPlaylist;			

	public Audio304472_PlaylistManager() {
	    super("Audio304472_PlaylistManager");
	}
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	/**
	 * Returns null unless the store opens, is neither failed nor cancelled, and is fresh enough.
	 * Status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING. It stays unchanged if the store
	 * reports itself cancelled, and the caller then detects that.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist storedPlaylist = null;
		storage = new Playlist.PlaylistStore();

		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				if ((storage.isCancelled() == false) && (storage.isFailed() == false)) {
					
					// a stored playlist older than maxAgeMillis is reported as stale and not read
					long age = now - storage.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A timestamp in the
					// future gives a negative age, which also counts as stale. Example with the
					// one-day default of 86,400,000 ms: a store written 25 hours ago has an age of
					// 90,000,000, so it is STALE and its contents are never read.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						storedPlaylist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed() == true) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return storedPlaylist;
	}
	
	/**
	 * Sends the ERROR action carrying the current status name. Filename and id extras are added
	 * only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent msg = new Intent();
		msg.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(msg);		
	}
	
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING. On success
	 * PLAYLIST_SAVED is broadcast with the filename, and an IOException ends in ERROR_SAVING plus
	 * an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) ||
			("".equals(filename) == true)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the write starts, because onDestroy checks for it and leaves a
		// store that is being written uncancelled.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistStore(playlist);
		if (storage == null) {
			return;
		}
		
		try {
			storage.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent msg = new Intent();
			msg.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_SAVED");
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(msg);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so the persisted status is in place before the broadcast that
	 * usually follows and readStatus callers see it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, since an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status		=	PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS") == true)) {
			String pref_status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(pref_status);
		}
		
		return status;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A store is not cancelled while a save is in progress, so a write under way is allowed to
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && ((storage.isPending() == true) || (storage.isRunning() == true))) {
				storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isPending() == true) || (expander.isRunning() == true))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
			// When the extra is absent, stored playlists older than one day are treated as stale.
			long maxAgeMillis = intent.getLongExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS);
			
			
			if ((filename == null) || ("".equals(filename) == true)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			newPlaylist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after the load returns, so a CANCEL that arrives mid-load is reported as
			// CANCELLED_LOADING even if a playlist was read.
			if ((cancelled == true) || ((storage != null) && (storage.isCancelled() == true)) || 
				((expander != null) && (expander.isCancelled() == true))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent msg = new Intent();
					msg.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_LOADED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache is filled before the broadcast, so a receiver can fetch the
					// playlist through getCachedPlaylist right away.
					Audio304472_PlaylistManager.setCachedPlaylist(newPlaylist);
					msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(msg);
				}
			} else {
				Intent msg = new Intent();
				msg.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
				msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS", status.name());
				msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(msg);
			}
		} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist already cached, normally by an earlier LOAD.
			final Playlist   partialPlaylist	=	Audio304472_PlaylistManager.getCachedPlaylist();
			final String     partialPlaylistId	=	(partialPlaylist != null) ? partialPlaylist.id : null;
			
			if (partialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, partialPlaylistId);
				return;
			}
			
			// Each resource id defaults to 0 when its extra is missing.
			final int filesResId				= intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId				= intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descsResId				= intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId			= intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename				= intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean saveAfterExpanding	=	"".equals(filename)==false && 
													intent.getBooleanExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, partialPlaylist.id);
				return;
			} else if (partialPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander starts from the partial playlist's id and title, takes its
					// description, creator, info and version, and builds a new playlist from the
					// four resource arrays.
					expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
					if (expander != null) {
						final String filesArray[] = resources.getStringArray(filesResId);
						final String titlesArray[] = resources.getStringArray(titlesResId);							
						final String descsArray[] = resources.getStringArray(descsResId);
						final String trackTypesArray[] = resources.getStringArray(trackTypesResId);
						
						expander.description				=	partialPlaylist.description;
						expander.creator						=	partialPlaylist.creator;
						expander.info					=	partialPlaylist.info;
						expander.version					=	partialPlaylist.version;
						
						newPlaylist = expander.expand(filesArray, titlesArray, descsArray, trackTypesArray).build();
					}
				}
			}

			// An expander cancelled by CANCEL or onDestroy while expanding makes the result void
			// even if build returned a playlist.
			if ((expander != null) && (expander.isCancelled() == true)) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, partialPlaylistId);
				return;
			}			
			
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				if (newPlaylist != null) {
					Intent msg = new Intent();
					msg.setAction("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					Audio304472_PlaylistManager.setCachedPlaylist(newPlaylist);
					msg.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					sendBroadcast(msg);
				}
				
				// The save sets its own status and sends its own broadcast after PLAYLIST_EXPANDED
				// has gone out.
				if (saveAfterExpanding == true) {	
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, partialPlaylistId);
			}
		} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever is cached at this moment, whether it came from LOAD or from EXPAND.
			final Playlist playlist = Audio304472_PlaylistManager.getCachedPlaylist();
			final String filename = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.action.CANCEL".equals(action)) {
			/* 
			 * CANCEL processed in onStartCommand() 
			 */
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}			
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
