package gg.almerel.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Nuzlocke rules in game for an Iron Man character: an encounter, a faint and the run's end. */
public class NuzlockeTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ActivityController<MainActivity> lobby;
    private ActivityController<ProfileGameActivity> game;

    @After public void leave() {
        if (game != null && !game.get().isDestroyed()) game.pause().stop().destroy();
        if (lobby != null && !lobby.get().isDestroyed()) lobby.pause().stop().destroy();
    }

    private static List<String> texts(Activity activity) { return Screen.texts(Screen.top(activity)); }

    @Test public void encounterFaintAndTheRunsEnd() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        String login = "iron" + Long.toString(System.nanoTime(), 36), hero = "Iron" + login.substring(4);
        server.putAccount(login, PASSWORD);
        String profile = server.putCharacter(login, hero, "kanto", true);
        server.putProgress(profile, 2, 20, 10, 0);
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        game = Screen.join(lobby, login, PASSWORD, hero);
        assertTrue(texts(game.get()).toString(), Screen.until(() -> Screen.playable(game.get()), 60_000));
        // The native stand-in's chords (README): L+B an encounter, R+B a faint, L+R+B the run's end.
        // Each event holds the game's input while the rules answer; the next press waits for it.
        Screen.press(game.get(), 1_500, "L", "B");
        Screen.settle(2_000);
        assertTrue(texts(game.get()).toString(), Screen.until(() -> Screen.playable(game.get()), 30_000));
        Screen.press(game.get(), 1_500, "R", "B");
        Screen.settle(2_000);
        assertTrue(texts(game.get()).toString(), Screen.until(() -> Screen.playable(game.get()), 30_000));
        Screen.press(game.get(), 1_500, "L", "R", "B");
        assertTrue(texts(game.get()).toString(), Screen.until(() -> game.get().isFinishing(), 20_000));
        Screen.back(game, lobby);
        Screen.until(() -> texts(lobby.get()).contains("This run has ended. Its final results are preserved; it cannot be resumed."), 30_000);
        List<String> details = texts(lobby.get());
        assertTrue(details.toString(), details.contains("This run has ended. Its final results are preserved; it cannot be resumed.")
                && !details.contains("[Finish Run Synchronization]"));
        // The stat row beside its label: the run's one permanent faint.
        View faints = (View) Screen.find(Screen.top(lobby.get()), "Permanent faints", false).getParent();
        assertTrue(Screen.texts(faints).toString(), Screen.texts(faints).contains("1"));
    }
}
