package gg.almerel.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Nuzlocke rules in game for an Iron Man character: an encounter, a faint and the run's end. */
public class NuzlockeTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ActivityController<MainActivity> lobby;
    private ActivityController<ProfileGameActivity> game;

    @After public void leave() {
        if (game != null && !game.get().isDestroyed()) game.pause().stop().destroy();
        if (lobby != null && !lobby.get().isDestroyed()) lobby.pause().stop().destroy();
    }

    private static boolean until(BooleanSupplier condition, long millis) {
        for (long spent = 0; spent < millis && !condition.getAsBoolean(); spent += 200) Screen.settle(200);
        return condition.getAsBoolean();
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
        assertTrue(texts(game.get()).toString(), until(() -> Screen.playable(game.get()), 60_000));
        // The native stand-in's chords (README): L+B an encounter, R+B a faint, L+R+B the run's end.
        Screen.press(game.get(), 1_500, "L", "B");
        assertTrue(texts(game.get()).toString(), until(() -> Screen.playable(game.get()), 10_000));
        Screen.press(game.get(), 1_500, "R", "B");
        assertTrue(texts(game.get()).toString(), until(() -> Screen.playable(game.get()), 10_000));
        Screen.press(game.get(), 1_500, "L", "R", "B");
        assertTrue(texts(game.get()).toString(), until(() -> game.get().isFinishing(), 20_000));
        Screen.back(game, lobby);
        Screen.settle(3_000);
        List<String> details = texts(lobby.get());
        assertTrue(details.toString(), details.contains("This run has ended. Its final results are preserved; it cannot be resumed.")
                && details.get(details.indexOf("Permanent faints") + 1).equals("1")
                && !details.contains("[Finish Run Synchronization]"));
    }
}
