/*
 * Runs SetRingtoneService for the ringtone, notification and alarm types, using an asset track and
 * a track served by a local StreamServer. For each it checks the result broadcast, the copied file
 * in the public folder for that type, the copy's bytes, and the media row's title and type flag.
 * run builds the intent with item, folder and type, calls onHandleIntent directly and returns the
 * action of the newest broadcast.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.";
    private static final String FOLDER = "Audio304467/playlist_786943_547916_304467";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private String run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts from earlier runs stay in the list, so only the last one belongs to this run.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void copiesTheTrackAndSetsItForEachType() throws Exception {
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(FOLDER + "/tone.ogg")) {
            // The asset is read byte by byte so the copy made from it can be compared exactly.
            for (int b; (b = in.read()) != -1; ) {
                asset.write(b);
            }
        }
        byte[] remote = { 5, 6, 7 };
        Files.write(folder.newFile("remote.ogg").toPath(), remote);
        // Port 0 leaves the choice of port to the server, and getPort gives the one in use; files
        // come from the temporary folder.
        StreamServer server = new StreamServer(0, folder.getRoot(), "remote.ogg");
        server.start();
        try {
            String url = "http://localhost:" + server.getPort() + "/files/";
            AudioItem assetItem = new AudioItem("Tone", "", "tone.ogg", AudioItem.TrackType.ASSET);
            AudioItem remoteItem = new AudioItem("Remote", "", url + "remote.ogg", AudioItem.TrackType.REMOTE);
            // Each row holds the ringtone type, the item, the expected public directory and the
            // media column flagged for that type.
            Object[][] cases = {
                    { RingtoneManager.TYPE_RINGTONE, assetItem, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE },
                    { RingtoneManager.TYPE_NOTIFICATION, remoteItem, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
                    { RingtoneManager.TYPE_ALARM, assetItem, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM } };
            for (Object[] testCase : cases) {
                int type = (Integer) testCase[0];
                AudioItem item = (AudioItem) testCase[1];
                assertEquals(PREFIX + "RINGTONE_SET", run(item, type));
                // The default URI for the type points at the media row the service made; the query
                // reads its file path, title and type flag.
                Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                        new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, (String) testCase[3] }, null, null, null);
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                // The copy must sit directly in the external storage folder named for the type,
                // for example Ringtones.
                assertEquals(new File(Environment.getExternalStorageDirectory(), (String) testCase[2]), copy.getParentFile());
                assertArrayEquals(item == assetItem ? asset.toByteArray() : remote, Files.readAllBytes(copy.toPath()));
                assertEquals(item.title, row.getString(1));
                assertEquals(1, row.getInt(2));
                row.close();
            }
            // A remote file the server does not have sets nothing.
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertEquals(PREFIX + "ERROR", run(new AudioItem("Gone", "", url + "gone.ogg", AudioItem.TrackType.REMOTE),
                    RingtoneManager.TYPE_RINGTONE));
            assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
