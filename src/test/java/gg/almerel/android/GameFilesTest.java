/*
 * Walks the lobby's game-file page. It shows one "Import required" tile per visible region plus
 * one more. A random file fails verification and changes no tile. The same bytes, with a six-byte
 * ASCII string at offset 12 and a zero at offset 30, import and turn one tile ready. The test then
 * opens the setup guide and goes back. pick() answers the picker that the import button opens.
 */
package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Manage Game Files: the tiles, importing through the picker, and the setup guide. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    @Test public void filesPageImportsAndGuide() throws Exception {
        Screen.standIns();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(2_000);
        Screen.tap(activity, "•••");
        Screen.tap(activity, "Manage Game Files");
        Screen.settle(1_000);
        List<AccountProtocol.Region> regions = AccountProtocol.Region.visible("gg.almerel.android.foundation");
        List<String> page = Screen.texts(Screen.top(activity));
        for (AccountProtocol.Region region : regions) assertTrue(page.toString(), page.contains(region.title));
        // The count of required tiles is one more than the visible regions before any import.
        assertEquals(regions.size() + 1, Collections.frequency(page, "↓  Import required"));

        byte[] madeUp = new byte[4096];
        // Seed 8 makes the 4096 bytes the same on every run.
        new Random(8).nextBytes(madeUp);
        pick(activity, madeUp);
        page = Screen.texts(Screen.top(activity));
        assertTrue(page.toString(), page.stream().anyMatch(line ->
                line.startsWith("The remaining file could not be verified.")));
        // The failed import leaves every tile as it was.
        assertEquals(regions.size() + 1, Collections.frequency(page, "↓  Import required"));

        // A copy of the rejected bytes, changed only at offsets 12 to 17 and 30.
        byte[] artwork = madeUp.clone();
        System.arraycopy("IPGE01".getBytes(StandardCharsets.US_ASCII), 0, artwork, 12, 6);
        artwork[30] = 0;
        pick(activity, artwork);
        page = Screen.texts(Screen.top(activity));
        assertTrue(page.toString(), page.contains("Game file imported. Existing saves were preserved."));
        // Exactly one tile turns ready, and the required count drops by one.
        assertEquals(1, Collections.frequency(page, "✓  Ready"));
        assertEquals(regions.size(), Collections.frequency(page, "↓  Import required"));

        Screen.tap(activity, "Game File Setup Guide");
        page = Screen.texts(Screen.top(activity));
        assertTrue(page.toString(), page.contains("Game File Setup") && page.contains("Bring Your Game Files")
                && page.contains("What You Need") && page.contains("Import and Play"));
        Screen.tap(activity, "‹  Game Files");
        assertTrue(Screen.texts(Screen.top(activity)).contains("Manage Game Files"));
    }

    /** Picks a file with these bytes in the system picker the import button opens. */
    private static void pick(Activity activity, byte[] bytes) throws Exception {
        Screen.tap(activity, "＋  Import Game Files");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // createTempFile gives each pick a new name, so the second pick does not overwrite the
        // first file.
        File file = File.createTempFile("picked", ".bin", activity.getCacheDir());
        Files.write(file.toPath(), bytes);
        // The result is delivered as the picker would, with the file URI as its data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The settle lets the import finish before the caller reads the page.
        Screen.settle(2_000);
    }
}
