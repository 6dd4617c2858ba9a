package gg.almerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


/** Join opens the game screen, behind the game-file check (README). */
public class JoinTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private String login, hero;
    private ActivityController<MainActivity> lobby;
    private ActivityController<ProfileGameActivity> game;

    @Before public void account() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        login = "acct" + Long.toString(System.nanoTime(), 36);
        hero = "Red" + Long.toString(System.nanoTime(), 36);
        server.putAccount(login, PASSWORD);
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Leaves the screens, so that no game of an earlier test keeps playing. */
    @After public void leave() {
        if (game != null) game.pause().stop().destroy();
        lobby.pause().stop().destroy();
    }

    /** A new character plays its intro, its first save enrolls it, and it goes on online. */
    @Test public void newCharacterPlaysAndEnrolls() throws Exception {
        String profile = server.putCharacter(login, hero, "kanto", false);
        game = Screen.join(lobby, login, PASSWORD, hero);
        assertTrue(Screen.until(() -> server.saveOf(profile)[1] == 1, 20_000));
        assertArrayEquals(new long[] {1, 1}, server.saveOf(profile));
        assertTrue(Screen.texts(Screen.top(game.get())).toString(),
                Screen.until(() -> Screen.playable(game.get()), 20_000));
    }

    /** A saved character is downloaded and admitted to play once presence and the save lease are up. */
    @Test public void savedCharacterIsAdmitted() throws Exception {
        String profile = server.putCharacter(login, hero, "kanto", false);
        server.putProgress(profile, 3, 40, 22, 0);
        game = Screen.join(lobby, login, PASSWORD, hero);
        assertTrue(Screen.texts(Screen.top(game.get())).toString(),
                Screen.until(() -> Screen.playable(game.get()), 20_000));
        assertFalse(Screen.texts(Screen.top(game.get())).contains("OFFLINE"));
    }

    /** A saved Classic Johto character gets its region's geography rules, plays, and its in-game SAVE (START+SELECT) is synchronized. */
    @Test public void johtoCharacterPlaysAndSaves() throws Exception {
        String profile = server.putCharacter(login, hero, "johto", false);
        server.putProgress(profile, 8, 90, 50, 0);
        game = Screen.join(lobby, login, PASSWORD, hero);
        assertTrue(Screen.texts(Screen.top(game.get())).toString(),
                Screen.until(() -> Screen.playable(game.get()), 60_000));
        long[] before = server.saveOf(profile);
        Screen.press(game.get(), 300, "Start", "Select");
        assertTrue(Screen.texts(Screen.top(game.get())).toString(),
                Screen.until(() -> server.saveOf(profile)[0] > before[0], 30_000));
    }

    /** The server refuses the Join (the character moved region meanwhile): the lobby says why, no game opens. */
    @Test public void refusedJoinShowsTheReason() throws Exception {
        String profile = server.putCharacter(login, hero, "kanto", false);
        Screen.settle(5_000);
        Screen.signIn(lobby.get(), login, PASSWORD);
        Screen.tapCard(lobby.get(), hero);
        Screen.settle(2_000);
        String moved = "Moved" + Long.toString(System.nanoTime(), 36);
        server.putMove(profile, moved, "johto");
        Screen.tap(lobby.get(), "▶  Join Server");
        assertTrue(Screen.until(() -> Screen.texts(Screen.top(lobby.get())).contains("[Open " + moved + " in Classic Johto]"), 10_000));
        assertNull(shadowOf(lobby.get()).getNextStartedActivity());
    }
}
