package gg.almerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Playing a saved character online: the in-game SAVE, staying online, the game menu and recovery. */
public class PlayTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private String login, profile, hero;
    private ActivityController<MainActivity> lobby;
    private ActivityController<ProfileGameActivity> game;

    @Before public void play() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        login = "acct" + Long.toString(System.nanoTime(), 36);
        hero = "Red" + Long.toString(System.nanoTime(), 36);
        server.putAccount(login, PASSWORD);
        profile = server.putCharacter(login, hero, "kanto", false);
        server.putProgress(profile, 3, 40, 22, 0);
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        game = Screen.join(lobby, login, PASSWORD, hero);
        assertTrue(texts().toString(), playable(20_000));
    }

    /** Leaves the screens, so that no game of an earlier test keeps playing. */
    @After public void leave() {
        if (!game.get().isDestroyed()) game.pause().stop().destroy();
        lobby.pause().stop().destroy();
    }

    /** Settles until the game takes input, for at most this app time. */
    private boolean playable(long millis) {
        return Screen.until(() -> Screen.playable(game.get()), millis);
    }

    private List<String> texts() { return Screen.texts(Screen.top(game.get())); }

    private void lobbyShows(String text) {
        assertTrue(Screen.texts(Screen.top(lobby.get())).toString(),
                Screen.until(() -> Screen.texts(Screen.top(lobby.get())).contains(text), 10_000));
    }

    /**
     * Holds START+SELECT, the native stand-in's in-game SAVE (README): the save is synchronized
     * and the server's save counter and revision move on by one.
     */
    private void saveSynchronized() {
        long[] before = server.saveOf(profile);
        Screen.press(game.get(), 300, "Start", "Select");
        // The status line is brief (other notices replace it), so the server's copy is what is awaited.
        // Under load a short hold can fall between the game's frames: while the game still takes
        // input and nothing was saved, the user holds it again.
        for (int i = 0; i < 3 && !Screen.until(() -> server.saveOf(profile)[0] > before[0], 30_000)
                && Screen.playable(game.get()); i++) {
            Screen.press(game.get(), 300, "Start", "Select");
        }
        assertTrue(texts().toString(), Screen.until(() -> server.saveOf(profile)[0] > before[0], 30_000));
        assertArrayEquals(new long[] {before[0] + 1, before[1] + 1}, server.saveOf(profile));
    }

    @Test public void inGameSaveIsSynchronized() {
        saveSynchronized();
        // The game settles after its save before it takes input again.
        assertTrue(texts().toString(), playable(20_000));
    }

    /** The engine's frames reach the screen: the game's picture shows and moves on. */
    @Test public void framesReachTheScreen() {
        Bitmap first = picture();
        Screen.settle(1_000);
        Bitmap later = picture();
        assertNotEquals(Color.BLACK, first.getPixel(first.getWidth() / 2, first.getHeight() / 2));
        assertFalse(first.sameAs(later));
    }

    private Bitmap picture() {
        View display = Screen.display(game.get());
        Bitmap picture = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
        display.draw(new Canvas(picture));
        return picture;
    }

    /** The roster keeps the save permit past its 12-second age; a dropped socket reconnects. */
    @Test public void staysOnline() {
        Screen.settle(30_000);
        assertTrue(texts().toString(), Screen.playable(game.get()));
        server.presence.drop(profile);
        assertTrue(Screen.until(() -> !Screen.playable(game.get()), 5_000));
        assertTrue(texts().toString(), playable(20_000));
        saveSynchronized();
    }

    @Test public void menuReturnToGameAndRetryConnection() {
        Screen.tap(game.get(), "Menu");
        assertFalse(Screen.playable(game.get()));
        Screen.tap(game.get(), "Return to Game");
        assertTrue(texts().toString(), Screen.playable(game.get()));
        Screen.tap(game.get(), "Menu");
        Screen.tap(game.get(), "Retry Connection");
        assertTrue(texts().toString(), playable(20_000));
        saveSynchronized();
    }

    @Test public void saveAndReturnToProfiles() {
        long[] before = server.saveOf(profile);
        Screen.tap(game.get(), "Menu");
        Screen.tap(game.get(), "Save and Return to Profiles");
        assertTrue(texts().toString(), Screen.until(() -> game.get().isFinishing(), 10_000));
        assertArrayEquals(new long[] {before[0] + 1, before[1] + 1}, server.saveOf(profile));
        Screen.back(game, lobby);
        assertNull(((KoloApplication) RuntimeEnvironment.getApplication()).profileHost());
        List<String> page = Screen.texts(Screen.top(lobby.get()));
        assertTrue(page.toString(), page.contains(hero) && !page.contains("[Resume Game]"));
    }

    /** The reply to an accepted save is lost: the app recovers it by the operation it journaled. */
    @Test public void lostSaveReplyIsRecovered() {
        server.saves.loseNextReply(profile);
        long[] before = server.saveOf(profile);
        Screen.press(game.get(), 300, "Start", "Select");
        // The status line is brief (other notices replace it), so the server's copy is what is awaited.
        assertTrue(texts().toString(), Screen.until(() -> server.saveOf(profile)[0] > before[0], 30_000));
        assertArrayEquals(new long[] {before[0] + 1, before[1] + 1}, server.saveOf(profile));
        assertTrue(texts().toString(), playable(20_000));
        saveSynchronized();
    }

    /** L+R+SELECT stops the native game (README); the host restores the confirmed save and plays on. */
    @Test public void terminalRecoveryRestoresTheConfirmedSave() {
        saveSynchronized();
        Screen.settle(2_000);
        // The chord counts while no save is being written: held again until the game stops.
        boolean stopped = false;
        for (int i = 0; i < 10 && !stopped; i++) {
            Screen.press(game.get(), 1_000, "L", "R", "Select");
            stopped = Screen.until(() -> !Screen.playable(game.get()), 5_000);
        }
        assertTrue(stopped);
        assertTrue(texts().toString(), playable(30_000));
        saveSynchronized();
    }

    /** The game screen is gone while its game stays open: the lobby offers to resume it. */
    private void lobbyWithGameOpen() {
        game.pause().stop().destroy();
        lobby.restart().resume();
        lobbyShows("[Resume Game]");
        assertTrue(Screen.until(() -> Screen.find(Screen.top(lobby.get()), "Resume Game", true).isEnabled(), 10_000));
    }

    private void resume() {
        Screen.tap(lobby.get(), "Resume Game");
        game = Screen.follow(lobby, ProfileGameActivity.class);
        assertTrue(texts().toString(), playable(20_000));
        saveSynchronized();
    }

    @Test public void resumeGameFromTheLobby() {
        lobbyWithGameOpen();
        resume();
    }

    @Test public void reconnectThisCharacter() {
        lobbyWithGameOpen();
        Screen.tap(lobby.get(), "Reconnect This Character");
        lobbyShows("Reconnected. Resume your current game.");
        resume();
    }

    /** The account's sign-in ended elsewhere: the reconnection asks for its password. */
    @Test public void reconnectThisCharacterWithItsPassword() {
        lobbyWithGameOpen();
        server.putSignedOut(login);
        Screen.tap(lobby.get(), "Reconnect This Character");
        lobbyShows("Your login or password was not accepted, or your sign-in expired.");
        Screen.tap(lobby.get(), "Reconnect This Character");
        Screen.type(lobby.get(), "Password", PASSWORD);
        Screen.tap(lobby.get(), "Reconnect");
        lobbyShows("Reconnected. Resume your current game.");
        resume();
    }
}
