package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Other players in the world, behind the game-file check (README). */
public class WorldTest extends BehindGameFileCheck.InGame {
    static final String PASSWORD = "correct horse battery";

    /** A new account with a saved character of the region; returns {login, name, profile}. */
    static String[] player(ServerStandIn server, String region) throws Exception {
        String login = "acct" + Long.toString(System.nanoTime(), 36), name = "Ash" + Long.toString(System.nanoTime(), 36);
        server.putAccount(login, PASSWORD);
        String profile = server.putCharacter(login, name, region, false);
        server.putProgress(profile, 2, 30, 12, 0);
        return new String[] {login, name, profile};
    }

    /** Joins the character and waits until it plays online. */
    static ActivityController<ProfileGameActivity> play(String[] player) {
        ActivityController<ProfileGameActivity> game = Screen.join(
                Robolectric.buildActivity(MainActivity.class).setup(), player[0], PASSWORD, player[1]);
        assertTrue(Screen.texts(Screen.top(game.get())).toString(), Screen.until(() -> Screen.playable(game.get()), 20_000));
        return game;
    }

    /** The game publishes its place, and a character present on the same map stands in its picture. */
    @Test public void presentCharacterAppearsOnTheMap() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        String[] me = player(server, "kanto"), rival = player(server, "kanto");
        int[] tile = server.putPresent(rival[2], 0);
        ActivityController<ProfileGameActivity> game = play(me);
        assertTrue(Screen.until(() -> Boolean.TRUE.equals(server.presence.position(me[2]).get("o")), 30_000));
        Map<String, Object> published = server.presence.position(me[2]);
        assertEquals(ServerStandIn.map("o", true, "g", 0L, "m", 0L, "x", 10L, "y", 10L),
                ServerStandIn.map("o", published.get("o"), "g", published.get("g"), "m", published.get("m"),
                        "x", published.get("x"), "y", published.get("y")));
        // The player's marker at the core's centre, the rival's on its tile.
        assertTrue(Screen.until(() -> pixel(game.get(), 120 + (tile[0] - 10) * 16, 80 + (tile[1] - 10) * 16)
                == 0xFFFF3030, 5_000));
        assertEquals(0xFFFFFFFF, pixel(game.get(), 120, 80));
    }

    private static int pixel(android.app.Activity game, int x, int y) {
        try {
            return Screen.pixel(game, x, y);
        } catch (Exception none) {
            return 0;
        }
    }

    /** A character whose region moved on plays once the region's rules from the server are installed. */
    @Test public void regionalRules() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        String[] me = player(server, "kanto");
        server.putRegionRevision(me[2], 2);
        ActivityController<ProfileGameActivity> game = play(me);
        assertFalse(Screen.texts(Screen.top(game.get())).contains(
                "Region rules could not be confirmed yet. Your game is kept open for retry."));
    }

    /** A gift granted to the character is claimed for its next wild encounter and kept armed. */
    @Test public void encounterGift() throws Exception {
        Screen.standIns();
        ServerStandIn server = ServerStandIn.start();
        String[] me = player(server, "kanto");
        server.putGift(me[2]);
        play(me);
        List<Object> actions = new ArrayList<>();
        Screen.until(() -> {
            actions.clear();
            for (Map<String, Object> authorized : server.play.authorized())
                if (me[2].equals(authorized.get("actor_profile"))) actions.add(authorized.get("action"));
            return actions.size() >= 2;
        }, 30_000);
        assertEquals(List.of("encounter_claim", "encounter_revalidate"), actions.subList(0, Math.min(2, actions.size())));
    }
}
