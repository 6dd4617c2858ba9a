/*
 * Checks the lobby's options menu before and after signing in. Signed out, it offers game files
 * and notices; signing in adds Account Security between them. Each item is opened to confirm it
 * leads to its screen, and the notices screen is checked for the names of the bundled libraries.
 */
package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** The lobby's app-options menu ("•••"): game files, account security, open-source notices. */
@RunWith(RobolectricTestRunner.class)
public class AppOptionsTest {
    @Test public void menuOpensFilesSecurityAndNotices() throws Exception {
        Screen.standIns();
        // The nanosecond clock modulo one billion keeps the login distinct between runs while
        // bounding its length.
        String name = "options" + System.nanoTime() % 1_000_000_000L;
        ServerStandIn.start().putAccount(name, "menu password 1");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(2_000);
        // The button labelled with three dots carries App options as its content description for
        // screen readers.
        assertEquals("App options", Screen.find(Screen.top(activity), "•••", true).getContentDescription());

        Screen.tap(activity, "•••");
        assertEquals(List.of("Manage Game Files", "Open Source Notices"), items());
        Screen.tap(activity, "Open Source Notices");
        String notices = String.join("\n", Screen.texts(Screen.top(activity)));
        assertTrue(notices, notices.contains("Open Source Notices") && notices.contains("OkHttp")
                && notices.contains("Okio") && notices.contains("Kotlin Standard Library"));
        Screen.tap(activity, "Close");

        Screen.type(activity, "Account username", name);
        Screen.type(activity, "Password", "menu password 1");
        Screen.tap(activity, "Log In");
        Screen.settle(3_000);
        Screen.tap(activity, "•••");
        // Once signed in, Account Security appears as the second of three items.
        assertEquals(List.of("Manage Game Files", "Account Security", "Open Source Notices"), items());
        Screen.tap(activity, "Account Security");
        List<String> security = Screen.texts(Screen.top(activity));
        assertTrue(security.toString(), security.contains("[‹  Characters]") && security.contains("Account Security"));

        // Leaves the security screen by its back button before reopening the menu.
        Screen.tap(activity, "‹  Characters");
        Screen.tap(activity, "•••");
        Screen.tap(activity, "Manage Game Files");
        List<String> files = Screen.texts(Screen.top(activity));
        assertTrue(files.toString(), files.contains("Manage Game Files") && files.contains("[‹  Back]"));
    }

    /**
     * Reads the titles of the most recently shown popup menu in display order.
     */
    private static List<String> items() {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }
}
