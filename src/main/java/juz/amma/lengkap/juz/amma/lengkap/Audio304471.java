/*
 * Runs the audio player screen: it shows a playlist in a RecyclerView and controls a bound
 * AudioService, mostly through start intents carrying the service's own action names, and in a few
 * places through direct calls. At creation the playlist is either built from resource arrays or
 * requested from Audio304471_PlaylistManager. The manager hands its result back through a static
 * holder plus a broadcast, which PlaylistManagerReceiver installs and reconciles with the
 * service's own playlist. onStart binds the service and registers the receivers; onStop saves,
 * unbinds and unregisters them, so the service fields can be null in between and most methods
 * check them. Shuffle and repeat modes live in one shared preferences file and are copied onto the
 * playlist, the service and the indicator icons. A per-track context menu shares a track, shows
 * track info through dialogs and background tasks, or sets a track as a system sound after the
 * write settings and storage permission steps.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The main activity that handles audio playback.
 */
public class Audio304471 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener
{
	// Context menu group IDs.
	final static int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Each value is passed as the groupId of menu.add, with the track index as the item ID, so
	 * onContextItemSelected recovers both the action and the track from the selected MenuItem.
	 */
	final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	final static int CONTEXT_MENU_ALARM_SOUND = 3;
	final static int CONTEXT_MENU_SHARE = 4;
	final static int CONTEXT_MENU_TRACK_INFO = 6;
	final static int CONTEXT_MENU_CACHE = 11;
	final static int CONTEXT_MENU_STREAM_AND_CACHE = 12;
	final static int CONTEXT_MENU_CANCEL_CACHE = 13;
	final static int CONTEXT_MENU_PLAY_ITEM_LATER = 14;
	final static int CONTEXT_MENU_PLAY_ITEM_NEXT = 15;
	final static int CONTEXT_MENU_PAUSE_AFTER = 16;
	final static int CONTEXT_MENU_STOP_AFTER = 17;
	final static int CONTEXT_MENU_RESET_TIMER = 18;
	final static int CONTEXT_MENU_DELETE_FILE = 19;

	// Intent request code for the system preference activity.
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Sent as the FILENAME extra in the load, expand and save requests to the playlist manager, so
	 * all three read and write the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio304471_playlist.json";

	private static boolean isFirstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached, passing "material".
	 */
	private static AndromoActivity.AndromoHelper parentChecker =
			new AndromoActivity.AndromoHelper();

	/**
	 * These flags decide both which context menu entries are added and whether
	 * onContextItemSelected acts on them; the ringtone entry additionally needs hasTelephony when
	 * the menu is built.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	/**
	 * When true, onCreateOptionsMenu forces the share item to always show in the toolbar with the
	 * share icon; when false it removes the item.
	 */
	private boolean showShareAction = true;
	/**
	 * True when the track resources describe a playlist that the manager must expand. It decides
	 * whether onCreate asks the manager to load, whether onStop saves and whether onRestart
	 * refreshes ads, and it is kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * URL of the last live stream whose info lookup came back empty; hasNewTrackInfo compares
	 * against it so the same stream is not queried again. It is saved and restored under the
	 * "LastBad7Html" key, and volatile makes writes visible across threads.
	 */
	volatile String lastTrackInfoUrl;
	/**
	 * A value of -1 means unset; onCreate replaces it with the theme index.
	 */
	int themeIndex = -1;

	// for permission management
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, holds a sound request (type 1, 2 or 3 plus a track
	 * index) across the permission dialogs and the system callbacks. A -1 in either field means no
	 * request is pending, and every path that ends a request resets both.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Filled by serviceConnection when the binding arrives and cleared in onDestroy; because
	 * binding is asynchronous, nearly every playback method checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection; while it is null, the cache menu actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The playlist shown in the list. It can be a different object from the one the service plays;
	 * isSame, not identity, decides whether they count as the same playlist.
	 */
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * The receivers are created and registered in onStart and unregistered and nulled in onStop,
	 * so a null field means that receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Starting colors for the controls until applyToolbarColors replaces primaryColor from the
	 * theme or the swatch text color; secondaryColor is derived from primaryColor there.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Last swatch color received in onToolbarSwatchReady, used as the music controls background.
	 */
	private int toolbarColor;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
	 * and kept in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the options menu is created, and stays null when the refresh item was removed;
	 * showRefreshProgress and hideRefreshProgress test it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that arrived while refreshMenuItem was null;
	 * onCreateOptionsMenu replays it, and it survives recreation in the saved state.
	 */
	private boolean refreshSpinning;
	/**
	 * When true, the next service connection or refreshPlaylistView starts the first track and
	 * clears the flag; onCreate always resets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	private CacheServiceProxy pendingPlaylistLoad;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * serviceBound means a live connection; serviceStarted means bindService has been called,
	 * which lets onStart avoid a second bind and lets onStop unbind even if the connection has not
	 * arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean cacheServiceBound;
	/**
	 * Set in onCreate; playTrackAt, the receivers and several menu actions call getAdapter on it
	 * without a null check, so they must only run after onCreate.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// UI elements.
	private ImageButton playButton;
	/**
	 * The play and pause buttons are looked up lazily and kept; updatePlayPauseButtons shows
	 * exactly one of them when both exist.
	 */
	private ImageButton pauseButton;
	/**
	 * Cleared in playTrackAt and onStop so that the next updateSeekBar refills the title from the
	 * service.
	 */
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Last text given to setTrackTitle; it is saved in instance state, restored in onCreate, and
	 * compared with the no_track string by the service receiver.
	 */
	private String statusText;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on that
	 * thread's looper, the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * startBlinking and stopBlinking drive BlinkTask, which runs this runnable; each run flips the
	 * current time view between visible and invisible so the time blinks while playback is paused.
	 */
	private BlinkTask blinker = new BlinkTask(new Runnable()
	{
		@Override
		public final void run()
		{
			// Does nothing until the time view has been looked up by setCurrentTimeText.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Flipped after the change so the next run applies the opposite visibility.
				blinkOn = !blinkOn;
			}
		}
	});

	// Runnable that updates the seek bar progress every second while the
	// player is playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// getCurrentPosition reports -1 when there is no position; the text then shows
					// 0:00 instead of a formatted time.
					final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// Reposts itself one second later only while playing, so the loop ends by
					// itself once playback pauses or stops; updateSeekBar starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True while the track info dialog (id 2) should be showing; onPrepareDialog fills that dialog
	 * only when this is set, and its OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Track whose info is being fetched; onPrepareDialog for dialog 3 reads it to start the
	 * lookup, and it is saved as a parcelable so a recreated activity can resume the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Scroll offset of the info dialog's description, restored after layout in onPrepareDialog and
	 * read back from the live dialog in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	/**
	 * The info dialog texts: showTrackInfo fills them, onPrepareDialog shows or hides each row by
	 * whether its text is empty, and the saved state keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info lookup; it is cancelled from the progress dialog's cancel listener and in
	 * onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	InfoLoadTask trackInfoTask;

	/**
	 * Binding callback for the playback service; on connect it reconciles the service's playlist
	 * with this activity's.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Cast the IBinder object to the right type and get a reference
			// from it so we can interact with the service directly.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			// Marks the connection live so playTrackAt uses updateSeekBar instead of binding
			// again.
			serviceBound = true;

			// The seek bar, buttons and title are refreshed first, and blinking starts if the
			// service is already paused.
			updateSeekBar();
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			// A non-empty service playlist that isSame as ours is adopted, so the activity and the
			// service share one object and its index; with no or an empty service playlist the
			// service gets ours. A different non-empty playlist in the service is left playing
			// untouched.
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSame(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						// Points the list at the shared object, so the rows read the playlist that
						// the service updates.
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// Starts the first track if a refresh requested auto-play before the service was
				// bound.
				if (pendingPlaylistRefresh)
				{
					// Play the first track by default.
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}

			// The mode icons are refreshed last, after the playlist may have been replaced.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Cast the IBinder object to the right type and get a reference
			// from it so we can interact with the service directly.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at this activity's own cache file as soon as the binding
			// arrives.
			audioCacheService.selectCache("Audio304471_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Any pending load request is dropped when the cache service goes away.
			pendingPlaylistLoad = null;
		}
	};

	/**
	 * This task synchronizes the cache state with the playlist state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before the task executes; doInBackground dereferences it without a null
		 * check.
		 */
		Audio304471 activity;

		/**
		 * Walks the playlist in the background and repairs cache records. It clears the complete
		 * flag where caching is off, the URL is empty or the file is gone, resumes queued
		 * downloads when auto download is on, and marks the service's current track as streaming,
		 * playing or paused while other tracks left as playing or streaming become stopped. The
		 * result is true if any record changed, which onPostExecute uses to redraw the list.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// isPlayingCurrent is true when the service's playlist isSame as ours;
					// otherwise currentItem is the empty item, so no track matches as current.
					boolean isPlayingCurrent = !activity.playlist.isSame(activity.audioService.getPlaylist()) ?
					false : true;
					AudioItem currentItem = isPlayingCurrent ?
					activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						// Checked on every iteration so that onStop's cancel(true) ends the walk
						// early.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentUrl = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record marked complete is reset when caching is disabled, the
								// URL is null or empty, or the cached file no longer exists on
								// disk.
								if (cacheItem.complete)
								{
									if (!cachingEnabled || (activity.audioCacheService == null) ||
									(url == null) || (url.length() == 0) ||
									!new File(activity.audioCacheService.getFilePath(url)).exists())
									{
										activity.audioCacheService.setComplete(url, false);
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads restart only for cacheable, non-live items,
								// with both download flags false; the cache-and-play menu action
								// passes true as the last flag instead.
								if (resumeQueued && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable())
									{
										if (!item.trackType.isLiveStream())
										{
											activity.audioCacheService.download
												(item.uri, false, false);
										}
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
								(cacheState == CacheItem.CacheState.STREAMING)) &&
								(!isPlayingCurrent || !isCurrentUrl))
								{
									// A PLAYING or STREAMING record on a track the service is not
									// currently playing from this playlist is set to STOPPED.
									activity.audioCacheService.setStatus
										(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's status is written whether or not the cache
							// already tracks it.
							if (isPlayingCurrent && isCurrentUrl)
							{
								// Playing is split into STREAMING or PLAYING by the service's
								// isStreaming; a paused service gives PAUSED, and any other state
								// leaves the record alone.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus
											(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus
											(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus
										(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the complete-flag repair runs; no
					// playback status is written.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.complete)
								{
									if (!cachingEnabled || (activity.audioCacheService == null) ||
									(url == null) || (url.length() == 0) ||
									!new File(activity.audioCacheService.getFilePath(url)).exists())
									{
										activity.audioCacheService.setComplete(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Only a true result triggers a full notifyDataSetChanged on the list.
			Boolean refresh = (Boolean) result;
			if (!isCancelled())
			{
				// Update the UI.
				if (refresh && (activity.recyclerView != null))
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Broadcast receiver for events initiated by the playlist manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives and processes a broadcast message from the playlist manager.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// A saved playlist came back from the manager.
			if("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds one that isSame as the old list. Example: a null service gives false; a
				// bound service with a null playlist gives true.
				boolean isPlayingCurrent = !(audioService == null) && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSame(playlist));

				// The modes come from preferences, so the user's last choice overrides whatever
				// was stored with the loaded playlist.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over the playlist through its static holder, not through the
				// intent.
				final Playlist managerPlaylist = Audio304471_PlaylistManager.getCurrentPlaylist();

				if(managerPlaylist != null)
				{
					// Copy the loaded playlist.
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlist already points at the new object here, so the equals test inside
					// syncServicePlaylist compares the service's playlist with the new list.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded list is written back at once so the file holds the current modes.
					savePlaylist();
					// When the service was playing the old list or had none, it is given the new
					// object.
					if (isPlayingCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// Start the blinker if we are playing this playlist in
					// paused mode.
					if (!(audioService == null) && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There is no existing playlist, so expand a new one.
				expandPlaylist();
			}
			else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a loaded playlist, except that savePlaylist is not called,
				// because expandPlaylist already asked for SAVE_AFTER_EXPANDING, and the seek bar
				// is not updated. The refresh animation stops whether or not a playlist came back.
				boolean isPlayingCurrent = !(audioService == null) && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSame(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist managerPlaylist = Audio304471_PlaylistManager.getCurrentPlaylist();

				if(managerPlaylist != null)
				{
					// Copy the loaded playlist.
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (isPlayingCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stop the refresh animation.
				hideRefreshProgress();
			}
			else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant, and valueOf throws
				// IllegalArgumentException for an unknown name; only ERROR_EXPANDING stops the
				// refresh animation.
				final String value = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
						case ERROR_EXPANDING:
								// Stop the refresh animation.
								hideRefreshProgress();
								break;
						default:
								break;
					}
				}
			}
		}
	}

	/**
	 * Copies the service's playback position and state into the given
	 * playlist and hands the playlist to the service.
	 *
	 * @param newPlaylist The playlist that replaces the current one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			// Does nothing without a bound service or a new playlist.
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service already uses the activity's current playlist object, the index
				// step is skipped and only the state is copied. Otherwise the service's list must
				// be isSame as the new one, or the method returns without touching the service.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSame(newPlaylist))
					{
						return;
					}

					// The service's index is trusted only when its item matches the service's
					// current item; otherwise the current track is found in the new list by item,
					// then by URI. Example: index 3 whose track now sits at position 5 of the new
					// list gives 5; an unmatched track gives -1.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) ||
					!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						final AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							trackIndex = newPlaylist.indexOf(currentTrack);
							// Fall back to looking for a match based on the URL.
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An invalid index such as -1 leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The player state is copied whenever the service has a playlist, including the
				// equals path.
				newPlaylist.playerState = audioService.getState();
			}

			// With no service playlist, the new one is simply handed over and playback restarts
			// from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Shows the pause button while playing this playlist, otherwise the play
	 * button.
	 *
	 * @param playing Whether the player is playing.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when playing and the service is on this activity's playlist; a
		// service playing another list leaves the play button visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		final int viewId = view.getId();
		if (viewId == R.id.play)
		{
			// Without a bound service, play does nothing.
			if (!(audioService == null))
			{
				// The service gets the current playlist and starts at its current index, or 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				// Player type 0 is sent, the same value onStart uses when binding.
				intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (!(audioService == null))
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (!(audioService == null))
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			// Previous and next go to the service only when it plays this playlist; otherwise they
			// move the activity's own index and redraw the list without starting playback, and
			// with no playlist they show an error toast.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// MANUAL is passed as the reason for advancing.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any other stored mode becomes SEQUENTIAL.
			final Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			final Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast naming the
			// new mode.
			switch (mode)
			{
				case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				default:
						break;
			}
		}
	}

	/**
	 * Gets the shuffle mode.
	 *
	 * @return The shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored name wins, and an unknown stored name throws from valueOf. The fallbacks
		// below run only if no preferences object is returned.
		Playlist.ShuffleMode mode = null;
		// The same preferences file is used by getRepeatMode, setShuffleMode and setRepeatMode;
		// SEQUENTIAL is the default when no mode was stored.
		final SharedPreferences settings = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			mode = Playlist.ShuffleMode.valueOf(settings.getString
				("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Sets the shuffle mode.
	 *
	 * @param mode The shuffle mode.
	 * @param message The message to display in a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The activity's playlist is reshuffled on every switch to SHUFFLE, even when it was
		// already shuffled.
		if (!(playlist == null))
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service's playlist may be a separate object; it gets the mode too, and when
		// shuffling it is reshuffled only when hasSameOrder says it does not match the activity's
		// list, or when there is no activity list.
		Playlist mirrored = !(audioService == null) ?
		audioService.getPlaylist() : null;
		if (!(mirrored == null))
		{
			mirrored.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !mirrored.hasSameOrder(playlist))
				{
					mirrored.shuffle();
				}
			}
		}

		// The icon, the stored preference and the toast follow; commit writes the preference
		// synchronously.
		updateShuffleIndicator(mode);
		final SharedPreferences settings = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null, so they change the mode without a toast.
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Updates the indicator that shows whether shuffle is on.
	 *
	 * @param mode The shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		final ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (img != null)
		{
			// SHUFFLE keeps whatever drawable is set and only recolors it; the other cases reset
			// the shuffle drawable and use the secondary color.
			switch(mode)
			{
				case SEQUENTIAL:
						img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
						break;
				case SHUFFLE:
						img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
						break;
				default:
						img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
						break;
			}
		}
	}

	/**
	 * Gets the repeat mode.
	 *
	 * @return The repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Same lookup as getShuffleMode under the REPEAT_MODE key with OFF as default: a stored
		// name wins, an unknown name makes valueOf throw, and the fallbacks apply only when no
		// preferences object is returned.
		Playlist.RepeatMode mode = null;
		final SharedPreferences settings = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			mode = Playlist.RepeatMode.valueOf(settings.getString
				("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param mode The repeat mode.
	 * @param message The message to display in a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Unlike shuffle, the service is told through setRepeatMode rather than by writing its
		// playlist directly.
		if (!(audioService == null))
		{
			audioService.setRepeatMode(mode);
		}

		if (!(playlist == null))
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		final SharedPreferences settings = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Updates the indicator that shows whether repeat is on, and if so, which
	 * kind of repeat.
	 *
	 * @param mode The repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		final ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
		{
			switch(mode)
			{
				case OFF:
						img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
						break;
				case ONE_TRACK:
						img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
						img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
						break;
				// ALL_TRACKS and ONE_TRACK both end in the primaryColor filter, because the last
				// setColorFilter call is the one in effect; they differ only by drawable.
				case ALL_TRACKS:
						img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
						img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
						break;
				default:
						img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
						break;
			}
		}
	}

	/**
	 * Updates both the shuffle and the repeat indicators.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Updates the list of tracks.
	 */
	private void refreshPlaylistView()
	{
		if (!(recyclerView == null))
		{
			// The adapter is created once, with this activity passed for the first three
			// arguments; later calls only swap the playlist in.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter
					(this, this, this, playlist, R.layout.audio_list_row_audio304471));
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// listIndex is the first fully visible row stored by saveListPosition in this
			// activity's own preferences (default 0), so the list scrolls back to where it was.
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				if (!(layoutManager == null))
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Auto-play of the first track happens only when the service is stopped, or paused on
			// a different playlist, so a paused session of this list is not restarted.
			if (pendingPlaylistRefresh && (playlist != null) && (audioService != null))
			{
				boolean audioServiceIsPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !audioServiceIsPlayingThisPlaylist))
				{
					// Play the first track by default.
					playTrackAt(0);
				}

				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Expands the playlist.
	 */
	private void expandPlaylist()
	{
		// The playlist built by the expander goes into the manager's static holder, and the
		// resource array IDs tell the manager where the files, titles, descriptions and track
		// types come from. The manager saves after expanding and answers with a PLAYLIST_EXPANDED
		// or ERROR broadcast.
		final Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio304471_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same path as the fixed playlist built in onCreate.
		expander.path = "Audio304471/playlist_786943_547916_304471";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio304471_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304471_track_files);
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304471_track_titles);
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304471_track_descriptions);
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304471_track_types);
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Start the refresh animation.
		showRefreshProgress();
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.action.SAVE", null,
			this, Audio304471_PlaylistManager.class);
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist travels through the manager's static holder rather than the intent, so it
		// must be set before startService.
		Audio304471_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Plays the specified track.
	 *
	 * @param trackIndex The track index.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (!(playlist == null))
		{
			// The index is set even when nothing ends up playing, so the list still moves to the
			// chosen track.
			playlist.setCurrentIndex(trackIndex);
		}

		// The item comes from the adapter; nothing is sent when the adapter returns no item or the
		// service is not bound.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if ((item != null) && !(audioService == null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
			// The service receives the chosen track through the TRACK_INDEX extra of its play
			// action.
			intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clear the title view so that it is forced to be re-created.
			titleView = null;
			// If the service is not bound, the same play intent is also used to bind;
			// serviceStarted is set first so onStart does not bind a second time.
			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	@Override
	public final void onTrackClick(int trackIndex)
	{
		// Negative indices are ignored.
		if (trackIndex >= 0)
		{
			playTrackAt(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// Each entry's item ID is the track index and its group the action. The info entry is
		// added only when the item exists, and the ringtone entry also needs hasTelephony.
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasTelephony())
			{
				menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationSound)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound)
			{
				menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare)
			{
				menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Sets the text of the total time display.
	 *
	 * @param time Time string (e.g., "1:30:40").
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the text of the current time display to show the current seek position.
	 *
	 * @param time Time string (e.g., "1:30:40").
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the track title display and remembers it as the status text.
	 *
	 * @param text The title text.
	 */
	private void setTrackTitle(String text)
	{
		// statusText is recorded even when no title view exists yet, so the text still reaches the
		// saved state.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Resets the seek bar and the current time display to zero.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Updates the seek bar, the time displays and the play/pause buttons from
	 * the audio service.
	 */
	private void updateSeekBar()
	{
		// Looked up fresh on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// When the service is not on this playlist, the bar is only disabled; its value and
			// the buttons are left unchanged.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack())
				{
					// The maximum is the duration, in the same units as getCurrentPosition, so a
					// dragged progress value can go straight to seekTo.
					seekBar.setMax(audioService.getDuration());
					// The title is filled only when titleView is null, which is the case after
					// playTrackAt or onStop have cleared it.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progress loop only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call; dragging seeks the service only while
				// it plays this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Starts blinking the current time display.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Stops blinking the current time display and leaves it visible.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			// Left visible because blinking may stop during the hidden phase.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns whether the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Returns whether the app may change system settings.
	 */
	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime check for writing system settings, so the answer
		// is true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Returns whether the device has a phone radio (or the telephony service
	 * is unavailable).
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony, so only an explicit
		// PHONE_TYPE_NONE hides the ringtone option.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows a toast with the given message, reusing a single toast.
	 *
	 * @param message The message.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				// One toast is reused so that a new message replaces the one on screen.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		// Yields "audio_event"; toLowerCase uses the default locale.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets the display name of a sound type.
	 *
	 * @param soundType 1 (ringtone), 2 (notification sound) or 4 (alarm sound).
	 *
	 * @return The display name.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name;
		// Expects RingtoneManager types, so the permission codes 1, 2 and 3 must be translated
		// first; code 3 itself would throw here, because the alarm type is 4.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
					name = getString(R.string.ringtone);
					break;
			case RingtoneManager.TYPE_NOTIFICATION:
					name = getString(R.string.notification_sound);
					break;
			case RingtoneManager.TYPE_ALARM:
					name = getString(R.string.alarm_sound);
					break;
			default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Applies the toolbar text color to the music controls.
	 *
	 * @param color The color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarColors(int color)
	{
		// -1 means take primaryColor from the toolbar theme's primary text color; if the theme
		// attribute does not resolve, primaryColor keeps its previous value.
		if (color == -1)
		{
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			primaryColor = color;
		}

		// secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
		// text color when the theme attribute resolves.
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		// Play, pause, previous, next, title and both times use primaryColor; shuffle and repeat
		// start in secondaryColor until their indicators are updated.
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryColor);
		}

		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(primaryColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem menuItem = null;
		// The share item, when kept, is forced to always show in the toolbar with the share icon.
		if (showShareAction == true)
		{
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefreshAction is set; a progress request made
		// before the menu existed is replayed now that refreshMenuItem is known.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the menu items that match the current shuffle and repeat modes.
	 *
	 * @param menu The menu.
	 *
	 * @return Whether to display the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem subMenuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
							subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
							break;
					case ONE_TRACK:
							subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
							break;
					case ALL_TRACKS:
							subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
							break;
					default:
							subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
							break;
				}

				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
					// This entry only shows a toast.
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
					break;
			case R.id.refresh:
					// The scroll position is saved first so refreshPlaylistView can restore it
					// when the expanded playlist arrives.
					saveListPosition();
					expandPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
			case R.id.repeat_mode_all:
					// Repeat choices count as handled only when a playlist exists; otherwise the
					// base class also sees the item.
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						handled = true;
						break;
					}

					handled = false;
					break;
			case R.id.repeat_mode_off:
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						handled = true;
						break;
					}

					handled = false;
					break;
			case R.id.repeat_mode_single:
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						handled = true;
						break;
					}

					handled = false;
					break;
			case R.id.share:
			{
					String message = "";
					// Prefers the service's now-playing text, unless it is the no_track
					// placeholder, followed by the URI of a remote item; with no current service
					// track it uses the playlist's current item. Example: now playing "A" with a
					// remote URI u gives the listening_to text for "A", a space, then u.
					if ((audioService != null) && audioService.hasCurrentTrack())
					{
						final String nowPlaying = audioService.getNowPlayingText();
						if ((nowPlaying != null) && (nowPlaying.length() > 0)
							&& !nowPlaying.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, nowPlaying);
						}

						final AudioItem currentItem = audioService.getCurrentItem();
						if ((currentItem != null) && currentItem.isRemote())
						{
							if (message.length() > 0)
							{
								message += " ";
							}

							message += currentItem.uri;
						}
					}
					else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						message = buildNowPlayingText(playlist.getCurrentItem());
					}

					// An empty message falls back to the app name.
					final String text = (message.length() == 0) ?
						getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex)) : message;
					final Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(sendIntent);
					handled = true;
					break;
			}
			case R.id.shuffle_mode_off:
					// Shuffle items return false, so the base class also receives them after the
					// mode is set.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					handled = false;
					break;
			case R.id.shuffle_mode_on:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					handled = false;
					break;
			case R.id.stop:
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					handled = true;
					break;
			default:
					handled = false;
					break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Dialog 2 is the track info dialog; the view is inflated here once and filled by
			// onPrepareDialog on every show.
			case 2: // Track information
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case 3: // Getting track info
				// Dialog 3 is an indeterminate progress dialog; cancelling it cancels the lookup
				// task, forgets the item and removes the dialog so it is rebuilt next time.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) // Track information
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView;

				// Set the track info values.
				TextView titleTextView =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					// An empty or missing title falls back to the track_has_no_title text.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional field follows the same pattern: a non-empty value shows its
				// heading, divider line and text, while an empty or null value hides all three.
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position after the layout pass.
						final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) // Getting track info
		{
			// Preparing dialog 3 starts the lookup: live streams go to StreamInfoTask, assets to
			// AssetInfoTask and anything else to RemoteInfoTask, and each reports back through
			// showTrackInfo.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					// A live stream whose last lookup came back empty is not queried again; its
					// dialog opens at once with the item's own text.
					if (hasNewTrackInfo(item.uri))
					{
						pendingTrackItem = item;
						final InfoLoadTask.TrackInfoListener callback = new InfoLoadTask.TrackInfoListener()
						{
							@Override
							public final void onResult(PlayerResult data)
							{
								// An empty result records the URL in lastTrackInfoUrl, which
								// hasNewTrackInfo then rejects.
								if (data == PlayerResult.empty())
								{
									lastTrackInfoUrl = item.uri;
								}
								Audio304471.this.showTrackInfo(item, data);
							}
						};

						final StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, PlayerResult.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					final InfoLoadTask.TrackInfoListener callback = new InfoLoadTask.TrackInfoListener()
					{
						@Override
						public final void onResult(PlayerResult data)
						{
							Audio304471.this.showTrackInfo(item, data);
						}
					};

					if (item.isAsset())
					{
						final AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							final String trackName = item.uri;
							// Asset names are prefixed with the playlist folder when it is set.
							// Example: folder "a" and URI "t.mp3" give "a/t.mp3", while an empty
							// or null folder gives "t.mp3".
							final String folder = playlist.folder;
							final String assetName = ((folder != null) && !"".equals(folder)) ?
								folder + "/" + trackName : trackName;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// A failing asset shows just the item's title and description. This is
							// posted so it runs after the current showDialog call returns.
							if (!(handler == null))
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, PlayerResult.empty());
									}
								});
							}
						}
					}
					else
					{
						final RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			}
			else if (!(handler == null))
			{
				// With no pending item, the progress dialog is removed and an error toast shown,
				// posted so it runs after the current showDialog call returns.
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
						Toast.makeText(Audio304471.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Returns whether the given URL differs from the last track info URL.
	 *
	 * @param url A URL.
	 *
	 * @return True if the URL is not null and differs from the last track
	 * info URL; false otherwise.
	 */
	private boolean hasNewTrackInfo(String url)
	{
		boolean result = true;
		if ((url == null) || url.equals(lastTrackInfoUrl))
		{
			result = false;
		}

		return result;
	}

	/**
	 * Shows a dialog that displays the specified data about a track.
	 *
	 * @param item A track.
	 * @param data The data to show about the track.
	 */
	@SuppressWarnings("deprecation")
	private void showTrackInfo(final AudioItem item, final PlayerResult data)
	{
		// The task and item are cleared before posting, so a later cancel of dialog 3 finds no
		// task; the dialog work runs on the handler's thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (!(handler == null))
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					// A real result adds the song title below the item title and builds the
					// metadata block line by line: online or offline status, current and unique
					// listeners, peak, maximum and bitrate. An empty or null result shows only the
					// item title and no metadata.
					if ((data != null) && (data != PlayerResult.empty()))
					{
						String newLine = System.getProperty("line.separator");
						if (data.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + data.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = ((data.status != 0) ?
							getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
							newLine + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, data.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, data.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, data.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked, so onPrepareDialog hides those
					// rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Shows the refresh progress on the refresh action item, or remembers to
	 * show it once the options menu has been created.
	 */
	private void showRefreshProgress()
	{
		// Expanding the refresh item's action view is how progress is shown; nothing is pending
		// afterwards, so the flag is cleared.
		if (!(refreshMenuItem == null))
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			// Because onCreateOptionsMenu may be called after this method, we
			// store the fact that we tried to show progress.
			refreshSpinning = true;
		}
	}

	/**
	 * Sets this mode to indicate that a requested data refresh has completed.
	 */
	private void hideRefreshProgress()
	{
		if (!(refreshMenuItem == null))
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// The flag is cleared even without a menu item, dropping a progress request that was
		// waiting for the menu.
		refreshSpinning = false;
	}

	/**
	 * Gets the text that states what is playing.
	 *
	 * @param item A track.
	 *
	 * @return The text that states what is playing.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			// A titled item gives "title (artist, album, year)" with missing parts skipped, plus
			// the URI for remote items; an untitled item uses its URI alone. Example: title T,
			// artist A, year Y and no album give "T (A, Y)". An empty result stays empty rather
			// than being wrapped in listening_to.
			trackName = item.title;
			if ((trackName != null) && (trackName.length() > 0))
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean showArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean showAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean showYear = (trackYear != null) && (trackYear.length() > 0);

				if (showArtist || showAlbum || showYear)
				{
					trackName += " (";
					if (showArtist)
					{
						trackName += trackArtist;
						if (showAlbum)
						{
							trackName += ", " + trackAlbum;
						}

						if (showYear)
						{
							trackName += ", " + trackYear;
						}
					}
					else if (showAlbum)
					{
						trackName += trackAlbum;
						if (showYear)
						{
							trackName += ", " + trackYear;
						}
					}
					else if (showYear)
					{
						trackName += trackYear;
					}

					trackName += ")";
				}

				if (item.isRemote())
				{
					if (trackName.length() > 0)
					{
						trackName += " ";
					}

					trackName += item.uri;
				}
			}
			else
			{
				trackName = item.uri;
				if ((trackName == null) || (trackName.length() <= 0))
				{
					trackName = "";
				}
			}
		}

		return (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : "";
	}

	/**
	 * Asks for the storage permission if needed and then sets the track as a
	 * sound.
	 *
	 * @param permissionType 1 (ringtone), 2 (notification sound) or 3 (alarm sound).
	 * @param trackIndex The track index.
	 */
	private void requestStoragePermissionForSound(int permissionType, int trackIndex)
	{
		// The request is stored first so the dialog callbacks and onRequestPermissionsResult can
		// finish it; the permission type doubles as the request code, which
		// onRequestPermissionsResult maps back to a sound type.
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a dialog explains first; OK requests the permission, while
			// the cancel button or backing out clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio304471.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
										break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else
		{
			// With the permission already granted, codes 1, 2 and 3 map to the RingtoneManager
			// types and the request ends at once.
			switch (permissionType)
			{
				case 1:
						setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
						break;
				case 2:
						setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
						break;
				case 3:
						setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
						break;
				default:
						break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to let the app change system settings.
	 *
	 * @param permissionType 1 (ringtone), 2 (notification sound) or 3 (alarm sound).
	 * @param trackIndex The track index.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
								// OK opens the system screen for this package's write settings
								// permission; the answer arrives in onActivityResult under
								// WRITE_SETTINGS_REQUEST, where the pending request continues.
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:juz.amma.lengkap.juz.amma.lengkap"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener handles both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Starts the ringtone service to set a track as a sound.
	 *
	 * @param trackIndex The track index.
	 * @param soundType 1 (ringtone), 2 (notification sound) or 4 (alarm sound).
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		// Needs mounted external storage, a playlist and a valid index; live streams, and
		// ringtones on devices without telephony, are refused with a toast. Otherwise the item,
		// its folder and the type go to SetRingtoneService, which reports back with a broadcast to
		// SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called when the system settings activity returns; if the app may now
	 * change system settings, the pending sound request continues.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if(canWriteSettings())
			{
				// With write access granted, the stored request moves on to the storage permission
				// step; without it, the request is dropped.
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
				{
					requestStoragePermissionForSound(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the permission types used by requestStoragePermissionForSound,
		// and the stored pendingTrackIndex picks the track.
		switch (requestCode)
		{
			case 1:
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}

					break;
			case 2:
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}

					break;
			case 3:
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}

					break;
			default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
		}

		// Both pending fields are reset on every path, including a denial and an unknown request
		// code.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The item ID carries the track index and the group ID the action; -1 goes straight to the
		// base class.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_RINGTONE:
						if (allowRingtone)
						{
							// Each sound action first needs write settings access: with it the
							// storage step follows, otherwise the user is sent to the system
							// screen first.
							if (canWriteSettings())
							{
								requestStoragePermissionForSound(1, trackIndex);
							}
							else
							{
								requestWriteSettingsPermission(1, trackIndex);
							}
						}

						break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
						if (allowNotificationSound)
						{
							if (canWriteSettings())
							{
								requestStoragePermissionForSound(2, trackIndex);
							}
							else
							{
								requestWriteSettingsPermission(2, trackIndex);
							}
						}

						break;
				case CONTEXT_MENU_ALARM_SOUND:
						if (allowAlarmSound)
						{
							if (canWriteSettings())
							{
								requestStoragePermissionForSound(3, trackIndex);
							}
							else
							{
								requestWriteSettingsPermission(3, trackIndex);
							}
						}

						break;
				case CONTEXT_MENU_SHARE:
						if (allowShare)
						{
							Intent sendIntent = null;
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null)
								{
									String message = buildNowPlayingText(audioItem);
									if (message.length() == 0)
									{
										message = getString(R.string.listening_to,
											AppUtils.getAppName(this, themeIndex));
									}

									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, message);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (sendIntent != null)
							{
								startActivity(sendIntent);
							}
						}

						break;
				case CONTEXT_MENU_TRACK_INFO:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								audioItem.trackType.isLiveStream();
								// Setting pendingTrackItem before showDialog(3) lets
								// onPrepareDialog start the lookup for this track.
								pendingTrackItem = audioItem;
								showDialog(3);
							}
						}

						break;
				case CONTEXT_MENU_CACHE: // Cache and play
						// Cache actions call the bound cache service directly, or send a DOWNLOAD
						// intent with the URI and an autoplay flag when it is not bound;
						// cache-and-play uses true and stream-and-cache false.
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if ((audioItem != null) && audioItem.isCacheable() &&
							!audioItem.trackType.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent
										("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", audioItem.uri);
									intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", true);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}

						break;
				case CONTEXT_MENU_STREAM_AND_CACHE: // Stream and cache
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if ((audioItem != null) && audioItem.isCacheable() &&
							!audioItem.trackType.isLiveStream())
							{
								if (!(audioCacheService == null))
								{
									audioCacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent
										("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra
										("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", audioItem.uri);
									intent.putExtra
										("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}

						break;
				case CONTEXT_MENU_CANCEL_CACHE: // Cancel caching
						if ((playlist != null) && !(audioCacheService == null))
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}

						break;
				case CONTEXT_MENU_PLAY_ITEM_LATER:
						// Both queue entries play the chosen track immediately.
						playTrackAt(trackIndex);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
				case CONTEXT_MENU_PLAY_ITEM_NEXT:
						playTrackAt(trackIndex);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
				case CONTEXT_MENU_PAUSE_AFTER: // Pause after
						// Acts only when the track is the current one of a playlist the service is
						// playing, and then pauses or stops through the service's action right
						// away.
						boolean itemIsCurrent = !(audioService == null) && !(playlist == null) &&
						(playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

						if(itemIsCurrent)
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null,
												this, audioService.getClass());
							startService(intent);
						}

						break;
				case CONTEXT_MENU_STOP_AFTER: // Stop after
						itemIsCurrent = !(audioService == null) && !(playlist == null) &&
						(playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
						if(itemIsCurrent)
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							final Intent intent = new Intent(audioService.getStopAction(), null,
												this, audioService.getClass());
							startService(intent);
						}

						break;
				case CONTEXT_MENU_RESET_TIMER: // Reset timer
						// For the current track, this seeks to 0 and clears its cached progress;
						// for another track, only the cached progress is cleared, and only when
						// the cache service is bound. The list is redrawn if anything changed.
						boolean changed = false;
						if (!(audioService == null) && !(playlist == null))
						{
							itemIsCurrent = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
							if(itemIsCurrent)
							{
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								audioService.seekTo(0);
								if (!(audioCacheService == null))
								{
									audioCacheService.setProgress
										(playlist.getItemUri(trackIndex), 0);
								}

								changed = true;
							}
							else if (!(audioCacheService == null))
							{
								audioCacheService.setProgress
									(playlist.getItemUri(trackIndex), 0);
								changed = true;
							}

							if(changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}

						break;
				case CONTEXT_MENU_DELETE_FILE: // Delete
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								if (!(audioCacheService == null))
								{
									audioCacheService.deleteCachedFile(audioItem.uri);
								}
								else
								{
									Intent intent = new Intent
										("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra
										("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}

						break;
				default:
						// Unknown groups return the base class result directly and skip setting
						// handled.
						return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Broadcast receiver for player specific events.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives and processes a broadcast message from the audio service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (isPlayingCurrentPlaylist())
			{
				if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED".equals(action))
				{
					String value = intent.getStringExtra
							("juz.amma.lengkap.juz.amma.lengkap.extra.STATE");
					intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);

					// The STATE extra is a PlayerState name; valueOf throws on a null or unknown
					// name.
					switch (AudioService.PlayerState.valueOf(value))
					{
						case Preparing:
								if (audioService != null)
								{
									setTrackTitle(audioService.getNowPlayingText());
								}

								updatePlayPauseButtons(true);
								stopBlinking();
								if (seekBar != null)
								{
									seekBar.setProgress(0);
								}

								setCurrentTimeText("0:00");
								break;
						case Stopped:
								resetSeekBar();
								updatePlayPauseButtons(false);
								stopBlinking();
								// On stop, the title is cleared unless it already shows the
								// no_track text.
								if ((statusText != null) && !statusText.equals(getString
									(R.string.no_track)))
								{
									setTrackTitle("");
								}

								break;
						case Playing:
								updateSeekBar();
								updatePlayPauseButtons(true);
								stopBlinking();
								break;
						case Paused:
								updatePlayPauseButtons(false);
								startBlinking();
								break;
						default:
								break;
					}

					// The list is redrawn after every state change.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						final int seekPosition = intent.getIntExtra
							("juz.amma.lengkap.juz.amma.lengkap.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				}
				else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra
						("juz.amma.lengkap.juz.amma.lengkap.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track string; with the service stopped, any other
					// title already showing is cleared instead of replaced.
					if ((nowPlaying == null) || (nowPlaying.length() == 0))
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if ((audioService != null) && (audioService.getState() ==
					AudioService.PlayerState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString
							(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}

					setTrackTitle(nowPlaying);
				}
				else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR".equals(action))
				{
					// Update the now playing message.
					String errorMessage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for cache service events
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcast receiver for events initiated by the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio304471_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio304471_activity_title);
		// The music controls layout is inflated into the stub before the buttons are looked up, so
		// those lookups can find them.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own ID instead of assigning a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The list must exist in the layout; a fixed size lets the list skip relayouts when item
		// contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1)
		{
			themeIndex = AppUtils.getThemeIndex(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// Restores the info dialog state; gettingTrackInfo is true if a lookup was pending or
			// the dialog was showing, and it later forces a maximum age of 0.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrackItem != null) ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		// Always starts false, so a new or recreated activity does not auto-play.
		pendingPlaylistRefresh = false;
		// When the manager is not already loading, an expandable playlist is requested from the
		// saved file and arrives by broadcast, while a fixed one is built right away from the
		// resource arrays.
		if (!Audio304471_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio304471_track_types,
				R.array.Audio304471_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload the saved playlist for up to one day unless track info is shown.
				final long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				// Example: with no dialog state the age limit is DAY_IN_MILLIS, 86,400,000 ms;
				// with a pending or shown info dialog it is 0.
				final Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.action.LOAD",
					null, this, Audio304471_PlaylistManager.class);
				intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio304471/playlist_786943_547916_304471";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Audio304471_track_files,
					R.array.Audio304471_track_titles,
					R.array.Audio304471_track_descriptions,
					R.array.Audio304471_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// While a load runs, a fresh start recomputes whether the playlist is expandable,
				// a recreated activity keeps its saved flags, and progress shows if the manager is
				// expanding.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio304471_track_types, R.array.Audio304471_track_files);
			}

			if (Audio304471_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdInitializer.initialize();
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors for theme colors until onToolbarSwatchReady supplies others.
		applyToolbarColors(-1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels a running info lookup and drops the pending item and the service reference;
		// unbinding itself happens in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so a later refresh or restart can scroll back.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable)
		{
			AdInitializer.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is written only when set, so a missing key restores as null.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastTrackInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and restores as 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is reloaded on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start with the START action; BIND_AUTO_CREATE creates the service if
		// needed, and serviceConnection fills audioService when the binding arrives.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			final Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if the field is null, which onStop guarantees after a
		// stop.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304471.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// While audioService is still null this only disables the bar; onServiceConnected runs the
		// update again once bound.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless a save is already in progress.
		if (playlistExpandable && !Audio304471_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never arrived, and resets
		// both flags so the next onStart binds again.
		if (serviceBound || serviceStarted)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are forgotten so they are looked up again after a restart, and the refresh
		// animation is stopped.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch color of -1 means none, and the controls keep their background.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// applyToolbarColors treats a text color of -1 as a request to take colors from the toolbar
		// theme.
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the current list position, player state and track.
	 */
	private void saveListPosition()
	{
		// Stores the first fully visible row, or 0 when none is, in this activity's own
		// preferences; with a playlist, its player state name and current index are stored too.
		int currPosition = 0;
		if (!(layoutManager == null))
		{
			currPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currPosition == RecyclerView.NO_POSITION)
			{
				currPosition = 0;
			}
		}

		if (!(layoutManager == null))
		{
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
}
