/*
 * Runs the development game host with games imported through its picker, while the
 * BehindDevelopmentCheck shadow lets the two made byte arrays pass as game files. Before each
 * test, the host opens in development mode and Panel is handed to the display's surface callbacks,
 * so each frame the host draws is recorded. Tests import games by answering the picker's result
 * and press on-screen controls with multi-touch events aimed at the controls' accessibility
 * bounds. They then check the status text, the drawn frame, the sound and the save file the host
 * writes.
 */
package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/** Development host jobs 80–82 (jobs.md §17) with imported games, behind the store's check (README). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BehindDevelopmentCheck.class, AudioTrackStandIn.class})
@Category(BehindDevelopmentCheck.class)
public class DevelopmentBehindCheckTest {
    private Activity host;
    private KoloGameplayLayout layout;
    private final Panel panel = new Panel();
    // Names of the controls touch() last pressed, so a call without names lifts those same
    // fingers.
    private String[] held = {};

    /** The device's surface under the game display: keeps the last frame the host draws. */
    static final class Panel extends ShadowSurfaceView.FakeSurfaceHolder {
        final Surface surface = new Surface();
        /**
         * Written by the overridden drawBitmap and volatile, so the test thread reads the latest
         * values whichever thread draws.
         */
        volatile int frames, pixel;
        volatile RectF placed;
        @Override public Surface getSurface() { return surface; }
        @Override public Canvas lockCanvas() {
            // Each lock gives a fresh 1080 by 1920 canvas whose drawBitmap draws nothing but
            // records the frame's top-left pixel, its target rectangle and a frame count.
            return new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
                @Override public void drawBitmap(Bitmap frame, Rect source, RectF target, Paint paint) {
                    pixel = frame.getPixel(0, 0); placed = target; frames++;
                }
            };
        }
    }

    @Before public void openHost() {
        host = Robolectric.buildActivity(DevelopmentGameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DevelopmentGameActivity.class)
                        .putExtra("development_mode", true)).setup().get();
        layout = (KoloGameplayLayout) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        // Reports the surface as created, with Panel, to every callback registered on the
        // display's fake holder, so the host's frames reach Panel.
        for (SurfaceHolder.Callback callback : shadowOf(layout.display).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(panel);
        Screen.settle(500);
    }

    /** Menu, Game Files, Import Game File, and the picker hands back the made file. */
    private void importGame(byte[] rom, String name) throws Exception {
        File picked = new File(host.getCacheDir(), name);
        Files.write(picked.toPath(), rom);
        Screen.tap(host, "Menu");
        Screen.tap(host, "Game Files");
        Screen.tap(host, "Import Game File");
        // The import tap starts a picker for a result; answering it with RESULT_OK and the written
        // file's Uri plays the user's choice.
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screen.settle(1_000);
    }

    private void openGame(String name) {
        Screen.tap(host, "Menu");
        Screen.tap(host, "Game Files");
        Screen.tap(host, name);
    }

    private String shown() {
        return Screen.texts(host.getWindow().getDecorView()).toString();
    }

    /** Lets the game run until the status line shows the text. */
    private void waitFor(String status) {
        // Up to 40 rounds of 500 ms, 20 s of app time, before the assertion reports the screen's
        // texts.
        for (int i = 0; i < 40 && !shown().contains(status); i++) Screen.settle(500);
        assertTrue(shown(), shown().contains(status));
    }

    /** Puts one finger on each named control, in order, or lifts them all (no names). */
    private void touch(String... controls) {
        boolean down = controls.length > 0;
        // With names, the fingers are the new controls; with none, they are the ones held since
        // the previous call.
        String[] fingers = down ? controls : held;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        AccessibilityNodeProvider nodes = layout.controls.getAccessibilityNodeProvider();
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            AccessibilityNodeInfo node;
            for (int n = 0; (node = nodes.createAccessibilityNodeInfo(n)) != null; n++) {
                Rect bounds = new Rect();
                node.getBoundsInParent(bounds);
                // A finger goes to the centre of the node whose description equals its name; with
                // no match, its coordinates stay at 0, 0.
                if (fingers[i].contentEquals(node.getContentDescription())) { coords[i].x = bounds.exactCenterX(); coords[i].y = bounds.exactCenterY(); }
            }
        }
        for (int step = 0; step < fingers.length; step++) {
            // Pressing adds one pointer per event, from ACTION_DOWN to ACTION_POINTER_DOWN with
            // the pointer index shifted in; lifting removes them from the last, so with Select and
            // Start held it sends POINTER_UP at index 1 with two pointers, then ACTION_UP with
            // one.
            int count = down ? step + 1 : fingers.length - step, index = count - 1;
            int action = index == 0 ? (down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
                    : (down ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
                    | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            layout.controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        held = controls;
    }

    private File saved(byte[] rom) {
        // Each imported game is kept under a directory named by the SHA-256 of its bytes, and the
        // tests read the save counter from this file.
        return new File(host.getFilesDir(), "android-development/roms/"
                + DevelopmentGameStore.digest(rom, "SHA-256") + "/cartridge.bin");
    }

    /** The save counter of the stand-in's record (stubs/native/kolo_core.c). */
    private static int counter(File save) throws Exception {
        ByteBuffer record = ByteBuffer.wrap(Files.readAllBytes(save.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Checks the 8-byte ASCII marker at offset 131048 before reading the little-endian int
        // that follows it at 131056.
        assertEquals("KOLOSTUB", new String(record.array(), 131048, 8, "US-ASCII"));
        return record.getInt(131056);
    }

    @Test public void playsALocalGame() throws Exception {
        AtomicLong sound = new AtomicLong();
        // Adds up the bytes of every audio write, so the test can check that sound was produced.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.addAndGet(data.length));
        importGame(BehindDevelopmentCheck.FIRST, "first.gba");
        assertTrue(shown(), shown().contains("FireRed 1.0 — local development session. Use the game’s SAVE menu."));

        Screen.settle(1_000);
        int idle = panel.pixel, frames = panel.frames;
        assertTrue(frames > 0);
        // Only the alpha byte is checked: the frame is opaque.
        assertEquals(0xFF000000, idle & 0xFF000000);
        // The 1080-wide frame is drawn 720 tall and centred: (1920 − 720) / 2 = 600 at the top,
        // 600 + 720 = 1320 at the bottom.
        assertEquals(new RectF(0, 600, 1080, 1320), panel.placed);
        assertTrue(sound.get() > 0);

        // The engine's picture carries the keys it is given (colour XOR keys).
        touch("A");
        Screen.settle(500);
        assertEquals(KoloControlLayout.A, (panel.pixel ^ idle) & 0x7F7F7F);
        touch();
        Screen.settle(500);
        // With the key released, the picture matches the idle frame again under the same mask, and
        // frames kept coming.
        assertEquals(0, (panel.pixel ^ idle) & 0x7F7F7F);
        assertTrue(panel.frames > frames);
    }

    @Test public void storesTheInGameSaveAndOpensTheGameWithIt() throws Exception {
        importGame(BehindDevelopmentCheck.FIRST, "first.gba");
        // Select and Start together run the game's SAVE; the status then reports it stored and the
        // save counter reads 1.
        touch("Select", "Start");
        waitFor("FireRed 1.0 — completed local SAVE stored.");
        touch();
        assertEquals(1, counter(saved(BehindDevelopmentCheck.FIRST)));

        // Opened again from its stored save, the game's next SAVE follows the first one.
        importGame(BehindDevelopmentCheck.SECOND, "second.gba");
        // The first game is reopened by title from Game Files while the second is loaded; its
        // stored save comes with it, so the next SAVE brings the same file's counter to 2.
        openGame("FireRed 1.0");
        assertTrue(shown(), shown().contains("FireRed 1.0 — local development session."));
        touch("Select", "Start");
        waitFor("FireRed 1.0 — completed local SAVE stored.");
        assertEquals(2, counter(saved(BehindDevelopmentCheck.FIRST)));
    }

    @Test public void switchesGamesFromGameFilesButNotWhileASaveIsPending() throws Exception {
        importGame(BehindDevelopmentCheck.FIRST, "first.gba");
        importGame(BehindDevelopmentCheck.SECOND, "second.gba");
        assertTrue(shown(), shown().contains("Emerald — local development session."));

        touch("Select", "Start");
        // 300 ms is too short for the SAVE to finish, so the switch below is refused while it is
        // pending and the saves are kept.
        Screen.settle(300);
        touch();
        openGame("FireRed 1.0");
        assertTrue(shown(), shown().contains("Finish the current in-game SAVE before switching games. Existing saves were kept."));

        // Once the SAVE completes, the same switch goes through.
        waitFor("Emerald — completed local SAVE stored.");
        openGame("FireRed 1.0");
        assertTrue(shown(), shown().contains("FireRed 1.0 — local development session."));
    }
}
