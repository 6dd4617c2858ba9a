package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Meeting another player and trading, behind the game-file check (README). The other player is a
 * character the server stand-in holds as present; parties follow the stand-ins' party layout.
 */
public class TradeTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private String login, hero, profile, rival, peer;

    @Before public void players() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        Screen.standIns();
        server = ServerStandIn.start();
        String tag = Long.toString(System.nanoTime(), 36);
        login = "acct" + tag;
        hero = "Red" + tag;
        rival = "Blue" + tag;
        server.putAccount(login, PASSWORD);
        server.putAccount("peer" + tag, PASSWORD);
        profile = server.putCharacter(login, hero, "kanto", false);
        server.putProgress(profile, 1, 10, 5, 0);
        server.putParty(profile, "25:12:Sparky", "16:8:Pidge");
        peer = server.putCharacter("peer" + tag, rival, "kanto", false);
        server.putProgress(peer, 2, 20, 9, 0);
        server.putParty(peer, "7:14:Shelly", "74:20:Rocky:75:111");
        server.putPresent(peer, 4321);
    }

    private ActivityController<ProfileGameActivity> play() {
        ActivityController<ProfileGameActivity> game = Screen.join(
                Robolectric.buildActivity(MainActivity.class).setup(), login, PASSWORD, hero);
        Screen.settle(5_000);
        return game;
    }

    /** Settles until the text is on screen, at most for this app time. */
    private static List<String> until(ActivityController<?> game, String text, long millis) {
        for (long spent = 0; spent <= millis; spent += 500) {
            List<String> texts = Screen.texts(Screen.top(game.get()));
            if (texts.contains(text) || texts.contains("[" + text + "]")) return texts;
            Screen.settle(500);
        }
        throw new AssertionError("Not on screen: " + text + " in " + Screen.texts(Screen.top(game.get())));
    }

    /** Presses A next to the other player until its page opens (once its roster has arrived). */
    private List<String> meet(ActivityController<ProfileGameActivity> game) {
        for (int i = 0; i < 20 && !Screen.texts(Screen.top(game.get())).contains("[TRADE]"); i++) {
            Screen.press(game.get(), 200, "A");
            Screen.settle(500);
        }
        return until(game, rival.toUpperCase(java.util.Locale.ROOT), 0);
    }

    /** A next to the other player opens its page: name, balance, Trainer card, Exit. */
    @Test public void interactionPage() {
        ActivityController<ProfileGameActivity> game = play();
        List<String> page = meet(game);
        assertTrue(page.toString(), page.contains("[TRADE]") && page.contains("[CARD]") && page.contains("[EXIT]"));
        assertTrue(page.toString(), page.contains(PresenceProtocol.moneyLabel(4321)));
        Screen.tap(game.get(), "CARD");
        until(game, "TRAINER CARD", 2_000);
        assertTrue(Screen.texts(Screen.top(game.get())).contains(rival));
        Screen.tap(game.get(), "BACK");
        Screen.tap(game.get(), "EXIT");
        Screen.settle(2_000);
        assertTrue(!Screen.texts(Screen.top(game.get())).contains("[TRADE]") && Screen.playable(game.get()));
    }

    /** Choosing both creatures sends the request; the other player accepts and both saves move. */
    @Test public void sameRegionTrade() throws Exception {
        ActivityController<ProfileGameActivity> game = play();
        meet(game);
        long[] mine = server.saveOf(profile), theirs = server.saveOf(peer);
        Screen.tap(game.get(), "TRADE");
        until(game, "Sparky  Lv. 12", 10_000);
        Screen.tap(game.get(), "Sparky  Lv. 12");
        Screen.tap(game.get(), "TRADE THIS ONE");
        Screen.tap(game.get(), "Pokémon #7  Lv. 14");
        Screen.tap(game.get(), "ASK FOR THIS ONE");
        List<String> sent = until(game, "REQUEST SENT", 10_000);
        assertTrue(sent.toString(), sent.contains("You give: Sparky  Lv. 12") && sent.contains("You receive: Shelly  Lv. 14"));
        until(game, "Trade saved and synchronized.", 30_000);
        assertEquals(mine[1] + 1, server.saveOf(profile)[1]);
        assertEquals(theirs[1] + 1, server.saveOf(peer)[1]);
    }
}
