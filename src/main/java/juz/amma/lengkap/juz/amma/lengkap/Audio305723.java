package juz.amma.lengkap.juz.amma.lengkap;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as its own click listener for the control bar buttons and as the track click and context
 * menu listener passed to PlaylistAdapter in setupAdapter.
 */
public class Audio305723 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Codes 1 to 3 travel both as permission request codes and as switch keys that map to a
	 * RingtoneManager type; REQUEST_WRITE_SETTINGS uses a separate value so onActivityResult can
	 * tell the system settings screen apart from them.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs: showDialog(DIALOG_PROGRESS_SPINNER) starts a track info fetch
	 * in onPrepareDialog, and DIALOG_TRACK_INFO displays what the fetch produced.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_SPINNER = 3;

	/**
	 * Group ids are what onContextItemSelected switches on; the menu item id of each entry carries
	 * the track position, so the same position can appear under several groups.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	/**
	 * Preferences file shared by getRepeatMode, getShuffleMode, setRepeatMode and setShuffleMode;
	 * the stored values are enum names, so renaming an enum constant breaks reading an older saved
	 * value.
	 */
	private static final String AUDIO_PREFS_NAME = "juz.amma.lengkap.juz.amma.lengkap.AudioActivity";
	/**
	 * PREF_PLAYLIST_MODE holds the shuffle mode name, not a playlist.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Extras on intents sent to AudioService; EXTRA_TRACK_INDEX is an index into the playlist
	 * handed to the service just before the intent is sent.
	 */
	private static final String EXTRA_TRACK_INDEX = "juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE";

	/**
	 * Actions broadcast by the audio service; onStart registers all five on one filter and
	 * AudioServiceReceiver tells them apart by action string.
	 */
	private static final String STATE_CHANGED_BROADCAST_ACTION = "juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_BROADCAST_ACTION = "juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_BROADCAST_ACTION = "juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED";
	private static final String TRACK_BROADCAST_ACTION = "juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED";
	private static final String ERROR_BROADCAST_ACTION = "juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR";

	/**
	 * Results of SetRingtoneService, received by SetRingtoneReceiver.
	 */
	private static final String ACTION_RINGTONE_SET = "juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR = "juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR";

	/**
	 * Results of the playlist manager service, received by PlaylistManagerReceiver; LOADED and
	 * EXPANDED carry no playlist, which is fetched afterwards from
	 * Audio305723_PlaylistManager.getCurrentPlaylist().
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.broadcast.ERROR";

	/**
	 * The LOAD, SAVE and EXPAND requests all name the same file, so a playlist saved after
	 * expanding is the one a later LOAD reads back.
	 */
	private static final String EXTRA_FILENAME = "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_FILENAME = "Audio305723_playlist.json";

	/**
	 * Shared by every instance; used only to answer isParentReachable.
	 */
	private static AndromoActivity.AndromoHelper andromoHelper = new AndromoActivity.AndromoHelper();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio305723_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Lowercases the type name, giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean firstRun = true;
	private int toolbarColor;
	/**
	 * -1 means the theme index has not been read yet; onCreate fills it once and the share text
	 * uses it to look up the app name.
	 */
	private int themeIndex = -1;
	/**
	 * Last text written to the track title, kept even when the view is missing so
	 * onSaveInstanceState can store it and the receiver can compare it against the no_track
	 * string.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * The pair is -1 when nothing is pending; it is set before any permission dialog or request
	 * and cleared once the service has been started or the user declines, so onActivityResult
	 * resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Replaced wholesale by playlist manager broadcasts and, in onServiceConnected, by the
	 * service's own instance when isSame holds.
	 */
	private Playlist playlist;
	/**
	 * True when the track resource arrays describe a playlist that needs expanding; decides
	 * between the manager service path and the direct resource build in onCreate, and whether
	 * onStop saves the playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next setupAdapter or onServiceConnected plays track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	/**
	 * Both colours are placeholders until applyColors replaces them from the toolbar theme or the
	 * palette swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the activity, so posted runnables run on the main thread; task listeners use it
	 * to defer dialog changes.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Request codes 1 to 3 also serve as permission request codes, so a grant resumes the matching
	 * sound type. pendingPosition holds the track position chosen in the context menu, not a
	 * type. Pending state is cleared on every path, including a denial and codes that go to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is ignored: the write permission is re-checked directly, and if it is
		// now granted the saved sound type and position continue into the storage permission step;
		// otherwise the pending pair is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		// The superclass sees every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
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
		setToolbarTitle(R.string.Audio305723_activity_title);

		/* Lazy load the layout with player controls at the bottom of the screen. */
		ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);
		// The music_controls stub is inflated at once rather than lazily so the buttons looked up
		// below exist.
		if (stubView != null)
		{
			stubView.setLayoutResource(R.layout.music_controls);

			// With NO_ID the inflated layout keeps the id from its own root instead of taking an
			// id from the stub.
			stubView.setInflatedId(View.NO_ID);

			View permanentView = stubView.inflate();

			// If inflation yields nothing the stub is hidden so no empty space is left for the
			// controls.
			if (permanentView == null)
			{
				stubView.setVisibility(View.GONE);
			}
		}

		// The button fields are declared further down and are null on a fresh instance; every
		// later lookup below is null-guarded because the layout may lack any control.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView, which lets it skip relayout on adapter
		// updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
		{
			themeIndex = AppUtils.getThemeIndex(this);
		}

		// Becomes true when a fetch was interrupted by recreation (a pending item was saved) or
		// the info dialog was open; it shortens the cache age passed to the playlist manager.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadStreamUrl = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

			// A saved pending item alone counts as getting track info, even if the dialog flag was
			// false.
			gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			// Restores the title text so the control bar shows the same status after recreation.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		pendingAutoPlay = false;
		// A load already in progress is left running; a new LOAD is sent only when the manager is
		// idle.
		if (!Audio305723_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio305723_track_types, R.array.Audio305723_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The maximum cache age defaults to 0 and becomes 86400000 ms, which is 24 hours,
				// only when no track info dialog is showing or being fetched.
				long maxAge = 0L;

				if (!showingTrackInfo && !gettingTrackInfo)
				{
					maxAge = 86400000L;
				}

				// The load runs in Audio305723_PlaylistManager; its LOADED or NOT_LOADED broadcast
				// is handled by PlaylistManagerReceiver, which installs the playlist or starts an
				// expansion.
				Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.action.LOAD", null, this, Audio305723_PlaylistManager.class);
				intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

				/* Let the playlist manager know how old a cached playlist can be before it is re-expanded. */
				intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with shuffle and repeat taken from preferences, and the adapter is attached
				// right away.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio305723/playlist_786943_547916_305723";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio305723_track_files,
					R.array.Audio305723_track_titles,
					R.array.Audio305723_track_descriptions,
					R.array.Audio305723_track_types);

				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();
				setupAdapter();
			}
		}
		else
		{
			// On a restored instance the saved flags are kept; on a fresh one they are recomputed
			// because the branch above was skipped.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio305723_track_types, R.array.Audio305723_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is expanding, the refresh progress is requested now; when the menu is
			// not built yet, showRefreshItem only records startProgressWhenReady for
			// onCreateOptionsMenu.
			if (Audio305723_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);

		AdInitializer.initialize();

		// The current rotation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyColors to derive colours from the toolbar theme because no palette swatch
		// has arrived yet.
		applyColors(-1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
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

	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested turns true when
	 * bindService is called, so a second onStart or playTrack before the connection arrives does
	 * not bind again.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Set by cacheConnection's callbacks; every use of audioCacheService is null-checked and falls
	 * back to an intent when it is missing.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheServiceProxy cacheConnectionBinder;

	/**
	 * These flags gate which context menu entries and options menu items are offered; they are
	 * true here and nothing in this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareShowAsAction = true;

	/**
	 * Toggled by the blink runnable on each tick to alternate the current time text between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Views are looked up lazily; seekBar and trackTitleView are cleared in onStop so the next
	 * start finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancelling the info task and dropping the pending item stops a fetch that belongs to the
		// destroyed instance; the item was already written to the bundle by onSaveInstanceState,
		// which runs before destruction.
		if (showTrackInfoAsyncTask != null)
		{
			showTrackInfoAsyncTask.cancel(true);
			showTrackInfoAsyncTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is going through a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a fetch still in flight stores the pending item; onCreate treats its presence as
		// getting track info.
		if (pendingTrackItem != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadStreamUrl);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is captured only while the info dialog is visible; otherwise the key
		// is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding starts the service if needed; the START action intent also carries player type
		// 0.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent playIntent = new Intent("juz.amma.lengkap.juz.amma.lengkap.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, which pairs with onStop
		// unregistering it and nulling the field.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(STATE_CHANGED_BROADCAST_ACTION);
			filter.addAction(NOW_PLAYING_BROADCAST_ACTION);
			filter.addAction(POSITION_BROADCAST_ACTION);
			filter.addAction(TRACK_BROADCAST_ACTION);
			filter.addAction(ERROR_BROADCAST_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the service connects this only disables the seek bar; onServiceConnected calls it
		// again once audioService is set.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back through the manager on every stop unless a save
		// is already running.
		if (playlistExpandable && !Audio305723_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}

		// The sync task loop checks isCancelled per track, so cancel(true) also ends it midway.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still in flight is undone too. Unbinding clears both flags so that onStart binds
		// again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing trackTitleView makes the next updateSeekBar refill the title from the service's
		// now playing text.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh progress and clears any deferred request, since the menu may be
		// rebuilt before the next start.
		hideRefreshItem();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void setTrackTitleText(String text)
	{
		// statusText is recorded even when the view is missing, so the value is still saved and
		// restored.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Hands this activity's playlist to the bound service. If the service already holds a playlist
	 * that does not match, the new one is accepted only when isSame holds for the old one. Otherwise
	 * the method returns and the service keeps its own playlist.
	 */
	private static void applyPlaylistToService(Audio305723 activity, Playlist playlist)
	{
		if (activity.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null)
			{

				if (!servicePlaylist.equals(activity.playlist))
				{
					if (!servicePlaylist.isSame(playlist))
					{
						return;
					}

					// The service's current index is trusted only if the item at that index is the
					// one the service reports as current; otherwise the current item is looked up
					// in the new playlist by item and then by URI, and -1 results when neither
					// finds it or the service has no current item.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem()))
					{
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An invalid index, such as -1, leaves the new playlist's own current index
					// untouched.
					if (playlist.isValidIndex(currentIndex))
					{
						playlist.setCurrentIndex(currentIndex);
					}
				}

				// The player state is copied whenever the service has a playlist, including when
				// equals succeeded.
				playlist.playerState = activity.audioService.getState();
			}

			// Reached for every hand-over except the early return, including when the service held
			// no playlist yet; the start position is reset to 0 with it.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.startPosition = 0;
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no write-settings grant exists, so it counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// The pending pair is stored before the dialog so the system settings round trip can
		// resume with it in onActivityResult.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for this app's write-settings permission;
							// the package in the URI must be this app's own package name.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:juz.amma.lengkap.juz.amma.lengkap"));
							// The answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			}
		);
	}

	private void requestRingtonePermission(int requestCode, int position)
	{
		// The pending pair is set even on the already-granted path; that path clears it again
		// after starting the service.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale is due, the explanation dialog comes first and its OK
			// button makes the actual request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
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
									// Reads pendingRequestCode at click time, so the grant arrives
									// in onRequestPermissionsResult under the same code as the
									// chosen sound type.
									ActivityCompat.requestPermissions(Audio305723.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					}
				);
			}
			else
			{
				// The request code equals the sound type code, which onRequestPermissionsResult
				// maps back to a RingtoneManager type.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Storage permission is already held, so the sound type is applied immediately; an
			// unknown code does nothing and only clears the pending pair.
			switch (requestCode)
			{
				case REQUEST_RINGTONE:
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION_SOUND:
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM_SOUND:
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveClickListener)
			.setNegativeButton(android.R.string.cancel, positiveClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The checks run in order: external storage mounted, a
	 * playlist present, a valid position, an item that is not live, and for ringtones a
	 * phone-capable device. Each failure shows a toast instead of starting the service.
	 */
	private void startSetRingtoneService(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					// A live stream is rejected before the phone check, so on a non-phone device
					// choosing a stream as ringtone reports the live stream message.
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service receives the item, the playlist folder and the
						// RingtoneManager type, and reports back through the RINGTONE_SET or ERROR
						// broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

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
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		String name;

		// Only the three RingtoneManager types are valid; any other value throws, and the callers
		// in this class pass only those three.
		switch (ringtoneType)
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later calls only swap its playlist, so scroll state and
			// listeners survive a playlist reload.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio305723));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the first fully visible row saved by saveListPosition, or to row 0
			// if none was saved.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int currentTrack = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(currentTrack);
				}
			}

			// Auto-play needs the playlist, the service and the flag together; when the service is
			// missing, onServiceConnected performs the same auto-play later.
			if (pendingAutoPlay && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());

				// A stopped service, or one paused on a different playlist, switches to track 0; a
				// playing service, or one paused on this playlist, is left alone.
				boolean changingTracks = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);

				if (changingTracks)
				{
					playTrack(0);
				}

				/* Even if nothing comes of this, clear the flag. */
				pendingAutoPlay = false;
			}
		}
	}

	private void savePlaylistFile()
	{
		// The manager reads the playlist from its static slot, so setCurrentPlaylist must run
		// before the SAVE intent is handled.
		Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.action.SAVE", null, Audio305723.this, Audio305723_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio305723_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// An invalid position yields an empty menu; otherwise each entry stores the position as
		// its item id.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Track info is offered only when the item at the position exists, while the sound
				// and share entries need only a valid position.
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone radio, matching the check in
			// startSetRingtoneService.
			if (ringtoneEnabled && isCellularPhone())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled)
			{
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode originalRepeatMode = null;

		/* Try to restore any saved repeat mode setting. */
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// The default name OFF is used when nothing is stored; valueOf throws on an unknown
			// stored name and never returns null, so the fallback below runs only when prefs is
			// null.
			originalRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		// The fallback order is the playlist's own mode, then the service's mode, then OFF.
		if (originalRepeatMode == null)
		{
			if (playlist != null)
			{
				originalRepeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				originalRepeatMode = audioService.getRepeatMode();
			}
			else
			{
				originalRepeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return originalRepeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode originalShuffleMode = null;

		/* Try to restore any saved shuffle mode setting. */
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// Same pattern as getRepeatMode with SEQUENTIAL as the default; an unknown stored name
			// throws rather than falling back.
			originalShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (originalShuffleMode == null)
		{
			if (playlist != null)
			{
				originalShuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				originalShuffleMode = audioService.getShuffleMode();
			}
			else
			{
				originalShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return originalShuffleMode;
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int dividerColor)
	{
		// -1 means no swatch colour, in which case the control bar keeps its background.
		if (mainColor != -1)
		{
			toolbarColor = mainColor;

			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		// A dividerColor of -1 makes applyColors fall back to the toolbar theme's text colours.
		applyColors(dividerColor);
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 from the layout manager, meaning no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					// listIndex is read back in setupAdapter; playerState and currentTrack are
					// stored alongside when a playlist exists.
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Inflated anew by onCreateDialog each time the info dialog is created; onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, restored by a posted scrollTo after the description
	 * is set; showTrackInfoDialogAsync resets it to 0 for a fresh result.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog, filled by setTrackInfo, shown by onPrepareDialog and saved and
	 * restored through the instance bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before the spinner is shown and cleared once a result
	 * or failure is handled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, kept so the spinner's cancel and onDestroy can stop it.
	 */
	InfoLoadTask showTrackInfoAsyncTask;
	/**
	 * Last live stream URL whose fetch returned the empty result; a repeat request for that URL
	 * skips the network and shows the dialog without stream data.
	 */
	volatile String lastBadStreamUrl;

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();

			if (viewId == R.id.play)
			{
				// Play needs a bound service; without one the click does nothing.
				if (audioService != null)
				{
					// The playlist is handed over unconditionally, replacing whatever the service
					// held, and the play intent starts at this playlist's current index, or 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio305723.this, audioService.getClass());

					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);

					intent.putExtra(EXTRA_PLAYER_TYPE, 0);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, Audio305723.this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio305723.this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this playlist the service moves tracks; otherwise only
				// the local current index moves and the rows are redrawn, with nothing played.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, Audio305723.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();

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
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, Audio305723.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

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
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes; the current mode comes from preferences.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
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

	/**
	 * True only when the service is bound and isSame holds for its playlist and this one. Most player
	 * feedback in this class depends on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareShowAsAction the share item sits in the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (shareShowAsAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for playlists that can be expanded; a progress request
		// recorded while the menu did not exist is honoured here.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Marks the submenu entry that matches the stored shuffle mode; checking one item of a
		// radio group unchecks the others.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null)
			{
				int shuffleMenuItemId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMenuItemId = R.id.shuffle_mode_off;
				}
				else
				{
					shuffleMenuItemId = R.id.shuffle_mode_on;
				}

				MenuItem checkItem = shuffleSubmenu.findItem(shuffleMenuItemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		// Same for repeat, with unknown modes shown as off.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null)
			{
				int repeatMenuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;

					default:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem checkItem = repeatSubmenu.findItem(repeatMenuItemId);

				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The menu item id carries the track position set in onCreateTrackContextMenu, and the group id
	 * picks the action. So position here is an index into the playlist, not a sound type. An
	 * item id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean processed;
		// -1 is the item id of entries not built by onCreateTrackContextMenu, which go to the
		// superclass.
		int position = menuItem.getItemId();

		if (position != -1)
		{
			processed = true;

			switch (menuItem.getGroupId())
			{
				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						// The write-settings grant is needed first; requestWriteSettingsPermission
						// parks the position and onActivityResult continues with
						// requestRingtonePermission when it is granted.
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_RINGTONE, position);
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
						}
					}
					break;

				case MENU_GROUP_ALARM_SOUND:
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
						}
					}
					break;

				case MENU_GROUP_SHARE:
					if (shareEnabled)
					{
						Intent intent = null;

						// Shares the item's listening text, falling back to a listening_to message
						// with the app name when getListeningText returns an empty string.
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(position);

							if (item != null)
							{
								String shareText = getListeningText(item);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
										AppUtils.getAppName(this, themeIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);

						if (item != null)
						{
							item.trackType.isLiveStream();
							// The item is parked before showDialog because onPrepareDialog for the
							// spinner reads pendingTrackItem to start the fetch.
							pendingTrackItem = item;
							showDialog(DIALOG_PROGRESS_SPINNER);
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);

						// Only cacheable items that are not live streams can be downloaded; the
						// bound cache service is called directly, otherwise an intent starts it
						// with the same URI and autoplay flag.
						if (item != null && item.isCacheable() && !item.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", item.uri);
								intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD_ONLY:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);

						if (item != null && item.isCacheable() && !item.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", item.uri);
								intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				case MENU_GROUP_PLAY:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_RESUME:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_PAUSE:
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; other rows are ignored.
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						startService(new Intent(audioService.getPauseAction(), null, Audio305723.this, audioService.getClass()));
					}
					break;

				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						startService(new Intent(audioService.getStopAction(), null, Audio305723.this, audioService.getClass()));
					}
					break;

				case MENU_GROUP_RESET_PROGRESS:
					if (audioService != null && playlist != null)
					{
						boolean cacheChanged;

						// For the current track the service also seeks to 0 and will not resume;
						// for any other row only the cached progress is reset, and nothing changes
						// when no cache service is bound.
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}

							cacheChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							cacheChanged = true;
						}
						else
						{
							cacheChanged = false;
						}

						// Rows are redrawn only when a progress value was actually reset.
						if (cacheChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_GROUP_DELETE_FILE:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);

						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item.uri);
							}
							else
							{
								Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					processed = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else
		{
			processed = super.onContextItemSelected(menuItem);
		}

		return processed;
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions such as -1 are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The current index is set even when no service is bound, so the row is marked current
			// for the next play.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = null;
		// The item is looked up through the adapter; without an adapter or an item at that
		// position nothing is played.
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}

		// The playlist is handed over, resume is turned off, and the play intent names the
		// position.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio305723.this, audioService.getClass());

			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);

			// Dropping the cached title view makes updateSeekBar refill the title from the
			// service.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used for binding; otherwise
			// the seek bar is refreshed at once.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private boolean isCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a
		// phone radio, gives false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updatePlayButtons(boolean playing)
	{
		// Pause shows only while playing and the service plays this playlist; in every other case
		// play shows, so at most one of the two is visible.
		boolean showStatus = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showStatus)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showStatus)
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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		/* Change the icon, write the new setting to SharedPreferences, and inform the AudioService. */

		if (audioService != null)
		{
			// Service, playlist, icon and preferences are updated in that order, each skipped when
			// missing.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// The options menu passes null, so no toast appears there; the checked radio item reflects
		// the change instead.
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// Both repeat modes use the active tint, ONE_TRACK with the repeat-one drawable; OFF and
		// any other value use the plain drawable with the inactive tint.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Switching to SHUFFLE reshuffles this playlist. The service's playlist is reshuffled only
	 * when its order differs from this one's, or when this activity has no playlist. When both are
	 * the same instance, as after onServiceConnected adopts it, hasSameOrder compares the playlist
	 * with itself.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		/* Write the new setting to SharedPreferences, and inform the AudioService. */

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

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
			servicePlaylist.shuffleMode = shuffleMode;

			// With no local playlist the service's playlist is reshuffled whenever SHUFFLE is
			// chosen; switching to SEQUENTIAL only changes the mode and reorders nothing here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and unknown
		// modes reset the drawable and use the inactive tint.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons()
	{
		// Both icons are drawn from the modes stored in preferences, not from the playlist or
		// service.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void applyColors(int color)
	{
		// -1 means derive the active colour from the toolbar theme's primary text colour; if the
		// theme attribute does not resolve, the previous activeColor is kept.
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = color;
		}

		// Inactive starts equal to active and becomes the theme's secondary text colour when the
		// theme resolves.
		inactiveColor = activeColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat are tinted inactive here; updateModeIcons later switches the tint to
		// active for modes that are on.
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(activeColor);
		}
	}

	private boolean isCachedFilePresent(String uri)
	{
		// False without a cache service or with a null or empty URI; otherwise checks for a file
		// at the path the cache service assigns to that URI.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Reconciles cache entries with the files on disk and with what the service is playing, off
	 * the main thread; it returns whether any entry changed so onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Must be assigned before execute, since doInBackground reads through it without a null
		 * check.
		 */
		Audio305723 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean stateChanged;

			// With no playlist or no cache service there is nothing to reconcile and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service plays a different playlist, the current item is
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop re-reads isCancelled on each track, so the cancel from onStop stops
					// it between tracks.
					int itemCount = activity.playlist.size();
					stateChanged = false;

					for (int cacheIndex = 0; cacheIndex < itemCount && !isCancelled(); cacheIndex++)
					{
						AudioItem item = activity.playlist.getItem(cacheIndex);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);

							// Untracked URIs skip the cache checks but can still receive a status
							// below when they are the current track.
							if (activity.audioCacheService.isTracked(uri))
							{
								// The complete flag is kept only when caching is enabled and the
								// cached file exists; in every other case it is cleared and the
								// change is recorded.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								/* A completed item whose file is gone is no longer complete. */
								if (cacheItem.complete && !(cachingEnabled && activity.isCachedFilePresent(uri)))
								{
									activity.audioCacheService.setComplete(uri, false);
									stateChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// An auto-download starts for queued entries only when the
								// preference is on, and only for cacheable tracks that are not
								// live streams.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.trackType.isLiveStream())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack))
								{
									// A PLAYING or STREAMING status left on a track the service is
									// not on is reset to STOPPED; for example, if track 2 is
									// current, a stale PLAYING on track 1 becomes STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									stateChanged = true;
								}
							}

							// The current track's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// status as it is.
							if (isSamePlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										stateChanged = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										stateChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									stateChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the completeness check runs, since no track can be
					// current.
					int itemCount = activity.playlist.size();
					stateChanged = false;

					for (int cacheIndex = 0; cacheIndex < itemCount && !isCancelled(); cacheIndex++)
					{
						AudioItem item = activity.playlist.getItem(cacheIndex);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri) && activity.audioCacheService.getCacheItem(uri).complete && !(cachingEnabled && activity.isCachedFilePresent(uri)))
							{
								activity.audioCacheService.setComplete(uri, false);
								stateChanged = true;
							}
						}
					}
				}
			}
			else
			{
				stateChanged = false;
			}

			return new Boolean(stateChanged);
		}

		@Override
		protected void onPostExecute(Boolean stateChanged)
		{
			// A cancelled task or a task that changed nothing leaves the list alone.
			if (!isCancelled() && stateChanged && activity.recyclerView != null)
			{
				/* Update adapter to indicate playing status. */
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives no work: every broadcast is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns audio service broadcasts into UI updates; everything is skipped unless the service is
	 * playing this activity's playlist, so broadcasts about another playlist change nothing here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String receivedAction = intent.getAction();

			/* Relevant only if this activity's playlist is the one being played. */
			if (isPlayingPlaylist())
			{
				if (STATE_CHANGED_BROADCAST_ACTION.equals(receivedAction))
				{
					String stateString = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

					// valueOf throws when the STATE extra is missing or not a PlayerState name, so
					// the service must send a valid name.
					switch (AudioService.PlayerState.valueOf(stateString))
					{
						// Preparing shows the new title, the pause button and a zeroed seek bar
						// and time.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitleText(audioService.getNowPlayingText());
							}

							updatePlayButtons(true);
							stopBlinking();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;

						// Stopped clears the title unless it is already the no_track text, so that
						// message survives a stop.
						case Stopped:
							resetSeekBar();
							updatePlayButtons(false);
							stopBlinking();

							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
							break;

						// Playing goes through updateSeekBar, which sets the maximum from the
						// duration and restarts the one-second progress updates.
						case Playing:
							updateSeekBar();
							updatePlayButtons(true);
							stopBlinking();
							break;

						// Paused shows the play button and blinks the current time.
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;

						default:
							break;
					}

					// Every state change redraws the rows so the playing marker follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if (POSITION_BROADCAST_ACTION.equals(receivedAction))
				{
					// Position updates are dropped until the seek bar has been looked up.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				}
				else if (NOW_PLAYING_BROADCAST_ACTION.equals(receivedAction))
				{
					String nowPlayingText = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						// While the service is stopped a non-empty now playing text is blanked,
						// unless the title currently shows no_track; a missing or empty text
						// becomes no_track.
						if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitleText(nowPlayingText);
				}
				else if (!TRACK_BROADCAST_ACTION.equals(receivedAction) && ERROR_BROADCAST_ACTION.equals(receivedAction))
				{
					// Error messages replace the title text; a missing message leaves it as it is.
					// TRACK_CHANGED broadcasts are received but change nothing.
					String errorMessage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.ERROR_MESSAGE");

					if (errorMessage != null)
					{
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Each run flips the current time view between visible and invisible; runs do nothing until
	 * the view has been looked up.
	 */
	BlinkTask blinkTask = new BlinkTask(new Runnable()
	{
		@Override
		public void run()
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
	 * Started when the player is paused, from the receiver, onServiceConnected and the playlist
	 * loaded broadcast.
	 */
	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping, and making the time visible again, happen only once currentTimeView has been
		// looked up.
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar and time text without changing the maximum or the total time.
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
	 * False for a null URI or for one equal to lastBadStreamUrl.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadStreamUrl);
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Each run refreshes the position and reposts itself after 1000 ms while the service
			// is playing; once playback stops, the next run makes a final update and does not
			// repost.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// -1 from the service means no position, shown as "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					/* Keep this going as long as the track is running. */
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void updateSeekBar()
	{
		// The seek bar is looked up on every call, so it is found again after onStop cleared the
		// field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this playlist; any other case
			// disables it so drags cannot seek another playlist.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack())
				{
					// The maximum is the track duration, so progress values from the service and
					// seek times share one scale.
					seekBar.setMax(audioService.getDuration());

					// The title is refilled from the service only when the title view was dropped,
					// after playTrack or onStop.
					if (trackTitleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					// A duration of -1 shows "0:00" as the total.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts a progress update chain only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int seekTime, boolean fromUser)
					{
						/* Only react to changes made by the user. */
						if (fromUser && audioService != null)
						{
							// Seeks only while the service still plays this playlist; the time
							// text follows the thumb either way.
							if (isPlayingPlaylist())
							{
								audioService.seekTo(seekTime);
							}

							setCurrentTimeText(TimeFormat.format(seekTime));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Syncs the play and pause buttons with the service whenever the bar is enabled.
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean retainingInstance;
	/**
	 * Bundle keys used by onSaveInstanceState and onCreate; a key changed on one side only makes
	 * the restored value fall back to null, false or 0.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and reset to null when the menu drops
	 * it.
	 */
	private MenuItem refreshItem;
	/**
	 * True when refresh progress was requested before the menu existed; onCreateOptionsMenu then
	 * shows it and showRefreshItem clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set for expandable playlists; decides whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True from when the info dialog is shown until OK or cancel; onPrepareDialog fills the dialog
	 * only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Expanding the refresh item shows progress; without an item the request is deferred through
	 * startProgressWhenReady.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position, player state and current track are saved on every pause.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// A fresh view per dialog creation, kept in trackInfoView for onPrepareDialog and
				// for saving the scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Dismissing the info dialog by OK or cancel clears showingTrackInfo,
							// so it is not restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_PROGRESS_SPINNER:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner stops a running fetch and removes the dialog so
						// the next showDialog builds a fresh one; with no running task nothing is
						// removed.
						if (showTrackInfoAsyncTask != null)
						{
							showTrackInfoAsyncTask.cancel(true);
							showTrackInfoAsyncTask = null;

							pendingTrackItem = null;

							removeDialog(DIALOG_PROGRESS_SPINNER);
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

		if (id == DIALOG_TRACK_INFO)
		{
			// Views are filled only when the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or missing title shows track_has_no_title instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				/* Artist line. */

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section's heading, divider and value are shown or hidden together;
				// setTrackInfo sets artist, album and year to empty, so with its values these
				// three sections stay hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (valueView != null)
					{
						valueView.setText(trackInfoArtist);

						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}

					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				/* Album line. */

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (valueView != null)
					{
						valueView.setText(trackInfoAlbum);

						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}

					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}

					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				/* Year line. */

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (valueView != null)
					{
						valueView.setText(trackInfoYear);

						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}

					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				/* Shoutcast line. */

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				/* Description. */

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}

					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description text has been
						// laid out; scrolling at once would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS_SPINNER)
		{
			// Live streams use a StreamInfoTask, unless the URI equals lastBadStreamUrl; then the
			// dialog opens with no stream data. Assets are read through a file descriptor, and all
			// other items use RemoteInfoTask.
			final AudioItem item = pendingTrackItem;

			// A missing pending item closes the spinner and shows a failure toast.
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					// The fetch runs only for a URI that is not the last bad stream URL; a repeat
					// request goes straight to the dialog with the empty result.
					if (isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new InfoLoadTask.TrackInfoListener()
						{
							@Override
							public void onResult(PlayerResult result)
							{
								// The result is compared by reference with PlayerResult.empty();
								// only that exact instance marks the URL as bad.
								if (result == PlayerResult.empty())
								{
									lastBadStreamUrl = item.uri;
								}
								showTrackInfoDialogAsync(item, result);
							}
						});
						showTrackInfoAsyncTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfoDialogAsync(item, PlayerResult.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					InfoLoadTask.TrackInfoListener listener = new InfoLoadTask.TrackInfoListener()
					{
						@Override
						public void onResult(PlayerResult result)
						{
							showTrackInfoDialogAsync(item, result);
						}
					};

					// Assets go through AssetInfoTask with a file descriptor; every other item
					// goes through RemoteInfoTask with its URI.
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						showTrackInfoAsyncTask = assetInfoTask;
						try
						{
							String assetFilename = item.uri;
							String folder = playlist.folder;
							// The asset name is prefixed with the playlist folder when one is set;
							// for example folder "audio" and file "track1.mp3" open
							// "audio/track1.mp3", while a null or empty folder opens the name
							// alone.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;

							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// On a failed open the task and item are dropped and the dialog is
							// still shown with the empty result, so the spinner does not hang.
							showTrackInfoAsyncTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfoDialogAsync(item, PlayerResult.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						showTrackInfoAsyncTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Removal is posted so it runs after the current showDialog call has finished.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS_SPINNER);
							Toast.makeText(Audio305723.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * For example, title "Song", artist "A" and album "B" give "Song (A, B)". With isRemote, the
	 * URI follows after a space. Without a title, the URI alone is used, or an empty string. A
	 * non-empty result is wrapped in listening_to; an empty one is returned as it is.
	 */
	private String getListeningText(AudioItem item)
	{
		String text;

		if (item != null)
		{
			text = item.title;

			if (text != null && text.length() > 0)
			{
				/* Assemble the track information portion. */

				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);

				// With only an artist the result is "Song (A)"; with album and year but no artist
				// it is "Song (B, Y)"; with none of the three the title stays bare.
				if (haveArtist || haveAlbum || haveYear)
				{
					String infoPortion = text + " (";
					if (haveArtist)
					{
						infoPortion += trackArtist;
						if (haveAlbum)
						{
							infoPortion += ", " + trackAlbum;
						}
						if (haveYear)
						{
							infoPortion += ", " + trackYear;
						}
					}
					else if (haveAlbum)
					{
						infoPortion += trackAlbum;
						if (haveYear)
						{
							infoPortion += ", " + trackYear;
						}
					}
					else if (haveYear)
					{
						infoPortion += trackYear;
					}

					text = infoPortion + ")";
				}

				// Remote items append their URI after a space, even when there is no artist, album
				// or year.
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				/* Use the URI if there is no title for this track. */

				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}

		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused so a quick series of mode changes replaces the text instead of
			// queueing several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTrackInfo(AudioItem item, PlayerResult playerResult)
	{
		// Both a null result and the empty result give the plain item title with no stream
		// section.
		if (playerResult != null && playerResult != PlayerResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// A non-empty stream song title is appended after a blank line below the item title.
			if (playerResult.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + playerResult.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Five lines: online or offline by whether status is non-zero, then current and unique
			// listeners, peak listeners, maximum listeners and bitrate, each formatted from a
			// string resource.
			trackInfoShoutcast = (playerResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
				+ lineSeparator
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(playerResult.currentListeners), Integer.valueOf(playerResult.uniqueListeners))
				+ lineSeparator
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(playerResult.peakListeners))
				+ lineSeparator
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(playerResult.maxListeners))
				+ lineSeparator
				+ getString(R.string.metadata_bitrate, Integer.valueOf(playerResult.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are reset on every call, so values from an earlier track never
		// carry over.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfoDialogAsync(final AudioItem item, final PlayerResult playerResult)
	{
		// The fetch is over, so the task and item are dropped at once, before the posted work
		// runs.
		showTrackInfoAsyncTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The spinner is removed, not just dismissed, so its next showDialog builds a
					// new one and prepares a new fetch.
					removeDialog(DIALOG_PROGRESS_SPINNER);

					setTrackInfo(item, playerResult);
					// A new result always opens at the top; only a restored dialog reuses a saved
					// offset.
					trackInfoScrollY = 0;

					// showingTrackInfo must be set before showDialog because onPrepareDialog fills
					// the views only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reads the action but changes no state for either the success or the error broadcast.
			String action = intent.getAction();

			if (!ACTION_RINGTONE_SET.equals(action))
			{
				ACTION_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Installs playlists produced by the manager service: a loaded playlist is handed to the
	 * service, the adapter and icons are refreshed and the file is saved again; a failed load
	 * starts an expansion; an expanded playlist is installed the same way and the refresh progress
	 * is hidden.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				boolean samePlaylist = true;

				// samePlaylist is computed against the old playlist before it is replaced; it is
				// false without a service or when the service holds a different non-null playlist,
				// and true when the service holds none.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)))
				{
					samePlaylist = false;
				}

				// Modes are read from preferences before the swap and copied onto the loaded
				// playlist, so a reload keeps the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio305723_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					/* Transfer relevant user selections from the old playlist to the new playlist. */
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// applyPlaylistToService may keep the service's own playlist; when the old one
					// matched, the check below still forces the new one onto the service.
					applyPlaylistToService(Audio305723.this, playlist);

					setupAdapter();

					updateModeIcons();

					// Saving right after a load rewrites the file with the current modes and
					// index.
					savePlaylistFile();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// A playlist paused in the service resumes blinking once this screen shows it.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// No cached playlist could be used, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				boolean samePlaylist = true;

				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)))
				{
					samePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio305723_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					/* Transfer relevant user selections from the old playlist to the new playlist. */
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(Audio305723.this, playlist);

					setupAdapter();

					updateModeIcons();

					// Unlike the loaded case no save is sent here, since the expand request
					// already asked the manager to save afterwards.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh progress is hidden even when no playlist came back.
				hideRefreshItem();
			}
			else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action))
			{
				String statusString = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING changes
					// anything, by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent is reachable only when the helper finds the "material" entry for this
		// activity.
		return andromoHelper.isReachable(this, "material");
	}

	/**
	 * When the service holds a non-empty playlist for which isSame holds with ours, the activity adopts the
	 * service's instance and points the adapter at it, so both share one object. A missing or
	 * empty service playlist is replaced by ours. A different playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service instance, so the service runs in this
			// process and is called directly.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			updateSeekBar();

			// A service already paused when the connection arrives starts the time blinking.
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// For a service playlist of a different kind, the activity keeps its own list
					// and the service keeps playing its own.
					if (playlist.isSame(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// A missing or empty service playlist is replaced, with start position 0 and
					// resume turned off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// A deferred auto-play from onCreate or setupAdapter is carried out now that the
				// service exists.
				if (pendingAutoPlay)
				{
					playTrack(0);

					/* Even if nothing comes of this, clear the flag. */
					pendingAutoPlay = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its reference, so calls made
			// after a crash of the service still go to the old instance.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();

			cacheBound = true;

			// Each connection selects this screen's own cache file before any cache call is made.
			audioCacheService.selectCache("Audio305723_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears the bound flag and the binder proxy; audioCacheService keeps its last value.
			cacheBound = false;
			cacheConnectionBinder = null;
		}
	};

	private void expandPlaylist()
	{
		// The expansion uses the application context, so the intent does not tie the manager's
		// work to this activity.
		Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio305723.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305723_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio305723/playlist_786943_547916_305723";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The builder carries the path, load mode, stored modes and owner class; it goes into the
		// manager's static slot before the intent that names the four resource arrays is sent.
		Audio305723_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305723_track_files);
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305723_track_titles);
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305723_track_descriptions);
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305723_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The manager saves the expanded playlist itself, which is why the EXPANDED branch of the
		// receiver sends no save.
		intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the refresh progress, or defers it until the menu is built.
		showRefreshItem();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch (item.getItemId())
		{
			// Always reports that there is no current track and counts as handled.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			// The list position is saved first so the reloaded list can scroll back to the same
			// row.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			// The repeat entries act only when a playlist exists; otherwise false passes them on
			// to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					break;
				}
				result = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				result = false;
				break;

			case R.id.share:
				/* Get the string we should be sharing. */
				String shareText = "";

				// With a current track in the service its now playing text is shared, unless it is
				// the no_track text, and a remote item's URI is appended after a space.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						/* Append the URI. */

						if (shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track the playlist's current item is described by
					// getListeningText.
					shareText = getListeningText(playlist.getCurrentItem());
				}

				// An empty text falls back to listening_to with the app name, so the share intent
				// always carries some text.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);

				result = true;
				break;

			// Both shuffle entries return false after changing the mode, so the superclass also
			// receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio305723.this, audioService.getClass()));
				}
				result = true;
				break;

			default:
				result = false;
				break;
		}

		// The superclass sees only items this switch did not claim as handled.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Set from the display rotation in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
}
