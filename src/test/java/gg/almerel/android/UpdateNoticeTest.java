package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The lobby's update notice, fed by the update manifest the server stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {
    /**
     * Shared by the test and offered(), which destroys the previous lobby before building the next
     * one.
     */
    private ActivityController<MainActivity> lobby;

    @Test public void noticeOffersOnlyNewerVersionsUntilDismissed() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        int installed = BuildConfig.VERSION_CODE;
        try {
            // With installed = 5, codes 5 and 4 must not be offered; only 6 or higher counts as
            // newer.
            for (int version : new int[] {installed, installed - 1}) {
                server.putUpdate(version, "9.0", "");
                assertFalse(offered("9.0"));
            }
            server.putUpdate(installed + 1, "9.1", "");
            assertTrue(offered("9.1"));
            Screen.tap(lobby.get(), "Download");
            Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("https://app-downloads.example/download/", download.getDataString());
            Screen.tap(lobby.get(), "Later");
            assertFalse(Screen.texts(Screen.top(lobby.get())).contains("[Later]"));
            // Once 9.1 is dismissed with Later, a new check window still hides it.
            assertFalse(offered("9.1"));

            // A higher code than the dismissed one is offered again.
            server.putUpdate(installed + 2, "9.2", "");
            assertTrue(offered("9.2"));
        } finally {
            if (lobby != null) lobby.pause().stop().destroy();
            // The coordinator is static and lives for the whole process, so the manifest and the
            // flag are put back for later tests.
            server.putUpdate(installed, BuildConfig.VERSION_NAME, "");
            field("attempted").setBoolean(coordinator(), false);
        }
    }

    /** Opens a new lobby in a new check window and tells whether it offers this version. */
    private boolean offered(String versionName) throws Exception {
        if (lobby != null) lobby.pause().stop().destroy();
        // The manifest's answer is kept process-wide for 15 minutes; each step here stands for a
        // later window, as a person coming back after that time would see.
        Object coordinator = coordinator();
        synchronized (coordinator) { field("attempted").setBoolean(coordinator, false); }
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls up to 100 times at 200 ms each, about 20 s in all, until no check is in flight.
        // The extra 500 ms then lets the notice render before the texts are read.
        for (int wait = 0; wait < 100; wait++) {
            Screen.settle(200);
            synchronized (coordinator) { if (!field("inFlight").getBoolean(coordinator)) break; }
        }
        Screen.settle(500);
        return Screen.texts(Screen.top(lobby.get())).stream().anyMatch(line ->
                line.endsWith(" " + versionName + " is available. Download the latest app."));
    }

    /** The process-wide check that every KoloUpdateCheck shares. */
    private static Object coordinator() throws Exception {
        // The Coordinator is held in the static field cache of the nested SharedExecutors class,
        // so get(null) reads it without an instance.
        Field cache = Class.forName(KoloUpdateCheck.class.getName() + "$SharedExecutors").getDeclaredField("cache");
        cache.setAccessible(true);
        return cache.get(null);
    }

    private static Field field(String name) throws Exception {
        // The fields are not accessible from here, so reflection has to open them before they are
        // read or set.
        Field field = KoloUpdateCheck.Coordinator.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
