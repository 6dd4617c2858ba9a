/*
 * Takes a character on the region ferry. In game the player asks the clerk for a region, the game
 * closes back to the lobby's Ferry dialog, and the lobby then rejoins the character in the current
 * or chosen region. The single test first declines a Johto trip, then boards for Johto and later
 * back for Kanto, checking the first-visit and returning wording in the dialog.
 */
package gg.almerel.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The region ferry: a ticket bought in the game is boarded from the lobby's Ferry dialog. */
public class RegionFerryTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ActivityController<MainActivity> lobby;
    private ActivityController<ProfileGameActivity> game;

    /**
     * Each screen is checked for null and for being destroyed, since a test can fail before it is
     * built or after it is closed.
     */
    @After public void leave() {
        if (game != null && !game.get().isDestroyed()) game.pause().stop().destroy();
        if (lobby != null && !lobby.get().isDestroyed()) lobby.pause().stop().destroy();
    }

    private static List<String> texts(Activity activity) { return Screen.texts(Screen.top(activity)); }

    /** At the clerk (R+A, README) the player asks for a region; the game returns to the lobby's dialog. */
    private List<String> ticket(String region) {
        // The game must take input within 60 seconds, and after the region is picked it must
        // finish within 10 seconds.
        assertTrue(Screen.until(() -> Screen.playable(game.get()), 60_000));
        FerryTest.clerk(game.get());
        Screen.tap(game.get(), "Ferry Transport");
        Screen.tap(game.get(), region);
        assertTrue(Screen.until(() -> game.get().isFinishing(), 10_000));
        Screen.back(game, lobby);
        // The lobby counts as ready once its texts include "Ferry", and those texts are returned
        // for the caller to inspect.
        assertTrue(texts(lobby.get()).toString(), Screen.until(() -> texts(lobby.get()).contains("Ferry"), 10_000));
        return texts(lobby.get());
    }

    /** The lobby joins the character again, in this region: the game screen opens. */
    private void rejoined(String region) {
        // A rejoin shows up as the lobby starting a new activity. follow then attaches to it, so
        // later ticket calls use the new game screen.
        assertTrue(texts(lobby.get()).toString(),
                Screen.until(() -> shadowOf(lobby.get()).peekNextStartedActivity() != null, 30_000));
        assertTrue(texts(lobby.get()).toString(), texts(lobby.get()).contains(region + "  ·  Normal"));
        game = Screen.follow(lobby, ProfileGameActivity.class);
    }

    @Test public void stayBoardAndReturn() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        // The hero's name reuses the login's suffix after the four letters of "port".
        String login = "port" + Long.toString(System.nanoTime(), 36), hero = "Mariner" + login.substring(4);
        server.putAccount(login, PASSWORD);
        server.putCatalog(login);
        String profile = server.putCharacter(login, hero, "kanto-radical", false);
        server.putProgress(profile, 1, 10, 5, 0);
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        game = Screen.join(lobby, login, PASSWORD, hero);

        List<String> quote = ticket("Johto");
        assertTrue(quote.toString(), quote.contains("Kanto Harbor, Kanto") && quote.contains("Johto · Johto Harbor")
                && quote.contains("First visit: a new adventure starts at its harbor, with your party."));
        Screen.tap(lobby.get(), "Stay in Kanto");
        rejoined("Kanto");
        // The dialog of this second ticket is not checked again: only its Board choice matters.
        ticket("Johto");
        Screen.tap(lobby.get(), "Board for Johto");
        rejoined("Johto");
        // Returning to Kanto after Johto should show the returning wording rather than the
        // first-visit one.
        quote = ticket("Kanto");
        assertTrue(quote.toString(), quote.contains("Returning: your story there continues, with this party."));
        Screen.tap(lobby.get(), "Board for Kanto");
        rejoined("Kanto");
    }
}
