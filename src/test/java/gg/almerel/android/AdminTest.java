package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The game menu's Admin Controls, behind the game-file check (README), against AdminStandIn. */
public class AdminTest extends BehindGameFileCheck.InGame {
    /**
     * One password for every account made here; only logins differ.
     */
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private String login, hero;
    private ActivityController<MainActivity> lobby;
    private ActivityController<ProfileGameActivity> game;

    /**
     * Creates the admin's account and a kanto character with progress; the admin role is granted
     * per test with putAdmin, so the first test can check that the panel is hidden without it.
     */
    @Before public void account() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        login = name("warden");
        hero = name("Warden");
        server.putAccount(login, PASSWORD);
        server.putProgress(server.putCharacter(login, hero, "kanto", false), 3, 40, 22, 0);
    }

    /** Leaves the screens, so that no game of an earlier test keeps playing. */
    @After public void leave() {
        // The game may already be destroyed, as when a test saves and returns to profiles, so it
        // is torn down only if still alive.
        if (game != null && !game.get().isDestroyed()) game.pause().stop().destroy();
        if (lobby != null) lobby.pause().stop().destroy();
    }

    /**
     * Appends the nanosecond clock in base 36, giving each call a distinct name, so row labels and
     * audit lines looked up by exact text belong to this test.
     */
    private static String name(String prefix) { return prefix + Long.toString(System.nanoTime(), 36); }

    /** Another account with one character; returns its login and the character's name. */
    private String[] player() throws Exception {
        String other = name("misty"), character = name("Misty");
        server.putAccount(other, PASSWORD);
        server.putCharacter(other, character, "kanto", false);
        return new String[] {other, character};
    }

    private void play() {
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        game = Screen.join(lobby, login, PASSWORD, hero);
        // Waits up to ten seconds for the joined game screen to become playable before tests tap
        // its menu.
        Screen.until(() -> Screen.playable(game.get()), 10_000);
    }

    /** The admin panel, opened from the game menu. */
    private void panel() {
        Screen.tap(game.get(), "Menu");
        Screen.settle(2_000);
        tap("Admin Controls");
    }

    /** The front window: the newest dialog still showing, else the game screen. */
    private View root() {
        // Searches the newest dialogs first and skips dismissed ones, so finds and taps reach the
        // panel or confirmation on top rather than a window underneath.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        return game.get().getWindow().getDecorView();
    }

    private List<String> texts() { return Screen.texts(root()); }

    private void tap(String text) {
        View view = Screen.find(root(), text, true);
        // A disabled button would ignore the click silently, so the assertion names the label
        // instead.
        assertTrue("Disabled: " + text, view.isEnabled());
        view.performClick();
        Screen.settle(2_000);
    }

    private void type(String hint, String text) {
        Screen.find(root(), hint, false).setText(text);
        Screen.settle(100);
    }

    /** Picks an option of the drop-down that shows the given text. */
    private void choose(String shown, String option) {
        View view = Screen.find(root(), shown, false);
        while (!(view instanceof Spinner)) view = (View) view.getParent();
        Spinner spinner = (Spinner) view;
        for (int i = 0; i < spinner.getCount(); i++)
            if (option.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        Screen.settle(500);
    }

    /** The panel's message: a result or a refusal. */
    private String message() {
        // Returns the first front-window line that contains one of the result or refusal phrases,
        // or an empty string if none does; the pattern uses the typographic apostrophe found in
        // the app's texts.
        for (String line : texts()) if (line.matches(".*(applied|Audit #|can’t|closed|unconfirmed|Enter|maintenance).*")) return line;
        return "";
    }

    @Test public void adminControlsShowOnlyForAnEligibleAdmin() throws Exception {
        play();
        Screen.tap(game.get(), "Menu");
        Screen.settle(2_000);
        assertTrue(texts().toString(), texts().contains("[Return to Game]"));
        // Before putAdmin the menu offers no Admin Controls; after returning to the game and
        // granting the role, reopening the menu shows it without rejoining.
        assertFalse(texts().toString(), texts().contains("[Admin Controls]"));
        tap("Return to Game");
        server.putAdmin(login);
        panel();
        assertTrue(texts().toString(), texts().contains("[Refresh Players]"));
    }

    @Test public void listPlayersWithLoadMore() throws Exception {
        server.putAdmin(login);
        String first = null, last = null;
        for (int account = 0; account < 9; account++) {
            String other = name("crowd");
            server.putAccount(other, PASSWORD);
            // Eight accounts get 12 characters each and the ninth gets 5, so 8 × 12 + 5 = 101
            // johto characters; with the admin's hero that makes 102 rows.
            for (int i = 0; i < 12 && (account < 8 || i < 5); i++) {
                last = name("Crowd");
                if (first == null) first = last;
                server.putCharacter(other, last, "johto", false);
            }
        }
        play();
        panel();
        List<String> page = texts();
        // The first page holds 100 rows, newest first: last is shown, while first and the hero,
        // created earliest, need Load More.
        assertEquals(page.toString(), 100, page.stream().filter(t -> t.matches("\\[.* · [a-z-]+.*]")).count());
        assertTrue(page.toString(), page.contains("[" + last + " · johto]") && page.contains("[Load More]"));
        assertFalse(page.contains("[" + first + " · johto]") || page.contains("[" + hero + " · kanto]"));
        tap("Load More");
        page = texts();
        assertTrue(page.toString(), page.contains("[" + last + " · johto]") && page.contains("[" + first + " · johto]")
                && page.contains("[" + hero + " · kanto]"));
    }

    @Test public void moderateAPlayer() throws Exception {
        server.putAdmin(login);
        String misty = player()[1];
        play();
        panel();
        tap(misty + " · kanto");
        assertTrue(texts().toString(), texts().contains("Manage " + misty));
        tap("Mute");
        assertEquals("Enter a reason first.", ShadowToast.getTextOfLatestToast());
        // The field itself cuts 300 typed characters down to 280.
        type("Reason (required, 1–280 characters)", "x".repeat(300));
        assertEquals(280, ((TextView) Screen.find(root(), "Reason (required, 1–280 characters)", false)).length());
        type("Reason (required, 1–280 characters)", "spam\nspam");
        tap("Mute");
        // A 9-character reason with a line break is refused only after Confirm, with the length
        // message.
        tap("Confirm");
        assertEquals("Enter a reason of 1–280 characters.", message());

        choose("Account — all characters", "Only this character");
        type("Reason (required, 1–280 characters)", "Spamming the global chat");
        tap("Mute");
        // The confirmation repeats the action and states the chosen scope.
        assertTrue(texts().toString(), texts().contains("mute " + misty + "?")
                && texts().contains("This affects only this character. The reason is recorded in the private audit."));
        tap("Confirm");
        assertTrue(message(), message().matches("mute applied\\. Audit #\\d+\\."));
        assertTrue(texts().toString(), texts().contains("[" + misty + " · kanto · Muted]"));

        tap(hero + " · kanto");
        type("Reason (required, 1–280 characters)", "Testing");
        tap("Ban");
        tap("Confirm");
        // Banning the character the admin is playing is refused.
        assertEquals("You can’t ban the character you’re using.", message());
    }

    @Test public void unconfirmedResultRetryOrClose() throws Exception {
        server.putAdmin(login);
        String misty = player()[1];
        play();
        panel();
        // Drops the reply to the next admin request, so the ban's result is reported as
        // unconfirmed.
        server.putLostAdminReplies(1);
        tap(misty + " · kanto");
        type("Reason (required, 1–280 characters)", "Repeated insults " + misty);
        tap("Ban");
        tap("Confirm");
        assertEquals("Result unconfirmed. Retry uses the same operation and cannot apply it twice.", message());
        assertTrue(texts().toString(), texts().contains("Unconfirmed request"));
        tap("Retry Same Request");
        assertTrue(message(), message().matches("ban applied\\. Audit #\\d+\\."));
        assertTrue(texts().toString(), texts().contains("[" + misty + " · kanto · Banned]"));
        tap("Refresh Private Audit");
        // Exactly one audit entry carries the reason, showing that the retry did not apply the ban
        // twice.
        assertEquals(texts().toString(), 1, texts().stream().filter(t -> t.endsWith("Repeated insults " + misty)).count());

        server.putLostAdminReplies(1);
        tap("Unban");
        tap("Confirm");
        assertTrue(texts().toString(), texts().contains("[Retry Same Request]"));
        // Closing drops the pending request without retrying it; the message points to a player
        // refresh because the unban's outcome is unknown.
        tap("Close Request");
        assertEquals("Request closed. Refresh players to see current server status.", message());
        assertFalse(texts().contains("Unconfirmed request"));
    }

    @Test public void bannedCanNotSignInOrJoin() throws Exception {
        server.putAdmin(login);
        // Misty's account is banned with the default account-wide scope and Brock's character
        // alone, so sign-in can be compared with joining.
        String[] misty = player(), brock = player();
        play();
        panel();
        tap(misty[1] + " · kanto");
        type("Reason (required, 1–280 characters)", "Cheating");
        tap("Ban");
        tap("Confirm");
        tap(brock[1] + " · kanto");
        choose("Account — all characters", "Only this character");
        type("Reason (required, 1–280 characters)", "Cheating");
        tap("Ban");
        tap("Confirm");
        assertTrue(texts().toString(), texts().contains("[" + brock[1] + " · kanto · Banned]"));
        // The game menu stays open under the panel.
        tap("Done");
        tap("Save and Return to Profiles");
        // Waits up to 30 seconds for saving to finish the game screen before returning to the
        // lobby and logging out.
        assertTrue(texts().toString(), Screen.until(() -> game.get().isFinishing(), 30_000));
        Screen.back(game, lobby);
        Screen.tap(lobby.get(), "‹  Characters");
        Screen.tap(lobby.get(), "Log Out");
        Screen.settle(2_000);
        Screen.signIn(lobby.get(), misty[0], PASSWORD);
        List<String> lobbyTexts = Screen.texts(Screen.top(lobby.get()));
        // The account-wide ban refuses the sign-in itself.
        assertTrue(lobbyTexts.toString(), lobbyTexts.contains("Your login or password was not accepted, or your sign-in expired."));
        Screen.signIn(lobby.get(), brock[0], PASSWORD);
        Screen.tapCard(lobby.get(), brock[1]);
        Screen.settle(2_000);
        Screen.tap(lobby.get(), "▶  Join Server");
        Screen.settle(5_000);
        lobbyTexts = Screen.texts(Screen.top(lobby.get()));
        // Brock can still sign in, but the banned character is refused at Join Server.
        assertTrue(lobbyTexts.toString(), lobbyTexts.contains("This Character is unavailable. Refresh your profile list."));
    }

    @Test public void announcementWithCountdownAndItsCancel() throws Exception {
        server.putAdmin(login);
        play();
        panel();
        // name("") adds a unique suffix, so the chat line checked below comes from this
        // announcement.
        String text = "Servers restart soon " + name("");
        type("Message to every region", text);
        choose("No shutdown", "Shut down in 5 min");
        tap("Send Announcement");
        assertTrue(message(), message().matches("Announced to every region\\. Audit #\\d+\\."));
        List<String> screen = Screen.texts(game.get().getWindow().getDecorView());
        // The announcement reaches the game screen's text as a line prefixed with Kolo.
        assertTrue(screen.toString(), screen.contains("Kolo: " + text));
        type("Message to every region", "Servers restart later");
        tap("Send Announcement");
        // While the countdown runs, a further announcement is refused; once the countdown is
        // cancelled, the same text is accepted.
        assertEquals("The server is already in maintenance.", message());
        tap("Cancel Maintenance Countdown");
        assertTrue(message(), message().matches("Maintenance countdown cancelled\\. Audit #\\d+\\."));
        type("Message to every region", "Servers restart later");
        tap("Send Announcement");
        assertTrue(message(), message().startsWith("Announced to every region."));
        // Cancels the countdown this test started.
        tap("Cancel Maintenance Countdown");
    }

    @Test public void privateAuditLog() throws Exception {
        server.putAdmin(login);
        String misty = player()[1];
        play();
        panel();
        tap(misty + " · kanto");
        type("Reason (required, 1–280 characters)", "Flooding the chat");
        tap("Mute");
        tap("Confirm");
        tap("Refresh Private Audit");
        // Keeps only the digits of the result message; for example, "mute applied. Audit #17."
        // gives 17, the number the audit entry must start with.
        String audit = message().replaceAll("\\D", "");
        assertTrue(texts().toString(), texts().contains("#" + audit + " · mute account of " + misty + "\nFlooding the chat"));
    }

    @Test public void mutedCanNotChat() throws Exception {
        server.putAdmin(login);
        play();
        Screen.tap(game.get(), "Chat");
        type("Message · 280 characters", "Hello there");
        assertTrue(Screen.find(root(), "Send", true).isEnabled());
        Screen.tap(game.get(), "Menu");
        panel();
        tap(hero + " · kanto");
        type("Reason (required, 1–280 characters)", "Trying the mute");
        tap("Mute");
        tap("Confirm");
        assertTrue(texts().toString(), texts().contains("[" + hero + " · kanto · Muted]"));
        tap("Done");
        tap("Return to Game");
        Screen.tap(game.get(), "Chat");
        type("Message · 280 characters", "Hello there");
        // After the admin mutes the character in use, Send stays disabled for the same text that
        // enabled it before.
        assertFalse(Screen.find(root(), "Send", true).isEnabled());
    }
}
