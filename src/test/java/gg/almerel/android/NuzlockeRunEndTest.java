package gg.almerel.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** An Iron Man run that ended with its final save not yet synchronized, finished from the lobby. */
@RunWith(RobolectricTestRunner.class)
public class NuzlockeRunEndTest {
    private static final String PASSWORD = "correct horse battery";

    @Test public void finishRunSynchronization() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        // A base-36 nanosecond suffix keeps the login unique across runs. The name reuses that
        // suffix after the five letters of "ended", so "endedk3x9" gives "Endedk3x9".
        String login = "ended" + Long.toString(System.nanoTime(), 36), name = "Ended" + login.substring(5);
        server.putAccount(login, PASSWORD);
        String profile = server.putCharacter(login, name, "kanto", true);
        server.putProgress(profile, 3, 40, 20, 6);
        server.putEnded(profile, true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(5_000);
        Screen.signIn(activity, login, PASSWORD);
        Screen.tapCard(activity, name);
        Screen.settle(3_000);
        List<String> texts = Screen.texts(Screen.top(activity));
        // The button's label is expected in brackets in the collected texts, while the tap below
        // uses the bare label.
        assertTrue(texts.toString(), texts.contains("This run has ended. Its final results are preserved; it cannot be resumed.")
                && texts.contains("[Finish Run Synchronization]"));

        Screen.tap(activity, "Finish Run Synchronization");
        Screen.settle(5_000);
        texts = Screen.texts(Screen.top(activity));
        // The absence check confirms the finish button is withdrawn once the final progress is
        // synchronized.
        assertTrue(texts.toString(), texts.contains("Final run progress synchronized. This finished run remains read-only.")
                && !texts.contains("[Finish Run Synchronization]"));
    }
}
