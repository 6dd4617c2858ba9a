/*
 * Plays a character in ProfileGameActivity behind the game-file check set up by the base class.
 * The first test talks to the clerk, picks a destination, confirms the trip and sees the lobby
 * reopen the game in the new region. The second test retries a journey left unfinished from the
 * character's details. The lobby and game controllers are fields so the @After method can close
 * whichever is still alive. Waits use Screen.until with timeouts because background jobs in the
 * game can delay dialogs.
 */
package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The in-game ferry: the Ferry Transport clerk, a journey and the arrival in the new region. */
public class FerryTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ActivityController<MainActivity> lobby;
    private ActivityController<ProfileGameActivity> game;

    @After public void leave() {
        // Only controllers whose activity is not yet destroyed are taken through pause, stop and
        // destroy, and the game is closed before the lobby.
        if (game != null && !game.get().isDestroyed()) game.pause().stop().destroy();
        if (lobby != null && !lobby.get().isDestroyed()) lobby.pause().stop().destroy();
    }

    private static List<String> texts(Activity activity) { return Screen.texts(Screen.top(activity)); }

    /**
     * R+A is the native stand-in's A next to the Ferry Transport clerk (README); the game may be
     * busy with a background job, so, as a user, A again while the clerk has not answered.
     */
    static void clerk(Activity game) {
        // Up to three tries: each presses R and A together and waits up to 10 s for the clerk's
        // dialog. The loop stops as soon as the dialog is shown.
        for (int i = 0; i < 3 && !texts(game).contains("[Ferry Transport]"); i++) {
            Screen.press(game, 1_500, "R", "A");
            Screen.until(() -> texts(game).contains("[Ferry Transport]"), 10_000);
        }
        // If all three tries miss, this fails and prints the texts on screen.
        assertTrue(texts(game).toString(), texts(game).contains("[Ferry Transport]"));
    }

    @Test public void sailToAnotherRegion() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        // The login is unique per run, and the hero name reuses its suffix after the four-letter
        // "sail" prefix.
        String login = "sail" + Long.toString(System.nanoTime(), 36), hero = "Sailor" + login.substring(4);
        server.putAccount(login, PASSWORD);
        String profile = server.putCharacter(login, hero, "kanto", false);
        server.putProgress(profile, 3, 40, 22, 0);
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        game = Screen.join(lobby, login, PASSWORD, hero);
        assertTrue(Screen.until(() -> Screen.playable(game.get()), 60_000));

        clerk(game.get());
        // Exit must close the dialog, and the clerk is then opened again to show it can be
        // reopened.
        Screen.tap(game.get(), "Exit");
        assertFalse(texts(game.get()).toString(), texts(game.get()).contains("[Ferry Transport]"));
        clerk(game.get());
        Screen.tap(game.get(), "Ferry Transport");
        List<String> destinations = texts(game.get());
        assertTrue(destinations.toString(), destinations.contains("Classic Kanto · Current region")
                && destinations.contains("[Classic Johto]") && destinations.contains("[Classic Hoenn]"));
        // The loop below runs at most three times. It waits up to 20 s for either Retry or the
        // travel button, and while Retry is shown it taps it, reopens the clerk and chooses the
        // destination again.
        Screen.tap(game.get(), "Classic Hoenn");
        // The preparation is refused while a background job runs; the user retries from the clerk.
        for (int i = 0; i < 3 && Screen.until(() -> texts(game.get()).contains("[Retry]")
                || texts(game.get()).contains("[Travel to Classic Hoenn]"), 20_000) && texts(game.get()).contains("[Retry]"); i++) {
            Screen.tap(game.get(), "Retry");
            clerk(game.get());
            Screen.tap(game.get(), "Ferry Transport");
            Screen.tap(game.get(), "Classic Hoenn");
        }
        assertTrue(texts(game.get()).toString(), Screen.until(() -> texts(game.get()).contains("[Travel to Classic Hoenn]"), 20_000));
        assertTrue(texts(game.get()).toString(), texts(game.get()).stream().anyMatch(text -> text.startsWith(
                "Your game is saved. Travel to Classic Hoenn?") && text.contains("Your bag stays in its current region.")));

        Screen.tap(game.get(), "Travel to Classic Hoenn");
        // Confirming the trip finishes the game activity. Screen.back returns to the lobby, which
        // must start another activity within 30 s.
        assertTrue(Screen.until(() -> game.get().isFinishing(), 10_000));
        Screen.back(game, lobby);
        assertTrue(texts(lobby.get()).toString(),
                Screen.until(() -> shadowOf(lobby.get()).peekNextStartedActivity() != null, 30_000));
        assertTrue(texts(lobby.get()).toString(), texts(lobby.get()).contains("Classic Hoenn  ·  Normal"));
        game = Screen.follow(lobby, ProfileGameActivity.class);
        // The server's save for the profile must hold 2 at index 1 after the trip.
        assertEquals(2, server.saveOf(profile)[1]);
    }

    /**
     * A journey into Classic Johto left unfinished is retried from the character's details: it
     * arrives, the game opens there, re-enters its save under Johto's rules and takes input.
     */
    @Test public void retryTheSavedJourneyFromTheDetails() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        String login = "sail" + Long.toString(System.nanoTime(), 36), hero = "Sailor" + login.substring(4);
        server.putAccount(login, PASSWORD);
        String profile = server.putCharacter(login, hero, "kanto", false);
        server.putProgress(profile, 3, 40, 22, 0);
        // The journey is seeded before the lobby starts, so the details offer the retry button.
        server.putJourney(profile, "johto");
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.settle(5_000);
        Screen.signIn(lobby.get(), login, PASSWORD);
        Screen.tapCard(lobby.get(), hero);
        assertTrue(texts(lobby.get()).toString(), Screen.until(() -> texts(lobby.get()).contains("[Retry exact saved request]"), 30_000));
        Screen.tap(lobby.get(), "Retry exact saved request");
        assertTrue(texts(lobby.get()).toString(),
                Screen.until(() -> shadowOf(lobby.get()).peekNextStartedActivity() != null, 30_000));
        assertTrue(texts(lobby.get()).toString(), texts(lobby.get()).contains("Classic Johto  ·  Normal"));
        game = Screen.follow(lobby, ProfileGameActivity.class);
        // The retry yields the same index-1 save value as a completed trip.
        assertEquals(2, server.saveOf(profile)[1]);
        // The reopened game must become playable within 60 s.
        assertTrue(texts(game.get()).toString(), Screen.until(() -> Screen.playable(game.get()), 60_000));
    }
}
