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
        Screen.standIns();
        server = ServerStandIn.start();
        // A base-36 tag from the nanosecond clock keeps logins and character names distinct
        // between tests.
        String tag = Long.toString(System.nanoTime(), 36);
        login = "acct" + tag;
        hero = "Red" + tag;
        rival = "Blue" + tag;
        server.putAccount(login, PASSWORD);
        server.putAccount("peer" + tag, PASSWORD);
        profile = server.putCharacter(login, hero, "kanto", false);
        server.putProgress(profile, 1, 10, 5, 0);
        // The picker later shows "Sparky  Lv. 12" for 25:12:Sparky, so entries read species, level
        // and nickname; the peer's Rocky carries two more numbers, which tradeEvolutionMoveChoice
        // meets as evolution into #75 and move #111.
        server.putParty(profile, "25:12:Sparky", "16:8:Pidge");
        peer = server.putCharacter("peer" + tag, rival, "kanto", false);
        server.putProgress(peer, 2, 20, 9, 0);
        server.putParty(peer, "7:14:Shelly", "74:20:Rocky:75:111");
        // 4321 is the balance that interactionPage expects to see on the peer's page.
        server.putPresent(peer, 4321);
    }

    private ActivityController<ProfileGameActivity> play() {
        // Screen.join signs in, opens the character and joins; five more seconds of app time let
        // the game come up before anything is pressed.
        ActivityController<ProfileGameActivity> game = Screen.join(
                Robolectric.buildActivity(MainActivity.class).setup(), login, PASSWORD, hero);
        Screen.settle(5_000);
        return game;
    }

    /** Settles until the text is on screen, at most for this app time. */
    private static List<String> until(ActivityController<?> game, String text, long millis) {
        // A line counts as a button "[text]" or as any line starting with the text, so a title
        // followed by more words also matches.
        java.util.function.BooleanSupplier shown = () -> Screen.texts(Screen.top(game.get())).stream()
                .anyMatch(line -> line.equals("[" + text + "]") || line.startsWith(text));
        // With a time of 0 the condition is checked once without settling, which is how meet uses
        // it.
        if (!Screen.until(shown, millis))
            throw new AssertionError("Not on screen: " + text + " in " + Screen.texts(Screen.top(game.get())));
        return Screen.texts(Screen.top(game.get()));
    }

    /** Settles until the server holds the character's next save, then until the game plays again. */
    private void untilTraded(ActivityController<?> game, String character, long[] before) {
        // The wait ends when the second save value changes and the controls take input again; the
        // assert then demands exactly one more save, for example 3 before and 4 after.
        Screen.until(() -> server.saveOf(character)[1] != before[1] && Screen.playable(game.get()), 30_000);
        assertEquals(before[1] + 1, server.saveOf(character)[1]);
        assertTrue(Screen.playable(game.get()));
    }

    /** Presses A next to the other player until its page opens (once its roster has arrived). */
    private List<String> meet(ActivityController<ProfileGameActivity> game) {
        // At most 20 rounds of a 200 ms A press followed by 500 ms of settling, stopping once the
        // page shows [TRADE].
        for (int i = 0; i < 20 && !Screen.texts(Screen.top(game.get())).contains("[TRADE]"); i++) {
            Screen.press(game.get(), 200, "A");
            Screen.settle(500);
        }
        // The page's title is the rival's name in upper case, and a time of 0 means it must
        // already be on screen.
        return until(game, rival.toUpperCase(java.util.Locale.ROOT), 0);
    }

    /** A next to the other player opens its page: name, balance, Trainer card, Exit. */
    @Test public void interactionPage() {
        ActivityController<ProfileGameActivity> game = play();
        List<String> page = meet(game);
        assertTrue(page.toString(), page.contains("[TRADE]") && page.contains("[CARD]") && page.contains("[EXIT]"));
        // moneyLabel must produce the same balance text the page shows for 4321.
        assertTrue(page.toString(), page.contains(PresenceProtocol.moneyLabel(4321)));
        Screen.tap(game.get(), "CARD");
        until(game, "TRAINER CARD", 30_000);
        // On the card the rival's name appears as stored, not in upper case.
        assertTrue(Screen.texts(Screen.top(game.get())).contains(rival));
        Screen.tap(game.get(), "BACK");
        Screen.tap(game.get(), "EXIT");
        Screen.settle(2_000);
        // After EXIT the page must be gone and the controls must take input again.
        assertTrue(!Screen.texts(Screen.top(game.get())).contains("[TRADE]") && Screen.playable(game.get()));
    }

    /** Choosing both creatures sends the request; the other player accepts and both saves move. */
    @Test public void sameRegionTrade() throws Exception {
        ActivityController<ProfileGameActivity> game = play();
        meet(game);
        // Both save values are read before asking, so each side's single increment can be checked
        // afterwards.
        long[] mine = server.saveOf(profile), theirs = server.saveOf(peer);
        // The picker lists the peer's creature by species and level, while the sent card must name
        // it Shelly.
        ask(game, "Sparky  Lv. 12", "Pokémon #7  Lv. 14");
        List<String> sent = until(game, "REQUEST SENT", 10_000);
        assertTrue(sent.toString(), sent.contains("You give: Sparky  Lv. 12") && sent.contains("You receive: Shelly  Lv. 14"));
        untilTraded(game, profile, mine);
        assertEquals(theirs[1] + 1, server.saveOf(peer)[1]);
    }

    /** The other player asks for a trade: declining closes it, accepting trades. */
    @Test public void answerIncomingRequest() throws Exception {
        ActivityController<ProfileGameActivity> game = play();
        meet(game);
        Screen.tap(game.get(), "EXIT");
        Screen.settle(2_000);
        // The peer's request is injected only after EXIT, and the card must name the rival and ask
        // for Pidge.
        server.putTradeRequest(peer, profile, 1, 1);
        List<String> card = until(game, "TRADE REQUEST", 15_000);
        assertTrue(card.toString(), card.contains(rival + " wants to trade.") && card.contains("You give: Pidge  Lv. 8"));
        Screen.tap(game.get(), "DECLINE");
        assertTrue(Screen.until(() -> !Screen.texts(Screen.top(game.get())).contains("TRADE REQUEST"), 30_000));
        // The save is read only after the decline, so the increment measured below comes from the
        // accepted request alone.
        long[] mine = server.saveOf(profile);
        server.putTradeRequest(peer, profile, 0, 0);
        until(game, "[ACCEPT TRADE]", 15_000);
        Screen.tap(game.get(), "ACCEPT TRADE");
        untilTraded(game, profile, mine);
    }

    /** A received creature that evolves by trade asks which move to replace; the trade then completes. */
    @Test public void tradeEvolutionMoveChoice() throws Exception {
        ActivityController<ProfileGameActivity> game = play();
        meet(game);
        long[] mine = server.saveOf(profile);
        // Rocky evolves on arrival, so the move question has to be answered before the request is
        // sent.
        ask(game, "Pidge  Lv. 8", "Pokémon #74  Lv. 20");
        List<String> choice = until(game, "LEARN MOVE #111?", 10_000);
        assertTrue(choice.toString(), choice.contains("[Keep current moves]"));
        Screen.tap(game.get(), "Move #2");
        until(game, "REQUEST SENT", 10_000);
        List<String> done = until(game, "TRADE COMPLETE", 30_000);
        // Evolution and synchronisation are reported on one screen line that contains a newline.
        assertTrue(done.toString(), done.contains("Pokémon #74 evolved into Pokémon #75!\nTrade saved and synchronized."));
        assertEquals(mine[1] + 1, server.saveOf(profile)[1]);
    }

    /** From the game menu to a player in another region, with the translated trade to check first. */
    @Test public void crossRegionTrade() throws Exception {
        // A third account with a Johto character, present with balance 100, is the partner; it is
        // reached from the game menu instead of by walking up.
        String gold = "Gold" + Long.toString(System.nanoTime(), 36);
        server.putAccount(gold, PASSWORD);
        String johto = server.putCharacter(gold, gold, "johto", false);
        server.putProgress(johto, 1, 5, 3, 0);
        server.putParty(johto, "152:9:Leafy");
        server.putPresent(johto, 100);
        ActivityController<ProfileGameActivity> game = play();
        long[] mine = server.saveOf(profile);
        // The menu may not offer the cross-region entry at once, so up to 10 tries reopen Menu
        // after one second, leaving the menu first on every try but the first.
        for (int i = 0; i < 10 && !Screen.texts(Screen.top(game.get())).contains("Trade with another region"); i++) {
            if (i > 0) Screen.tap(game.get(), "Return to Game");
            Screen.settle(1_000);
            Screen.tap(game.get(), "Menu");
        }
        // The entry names the character and its game.
        Screen.tap(game.get(), gold + " · Classic Johto");
        until(game, "Sparky  Lv. 12", 10_000);
        Screen.tap(game.get(), "Sparky  Lv. 12");
        Screen.tap(game.get(), "TRADE THIS ONE");
        Screen.tap(game.get(), "Pokémon #152  Lv. 9");
        Screen.tap(game.get(), "ASK FOR THIS ONE");
        List<String> review = until(game, "CHECK THIS TRADE", 10_000);
        // Before anything is sent, the review must show the nickname the creature arrives under
        // and the region translation.
        assertTrue(review.toString(), review.contains("Arrives as: Leafy") && review.contains("Translated from johto to kanto:"));
        Screen.tap(game.get(), "SEND REQUEST");
        until(game, "REQUEST SENT", 10_000);
        untilTraded(game, profile, mine);
    }

    /** Picks both creatures on the picker and asks for the trade. */
    private void ask(ActivityController<ProfileGameActivity> game, String own, String theirs) {
        // TRADE opens the picker, and the own rows are awaited because they may arrive later.
        Screen.tap(game.get(), "TRADE");
        until(game, own, 10_000);
        Screen.tap(game.get(), own);
        Screen.tap(game.get(), "TRADE THIS ONE");
        Screen.tap(game.get(), theirs);
        Screen.tap(game.get(), "ASK FOR THIS ONE");
    }

    /** An unanswered check leaves the trade to recover: the game menu retries it or closes it safely. */
    @Test public void recoverAndLeaveTrade() throws Exception {
        ActivityController<ProfileGameActivity> game = play();
        meet(game);
        Screen.tap(game.get(), "TRADE");
        until(game, "Sparky  Lv. 12", 10_000);
        Screen.tap(game.get(), "Sparky  Lv. 12");
        Screen.tap(game.get(), "TRADE THIS ONE");
        Screen.tap(game.get(), "Pokémon #7  Lv. 14");
        // The outage is set just before asking, and the screen must then ask to check the saved
        // trade progress.
        server.putTradeOutage(1);
        Screen.tap(game.get(), "ASK FOR THIS ONE");
        until(game, "Check saved trade progress before continuing.", 10_000);
        // A second outage before leaving keeps the first retry from the menu from completing, so
        // Retry Saved Trade is offered again.
        server.putTradeOutage(1);
        game.get().onBackPressed();
        List<String> menu = until(game, "Saved trade progress", 30_000);
        assertTrue(menu.toString(), menu.contains("[Retry Saved Trade]") && menu.contains("[Close Trade Safely]"));
        Screen.tap(game.get(), "Retry Saved Trade");
        Screen.settle(3_000);
        until(game, "Retry Saved Trade", 10_000);
        Screen.tap(game.get(), "Close Trade Safely");
        until(game, "Trade closed", 10_000);
        Screen.tap(game.get(), "Return to Game");
        // Closing must give the game back its input within 10 seconds of app time.
        assertTrue(Screen.texts(Screen.top(game.get())).toString(), Screen.until(() -> Screen.playable(game.get()), 10_000));
    }

    /** A trade the other player declines, and one whose creature changed since the picker, stop there. */
    @Test public void refusedAndChangedTrades() throws Exception {
        // With true, the peer declines the request; setting false later lets the second attempt
        // reach the party check.
        server.putTradeAnswer(peer, true);
        ActivityController<ProfileGameActivity> game = play();
        meet(game);
        ask(game, "Sparky  Lv. 12", "Pokémon #7  Lv. 14");
        until(game, "Trade not possible: " + rival + " declined the trade.", 10_000);
        Screen.tap(game.get(), "EXIT");
        server.putTradeAnswer(peer, false);
        meet(game);
        Screen.tap(game.get(), "TRADE");
        until(game, "Sparky  Lv. 12", 10_000);
        // Shelly rises from level 14 to 15 after the picker has loaded, so the request still names
        // Lv. 14 and must stop with the CHANGED message.
        server.putParty(peer, "7:15:Shelly", "74:20:Rocky");
        Screen.tap(game.get(), "Sparky  Lv. 12");
        Screen.tap(game.get(), "TRADE THIS ONE");
        Screen.tap(game.get(), "Pokémon #7  Lv. 14");
        Screen.tap(game.get(), "ASK FOR THIS ONE");
        until(game, AndroidTradeSession.Failure.CHANGED.message, 10_000);
    }

    /** With no creature in the party there is nothing to offer. */
    @Test public void emptyPartyHasNothingToOffer() throws Exception {
        // Calling putParty with no entries empties the hero's party before joining, so TRADE must
        // report the EMPTY_PARTY message.
        server.putParty(profile);
        ActivityController<ProfileGameActivity> game = play();
        meet(game);
        Screen.tap(game.get(), "TRADE");
        until(game, AndroidTradeSession.Failure.EMPTY_PARTY.message, 10_000);
    }
}
