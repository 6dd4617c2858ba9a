/*
 * Drives the development game activity under Robolectric. It must finish at once without the
 * development-mode extra. With the extra it shows its game menu and no engine or storage error. It
 * refuses a picked artwork file through its own import flow, while the game-file store imports the
 * same file. Both tests start the activity through open() and give background work time with
 * Screen.settle before reading the view tree.
 */
package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Development host (jobs.md §17) and the game-file store's artwork import (jobs.md §6, native.md §6/§9). */
@RunWith(RobolectricTestRunner.class)
public class DevelopmentHostTest {
    /** Started the way MainActivity.development() starts it. */
    private static Activity open() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tests tap them. The extra is the only difference from the plain build in the first
        // test.
        return Robolectric.buildActivity(DevelopmentGameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DevelopmentGameActivity.class)
                        .putExtra("development_mode", true)).setup().get();
    }

    @Test public void opensOnlyInDevelopmentModeAndShowsItsGameMenu() throws Exception {
        Screen.standIns();
        // Built without the extra, the activity finishes itself during setup, so isFinishing is
        // already true.
        assertTrue(Robolectric.buildActivity(DevelopmentGameActivity.class).setup().get().isFinishing());
        Activity host = open();
        Screen.settle(1_000);
        assertFalse(host.isFinishing());
        Screen.tap(host, "Menu");
        List<String> menu = Screen.texts(Screen.top(host));
        // Only the first four texts are compared, so more entries below these do not fail the
        // test.
        assertEquals(menu.toString(), Arrays.asList("Game Menu", "[Return to Game]", "[Return to Home Screen]",
                "[Game Files]"), menu.subList(0, 4));
        // The dialog texts are joined with the whole window's texts, so the two error checks below
        // catch a failure message wherever it is drawn.
        String shown = menu + " " + Screen.texts(host.getWindow().getDecorView());
        assertFalse(shown, shown.contains("Kolo could not open the local engine or storage."));
        assertFalse(shown, shown.contains("The native engine could not be loaded on this device."));
    }

    @Test public void importsAMadeUpArtworkFileThroughThePickerResult() throws Exception {
        Screen.standIns();
        Activity host = open();
        Screen.settle(1_000);
        // 1024 bytes of 0x5a, with a six-byte ASCII string at offset 12 and a zero at offset 30.
        // This is the same layout GameFilesTest imports successfully.
        byte[] artwork = new byte[1024];
        Arrays.fill(artwork, (byte) 0x5a);
        System.arraycopy("IPGE01".getBytes(StandardCharsets.US_ASCII), 0, artwork, 12, 6);
        artwork[30] = 0;
        // The file goes in the activity's cache directory, so Uri.fromFile yields a file URI that
        // the content resolver can open.
        File picked = new File(host.getCacheDir(), "artwork.nds");
        Files.write(picked.toPath(), artwork);
        Uri uri = Uri.fromFile(picked);

        // The development host takes only allow-listed game files: the picker result is refused.
        Screen.tap(host, "Menu");
        Screen.tap(host, "Game Files");
        Screen.tap(host, "Import Game File");
        // The import button must start a document picker for a result. The test answers it by hand
        // with receiveResult.
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Screen.settle(1_000);
        String shown = Screen.texts(Screen.top(host)).toString();
        assertTrue(shown, shown.contains("This preview supports the verified "));

        // The artwork file is imported by the game-file store, decoded through KoloResourceNative.
        GameFileRequirements store = new GameFileRequirements(host.getFilesDir());
        assertFalse(store.snapshot().soulSilverReady);
        String result = store.importFile(host.getContentResolver(), uri);
        // The store reports success as text, and the suffix carries the follower count the import
        // made ready.
        assertTrue(result, result.endsWith(" imported · 493 follower species ready"));
        // A second store on the same directory reads the flag back, so the import was written to
        // disk and not only held by the first store.
        assertTrue(new GameFileRequirements(host.getFilesDir()).snapshot().soulSilverReady);
    }
}
