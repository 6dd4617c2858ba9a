/*
 * Joins a game with a one-member party and checks the follower talk: L and A pressed together open
 * a dialog naming the party member, and tapping OK closes it.
 */
package gg.almerel.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Follower talk behind the game-file check: A facing the follower (L+A, README) shows its talk. */
public class FollowerTalkTest extends BehindGameFileCheck.InGame {
    @Test public void followerTalksAndOkCloses() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        // Both login and hero get base-36 nanoTime suffixes, so runs never collide on the server.
        String login = "walk" + Long.toString(System.nanoTime(), 36), hero = "Ash" + Long.toString(System.nanoTime(), 36);
        server.putAccount(login, "correct horse battery");
        String profile = server.putCharacter(login, hero, "kanto", false);
        server.putProgress(profile, 1, 10, 5, 0);
        // The dialog is matched on the name at the end of this party entry.
        server.putParty(profile, "25:12:PIKACHU");
        ActivityController<ProfileGameActivity> game = Screen.join(
                Robolectric.buildActivity(MainActivity.class).setup(), login, "correct horse battery", hero);
        assertTrue(Screen.until(() -> Screen.playable(game.get()), 60_000));
        Screen.press(game.get(), 500, "L", "A");
        // The result of until is not asserted; the next assertion fails with the shown texts if
        // the talk never appears.
        Screen.until(() -> Screen.texts(Screen.top(game.get())).contains("PIKACHU looks at you."), 30_000);
        List<String> talk = Screen.texts(Screen.top(game.get()));
        assertTrue(talk.toString(), talk.contains("PIKACHU") && talk.contains("PIKACHU looks at you."));
        Screen.tap(game.get(), "OK");
        // This is checked right after the tap, with no wait, so OK must close the dialog at once.
        assertFalse(Screen.texts(Screen.top(game.get())).contains("PIKACHU looks at you."));
    }
}
