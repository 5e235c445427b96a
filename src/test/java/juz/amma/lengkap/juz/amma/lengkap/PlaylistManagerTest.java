/*
 * Runs the Audio304467 playlist manager as an intent service, one intent at a time, and reads the
 * broadcasts it sends. The playlist it acts on is shared through the static getCurrentPlaylist and
 * setCurrentPlaylist, so the expand test sets the base list before ACTION_EXPAND and reads the
 * result afterwards. Loading is checked for success and for each failure status. isExpandable,
 * failed m3u expansion and next/previous order are tested on Playlist directly.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static juz.amma.lengkap.juz.amma.lengkap.Audio304467_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FOLDER = "Audio304467/playlist_786943_547916_304467";
    private static final String FILE = "Audio304467_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one intent through the screen's manager; returns the actions it broadcast. */
    private List<Intent> handle(Intent intent) {
        // Clearing first means only the broadcasts of this one intent are returned; create,
        // handleIntent and destroy run the service synchronously for it.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildIntentService(Audio304467_PlaylistManager.class, intent).create().handleIntent().destroy();
        return shadowOf(app).getBroadcastIntents();
    }

    private String loadAnswer() {
        // Every failed load sends PLAYLIST_NOT_LOADED first, with a status such as NOT_FOUND,
        // ERROR_LOADING or STALE.
        List<Intent> sent = handle(new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, sent.get(0).getAction());
        return sent.get(0).getStringExtra(EXTRA_STATUS);
    }

    private static String[] titles(Playlist playlist) {
        String[] titles = new String[playlist.size()];
        for (int i = 0; i < playlist.size(); i++) {
            titles[i] = playlist.getItem(i).title;
        }
        return titles;
    }

    @Test
    public void expandsTheM3uRowSavesAndLoadsTheSameList() {
        // As Audio304467.expandPlaylist does: an empty list with the folder, then EXPAND + save.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = FOLDER;
        Playlist base = expander.build();
        setCurrentPlaylist(base);
        // The four Audio304467 arrays are passed by resource id, and because saving is requested,
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        List<Intent> sent = handle(new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio304467_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio304467_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio304467_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio304467_track_types)
                .putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, sent.get(0).getAction());
        assertEquals(FOLDER, sent.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, sent.get(1).getAction());
        Playlist expanded = getCurrentPlaylist();
        // The m3u row has been replaced by the three tone tracks it lists, in order.
        assertArrayEquals(new String[] {"Tone 440 Hz", "Tone 660 Hz", "Tone 880 Hz"}, titles(expanded));
        assertEquals("tone660.ogg", expanded.getItemUri(1));
        // The expanded list still counts as the same list as the empty base and keeps its folder.
        assertTrue(expanded.isSame(base));
        assertEquals(FOLDER, expanded.folder);

        sent = handle(new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE));
        assertEquals(BROADCAST_PLAYLIST_LOADED, sent.get(0).getAction());
        Playlist loaded = getCurrentPlaylist();
        // Loading builds a new object that matches the expanded one in content and in play order,
        // with track types restored.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSame(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals(FOLDER, loaded.folder);
        assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(0).trackType);

        // A file saved 25 hours ago is too old for the default one-day limit.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        assertEquals("STALE", loadAnswer());
    }

    @Test
    public void loadTellsAMissingFileFromACorruptOne() throws Exception {
        // Before anything is saved, the file is missing; the truncated JSON written next is
        // present but fails to parse.
        assertEquals("NOT_FOUND", loadAnswer());
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{\"id\": \"x\", \"tracks\": [".getBytes("UTF-8"));
        out.close();
        assertEquals("ERROR_LOADING", loadAnswer());
    }

    @Test
    public void anUnreadableM3uFailsTheExpansion() {
        new Playlist.PlaylistExpander(app); // as each screen does first: hands expanders the app's assets
        String[] row = {"missing.m3u"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, null);
        // Expanding an m3u row whose file cannot be read makes build return null instead of a
        // partial list.
        assertNull(expander.expand(row, row, row, new String[] {"m3u"}).build());
    }

    @Test
    public void onlyAnM3uRowMakesAScreenExpandable() {
        // The Audio304467 arrays contain an m3u row and the Audio304468 arrays do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio304467_track_types, R.array.Audio304467_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio304468_track_types, R.array.Audio304468_track_files));
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndWrap() {
        String[] files = {"a.ogg", "b.ogg", "c.ogg", "d.ogg"};
        String[] types = {"asset", "asset", "asset", "asset"};
        // The same four names serve as files, titles and descriptions; copy is an identical list
        // kept unshuffled to compare order against.
        Playlist playlist = new Playlist.PlaylistExpander(FOLDER, null).expand(files, files, files, types).build();
        Playlist copy = new Playlist.PlaylistExpander(FOLDER, null).expand(files, files, files, types).build();

        List<Integer> visited = new ArrayList<Integer>();
        // A new list starts before its first track, so four next calls visit 0 to 3.
        for (int i = 0; i < 4; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(List.of(0, 1, 2, 3), visited);
        // A fifth next reports the end and resets to index 0, and previous from 0 wraps to 3.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        // Shuffled: the current track first, then every other track once, previous retracing the way.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with index 2 current puts 2 first in the order, so the loop visits only the
        // other three, once each.
        playlist.shuffle();
        visited.clear();
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        // When next reports the end, the index is back at the head of the shuffled order, 2;
        // previous from there goes to the last track visited, visited.get(2).
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(3, new java.util.HashSet<Integer>(visited).size());
        assertFalse(visited.contains(2));
        playlist.previous();
        assertEquals((int) visited.get(2), playlist.getCurrentIndex());
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(copy));
    }
}
