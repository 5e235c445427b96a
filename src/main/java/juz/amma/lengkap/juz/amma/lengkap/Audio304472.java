/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView and
 * sends play, pause, stop, seek, shuffle and repeat choices to a bound AudioService, whose
 * broadcasts then update the title, seek bar, play/pause buttons and blinking time text. onStart
 * binds the player service and registers three receivers, and onStop undoes all of this, so
 * playerService may be null at many points and most paths check it first. Playlists are built
 * straight from resource arrays or come through Audio304472_PlaylistManager, which loads, expands
 * and saves them, shares the result through its cached playlist and reports back by broadcast. Row
 * context menus set sounds through SetRingtoneService after a settings-then-storage permission
 * chain, share text, manage cached downloads or open a track-info dialog fed by background info
 * tasks.
 */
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
 * Acts as the click listener for the music controls and as the adapter's row-click and
 * context-menu listener, so taps on the controls and on playlist rows all come back to this
 * activity.
 */
public class Audio304472 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * One static helper is shared by every instance. isParentReachable uses it to decide whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.AndromoHelper themeHelper = new AndromoActivity.AndromoHelper();
    /**
     * Each receiver field is null while unregistered. onStart registers only when the field is
     * null and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true when a configuration-change instance is retained and set back to false in onPause.
     */
    private boolean retaining;
    /**
     * -1 until onCreate resolves it. The share paths pass it to AppUtils.getAppName when no track
     * text is available.
     */
    int themeIndex;
    /**
     * When true, the next service connection or refreshList call starts track 0. Both then clear
     * it, so it triggers at most once.
     */
    private boolean refreshPending;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance when both hold the same tracks, and the playlist-manager broadcasts replace it with
     * the cached loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the bundle so a
     * recreated activity keeps the same menu.
     */
    private boolean needRefresh;
    /**
     * True when the resource track list needs expanding through the playlist manager. It also
     * makes onStop save the playlist and onRestart refresh ads.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The permission request code (1 ringtone, 2 notification, 3 alarm) and the playlist row wait
     * in these two fields through the rationale dialog, the system prompt and the settings screen.
     * -1 in either means nothing is waiting.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    /**
     * These views are looked up lazily. onStop nulls titleView and seekBar, and playTrack nulls
     * titleView, so the next lookup finds the current view and updateSeekBar refreshes the title
     * text.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private Toast toast;
    /**
     * themeColor tints the main controls and text. accentColor tints the shuffle and repeat icons
     * in their "off" state. applyThemeColors sets both.
     */
    private int themeColor;
    private int accentColor;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. serviceStarted
     * is true from the bind request until onStop, which keeps onStart and playTrack from binding
     * twice while a connection is pending.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    private PlayerType playerType;
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * The visibility the next blink run gives the current-time text.
     */
    private boolean blinkVisible;
    /**
     * The refresh menu item, whose expanded action view shows playlist work in progress. It is
     * null when the menu has not been created or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was asked for before the menu existed. onCreateOptionsMenu then shows
     * it, and the value is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text put in the title view. It is kept in the bundle and compared with the no_track
     * string by the stop and now-playing handlers.
     */
    private String statusText;
    /**
     * These switches gate the matching context-menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Rotation of the default display, read in onCreate. -1 until then.
     */
    private int displayRotation;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. A disconnect only clears
     * serviceBound, so the reference outlives the connection.
     */
    private AudioService playerService;
    private AudioServiceReceiver stateReceiver;
    /**
     * Set when the cache connection is made. Download, delete and progress actions use it directly
     * when present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Background pass that realigns cache states with the player. onStop cancels it and clears the
     * field.
     */
    private CacheStateTask cacheTask;
    /**
     * Root view of dialog 2's layout. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is saved in the bundle and reapplied after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog. fillTrackInfo fills these fields, onPrepareDialog reads
     * them, and they survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is running. It is saved as a parcelable so a recreated activity
     * can restart the lookup, and cleared when the lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;
    InfoLoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup returned PlayerResult.empty(). isNewErrorPage
     * uses it to skip a second lookup of that stream.
     */
    volatile String lastBadStreamUrl;
    /**
     * True while the track-info dialog should show. onPrepareDialog fills the dialog only when it
     * is set.
     */
    boolean showingTrackInfo;
    private CacheServiceProxy cacheServiceProxy;
    /**
     * Created in the constructor, so its posts run on the thread that built the activity. Info
     * callbacks post their dialog work through it.
     */
    private final Handler handler;
    /**
     * Player connection. On connect it takes the service, lines up the two playlists and refreshes
     * the controls. It is bound from onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection playerConnection;
    /**
     * Cache connection. On connect it points the cache service at this screen's cache file.
     */
    private ServiceConnection cacheConnection;
    private BlinkTask blinkTask;
    /**
     * Refreshes the seek bar and time text once a second. It re-posts itself only while the
     * service is playing, so it stops after pause or stop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater;

    /**
     * Sentinels set here: -1 in themeIndex means "resolve in onCreate", -1 in pendingRequestCode and
     * pendingRequestArg means no ringtone request is waiting, and -1 in displayRotation means
     * onCreate has not read the display yet.
     */
    public Audio304472() {
        super();
        this.themeIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
        // Replaced with the saved preference in onStart.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colours are replaced by applyThemeColors at the end of onCreate and again when the
        // toolbar swatch is ready.
        this.themeColor = 0xdfffffff;
        this.accentColor = 0xdfffffff;
        this.serviceBound = false;
        this.serviceStarted = false;
        // With all of these true, onCreateTrackContextMenu offers every sound item and the share
        // item. The ringtone item still also needs hasCellularPhone.
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be the app's ServiceBinder. The service instance comes from its
                // serviceRef.
                Audio304472.this.playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio304472.this.serviceBound = true;
                // The seek bar and buttons can only reflect the service once playerService is set,
                // so they are refreshed first.
                Audio304472.this.updateSeekBar();
                Audio304472.isSeekDebugEnabled();
                // Binding to a service that is already paused restarts the blinking time text that
                // marks a pause.
                if (Audio304472.this.playerService.getState() == AudioService.PlayerState.Paused) {
                    Audio304472.startBlinking(Audio304472.this);
                }
                // The service's list wins when it holds the same tracks. Both sides then share one
                // object, so the current index and state the service changes show in this screen's
                // rows.
                if (Audio304472.this.playlist != null && Audio304472.this.playerService != null) {
                    final Playlist servicePlaylist = Audio304472.this.playerService.getPlaylist();
                    // A service list that is non-null, non-empty and not the same as ours is left
                    // alone. The service keeps playing its own list.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio304472.this.playlist.isSame(servicePlaylist)) {
                            Audio304472.this.playlist = servicePlaylist;
                            Audio304472.this.playerService.startPosition = 0;
                            // isCacheDebugEnabled() returns false, so resume playback is switched
                            // off here.
                            Audio304472.this.playerService.setResumePlayback(Audio304472.isCacheDebugEnabled());
                            Audio304472.isCacheDebugEnabled();
                            // The adapter is pointed at the shared instance so its rows read the
                            // service-updated index and state.
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio304472.this.playlistView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service had nothing to play, so it takes our list with a fresh start
                        // position.
                        Audio304472.this.playerService.setPlaylist(Audio304472.this.playlist);
                        Audio304472.this.playerService.startPosition = 0;
                        Audio304472.this.playerService.setResumePlayback(Audio304472.isCacheDebugEnabled());
                    }
                    Audio304472.isCacheDebugEnabled();
                    // A refresh that was waiting for the service starts the first track and is
                    // then cleared.
                    if (Audio304472.this.refreshPending) {
                        Audio304472.playFirstTrack(Audio304472.this);
                        Audio304472.clearRefreshPending(Audio304472.this);
                    }
                }
                // Shuffle and repeat icons are redrawn from the stored preferences.
                Audio304472.updateModeIcons(Audio304472.this);
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared. playerService keeps its last value until onDestroy.
                Audio304472.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio304472.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio304472.this.cacheBound = true;
                // Selects this screen's cache file in the cache service, so cache lookups use this
                // screen's cache.
                Audio304472.this.cacheService.selectCache("Audio304472_cache.dat");
                Audio304472.isCacheDebugEnabled();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio304472.this.cacheBound = false;
                // The cache proxy is dropped together with the connection.
                Audio304472.clearCacheProxy(Audio304472.this);
                Audio304472.isCacheDebugEnabled();
            }
        };
        // Each run flips the current-time text. If blinkVisible is true it shows the text and
        // stores false, so the next run hides it. The text alternates while BlinkTask keeps
        // running it, and stopBlinking leaves it visible.
        this.blinkTask = new BlinkTask(new Runnable() {
            @Override
            public final void run() {
                if (Audio304472.this.currentTimeView != null) {
                    if (Audio304472.this.blinkVisible) {
                        Audio304472.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio304472.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio304472.this.blinkVisible = !Audio304472.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio304472.this.playerService != null) {
                    if (Audio304472.this.seekBar != null) {
                        final int position = Audio304472.this.playerService.getCurrentPosition();
                        // getCurrentPosition returns -1 when there is no position. The bar then
                        // gets -1 and the text shows "0:00".
                        if (position != -1) {
                            Audio304472.this.seekBar.setProgress(position);
                            Audio304472.this.setCurrentTimeText(Audio304472.formatTime(position));
                        }
                        else {
                            Audio304472.this.seekBar.setProgress(position);
                            Audio304472.this.setCurrentTimeText("0:00");
                        }
                        if (Audio304472.this.playerService.isPlaying()) {
                            // Re-posting through the seek bar ties the loop to that view and keeps
                            // it going only while isPlaying is true.
                            Audio304472.this.seekBar.postDelayed(Audio304472.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        Audio304472.isSeekDebugEnabled();
                    }
                }
            }
        };
    }

    /**
     * Static bridges so anonymous callbacks can call private members. Each returns the value it
     * just stored.
     */
    static void playFirstTrack(final Audio304472 audio) {
        audio.playTrack(0);
    }

    /**
     * Always returns false, the value it stores.
     */
    static boolean clearRefreshPending(final Audio304472 audio) {
        audio.refreshPending = false;
        return false;
    }

    static CacheServiceProxy clearCacheProxy(final Audio304472 audio) {
        audio.cacheServiceProxy = null;
        return null;
    }

    /**
     * Builds the share text for one item. Example: title "T", artist "A", no album, year "Y" and a
     * shareable uri "u" give "T (A, Y) u". With an empty title only the uri is used. A non-empty
     * text is passed through the listening_to format; a null item, or one with no title and no
     * uri, gives "".
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            // A non-empty title leads the text. Artist, album and year are added only if at least
            // one of them is non-empty.
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    // Each later part gets ", " only when something comes before it. Example:
                    // artist empty, album "B", year "Y" gives " (B, Y)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Only remote items get their uri, after a space.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                // Without a title the uri is used alone, even for an item that is not remote.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
                else {
                    text = "";
                }
            }
        }
        // An empty text stays empty instead of becoming the listening_to format. Both share paths
        // then use the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * First step for sound requests once write-settings access is in place. The pending code and
     * row are stored first because the dialog, the system prompt and onRequestPermissionsResult
     * all read them back from these fields.
     */
    private void requestStoragePermission(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        // This branch runs when storage access is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes
            // first. The real request is sent only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any answer other than positive, including cancel, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio304472.clearPendingRequestCode(Audio304472.this);
                                Audio304472.clearPendingRequestArg(Audio304472.this);
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode doubles as the request code, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Audio304472.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio304472.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio304472.clearPendingRequestCode(Audio304472.this);
                                Audio304472.clearPendingRequestArg(Audio304472.this);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio304472.clearPendingRequestCode(Audio304472.this);
                        Audio304472.clearPendingRequestArg(Audio304472.this);
                    }
                });
            }
            else {
                // No rationale needed: the system prompt is requested straight away. The result
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // With permission already granted, request codes map to RingtoneManager types: 1 to 1,
            // 2 to 2 and 3 to 4. Example: an alarm request for row 5 calls setRingtoneFromItem(5,
            // 4).
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtoneFromItem(pendingRequestArg, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(pendingRequestArg, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneFromItem(pendingRequestArg, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared only on this direct path. The other paths clear the pending values in their
            // own callbacks.
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by which. A back-press or
        // outside tap goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    // Fills the track info fields shown by dialog 2.
    static void fillTrackInfo(final Audio304472 audio, final AudioItem item, final PlayerResult playerResult) {
        // PlayerResult.empty() is compared by reference, so only that exact instance counts as no
        // data.
        if (playerResult != null && playerResult != PlayerResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (playerResult.getSongTitle().length() > 0) {
                // Example: item title "A" and song "B" give "A", a blank line, then "B", using the
                // platform line separator.
                audio.trackInfoTitle = item.title + lineSeparator + lineSeparator + playerResult.getSongTitle();
            }
            else {
                audio.trackInfoTitle = item.title;
            }
            // Builds the stream block shown in the trackInfoShoutcast section. A status of 0 means
            // offline. Current and unique listeners, peak, maximum and bitrate follow, one per
            // line.
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(playerResult.status != 0
                    ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(playerResult.currentListeners), Integer.valueOf(playerResult.uniqueListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(playerResult.peakListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(playerResult.maxListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate,
                    Integer.valueOf(playerResult.bitrate))).toString();
        }
        else {
            audio.trackInfoTitle = item.title;
            // An empty block hides that section in onPrepareDialog.
            audio.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so their rows stay hidden in dialog 2.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Clearing the task and item first stops onSaveInstanceState from saving a finished lookup and
     * makes a later cancel of dialog 3 do nothing.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final PlayerResult playerResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // Posted through the handler so the dialog calls run on the handler's thread even when
            // a background task's callback calls this.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the "getting track info" progress dialog before the info dialog
                    // opens.
                    Audio304472.this.removeDialog(3);
                    Audio304472.fillTrackInfo(Audio304472.this, trackInfoItem, playerResult);
                    Audio304472.resetTrackInfoScroll(Audio304472.this);
                    // Must be set before showDialog(2), because onPrepareDialog fills the views
                    // only when this flag is true.
                    Audio304472.this.showingTrackInfo = true;
                    Audio304472.this.showDialog(2);
                    Audio304472.this.isNewErrorPage(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode show the plain shuffle icon in the accent colour. SHUFFLE
     * keeps the current drawable and tints it with the theme colour to mark it as active.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, updates the icon, stores
     * the mode and shows a toast when a message is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.playerService != null) {
            servicePlaylist = this.playerService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from ours. When both
            // fields hold the same object, already shuffled just above, it is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Same preferences file and key as getShuffleMode. commit writes synchronously, so a read
        // right after sees the new value.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null, so they get no toast. The tap on the shuffle icon passes a
        // message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and unknown modes show the plain repeat icon in the accent colour. ONE_TRACK
            // switches to the repeat-one drawable and ALL_TRACKS to the plain one, both tinted
            // with the theme colour to mark them as active.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode first, then this screen's list, so both sides agree before the
     * icon and the stored preference change.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing and while the service holds our playlist. Exactly one of
        // the two buttons is visible after this call.
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean isPlaybackDebugEnabled() {
        return true;
    }

    /**
     * True for a non-null uri that differs from the last failed stream uri. A null uri gives
     * false.
     */
    private boolean isNewErrorPage(final String uri) {
        return uri != null && !uri.equals(this.lastBadStreamUrl);
    }

    static boolean hasCachedFile(final Audio304472 audio, final String uri) {
        // Needs a bound cache service and a non-empty uri, and the file at the service's path for
        // that uri must exist on disk.
        return audio.cacheService != null && uri != null && uri.length() > 0 && new File(audio.cacheService.getFilePath(uri)).exists();
    }

    static String formatTime(final int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Settings-permission step. Positive opens the system write-settings screen for this package
     * with request code 50. onActivityResult then goes on to the storage step with the stored code
     * and row.
     */
    private void requestSettingsPermission(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio304472.clearPendingRequestCode(Audio304472.this);
                        Audio304472.clearPendingRequestArg(Audio304472.this);
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:juz.amma.lengkap.juz.amma.lengkap"));
                        Audio304472.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio304472.clearPendingRequestCode(Audio304472.this);
                        Audio304472.clearPendingRequestArg(Audio304472.this);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio304472.clearPendingRequestCode(Audio304472.this);
                Audio304472.clearPendingRequestArg(Audio304472.this);
            }
        });
    }

    /**
     * A single Toast is reused, so a quick series of messages replaces the text instead of
     * queueing several toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    static void postTrackInfo(final Audio304472 audio, final AudioItem item, final PlayerResult playerResult) {
        audio.showTrackInfo(item, playerResult);
    }

    // Hands the given playlist to the player service, keeping the service's current track selected.
    static void syncServicePlaylist(final Audio304472 audio, final Playlist playlist) {
        if (audio.playerService != null && playlist != null) {
            final Playlist servicePlaylist = audio.playerService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) audio.playlist)) {
                    // A service list with other tracks is left alone. Nothing is handed over and
                    // the service keeps its list.
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }
                    // The service's index is reused if its item is still the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri. Example: the current item sits at index 2 of the new
                    // list, so index 2 is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audio.playerService.getCurrentItem())) {
                        final AudioItem item = audio.playerService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state keeps rows and saved state showing play, pause or
                // stop correctly after the swap.
                playlist.playerState = audio.playerService.getState();
            }
            // Reached when the service had no playlist or held the same list. startPosition restarts
            // at 0 for every handover.
            audio.playerService.setPlaylist(playlist);
            audio.playerService.startPosition = 0;
        }
    }

    static boolean isSeekDebugEnabled() {
        return false;
    }

    /**
     * textColor is a text colour for the controls. -1 means "derive from the toolbar theme", which
     * onCreate and a swatch without text colour both pass.
     */
    private void applyThemeColors(final int textColor) {
        // With -1 the colour comes from the primary text colour of the toolbar theme. If no
        // toolbar theme is set, themeColor keeps its previous value.
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.themeColor = textColor;
        }
        // The accent starts equal to themeColor and becomes the toolbar theme's secondary text
        // colour derived from it when a toolbar theme exists.
        this.accentColor = this.themeColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }
        // Each control is tinted only if the inflated controls layout contains it. Shuffle and
        // repeat take the accent colour until their update methods mark them active.
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.themeColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.themeColor);
        }
    }

    /**
     * position is the playlist row and ringtoneType a sound type: 1 ringtone, 2 notification, 4
     * alarm. Each failure shows a long toast instead of starting the service.
     */
    private void setRingtoneFromItem(final int position, final int ringtoneType) {
        // The sound file needs mounted external storage, so every other case below depends on this
        // check.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no fixed file to use as a sound, so they are rejected.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService gets the item, the playlist folder and the type. It
                        // reports back with RINGTONE_SET or ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        // Lazy lookup, so the setter works before or after the controls are found elsewhere.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    static boolean isNowPlayingDebugEnabled() {
        return true;
    }

    /**
     * Starts playback of the row at position through the service and keeps the screen in step.
     */
    private void playTrack(final int position) {
        // The index is set before the service gets the playlist, so the service starts there.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        // Nothing is started unless the adapter has an item at position and a service is bound.
        if ((playlistAdapter != null ? playlistAdapter.getItem(position) : null) != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startPosition = 0;
            this.playerService.setResumePlayback(false);
            final Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Nulling titleView makes the next updateSeekBar fetch the view again and load the new
            // now-playing text from the service.
            this.titleView = null;
            // When unbound, the play intent doubles as the bind intent. serviceStarted stops
            // onStart from binding a second time before the connection arrives.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        // Looked up on first use. onStop keeps this reference, unlike titleView and seekBar.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    static boolean isCacheDebugEnabled() {
        return false;
    }

    static int clearPendingRequestCode(final Audio304472 audio) {
        audio.pendingRequestCode = -1;
        return -1;
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws, so callers must map request code 3 to type 4 first.
     */
    private String getTypeName(final int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    private void setStatusText(final String statusText) {
        // Stored before the view is touched, so the text survives in the bundle even when the view
        // is not found.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    static int clearPendingRequestArg(final Audio304472 audio) {
        audio.pendingRequestArg = -1;
        return -1;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. An expander with the
     * current modes is stored as the manager's cached playlist before the EXPAND intent starts.
     * The answer comes as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio304472_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio304472/playlist_786943_547916_304472";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio304472_PlaylistManager.setCachedPlaylist(playlistExpander.build());
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304472_track_files);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304472_track_titles);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304472_track_descriptions);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304472_track_types);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304472_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that LOAD and SAVE
        // use.
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Expands the refresh action view as a progress sign, or defers it until the menu exists.
        this.showRefreshItem();
    }

    static int resetTrackInfoScroll(final Audio304472 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    private void refreshList() {
        if (this.playlistView != null) {
            // The adapter is created once. Later calls only swap its playlist, which keeps the
            // RecyclerView's adapter instance.
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio304472));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Restores the first fully visible row that savePlaybackState stored, defaulting
                // to row 0.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.playerService != null) {
                final boolean sameList = this.playlist.isSame(this.playerService.getPlaylist());
                // A pending refresh starts track 0 when the service is stopped, or when it is
                // paused on a different list. It is not started while the service is playing. The
                // flag is cleared in all these cases.
                if (this.playerService.isStopped() || (this.playerService.isPaused() && !sameList)) {
                    this.playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    static AudioItem clearTrackInfoItem(final Audio304472 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    /**
     * The stored preference decides. Its default is OFF, so the fallbacks below run only if the
     * preferences object is null. A stored name that is not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.playerService != null) {
                repeatMode = this.playerService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode: the stored preference, default SEQUENTIAL, then the playlist or
     * the service only if no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("juz.amma.lengkap.juz.amma.lengkap.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.playerService != null) {
                shuffleMode = this.playerService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    static InfoLoadTask clearTrackInfoTask(final Audio304472 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Uses the activity's own preferences file, not the shared mode file. It stores the first
     * fully visible row (0 when none is fully visible) and, with a playlist, its player state name
     * and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            final int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = (firstCompletelyVisibleItemPosition != -1) ? firstCompletelyVisibleItemPosition : 0;
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service's list has the same tracks as ours. Playback controls and
        // broadcasts use this to tell whether the service is playing this screen's list.
        return this.playerService != null && this.playlist != null && this.playlist.isSame(this.playerService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * After stopping the blink, the text is made visible so it cannot stay hidden mid-blink.
     * Nothing happens before the time view has been looked up.
     */
    static void stopBlinking(final Audio304472 audio) {
        if (audio.blinkTask != null && audio.currentTimeView != null) {
            audio.blinkTask.stop();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone being present.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item the request is remembered, and onCreateOptionsMenu replays it when it
     * finds the item.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Cleared even without an item, so a later menu build does not show stale progress.
        this.startProgressWhenReady = false;
    }

    /**
     * Shows a zero position and "0:00" text when playback stops.
     */
    static void resetSeekBar(final Audio304472 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Always looked up again, since onStop nulls the field and the layout may be new.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar can only be dragged while the service plays this screen's list. Otherwise it
            // is disabled and keeps its last progress.
            if (this.playerService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.playerService.hasCurrentTrack()) {
                    // The bar's range is the track duration, so progress values and seekTo share
                    // the same unit as getCurrentPosition.
                    this.seekBar.setMax(this.playerService.getDuration());
                    // The title is refreshed from the service only after titleView was dropped,
                    // for example by playTrack or onStop.
                    if (this.titleView == null) {
                        this.setStatusText(this.playerService.getNowPlayingText());
                    }
                    final int position = this.playerService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.playerService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress loop. The Playing broadcast calls this
                    // method again to restart it after a pause.
                    if (this.playerService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // fromUser keeps progress set by code from being sent back to the service
                        // as a seek. The time text follows the thumb even when no seek is sent.
                        if (fromUser && Audio304472.this.playerService != null) {
                            if (Audio304472.this.isPlayingCurrentPlaylist()) {
                                Audio304472.this.playerService.seekTo(progress);
                            }
                            Audio304472.this.setCurrentTimeText(Audio304472.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Buttons are synced here only in the enabled branch. Otherwise they keep their
                // state.
                this.updatePlayPauseButtons(this.playerService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current list to the manager through its cached playlist and starts SAVE into the
     * shared JSON file. The manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.action.SAVE", null, this, Audio304472_PlaylistManager.class);
        intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304472_playlist.json");
        Audio304472_PlaylistManager.setCachedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the blink loop for the paused state. stopBlinking ends it.
     */
    static void startBlinking(final Audio304472 audio) {
        if (audio.blinkTask != null) {
            audio.blinkTask.start();
        }
    }

    /**
     * Reads both modes from the stored preferences, not from the playlist.
     */
    static void updateModeIcons(final Audio304472 audio) {
        audio.updateShuffleIcon(audio.getShuffleMode());
        audio.updateRepeatIcon(audio.getRepeatMode());
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions are ignored, so a tap the adapter cannot place starts nothing.
        if (position >= 0) {
            this.playTrack(position);
            Audio304472.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Each entry's group id names the action and its item id carries the row.
        // onContextItemSelected reads both back. Group 6 (track info) is added only when the row
        // has an item.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio304472_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent can be reached in the "material" case.
        return Audio304472.themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used by requestSettingsPermission. If access was granted, a
        // waiting request goes on to the storage step. Otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            // The clicked view's id picks the action. Ids not listed below are ignored.
            final int id = view.getId();
            // Play hands over our playlist, resets the start position and starts from its current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.playerService != null) {
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.startPosition = 0;
                    final Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with the play request. onStart sends the same value.
                    intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio304472.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, previous and next go through it. Otherwise
                // only our own cursor moves and the rows redraw.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The current preference decides, not the icon, so the toggle keeps working after
                // recreation.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        // An item id of -1 carries no row, so the framework handles it.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 are sound requests. Write-settings access is checked first, then
                // storage. The group number becomes the request code that is later mapped to a
                // sound type.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                            break;
                        }
                        this.requestSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                            break;
                        }
                        this.requestSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                            break;
                        }
                        this.requestSettingsPermission(3, itemId);
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String description = this.describeItem(item);
                                // Falls back to a listening_to text with the app name when the
                                // item has nothing to describe.
                                final String text = description.length() == 0
                                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex)) : description;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the item and opens progress dialog 3. Its onPrepareDialog starts the
                // matching info lookup.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            this.trackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 queue a cache download, 11 with autoplay and 12 without. They
                // use the bound cache service when present and otherwise an intent to
                // AudioCacheService. Live streams and items that can't be cached are skipped.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", item.uri);
                                intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Audio304472.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            final Intent downloadIntent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrack(itemId);
                    Audio304472.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    Audio304472.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the list the
                // service is playing. Resume and start position are reset first.
                case 16: {
                    if (this.playerService != null && this.playlist != null && this.playlist.isSame(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.playerService.startPosition = 0;
                        this.playerService.setResumePlayback(false);
                        this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.playerService != null && this.playlist != null && this.playlist.isSame(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.playerService.startPosition = 0;
                        this.playerService.setResumePlayback(false);
                        this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                    }
                    break;
                }
                // Resets the row's playback progress. The current track is also sought to 0. Any
                // row gets its cached progress set to 0 when the cache service is bound, and the
                // rows redraw if anything was reset.
                case 18: {
                    if (this.playerService != null && this.playlist != null) {
                        boolean progressReset;
                        if (this.playlist.isSame(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.playerService.startPosition = 0;
                            this.playerService.setResumePlayback(false);
                            this.playerService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            }
                            progressReset = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            progressReset = true;
                        }
                        else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the cached file for the row, directly or by intent when no cache
                    // service is bound.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent deleteIntent = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            // Every handled group reports true. Unknown groups return from super above.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio304472_activity_title);
        // The controls are inflated from the stub. If inflation gives nothing, the stub is hidden
        // so it takes no space.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root's own id in place.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler must exist in audio_main, since the next call uses it without a null check.
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // themeIndex is resolved once and survives later calls, since -1 only marks "not set yet".
        if (this.themeIndex == -1) {
            this.themeIndex = AppUtils.getThemeIndex(this);
        }
        boolean showingTrackInfo;
        if (bundle != null) {
            // The local flag is also true when a lookup was still running at save time, since its
            // item was saved. The max age below uses this.
            showingTrackInfo = (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
            this.lastBadStreamUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        this.refreshPending = false;
        // If the manager is not already loading, an expandable list is loaded from its JSON file.
        // Otherwise the list is built in place from the resource arrays and shown at once.
        if (!Audio304472_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio304472_track_types, R.array.Audio304472_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours. The age limit becomes 0 when a track-info dialog is
                // being restored.
                final long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                final Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.action.LOAD", null, this, Audio304472_PlaylistManager.class);
                intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.FILENAME", "Audio304472_playlist.json");
                intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio304472/playlist_786943_547916_304472";
                final Playlist.PlaylistExpander filledExpander = playlistExpander.fromResources(this, R.array.Audio304472_track_files, R.array.Audio304472_track_titles, R.array.Audio304472_track_descriptions, R.array.Audio304472_track_types);
                filledExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                filledExpander.shuffleMode = this.getShuffleMode();
                filledExpander.repeatMode = this.getRepeatMode();
                filledExpander.ownerClassName = this.getClass().getName();
                this.playlist = filledExpander.build();
                this.refreshList();
            }
        }
        else {
            // The manager is already working, so its broadcast will bring the list. Only a fresh
            // start recomputes the flags, since a restored bundle already holds them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio304472_track_types, R.array.Audio304472_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio304472_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdInitializer.initialize();
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take colours from the toolbar theme. onToolbarSwatchReady may
        // apply them again later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info. Its views stay empty until onPrepareDialog fills them. OK
            // and cancel both clear showingTrackInfo so it does not reopen after recreation.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio304472.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio304472.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Dialog 3 is the indeterminate "getting track info" wait. Cancelling it stops a
            // running lookup, clears its state and removes the dialog so the next showDialog(3)
            // builds a fresh one.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio304472.this.trackInfoTask != null) {
                            Audio304472.this.trackInfoTask.cancel(true);
                            Audio304472.clearTrackInfoTask(Audio304472.this);
                            Audio304472.clearTrackInfoItem(Audio304472.this);
                            Audio304472.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept as an always-visible action with its icon, or removed when
        // shareMenuVisible is false.
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when a refresh is possible. Progress requested before the
        // menu existed is shown now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled so its callback does not touch a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position and player state are saved before the list is rebuilt, so
            // refreshList can restore the scroll afterwards.
            case R.id.refresh: {
                this.savePlaybackState();
                this.startPlaylistExpand();
                Audio304472.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat choices apply only when a playlist exists. Otherwise they fall through to
            // super.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The service's now-playing text is used unless it equals the no_track string, and
                // a remote current item adds its uri. Example: "Song" with a remote uri "u" gives
                // the listening_to text, a space, then "u".
                if (this.playerService != null && this.playerService.hasCurrentTrack()) {
                    final String nowPlayingText = this.playerService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices return false after applying, so super.onOptionsItemSelected
            // still sees them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and state are saved every time the screen leaves the foreground.
        this.savePlaybackState();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown only when its text is non-empty. Its heading, divider and text
            // become visible together or are all hidden with GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description has been laid out.
                            // Before layout there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio304472.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // A null item, for example when dialog 3 is prepared again after its lookup ended,
            // removes the dialog and shows an error toast.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.trackType.isLiveStream()) {
                    // A stream whose lookup already failed skips the lookup and shows the dialog
                    // at once with PlayerResult.empty().
                    if (this.isNewErrorPage(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final InfoLoadTask.TrackInfoListener trackInfoCallback = new InfoLoadTask.TrackInfoListener() {
                            private void onLookupFailed() {
                                Audio304472.this.trackInfoTask = null;
                                Audio304472.this.trackInfoItem = null;
                                Audio304472.this.lastBadStreamUrl = trackInfoItem.uri;
                                Audio304472.this.removeDialog(3);
                            }

                            @Override
                            public final void onResult(final PlayerResult playerResult) {
                                // An empty result records the uri as bad and closes the wait. A
                                // null result does nothing, so the progress dialog stays until
                                // cancelled.
                                if (playerResult == PlayerResult.empty()) { onLookupFailed(); } else if (playerResult != null) {
                                    Audio304472.postTrackInfo(Audio304472.this, trackInfoItem, playerResult);
                                }
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { trackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(trackInfoItem, PlayerResult.empty());
                    }
                }
                else {
                    this.trackInfoItem = trackInfoItem;
                    final InfoLoadTask.TrackInfoListener remoteInfoTaskCallback = new InfoLoadTask.TrackInfoListener() {

                        @Override
                        public final void onResult(final PlayerResult result) {
                            // The dialog shows the playlist item's own fields, with the stream data of
                            // any result other than PlayerResult.empty().
                            Audio304472.postTrackInfo(Audio304472.this, trackInfoItem, result);
                        }
                    };
                    // Asset tracks open a file descriptor inside the APK. Example: folder "f" and
                    // uri "a.mp3" open "f/a.mp3". An empty or null folder uses the uri alone.
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(remoteInfoTaskCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = trackInfoItem.uri;
                            final String folder = this.playlist.folder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio304472.this.showTrackInfo(trackInfoItem, PlayerResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other non-live tracks are looked up by uri in the background.
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoTaskCallback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { trackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio304472.this.removeDialog(3);
                        Toast.makeText(Audio304472.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // The submenu checks the stored mode, so it matches the icons even before a
                // playlist exists.
                final MenuItem checkedShuffleItem = shuffleModeMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatItemId;
                // Unknown repeat modes check the "off" entry.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatModeMenu.findItem(repeatItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // A granted request maps to a sound type: 1 to 1, 2 to 2, 3 to 4. A denial or an empty
        // result array does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestArg, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestArg, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestArg, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared for every request code, including ones passed to super.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on restart only when the list is expandable.
        if (this.playlistExpandable) {
            AdInitializer.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration-change instance is being kept.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A running lookup's item is saved so onCreate can mark the info dialog as pending again.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The description scroll is captured only while the dialog is showing. Otherwise the
        // previous value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither a connection nor a pending bind exists. BIND_AUTO_CREATE creates
        // the service if needed, and the START action goes with the bind intent.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("juz.amma.lengkap.juz.amma.lengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.stateReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            // Player broadcasts (state, now-playing text, position, track and error) are
            // registered once per start.
            if ((this.stateReceiver = new AudioServiceReceiver()) != null) {
                this.registerReceiver(this.stateReceiver, intentFilter);
            }
        }
        // Receives the result broadcasts of SetRingtoneService.
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Receives load, not-loaded, save, expand and error broadcasts from the playlist manager.
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistReceiver = new PlaylistManagerReceiver()) != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date with a service that may already be bound.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable list unless a save is already in progress.
        if (this.playlistExpandable && !Audio304472_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still in flight is undone too. Both flags are reset, so onStart binds again on
        // the next start.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.stateReceiver != null) {
            this.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again in the current layout.
        this.titleView = null;
        this.seekBar = null;
        // Collapses the progress item so it does not stay open after the screen stops.
        this.hideRefreshItem();
    }

    /**
     * swatchColor is the toolbar background colour and textColor the swatch's text colour. -1
     * in either means none was found.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // A real swatch colours the controls bar to match the toolbar.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // -1 in textColor makes applyThemeColors fall back to the toolbar theme.
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers. Loaded and expanded lists replace ours, "not
         * loaded" starts an expansion, and an expansion error hides progress.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updateService = true;
            final String action = intent.getAction();
            if ("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list only if it is bound and holds no list or the same
                // tracks as the old one. A service playing another list keeps it.
                if (Audio304472.this.playerService == null
                        || Audio304472.this.playerService.getPlaylist() != null && !Audio304472.this.playerService.getPlaylist().isSame(Audio304472.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio304472.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio304472.this.getShuffleMode();
                final Playlist loaded = Audio304472_PlaylistManager.getCachedPlaylist();
                if (loaded != null) {
                    Audio304472.this.playlist = loaded;
                    // The loaded file may carry other modes, so the stored preferences are applied
                    // over them.
                    Audio304472.this.playlist.repeatMode = repeatMode;
                    Audio304472.this.playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current track selected in the new list before the rows
                    // redraw.
                    Audio304472.syncServicePlaylist(Audio304472.this, Audio304472.this.playlist);
                    Audio304472.this.refreshList();
                    Audio304472.updateModeIcons(Audio304472.this);
                    // Writes the loaded list back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    Audio304472.this.savePlaylist();
                    if (updateService) {
                        Audio304472.this.playerService.setPlaylist(Audio304472.this.playlist);
                        Audio304472.this.playerService.startPosition = 0;
                    }
                    Audio304472.isPlaybackDebugEnabled();
                    Audio304472.this.updateSeekBar();
                    Audio304472.isSeekDebugEnabled();
                    // A paused service playing this list restarts the blink, since the new list
                    // has just been shown.
                    if (Audio304472.this.playerService != null && Audio304472.this.isPlayingCurrentPlaylist()
                            && Audio304472.this.playerService.getState() == AudioService.PlayerState.Paused) {
                        Audio304472.startBlinking(Audio304472.this);
                    }
                    Audio304472.isCacheDebugEnabled();
                }
            }
            else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, the list is built fresh from the resource arrays.
                Audio304472.this.startPlaylistExpand();
            }
            else if ("juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio304472.this.playerService == null
                        || Audio304472.this.playerService.getPlaylist() != null && !Audio304472.this.playerService.getPlaylist().isSame(Audio304472.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio304472.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio304472.this.getShuffleMode();
                final Playlist expanded = Audio304472_PlaylistManager.getCachedPlaylist();
                if (expanded != null) {
                    Audio304472.this.playlist = expanded;
                    Audio304472.this.playlist.repeatMode = repeatMode;
                    Audio304472.this.playlist.shuffleMode = shuffleMode;
                    // Same handover as the loaded case, but without a save here, and the progress
                    // item is hidden whether or not a list came back.
                    Audio304472.syncServicePlaylist(Audio304472.this, Audio304472.this.playlist);
                    Audio304472.this.refreshList();
                    Audio304472.updateModeIcons(Audio304472.this);
                    if (updateService) {
                        Audio304472.this.playerService.setPlaylist(Audio304472.this.playlist);
                        Audio304472.this.playerService.startPosition = 0;
                    }
                    Audio304472.isCacheDebugEnabled();
                }
                Audio304472.this.hideRefreshItem();
            }
            else if (!"juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "juz.amma.lengkap.juz.amma.lengkap.Audio304472.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status hides the progress item. A status name that is
                // not a constant makes valueOf throw. PLAYLIST_SAVED and other actions are
                // ignored.
                final String statusName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio304472.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio304472.isCacheDebugEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list, so a
            // different list never changes these controls.
            if (Audio304472.this.isPlayingCurrentPlaylist()) {
                if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.STATE");
                    intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name makes valueOf throw. Each known state
                    // updates the title, buttons, blink and seek bar.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        case Preparing: {
                            if (Audio304472.this.playerService != null) {
                                Audio304472.this.setStatusText(Audio304472.this.playerService.getNowPlayingText());
                            }
                            Audio304472.this.updatePlayPauseButtons(true);
                            Audio304472.stopBlinking(Audio304472.this);
                            if (Audio304472.this.seekBar != null) {
                                Audio304472.this.seekBar.setProgress(0);
                            }
                            Audio304472.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio304472.resetSeekBar(Audio304472.this);
                            Audio304472.this.updatePlayPauseButtons(false);
                            Audio304472.stopBlinking(Audio304472.this);
                            // On stop the title is blanked, unless it already shows the no_track
                            // text.
                            if (Audio304472.this.statusText != null
                                    && !Audio304472.this.statusText.equals(Audio304472.this.getString(R.string.no_track))) {
                                Audio304472.this.setStatusText("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio304472.isPlaybackDebugEnabled();
                            // updateSeekBar posts the progress loop again, which had stopped on
                            // pause or stop.
                            Audio304472.this.updateSeekBar();
                            Audio304472.this.updatePlayPauseButtons(true);
                            Audio304472.stopBlinking(Audio304472.this);
                            break;
                        }
                        case Paused: {
                            Audio304472.this.updatePlayPauseButtons(false);
                            Audio304472.startBlinking(Audio304472.this);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The rows redraw after every state change so they show the new play state.
                    final RecyclerView.Adapter adapter = Audio304472.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio304472.this.seekBar != null) {
                        // The service's position, with 0 when the extra is missing, moves the bar
                        // and time text directly.
                        final int seekPosition = intent.getIntExtra("juz.amma.lengkap.juz.amma.lengkap.extra.SEEK_POSITION", 0);
                        Audio304472.this.seekBar.setProgress(seekPosition);
                        Audio304472.this.setCurrentTimeText(Audio304472.formatTime(seekPosition));
                    }
                    else {
                        Audio304472.isSeekDebugEnabled();
                    }
                }
                else if ("juz.amma.lengkap.juz.amma.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Audio304472.isNowPlayingDebugEnabled();
                    String nowPlayingText = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped, unless the title already shows no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio304472.this.playerService != null && Audio304472.this.playerService.getState() == AudioService.PlayerState.Stopped
                                && Audio304472.this.statusText != null
                                && !Audio304472.this.statusText.equals(Audio304472.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio304472.this.getString(R.string.no_track);
                    }
                    Audio304472.this.setStatusText(nowPlayingText);
                }
                else if (!"juz.amma.lengkap.juz.amma.lengkap.broadcast.TRACK_CHANGED".equals(action)
                        && "juz.amma.lengkap.juz.amma.lengkap.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text. Other actions, including
                    // TRACK_CHANGED, change nothing.
                    final String errorMessage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio304472.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player.
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the playlist, cache service and player
         * service through it on a background thread.
         */
        Audio304472 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cachingEnabled = CachePrefs.isCachingEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSame(activity.playerService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so none of our rows counts as the current track.
                    final AudioItem currentItem = isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so a cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A row marked complete loses that mark when caching is off or its
                                // file is gone from disk.
                                if (cacheItem.complete && !(cachingEnabled && Audio304472.hasCachedFile(activity, uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows start downloading. Cacheable,
                                // non-live items only.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED when it is paused. A stopped service leaves its
                            // mark unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the completed-file check runs.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isTracked(uri) && activity.cacheService.getCacheItem(uri).complete
                                    && !(cachingEnabled && Audio304472.hasCachedFile(activity, uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // The changed flag is returned boxed, since the task uses raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // The rows redraw only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
