package gg.almerel.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;


/** Chat, server announcements and maintenance, behind the game-file check (README). */
public class ChatTest extends BehindGameFileCheck.InGame {
    private static final String MAINTENANCE = "Server maintenance — your progress is saved. Reconnect in a few minutes.";
    private ServerStandIn server;
    private String[] me;

    @Before public void player() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        me = WorldTest.player(server, "kanto");
    }

    private static boolean shows(Activity game, String text, long millis) {
        return Screen.until(() -> Screen.texts(Screen.top(game)).contains(text), millis);
    }

    private static boolean sendable(Activity game) {
        return Screen.find(Screen.top(game), "Send", true).isEnabled();
    }

    /** A Local and a Global line come back from the server as the player's own. */
    @Test public void localAndGlobalLines() throws Exception {
        Activity game = WorldTest.play(me).get();
        Screen.tap(game, "Chat");
        Screen.type(game, "Message · 280 characters", "Anyone on this route?");
        Screen.tap(game, "Send");
        assertTrue(shows(game, "[" + me[1] + ": Anyone on this route?]", 5_000));
        // The server takes one line a second, in real time (Screen.settle runs at least a fifth of it).
        Screen.settle(6_000);
        Screen.tap(game, "Global");
        Screen.type(game, "Message · 280 characters", "Trading in Kanto");
        Screen.tap(game, "Send");
        assertTrue(shows(game, "[" + me[1] + " [Classic Kanto]: Trading in Kanto]", 5_000));
        assertFalse(Screen.texts(Screen.top(game)).contains("[" + me[1] + ": Anyone on this route?]"));
    }

    /** Empty and over-long text, a second line within a second and a channel the server does not offer are refused. */
    @Test public void refusals() throws Exception {
        server.presence.channels(true, false);
        try {
            Activity game = WorldTest.play(me).get();
            Screen.tap(game, "Chat");
            Screen.type(game, "Message · 280 characters", "   ");
            assertFalse(sendable(game));
            Screen.type(game, "Message · 280 characters", "a".repeat(281));
            assertFalse(sendable(game));
            Screen.type(game, "Message · 280 characters", "First");
            Screen.tap(game, "Send");
            Screen.type(game, "Message · 280 characters", "Second");
            Screen.tap(game, "Send");
            assertTrue(Screen.texts(Screen.top(game)).contains("Chat is sending too quickly. Wait a moment."));
            Screen.tap(game, "Global");
            Screen.type(game, "Message · 280 characters", "Hello everyone");
            assertFalse(sendable(game));
        } finally {
            server.presence.channels(true, true);
        }
    }

    /** An announcement shows as a banner and a server line; maintenance holds chat until the server is back. */
    @Test public void announcementAndMaintenance() throws Exception {
        Activity game = WorldTest.play(me).get();
        server.presence.announce("Double rewards this weekend.", 0);
        assertTrue(shows(game, "Kolo: Double rewards this weekend.", 5_000));
        server.presence.maintenance(60);
        assertTrue(shows(game, MAINTENANCE, 5_000));
        Screen.tap(game, "Chat · 1");
        Screen.type(game, "Message · 280 characters", "Still there?");
        assertFalse(sendable(game));
        Screen.tap(game, "Global · 1");
        assertTrue(Screen.texts(Screen.top(game)).contains("[Kolo · Server: Double rewards this weekend.]"));
        // The client comes back after its maintenance backoff (15 s) and the next roster.
        assertTrue(Screen.until(() -> !Screen.texts(Screen.top(game)).contains(MAINTENANCE), 40_000));
        Screen.type(game, "Message · 280 characters", "Back again");
        assertTrue(sendable(game));
    }
}
