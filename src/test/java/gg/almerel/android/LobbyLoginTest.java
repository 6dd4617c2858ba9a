package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Lobby login card (jobs.md §1): what it shows on start, and the client's own password rule. */
@RunWith(RobolectricTestRunner.class)
public class LobbyLoginTest {
    @Test public void opensOnTheLoginCardAndRefusesAShortPassword() throws Exception {
        Screen.standIns();
        Activity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(3_000);
        List<String> card = Screen.texts(Screen.top(lobby));
        // The five items are read relative to the title, so any text drawn above it does not
        // matter.
        int title = card.indexOf("Account Login");
        assertTrue(card.toString(), title >= 0);
        assertEquals(card.toString(), Arrays.asList("(Account username)", "(Password)", "[Log In]",
                "[Forgot password?]", "[Create an account]"), card.subList(title + 1, title + 6));

        Screen.type(lobby, "Account username", "short_pw_" + System.nanoTime() % 100_000);
        // Eleven characters, one below the minimum of twelve that the message states.
        Screen.type(lobby, "Password", "eleven-char");
        Screen.tap(lobby, "Log In");
        Screen.settle(1_000);
        card = Screen.texts(Screen.top(lobby));
        assertTrue(card.toString(), card.contains("Use a 3–24 character login and a password of at least "
                + "12 characters (up to 1024 UTF-8 bytes)."));
        assertTrue(card.toString(), card.contains("Account Login") && card.contains("(Password)"));
    }
}
