package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The lobby's Rankings, Online and Stats tabs. The server is shared by every test of the JVM, so
 * boards and counts are read for this test's own characters, or as changes.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTabsTest {
    private static final String PASSWORD = "correct horse battery";
    private ServerStandIn server;
    private String login;
    private Activity activity;

    /**
     * A fresh account for each test. Characters are added before open is called, so the tab's
     * first load already sees them.
     */
    @Before public void account() throws Exception {
        Screen.standIns();
        server = ServerStandIn.start();
        login = name("tabs");
        server.putAccount(login, PASSWORD);
    }

    /**
     * Builds and signs in a new lobby on each call, then waits for the tab's content to settle.
     */
    private void open(String tab) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(5_000);
        Screen.signIn(activity, login, PASSWORD);
        Screen.tap(activity, tab);
        Screen.settle(3_000);
    }

    /**
     * Base 36 keeps the nanoTime suffix short while names stay distinct across tests on the shared
     * server.
     */
    private static String name(String prefix) { return prefix + Long.toString(System.nanoTime(), 36); }

    private List<String> texts() { return Screen.texts(Screen.top(activity)); }

    /**
     * The text drawn after the first one that equals or (with a leading #rank) names the given,
     * passing over the tab bar's buttons that overlay the page.
     */
    private String after(String text) {
        List<String> texts = texts();
        // A match is either the exact text or that text after a rank such as #3 and two spaces.
        // The first later text that does not start with [ is returned, because bracketed texts are
        // buttons.
        for (int i = 0; i < texts.size(); i++)
            if (texts.get(i).equals(text) || texts.get(i).matches("#\\d+  " + text))
                for (int j = i + 1; j < texts.size(); j++) if (!texts.get(j).startsWith("[")) return texts.get(j);
        throw new AssertionError(text + " not in " + texts);
    }

    @Test public void rankings() throws Exception {
        String normal = name("Rank"), ironman = name("Iron");
        String profile = server.putCharacter(login, normal, "kanto", false);
        // Seven badges, 150 and 99 species, and no deaths, which the boards show as 150 species,
        // 99 species and 7 badges.
        server.putProgress(profile, 7, 150, 99, 0);
        // A battle rating of 1234 with a 3–1 record.
        server.putBattle(profile, 1234, 3, 1, 0);
        // The true flag puts this Hoenn character on the Ironman Nuzlocke board, with the two
        // deaths from its progress.
        String run = server.putCharacter(login, ironman, "hoenn", true);
        server.putProgress(run, 8, 20, 10, 2);
        open("Rankings");
        assertTrue(texts().toString(), texts().containsAll(List.of("Top collectors", "Top explorers", "Badge leaders",
                "99 species", "150 species", "7 badges")));
        // The first entry drawn after the normal character's name is its 99 species.
        assertEquals("99 species", after(normal));

        Screen.tap(activity, "Ironman Nuzlocke");
        Screen.settle(3_000);
        assertEquals("8 badges  ·  2 deaths", after(ironman));
        assertTrue(texts().contains("In progress · Classic Hoenn"));

        Screen.tap(activity, "Battle Rankings");
        Screen.settle(3_000);
        assertEquals("1234", after(normal));
        assertTrue(texts().toString(), texts().contains("Classic Kanto  ·  3–1  ·  You"));
    }

    @Test public void online() throws Exception {
        String first = name("Here"), second = name("There");
        String a = server.putCharacter(login, first, "johto", false);
        String b = server.putCharacter(login, second, "johto", true);
        server.putOnline(a);
        open("Online");
        // The world total sits two texts after its heading. It is read as a baseline, because
        // other tests may leave characters online on the shared server.
        long total = Long.parseLong(texts().get(texts().indexOf("Around the world") + 2));
        Screen.tap(activity, "Classic Johto");
        // Keeps only the digits of the "Classic Johto · N online" line, so 5 online gives 5.
        long johto = Long.parseLong(texts().stream().filter(t -> t.startsWith("Classic Johto · ")).findFirst()
                .orElseThrow().replaceAll("\\D", ""));
        assertEquals("Classic Johto  ·  Normal", after(first));

        // Bringing b online must raise both the world total and the Johto count by exactly one
        // after Refresh.
        server.putOnline(b);
        Screen.tap(activity, "Refresh");
        Screen.settle(3_000);
        assertEquals(total + 1, Long.parseLong(texts().get(texts().indexOf("Around the world") + 2)));
        assertTrue(texts().toString(), texts().contains("Classic Johto · " + (johto + 1) + " online"));
        assertEquals("Classic Johto  ·  Iron Man Nuzlocke", after(second));
    }

    @Test public void stats() throws Exception {
        String saved = name("Stat"), fresh = name("Fresh");
        String profile = server.putCharacter(login, saved, "hoenn", false);
        server.putProgress(profile, 4, 60, 30, 0);
        server.putBattle(profile, 1100, 2, 0, 0);
        server.putCharacter(login, fresh, "kanto", false);
        open("Stats");
        assertEquals("Classic Hoenn · Normal", after("Saved progress"));
        assertEquals("4", after("Badges"));
        assertEquals("30", after("Unique species caught"));
        assertEquals("2–0", after("Battle record (W–L)"));
        assertTrue(texts().containsAll(List.of("Across the regions", "Classic Kanto", "Classic Johto", "Classic Hoenn")));
        assertEquals(6, Collections.frequency(texts(), "Online · all modes"));

        ArrayList<View> found = new ArrayList<>();
        Screen.top(activity).findViewsWithText(found, "Character for saved statistics",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((Spinner) found.get(0)).setSelection(1);
        Screen.settle(1_000);
        assertEquals("Classic Kanto · Normal", after("Saved progress"));
        assertTrue(texts().contains("These appear after your first synchronized save."));
    }
}
