/*
 * Drives the bound audio service the way a screen does and checks the broadcasts it sends and the
 * state it reports. setUp registers a receiver that turns every state, text, error and seek
 * broadcast into a short string in events, then takes the service from its binder. screenList
 * gives the service a playlist built from a screen's resource arrays, with each asset faked as a
 * one-second track. send delivers a start command, and idle advances the main looper by a set time
 * and returns the events gathered in that window, so each assertion sees only what that window
 * produced.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every action and extra name used below is this package prefix plus a suffix, such as
     * broadcast.STATE_CHANGED or extra.TRACK_INDEX.
     */
    private static final String PREFIX = "juz.amma.lengkap.juz.amma.lengkap.";

    /**
     * Filled by the receiver and emptied by send and idle, so it only ever holds the broadcasts of
     * the current window.
     */
    private final List<String> events = new ArrayList<String>();
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        // The transform makes two descriptors of the same asset yield the same key, so media info
        // registered in screenList is found when the service opens that asset itself.
        app = RuntimeEnvironment.getApplication();
        // The shadow player knows an asset by its offset in the resource package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);

        // Five broadcast actions are collected: STATE_CHANGED plus the four added in the loop.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent only matches a filter that lists all of the intent's categories, so adding
        // DEFAULT lets broadcasts that carry it get through; broadcasts with no categories match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The event name is the action with the broadcast prefix removed, for example
                // TRACK_CHANGED.
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // The first extra present decides the string: a state such as Playing, else "TEXT"
                // plus the now-playing text, else "ERROR" plus the message, else "SEEK" plus the
                // position (-1 if missing) for POSITION_CHANGED, else the bare name, which is how
                // TRACK_CHANGED appears.
                events.add(state != null ? state : text != null ? "TEXT " + text : error != null ? "ERROR " + error
                        : name.equals("POSITION_CHANGED") ? "SEEK " + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1) : name);
            }
        }, filter);

        // Bound as the screens bind it.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The tests use the service instance held in the binder's serviceRef rather than the one
        // Robolectric created, and all calls below go to it.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class))).serviceRef.get();
    }

    /** The list a screen builds from its track arrays, in the folder given; its assets last one second each. */
    private Playlist screenList(String screen, String folder) throws Exception {
        String pkg = app.getPackageName();
        Resources res = app.getResources();
        // The four array ids are looked up by name from the screen, for example
        // Audio304471_track_files; folder is given to the expander on its own.
        Playlist playlist = new Playlist.PlaylistExpander(folder, screen).fromResources(app,
                res.getIdentifier(screen + "_track_files", "array", pkg), res.getIdentifier(screen + "_track_titles", "array", pkg),
                res.getIdentifier(screen + "_track_descriptions", "array", pkg), res.getIdentifier(screen + "_track_types", "array", pkg)).build();
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).isAsset()) {
                // The asset path is always built from the shipped folder, taking the digits after
                // "Audio" (substring(5) of Audio304471 is 304471), so the real assets are
                // registered even when folder names a folder that does not exist.
                AssetFileDescriptor fd = app.getAssets().openFd(screen + "/playlist_786943_547916_" + screen.substring(5) + "/" + playlist.getItem(i).uri);
                // MediaInfo(1000, 0) gives each asset a duration of 1000 ms and no preparation
                // delay, so play reaches Playing without advancing the clock.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
                // Only the offset feeds the key, so the descriptor can be closed once the data
                // source exists.
                fd.close();
            }
        }
        service.setPlaylist(playlist);
        // Both resets are made before the first play, so positions in the tests below count from
        // 0: 400 ms of playing reads as 400.
        service.startPosition = 0;
        service.setResumePlayback(false);
        return playlist;
    }

    /** Sends an intent as a screen does (startService), then lets the main looper run for ms. */
    private String send(String action, int trackIndex, long ms) {
        // Clearing first drops anything left over from before the command.
        events.clear();
        // onStartCommand is called directly with flags 0 and start id 1; the track index and
        // player type 0 go in as extras.
        service.onStartCommand(new Intent(action, null, app, service.getClass())
                .putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex).putExtra(PREFIX + "extra.PLAYER_TYPE", 0), 0, 1);
        return idle(ms);
    }

    private String idle(long ms) {
        // The shadow player's position follows the looper clock, so idling 400 ms while playing
        // moves the position by 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        String result = String.join(", ", events);
        events.clear();
        return result;
    }

    @Test
    public void playsPausesSkipsAndStopsAShippedList() throws Exception {
        Playlist playlist = screenList("Audio304471", "Audio304471/playlist_786943_547916_304471");

        // Index -1 plays the current track, which ends up being index 0.
        assertEquals("TEXT Tone 440 Hz, TRACK_CHANGED, Preparing, Playing", send(service.getPlayAction(), -1, 400));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(service.isPlaying() && service.hasCurrentTrack());
        assertEquals(1000, service.getDuration());
        assertEquals(400, service.getCurrentPosition());

        service.seekTo(700);
        // A seek broadcasts at once, so idling for 0 ms already collects it.
        assertEquals("SEEK 700", idle(0));
        // While paused the clock runs 500 ms but the position stays at 700; after play, 100 ms
        // moves it to 800.
        assertEquals("Paused", send(service.getPauseAction(), 0, 500));
        assertEquals(700, service.getCurrentPosition());
        // Play on the paused track resumes it where it was.
        assertEquals("Playing", send(service.getPlayAction(), 0, 100));
        assertEquals(800, service.getCurrentPosition());

        assertEquals("TEXT Tone 660 Hz, TRACK_CHANGED, Preparing, Playing", send(service.getNextAction(), 0, 0));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone 660 Hz", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // After stop there is no current track and the position reads as -1.
        assertEquals("Stopped", send(service.getStopAction(), 0, 0));
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void theRepeatModeAndThePlayOrderPickTheTrackAfterTheEnd() throws Exception {
        Playlist playlist = screenList("Audio304471", "Audio304471/playlist_786943_547916_304471");

        // OFF plays on to the last track, then stops.
        send(service.getPlayAction(), 0, 0);
        // Each track lasts 1000 ms, so every idle(1000) covers exactly one track end: first the
        // change to index 1, then the stop.
        assertEquals("TEXT Tone 660 Hz, TRACK_CHANGED, Preparing, Playing", idle(1000));
        assertEquals("Stopped", idle(1000));

        // ONE_TRACK plays the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1, 0);
        // 1500 ms is one full play of track 1 plus 500 ms of the repeat; repeating the same track
        // broadcasts nothing, and the position reads 500.
        assertEquals("", idle(1500));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(500, service.getCurrentPosition());

        // ALL_TRACKS wraps from the last track to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The remaining 500 ms end track 1, and ALL_TRACKS wraps to index 0.
        assertEquals("TEXT Tone 440 Hz, TRACK_CHANGED, Preparing, Playing", idle(500));
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffled, the track played last goes first: from index 1, OFF plays index 0 and only then stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 1, 0);
        // shuffle runs after play has set index 1, so the shuffled order starts from the track now
        // playing.
        playlist.shuffle();
        assertEquals("TEXT Tone 440 Hz, TRACK_CHANGED, Preparing, Playing", idle(1000));
        assertEquals("Stopped", idle(1000));
    }

    @Test
    public void aTrackThatCannotPlayGivesAnErrorAndStops() throws Exception {
        // Pointing the playlist at a missing folder makes opening the first track fail: the text
        // and track change are still sent, then Stopped and the error, with no Preparing.
        screenList("Audio304471", "Audio304471/no_such_folder");
        assertEquals("TEXT Tone 440 Hz, TRACK_CHANGED, Stopped, ERROR Unable to play Tone 440 Hz",
                send(service.getPlayAction(), 0, 0));

        // A remote track whose server goes away while it plays.
        screenList("Audio304468", "Audio304468/playlist_786943_547916_304468");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error fires 300 ms into the remote track's playback.
        info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // This info is only used if the track's URI in the Audio304468 arrays is exactly this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/files/tone.ogg"), info);

        assertEquals("TEXT Remote tone, TRACK_CHANGED, Preparing, Playing", send(service.getPlayAction(), 1, 0));
        assertTrue(service.isStreaming());
        // Idling 500 ms passes the 300 ms error point, so the service stops and reports the
        // track's title in the error.
        assertEquals("Stopped, ERROR Unable to play Remote tone", idle(500));
        assertTrue(service.isStopped());
    }

    @Test
    public void interstitialHelperKeepsTheItemOfTheFirstPauseOnly() throws Exception {
        Playlist playlist = screenList("Audio304471", "Audio304471/playlist_786943_547916_304471");
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The helper's receiver gets the same STATE_CHANGED broadcasts as the test's receiver.
        app.registerReceiver(new InterstitialHelperBase.AudioServiceReceiver(), filter);
        InterstitialHelperBase.currentItem = null;
        // Its static fields start with no item and awaitingItem set.
        InterstitialHelperBase.awaitingItem = true;

        send(service.getPlayAction(), 0, 0);
        // Playing alone sets nothing; the first pause stores item 0 and clears awaitingItem.
        assertNull(InterstitialHelperBase.currentItem);
        send(service.getPauseAction(), 0, 0);
        assertTrue(playlist.getItem(0).isSameTrack(InterstitialHelperBase.currentItem));
        assertFalse(InterstitialHelperBase.awaitingItem);

        send(service.getPlayAction(), 1, 0);
        send(service.getPauseAction(), 0, 0);
        // Because awaitingItem is now false, pausing on track 1 leaves item 0 stored.
        assertTrue(playlist.getItem(0).isSameTrack(InterstitialHelperBase.currentItem));
    }
}
