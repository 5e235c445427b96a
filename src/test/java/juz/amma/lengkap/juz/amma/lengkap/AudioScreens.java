/*
 * Test host that opens an audio screen the way the Dashboard does and plays the system's part in
 * delivering started services. The constructor fakes the media player's sources and binds one
 * AudioService instance, so every open() in a host shares that service. open, pick, idleFor and
 * await each pump the main looper. runServices must follow any step that may start a service,
 * since nothing else delivers those intents. pick lays out the screen's list itself, so it works
 * on any opened screen.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Test host for the six audio screens: opens a screen as the Dashboard starts it, with the real
 * AudioService bound, and runs the services the screen starts as the system would.
 */
final class AudioScreens {

    /**
     * Package prefix for the service action built in the constructor.
     */
    static final String PREFIX = "juz.amma.lengkap.juz.amma.lengkap.";
    /**
     * open() clicks the Dashboard row at a screen's index here, so this order must match the
     * Dashboard's list.
     */
    static final Class<?>[] ALL = {Audio304467.class, Audio304468.class, Audio304471.class,
            Audio304472.class, Audio304473.class, Audio305723.class};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance serves both binds and starts, so state set through either stays in one object.
     */
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();

    AudioScreens() {
        // The shadow player knows an asset by its offset in the resource package; every shipped
        // asset track lasts one second.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // A duration of 1000 ms and a preparation delay of 0 for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Any bind to AudioService receives the binder of the instance above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(PREFIX + "audio.action.START")));
    }

    /** Taps the screen's Dashboard entry and starts the activity it asks for; services run. */
    @SuppressWarnings("unchecked")
    <T extends AndromoActivity> ActivityController<T> open(Class<T> screen) {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        // The row clicked is the screen's index in ALL.
        int position = java.util.Arrays.asList(ALL).indexOf(screen);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // setup() takes the activity through create, start, resume and visible, using the intent
        // the Dashboard built.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Delivers the services the screen started while it was created.
        runServices();
        return controller;
    }

    /** Hands every intent the app started to its service, as the system would, until none is left. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void runServices() {
        // Idling first lets posted work start its services; the loop idles after each delivery
        // because a service may post work that starts more.
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // AudioService intents go to the bound instance, IntentServices run handleIntent
            // synchronously and are destroyed, and any other service is built fresh for each
            // intent.
            if (cls == AudioService.class) {
                service.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class) cls, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Lets the main looper run for ms (player progress, the elapsed-time timer, the blink). */
    void idleFor(int ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        runServices();
    }

    /** Long-presses a row of the screen's list and picks the context menu entry of that group. */
    void pick(android.app.Activity screen, int row, int group) {
        android.support.v7.widget.RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create view holders, so
        // the lookup below finds the row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long-press shows the context menu as a framework AlertDialog whose list items are
        // the MenuItems.
        ListView menu = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by group id rather than position, and the first entry in the
            // group is the one clicked.
            if (((android.view.MenuItem) menu.getItemAtPosition(i)).getGroupId() == group) {
                menu.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    /** Runs the main looper until the condition holds (a background task posts its result there). */
    void await(java.util.function.BooleanSupplier condition) {
        // Gives up after 20 seconds; between checks it parks for 5 ms so the background thread can
        // run, then idles the looper to deliver what it posted.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ShadowLooper.idleMainLooper()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            java.util.concurrent.locks.LockSupport.parkNanos(5_000_000);
        }
    }
}
