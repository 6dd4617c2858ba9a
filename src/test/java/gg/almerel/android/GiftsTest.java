package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Gifts and items behind the game-file check, the server stand-in playing the other player. */
public class GiftsTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private String login, hero, profile, rival, peer;
    private ActivityController<ProfileGameActivity> game;

    @Before public void players() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        String tag = Long.toString(System.nanoTime(), 36);
        login = "gift" + tag;
        hero = "Red" + tag;
        rival = "Blue" + tag;
        server.putAccount(login, PASSWORD);
        server.putAccount("peer" + tag, PASSWORD);
        profile = server.putCharacter(login, hero, "kanto", false);
        server.putProgress(profile, 1, 10, 5, 0);
        server.putParty(profile, "25:12:Sparky", "16:8:Pidge");
        server.putSave(profile, image -> SocialExchangeStandIn.withBag(image, 13, 5, 289, 1));
        peer = server.putCharacter("peer" + tag, rival, "kanto", false);
        server.putProgress(peer, 2, 20, 9, 0);
        server.putParty(peer, "7:14:Shelly", "74:20:Rocky");
        server.putSave(peer, image -> SocialExchangeStandIn.withBag(image, 4, 10));
        server.putPresent(peer, 1200);
        game = Screen.join(Robolectric.buildActivity(MainActivity.class).setup(), login, PASSWORD, hero);
        Screen.settle(5_000);
    }

    private List<String> texts() { return Screen.texts(Screen.top(game.get())); }

    /** Settles until the text shows, for at most a minute of app time. */
    private List<String> until(String text) {
        boolean shown = Screen.until(() -> texts().contains(text), 60_000);
        assertTrue(text + " not in " + texts(), shown);
        return texts();
    }

    /**
     * Taps the control until the text shows: the exchange drops a tap while its poll is in
     * flight, and the user taps again.
     */
    private void tapUntil(String control, String text) {
        Screen.until(() -> {
            if (!texts().contains(text) && texts().contains("[" + control + "]")) Screen.tap(game.get(), control);
            return texts().contains(text);
        }, 60_000);
        until(text);
    }

    /** The party names in the server's held save of the character. */
    private List<String> party(String id) throws Exception {
        byte[] save = server.image(server.character(id));
        List<String> out = new java.util.ArrayList<>();
        for (int slot = 0; slot < 6 && SocialExchangeStandIn.u16(save, slot * 100) != 0; slot++)
            out.add(SocialExchangeStandIn.name(save, slot * 100));
        return out;
    }

    /** Presses A next to the other player until its page opens, then GIFTS & ITEMS. */
    private void open() {
        for (int i = 0; i < 20 && !texts().contains("[GIFTS & ITEMS]"); i++) {
            Screen.press(game.get(), 200, "A");
            Screen.settle(500);
        }
        Screen.tap(game.get(), "GIFTS & ITEMS");
        until("Choose Pokémon, items or TMs to give.");
    }

    /** A gift request the player cancels, then one the other player declines, end with nothing moved. */
    @Test public void giftCancelledThenDeclined() throws Exception {
        server.social.putExchangeAnswer(peer, "wait");
        open();
        Screen.tap(game.get(), "Sparky · Lv. 12");
        Screen.tap(game.get(), "Next");
        Screen.tap(game.get(), "Review offer");
        assertTrue(texts().toString(), texts().containsAll(List.of("Give to " + rival, "Nothing · this is a gift")));
        tapUntil("Send gift request", "Request sent. Waiting for the other player.");
        tapUntil("Cancel request", "The request ended. Your Pokémon and items are unchanged.");
        Screen.tap(game.get(), "Return to game");
        server.social.putExchangeAnswer(peer, "decline");
        open();
        Screen.tap(game.get(), "Sparky · Lv. 12");
        Screen.tap(game.get(), "Next");
        Screen.tap(game.get(), "Review offer");
        tapUntil("Send gift request", "The request ended. Your Pokémon and items are unchanged.");
        assertEquals(List.of("Sparky", "Pidge"), party(profile));
        assertEquals(List.of("Shelly", "Rocky"), party(peer));
    }

    /**
     * From the other player's page: the picker lists the save's creatures, items and TMs; an
     * exchange needs something on both sides; the offer is reviewed, sent, accepted by the other
     * player and completed with both saves moved.
     */
    @Test public void exchangeOfferIsAcceptedAndCompleted() throws Exception {
        open();
        List<String> picker = texts();
        assertTrue(picker.toString(), picker.containsAll(List.of("[Sparky · Lv. 12]", "[Pidge · Lv. 8]", "Item 13 (5)", "TM01 (1)")));
        Screen.tap(game.get(), "Pidge · Lv. 8");
        Screen.tap(game.get(), "+");
        Screen.tap(game.get(), "Next");
        Screen.tap(game.get(), "Ask for something in return");
        Screen.tap(game.get(), "Review offer");
        assertTrue(texts().contains("Choose at least one asset for each side of an exchange."));
        Screen.tap(game.get(), "Rocky · Lv. 20");
        Screen.tap(game.get(), "Review offer");
        List<String> review = texts();
        assertTrue(review.toString(), review.containsAll(List.of("Exchange with " + rival, "Item 13 ×1")));
        long[] mine = server.saveOf(profile), theirs = server.saveOf(peer);
        tapUntil("Send exchange request", "Saved and synchronized. The exchange is complete.");
        assertEquals(List.of("Sparky", "Rocky"), party(profile));
        assertEquals(List.of("Shelly", "Pidge"), party(peer));
        assertEquals(mine[1] + 1, server.saveOf(profile)[1]);
        assertEquals(theirs[1] + 1, server.saveOf(peer)[1]);
        Screen.tap(game.get(), "Return to game");
    }

    /**
     * The other player offers a gift: declined, it ends with nothing moved; accepted while the
     * service can't be reached, it waits for Retry, which completes it with both saves moved.
     */
    @Test public void incomingGiftDeclinedThenAcceptedAfterRetry() throws Exception {
        server.social.putGift(peer, profile, 1, null, 4, 3);
        until("Review this offer. Nothing moves until you accept.");
        tapUntil("Decline", "The request ended. Your Pokémon and items are unchanged.");
        Screen.tap(game.get(), "Return to game");
        assertEquals(List.of("Sparky", "Pidge"), party(profile));

        server.social.putGift(peer, profile, 1, null, 4, 3);
        List<String> offer = until("Review this offer. Nothing moves until you accept.");
        assertTrue(offer.toString(), offer.containsAll(List.of("Rocky · Lv. 20", "Item 4 ×3")));
        server.social.putExchangeOutage(true);
        tapUntil("Accept", "Could not reach the exchange service. Retry to check saved progress.");
        server.social.putExchangeOutage(false);
        tapUntil("Retry saved progress", "Saved and synchronized. The exchange is complete.");
        assertEquals(List.of("Sparky", "Pidge", "Rocky"), party(profile));
        assertEquals(List.of("Shelly"), party(peer));
    }
}
