/*
 * Drives the lobby against the server from ServerStandIn. A character with a saved, unfinished
 * ferry journey shows a recovery section on its details. The test checks the journey, refreshes
 * the status and cancels it. Each step taps a button by its label, waits with Screen.settle and
 * reads the top view's texts.
 */
package gg.almerel.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A character left on an unfinished ferry journey: its recovery on the character's details. */
@RunWith(RobolectricTestRunner.class)
public class FerryRecoveryTest {
    /**
     * The same password creates the account and signs in.
     */
    private static final String PASSWORD = "correct horse battery";

    @Test public void checkRefreshAndCancelTheSavedJourney() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        // The login is unique per run through a base-36 nanoTime suffix. The name reuses that
        // suffix after the five-letter "ferry" prefix.
        String login = "ferry" + Long.toString(System.nanoTime(), 36), name = "Sailor" + login.substring(5);
        server.putAccount(login, PASSWORD);
        String profile = server.putCharacter(login, name, "kanto", false);
        server.putProgress(profile, 2, 30, 12, 0);
        // Seeds an unfinished journey toward the given destination before sign-in, so the details
        // open with the recovery section.
        server.putJourney(profile, "johto");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(5_000);
        Screen.signIn(activity, login, PASSWORD);
        Screen.tapCard(activity, name);
        Screen.settle(3_000);
        List<String> texts = Screen.texts(Screen.top(activity));
        assertTrue(texts.toString(), texts.contains("Ferry journey recovery") && texts.contains(
                "This character has an unfinished ferry journey. Check its progress, retry the saved request, or cancel the journey."));

        Screen.tap(activity, "Check saved journey");
        Screen.settle(3_000);
        texts = Screen.texts(Screen.top(activity));
        assertTrue(texts.toString(), texts.contains("The saved journey is pending. Retry continues its exact saved progress; your source game stays closed."));

        Screen.tap(activity, "Refresh recovery status");
        Screen.settle(3_000);
        texts = Screen.texts(Screen.top(activity));
        assertTrue(texts.toString(), texts.contains("Ferry journey recovery"));

        // Cancelling gets a longer settle than the other steps before the page is read.
        Screen.tap(activity, "Cancel journey and return");
        Screen.settle(5_000);
        texts = Screen.texts(Screen.top(activity));
        // After cancellation the recovery heading is gone and the normal continue text is back.
        assertTrue(texts.toString(), !texts.contains("Ferry journey recovery")
                && texts.contains("Continue from your latest synchronized save."));
    }
}
