/*
 * An Android service that keeps a per-URL state map for cached audio files and hands the actual
 * work to separate worker services started by intent: a file downloader, a cache saver and a cache
 * loader. Each worker reports back by broadcast, and three inner receivers turn those broadcasts
 * into status updates and re-broadcast them under this service's own action names. Switching cache
 * files is ordered: selectCache saves the loaded file first and parks the next name in
 * pendingFileName until the saver reports back. Every map this service uses gets a listener that
 * broadcasts status changes and forwards them to an optional client listener. onCreate registers
 * the receivers, and onDestroy unregisters them and saves the loaded cache.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheServiceProxy {

	/**
	 * Name of the cache file whose contents are in the map. It is set only when the loader reports
	 * LOADED. While it is empty, selectCache loads the new file directly instead of saving first.
	 */
	private String loadedFileName = "";
	private boolean saving;
	/**
	 * File currently being saved. saveCache uses it to skip a repeated save of the same name, and
	 * the saver receiver uses it to ignore results for any other file.
	 */
	private String savingFileName;

	private boolean loading;
	private String loadingFileName;
	/**
	 * File to load once the current save finishes, whether the save succeeds, is cancelled or
	 * fails. An empty value means nothing is waiting.
	 */
	private String pendingFileName = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * All CacheServiceProxy calls delegate to this map. It is replaced by the map the loader sends
	 * back, and it is set to null in onDestroy, after which the delegating methods return
	 * defaults.
	 */
	private CacheServiceProxy cache = new AudioCacheMap();

	/**
	 * Client listener that receives every status change after it has been broadcast. It is
	 * forwarded from the map's listener, not installed on the map itself.
	 */
	private CacheListener listener;
	private final Handler handler = new Handler();

	/**
	 * Sends the state as its enum name() string, so receivers get a plain string extra rather than
	 * the enum.
	 */
	final void broadcastStatusChange(final String fileName, final CacheItem.CacheState state) {
		Intent i = new Intent();
		i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.STATUS", state.name());
		i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILE", fileName);
		sendBroadcast(i);
	}

	/**
	 * Used when no error message is available. The FILE extra is left empty, so receivers cannot
	 * tell which file failed.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILE", "");
		sendBroadcast(i);
	}

	/**
	 * Puts the name under the FILENAME key, whereas the status and error broadcasts use FILE.
	 */
	final void broadcastCancelled(String fileName) {
		Intent i = new Intent();
		i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME", fileName);
		sendBroadcast(i);
	}


	/**
	 * Each query below delegates to the map. When the map is null, as after onDestroy, it returns
	 * a neutral default instead: false, NONE, an empty string or CacheItem.empty().
	 */
	@Override
	public final boolean isTracked(final String url) {
		return (cache != null) ? cache.isTracked(url) : false;
	}

	@Override
	public final boolean isCached(final String url) {
		return (cache != null) ? cache.isCached(url) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(final String url) {
		return (cache != null) ? cache.getStatus(url) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(final String url) {
		return (cache != null) ? cache.getFilePath(url) : "";
	}

	@Override
	public final String getFileName(final String url) {
		return (cache != null) ? cache.getFileName(url) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	@Override
	public final String generateFilePath(final String url) {
		return (cache != null) ? cache.generateFilePath(url) : "";
	}

	@Override
	public final CacheItem getCacheItem(final String url) {
		return (cache != null) ? cache.getCacheItem(url) : CacheItem.empty();
	}

	/**
	 * The setters do nothing when the map is null, so late calls after onDestroy are dropped
	 * without error.
	 */
	@Override
	public final void setProgress(final String url, final int progress) {
		if (cache != null) {
			cache.setProgress(url, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(final String url, final int progress, final CacheItem.CacheState status) {
		if (cache != null) {
			cache.setProgressAndStatus(url, progress, status);
		}
	}

	@Override
	public final void setTargetPath(final String url, final String targetPath) {
		if (cache != null) {
			cache.setTargetPath(url, targetPath);
		}
	}

	@Override
	public final void setStatus(final String url, final CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(url, status);
		}
	}

	@Override
	public final void setComplete(final String url, final boolean complete) {
		if (cache != null) {
			cache.setComplete(url, complete);
		}
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}



	/**
	 * Starts AudioCacheLoader for the file. A request for the file already loading is ignored. The
	 * result arrives through AudioCacheLoaderReceiver, which swaps in the new map and clears the
	 * loading state.
	 */
	final void loadCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(loadingFileName)) {
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME", fileName);

				loading = true;
				loadingFileName = fileName;

				startService(loader);

				// If this load fulfils the parked request, it is cleared so the saver receiver
				// does not start the same load again.
				if (fileName.equals(pendingFileName)) pendingFileName = "";
			}
		}
	}

	/**
	 * fileName must not be null, since length() is called on it. Example: with "a.dat" loaded,
	 * selecting "b.dat" sets pendingFileName to "b.dat" and saves "a.dat". When the saver reports
	 * on "a.dat", its receiver calls loadCache("b.dat"). Selecting "a.dat" again only clears any
	 * pending request.
	 */
	public final void selectCache(final String fileName) {
		if (fileName.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				// if there is no prior cache loaded, just load the new cache file
				loadCache(fileName);
			} else {
				// if there is a prior cache loaded, save that one first.
				if (!fileName.equals(loadedFileName)) {
					pendingFileName = fileName;
					saveCache(loadedFileName);
				} else {
					pendingFileName = "";
				}
			}
		}
	}


	/**
	 * Returns true when the file is already on disk, after broadcasting ALREADY_IN_CACHE, or when
	 * a download was started. Returns false for a null or empty URL, a null map, or unavailable
	 * storage.
	 */
	public final boolean download(final String url, final boolean overwrite, final boolean autoplay) {
		if (cache != null && url != null && url.length() > 0) {
			// already have that file, stop processing here
			if (!overwrite && cache.isCached(url)) {
				final String path = cache.getFilePath(url);

				// The map may report the URL as cached while the file is missing on disk. In that
				// case the code falls through and downloads it again.
				if (new File(path).exists()) {
					cache.setStatus(url, CacheItem.CacheState.READY);
					Intent i = new Intent();
					i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", url);
					i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TO_PATH", path);
					i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
					return true;
				}
			}

			if (CachePrefs.isStorageAvailable()) {
				// QUEUED is set before the downloader starts, so cancelDownload can already find
				// and cancel this URL.
				cache.setStatus(url, CacheItem.CacheState.QUEUED);

				File cacheDir = new File(cache.getCacheDirectory());
				// Makes sure the target directory exists before the downloader writes into it. An
				// existing directory is left as is and the result is not checked.
				cacheDir.mkdirs();

				final String targetPath = cache.generateFilePath(url);

				cache.setTargetPath(url, targetPath);

				Intent i = new Intent(this, FileDownloader.class);


				i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", url);
				// The target path is read back from the map after setTargetPath, rather than taken
				// from the local variable.
				i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TO_PATH", cache.getFilePath(url));
				i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", autoplay);
				i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.OVERWRITE", false);

				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");

				i.putStringArrayListExtra("juz.amma.lengkap.juz.amma.lengkap.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);


				startService(i);

				return true;
			}
		}

		return false;
	}

	/**
	 * Sends a cancel only for QUEUED or DOWNLOADING items. The status changes to CANCELLED later,
	 * when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String url) {
		if (cache != null && url != null && url.length() > 0) {

			final CacheItem.CacheState status = cache.getStatus(url);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				// send a cancel intent explicitly to the downloader
				Intent i = new Intent("juz.amma.lengkap.juz.amma.lengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", url);
				startService(i);
			}

		}
	}

	/**
	 * Parcels the whole map to AudioCacheSaver under the given name. A second request for the name
	 * already being saved is skipped until the saver receiver clears savingFileName.
	 */
	private final void saveCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			// do not save again if already saving cache to same filename
			if (!fileName.equals(savingFileName)) {
				Intent saver = new Intent(this, AudioCacheSaver.class);
				saver.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME", fileName);
				// The cast holds because only AudioCacheMap instances are ever assigned to the map
				// in this class.
				saver.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUDIO_CACHE", (AudioCacheMap) cache);

				saving = true;
				savingFileName = fileName;

				startService(saver);
			}
		}
	}


	/**
	 * Returns false when storage is unavailable or the URL is not cached. Otherwise it returns
	 * true straight away, even though the file is deleted later by FileDeleter and the outcome is
	 * only reported by broadcast.
	 */
	public final boolean deleteCachedFile(final String url) {

		if (cache != null && url != null && url.length() > 0) {
			if (!CachePrefs.isStorageAvailable() || !cache.isCached(url)) {
				return false;
			}

			final String path = cache.getFilePath(url);
			if (path != null && path.length() > 0) {

				File f = new File(path);

				if (f.exists()) {
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleteFinished(boolean result) {
							// On success, the item is marked incomplete and READY, so it can be
							// downloaded again, and DELETED is broadcast with both the URL and the
							// path.
							if (result) {
								cache.setComplete(url, false);
								cache.setStatus(url, CacheItem.CacheState.READY);

								Intent i = new Intent();
								i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.DELETED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", url);
								i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TO_PATH", path);
								sendBroadcast(i);
							} else {
								Intent i = new Intent();
								i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.ERROR");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.ERROR_MESSAGE", AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
								i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILE", url);
								sendBroadcast(i);
							}
						}
					});
					deleter.execute(path);
				} else {

					// The file is already gone, so only the state is reset. No DELETED broadcast
					// is sent in this case.
					cache.setComplete(url, false);
					cache.setStatus(url, CacheItem.CacheState.READY);
				}
			}
			return true;
		}

		return false;
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Clients that bind get this instance through ServiceBinder and call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// we return true to allow onRebind callback
		return true;
	}

	@Override
	public void onCreate() {

		// A missing map or the EMPTY map is replaced by a fresh one, so the listener below is
		// never installed on the EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// The map reports its own status changes here; this broadcasts them and then passes them
		// on to the client listener. The same listener is installed again on each loaded map,
		// because that map is a new object.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String url, final CacheItem.CacheState state) {
				broadcastStatusChange(url, state);

				// allow client-services to read cache events
				if (listener != null) {
					listener.onStatusChanged(url, state);
				}
			}
		});


		// Each receiver is registered only once. The saving and loading flags are reset together
		// with their receivers, so no stale name blocks the first save or load.
		if (downloaderReceiver == null) {
			IntentFilter dfilter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.FileDownloader.broadcast.DOWNLOADED");
			dfilter.addAction("juz.amma.lengkap.juz.amma.lengkap.FileDownloader.broadcast.DOWNLOADING");
			dfilter.addAction("juz.amma.lengkap.juz.amma.lengkap.FileDownloader.broadcast.CANCELLED");
			dfilter.addAction("juz.amma.lengkap.juz.amma.lengkap.FileDownloader.broadcast.ERROR");
			dfilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, dfilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter sfilter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.AudioCacheSaver.broadcast.SAVED");
			sfilter.addAction("juz.amma.lengkap.juz.amma.lengkap.AudioCacheSaver.broadcast.CANCELLED");
			sfilter.addAction("juz.amma.lengkap.juz.amma.lengkap.AudioCacheSaver.broadcast.ERROR");
			sfilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, sfilter);
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter lfilter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.AudioCacheLoader.broadcast.LOADED");
			lfilter.addAction("juz.amma.lengkap.juz.amma.lengkap.AudioCacheLoader.broadcast.CANCELLED");
			lfilter.addAction("juz.amma.lengkap.juz.amma.lengkap.AudioCacheLoader.broadcast.ERROR");
			lfilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, lfilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so the saver's result for that save is not
	 * handled here. savingFileName has just been cleared, so the save is never skipped as a
	 * duplicate.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// This must run before the map is set to null, because saveCache does nothing without a
		// map. With no file loaded, loadedFileName is empty and nothing is saved.
		saveCache(loadedFileName);

		if (cache != null) {
			cache.setListener(null);
		}
		this.cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Dispatches on the intent's action. Actions that are not listed, and SET_ITEM, have no
		// effect.
		final String action = intent.getAction();


		if (action.equals("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.START")) {
			// initialization is done in onCreate()
		} else
		if (action.equals("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME");
			// Falls back to the default cache file name when no FILENAME extra is given or it is
			// empty. LOAD_CACHE below uses the same default.
			if (fileName == null || fileName.length() == 0) fileName = "juz.amma.lengkap.juz.amma.lengkap_cache.dat";
			saveCache(fileName);

		} else
		if (action.equals("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) fileName = "juz.amma.lengkap.juz.amma.lengkap_cache.dat";
			loadCache(fileName);

		} else
		if (action.equals("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.SET_ITEM")) {
			// not handled

		} else
		if (action.equals("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD")) {
			final String downloadUrl   = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI");
			final boolean overwrite    = intent.getBooleanExtra("juz.amma.lengkap.juz.amma.lengkap.extra.OVERWRITE", false);
			final boolean autoplay     = intent.getBooleanExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", false);

			download(downloadUrl, overwrite, autoplay);

		} else
		if (action.equals("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DELETE")) {
			final String url = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI");
			deleteCachedFile(url);

		}


		// START_NOT_STICKY tells the system not to recreate the service after it is killed while
		// no start intents are pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Maps the downloader's broadcasts onto the item's status for URLs the map tracks, and
	 * re-broadcasts DOWNLOADING, DOWNLOADED and ERROR under AudioCache action names. URLs the map
	 * does not track are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("juz.amma.lengkap.juz.amma.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI");
				if (url != null && url.length() > 0) {

					if (cache.isTracked(url)) {
						final String path = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TO_PATH");

						cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);

						// re-broadcast event to UI
						Intent i = new Intent();
						i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", url);
						i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TO_PATH", path);
						sendBroadcast(i);
					}
				}
			}

			if ("juz.amma.lengkap.juz.amma.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String url = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI");

				if (url != null && url.length() > 0) {

					if (cache.isTracked(url)) {
						final String path = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TO_PATH");

						// setComplete runs before setStatus, so when the DOWNLOADED status change
						// fires, the item is already marked complete.
						cache.setComplete(url, true);
						cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

						// re-broadcast event to UI
						final boolean autoplay = intent.getBooleanExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", false);

						Intent i = new Intent();
						i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.DOWNLOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", url);
						i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TO_PATH", path);
						i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", autoplay);
						sendBroadcast(i);
					}
				}

			} else
			if ("juz.amma.lengkap.juz.amma.lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI");
				if (url != null && url.length() > 0) {

					if (cache.isTracked(url)) {
						// Only the status changes here. The cancellation reaches others through
						// the map's status listener, not through a separate re-broadcast.
						cache.setStatus(url, CacheItem.CacheState.CANCELLED);
					}
				}

			} else
			if ("juz.amma.lengkap.juz.amma.lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI");
				if (url != null && url.length() > 0) {

					if (cache.isTracked(url)) {
						cache.setStatus(url, CacheItem.CacheState.ERROR);

						// re-broadcast event to UI
						String errorMessage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.ERROR_MESSAGE");

						// A non-empty message from the downloader is forwarded with the URL.
						// Otherwise broadcastError sends a generic error with an empty FILE extra.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent i = new Intent();
							i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.ERROR_MESSAGE", errorMessage);
							i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILE", url);
							sendBroadcast(i);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the file recorded in savingFileName. Whether the save succeeds, is
	 * cancelled or fails, it clears the saving state and then starts any pending load, so a failed
	 * save does not block switching files.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("juz.amma.lengkap.juz.amma.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					// re-broadcast event to UI
					Intent i = new Intent();
					i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME", fileName);
					sendBroadcast(i);

					saving = false;
					savingFileName = "";

					// there was a pending loadCache request
					// do it now after previous cache was saved
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// Clearing pendingFileName after the call is harmless, because loadCache
						// already clears it when the names match.
						loadCache(pendingFileName);
						pendingFileName = "";
					}

				}

			} else if ("juz.amma.lengkap.juz.amma.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					// re-broadcast event to UI
					broadcastCancelled(fileName);

					saving = false;
					savingFileName = "";

					// there was a pending loadCache request
					// do it now that the previous save has finished
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}

				}

			} else if ("juz.amma.lengkap.juz.amma.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					// re-broadcast event to UI
					broadcastError();

					saving = false;
					savingFileName = "";

					// there was a pending loadCache request
					// do it now that the previous save has finished
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}

				}
			}
		}
	}

	/**
	 * Acts only on results for the file recorded in loadingFileName. On LOADED, it replaces the
	 * whole map with the one parcelled by the loader and records it as the loaded file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("juz.amma.lengkap.juz.amma.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {

					loadedFileName = fileName;
					cache = (AudioCacheMap) intent.getParcelableExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUDIO_CACHE");

					if (fileName.equals(pendingFileName)) pendingFileName = "";

					// The parcelled map is a new object with no listener, so the broadcasting
					// listener must be attached again. Without this, status changes after a load
					// would stop reaching the UI and the client listener.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(final String url, final CacheItem.CacheState state) {
							broadcastStatusChange(url, state);

							// allow client-services to read cache events
							if (listener != null) {
								listener.onStatusChanged(url, state);
							}
						}
					});

					// re-broadcast event to UI
					Intent i = new Intent();
					i.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME", fileName);
					sendBroadcast(i);

					loading = false;
					loadingFileName = "";
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {

					// re-broadcast event to UI
					broadcastCancelled(fileName);

					loading = false;
					loadingFileName = "";
				}
			} else if ("juz.amma.lengkap.juz.amma.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {

					// re-broadcast event to UI
					broadcastError();

					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

}
