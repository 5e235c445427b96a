/*
 * Shows a list of audio tracks with transport controls, and plays them through a bound
 * AudioService while mirroring its state in the UI. The playlist is either built directly from
 * resource arrays or loaded and expanded by the Audio304468_PlaylistManager service. That service
 * returns its result through the static setPlaylist/getPlaylist pair plus a broadcast. onStart
 * binds the player and registers three broadcast receivers; onStop saves the playlist file,
 * unbinds, unregisters and drops cached views. Shuffle and repeat modes are stored in one shared
 * preferences file and pushed to both the local playlist and the service's copy. A per-track
 * context menu offers set-as-sound (behind a write-settings and storage-permission flow), sharing,
 * a track info dialog and cache downloads.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons, and also the track-click and
 * context-menu listener handed to PlaylistAdapter (bindPlaylistAdapter passes this three times).
 */
public class Audio304468 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialLoad = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached under the "material" key.
	 */
	private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();
	
	// Permission request codes
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeIndex, and it feeds
	 * AppUtils.getAppName for share text.
	 */
	int themeIndex = -1;
	
	// Pending permission request info
	private int pendingRequestType = -1;
	/**
	 * Both are -1 when nothing is pending. requestStoragePermission and requestWriteSettings set
	 * them together. They are reset together after a permission result, a denial, a cancelled
	 * dialog or a failed write-settings check.
	 */
	private int pendingTrackIndex = -1;
	
	// Service bindings
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set in onServiceConnected and nulled in onDestroy; most UI paths test it for null before
	 * using the player.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set true as soon as bindService is called, before the connection arrives, so onStart does
	 * not issue a second bind while the first is still pending.
	 */
	private boolean serviceStarted = false;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * The activity's own playlist. onServiceConnected may replace it with the service's instance
	 * when the two are the same list, and the manager receiver replaces it with a freshly loaded
	 * or expanded one.
	 */
	private Playlist playlist;
	private CacheServiceProxy playlistHolder;
	
	// Service receivers
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each receiver field is null while unregistered; onStart creates and registers one only when
	 * its field is null, and onStop unregisters it and nulls the field.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	// Threading
	private CacheStateTask cacheTask;
	
	/**
	 * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the info dialog is dismissed or cancelled; saved across
	 * recreation so the dialog state can be restored.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched under dialog 3; cleared by showTrackInfo, by a
	 * cancelled progress dialog and in onDestroy.
	 */
	AudioItem pendingTrack;
	InfoLoadTask trackInfoTask;
	/**
	 * Holds a URI compared by isDifferentFromLastBadUrl, and it survives recreation through the
	 * instance state.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True when the track resources describe an expandable playlist; it decides between the
	 * manager load path and direct building, and gates the file save in onStop.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Consumed at most once, by whichever of onServiceConnected or bindPlaylistAdapter first finds
	 * both a playlist and a bound service; it then starts track 0.
	 */
	private boolean autoStartPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	
	// Recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Refresh action
	private MenuItem refreshItem;
	/**
	 * Records a showRefreshOption call made before the menu existed; onCreateOptionsMenu replays
	 * it. It is saved in the instance state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	
	// Player controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast is reused by showToast so quick successive messages replace its text.
	 */
	private Toast toast = null;
	
	/**
	 * Both start as the same translucent white until applyThemeColors runs. primaryColor tints
	 * active controls and secondaryColor tints inactive shuffle and repeat indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle. The receivers compare it against the no_track string,
	 * and it is saved and restored across recreation.
	 */
	private String statusText;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Flipped by the blink runnable on every run so the time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity; used to post dialog work so it runs after
	 * the current dialog callback finishes.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	
	// Service receivers
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// Broadcasts are dropped while the service is unbound or playing a playlist that
			// isSame does not match with this one, so another screen's playback does not alter
			// this UI.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
				
			if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.STATE");
				intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
				
				// PlayerState.valueOf throws if the state extra does not name one of its
				// constants.
				switch (AudioService.PlayerState.valueOf(stateText))
				{
					case Preparing:
					{
						// Update track title immediately, so user knows what was selected
						if (audioService != null)
						{
							// Preparing shows the chosen track's title at once, switches to the
							// pause button and restarts the time display from 0:00.
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						// Set play/pause buttons
						updatePlayPauseButtons(true);
						
						// Show the time
						stopBlinking();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// When stopped, reset the seek bar and time
						resetSeekBar();
						
						// Set play/pause buttons
						updatePlayPauseButtons(false);
						
						// Show the time
						stopBlinking();
						
						// On stop the title is blanked unless it already reads the no_track
						// string, so that message stays visible. A null statusText also leaves the
						// title unchanged.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						logPlaybackStarted();
						// updateSeekBar sets max, position and total time from the service. While
						// playing, it schedules progressRunnable to tick every second.
						updateSeekBar();
						
						// Set play/pause buttons
						updatePlayPauseButtons(true);
						
						// Show the time
						stopBlinking();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						
						// Blink the time while paused
						startBlinking();
						break;
					}
					
					default:
						break;
				}
				
				// Every state change redraws the list so rows can reflect the new player state;
				// recyclerView is assumed set, as onCreate assigns it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update seek bar with the new position
				if (seekBar != null)
				{
					// The same value drives both the seek bar and the elapsed-time text, so the
					// seek bar max must use the same units; updateSeekBar sets it from
					// getDuration.
					int position = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					logPosition();
				}
			}
			else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				logNowPlayingText();
				
				// Track title changed
				String text = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.NOW_PLAYING_TEXT");
				// Text choice: a non-empty text is shown, except that it becomes "" when the
				// service is stopped and the title does not already read no_track. A null or empty
				// text becomes the no_track string.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if (!"juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR".equals(action))
			{
				// Error
				String errorMessage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.ERROR_MESSAGE");
	
				// Show the error in the UI
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			shouldResumePlayback();
		}
	}
	
	/**
	 * Applies the results of the playlist manager service: a loaded or expanded playlist replaces
	 * the local one, and a missing saved playlist triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// If we're already playing the playlist, we should avoid un-shuffling it
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
				
				// Preserve any old shuffle or repeat values when loading from disk, since modes are not stored in file
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
					
				// Get playlist from playlist manager singleton
				Playlist playlistFromManager = Audio304468_PlaylistManager.getPlaylist();
				if (playlistFromManager != null)
				{
					playlist = playlistFromManager;
					
					// Restore repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Order matters: the service first gets the new list with its current index
					// realigned, then the adapter shows it, then the mode icons are drawn from
					// preferences.
					transferPlaylistToService(playlist);
				
					bindPlaylistAdapter();
					
					// Draw the shuffle and repeat button
					updateModeIndicators();

					// Keep this new list around.
					savePlaylistFile();
					
					// Because samePlaylist is false when audioService is null, the service is
					// dereferenced here only when bound; its start position is reset to 0.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					logPlaybackStarted();
					updateSeekBar();
					logPosition();

					// If the service is paused on this playlist, the time starts blinking again on
					// the newly bound list.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
					
					shouldResumePlayback();
				}
			}
			else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// We didn't get a playlist loaded, so expand it
				expandPlaylist();
			}
			else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// If we're already playing the playlist, we should avoid un-shuffling it
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
				
				// Preserve any old shuffle or repeat values when loading from disk, since modes are not stored in file
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				// Get playlist from playlist manager singleton
				Playlist playlistFromManager = Audio304468_PlaylistManager.getPlaylist();
				if (playlistFromManager != null)
				{
					playlist = playlistFromManager;
					
					// Restore repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					transferPlaylistToService(playlist);
				
					bindPlaylistAdapter();
					
					// Draw the shuffle and repeat button
					updateModeIndicators();
	
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					shouldResumePlayback();
				}
				
				hideRefreshOption();
			}
			else if (!"juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Error
				String statusText = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// PlaylistStatus.valueOf throws when the extra does not name one of its
					// constants; only ERROR_EXPANDING has an effect, hiding the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshOption();
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's outcomes; neither action changes activity
	 * state or shows anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if (!"juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Errors are not reported to the user
				"juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Connection to AudioService: on connect it stores the service, refreshes the seek bar and
	 * reconciles the local playlist with the service's.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Update buttons and title
			updateSeekBar();
			logPosition();
			
			// A paused player resumes the time blink as soon as the activity binds to it.
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}
	       
			// Reconcile playlists
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// Reconciling: if the service already holds a non-empty list that isSame matches,
				// the activity adopts the service's instance so both share one object. A different
				// non-empty list is left alone. A null or empty service list receives the local
				// playlist.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSame(serviceList))
					{
						// Use the service's copy of the playlist
						playlist = serviceList;
						audioService.startPosition = 0;
						// shouldResumePlayback returns false, so the service is told not to resume
						// here.
						audioService.setResumePlayback(shouldResumePlayback());
						shouldResumePlayback();
						
						// The adapter is pointed at the adopted service instance so list rows read
						// the same object the player advances.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// Pass playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(shouldResumePlayback());
				}
				
				shouldResumePlayback();
				
				// A pending auto start plays track 0 once a playlist and a bound service are both
				// available, then clears itself.
				if (autoStartPending)
				{
					playTrackAt(0);
					autoStartPending = false;
				}
			}
			
			// Update shuffle and repeat indicators
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService still points at the last instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it selects this activity's cache file by name.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCache("Audio304468_cache.dat");
			shouldResumePlayback();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Losing the cache service drops playlistHolder along with the bound flag.
			playlistHolder = null;
			shouldResumePlayback();
		}
	};
	
	/**
	 * BlinkTask repeatedly runs this runnable; each run applies blinkOn and then flips it, so
	 * successive runs alternate between hiding and showing the elapsed time.
	 */
	private BlinkTask blinkTask = new BlinkTask(new Runnable()
	{
		@Override
	    public final void run()
	    {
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
				
				blinkOn = !blinkOn;
			}
	    }
	});
	
	/**
	 * Keeps the seek bar and elapsed time in step with the player while it plays, rescheduling
	 * itself every second.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				// Figure out the current position of the audio service
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the player has none. The bar is still given -1, which
					// SeekBar clamps to its minimum, and the text shows 0:00.
					if (position != -1)
					{
						// Set seek bar progress and elapsed time
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// If we're still playing, update again in a second
					if (audioService.isPlaying())
					{
						// Reposted on the seek bar itself, and only while isPlaying is true, so
						// the loop ends when playback pauses or stops. It also ends when onStop
						// nulls seekBar, because the next run then takes the logging branch
						// without reposting.
						seekBar.postDelayed(this, 1000L);
					}
				}
				else
				{
					logPosition();
				}
			}
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio304468_activity_title);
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

	/**
	 * The parent class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parents = getResources().getStringArray(R.array.activity_000_classes);
		return parents;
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returns from the system write-settings screen. The result code is not used; the grant is
	 * checked directly with canWriteSettings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			// User has come back from WRITE_SETTINGS permission page in the settings,
			// so re-check the permissions now.
			
			if (canWriteSettings())
			{
				// If this is still a pending request, we will now have permission to
				// retry it
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				// Clear pending state and do nothing.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Predefined view click handlers
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play button
				if (audioService != null)
				{
					// Pass playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
			
					// Play
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause button
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				// Stop
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous button
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					// Back up the track position
					playlist.previous();
					
					// Update view
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			else if (id == R.id.next)
			{
				// Next button
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					// Advance the track position
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					// Update view
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle mode button
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat mode button
				Playlist.RepeatMode repeat = loadRepeatMode();
				
				// Cycle to next repeat state
				switch (repeat)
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get the index of the item selected from the itemId
		int indexForContextMenuItemSelected = item.getItemId();
		
		if (indexForContextMenuItemSelected != -1)
		{
			// Now find out what was selected from the groupId
			switch (item.getGroupId())
			{
				// Group 1 (and likewise 2 and 3): setting a sound first needs the write-settings
				// grant; only after that is the storage permission requested. Both paths remember
				// the request type and track index.
				case 1:
					// Context menu ringtone 
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_RINGTONE, indexForContextMenuItemSelected);
						}
						else
						{
							requestWriteSettings(PERMISSION_REQUEST_RINGTONE, indexForContextMenuItemSelected);
						}
					}
					break;
					
				case 2:
					if (notificationEnabled)
					{
						// Context menu notification sound
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, indexForContextMenuItemSelected);
						}
						else
						{
							requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, indexForContextMenuItemSelected);
						}
					}
					break;
					
				case 3:
					if (alarmEnabled)
					{
						// Context menu alarm sound 
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_ALARM, indexForContextMenuItemSelected);
						}
						else
						{
							requestWriteSettings(PERMISSION_REQUEST_ALARM, indexForContextMenuItemSelected);
						}
					}
					break;
					
				case 4:
					if (shareEnabled)
					{
						// Context menu share
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(indexForContextMenuItemSelected);
							if (selectedItem != null)
							{
								String sharedText = buildNowPlayingText(selectedItem);
								
								// Build a default message if track title is no good
								if (sharedText.length() == 0)
								{
									// An item that yields no text (no title and no URI) still
									// shares a default listening_to message naming the app.
									sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
						
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
					
				// Track info only records the item and shows the progress dialog; onPrepareDialog
				// for dialog 3 starts the loader that fills the info dialog.
				case 6:
					// Context menu track info
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(indexForContextMenuItemSelected);
						if (selectedItem != null)
						{
							selectedItem.trackType.isLiveStream();
							pendingTrack = selectedItem;
							showDialog(3);
						}
					}
					break;
					
				// Groups 11 and 12 download only cacheable, non-live items. They use the bound
				// cache service when present; otherwise they start AudioCacheService with a
				// DOWNLOAD intent whose AUTOPLAY extra matches the third download argument.
				case 11:
					// Context menu download and play
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(indexForContextMenuItemSelected);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(selectedItem.uri, false, true);
							}
							else
							{
								Intent serviceIntent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
							
							eventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				
				case 12:
					// Context menu download without playing
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(indexForContextMenuItemSelected);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(selectedItem.uri, false, false);
							}
							else
							{
								Intent serviceIntent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					// Context menu cancel download
					if (playlist != null && cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(indexForContextMenuItemSelected);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				
				// Groups 14 and 15 both play the selected track and log the same event.
				case 14:
					playTrackAt(indexForContextMenuItemSelected);
					eventName();
					this.getActivityTitleForAnalytics();
					break;
					
				case 15:
					playTrackAt(indexForContextMenuItemSelected);
					eventName();
					this.getActivityTitleForAnalytics();
					break;
				
				// Pause (and stop below) acts only when the selected row is the service's current
				// track in this same playlist. Resume is turned off first.
				case 16:
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(indexForContextMenuItemSelected))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
					
				case 17:
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(indexForContextMenuItemSelected))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean needUpdate;
						
						// Rewinding the playing track seeks the player to 0 and zeroes its cached
						// progress. For any other row only the cached progress is zeroed, which
						// needs the cache service. The list is redrawn only when something
						// changed.
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(indexForContextMenuItemSelected))
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							
							// Rewind the current track
							audioService.seekTo(0);
							
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getItemUri(indexForContextMenuItemSelected), 0);
							}
							
							needUpdate = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(indexForContextMenuItemSelected), 0);
							needUpdate = true;
						}
						else
						{
							needUpdate = false;
						}
						
						if (needUpdate)
						{
							// Notify list view of data changed so it fetches progress again
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				
				case 19:
					// Context menu delete
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(indexForContextMenuItemSelected);
						if (selectedItem != null)
						{
							// Delete this item's cached file
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(selectedItem.uri);
							}
							else
							{
								Intent serviceIntent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", selectedItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				
				default:
					// Unknown groups fall through to the base class; every handled group returns
					// true even when its guard skipped the action.
					return super.onContextItemSelected(item);
			}
			// The index has been handled
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ViewStub viewStub;
		
		// Set title right away
		this.setToolbarTitle(R.string.Audio304468_activity_title);

		// Inflate controls
		viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			
			// With NO_ID the inflated root keeps the id from its own layout rather than taking the
			// stub's id.
			viewStub.setInflatedId(View.NO_ID);
			View container = viewStub.inflate();
			if (container == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Setup player controls
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; later code calls getAdapter on it without a
		// null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		
		// Use this setting to improve performance if changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		
		// Set linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set theme index
		if (themeIndex == -1)
		{
	    	themeIndex = AppUtils.getThemeIndex(this);
		}
		
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// If we were showing track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// Keys here mirror those written by onSaveInstanceState, including this one for
			// lastBadStreamUrl.
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

			// If track info was still loading
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Info counts as pending if it was loading or already shown; this forces a zero max
			// age on the playlist load below.
			trackInfoPending = pendingTrack != null || showingTrackInfo;
			
			// Last track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Last status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// If progress was pending
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			// If we need a refresh action
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// If this playlist could expand
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		autoStartPending = false;
		
		// If neither the playlist loader nor the playlist expander is running, we can restore directly
		if (!Audio304468_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio304468_track_types, R.array.Audio304468_track_files);
	
			if (playlistExpandable)
			{
				// We'll show a refresh button while we get the playlist.
				needRefreshAction = true;
				
				// 24 hours stale, unless track info is being shown
				long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
				
				// Fetch the playlist we saved on the last run
				Intent serviceIntent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.action.LOAD", null, this, Audio304468_PlaylistManager.class);
	            serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304468_playlist.json");
	            serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	            startService(serviceIntent);
			}
			else
			{
				// Build the playlist directly from resources
				Playlist.PlaylistExpander returnPlaylistBuilder = new Playlist.PlaylistExpander(this);
				// The folder must match the one in expandPlaylist. Asset track info and setAsSound
				// resolve files against playlist.folder.
				returnPlaylistBuilder.path = "Audio304468/playlist_786943_547916_304468";
				
				// The non-expandable playlist is built straight from the files, titles,
				// descriptions and types arrays, with modes from preferences and this class named
				// as owner.
				Playlist.PlaylistExpander trackListBuilder = returnPlaylistBuilder.fromResources(this, R.array.Audio304468_track_files, R.array.Audio304468_track_titles, R.array.Audio304468_track_descriptions, R.array.Audio304468_track_types);
				
				trackListBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackListBuilder.shuffleMode = loadShuffleMode();
				trackListBuilder.repeatMode = loadRepeatMode();
				trackListBuilder.ownerClassName = getClass().getName();

				playlist = trackListBuilder.build();
				
				bindPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start while the manager is busy, the flags are recomputed; on
				// recreation they were already restored from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio304468_track_types, R.array.Audio304468_track_files);
			}
			
			// An expansion in flight shows the refresh spinner, or queues it until the menu
			// exists.
			if (Audio304468_PlaylistManager.isExpanding(this))
			{
				showRefreshOption();
			}
		}
		
		// Control media with volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		findViewById(R.id.contentAdLayout);
		AdInitializer.initialize();
		
		// Save orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Set initial theme and color; will be updated when toolbar color is fetched.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// OK and cancel both clear showingTrackInfo so the dialog is not
							// treated as open after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
	            dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Canceled by user, cancel the info task
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is on, the share item is forced onto the toolbar with its icon; otherwise
		// it is removed.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Handle refresh option
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) 
			{
				showRefreshOption();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handledByThisActivity = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handledByThisActivity = true;
				break;
				
			// Refresh first stores the scroll position and player state, then rebuilds the
			// playlist through the manager's expand action.
			case R.id.refresh:
				// Save current context in playlist
				savePlaylistState();
				
				expandPlaylist();
				
				eventName();
				getActivityTitleForAnalytics();
				
				handledByThisActivity = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handledByThisActivity = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handledByThisActivity = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handledByThisActivity = true;
				}
				break;
    
			case R.id.share:
				String nowPlaying = "";
				// With a current track in the service, the text is listening_to with the
				// now-playing text, skipped when it equals no_track. The URI is appended for
				// remote items, so title "T" with URI "U" gives the formatted text followed by "
				// U".
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0)
					{
						if (!trackName.equals(getString(R.string.no_track)))
						{
							nowPlaying = getString(R.string.listening_to, trackName);
						}
					}

					AudioItem fromTrack = audioService.getCurrentItem();
					if (fromTrack != null && fromTrack.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += fromTrack.uri;
					}
				}
				else
				{
					// Without service playback, the local current item is described by
					// buildNowPlayingText; an index of -1 leaves the text empty.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(currentItem);
					}
				}
				
				// Build a default message if track title is no good
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				
				handledByThisActivity = true;
				break;
				
			// The shuffle choices do not mark the item handled, so they are also passed to the
			// base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				
				handledByThisActivity = true;
				break;
				
			default:
				break;
		}

		return handledByThisActivity || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Prep all current track info
				
				TextView trackInfoText;
				int visible;
				
				// Title (should always be visible)
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (trackInfoText != null)
				{
					// The title row is always shown, falling back to the track_has_no_title string
					// when the title is null or empty.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						trackInfoText.setText(trackInfoTitle);
					}
					else
					{
						trackInfoText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Artist hidden if blank
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					visible = View.VISIBLE;
					
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(visible);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(visible);
					}
					if (trackInfoText != null)
					{
						trackInfoText.setText(trackInfoArtist);
						trackInfoText.setVisibility(visible);
					}
				}
				else
				{
					visible = View.GONE;
					
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(visible);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(visible);
					}
					if (trackInfoText != null)
					{
						trackInfoText.setVisibility(visible);
					}
				}
				
				// Album hidden if blank
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					visible = View.VISIBLE;
					
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(visible);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(visible);
					}
					if (trackInfoText != null)
					{
						trackInfoText.setText(trackInfoAlbum);
						trackInfoText.setVisibility(visible);
					}
				}
				else
				{
					visible = View.GONE;
					
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(visible);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(visible);
					}
					if (trackInfoText != null)
					{
						trackInfoText.setVisibility(visible);
					}
				}
				
				// Year hidden if blank
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					visible = View.VISIBLE;
					
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(visible);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(visible);
					}
					if (trackInfoText != null)
					{
						trackInfoText.setText(trackInfoYear);
						trackInfoText.setVisibility(visible);
					}
				}
				else
				{
					visible = View.GONE;
					
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(visible);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(visible);
					}
					if (trackInfoText != null)
					{
						trackInfoText.setVisibility(visible);
					}
				}
				
				// Shoutcast hidden if blank
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					visible = View.VISIBLE;
					
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(visible);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(visible);
					}
					if (trackInfoText != null)
					{
						trackInfoText.setText(trackInfoShoutcast);
						trackInfoText.setVisibility(visible);
					}
				}
				else
				{
					visible = View.GONE;
					
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(visible);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(visible);
					}
					if (trackInfoText != null)
					{
						trackInfoText.setVisibility(visible);
					}
				}
				
				// Description hidden if blank
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					visible = View.VISIBLE;
					
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(visible);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(visible);
					}
					if (trackInfoText != null)
					{
						trackInfoText.setText(trackInfoDescription);
						trackInfoText.setVisibility(visible);
						
						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout gives the text its
							// height. The saved offset applies after recreation, while
							// showTrackInfo resets it to 0 for a new dialog.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					visible = View.GONE;
					
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(visible);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(visible);
					}
					if (trackInfoText != null)
					{
						trackInfoText.setVisibility(visible);
					}
				}
			}
		}
		else if (id == 3)
		{
			// The track is captured in a final local because showTrackInfo clears pendingTrack
			// before the callbacks use it.
			final AudioItem track = pendingTrack;
			if (track != null)
			{
				if (track.trackType.isLiveStream())
				{
					// A live stream whose URI equals lastBadStreamUrl is not queried again, and the
					// dialog shows with an empty result. A null URI takes the same path.
					if (isDifferentFromLastBadUrl(track.uri))
					{
						pendingTrack = track;
						
						StreamInfoTask.TrackInfoListener streamCompletionHandler = new StreamInfoTask.TrackInfoListener()
						{
							@Override
							public void onResult(PlayerResult result)
							{
								// The result is compared by identity with PlayerResult.empty(). An
								// empty answer records the URI as bad, so the next request for it
								// skips the query.
								if (result == PlayerResult.empty()) { lastBadStreamUrl = track.uri; }
								showTrackInfo(track, result);
							}
						};
						
						// Live stream
						StreamInfoTask streamTask = new StreamInfoTask(streamCompletionHandler);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{track.uri});
					}
					else
					{
						showTrackInfo(track, PlayerResult.empty());
					}
				}
				else
				{
					pendingTrack = track;
					
					InfoLoadTask.TrackInfoListener localCompletionHandler = new InfoLoadTask.TrackInfoListener()
					{
						@Override
						public void onResult(PlayerResult result)
						{
							showTrackInfo(track, result);
						}
					};
					
					// Bundled files are read through an asset file descriptor; any other non-live
					// track is queried by URI.
					if (track.isAsset())
					{
						// File bundled in the assets
						AssetInfoTask assetTask = new AssetInfoTask(localCompletionHandler);
						trackInfoTask = assetTask;
						
						try
						{
							String fileUri = track.uri;
							String folder = playlist.folder;
							// Path example: folder "A" and URI "x.mp3" give "A/x.mp3"; a null or
							// empty folder leaves just "x.mp3". The folder must match the one used
							// when the playlist was built.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// Opening the asset failed, so the task and the track are dropped and the
							// info is shown with an empty result. This is posted because this code runs
							// while dialog 3 is being prepared.
							trackInfoTask = null;
							pendingTrack = null;
							
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
								    public final void run()
									{
							   			showTrackInfo(track, PlayerResult.empty());
									}
								});
							}
						}
					}
					else
					{
						// Remote file
						RemoteInfoTask remoteTask = new RemoteInfoTask(localCompletionHandler);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{track.uri});
					}
				}
			}
			else
			{
				// Without a pending track, for example after recreation with none saved, the
				// progress dialog is removed and an error toast shown. Both are posted so they run
				// after this prepare call returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
					    public final void run()
						{
							removeDialog(3);
							Toast.makeText(Audio304468.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				       }
					});
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the currently selected shuffle mode in the popup
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu modes = shuffle.getSubMenu();
			if (modes != null)
			{
				Playlist.ShuffleMode mode = loadShuffleMode();
				MenuItem selected = modes
					.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (selected != null)
				{
					selected.setChecked(true);
				}
			}
		}

		// Check the currently selected repeat mode in the popup
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu modes = repeat.getSubMenu();
			if (modes != null)
			{
				Playlist.RepeatMode mode = loadRepeatMode();
				int lookup;
				switch (mode)
				{
					case OFF:
						lookup = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						lookup = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						lookup = R.id.repeat_mode_all;
						break;
					default:
						lookup = R.id.repeat_mode_off;
						break;
				}
				MenuItem selected = modes.findItem(lookup);
				if (selected != null)
				{
					selected.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Reset pending request after processing
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// If we were getting track info
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadStreamUrl);
		
		// If we were showing track info
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Last track info
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// If progress was pending
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		
		// If we need a refresh action
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// If this playlist could expand
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Last status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Refresh preferences in case they've changed in the settings activity
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 go with the bind intent.
			Intent serviceIntent = new Intent("juz.amma.lengkap.juz.amma.lengkap.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
			
			this.bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				registerReceiver(serviceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the manager is busy with it
		if (playlistExpandable && !Audio304468_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}
		
		// Stop CacheStateTask
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// A bind still in flight is undone too. Both flags are cleared so the next onStart binds
		// again.
		if (serviceBound || serviceStarted)
		{
			unbindService(audioServiceConnection);
			
			serviceBound = false;
			serviceStarted = false;
		}

		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clear transient variables to be reinitialized in onStart
		titleView = null;
		seekBar = null;
		
		hideRefreshOption();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackColor, int controlColor)
	{
		// If there was a custom color
		if (toolbarBackColor != -1)
		{
			toolbarColor = toolbarBackColor;

			// Set the music controls bar back
			LinearLayout musicControlView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlView != null)
			{
				musicControlView.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(controlColor);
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
	
	// Responds to a click on an AudioItem in the main list
	@Override
	public final void onTrackClick(int clicked)
	{
		if (clicked >= 0)
		{
			playTrackAt(clicked);
			
			eventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int menuPosition)
	{
		if (playlist != null && playlist.isValidIndex(menuPosition))
		{
			AudioItem selectedItem = playlist.getItem(menuPosition);
			
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				
				// Get track info
				menu.add(6, menuPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhoneHardware())
			{
				menu.add(1, menuPosition, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled)
			{
				menu.add(2, menuPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled)
			{
				menu.add(3, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, appends the URI for shareable
	 * links, and wraps a non-empty result in the listening_to string. For title "T", artist "B"
	 * and year "Y" the inner text is "T (B, Y)"; with only a year it is "T (Y)"; with no title it
	 * is the URI, or "" (then "" is returned).
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying;
		
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				nowPlaying = title;
				
				String albumTitle = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean populatedAlbum = (albumTitle != null && albumTitle.length() > 0);
				boolean populatedArtist = (artist != null && artist.length() > 0);
				boolean populatedYear = (year != null && year.length() > 0);
				
				// Inside the parentheses the parts appear in the order album, artist, year, joined
				// by ", " with no leading separator.
				if (populatedAlbum || populatedArtist || populatedYear)
				{
					// Start us off with a parenthesis for the track info fields
					nowPlaying += " (";
					
					if (populatedAlbum)
					{
						nowPlaying += albumTitle;
						
						if (populatedArtist)
						{
							nowPlaying += ", " + artist;
						}
						if (populatedYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (populatedArtist)
					{
						nowPlaying += artist;
						if (populatedYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (populatedYear)
					{
						nowPlaying += year;
					}
					
					// Close the parenthesis for the track info fields
					nowPlaying += ")";
				}
				
				// Remote items also carry their URI so a shared message links to the source.
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				// Fall back to the source if we don't have a track title
				String source = item.uri;
				if (source != null && source.length() > 0)
				{
					nowPlaying = item.uri;
				}
				else
				{
					nowPlaying = "";
				}
			}
		}
		else
		{
			nowPlaying = "";
		}
		
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}
	
	private void requestStoragePermission(int requestCode, int selectedPlaylistItemIndex)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = selectedPlaylistItemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The dialog callback runs later, so it reads
										// pendingRequestType at click time as the system request
										// code.
										ActivityCompat.requestPermissions(Audio304468.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setAsSound(selectedPlaylistItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setAsSound(selectedPlaylistItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setAsSound(selectedPlaylistItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	// Fills in the track info fields from the item and its stream metadata
	private void setTrackInfo(AudioItem itemBeingQueried, PlayerResult result)
	{
		if (result != null && result != PlayerResult.empty())
		{
			String newline = System.getProperty("line.separator");
			
			// Build title from playlist and stream responses
			if (result.getSongTitle().length() > 0)
			{
				trackInfoTitle = itemBeingQueried.title + newline + newline + result.getSongTitle();
			}
			else
			{
				trackInfoTitle = itemBeingQueried.title;
			}
			
			// Other metadata comes from the server
			trackInfoShoutcast = new StringBuilder()
					.append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = itemBeingQueried.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = itemBeingQueried.description;
	}

    void showTrackInfo(final AudioItem itemBeingQueried, final PlayerResult result)
	{
		// Clear out task and info first
    	trackInfoTask = null;
    	pendingTrack = null;
		
	    if (handler != null)
		{
	   		handler.post(new Runnable()
	       	{
	    		@Override
				public void run()
				{
			    	// Remove old dialog
	    			removeDialog(3);
	    			
	    			setTrackInfo(itemBeingQueried, result);
    				
    		    	// Show dialog
        			trackInfoScrollY = 0;
    				showingTrackInfo = true;
	    			showDialog(2);
	    			
	    			isDifferentFromLastBadUrl(itemBeingQueried.uri);
				}
			});
		}
    }
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Update in the playlist
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// And keep the service's playlist up to date
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		
		// Update the button bar
		updateShuffleIndicator(mode);
		
		// Remember the new mode
		SharedPreferences preferences = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("PLAYLIST_MODE", mode.name());
				preferencesEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Keep current service up to date
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		// Update in the current playlist
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		// Update the button bar
		updateRepeatIndicator(mode);
		
		// Remember the new mode
		SharedPreferences preferences = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("REPEAT_MODE", mode.name());
				preferencesEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && isPlayingCurrentPlaylist())
		{
			// Playing widget icons
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Paused widget icons
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean logPlaybackStarted()
	{
		return true;
	}

	private boolean isDifferentFromLastBadUrl(String uri)
	{
		// True for a non-null URI that differs from lastBadStreamUrl; a null URI counts as not
		// different.
		return uri != null && !uri.equals(lastBadStreamUrl);
	}
	
	private boolean isCachedFileAvailable(String source)
	{
		return cacheService != null && source != null && source.length() > 0 && new File(cacheService.getFilePath(source)).exists();
	}
	
	private void requestWriteSettings(int requestCode, int selectedPlaylistItemIndex)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = selectedPlaylistItemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:juz.amma.lengkap.juz.amma.lengkap"));
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showToast(String showString)
	{
		if (showString != null && showString.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(showString);
				toast.show();
			}
		}
	}
	
	// Moves the loaded playlist to the service, keeping the current track where possible
	private void transferPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			
			if (currentPlaylist != null)
			{
				if (!currentPlaylist.equals(playlist))
				{
					if (!currentPlaylist.isSame(newPlaylist))
					{
						return;
					}
					
					// If the current track matches the current track in the current playlist, use it.
					int newStartingTrackIndex = currentPlaylist.getCurrentIndex();
					// When the service's list has no current index, or its current item differs
					// from the player's, the player's item is searched in the new list first by
					// all fields and then by URI. For example, a track found at position 5 becomes
					// the new current index.
					if (newStartingTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newStartingTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentFromService = audioService.getCurrentItem();
						if (currentFromService != null)
						{
							// First see if we can find a match by comparing all fields
							newStartingTrackIndex = newPlaylist.indexOf(currentFromService);
							
							if (newStartingTrackIndex == -1)
							{
								// Try comparing just the URI
								newStartingTrackIndex = newPlaylist.indexOfUri(currentFromService.uri);
							}
						}
						else
						{
							newStartingTrackIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(newStartingTrackIndex))
					{
						newPlaylist.setCurrentIndex(newStartingTrackIndex);
					}
				}
				
				// Keep player state
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private static boolean logPosition()
	{
		return false;
	}

	private void applyThemeColors(int controlColor)
	{
		if (controlColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = controlColor;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		
		// Playback buttons, title and times use primaryColor; the shuffle and repeat icons start
		// with secondaryColor until updateModeIndicators recolours them for the active mode.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		
		TextView trackTime = (TextView)findViewById(R.id.time_current);
		if (trackTime != null)
		{
			trackTime.setTextColor(primaryColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(primaryColor);
		}
	}
	
	private void setAsSound(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem;
				
				// Only set if we had a valid item
				if (playlist.isValidIndex(trackIndex))
				{
					selectedItem = playlist.getItem(trackIndex);
				}
				else
				{
					selectedItem = null;
				}
				
				if (selectedItem != null)
				{
					if (selectedItem.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						
						// Pass the AudioItem
						serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
						
						// Pass the audio folder
						serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						
						// Save the requested ringtone type
						serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
						
						startService(serviceIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String display)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(display);
		}
	}

	private static boolean logNowPlayingText()
	{
		return true;
	}
	
	private void playTrackAt(int trackIndex)
	{		
		// Update the playlist's internal index
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// Only play if we had a valid item
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null && audioService != null)
		{
			// Pass relevant playlist to the service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			
			// Nulling titleView makes the next updateSeekBar fetch the title again and set it from
			// the service's now-playing text.
			titleView = null;

			// If the service is not bound yet, it is bound with the same play intent; otherwise
			// the seek bar is refreshed immediately.
			if (!serviceBound)
			{
				serviceStarted = true;
				this.bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	private void setCurrentTimeText(String display)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(display);
		}
	}

	private static boolean shouldResumePlayback()
	{
		return false;
	}
	
	private static String eventName()
	{
		String eventName = "Audio";
		
		return eventName.toLowerCase() + "_event";
	}
	
	private String soundTypeName(int soundType)
	{
		String typeName;
		
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return typeName;
	}
	
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	private void expandPlaylist()
	{
		Intent expandPlaylistIntent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio304468_PlaylistManager.class);
		
		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
		pb.path = "Audio304468/playlist_786943_547916_304468";
		pb.loadMode = Playlist.LoadMode.AUTOMATIC;
		
		// Use shuffle and repeat modes, or the defaults if not saved in preferences
		pb.shuffleMode = loadShuffleMode();
		pb.repeatMode = loadRepeatMode();
		
		pb.ownerClassName = this.getClass().getName();
		
		Audio304468_PlaylistManager.setPlaylist(pb.build());
		
		expandPlaylistIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304468_track_files);
		expandPlaylistIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304468_track_titles);
		expandPlaylistIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304468_track_descriptions);
		expandPlaylistIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304468_track_types);
		expandPlaylistIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304468_playlist.json");
		expandPlaylistIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandPlaylistIntent);
		showRefreshOption();
	}
	
	private void bindPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			// Create an adapter if we haven't had one already.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio304468));
			}
			else
			{
				// Since we updated the item list, update the reference to it from the existing adapter.
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// Scroll to the saved list position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int scrollTo = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(scrollTo);
				}
			}
			
			if (autoStartPending && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				// && binds tighter than ||, so track 0 plays when the player is stopped, or when
				// it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
				autoStartPending = false;
			}
		}
	}
	
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences preferences = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences preferences = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// Save the first completely visible position
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION)
			{
				firstIndex = 0;
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex", firstIndex);
					
					if (playlist != null)
					{
						// Save the playlist's state
						preferencesEditor.putString("playerState", playlist.playerState.name());
						
						// Save the current index
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					preferencesEditor.commit();
				}
			}
		}
	}

	protected final boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	// Shows the time and stops it blinking
	private void stopBlinking()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhoneHardware()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshOption()
	{
	    if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			// Show it once the menu is created
			progressPending = true;
		}
	}

	private void hideRefreshOption()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack())
				{
					// Get max from service player
					seekBar.setMax(audioService.getDuration());
					
					// Fill in latest track name
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Set progress to current position, if available
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Show total time
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// Get new progress updates every second
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Seek in response to user interaction
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								// Seek the player to the new position
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
	
					@Override
					public final void onStartTrackingTouch(SeekBar bar) { }
	
					@Override
					public final void onStopTrackingTouch(SeekBar bar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	private void savePlaylistFile()
	{
		Intent savePlaylistIntent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304468.PlaylistManager.action.SAVE", null, this, Audio304468_PlaylistManager.class);
		savePlaylistIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304468_playlist.json");
		
		Audio304468_PlaylistManager.setPlaylist(playlist);
		startService(savePlaylistIntent);
	}
	
	// Blinks the time while paused
	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}
	
	private void updateModeIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}
	
	// Reconciles cache item states with the playlist and the player
	final class CacheStateTask extends AsyncTask
	{
		Audio304468 owner;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			if (owner.playlist != null && owner.cacheService != null)
			{
				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean shouldAutoDownload = CachePrefs.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean playingCurrentPlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared against an empty
					// item, so none counts as current.
					AudioItem currentItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = owner.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String source = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);

							if (owner.cacheService.isTracked(source))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(source);
								// A completed entry whose file is gone, or any completed entry
								// while caching is disabled, is marked incomplete.
								if (cacheItem.complete && !(cachingEnabled && owner.isCachedFileAvailable(source)))
								{
									// The cached file is gone, so forget it
									owner.cacheService.setComplete(source, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, queued entries start downloading,
								// skipping non-cacheable items and live streams.
								if (shouldAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Never download live streams
									if (item.isCacheable() && !item.trackType.isLiveStream())
									{
										owner.cacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrent))
								{
									// It was previously playing but now it's not
									owner.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. It is counted as a change each
							// pass, even if unchanged.
							if (playingCurrentPlaylist && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(source, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										owner.cacheService.setStatus(source, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(source, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int trackCount = owner.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String source = item.uri;
							if (owner.cacheService.isTracked(source) && owner.cacheService.getCacheItem(source).complete && !(cachingEnabled && owner.isCachedFileAvailable(source)))
							{
								// The cached file is gone, so forget it
								owner.cacheService.setComplete(source, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}
		    return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				// Update list view
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
