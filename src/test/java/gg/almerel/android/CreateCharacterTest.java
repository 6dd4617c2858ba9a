/*
 * Creates characters from the lobby in the shared in-game sandbox, whose shadowed game-file check
 * lets creation proceed. Before each test, a fresh account is created on a ServerStandIn and
 * signed in; after each test, the lobby is paused, stopped and destroyed. create() opens the form,
 * types the name, submits and settles 5 s, after which a test reads the top view's texts.
 */
package gg.almerel.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Character creation from the lobby, which needs verified game files: behind that check (README). */
public class CreateCharacterTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private String login;
    private ActivityController<MainActivity> lobby;
    private Activity activity;

    @Before public void account() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        login = name("acct");
        server.putAccount(login, PASSWORD);
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        activity = lobby.get();
        Screen.settle(5_000);
        Screen.signIn(activity, login, PASSWORD);
    }

    /**
     * Closes the lobby in lifecycle order after each test.
     */
    @After public void leave() { lobby.pause().stop().destroy(); }

    /**
     * Fresh names from nanoTime in base 36, as in the other lobby tests.
     */
    private static String name(String prefix) { return prefix + Long.toString(System.nanoTime(), 36); }

    private List<String> texts() { return Screen.texts(Screen.top(activity)); }

    private void create(String name) {
        Screen.tap(activity, "＋  Create Character");
        Screen.type(activity, "Unique username", name);
        Screen.tap(activity, "Create Character");
        Screen.settle(5_000);
    }

    @Test public void createsACharacter() {
        String hero = name("Ash");
        create(hero);
        assertTrue(texts().toString(), texts().contains(hero));
    }

    /** A deleted character's name stays reserved, as the delete dialog says. */
    @Test public void aDeletedNameIsRefused() throws Exception {
        String gone = name("Gone");
        server.putCharacter(login, gone, "kanto", false);
        Screen.tap(activity, "Refresh");
        Screen.settle(3_000);
        Screen.tapCard(activity, gone);
        Screen.settle(3_000);
        // Two taps open and then confirm the delete dialog; creating a character under the same
        // name afterwards must be refused by the server.
        Screen.tap(activity, "Delete Character");
        Screen.tap(activity, "Delete Character");
        Screen.settle(3_000);
        create(gone);
        assertTrue(texts().toString(), texts().contains("That name is already in use. Choose another."));
    }
}
