/*
 * Robolectric tests drive the audio screens' menus through the AudioScreens host. Each test opens
 * a screen via the Dashboard, long-presses a list row and picks a context menu group: 1–3 set a
 * sound, 4 shares and 6 shows track info. It then checks the dialogs, started intents, permission
 * requests and stored default sounds. Loops over AudioScreens.ALL share host.app, so the app-op
 * mode, storage permission and storage state carry over, and each round resets what it relies on.
 * Local servers on port 8765 are stopped in finally so a failed assertion does not leave the port
 * bound.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import streamserver.StreamServer;

/** The options-menu Refresh and the row context menu (track info, ringtone/notification/alarm, share). */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenMenuTest {

    /**
     * The runtime permission the sound steps ask for; rounds deny or grant it on host.app before
     * each attempt.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** By context menu group (1 ringtone, 2 notification sound, 3 alarm sound). */
    private static final int[] SOUND_TYPES = { 0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM };
    /**
     * Indexed by the same group as SOUND_TYPES, so SOUND_TYPES[group] and SOUND_NAMES[group]
     * describe one action; index 0 is padding so the group number indexes directly.
     */
    private static final int[] SOUND_NAMES = { 0, R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };

    /**
     * JUnit makes a new instance per test method, so each test gets its own host and its own bound
     * AudioService.
     */
    private final AudioScreens host = new AudioScreens();

    @SuppressWarnings("unchecked")
    private Activity open(Class<?> screen) {
        // The unchecked cast lets loops typed Class<?> reach the generic open; get() returns the
        // set-up activity.
        return host.open((Class<AndromoActivity>) screen).get();
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static AudioItem item(Activity screen, int row) {
        return ((PlaylistAdapter) list(screen).getAdapter()).getItem(row);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so assertNull checks that the field is hidden rather than
        // empty.
        return view.getVisibility() == android.view.View.VISIBLE ? view.getText().toString() : null;
    }

    /** Clicks a button of the dialog shown last (the permission explanations). */
    private static void answer(int button) {
        // button1 is the positive button and button2 the negative; idling lets the click's
        // follow-up, such as starting settings or asking for the permission, happen before the
        // next assertion.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** What the system's "modify system settings" page stores for this app. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED is the refused
        // state and MODE_ALLOWED the granted one, so calls around receiveResult play the user's
        // choice on that page.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri sound(int type) {
        // Reads the stored default for the type, so tests compare it before and after a pick to
        // see whether it changed.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    private String soundTitle(int type) {
        // Reads the title of the media row the default points to; try-with-resources closes the
        // cursor, and an empty result gives null.
        try (Cursor row = host.app.getContentResolver().query(sound(type),
                new String[] { MediaStore.MediaColumns.TITLE }, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void refreshRunsTheManagerAgainWithTheSpinner() {
        Activity screen = host.open(Audio304467.class).get();
        android.view.Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        File saved = screen.getFileStreamPath("Audio304467_playlist.json");
        // Deleting the saved playlist makes the later isFile check prove that the refresh wrote it
        // again.
        assertTrue(saved.delete());

        menu.performIdentifierAction(R.id.refresh, 0);
        // While the work runs, the item shows an expanded ProgressBar action view; runServices
        // delivers what the refresh started, after which it collapses.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.runServices();

        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved.isFile());
        // Three rows come back in order, the first at 440 Hz and the last at 880 Hz.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Tone 440 Hz", item(screen, 0).title);
        assertEquals("Tone 880 Hz", item(screen, 2).title);
    }

    @Test
    public void trackInfoShowsTheProgressThenTheInfoDialog() throws Exception {
        // Serves tone.ogg from an asset folder on port 8765 for the whole loop; the Audio304468
        // info dialog shows the status lines asserted below.
        StreamServer server = new StreamServer(8765, new File("src/main/assets/Audio304467/playlist_786943_547916_304467"),
                "tone.ogg");
        server.start();
        try {
            for (Class<?> c : AudioScreens.ALL) {
                Activity screen = open(c);
                // Audio304468 uses row 2, the one whose dialog carries the stream text; the other
                // screens use row 1.
                int row = c == Audio304468.class ? 2 : 1;
                AudioItem item = item(screen, row);
                // Counting the dialogs first lets get(shown + 1) skip the context menu, shown at
                // index shown, and reach the progress dialog.
                int shown = ShadowDialog.getShownDialogs().size();
                host.pick(screen, row, 6);
                Dialog progress = ShadowDialog.getShownDialogs().get(shown + 1);
                assertTrue(progress instanceof ProgressDialog);
                // The info arrives from background work, so await pumps the looper until the
                // support AlertDialog appears, for up to 20 seconds.
                host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

                Dialog info = ShadowDialog.getLatestDialog();
                assertTrue(info.isShowing());
                // Nothing was shown through showDialog with id 3.
                assertNull(shadowOf(screen).getDialogById(3));
                assertEquals(item.description, text(info, R.id.description_text));
                assertNull(text(info, R.id.artist_text));
                if (c == Audio304468.class) {
                    String nl = System.getProperty("line.separator");
                    // "Live stream", a blank line, then the stream name; lines use the platform
                    // separator.
                    assertEquals("Live stream" + nl + nl + "tone", text(info, R.id.title_text));
                    assertEquals(String.join(nl, "Status: online", "Listeners: 0 current, 0 unique", "Peak listeners: 0",
                            "Max listeners: 32", "Bitrate: 64 kbps"), text(info, R.id.shoutcast_text));
                } else {
                    assertEquals(item.title, text(info, R.id.title_text));
                    assertNull(text(info, R.id.shoutcast_text));
                }
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void setsTheSoundAfterTheWriteSettingsAndStorageSteps() {
        // Storage stays mounted for the whole loop; the refusals test covers the removed case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < AudioScreens.ALL.length; i++) {
            // Groups cycle 1, 2, 3, 1, 2, 3 across the six screens; for example, i = 4 gives group
            // 2, the notification sound.
            int group = i % 3 + 1;
            int type = SOUND_TYPES[group];
            // Reset each round, because the previous round left both grants in place on host.app.
            allowWriteSettings(false);
            shadowOf(host.app).denyPermissions(STORAGE);
            Activity screen = open(AudioScreens.ALL[i]);
            Uri before = sound(type);

            host.pick(screen, 0, group);
            // OK on the explanation starts the write-settings page for a result.
            answer(android.R.id.button1);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
            allowWriteSettings(true);
            // Returning RESULT_OK after the grant makes the screen go on to the storage request,
            // whose request code is the group.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(group, request.requestCode);
            assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
            shadowOf(host.app).grantPermissions(STORAGE);
            // The permission result is handed to the activity directly, as the system dialog would
            // deliver it.
            screen.onRequestPermissionsResult(group, request.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_GRANTED });
            // Delivers what the screen started before the stored default is read.
            host.runServices();

            assertNotEquals(before, sound(type));
            // The new default's media title is the row's title.
            assertEquals(item(screen, 0).title, soundTitle(type));
        }
    }

    @Test
    public void sharesTheListeningToText() {
        for (Class<?> c : AudioScreens.ALL) {
            Activity screen = open(c);
            // Audio304468 shares row 1 and the others row 0; on that screen the text also carries
            // the item's uri after a space.
            int row = c == Audio304468.class ? 1 : 0;
            AudioItem item = item(screen, row);
            host.pick(screen, row, 4);
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("Listening to " + item.title + (c == Audio304468.class ? " " + item.uri : ""),
                    send.getStringExtra(Intent.EXTRA_TEXT));

            // The toolbar's Share: the app while nothing plays, then the track playing.
            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            // Before anything plays, Share names the app.
            toolbar.getMenu().performIdentifierAction(R.id.share, 0);
            assertEquals("Listening to " + AppUtils.getAppName(screen, 0),
                    shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            // Clicking the row starts it, and 100 ms of idling lets playback begin, so Share then
            // gives the same text as the row's own share.
            list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
            host.idleFor(100);
            toolbar.getMenu().performIdentifierAction(R.id.share, 0);
            assertEquals(send.getStringExtra(Intent.EXTRA_TEXT),
                    shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            // Stopping and running services leaves nothing playing for the next screen in the
            // loop.
            toolbar.getMenu().performIdentifierAction(R.id.stop, 0);
            host.runServices();
        }
    }

    @Test
    public void soundPermissionBranchesAndRefusals() {
        for (int i = 0; i < AudioScreens.ALL.length; i++) {
            int group = i % 3 + 1;
            int type = SOUND_TYPES[group];
            allowWriteSettings(false);
            shadowOf(host.app).denyPermissions(STORAGE);
            Activity screen = open(AudioScreens.ALL[i]);
            Uri before = sound(type);

            // Back from the settings page without the grant: the request is dropped.
            host.pick(screen, 0, group);
            answer(android.R.id.button1);
            // The app-op is still refused, so returning OK drops the request and no permission is
            // asked.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            assertNull(shadowOf(screen).getLastRequestedPermission());

            // Storage refused once before: the explanation first; Cancel asks nothing, OK asks.
            allowWriteSettings(true);
            // With the rationale flag set, the screen explains first; button2 (Cancel) asks
            // nothing, while button1 asks.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            host.pick(screen, 0, group);
            answer(android.R.id.button2);
            assertNull(shadowOf(screen).getLastRequestedPermission());
            host.pick(screen, 0, group);
            answer(android.R.id.button1);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(group, request.requestCode);
            // Denied: nothing is set.
            screen.onRequestPermissionsResult(group, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
            host.runServices();
            assertEquals(before, sound(type));

            // Already granted: set at once, once external storage is there.
            shadowOf(host.app).grantPermissions(STORAGE);
            // With the permission granted, removed storage gives a toast naming the sound type,
            // and nothing is requested.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            host.pick(screen, 0, group);
            assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(SOUND_NAMES[group])),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            host.pick(screen, 0, group);
            host.runServices();
            assertEquals(item(screen, 0).title, soundTitle(type));
            // The same request object as before shows that no new permission request was made once
            // the permission was granted.
            assertEquals(request, shadowOf(screen).getLastRequestedPermission());

            // Only this screen has the live stream at row 2; picking it gives a toast and keeps
            // the default that was just set.
            if (AudioScreens.ALL[i] == Audio304468.class) {
                Uri set = sound(type);
                host.pick(screen, 2, group);
                assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(SOUND_NAMES[group])),
                        ShadowToast.getTextOfLatestToast());
                host.runServices();
                assertEquals(set, sound(type));
            }
        }
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotQueriedAgain() throws Exception {
        // A stub on localhost port 8765 answers /7.html with an offline page and counts each hit.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("localhost", 8765), 0);
        java.util.concurrent.atomic.AtomicInteger lookups = new java.util.concurrent.atomic.AtomicInteger();
        server.createContext("/7.html", exchange -> {
            lookups.incrementAndGet();
            byte[] page = "<html><body>Stream offline</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Activity screen = open(Audio304468.class);
            host.pick(screen, 2, 6);
            host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            Dialog info = ShadowDialog.getLatestDialog();
            // After the failed lookup, the title is just "Live stream" and the stream text is
            // hidden.
            assertEquals("Live stream", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            answer(android.R.id.button1);
            assertFalse(info.isShowing());

            // The second pick shows the same dialog again and the counter stays at 1, so the
            // failed lookup is not repeated.
            host.pick(screen, 2, 6);
            assertTrue(info.isShowing());
            assertEquals(1, lookups.get());
        } finally {
            // stop(0) releases the port at once so the next test can bind it.
            server.stop(0);
        }
    }
}
