package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Player battles behind the game-file check, the server stand-in playing the other player. */
public class BattleTest extends BehindGameFileCheck.InGame {
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private ActivityController<ProfileGameActivity> game;

    @Before public void standIns() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
    }

    /** A saved character of a new account, in this region, with this party ("species:level:NAME" rows). */
    private String character(String name, String region, String... party) throws Exception {
        String login = "a" + Long.toString(System.nanoTime(), 36);
        server.putAccount(login, PASSWORD);
        String profile = server.putCharacter(login, name, region, false);
        server.putProgress(profile, 1, 10, 5, 0);
        server.putParty(profile, party);
        return login;
    }

    private static String name(String prefix) { return prefix + Long.toString(System.nanoTime(), 36); }

    private String profileOf(String name) {
        return server.characters.values().stream().filter(c -> c.username.equals(name)).findFirst().orElseThrow().id;
    }

    private void play(String login, String hero) {
        game = Screen.join(Robolectric.buildActivity(MainActivity.class).setup(), login, PASSWORD, hero);
        Screen.settle(5_000);
    }

    private List<String> texts() { return Screen.texts(Screen.top(game.get())); }

    /** Settles until the text shows, for at most a minute of app time. */
    private void until(String text) {
        boolean shown = Screen.until(() -> texts().contains(text), 60_000);
        assertTrue(texts().toString(), shown);
    }

    /** Settles until the text is gone, for at most a minute of app time: the overlay hides once its request ends. */
    private void gone(String text) {
        boolean hidden = Screen.until(() -> !texts().contains(text), 60_000);
        assertTrue(texts().toString(), hidden);
    }

    /** The other player challenges; the player accepts, holds A, wins, and the rankings move. */
    @Test public void acceptedChallengeIsWonAndRanked() throws Exception {
        String hero = name("Red"), rival = name("Blue");
        play(character(hero, "kanto", "25:12:PIKACHU"), hero);
        character(rival, "kanto", "1:10:BULBA");
        server.battles.putChallenge(profileOf(rival), profileOf(hero));
        until("Free battle invitation · Campaign saves stay unchanged.");
        Screen.tap(game.get(), "Accept");
        until("[Leave]");
        for (int i = 0; i < 200 && !texts().contains("You won!"); i++) Screen.press(game.get(), 500, "A");
        assertTrue(texts().toString(), texts().contains("You won!"));
        Screen.tap(game.get(), "Return to Game");
        gone("[Return to Game]");
        Screen.tap(game.get(), "High Scores");
        until("[Battle Rankings]");
        Screen.tap(game.get(), "Battle Rankings");
        assertTrue(texts().toString(), Screen.until(() -> texts().stream().anyMatch(t -> t.endsWith(hero)), 30_000));
        List<String> board = texts();
        assertEquals(board.toString(), "1016", board.get(board.indexOf(board.stream()
                .filter(t -> t.endsWith(hero)).findFirst().orElseThrow()) + 1));
    }

    /** Presses A next to the other player until its page opens, then BATTLE. */
    private void challenge() {
        for (int i = 0; i < 20 && !texts().contains("[BATTLE]"); i++) {
            Screen.press(game.get(), 200, "A");
            Screen.settle(500);
        }
        Screen.tap(game.get(), "BATTLE");
    }

    /** BATTLE on the other player's page: it accepts and the battle runs until Leave; then it declines. */
    @Test public void challengeAcceptedAndLeftThenDeclined() throws Exception {
        String hero = name("Red"), rival = name("Blue");
        play(character(hero, "kanto", "25:12:PIKACHU"), hero);
        character(rival, "kanto", "1:10:BULBA");
        server.putPresent(profileOf(rival), 500);
        challenge();
        until("[Leave]");
        Screen.tap(game.get(), "Leave");
        gone("[Leave]");
        gone("[Return to Game]");
        server.battles.putBattleAnswer(profileOf(rival), "decline");
        challenge();
        until("Battle ended. Your saved game is kept.");
    }

    /** Accepting a challenge from another game, or without a creature that can battle, is refused. */
    @Test public void refusals() throws Exception {
        String hero = name("Leaf"), far = name("Gold"), near = name("Green");
        play(character(hero, "kanto"), hero);
        character(far, "johto", "152:5:CHIKO");
        character(near, "kanto", "4:8:CHAR");
        server.battles.putChallenge(profileOf(far), profileOf(hero));
        until("Free battle invitation · Campaign saves stay unchanged.");
        Screen.tap(game.get(), "Accept");
        until("You both need to be in the same game to battle.");
        Screen.tap(game.get(), "Return to Game");
        gone("You both need to be in the same game to battle.");
        server.battles.putChallenge(profileOf(near), profileOf(hero));
        until("Free battle invitation · Campaign saves stay unchanged.");
        Screen.tap(game.get(), "Accept");
        until("You need a Pokémon that can battle.");
    }
}
