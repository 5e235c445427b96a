/*
 * Puts every screen in AudioScreens.ALL through the same scenarios, one screen at a time. Each
 * screen is opened through the host, and the test works its rows, buttons and toolbar menu. The
 * host then runs the services that started, and the shared AudioService and the screen's views are
 * checked. Within a test the host and its service outlive each screen, so a screen opened again
 * sees the player state the previous one left, which the re-open checks rely on.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The playback jobs of the six audio screens, each screen started from its Dashboard entry. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"unchecked", "rawtypes"})
public class AudioPlaybackTest {

    private final AudioScreens host = new AudioScreens();
    // The preference file in which the screens keep PLAYLIST_MODE and REPEAT_MODE; the tests read
    // it directly to check what was stored.
    private final SharedPreferences modes = host.app.getSharedPreferences(AudioScreens.PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    private ActivityController<AndromoActivity> controller;
    private AndromoActivity screen;

    @Test
    public void listShowsTheShippedTracks() {
        for (Class c : AudioScreens.ALL) {
            open(c);
            String[] titles = titles(c);
            // Audio304467's expected rows are written out rather than read from its arrays; its
            // first two rows share one description.
            String[] descriptions = c == Audio304467.class
                    ? new String[] {"An M3U list of two tones", "An M3U list of two tones", "One second of 880 Hz"}
                    : array(c, "descriptions");
            // The row count must equal the number of titles, so a list shorter or longer than the
            // shipped one fails here.
            assertEquals(c.getSimpleName(), titles.length, recycler().getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
                assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.row_description)).getText().toString());
            }
            close();
        }
    }

    @Test
    public void tapPlaysTheRowAndMarksIt() {
        for (Class c : AudioScreens.ALL) {
            open(c);
            row(1).performClick();
            // The player is checked only after the host has run the services the tap started.
            host.runServices();
            assertEquals(c.getSimpleName(), AudioService.PlayerState.Playing, host.service.getState());
            assertEquals(titles(c)[1], host.service.getNowPlayingText());
            assertEquals(titles(c)[1], text(R.id.track_title));
            assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
            // Row 0 is INVISIBLE, not GONE, which matches the adapter's mark for rows that aren't
            // current.
            assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());
            close();

            // Back on the screen while its list plays, it shows the track again.
            open(c);
            assertPlayer(c, AudioService.PlayerState.Playing, titles(c)[1]);
            assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
            close();
        }
    }

    @Test
    public void musicControlsDriveThePlayer() {
        for (Class c : AudioScreens.ALL) {
            // Another list is put into the player first, so the controls start on a screen whose
            // own list isn't playing.
            host.service.setPlaylist(anotherList());
            open(c);
            String[] titles = titles(c);
            // While the player holds another list, next and prev only move this list's cursor; play starts there.
            click(R.id.next);
            click(R.id.next);
            click(R.id.prev);
            click(R.id.prev);
            assertEquals(c.getSimpleName(), AudioService.PlayerState.Stopped, host.service.getState());
            assertEquals("", text(R.id.track_title));
            // After the four moves the mark sits on the last row while nothing plays.
            assertEquals(View.VISIBLE, row(titles.length - 1).findViewById(R.id.row_now_playing).getVisibility());
            click(R.id.play);
            assertPlayer(c, AudioService.PlayerState.Playing, titles[titles.length - 1]);
            click(R.id.next);
            // Next from the last track wraps to the first.
            assertPlayer(c, AudioService.PlayerState.Playing, titles[0]);
            click(R.id.pause);
            assertPlayer(c, AudioService.PlayerState.Paused, titles[0]);
            click(R.id.play);
            assertPlayer(c, AudioService.PlayerState.Playing, titles[0]);
            click(R.id.next);
            assertPlayer(c, AudioService.PlayerState.Playing, titles[1]);
            click(R.id.prev);
            assertPlayer(c, AudioService.PlayerState.Playing, titles[0]);
            // Stop is a toolbar menu item, not a button, hence menuClick.
            menuClick(R.id.stop);
            assertPlayer(c, AudioService.PlayerState.Stopped, "");
            close();
        }
    }

    @Test
    public void seekBarShowsAndMovesThePosition() {
        // Every track now reports 5000 ms, so the seek bar maximum and the total time are fixed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        for (Class c : AudioScreens.ALL) {
            open(c);
            row(0).performClick();
            host.runServices();
            // 2500 ms of playback floors to 2 whole seconds, shown as 0:02.
            host.idleFor(2500);
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            assertEquals(c.getSimpleName(), 5000, seekBar.getMax());
            assertEquals(c.getSimpleName(), 2, seekBar.getProgress() / 1000);
            assertEquals("0:02", text(R.id.time_current));
            assertEquals("0:05", text(R.id.time_total));

            // Calling the listener with fromUser true acts as a drag to 4000 ms; the service
            // position, the bar and the label must all follow.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
            host.runServices();
            assertEquals(4000, host.service.getCurrentPosition());
            assertEquals(4000, seekBar.getProgress());
            assertEquals("0:04", text(R.id.time_current));

            click(R.id.pause);
            View elapsed = screen.findViewById(R.id.time_current);
            host.idleFor(500);
            // While paused, the elapsed time blinks every 500 ms: hidden after the first half
            // second, shown after the next.
            assertEquals(View.INVISIBLE, elapsed.getVisibility());
            host.idleFor(500);
            assertEquals(View.VISIBLE, elapsed.getVisibility());
            close();

            // Back on the screen while paused: the position stays and the elapsed time blinks on.
            open(c);
            assertPlayer(c, AudioService.PlayerState.Paused, titles(c)[0]);
            seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            elapsed = screen.findViewById(R.id.time_current);
            assertEquals(4000, seekBar.getProgress());
            assertEquals("0:04", text(R.id.time_current));
            host.idleFor(500);
            assertEquals(View.INVISIBLE, elapsed.getVisibility());
            click(R.id.play);
            // Playing resumes from the stored position, shows 4 seconds again, and the label stays
            // shown without blinking.
            assertEquals(4, seekBar.getProgress() / 1000);
            assertEquals(View.VISIBLE, elapsed.getVisibility());
            host.idleFor(500);
            assertEquals(View.VISIBLE, elapsed.getVisibility());
            close();
        }
    }

    @Test
    public void shuffleAndRepeatAreSetStoredAndRestored() {
        for (Class c : AudioScreens.ALL) {
            // Clearing the stored modes makes every screen start from SEQUENTIAL and OFF, the
            // defaults assertModes reads with.
            modes.edit().clear().commit();
            open(c);
            click(R.id.indicator_shuffle);
            assertModes(c, "Shuffle is on", "SHUFFLE", "OFF");
            click(R.id.indicator_shuffle);
            assertModes(c, "Shuffle is off", "SEQUENTIAL", "OFF");
            // Each repeat tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
            // own toast.
            click(R.id.indicator_repeat);
            assertModes(c, "Repeating the current song", "SEQUENTIAL", "ONE_TRACK");
            click(R.id.indicator_repeat);
            assertModes(c, "Repeating all songs", "SEQUENTIAL", "ALL_TRACKS");
            click(R.id.indicator_repeat);
            assertModes(c, "Repeat is off", "SEQUENTIAL", "OFF");

            // The submenus set the same modes, without a toast, and check the chosen items.
            menuClick(R.id.repeat_mode_single);
            menuClick(R.id.shuffle_mode_on);
            assertModes(c, null, "SHUFFLE", "ONE_TRACK");
            assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
            assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
            menuClick(R.id.repeat_mode_off);
            menuClick(R.id.shuffle_mode_off);
            assertModes(c, null, "SEQUENTIAL", "OFF");
            menuClick(R.id.repeat_mode_all);
            menuClick(R.id.shuffle_mode_on);
            assertModes(c, null, "SHUFFLE", "ALL_TRACKS");
            close();

            // A new screen takes the stored modes: its menu shows them and its list plays with them.
            open(c);
            assertModes(c, null, "SHUFFLE", "ALL_TRACKS");
            assertTrue(c.getSimpleName(), menu().findItem(R.id.repeat_mode_all).isChecked());
            assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
            // The service holds the stored modes once a row of the new screen plays.
            row(0).performClick();
            host.runServices();
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
            close();
        }
    }

    @Test
    public void receiverIgnoresAnotherListAndShowsErrors() {
        Playlist another = anotherList();
        for (Class c : AudioScreens.ALL) {
            open(c);
            row(0).performClick();
            host.runServices();
            // Another list takes the player: its Stopped, Preparing, Playing and title broadcasts change nothing here.
            host.service.setPlaylist(another);
            // The play action with TRACK_INDEX 1 plays the other list's second tone, 660 Hz.
            host.service.onStartCommand(new Intent(host.service.getPlayAction()).putExtra(AudioScreens.PREFIX + "extra.TRACK_INDEX", 1), 0, 1);
            host.runServices();
            assertEquals("Tone 660 Hz", host.service.getNowPlayingText());
            // The screen still shows its own playing track.
            assertPlayer(c, AudioService.PlayerState.Playing, "Tone 440 Hz");

            // A player error on the screen's own list: the player stops and the title shows the message.
            ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // An unknown error is scheduled 100 ms into the track, and idling 200 ms passes that
            // point.
            failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
            row(0).performClick();
            host.runServices();
            host.idleFor(200);
            assertPlayer(c, AudioService.PlayerState.Stopped, "Unable to play Tone 440 Hz");
            // The non-failing provider is restored before the next screen opens.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            close();
        }
    }

    @Test
    public void titleWithNothingPlaying() {
        for (Class c : AudioScreens.ALL) {
            open(c);
            String[] titles = titles(c);
            row(0).performClick();
            host.runServices();
            menuClick(R.id.stop);
            assertPlayer(c, AudioService.PlayerState.Stopped, "");
            // A title arriving while stopped is blanked, but the track that starts shows its own.
            row(1).performClick();
            host.runServices();
            assertPlayer(c, AudioService.PlayerState.Playing, titles[1]);
            // A track without a title shows "No track", which stopping keeps.
            host.app.sendBroadcast(new Intent(AudioScreens.PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioScreens.PREFIX + "extra.NOW_PLAYING_TEXT", ""));
            host.runServices();
            assertEquals("No track", text(R.id.track_title));
            menuClick(R.id.stop);
            assertPlayer(c, AudioService.PlayerState.Stopped, "No track");
            close();
        }
    }

    //------------------------------------------------------------------------------------------

    private void open(Class c) {
        controller = host.open(c);
        screen = controller.get();
    }

    private void close() {
        // Full teardown, then the host runs whatever the teardown started before the next screen
        // opens.
        controller.pause().stop().destroy();
        host.runServices();
    }

    /** A list no screen shows (its own id), of the tones 440 and 660 Hz. */
    private Playlist anotherList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("another list", "Another list");
        // The path points at Audio304471's asset folder, so the tones resolve even though the list
        // id differs.
        expander.path = "Audio304471/playlist_786943_547916_304471";
        return expander.fromResources(host.app, R.array.Audio304471_track_files, R.array.Audio304471_track_titles,
                R.array.Audio304471_track_descriptions, R.array.Audio304471_track_types).build();
    }

    private String[] array(Class c, String name) {
        Resources res = host.app.getResources();
        return res.getStringArray(res.getIdentifier(c.getSimpleName() + "_track_" + name, "array", host.app.getPackageName()));
    }

    private String[] titles(Class c) {
        // The tones list is written out for Audio304467; every other screen's titles come from its
        // _track_titles array.
        return c == Audio304467.class ? new String[] {"Tone 440 Hz", "Tone 660 Hz", "Tone 880 Hz"} : array(c, "titles");
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures and lays out at 480 by 800 on every call, so rows are bound and
        // findViewHolderForAdapterPosition, which sees only laid-out rows, can find them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(int position) {
        // A row beyond the 800-pixel height has no holder, and the call then throws a
        // NullPointerException.
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Each click is followed by running the started services, so the assertions see the
        // player's reaction.
        host.runServices();
    }

    private Menu menu() {
        // Invalidating and then idling the main looper rebuilds the menu, so checked items reflect
        // the current modes.
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void menuClick(int id) {
        // Runs the item's action by its id, without opening the menu.
        menu().performIdentifierAction(id, 0);
        host.runServices();
    }

    private void assertPlayer(Class c, AudioService.PlayerState state, String title) {
        // The screen name leads each message, so a failure tells which screen broke.
        assertEquals(c.getSimpleName(), state, host.service.getState());
        assertEquals(c.getSimpleName(), title, text(R.id.track_title));
        boolean playing = state == AudioService.PlayerState.Playing;
        // Play and pause swap via GONE, so exactly one of them is visible.
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    private void assertModes(Class c, String toast, String shuffle, String repeat) {
        if (toast != null) {
            assertEquals(c.getSimpleName(), toast, ShadowToast.getTextOfLatestToast());
        }
        // The defaults match the cleared state, so an unset key reads as SEQUENTIAL or OFF.
        assertEquals(shuffle, modes.getString("PLAYLIST_MODE", "SEQUENTIAL"));
        assertEquals(repeat, modes.getString("REPEAT_MODE", "OFF"));
        // The indicators: tinted like the play button when on, the one-track icon for ONE_TRACK.
        ColorFilter on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        ImageView shuffleIndicator = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeatIndicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // An indicator counts as on when its colour filter equals the play button's.
        assertEquals(shuffle.equals("SHUFFLE"), on.equals(shuffleIndicator.getColorFilter()));
        assertEquals(!repeat.equals("OFF"), on.equals(repeatIndicator.getColorFilter()));
        // ONE_TRACK swaps the repeat drawable itself, while ALL_TRACKS and OFF share the plain
        // repeat icon and differ only by tint.
        assertEquals(repeat.equals("ONE_TRACK") ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                shadowOf(repeatIndicator.getDrawable()).getCreatedFromResId());
    }
}
