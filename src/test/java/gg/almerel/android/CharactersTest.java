/*
 * Drives the lobby's Characters page in a Robolectric MainActivity against a ServerStandIn. Each
 * test gets a fresh account and seeds characters and their records on the server. It then opens
 * the lobby and signs in, checking the page by reading its visible texts and tapping labelled
 * controls, with app time settled between steps. What the server holds before open() shows in the
 * first list; later server changes reach the screen only after Refresh, Refresh details or a pause
 * and resume.
 */
package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The lobby's Characters page: the list, a character's details, deletion and a moved character. */
@RunWith(RobolectricTestRunner.class)
public class CharactersTest {
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private String login;
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before public void account() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        login = name("acct");
        server.putAccount(login, PASSWORD);
    }

    /**
     * Lets the lobby settle for 5 s of app time before signing in, so whatever the test seeded
     * earlier is what the first list shows.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screen.settle(5_000);
        Screen.signIn(activity, login, PASSWORD);
    }

    /**
     * Appends System.nanoTime in base 36, so names differ between calls; for example, a nanoTime
     * of 46656 with prefix "Red" gives "Red1000".
     */
    private static String name(String prefix) { return prefix + Long.toString(System.nanoTime(), 36); }

    private List<String> texts() { return Screen.texts(Screen.top(activity)); }

    /** The value drawn to the right of a label (the tab bar's buttons overlay the page). */
    private String value(String label) {
        List<String> texts = texts();
        // Starts at the entry after the label and skips every entry starting with "[", such as
        // button texts; for [Badges, [Refresh], 3] the result is "3".
        int at = texts.indexOf(label) + 1;
        while (texts.get(at).startsWith("[")) at++;
        return texts.get(at);
    }

    @Test public void listRefreshAndDetails() throws Exception {
        String hero = name("Red"), rival = name("Blue");
        String profile = server.putCharacter(login, hero, "kanto", false);
        // Badges 3, seen 40 and caught 22 are read back by the details assertions below, and
        // putBattle's 1040 with 2 and 1 shows as "1040 · 2–1".
        server.putProgress(profile, 3, 40, 22, 0);
        server.putBattle(profile, 1040, 2, 1, 0);
        open();
        List<String> list = texts();
        assertTrue(list.toString(), list.contains("Your characters") && list.contains(hero)
                && list.contains("Saved progress ready"));
        assertFalse(list.contains(rival));
        // Created after the page loaded, with the Iron Man flag set and no progress, so it appears
        // only after Refresh, marked Iron Man and as a new adventure.
        server.putCharacter(login, rival, "johto", true);
        Screen.tap(activity, "Refresh");
        Screen.settle(3_000);
        list = texts();
        assertTrue(list.toString(), list.contains(rival) && list.contains("◆  Iron Man Nuzlocke")
                && list.contains("New adventure"));

        Screen.tapCard(activity, hero);
        Screen.settle(3_000);
        assertTrue(texts().toString(), texts().contains("Saved progress"));
        assertEquals("3", value("Badges"));
        assertEquals("22", value("Unique species caught"));
        assertEquals("40", value("Unique species seen"));
        assertEquals("1040 · 2–1", value("Battle rating"));
    }

    @Test public void deleteAndItsRefusalWhenTheCharacterChanged() throws Exception {
        String gone = name("Gone"), kept = name("Kept");
        server.putCharacter(login, gone, "kanto", false);
        String keptProfile = server.putCharacter(login, kept, "hoenn", false);
        open();
        Screen.tapCard(activity, gone);
        Screen.settle(3_000);
        Screen.tap(activity, "Delete Character");
        assertTrue(texts().toString(), texts().contains("Delete " + gone + "?"));
        // The first tap opened the confirmation; this second tap on the same label confirms it.
        Screen.tap(activity, "Delete Character");
        Screen.settle(3_000);
        assertTrue(texts().toString(), texts().contains(gone + " was deleted. Your account and other characters are unchanged."));
        Screen.tap(activity, "Refresh");
        Screen.settle(3_000);
        assertFalse(texts().contains(gone));

        // The confirmation is open while the server's copy moves on; the lobby re-reads on return.
        Screen.tapCard(activity, kept);
        Screen.settle(3_000);
        Screen.tap(activity, "Delete Character");
        String moved = name("Moved");
        server.putMove(keptProfile, moved, "johto");
        controller.pause().resume();
        Screen.settle(5_000);
        Screen.tap(activity, "Delete Character");
        Screen.settle(3_000);
        List<String> after = texts();
        assertTrue(after.toString(), after.contains(
                "This character or account changed. Refresh its details and confirm deletion again.")
                && after.contains(moved));
    }

    @Test public void openAMovedCharacter() throws Exception {
        String before = name("Ferry"), after = name("Landed");
        String profile = server.putCharacter(login, before, "kanto", false);
        open();
        Screen.tapCard(activity, before);
        Screen.settle(3_000);
        // Moves the character while its details are open; Refresh details then drops the old name
        // and offers a button to open the moved one in its new region.
        server.putMove(profile, after, "johto");
        Screen.tap(activity, "Refresh details");
        Screen.settle(3_000);
        assertFalse(texts().contains(before));
        Screen.tap(activity, "Open " + after + " in Classic Johto");
        Screen.settle(3_000);
        List<String> details = texts();
        assertTrue(details.toString(), details.contains(after) && details.contains("Classic Johto  ·  Normal")
                && details.contains("Saved progress"));
    }
}
