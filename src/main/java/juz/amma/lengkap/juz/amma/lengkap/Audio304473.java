/*
 * Drives a screen that lists an audio playlist and controls its playback through a bound
 * AudioService, which it mostly steers by sending intents. onCreate either builds the playlist
 * directly from string-array resources or asks Audio304473_PlaylistManager to load a saved JSON
 * copy, and the manager's broadcasts later hand the playlist back through PlaylistManagerReceiver.
 * onStart binds the service and registers three broadcast receivers; onStop saves, unbinds and
 * unregisters them again. Shuffle and repeat modes live in one shared preferences file and are
 * copied into both the local playlist and the service's playlist. Context menu actions set system
 * sounds behind permission steps, share text, show a track info dialog and forward track URLs to
 * AudioCacheService.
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
 * Acts as click listener for its own control buttons and as the playlist adapter's track-click and
 * context-menu listener. onCreate wires the buttons to this object, and bindPlaylistAdapter passes
 * this object to the adapter, so onClick, onTrackClick and onCreateTrackContextMenu all receive
 * events from views this activity set up.
 */
public class Audio304473 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved under
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a stopped player blanks the title.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    /**
     * True when Playlist.isExpandable reports the track resources need expanding. The playlist
     * then comes from the playlist manager service, is saved again in onStop, and onRestart
     * refreshes ads. Saved across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter bind starts playback at track 0 and clears
     * the flag. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only while needRefreshAction is true and null otherwise.
     * startRefreshAnimation expands its action view, and stopRefreshAnimation collapses it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation so a running expansion keeps its spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set true for expandable playlists and
     * saved across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    private static boolean enabled = true;
    /**
     * Shared across all instances of this activity; only isParentReachable uses it.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 until onCreate reads the theme index from AppUtils; it is then passed to getAppName to
     * build the fallback share text.
     */
    int themeIndex = -1;
    /**
     * Null until onServiceConnected and again after onDestroy. onServiceDisconnected clears
     * serviceBound but keeps this reference.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet. onStart skips binding
     * while either this or serviceBound is set, and onStop unbinds when either is set and then
     * clears both.
     */
    private boolean bindRequested = false;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playlist shown by the adapter. It can differ from the one the service plays;
     * isPlayingPlaylist compares the two with isSame before the UI mirrors service state.
     */
    private Playlist playlist;
    /**
     * Track index and request code (1 ringtone, 2 notification, 3 alarm) held while a permission
     * dialog or the write-settings screen is open. Both go back to -1 once the request is granted
     * and handled, denied or cancelled.
     */
    private int pendingIndex = -1;
    private int permissionRequestCode = -1;
    /**
     * Feature switches for the track context menu; each one gates both adding its menu item and
     * acting on a selection of it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Both start as white with alpha 0xdf; applyToolbarColor replaces them from the toolbar theme
     * or the palette swatch, and the indicator update methods tint with them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Views looked up lazily by id and cached. onStop sets titleView and seekBar back to null, and
     * playTrack also clears titleView, so the next update looks them up again and refreshes the
     * title from the service.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled each time blinkTask runs; decides whether that run shows or hides the current-time
     * text.
     */
    private boolean blinkVisible = false;
    /**
     * Set by cacheConnection. While it is null, download and delete actions fall back to starting
     * AudioCacheService with an intent, and cancel actions are skipped.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheServiceProxy cacheServiceProxy;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast object.
     */
    private Toast toast = null;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService used by both onStart and playTrack. The binder is cast to
     * ServiceBinder and its serviceRef read to reach the service object directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        /** Callback for receiving the initial connection to the
         *  service.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service returns a ServiceBinder; any other binder type would
            // throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Earlier seek bar updates found audioService null and disabled the bar, so it is
            // refreshed as soon as the service is reachable.
            updateSeekBar();
            isDebugEnabled();
            // A service that is already paused when the connection arrives starts the blinking
            // time display, just as a Paused broadcast would.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist, starting at position zero, with
                // resume set from isCacheEnabled.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(isCacheEnabled());
                } else {
                    // If the service already holds an equivalent playlist, the activity adopts the
                    // service's instance so both sides share one object and its current index, and
                    // the adapter shows it. A different playlist is left playing untouched.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                isCacheEnabled();
                // A start request that was waiting for the connection runs now, beginning at track
                // 0.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are refreshed even when no playlist is loaded, reading the modes from
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /** Callback for when a service has detached from the
         *  client, so the connection should be released.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Builds the text shared for a track. Non-empty credits go in parentheses after the title,
     * joined by ", " in the order artist, album, year. For example, title "T" with
     * artist "A" and year "C" gives "T (A, C)". An item with a web url gets a space and
     * its url appended. Without a title, the url alone is used. A non-empty result is wrapped in
     * the listening_to format string; an empty one is returned as "".
     */
    private String buildListeningText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    result = text + ")";
                }
                // The url is appended only for titled remote items; an untitled item already uses
                // its url as the whole text.
                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                // If title is blank or not present, use the source.
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Stores the request code and index first so the permission callbacks can finish the job
     * later. With WRITE_EXTERNAL_STORAGE already granted it calls setSoundFromTrack at once for
     * codes 1 to 3 and resets both fields. Otherwise it requests the permission, showing an
     * explanatory dialog first when the system says a rationale should be shown; the answer
     * arrives in onRequestPermissionsResult.
     */
    private void setAsSoundWithPermission(int permissionRequestCode, final int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingIndex = trackIndex;

        DialogInterface.OnClickListener listener = null;
        DialogInterface.OnCancelListener cancelListener = null;
        int grantResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
            // The requested permission is missing, so we need to request it.
            boolean shouldShowRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestRationale) {
                // The user denied the permission request at least once.
                listener = new DialogInterface.OnClickListener()  {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK requests the permission with the stored code, so
                            // onRequestPermissionsResult can map it back to a sound type and use
                            // pendingIndex.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio304473.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio304473.this.permissionRequestCode);
                                break;

                            // Cancel and any other button drop the pending request by resetting
                            // both fields to -1.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                Audio304473.this.permissionRequestCode = -1;
                                pendingIndex = -1;
                        }
                    }
                };

                // Dismissing the dialog without pressing a button also drops the request.
                cancelListener = new DialogInterface.OnCancelListener()  {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio304473.this.permissionRequestCode = -1;
                        pendingIndex = -1;
                    }
                };

                // Both buttons share the click listener built above and the cancel listener
                // handles back or outside taps.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The user has not yet been prompted for the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode); }
        } else {
            // The permission has already been granted, so we can just make the call.
            switch (permissionRequestCode) {
                // Codes map 1 to ringtone, 2 to notification and 3 to alarm, matching the context
                // menu groups; any other code sets nothing but still resets the pending state
                // below.
                case 1: {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument it
     * receives.
     */
    private void showPermissionDialog(String msg,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Called from the info task listeners. It clears the running task and pending item at once,
     * then posts the dialog swap to the main handler: the progress dialog (id 3) is removed and
     * the info dialog (id 2) shown, and onPrepareDialog reads the trackInfo fields set here to
     * fill it.
     */
    private void showTrackInfo(final AudioItem item, final PlayerResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Removing dialog 3 discards the managed progress dialog so it does not stay
                    // on screen under the info dialog.
                    removeDialog(3);

                    // A stream title goes below the item title after a blank line, and a non-zero
                    // status is shown as online. Artist, album and year are always emptied
                    // here, so those sections stay hidden for this dialog.
                    if (result != null && result != PlayerResult.empty()) {
                        // The platform line separator is used twice, so for item title "A" and
                        // stream title "B" the dialog title is "A", a blank line, then "B".
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String liveStatus;
                        if (result.status != 0) {
                            liveStatus = getString(R.string.metadata_status_online);
                        } else {
                            liveStatus = getString(R.string.metadata_status_offline);
                        }
                        // Stream statistics text: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line in that order.
                        trackInfoShoutcast = liveStatus + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly built info dialog opens at the top; only a dialog restored from
                    // the bundle reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: activeColor for SHUFFLE, and the default shuffle icon in
     * inactiveColor for every other mode. Nothing happens when the layout has no indicator_shuffle
     * view.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuf = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuf != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuf.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuf.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // SHUFFLE keeps whatever icon is currently set and only changes the tint.
                case SHUFFLE: {
                    shuf.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuf.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuf.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * indicator, persists the mode name under PLAYLIST_MODE and finally shows message when it is
     * non-empty. getShuffleMode reads the same key, so later reads and onPrepareOptionsMenu follow
     * this call.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reshuffles the local order every time, even if it was already
                // shuffled.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order; when they match, for example when both
                // are the same adopted object already shuffled above, the order is kept so it is
                // not shuffled twice.
                boolean regenerateShuffleList = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (regenerateShuffleList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Same preference file that getShuffleMode and getRepeatMode read; commit writes
        // synchronously before the toast appears.
        SharedPreferences prefs = this.getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ALL_TRACKS the plain icon in activeColor,
     * and ONE_TRACK the repeat-one icon in activeColor. Nothing happens when indicator_repeat is
     * absent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView rep = (ImageView) findViewById(R.id.indicator_repeat);
        if (rep != null) {
            switch (repeatMode) {
                case OFF: {
                    rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rep.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN tint on the next line replaces this filter, so activeColor is
                    // what shows for ALL_TRACKS.
                    rep.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    rep.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    rep.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rep.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, persists it
     * under REPEAT_MODE, then shows message when non-empty. onClick cycles OFF, ONE_TRACK and
     * ALL_TRACKS through here with a toast, while the options menu passes no message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows pause only when playing is true and the service is playing this activity's playlist;
     * in every other case play is shown. A service busy with another playlist therefore leaves
     * this screen showing the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadStreamUrl, the last stream whose lookup
     * returned an empty result; a null url gives false.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Used when the app may not change system settings. It stores the request, explains the need
     * in a dialog, and on OK opens the system write-settings screen for this package with request
     * code 50; onActivityResult then resumes through setAsSoundWithPermission if access was
     * granted.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()  {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:juz.amma.lengkap.juz.amma.lengkap"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                permissionRequestCode = -1;
                                pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()  {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Creates the toast once with empty text and then reuses it, changing only the text; null or
     * empty text shows nothing at all.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no palette color, so the foreground is the toolbar theme's primary text color.
     * If that theme cannot be resolved, activeColor keeps its previous value. inactiveColor is
     * the theme's secondary text color (else activeColor) when the theme resolves, and otherwise equals
     * activeColor. The shuffle and repeat indicators start in inactiveColor; their update methods
     * retint them by mode.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        // The theme is resolved again here so the secondary color is computed even when a swatch
        // color was passed in.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and for ringtones that the device has phone service; each
     * failure shows its own long toast. On success it hands the item, the playlist folder and the
     * type to SetRingtoneService, whose result arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setSoundFromTrack(int trackIndex, final int ringtoneType) {
        boolean mediaReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaReady) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are allowed on any device; a ringtone also
                        // needs hasPhoneService, which counts a missing TelephonyManager as having
                        // one.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up and caches time_total on first use; when the layout lacks it, the text is dropped
     * silently. setCurrentTime below does the same for time_current.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks trackIndex current in the local playlist, then, when the adapter has an item there and
     * audioService is known, hands the playlist to the service and sends its play action with
     * TRACK_INDEX. With no service reference yet, only the local index changes and nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Resume playback is switched off for an explicit track choice, and startPosition is
            // reset to zero before the play intent is sent.
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar fetch the now-playing text from the
            // service instead of keeping the old title.
            titleView = null;
            // audioService can still be set while unbound after onServiceDisconnected; binding is
            // then requested again with the same play intent, and onServiceConnected refreshes the
            // UI when it arrives.
            if (!serviceBound) {
                // Make a request to bind to the AudioService. This will happen
                // asynchronously; the onServiceConnected() method will be called
                // when binding succeeds.
                bindRequested = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Negative positions are ignored; a valid tap starts that track through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can still be saved and
     * restored across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds the per-track context menu. Each item uses its group id as the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the track index as its item id, which
     * onContextItemSelected decodes. Without a playlist or with an invalid index the menu gets no
     * header and no items.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);

            } else {
                // A null item gets a generic header and no info entry, but can still get the sound
                // and share entries below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Seeds the playlist manager with a playlist carrying the asset path, owner class and current
     * modes, then asks the manager service to expand it from the track resource arrays and save it
     * to Audio304473_playlist.json. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio304473_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio304473/playlist_786943_547916_304473";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio304473_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio304473_track_files);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio304473_track_titles);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio304473_track_descriptions);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio304473_track_types);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304473_playlist.json");
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and only swaps its playlist afterwards, scrolls to the row
     * saved in listIndex, and, if refreshPending is set, starts track 0 when the service is
     * stopped or is paused on a different playlist.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio304473));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own private file, separate from the AudioActivity
            // file holding the modes; saveListState writes listIndex into it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when unset. valueOf throws
     * for a stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences, defaulting to SEQUENTIAL when unset.
     * valueOf throws for a stored name that is not a ShuffleMode constant, and the playlist,
     * service and SEQUENTIAL fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304473_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the music controls, wires click listeners and the list, and restores dialog, title
     * and menu state from the bundle. It then obtains the playlist: an expandable one is loaded
     * asynchronously by the playlist manager, while a plain one is built from resources and bound
     * at once. If the manager is still busy from an earlier instance, only the flags and the
     * refresh animation are restored, and the playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio304473_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
            // later looks up R.id.music_controls and casts it to LinearLayout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; without it the next line throws
        // NullPointerException.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeIndex(this);
        }
        // Locals record whether a track info dialog was open or still loading before recreation;
        // they shorten the saved playlist's maximum age further down.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track info lookup was running; it also counts as
            // showing track info.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // Skips starting a second load while the manager service is still loading or expanding for
        // a previous instance.
        if (!Audio304473_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio304473_track_types, R.array.Audio304473_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old may
                // be reused.
                long oneDay = 24L * 60L * 60L * 1000L;

                // Maximum age of a saved playlist: none while track info is shown, otherwise one day.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : oneDay;
                Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.action.LOAD", null,
                        this, Audio304473_PlaylistManager.class);
                intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304473_playlist.json");
                intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio304473/playlist_786943_547916_304473";
                expander = expander.fromResources(
                        this, R.array.Audio304473_track_files, R.array.Audio304473_track_titles,
                        R.array.Audio304473_track_descriptions, R.array.Audio304473_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;

                // Restore shuffle and repeat state before updating the playlist adapter.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                bindPlaylistAdapter();
            }

        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; a recreated activity keeps the values
                // restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio304473_track_types, R.array.Audio304473_track_files);
            }
            if (Audio304473_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdInitializer.initialize();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 applies theme colors for now; onToolbarSwatchReady later passes swatch colors through
        // the same method.
        applyToolbarColor(-1);
    }

    /**
     * Decodes a context item: the item id is the track index and the group id is the action.
     * Groups 1 to 3 set system sounds through the write-settings and storage permission steps, 4
     * shares, 6 opens track info, 11 to 13 and 19 drive the cache, and 14 to 18 control playback
     * of that track. An item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        boolean handled = true;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // On API 23 and newer, changing system sounds needs write-settings access
                        // first; only after that is storage permission checked.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            boolean hasAudioItem = audioItem != null;
                            if (hasAudioItem) {
                                String listeningText = buildListeningText(audioItem);
                                // Empty text, as for an item with neither title nor url, falls
                                // back to the app name in the listening_to format.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // The item is parked in pendingItem; onPrepareDialog for dialog 3
                            // reads it and starts the matching info task.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only cacheable, non-live items are downloaded. The bound cache
                            // service is called directly; otherwise the request goes to
                            // AudioCacheService as an intent with AUTOPLAY set.
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);

                                } else {
                                    Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", audioItem.uri);
                                    // Download and play was requested.
                                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", audioItem.uri);
                                    // Download was requested.
                                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it this selection
                // does nothing.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);

                            } else {
                                Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both simply play the chosen track.
                case 14: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop (groups 16 and 17) act only when the service plays this
                        // playlist and the chosen row is its current track; for any other row they
                        // do nothing.
                        boolean alreadyPlaying = playlist.isSame(audioService.getPlaylist());
                        if (alreadyPlaying && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean alreadyPlaying = playlist.isSame(audioService.getPlaylist());
                        if (alreadyPlaying && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Restart from zero: for the current track, seek to 0 and reset its cached
                // progress; for any other track only the cached progress is reset, which needs the
                // cache service. The list is redrawn either way.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean alreadyPlaying = playlist.isSame(audioService.getPlaylist());
                        if (alreadyPlaying && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(menuItem);
                }
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Dialog 2 is the track info view, inflated here and kept in trackInfoView for onPrepareDialog
     * to fill; closing it by button or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the running info task.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the task and clears pendingItem, so
                        // onSaveInstanceState does not save the abandoned lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
            }
        }

        return result;

    }

    /**
     * Removes share when it is disabled, otherwise forces it onto the action bar with its icon.
     * The refresh item is kept only for expandable playlists, and a refresh requested before the
     * menu existed starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!shareInMenu) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info lookup and drops the service reference once the activity is being
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Repeat items fall through: each case sets repeatMode only if it is still null, so
     * repeat_mode_all yields ALL_TRACKS, repeat_mode_off OFF, and repeat_mode_single ONE_TRACK,
     * and all three end in setRepeatMode. The shuffle items use the same pattern.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saves the list position before expanding so bindPlaylistAdapter can scroll back
                // to it once the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                // fall through
            }

            case R.id.repeat_mode_off: {
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                // fall through
            }

            case R.id.repeat_mode_single: {
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                // Without a playlist the repeat choice is not applied and handled stays false, so
                // the superclass sees it.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String listeningText = "";
                // While the service has a track, the share text comes from its now-playing text
                // plus the url for remote items; otherwise it is built from the local current
                // item, and the app name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += item.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        listeningText = buildListeningText(item);
                    }
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // fall through
            }

            case R.id.shuffle_mode_off: {
                if (shuffleMode == null) {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                // handled stays false for shuffle items, so the superclass also receives them.
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position, player state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For dialog 2 it copies the trackInfo fields into the inflated
     * view, hiding every section whose text is empty. For dialog 3 it starts the lookup for
     * pendingItem: stream info for live streams, asset info read from an AssetFileDescriptor for
     * assets, and remote info otherwise; each result ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section is a heading, a divider line and a text view that are
                    // shown or hidden together.
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the restored
                            // trackInfoScrollY can take effect.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream url equal to lastBadStreamUrl skips the network lookup and shows the
                    // dialog with an empty result.
                    if (isNotLastBadHtml(item.uri)) {
                        pendingItem = item;
                        InfoLoadTask.TrackInfoListener listener = new InfoLoadTask.TrackInfoListener() {
                            @Override
                            public final void onResult(PlayerResult result) {
                                // An empty result marks this url as bad, so a later request for
                                // the same stream skips the network lookup through
                                // isNotLastBadHtml.
                                if (result == PlayerResult.empty()) {
                                    lastBadStreamUrl = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, PlayerResult.empty());
                    }

                } else {
                    pendingItem = item;
                    InfoLoadTask.TrackInfoListener listener = new InfoLoadTask.TrackInfoListener() {
                        @Override
                        public final void onResult(PlayerResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The asset path joins the playlist folder and the file name; folder
                            // "a" and file "b.mp3" give "a/b.mp3", and a null or empty folder uses
                            // the name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then shows the dialog with an empty result instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, PlayerResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item the progress dialog is removed and an error toast is shown.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio304473.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes every time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSub = menuItem.getSubMenu();
            if (shuffleSub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = shuffleSub.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSub = menuItem.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        repeatId = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                }
                menuItem = repeatSub.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by setAsSoundWithPermission, using the
     * pendingIndex stored there; codes 1 to 3 map to ringtone, notification and alarm. Denied or
     * empty results set nothing, and both pending fields are reset whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset.
        permissionRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for screens with an expandable playlist.
        if (playlistExpandable) {
            AdInitializer.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, any lookup in progress, the last bad stream url, menu flags and the
     * title so onCreate can rebuild the same screen. The info dialog's live scroll position is
     * captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService once per start with PLAYER_TYPE 0, registers receivers for service state,
     * ringtone results and playlist manager results, then refreshes the seek bar. Each receiver is
     * created only when null, matching onStop, which unregisters and nulls it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Make a request to bind to the AudioService. This will happen
            // asynchronously; the onServiceConnected() method will be called
            // when binding succeeds.
            Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds the service, unregisters the three receivers, drops cached views and
     * stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio304473_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind still waiting for its connection, since a requested binding
        // must be released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A vibrantColor of -1 leaves the controls background unchanged; lightVibrantColor goes to
     * applyToolbarColor, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, final int lightVibrantColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(lightVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's action view when the menu exists, otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Enables the bar only while the service plays this activity's playlist. It sets max to the
     * duration, shows position and total time, refreshes the title if titleView was cleared,
     * schedules progressRunnable one second later while playing, and routes user drags to seekTo.
     * In any other case the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position yet, so the bar is reset and 0:00
                    // shown.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressRunnable then reposts itself every 1000 ms for as long as the
                        // service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the drag even when seekTo is skipped because
                            // another playlist is playing.
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through a static slot on the manager, not through the intent; the SAVE
     * intent only names the file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.action.SAVE", null,
                this, Audio304473_PlaylistManager.class);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304473_playlist.json");
        Audio304473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a loaded playlist to the service while keeping its place. If the service plays a
     * different playlist, nothing changes. Otherwise the current index comes from the service
     * playlist, or, when that index is -1 or its item differs from the service's current item, is
     * found again in the loaded list; the player state is copied over. A service with no playlist
     * simply receives the loaded one.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSame(loadedPlaylist)) {
                        // The service plays a different playlist; leave it alone.
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // indexOf is tried first, then indexOfUri with the item's url; -1 from
                            // both leaves the loaded playlist's index unchanged.
                            trackIndex = loadedPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * player state and current track index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and a local playlist both exist and isSame matches them; most UI
     * updates check this first.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is set, the url is non-empty and the file at the service's
     * path for it exists.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    private static boolean shouldRefreshSeekBar() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    // Audio caching is not used by this activity.
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * State of the track info dialog, saved across recreation and rendered by onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info lookup is pending; saved under "GettingTrackInfo" and cleared once a result
     * arrives or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled by the progress dialog's cancel or by onDestroy.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Written from the info listener and read when a new lookup starts; volatile makes a write
     * from one thread visible to the next read on another.
     */
    volatile String lastBadStreamUrl;

    /**
     * Before API 23 changing system settings needs no runtime grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device without a TelephonyManager counts as having phone service; only PHONE_TYPE_NONE
     * gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Code 50 is the one requestWriteSettings uses. A granted result retries
     * setAsSoundWithPermission with the stored request, which may still ask for storage permission
     * before anything is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // On return, check whether the permission was granted, as there is
            // no explicit callback.
            boolean afterRequest = canWriteSettings();
            if (afterRequest) {
                if (permissionRequestCode != -1 && pendingIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, pendingIndex);
                }

            } else {
                // The user didn't authorize the permission request.
                permissionRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the play action with the playlist's current index, or 0 without a playlist. Prev
     * and next go through the service when it plays this playlist, otherwise they only move the
     * local cursor and redraw the list. The shuffle indicator toggles its mode, and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // The current index is sent as it is, including -1 when no track is
                        // current.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                boolean isPlayingPlaylist = isPlayingPlaylist();
                if (isPlayingPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                boolean isPlayingPlaylist = isPlayingPlaylist();
                if (isPlayingPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else {
                if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else {
                    if (id == R.id.indicator_repeat) {
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        switch (repeatMode) {
                            case OFF: {
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                            }

                            case ONE_TRACK: {
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                            }

                            case ALL_TRACKS: {
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Its runnable toggles the current-time view each time it runs, making the time blink while
     * paused; every caller that stops it also sets the view visible so it does not stay hidden.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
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

    /**
     * Selects this screen's cache file, Audio304473_cache.dat, right after the cache service
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("Audio304473_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceProxy = null;
            isCacheEnabled();
        }
    };

    /**
     * Polls the service position into the bar and label once a second; it stops rescheduling when
     * playback stops, seekBar is null or the service reference is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Repeat every second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    isDebugEnabled();
                }
            }
        }
    };

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Handles results of LOAD, SAVE and EXPAND requests. LOADED and EXPANDED install the manager's
     * playlist with the stored modes, sync it to the service and rebind the adapter; NOT_LOADED
     * rebuilds the playlist by expansion; ERROR stops the refresh animation for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was
                // playing the old local list or had no playlist at all.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio304473_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again right away, carrying the modes just applied
                    // to it.
                    savePlaylistState();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshSeekBar();
                    updateSeekBar();
                    isDebugEnabled();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                    isCacheEnabled();
                }

            } else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt by expanding the track
                // resources.
                expandPlaylist();

            } else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio304473_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                // The refresh animation stops after expansion whether or not a playlist came back.
                stopRefreshAnimation();

            } else if (!"juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "juz.amma.lengkap.juz.amma.lengkap.Audio304473.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass reconciling cache entries with the playlist and player: complete flags are
     * cleared when caching is off or the file is gone, queued items are downloaded under
     * auto-download, stale PLAYING or STREAMING entries become STOPPED, and the current track gets
     * STREAMING, PLAYING or PAUSED. It returns whether anything changed, and onPostExecute redraws
     * the list only then. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio304473 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // Outside the playing playlist the comparison item is AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so onStop's cancel(true) ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An entry stays marked cached only when caching is on and its
                                // file still exists; otherwise it is unmarked.
                                if (cacheItem.complete && !(cachingEnabled && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the complete flags are reconciled; no playback states
                    // change.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)
                                    && activity.cacheService.getCacheItem(url).complete
                                    && !(cachingEnabled && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }

            // Boxes the flag for the untyped AsyncTask result read by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED updates the title, buttons, seek bar and blinking, then redraws the list;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.STATE");
                    intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown state string.
                    AudioService.PlayerState stateEnum = AudioService.PlayerState.valueOf(state);

                    switch (stateEnum) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }

                        case Playing: {
                            shouldRefreshSeekBar();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        }

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopping blanks a real title but leaves the no_track text in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTime(progress));
                    } else {
                        isDebugEnabled();
                    }

                } else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    shouldShowNowPlaying();
                    String title = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the service is stopped, a real title
                    // already shown is blanked instead of replaced.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }

                    setTrackTitle(title);

                } else if (!"juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED".equals(action)
                        && "juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

}
