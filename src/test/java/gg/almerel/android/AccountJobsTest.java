/*
 * These tests drive the lobby's account flows through MainActivity under Robolectric: sign-up with
 * policy acceptance, refused and accepted login, logout, password-reset and verification requests,
 * status refresh and session restore. Each test gets a fresh server and account name from start(),
 * seeds the account or email on the server, then types into and taps labelled controls through
 * Screen. see() polls the top window for the expected text. mailed() checks the mail the server
 * recorded.
 */
package gg.almerel.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The lobby's account jobs (jobs.md §1 and §2), driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private String name;

    @Before public void start() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        // System.nanoTime() in base 36 gives a short alphanumeric suffix that differs from test to
        // test, so accounts seeded by one test do not collide with another's on the server.
        name = "acct" + Long.toString(System.nanoTime(), 36);
    }

    @Test public void signUpThenAcceptPolicies() {
        Activity activity = lobby();
        Screen.tap(activity, "Create an account");
        Screen.type(activity, "Account username", name);
        Screen.type(activity, "Password", PASSWORD);
        // The confirmation differs by one character, so the first Create Account must show the
        // mismatch message before the matching confirmation is typed.
        Screen.type(activity, "Confirm password", PASSWORD + "!");
        Screen.tap(activity, "Create Account");
        see(activity, "The passwords do not match.");
        Screen.type(activity, "Confirm password", PASSWORD);
        Screen.tap(activity, "Create Account");
        see(activity, "Review the beta policies");
        // Both policy boxes are ticked before Accept and continue, and only then is the character
        // list expected.
        Screen.tap(activity, "I am 18 or older and live in the United States.");
        Screen.tap(activity, "I agree to the Terms and acknowledge the Privacy Notice.");
        Screen.tap(activity, "Accept and continue");
        see(activity, "Your characters");
    }

    @Test public void logInRefusedThenAcceptedThenLogOut() throws Exception {
        server.putAccount(name, PASSWORD);
        Activity activity = lobby();
        // A wrong password (an appended "?") is tried first in the same activity, so the later
        // success also shows that the refusal leaves the form usable.
        logIn(activity, PASSWORD + "?");
        see(activity, "Your login or password was not accepted, or your sign-in expired.");
        logIn(activity, PASSWORD);
        see(activity, "Your characters");
        Screen.tap(activity, "Log Out");
        see(activity, "Signed out.");
        see(activity, "Account Login");
    }

    @Test public void passwordResetRequest() throws Exception {
        server.putAccount(name, PASSWORD);
        server.putEmail(name, name + "@mail.example");
        Activity activity = lobby();
        Screen.tap(activity, "Forgot password?");
        see(activity, "Reset your password");
        Screen.type(activity, "Account username", name);
        Screen.type(activity, "Verified email", name + "@mail.example");
        Screen.tap(activity, "Send reset link");
        see(activity, "If the account and verified email match, a password-reset link will arrive. "
                + "Check your inbox and spam folder. The link expires in 15 minutes.");
        // For a reset request, the recorded mail must carry sent equal to true.
        assertTrue(mailed("password_reset", name + "@mail.example", true));
    }

    @Test public void emailVerificationRequest() throws Exception {
        server.putAccount(name, PASSWORD);
        Activity activity = lobby();
        logIn(activity, PASSWORD);
        Screen.tap(activity, "Account Security");
        Screen.type(activity, "Recovery email", name + "@mail.example");
        Screen.type(activity, "Current password", PASSWORD);
        Screen.tap(activity, "Send verification link");
        see(activity, "Check your inbox for a verification link. After opening it, return here and "
                + "refresh email status. Your characters and saves stay with this account.");
        // Verification mail is expected with no sent value, and mailed() matches that case through
        // Objects.equals with null.
        assertTrue(mailed("email_verification", name + "@mail.example", null));
    }

    @Test public void refreshShowsEmailVerifiedElsewhere() throws Exception {
        server.putAccount(name, PASSWORD);
        Activity activity = lobby();
        logIn(activity, PASSWORD);
        Screen.tap(activity, "Account Security");
        see(activity, "Add a recovery email");
        // The email is added on the server only after the screen shows it missing, so the verified
        // line can appear only through the refresh tap.
        server.putEmail(name, name + "@mail.example");
        Screen.tap(activity, "Refresh email and policy status");
        see(activity, "Recovery email verified");
    }

    @Test public void storedSessionRestoredOnNextStart() throws Exception {
        server.putAccount(name, PASSWORD);
        // setup() takes the activity through create, start and resume, and the settle gives
        // startup work up to two seconds to finish before login.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.settle(2_000);
        logIn(first.get(), PASSWORD);
        see(first.get(), "Your characters");
        first.pause().stop().destroy();
        // A new process: the application's in-memory repository is gone, the device's files stay.
        Field accounts = KoloApplication.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        // Clearing the application's accounts field forces the next MainActivity to rebuild its
        // state from files, which is what the restored-session check depends on.
        accounts.set(RuntimeEnvironment.getApplication(), null);
        see(lobby(), "Your characters");
    }

    private static Activity lobby() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(2_000);
        return activity;
    }

    private void logIn(Activity activity, String password) {
        Screen.type(activity, "Account username", name);
        Screen.type(activity, "Password", password);
        Screen.tap(activity, "Log In");
    }

    /** Waits up to ten seconds for the text to show on the top window. */
    private static void see(Activity activity, String text) {
        // At most 100 rounds of settle(100) give the ten-second bound, and the loop stops as soon
        // as the text appears.
        for (int i = 0; i < 100 && !Screen.texts(Screen.top(activity)).contains(text); i++) Screen.settle(100);
        // The texts are read again so the failure message lists what the window actually showed.
        List<String> texts = Screen.texts(Screen.top(activity));
        assertTrue(text + " not in " + texts, texts.contains(text));
    }

    /** Whether the stand-in recorded an email of this kind to this address (and with this "sent"). */
    private boolean mailed(String kind, String email, Boolean sent) {
        for (Map<String, Object> mail : server.mail())
            if (kind.equals(mail.get("kind")) && email.equals(mail.get("email")) && Objects.equals(mail.get("sent"), sent)) return true;
        return false;
    }
}
