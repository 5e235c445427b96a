/*
 * Screen that lists an audio playlist in a RecyclerView under a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar) and drives a bound AudioService by sending it start
 * intents, then updates itself from that service's broadcasts. The playlist is built directly from
 * resource arrays, or it is loaded or expanded by the Audio304467_PlaylistManager service; that
 * service's broadcasts replace the local list, push it into the player with syncServicePlaylist
 * and redraw it with refreshList. Shuffle and repeat modes live in a shared-preferences file that
 * getShuffleMode and getRepeatMode read and that setPlaylistMode and setRepeatMode write.
 * Long-pressing a row offers ringtone, notification and alarm setting behind permission dialogs,
 * sharing, cache downloads and a track-info dialog filled by background tasks. onStart binds the
 * player and registers three receivers, and onStop undoes both, so broadcasts reach this screen
 * between those two calls.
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

//----------------------------------------------------------------------------------------------

public class Audio304467 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    //------------------------------------------------------------------------------------------

    private static boolean initialized = true;

    //------------------------------------------------------------------------------------------

    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    //------------------------------------------------------------------------------------------

    private Toast toast = null;

    /**
     * playButton and pauseButton are looked up lazily, because updatePlayPauseButtons can run
     * before onCreate has cached them; that method keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * titleView is set to null by playTrackAt and onStop, which makes the next setTitleText or
     * updateSeekBar look it up again.
     */
    private TextView titleView;

    /**
     * Background colour of the music controls bar, stored by onToolbarSwatchReady when the toolbar
     * swatch differs from -1.
     */
    private int toolbarColor;
    /**
     * activeColor and inactiveColor start with the same value, so the shuffle and repeat
     * indicators look alike until applyToolbarColors gives them distinct theme text colours.
     * activeColor marks a mode that is on, inactiveColor one that is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding becomes true as soon as
     * bindService is asked for. onStart binds only when both are false, so a bind still in flight
     * is not repeated, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches read by the context menu and options menu. The first four gate the
     * ringtone, notification, alarm and share entries and their handlers; refreshEnabled decides
     * whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean refreshEnabled = true;

    /**
     * Alternates on each blinker tick so the current-time label is shown on one tick and hidden on
     * the next while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTitleText, kept even when the view is missing. It is saved and
     * restored across recreation, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    /**
     * A pending sound-setting request held across a permission dialog or the system settings
     * screen: the sound type (1 ringtone, 2 notification, 3 alarm) and the playlist position. -1
     * in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Player service taken from the binder in onServiceConnected; null before the first connection
     * and after onDestroy, so every use checks it.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null check in
     * onStart stops a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection once the cache service is connected; the context-menu cache actions
     * fall back to service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheServiceProxy pendingLoader;

    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    //------------------------------------------------------------------------------------------

    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Info task still loading; cancelled by onDestroy or by cancelling the progress dialog, and
     * cleared by showTrackInfo once a result arrives.
     */
    InfoLoadTask infoTask;
    /**
     * trackTitle through trackDescription hold the text shown in the info dialog. setTrackInfo
     * writes them and they go through the saved state, so the dialog can be refilled after
     * recreation without querying again.
     */
    String trackTitle;
    String trackShoutcast;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;
    /**
     * Item whose info is being fetched. Being non-null when state is saved means a fetch was in
     * progress; onCreate then marks trackInfoPending.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose info query came back empty; isNewStreamUrl compares
     * against it so that stream is not queried again.
     */
    volatile String lastBadStreamUrl;

    //------------------------------------------------------------------------------------------

    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or player connection starts track 0; onCreate clears it.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;

    //------------------------------------------------------------------------------------------

    private Playlist playlist;

    //------------------------------------------------------------------------------------------

    private final Handler handler = new Handler();

    //------------------------------------------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Used by savePlaylistState to record the first fully visible row and by refreshList to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    //------------------------------------------------------------------------------------------
    // for refresh action on toolbar:

    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh spinner requested before the menu item existed;
     * onCreateOptionsMenu starts it then. needRefreshAction decides whether the refresh item stays
     * in the menu and is set when the playlist is expandable.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    //------------------------------------------------------------------------------------------

    private int rotation = -1;

    /**
     * Theme index, looked up once in onCreate and passed to AppUtils.getAppName for the fallback
     * share text.
     */
    int themeIndex = -1;

    //------------------------------------------------------------------------------------------

    private String getTrackDescription(AudioItem ai) {
        //--------------------------------------------------------------------------------------

        String trackInfo = "";

        //--------------------------------------------------------------------------------------

        if (ai != null) {
            // Builds "title (album, artist, year)" from the non-empty fields, in that order.
            // Example: title "Intro", artist "A", year "2001" and no album give "Intro (A, 2001)".
            // Without a title only the uri is used. A non-empty result goes through the
            // listening_to format string; an empty one is returned as "".
            String title = ai.title;

            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";

                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }

                // Remote items also get their uri appended after a space, so "Intro (A, 2001)"
                // becomes "Intro (A, 2001)" followed by a space and the item's uri.
                if (ai.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += ai.uri;
                }
            } else {
                String url = ai.uri;

                if (url != null && url.length() > 0) {
                    trackInfo = ai.uri;
                }
            }
        }

        //--------------------------------------------------------------------------------------

        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    //------------------------------------------------------------------------------------------

    private static String getEventName() {
        String eventName;

        // Lowercases the literal on each call, giving "audio_event".
        eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    //------------------------------------------------------------------------------------------

    private Playlist.ShuffleMode getShuffleMode() {
        //--------------------------------------------------------------------------------------

        Playlist.ShuffleMode result = null;

        //--------------------------------------------------------------------------------------

        SharedPreferences preferences = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);

        // Reads the same preferences file and key that setPlaylistMode writes. The default makes
        // the value non-null whenever the file opens, and valueOf throws IllegalArgumentException
        // if the stored name matches no ShuffleMode constant.
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // Reached only when the preferences object is null; the local list wins over the service,
        // and SEQUENTIAL is the last resort.
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        //--------------------------------------------------------------------------------------

        return result;
    }

    //------------------------------------------------------------------------------------------

    private Playlist.RepeatMode getRepeatMode() {
        //--------------------------------------------------------------------------------------

        Playlist.RepeatMode result = null;

        //--------------------------------------------------------------------------------------

        SharedPreferences preferences = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);

        // Same scheme as getShuffleMode with the REPEAT_MODE key that setRepeatMode writes; unset
        // means OFF, and an unknown stored name makes valueOf throw.
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        //--------------------------------------------------------------------------------------

        return result;
    }

    //------------------------------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The service's playing flag counts only when it plays this screen's list, so while
        // another list plays this screen still shows the play button.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private BlinkTask blinker = new BlinkTask(new Runnable() {
        // Runs on each BlinkTask tick. The blinker is started when playback is Paused and stopped
        // in the other states, where the label is also forced visible so a stop never leaves it
        // hidden.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    //------------------------------------------------------------------------------------------

    private boolean isPlayingCurrentPlaylist() {
        //--------------------------------------------------------------------------------------

        boolean result = false;

        //--------------------------------------------------------------------------------------

        if (audioService != null && playlist != null) {
            // Compares with isSame rather than identity, and gives false whenever the service is
            // not yet bound or no list is loaded.
            if (playlist.isSame(audioService.getPlaylist())) {
                result = true;
            }
        }

        //--------------------------------------------------------------------------------------

        return result;
    }

    //------------------------------------------------------------------------------------------

    private void setTitleText(String text) {
        //--------------------------------------------------------------------------------------

        statusText = text;

        //--------------------------------------------------------------------------------------

        if (titleView == null) {
            // The text is stored in statusText before the view is looked up, so it is kept for the
            // saved state even when the view cannot be found.
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    //------------------------------------------------------------------------------------------

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so quick repeated shuffle or repeat toggles replace
            // its text instead of queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private String getSoundTypeName(int soundType) {
        //--------------------------------------------------------------------------------------

        String soundTypeName;

        //--------------------------------------------------------------------------------------

        switch (soundType) {
            // Maps a RingtoneManager type to its label. Any other type throws, and the callers
            // here pass only the three supported types.
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        //--------------------------------------------------------------------------------------

        return soundTypeName;
    }

    //------------------------------------------------------------------------------------------

    private boolean hasPhoneService() {
        //--------------------------------------------------------------------------------------

        boolean result = true;

        //--------------------------------------------------------------------------------------

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Reports a phone service unless the manager exists and reports PHONE_TYPE_NONE, so a
        // missing TelephonyManager counts as having one.
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        //--------------------------------------------------------------------------------------

        return result;
    }

    //------------------------------------------------------------------------------------------

    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, item
        // present, not a live stream, then a phone service for ringtones. Each failure shows its
        // own toast and nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem ai = null;

                if (this.playlist.isValidIndex(trackIndex)) {
                    ai = this.playlist.getItem(trackIndex);
                }

                if (ai != null) {
                    if (ai.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the sound type as extras; its outcome comes back as the
                        // RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    //------------------------------------------------------------------------------------------

    private void setCurrentTimeText(String text) {
        // Looked up lazily because onStop clears nothing here but the view may not yet be cached
        // when a broadcast arrives.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    //------------------------------------------------------------------------------------------

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    //------------------------------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called on the main thread once bindService connects. The binder carries a reference to
        // the running AudioService, which becomes the screen's handle to the player.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            // audioService must be assigned before this call, since updateSeekBar reads its state
            // and decides whether the bar is enabled.
            updateSeekBar();

            // Restarts the blinking time label when the player was already paused before this
            // screen bound to it.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no list, or an empty one, it gets this screen's list without
            // auto-resume. If it already plays the same list, this screen switches to the
            // service's object, so both share one current index and player state, and the adapter
            // is pointed at it. A different list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();

                if (curPlaylist == null || curPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.isSame(curPlaylist)) {
                        playlist = curPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(curPlaylist);
                        }
                    }
                }

                // A refresh requested before the service connected starts track 0 now that the
                // service is available.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators follow the persisted modes, not the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    //------------------------------------------------------------------------------------------

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheServiceBound = true;

            // Points the cache service at this screen's own cache file.
            audioCacheService.selectCache("Audio304467_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    //------------------------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's handler and reposts itself every 1000 ms while the service
        // reports playing, so it stops by itself on pause or stop; updateSeekBar starts it again.
        // A position of -1 shows 0:00.
        public void run() {
            if (Audio304467.this.audioService != null) {
                if (Audio304467.this.seekBar != null) {
                    int ms = Audio304467.this.audioService.getCurrentPosition();

                    if (ms != -1) {
                        Audio304467.this.seekBar.setProgress(ms);
                        Audio304467.this.setCurrentTimeText(TimeFormat.format(ms));
                    } else {
                        Audio304467.this.seekBar.setProgress(ms);
                        Audio304467.this.setCurrentTimeText("0:00");
                    }

                    if (Audio304467.this.audioService.isPlaying()) {
                        Audio304467.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //------------------------------------------------------------------------------------------

    private boolean isCacheFilePresent(String uri) {
        // True only when the cache service is bound, the uri is non-empty, and a file exists at
        // the path the cache service derives for that uri.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    //------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {

        //----------------------------------------------------

        Audio304467 activity;

        //----------------------------------------------------

        protected final Object doInBackground(Object args[]) {
            //------------------------------------------------

            boolean changed = false;

            //------------------------------------------------

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // The two cache preferences are read once per run. The task walks the playlist off
                // the main thread, reconciles each tracked cache record with the files on disk and
                // the player state, and returns whether anything changed; the activity field must
                // be set before execute, since every step reads it.
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // When the service plays a different list, same is false, and that alone
                    // forces the STOPPED reset below, whatever isSameTrack returns for the empty
                    // item.
                    boolean same = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = same ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            // Untracked uris have no cache record and are skipped, though a
                            // current item can still get a play status below.
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                                // A record marked complete is demoted when caching is disabled or
                                // its file is missing. With caching disabled, for instance, every
                                // complete record is cleared, even when its file exists.
                                if (cacheItem.complete && !(cacheEnabled && this.activity.isCacheFilePresent(uri))) {
                                    this.activity.audioCacheService.setComplete(uri, false);

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued items start downloading, except
                                // live streams and items that are not cacheable.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            this.activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!same || !isCurrent) {
                                        // otherwise, the item's status will be updated below
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current item of the service's list gets STREAMING or PLAYING
                            // while playing, or PAUSED while paused; a stopped current item keeps
                            // whatever status it had.
                            if (same && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the complete flags are reconciled; play statuses
                    // stay as they are.
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (this.activity.audioCacheService.isTracked(uri)
                                    && this.activity.audioCacheService.getCacheItem(uri).complete
                                    && !(cacheEnabled && this.activity.isCacheFilePresent(uri))) {
                                this.activity.audioCacheService.setComplete(uri, false);

                                changed = true;
                            }
                        }
                    }
                }
            }

            //------------------------------------------------

            return new Boolean(changed);

            //------------------------------------------------
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the run was not cancelled and
         * changed at least one record.
         */
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                //--------------------------------------------

                Boolean updated = (Boolean)result;

                //--------------------------------------------

                if (updated.booleanValue() && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                //--------------------------------------------
            }
        }

        //----------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        //--------------------------------------------------------------------------------------

        public void onReceive(Context context, Intent intent) {
        }

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        //--------------------------------------------------------------------------------------

        public void onReceive(Context context, Intent intent) {
            //----------------------------------------------------------------------------------

            String action = intent.getAction();

            //----------------------------------------------------------------------------------

            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about a list other than the one shown here are dropped, so they
                // cannot change this screen's controls.
                return;
            }

            //----------------------------------------------------------------------------------

            if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                //------------------------------------------------------------------------------

                String stateName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.STATE");
                intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                //------------------------------------------------------------------------------

                switch (state) {
                    // Preparing shows the now-playing text and the pause button and resets
                    // progress to 0:00, since the new track has no position yet.
                    case Preparing:
                        if (Audio304467.this.audioService != null) {
                            Audio304467.this.setTitleText(Audio304467.this.audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (Audio304467.this.blinker != null) {
                            if (Audio304467.this.currentTimeView != null) {
                                Audio304467.this.blinker.stop();
                                Audio304467.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (Audio304467.this.seekBar != null) {
                            Audio304467.this.seekBar.setProgress(0);
                        }

                        Audio304467.this.setCurrentTimeText("0:00");
                        break;

                    // updateSeekBar reads the new duration and restarts the progress updater,
                    // which stopped rescheduling while the player was not playing.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (Audio304467.this.blinker != null) {
                            if (Audio304467.this.currentTimeView != null) {
                                Audio304467.this.blinker.stop();
                                Audio304467.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused leaves the position as it is and starts the blinking label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (Audio304467.this.blinker != null) {
                            Audio304467.this.blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if (Audio304467.this.seekBar == null) {
                            Audio304467.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (Audio304467.this.seekBar != null) {
                            Audio304467.this.seekBar.setProgress(0);
                        }

                        Audio304467.this.setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (Audio304467.this.blinker != null) {
                            if (Audio304467.this.currentTimeView != null) {
                                Audio304467.this.blinker.stop();
                                Audio304467.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared unless it currently shows the no_track text, which
                        // is left in place.
                        if (Audio304467.this.statusText != null && !Audio304467.this.statusText.equals(Audio304467.this.getString(R.string.no_track))) {
                            Audio304467.this.setTitleText("");
                        }
                        break;
                }

                //------------------------------------------------------------------------------

                RecyclerView.Adapter adapter = Audio304467.this.recyclerView.getAdapter();

                // Rows show per-track play state, so every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                //------------------------------------------------------------------------------
            } else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and label to the position the service reports after a seek.
                if (Audio304467.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.extra.SEEK_POSITION", 0);

                    Audio304467.this.seekBar.setProgress(seekPos);
                    Audio304467.this.setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A non-empty text is blanked while the
                // player is stopped, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (Audio304467.this.audioService != null) {
                    AudioService.PlayerState state = Audio304467.this.audioService.getState();

                    if (state == AudioService.PlayerState.Stopped) {
                        if (Audio304467.this.statusText != null && !Audio304467.this.statusText.equals(Audio304467.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTitleText(text);
            } else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing extra leaves the title
                // unchanged.
                String error = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTitleText(error);
                }
            }

            //----------------------------------------------------------------------------------
        }

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        //--------------------------------------------------------------------------------------

        public void onReceive(Context context, Intent intent) {
            //----------------------------------------------------------------------------------

            String action = intent.getAction();

            //----------------------------------------------------------------------------------

            if ("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR".equals(action)) {
            }

            //----------------------------------------------------------------------------------
        }

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        //--------------------------------------------------------------------------------------

        public void onReceive(Context context, Intent intent) {
            //----------------------------------------------------------------------------------

            boolean findCurrentTrack = false;
            Playlist managerPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action;

            //----------------------------------------------------------------------------------

            action = intent.getAction();

            //----------------------------------------------------------------------------------

            if ("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // findCurrentTrack is set only when the service exists and has no list or the same
                // list, which is why audioService is non-null when it is used below.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSame(Audio304467.this.playlist)) {
                        findCurrentTrack = true;
                    }
                }

                // The persisted modes override whatever modes the loaded list carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current playlist, not
                // through the broadcast's extras.
                managerPlaylist = Audio304467_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    Audio304467.this.playlist = managerPlaylist;

                    Audio304467.this.playlist.repeatMode = repeatMode;
                    Audio304467.this.playlist.shuffleMode = shuffleMode;

                    // The service picks up the new list with its current track carried over, and
                    // then the adapter is pointed at it.
                    syncServicePlaylist(Audio304467.this.playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back to the playlist file.
                    savePlaylistToFile();

                    // Hands the list to the service again and resets its start position.
                    if (findCurrentTrack) {
                        audioService.setPlaylist(Audio304467.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Restarts blinking when the service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the playlist is rebuilt from resources by expanding
                // it.
                expandPlaylist();
            } else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving here; expandPlaylist already asks the
                // manager to save after expanding.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSame(Audio304467.this.playlist)) {
                        findCurrentTrack = true;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                managerPlaylist = Audio304467_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    Audio304467.this.playlist = managerPlaylist;

                    Audio304467.this.playlist.repeatMode = repeatMode;
                    Audio304467.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio304467.this.playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (findCurrentTrack) {
                        audioService.setPlaylist(Audio304467.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner stops whether or not a list arrived.
                hideRefreshAction();

            } else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING has a handler,
                // which stops the spinner; other statuses are ignored.
                String status = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }

            //----------------------------------------------------------------------------------
        }

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries the player's current track into newPlaylist before the player switches to it. If
        // the player is on an unrelated list, the method returns and leaves the player alone.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {

                // When the player's list equals this screen's list, no index needs carrying and
                // only the player state is copied.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // The player's index is reused if it still points at the item being played;
                    // otherwise the item is searched in newPlaylist, first by item and then by
                    // uri. Example: player index 3 holding the playing item gives newPlaylist
                    // index 3; player index -1 with the playing item at row 5 of newPlaylist gives
                    // 5; an item found nowhere gives -1, which leaves newPlaylist's index
                    // unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes the player's state so rows and buttons keep showing playing
                // or paused.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached also when the player had no list at all, in which case it simply adopts
            // newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    //------------------------------------------------------------------------------------------

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, for instance on an empty list or when
            // one row is taller than the screen; 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            // getPreferences opens this activity's own file, separate from the file that holds the
            // shuffle and repeat modes; refreshList reads listIndex back from it.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The list's player state name and current index are stored next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());

                        int trackIndex = playlist.getCurrentIndex();

                        editor.putInt("currentTrack", trackIndex);
                    }

                    // commit writes synchronously on the calling thread.
                    editor.commit();
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        //--------------------------------------------------------------------------------------

        boolean result = true;

        //--------------------------------------------------------------------------------------

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M the WRITE_SETTINGS special permission must be granted in system
            // settings; on earlier versions it is granted at install, so the method returns true.
            result = Settings.System.canWrite(this);
        }

        //--------------------------------------------------------------------------------------

        return result;
    }

    //------------------------------------------------------------------------------------------

    private void updateSeekBar() {
        //--------------------------------------------------------------------------------------

        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        // seekBar is looked up again on each call, because onStop sets it to null.
        if (this.seekBar != null) {
            // The bar is disabled unless the service plays this list, so the user cannot seek
            // another list's track from here.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // Max is the duration in milliseconds, so progress values and seekTo arguments
                    // are milliseconds.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is refreshed only after playTrackAt or onStop has cleared
                    // titleView, so a status or error message shown earlier is not overwritten on
                    // other calls.
                    if (this.titleView == null) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }

                    int ms = this.audioService.getCurrentPosition();

                    if (ms != -1) {
                        this.seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormat.format(ms));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    ms = this.audioService.getDuration();

                    if (ms != -1) {
                        setTotalTimeText(TimeFormat.format(ms));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second progress updater, which stops rescheduling itself
                    // when playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while this list is the one playing; updates made by code arrive with fromUser
                // false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio304467.this.audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    Audio304467.this.audioService.seekTo(progress);
                                }

                                Audio304467.this.setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // Play and pause buttons follow the service's playing flag.
                boolean playing = this.audioService.isPlaying();

                updatePlayPauseButtons(playing);
            }
        }

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        //--------------------------------------------------------------------------------------

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any
            // other value restore the shuffle icon with inactiveColor. A null mode would throw in
            // the switch, and getShuffleMode does not return null.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        //--------------------------------------------------------------------------------------

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
            // activeColor, and ALL_TRACKS the repeat icon, which ends tinted with activeColor.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //------------------------------------------------------------------------------------------

    private void savePlaylistToFile() {
        // The manager reads the list to save from its static current playlist, so
        // setCurrentPlaylist must run before startService; the file name goes in the intent.
        Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.action.SAVE", null, this, Audio304467_PlaylistManager.class);

        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304467_playlist.json");

        Audio304467_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    //------------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        //--------------------------------------------------------------------------------------

        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        //--------------------------------------------------------------------------------------

        SharedPreferences preferences = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        //--------------------------------------------------------------------------------------

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    private void refreshList() {
        if (this.recyclerView != null) {
            // The first call creates the adapter with this activity as its click and context-menu
            // listener; later calls only swap in the current playlist.
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio304467);

                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            {
                // Scrolls back to the first row saved by savePlaylistState, or to row 0 when none
                // was saved.
                SharedPreferences preferences = getPreferences(MODE_PRIVATE);

                if (preferences != null) {
                    int listIndex = preferences.getInt("listIndex", 0);

                    if (this.layoutManager != null) {
                        this.layoutManager.scrollToPosition(listIndex);
                    }
                }
            }

            // A pending refresh starts track 0 when the player is stopped, or when it is paused on
            // another list; a player already playing is left alone. The flag is cleared either
            // way.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();

                boolean findCurrentPlaylist = this.playlist.isSame(servicePlaylist);

                boolean shouldPlay = false;

                if (this.audioService.isStopped()) {
                    shouldPlay = true;
                } else if (this.audioService.isPaused() && !findCurrentPlaylist) {
                    shouldPlay = true;
                }

                if (shouldPlay) {
                    playTrackAt(0);
                }

                this.pendingRefresh = false;
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private void playTrackAt(int position) {
        // The local index moves first, so the list handed to the service already points at the
        // chosen track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate and must exist here. With no adapter, or no item at the
        // position, nothing is played, although the local index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                // The play intent names the track by TRACK_INDEX; starting the service keeps it
                // running apart from this screen's binding.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing titleView makes the updateSeekBar call below refresh the title from the
                // now-playing text.
                titleView = null;

                // If the player is not bound yet, the same intent also binds it and
                // playerConnection finishes the setup; otherwise the seek bar is refreshed at
                // once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------

    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands the service this list and asks it to play the list's current index, or
            // index 0 when there is no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list it moves to the previous track itself;
                // otherwise only the local selection moves and the list is redrawn, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same scheme as previous, with a manual advance of the local list.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int position;
        boolean handled = true;

        // The item id carries the playlist position, because onCreateTrackContextMenu adds entries with
        // the position as id. The group id picks the action. An id of -1 is handed to the
        // superclass.
        position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Group ids pick the action: 1 to 3 set a sound, 4 shares, 6 shows track info, 11 and 12
        // download with and without autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17
        // stops, 18 restarts, 19 deletes the cached file. onCreateTrackContextMenu in this class
        // adds groups 6, 1, 2, 3 and 4.
        switch (menuItem.getGroupId()) {
            case 1:
                // With write-settings access the storage permission check runs next; without it a
                // dialog leads to the system settings screen, and onActivityResult resumes the
                // request. A disabled feature just returns handled.
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                        break;
                    } else {
                        showWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                        break;
                    } else {
                        showWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                        break;
                    } else {
                        showWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    intent = null;

                    // Shares the track description, or a line naming the app when the item has
                    // neither title nor uri.
                    if (this.playlist != null) {
                        AudioItem ai = this.playlist.getItem(position);

                        if (ai != null) {
                            String shareText = getTrackDescription(ai);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // The item is stored and progress dialog 3 is shown; onPrepareDialog starts the info
            // load for it.
            case 6:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(position);

                    if (ai != null) {
                        ai.trackType.isLiveStream();

                        this.trackInfoItem = ai;

                        showDialog(3);
                    }
                }

                break;

            // With the cache service bound the download starts directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY true starts the service with the uri. Live streams and items
            // that are not cacheable are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(position);

                    if (ai != null) {
                        if (ai.isCacheable()) {
                            if (!ai.trackType.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    audioCacheService.download(ai.uri, false, true);
                                } else {
                                    intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", ai.uri);
                                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                Audio304467.getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;

            // Same as group 11 with autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(position);

                    if (ai != null) {
                        if (ai.isCacheable()) {
                            if (!ai.trackType.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    audioCacheService.download(ai.uri, false, false);
                                } else {
                                    intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", ai.uri);
                                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                }

                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem ai = this.playlist.getItem(position);

                    if (ai != null) {
                        this.audioCacheService.cancelDownload(ai.uri);
                    }
                }

                break;

            case 14:
                playTrackAt(position);

                Audio304467.getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(position);

                Audio304467.getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the item is the current track of the list the service is
            // playing; for any other row it does nothing.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = false;

                    if (this.playlist.isSame(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(position)) {
                            isCurrent = true;
                        }
                    }

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = false;

                    if (this.playlist.isSame(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(position)) {
                            isCurrent = true;
                        }
                    }

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            // For the current track the player seeks to 0 and the cached progress is reset; for
            // another row only the cached progress is reset, which needs the cache service. The
            // list is redrawn when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = false;

                    if (this.playlist.isSame(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(position)) {
                            isCurrent = true;
                        }
                    }

                    boolean changed = false;

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the cached file directly, or through a DELETE intent while the cache service
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(position);

                    if (ai != null) {
                        if (this.audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                        } else {
                            intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", ai.uri);

                            startService(intent);
                        }
                    }
                }

                break;

            // Unknown groups go to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    //------------------------------------------------------------------------------------------

    public boolean onCreateOptionsMenu(Menu menu) {
        //--------------------------------------------------------------------------------------

        MenuInflater menuInflater = getMenuInflater();

        //--------------------------------------------------------------------------------------

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        //--------------------------------------------------------------------------------------

        if (this.refreshEnabled) {
            // Pins the share item to the action bar with its icon when refreshEnabled is set,
            // otherwise removes it.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        //--------------------------------------------------------------------------------------

        if (needRefreshAction) {
            // The refresh item is kept for showRefreshAction and hideRefreshAction; a spinner
            // requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Without the item the refresh helpers fall back to the startProgressWhenReady flag.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        //--------------------------------------------------------------------------------------

        return super.onCreateOptionsMenu(menuInflater, menu, false);

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Shows the no_current_track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, then rebuilds the list from resources; the
                // result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a loaded list; without one they return false and fall through
                // to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Prefers the player's now-playing text, with the uri appended for remote items, even
            // when the player holds another list. Without a current player track it describes the
            // local current item, and as a last resort it names the app.
            case R.id.share: {
                String shareText = "";

                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getTrackDescription(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;
            }

            // Both shuffle items return false, so the superclass also sees them after the mode is
            // set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop sends the service's stop action when bound and reports handled either way.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //------------------------------------------------------------------------------------------

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // Checks the submenu entries matching the persisted shuffle and repeat modes each time the
        // menu opens.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int id;

                Playlist.RepeatMode mode = this.getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    // OFF and any unmatched mode check the repeat-off entry.
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //------------------------------------------------------------------------------------------

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        //--------------------------------------------------------------------------------------

        if (this.playlist != null) {
            // Shuffling reorders the local list at once. The service's copy is shuffled
            // separately, unless hasSameOrder reports that it already matches the local list.
            this.playlist.shuffleMode = shuffleMode;

            // Reshuffles on each switch to SHUFFLE, including when shuffle was already on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleable = true;

                if (this.playlist != null) {
                    // hasSameOrder decides whether the service's list still needs its own shuffle.
                    if (servicePlaylist.hasSameOrder(this.playlist)) {
                        shuffleable = false;
                    }
                }

                if (shuffleable) {
                    servicePlaylist.shuffle();
                }
            }
        }

        //--------------------------------------------------------------------------------------

        updateShuffleIndicator(shuffleMode);

        // Persists under PLAYLIST_MODE, the key getShuffleMode reads.
        SharedPreferences preferences = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        //--------------------------------------------------------------------------------------

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    private void setAsSoundWithPermission(int soundType, int position) {
        // The sound type doubles as the permission request code, so onRequestPermissionsResult can
        // map codes 1, 2 and 3 back to a sound type; the position is kept until the answer
        // arrives.
        this.permissionRequestCode = soundType;
        this.permissionItemIndex = position;

        // Setting a sound needs WRITE_EXTERNAL_STORAGE in addition to write-settings access.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the dialog; OK requests the
            // permission with the stored code, and Cancel, back or any other button clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio304467.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },

                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is due, so the permission is requested at once with the sound type
                // as the code.
                ActivityCompat.requestPermissions(Audio304467.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Already granted: the sound is set now and the pending request is cleared.
            switch (soundType) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    //------------------------------------------------------------------------------------------

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //------------------------------------------------------------------------------------------

    private void showWriteSettingsPermission(int soundType, int position) {
        // OK opens the system write-settings screen for this package with request code 50, which
        // onActivityResult checks; Cancel or dismissal clears the pending request.
        this.permissionRequestCode = soundType;
        this.permissionItemIndex = position;

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:juz.amma.lengkap.juz.amma.lengkap"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                }
        );
    }

    //------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives no useful result code, so canWrite is checked again instead of
        // resultCode.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Resumes the stored request, which then continues with the storage permission
                // check.
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    setAsSoundWithPermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //------------------------------------------------------------------------------------------

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, which onContextItemSelected reads back. The
        // ringtone entry is offered only on devices with a phone service.
        if (this.playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled) {
                    if (this.hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);

            Audio304467.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    //------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The info task is cancelled so its result cannot reach this destroyed activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;

        this.audioService = null;
    }

    //------------------------------------------------------------------------------------------

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setAsSoundWithPermission and map to ringtone, notification and
        // alarm; a denial does nothing. The pending request is cleared for every code, including
        // those handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    //------------------------------------------------------------------------------------------

    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            // Dialog 2 shows the track info view; OK or cancel clears showingTrackInfo, so state
            // saving stops reopening it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the info task and
            // removes the dialog, so the next showDialog(3) builds it again and onPrepareDialog
            // starts a new load.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    //------------------------------------------------------------------------------------------

    protected void onPrepareDialog(int id, Dialog dialog) {
        View scrollView;

        super.onPrepareDialog(id, dialog);

        // The info dialog is filled from the stored fields, so it can be rebuilt after recreation
        // without querying again.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        titleTextView.setText(this.trackTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, line and text are shown together when the field is
                // non-empty and hidden together otherwise; artist, album, year, stream status and
                // description all follow this scheme.
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out its text.
                        scrollView = this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            final View finalScrollView = scrollView;

                            scrollView.post(new Runnable() {
                                public void run() {
                                    ((ScrollView)finalScrollView).scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starting the load here means each showDialog(3), including one restored after
            // recreation, fetches info for trackInfoItem.
            final AudioItem item = this.trackInfoItem;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose url last returned an empty result is not queried again,
                    // and its empty info is shown at once. lastBadStreamUrl survives recreation through
                    // the saved state.
                    if (isNewStreamUrl(item.uri)) {
                        this.trackInfoItem = item;

                        InfoLoadTask.TrackInfoListener listener = new InfoLoadTask.TrackInfoListener() {
                            public void onResult(PlayerResult result) {
                                // PlayerResult.empty() is compared by identity, so only that
                                // shared empty result marks the url as bad.
                                if (result == PlayerResult.empty()) {
                                    lastBadStreamUrl = item.uri;
                                }

                                showTrackInfo(item, result);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);

                        this.infoTask = task;

                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, PlayerResult.empty());
                    }
                } else {
                    this.trackInfoItem = item;

                    InfoLoadTask.TrackInfoListener listener = new InfoLoadTask.TrackInfoListener() {
                        public void onResult(PlayerResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Asset tracks are opened under the playlist folder when it is non-empty, so
                    // folder "A" and uri "b.mp3" open "A/b.mp3"; without a folder the uri alone is
                    // the asset path.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        this.infoTask = task;

                        try {
                            String folder = playlist.folder;
                            String assetPath = this.trackInfoItem.uri;

                            if (folder == null || "".equals(folder)) {
                            } else {
                                assetPath = folder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);

                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            this.infoTask = null;
                            this.trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);

                                        showTrackInfo(item, PlayerResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is queried by its uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);

                        this.infoTask = task;

                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to query, the progress dialog closes and a toast reports that no
                // info could be loaded.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio304467.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private void showTrackInfo(final AudioItem item, final PlayerResult result) {
        // Clearing these ends the pending state, so a later state save no longer reports a fetch
        // in progress.
        this.infoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            // UI steps go through the handler: close the progress dialog, store the info, reset
            // the scroll, then show the info dialog.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    //------------------------------------------------------------------------------------------

    private void setTrackInfo(AudioItem item, PlayerResult result) {
        //--------------------------------------------------------------------------------------

        if (result != null && result != PlayerResult.empty()) {
            // A non-empty result appends the song title to the item title after a blank line and
            // builds the stream status block line by line. Example: status 0 with 3 current and 2
            // unique listeners gives an offline line followed by the listeners line.
            String lineSeparator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                this.trackTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                this.trackTitle = item.title;
            }

            this.trackShoutcast = new StringBuilder()
                    .append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            // Without a usable result only the item title is shown and the stream section stays
            // hidden.
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }

        // Artist, album and year are set empty here, which hides their sections in the dialog.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";

        this.trackDescription = item.description;

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    private boolean isNewStreamUrl(String url) {
        //--------------------------------------------------------------------------------------

        boolean result = false;

        //--------------------------------------------------------------------------------------

        if (url != null) {
            // A null url counts as not new; while no stream has failed, any non-null url counts as
            // new.
            result = !url.equals(lastBadStreamUrl);
        }

        //--------------------------------------------------------------------------------------

        return result;
    }

    //------------------------------------------------------------------------------------------

    protected String getActivityTitleForAnalytics() {
        String activityTitle;

        // Used as the activity title for analytics, read from the activity title resource.
        activityTitle = this.getString(R.string.Audio304467_activity_title);

        return activityTitle;
    }

    //------------------------------------------------------------------------------------------

    protected String getActivityTypeForAnalytics() {
        String activityType;

        // Fixed activity type for analytics.
        activityType = "Audio";

        return activityType;
    }

    //------------------------------------------------------------------------------------------

    protected boolean getHandleCustomWindowColor() {
        boolean result;

        result = false;

        return result;
    }

    //------------------------------------------------------------------------------------------

    public String[] getParentClassNamesArray() {
        String[] names;

        // Parent activity class names come from a string array resource.
        names = getResources().getStringArray(R.array.activity_000_classes);

        return names;
    }

    //------------------------------------------------------------------------------------------

    protected boolean isDetailActivity() {
        boolean result;

        result = false;

        return result;
    }

    //------------------------------------------------------------------------------------------

    protected boolean isToolbarEnabled() {
        boolean isEnabled;

        isEnabled = true;

        return isEnabled;
    }

    //------------------------------------------------------------------------------------------

    protected boolean isParentReachable() {
        boolean isVisible;

        // Asks the shared helper whether the parent screen can be reached.
        isVisible = helper.isReachable(this, "material");

        return isVisible;
    }

    //------------------------------------------------------------------------------------------

    protected void setContentView() {
        // Every view lookup in this class expects ids from the audio_main layout.
        super.setContentView(R.layout.audio_main);
    }

    //------------------------------------------------------------------------------------------

    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    //------------------------------------------------------------------------------------------

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        //------------------------------------------------------------------------------------

        if (swatchColor != -1) {
            // -1 means no swatch colour, in which case the controls bar keeps its background.
            this.toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        //------------------------------------------------------------------------------------

        applyToolbarColors(textColor);

        //------------------------------------------------------------------------------------
    }

    private void applyToolbarColors(int textColor) {
        // -1 means no text colour was supplied, so the primary text colour of the toolbar theme is
        // used; if that theme attribute is missing, activeColor keeps its old value.
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = textColor;
        }

        // inactiveColor starts equal to activeColor and becomes the theme's secondary text colour
        // when the toolbar theme exists.
        this.inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        // Transport controls and time labels take activeColor. Shuffle and repeat start with
        // inactiveColor, and updateShuffleIndicator and updateRepeatIndicator retint them when a
        // mode is on.
        ImageView controlView = (ImageView)findViewById(R.id.play);

        if (controlView != null) {
            controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.pause);

        if (controlView != null) {
            controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        controlView = (ImageView)findViewById(R.id.prev);

        if (controlView != null) {
            controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.next);

        if (controlView != null) {
            controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (controlView != null) {
            controlView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.indicator_repeat);

        if (controlView != null) {
            controlView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    //------------------------------------------------------------------------------------------

    private void expandPlaylist() {
        // The manager fills an empty shell list from the resource arrays named in the extras; the
        // shell carries the folder path, the persisted modes and the owner class. The manager
        // reads it through its static current playlist, so setCurrentPlaylist runs before
        // startService.
        Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio304467_PlaylistManager.class);

        Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);

        px.path = "Audio304467/playlist_786943_547916_304467";
        px.loadMode = Playlist.LoadMode.AUTOMATIC;
        px.shuffleMode = this.getShuffleMode();
        px.repeatMode = this.getRepeatMode();
        px.ownerClassName = getClass().getName();

        Audio304467_PlaylistManager.setCurrentPlaylist(px.build());

        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304467_track_files);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304467_track_titles);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304467_track_descriptions);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304467_track_types);

        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304467_playlist.json");
        // Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handler does not save
        // again.
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    //------------------------------------------------------------------------------------------

    private void showRefreshAction() {
        // Without the menu item the request is only remembered, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);

            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    //------------------------------------------------------------------------------------------

    private void hideRefreshAction() {
        // The flag is cleared too, so a menu built later does not restart the spinner.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    //------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio304467_activity_title);

        // Inflates the music controls into the stub; NO_ID lets the inflated view keep the id from
        // its own layout.
        ViewStub safeStub = (ViewStub)findViewById(R.id.music_controls);

        if (safeStub != null) {
            safeStub.setLayoutResource(R.layout.music_controls);

            safeStub.setInflatedId(View.NO_ID);

            View inflated = safeStub.inflate();

            if (inflated == null) {
                safeStub.setVisibility(View.GONE);
            }
        }

        // All six controls forward their clicks to onClick, which tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById((R.id.play));
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton controlButton = (ImageButton)findViewById(R.id.prev);

        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)findViewById(R.id.next);

        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        // recyclerView is assumed present in the layout; later methods call getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        boolean trackInfoPending = false;

        if (this.themeIndex == -1) {
            this.themeIndex = AppUtils.getThemeIndex(this);
        }

        // Restores the info-dialog fields, the title text and the refresh flags. A restored
        // trackInfoItem means a fetch was in progress, which trackInfoPending records.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingRefresh = false;

        // When the manager is not already loading, the list is either loaded from its saved file
        // or built at once from resources.
        if (!Audio304467_PlaylistManager.isLoading(this)) {
            // An expandable list is loaded by the manager, which accepts a saved file up to one
            // day old, or none at all while the info dialog is open or pending. The answer arrives
            // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio304467_track_types, R.array.Audio304467_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                long maxAge;

                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.action.LOAD", null, this, Audio304467_PlaylistManager.class);

                intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304467_playlist.json");
                intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(intent);

            } else {
                // A list that cannot be expanded is built directly from the four resource arrays
                // and shown at once.
                String folder = "Audio304467/playlist_786943_547916_304467";

                Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);

                px.path = folder;

                px = px.fromResources(this, R.array.Audio304467_track_files, R.array.Audio304467_track_titles, R.array.Audio304467_track_descriptions, R.array.Audio304467_track_types);

                px.loadMode = Playlist.LoadMode.AUTOMATIC;

                px.shuffleMode = this.getShuffleMode();
                px.repeatMode = this.getRepeatMode();

                px.ownerClassName = getClass().getName();

                this.playlist = px.build();

                this.refreshList();
            }
        } else {
            // A load already running keeps the restored flags; only a fresh start works them out
            // again, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio304467_track_types, R.array.Audio304467_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio304467_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdInitializer.initialize();

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        // The display rotation is stored at creation.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the text colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }

    //------------------------------------------------------------------------------------------

    protected void onResume() {
        //--------------------------------------------------------------------------------------

        super.onResume();

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause resets
        // the flag.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //------------------------------------------------------------------------------------------

    protected void onPause() {
        super.onPause();

        // Saves the scroll position and track state each time the screen leaves the foreground.
        this.savePlaylistState();

        this.retainingInstance = false;
    }

    //------------------------------------------------------------------------------------------

    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding; playerConnection completes the setup once the
        // service connects.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.audio.action.START", null, this, AudioService.class);

            intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);

            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so a repeated onStart does not
        // register it twice; onStop unregisters it and sets the field back to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED");

            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED");

            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET");

            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304467.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so on a fresh bind the bar stays disabled until
        // onServiceConnected calls this again.
        this.updateSeekBar();
    }

    //------------------------------------------------------------------------------------------

    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (this.playlistExpandable) {
            AdInitializer.refresh();
        }
    }

    //------------------------------------------------------------------------------------------

    protected void onUserLeaveHint() {
    }

    //------------------------------------------------------------------------------------------

    protected void onStop() {
        //--------------------------------------------------------------------------------------

        super.onStop();

        //--------------------------------------------------------------------------------------

        if (this.playlistExpandable) {
            // The list is saved on stop unless the manager is already saving.
            if (!Audio304467_PlaylistManager.isSaving(this)) {
                this.savePlaylistToFile();
            }
        }

        // Cancelling the cache task keeps it from touching views after the screen stops.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds once a bind was asked for, connected or not, and resets both flags so onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // All three receivers are unregistered here, which stops broadcasts until the next
        // onStart.
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);

            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);

            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);

            this.playlistManagerReceiver = null;
        }

        // Cached views are set to null so they are looked up again after the next start.
        this.titleView = null;
        this.seekBar = null;

        // Stops the refresh spinner and clears the pending start.
        this.hideRefreshAction();

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

    public void onSaveInstanceState(Bundle outState) {
        //--------------------------------------------------------------------------------------

        super.onSaveInstanceState(outState);

        //--------------------------------------------------------------------------------------

        if (this.trackInfoItem != null) {
            // A non-null trackInfoItem means an info fetch was in progress; onCreate reads it back
            // as pending.
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while the info dialog is shown.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);

        // Refresh flags and the expandable flag are saved so onCreate can restore them while the
        // manager is still loading.
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);

        //--------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------

}

//----------------------------------------------------------------------------------------------
