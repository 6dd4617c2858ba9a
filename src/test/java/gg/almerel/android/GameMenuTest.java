package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The game menu's switches and notices, behind the game-file check (README). */
public class GameMenuTest extends BehindGameFileCheck.InGame {
    private ServerStandIn server;
    private String[] me;

    @Before public void player() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        me = WorldTest.player(server, "kanto");
    }

    /**
     * Opens the menu and then taps each named control in order; callers end with Return to Game
     * when play must go on.
     */
    private static void menu(Activity game, String... taps) {
        Screen.tap(game, "Menu");
        for (String tap : taps) Screen.tap(game, tap);
    }

    /** With Read Aloud on, the game's lines are fetched as audio from the server and played. */
    @Test public void readAloud() throws Exception {
        AtomicInteger clips = new AtomicInteger();
        // Counts every data source the media player asks about. Only the one built from a
        // MediaDataSource gets media info: a 500 ms clip with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clips.incrementAndGet();
            return source.equals(DataSource.toDataSource("MediaDataSource")) ? new ShadowMediaPlayer.MediaInfo(500, 0) : null;
        });
        Activity game = WorldTest.play(me).get();
        menu(game, "Read Aloud", "Return to Game");
        // A second line comes only once the first was acknowledged and its audio has played.
        assertTrue(server.play.spoken().toString(), Screen.until(
                () -> server.play.spoken().containsAll(List.of("Reader line 1.", "Reader line 2.")), 40_000));
        // Two or more clips show that the audio reached the player as well as the server.
        assertTrue(Screen.until(() -> clips.get() >= 2, 10_000));
        assertFalse(Screen.texts(Screen.top(game)).contains("AI reading is unavailable right now. Your game can continue."));
    }

    /** The follower switch reaches the presence frames; Extended view grows the game picture. */
    @Test public void followerAndExtendedView() throws Exception {
        Activity game = WorldTest.play(me).get();
        // The follower starts on: the presence frame keyed by me[2] holds an fl map whose s is 25.
        assertEquals(25L, ((Map<?, ?>) server.presence.position(me[2]).get("fl")).get("s"));
        Bitmap extended = (Bitmap) Screen.picture(game)[0];
        assertTrue(extended.getWidth() * extended.getHeight() > 240 * 160);
        // Both switches are turned in a single menu visit, so the checks below see them together.
        menu(game, "Your Pokémon Follower", "Extended view", "Return to Game");
        assertTrue(Screen.until(() -> !server.presence.position(me[2]).containsKey("fl"), 30_000));
        Object[] plain = Screen.picture(game);
        // Plain view is exactly 240 by 160, and the picture's two other values drop to 0.
        assertEquals(List.of(240, 160, 0, 0), List.of(((Bitmap) plain[0]).getWidth(), ((Bitmap) plain[0]).getHeight(), plain[1], plain[2]));
    }

    @Test public void openSourceNotices() throws Exception {
        Activity game = WorldTest.play(me).get();
        menu(game, "Open Source Notices");
        List<String> texts = Screen.texts(Screen.top(game));
        assertTrue(texts.toString(), texts.contains("Open Source Notices") && texts.stream().anyMatch(t -> t.contains("OkHttp")));
    }
}
