package gg.almerel.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Friends, private messages, Stats and High Scores from the game screen, behind the game-file check (README). */
public class CommunityTest extends BehindGameFileCheck.InGame {
    private ServerStandIn server;
    private String[] me, rival;

    @Before public void players() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        me = WorldTest.player(server, "kanto");
        rival = WorldTest.player(server, "hoenn");
    }

    private static void act(Activity game, String tap) {
        Screen.tap(game, tap);
        Screen.settle(2_000);
    }

    /** Types the username and clicks Add, the app's clock standing until the caller's check (see notice). */
    private static void add(Activity game, String username) {
        Screen.type(game, "Character username", username);
        Screen.click(game, "Add");
    }

    /** Waits, up to 30 s of app time, until the screen shows the text, which stays (a notice does not: see notice). */
    private static void shows(Activity game, String text) {
        assertTrue(text + " not in " + texts(game), Screen.until(() -> texts(game).contains(text), 30_000));
    }

    /**
     * Waits, up to 4 s of real time, until the screen shows a refusal's notice. The app's clock
     * stands still meanwhile, so the friends poll, which clears notices, cannot come first however
     * slow the reply.
     */
    private static void notice(Activity game, String text) {
        assertTrue(text + " not in " + texts(game), Screen.standing(() -> texts(game).contains(text), 4_000));
    }

    private static List<String> texts(Activity game) { return Screen.texts(Screen.top(game)); }

    /** A request by username, its refusals, cancelling it, and declining one that comes in. */
    @Test public void friendRequests() throws Exception {
        Activity game = WorldTest.play(me).get();
        act(game, "Friends");
        shows(game, "Add a character by username to start a private conversation.");
        add(game, "Nobody_" + me[1]);
        notice(game, "No character found with that username.");
        add(game, me[1]);
        notice(game, "Choose another character to add.");
        add(game, rival[1]);
        shows(game, rival[1] + " · Request sent");
        add(game, rival[1]);
        notice(game, "A friend request is already pending.");
        Screen.tap(game, "Cancel request");
        assertTrue(texts(game).toString(), Screen.until(() -> !texts(game).contains(rival[1] + " · Request sent"), 30_000));
        server.community.putFriendRequest(rival[2], me[2]);
        Screen.tap(game, "Refresh friends");
        shows(game, rival[1] + " · Friend request");
        Screen.tap(game, "Decline");
        assertTrue(texts(game).toString(), Screen.until(() -> !texts(game).contains(rival[1] + " · Friend request"), 30_000));
    }

    /** An accepted friend's conversation: their line, a message sent, then removing the friend. */
    @Test public void privateMessages() throws Exception {
        server.community.putFriendRequest(rival[2], me[2]);
        Activity game = WorldTest.play(me).get();
        act(game, "Friends");
        Screen.tap(game, "Accept");
        server.community.putFriends(me[2], rival[2], "See you at the ferry.");
        shows(game, "[" + rival[1] + " · Classic Hoenn · Offline]");
        Screen.tap(game, rival[1] + " · Classic Hoenn · Offline");
        shows(game, "[" + rival[1] + ": See you at the ferry.]");
        Screen.type(game, "Message · 280 characters", "On my way!");
        Screen.tap(game, "Send");
        shows(game, "[" + me[1] + ": On my way!]");
        act(game, "‹ Friends · " + rival[1] + " · Offline");
        Screen.tap(game, "Remove " + rival[1]);
        shows(game, "Add a character by username to start a private conversation.");
    }

    /** Stats shows an Iron Man character's areas from the server's run state. */
    @Test public void statsAreaTracker() throws Exception {
        String login = "iron" + Long.toString(System.nanoTime(), 36), name = "Iron" + Long.toString(System.nanoTime(), 36);
        server.putAccount(login, WorldTest.PASSWORD);
        String run = server.putCharacter(login, name, "kanto", true);
        server.putProgress(run, 1, 10, 4, 0);
        server.community.putArea(run, "area:105", "caught", 25L);
        Activity game = Screen.join(Robolectric.buildActivity(MainActivity.class).setup(), login, WorldTest.PASSWORD, name).get();
        act(game, "Stats");
        List<String> texts = texts(game);
        assertTrue(texts.toString(), texts.containsAll(List.of("Nuzlocke area tracker · " + name,
                "Classic Kanto · Route 5", "Caught · Pokémon #25")));
    }

    /** High Scores: the progress boards, the Ironman board and the battle rankings. */
    @Test public void highScores() throws Exception {
        server.putBattle(me[2], 1333, 4, 1, 0);
        Activity game = WorldTest.play(me).get();
        act(game, "High Scores");
        assertTrue(texts(game).toString(), texts(game).containsAll(List.of("Top collectors", "Top explorers", "Badge leaders")));
        act(game, "Ironman Nuzlocke");
        assertTrue(texts(game).toString(), texts(game).stream().anyMatch(t -> t.contains("badges  ·  ")));
        act(game, "Battle Rankings");
        assertTrue(texts(game).toString(), texts(game).contains("Classic Kanto  ·  4–1  ·  You"));
    }
}
