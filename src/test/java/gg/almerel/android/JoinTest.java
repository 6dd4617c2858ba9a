package gg.almerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Join opens the game screen, behind the game-file check (README). */
public class JoinTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private String login, hero;

    @Before public void account() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        login = "acct" + Long.toString(System.nanoTime(), 36);
        hero = "Red" + Long.toString(System.nanoTime(), 36);
        server.putAccount(login, PASSWORD);
    }

    /** A new character plays its intro, its first save enrolls it, and it goes on online. */
    @Test public void newCharacterPlaysAndEnrolls() throws Exception {
        String profile = server.putCharacter(login, hero, "kanto", false);
        ActivityController<ProfileGameActivity> game = Screen.join(
                Robolectric.buildActivity(MainActivity.class).setup(), login, PASSWORD, hero);
        Screen.settle(10_000);
        assertArrayEquals(new long[] {1, 1}, server.saveOf(profile));
        assertTrue(Screen.texts(Screen.top(game.get())).toString(), Screen.playable(game.get()));
    }

    /** A saved character is downloaded and admitted to play once presence and the save lease are up. */
    @Test public void savedCharacterIsAdmitted() throws Exception {
        String profile = server.putCharacter(login, hero, "kanto", false);
        server.putProgress(profile, 3, 40, 22, 0);
        ActivityController<ProfileGameActivity> game = Screen.join(
                Robolectric.buildActivity(MainActivity.class).setup(), login, PASSWORD, hero);
        Screen.settle(5_000);
        assertTrue(Screen.texts(Screen.top(game.get())).toString(), Screen.playable(game.get()));
        assertFalse(Screen.texts(Screen.top(game.get())).contains("OFFLINE"));
    }
}
