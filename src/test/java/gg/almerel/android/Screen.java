package gg.almerel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a person sees and does on the Robolectric host: the texts on screen, taps and typing. */
final class Screen {
    private Screen() {}

    /** Starts the server and device stand-ins the app talks to (README). */
    static void standIns() throws Exception {
        ServerStandIn.start();
        AndroidKeyStoreStandIn.install();
    }

    /** Lets the main looper run for the given app time while worker threads run in real time. */
    static void settle(long millis) {
        for (long spent = 0; spent < millis; spent += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The top window: the latest showing dialog, else the activity's. */
    static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** Visible texts, top to bottom: buttons as [text], empty fields as (hint). */
    static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        views.sort(Comparator.comparingInt((TextView v) -> at(v)[1]).thenComparingInt(v -> at(v)[0]));
        List<String> lines = new ArrayList<>();
        for (TextView view : views) {
            String text = view.getText().toString();
            if (view instanceof EditText) lines.add(text.isEmpty() ? "(" + view.getHint() + ")" : "(" + view.getHint() + ": " + text + ")");
            else if (view.isClickable()) lines.add("[" + text + "]");
            else if (!text.isEmpty()) lines.add(text);
        }
        return lines;
    }

    static TextView find(View root, String textOrHint, boolean clickable) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        for (TextView view : views)
            if ((textOrHint.contentEquals(view.getText())
                    || view.getHint() != null && textOrHint.contentEquals(view.getHint()))
                    && (!clickable || view.isClickable())) return view;
        throw new AssertionError("Not on screen: " + textOrHint + " in " + texts(root));
    }

    /** Taps the item of a showing popup menu, else the clickable view, with this text, once it is enabled. */
    static void tap(Activity activity, String text) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        if (menu != null && shadowOf(menu).isShowing()) {
            MenuItem item = null;
            for (int i = 0; i < menu.getMenu().size(); i++)
                if (text.contentEquals(menu.getMenu().getItem(i).getTitle())) item = menu.getMenu().getItem(i);
            if (item == null) throw new AssertionError("Not in the menu: " + text);
            menu.dismiss();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            settle(500);
            return;
        }
        click(activity, text);
        settle(500);
    }

    /** Clicks the clickable view with this text once it is enabled, the app's clock left standing. */
    static void click(Activity activity, String text) {
        // A control greyed while a request runs is waited for, up to 5 s of real time with the
        // app's clock standing, as a user waits for it.
        standing(() -> find(top(activity), text, true).isEnabled(), 5_000);
        View view = find(top(activity), text, true);
        if (!view.isEnabled()) throw new AssertionError("Disabled: " + text);
        view.performClick();
    }

    static void type(Activity activity, String hint, String text) {
        find(top(activity), hint, false).setText(text);
        settle(100);
    }

    /** Taps the card (a clickable layout, not a button) that shows the text. */
    static void tapCard(Activity activity, String text) {
        View view = find(top(activity), text, false);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        settle(500);
    }

    /** Signs in through the login card. */
    static void signIn(Activity activity, String login, String password) {
        type(activity, "Account username", login);
        type(activity, "Password", password);
        tap(activity, "Log In");
        settle(3_000);
    }

    private static int[] at(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    private static void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Follows the activity the app started from the one in front: that one pauses, the started
     * one comes to the front, then the one behind it stops.
     */
    static <T extends Activity> ActivityController<T> follow(ActivityController<?> from, Class<T> type) {
        Intent started = null;
        for (long spent = 0; spent < 10_000 && (started = shadowOf(from.get()).getNextStartedActivity()) == null; spent += 200)
            settle(200);
        if (started == null || !type.getName().equals(started.getComponent().getClassName()))
            throw new AssertionError("Not started: " + type.getSimpleName() + " (" + started + ")");
        from.pause();
        ActivityController<T> next = Robolectric.buildActivity(type, started).setup();
        from.stop();
        settle(1_000);
        return next;
    }

    /** The front activity has finished: it leaves, and the one behind it comes back. */
    static void back(ActivityController<?> finished, ActivityController<?> behind) {
        if (!finished.get().isFinishing()) throw new AssertionError("Still open: " + finished.get());
        finished.pause();
        behind.restart().resume();
        finished.stop().destroy();
        settle(1_000);
    }

    /**
     * Holds the game's touch controls with one finger each (Up, Down, Left, Right, A, B, L, R,
     * Start, Select) for this time, then lifts them. The engine's frames run in real time, so the
     * app's clock runs at the same pace while they are held.
     */
    static void press(Activity activity, long millis, String... buttons) {
        View controls = controls(activity.getWindow().getDecorView());
        if (controls == null) throw new AssertionError("No touch controls on screen");
        AccessibilityNodeProvider nodes = controls.getAccessibilityNodeProvider();
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[buttons.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            AccessibilityNodeInfo node = null;
            for (int id = 0; (node = nodes.createAccessibilityNodeInfo(id)) != null; id++)
                if (buttons[i].contentEquals(node.getContentDescription())) break;
            if (node == null) throw new AssertionError("No control: " + buttons[i]);
            Rect bounds = new Rect();
            node.getBoundsInParent(bounds);
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = bounds.exactCenterX();
            at[i].y = bounds.exactCenterY();
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < buttons.length; i++)
            touch(controls, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, i, fingers, at);
        for (long end = System.nanoTime() + millis * 1_000_000; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        for (int i = buttons.length - 1; i >= 0; i--)
            touch(controls, down, i == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, i, fingers, at);
        settle(100);
    }

    private static void touch(View view, long down, int action, int finger,
                              MotionEvent.PointerProperties[] fingers, MotionEvent.PointerCoords[] at) {
        int count = finger + 1;
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                action | finger << MotionEvent.ACTION_POINTER_INDEX_SHIFT, count,
                Arrays.copyOf(fingers, count), Arrays.copyOf(at, count), 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The topmost touch controls on screen (a battle's over the game's). */
    private static View controls(View view) {
        if (view instanceof KoloTouchControls && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = controls(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** The game's picture on screen. */
    static View display(Activity game) {
        return first(game.getWindow().getDecorView(), ProfileFrameView.class);
    }

    private static View first(View view, Class<? extends View> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** From the lobby: signs in, opens the character, joins, and follows the game screen it opens. */
    static ActivityController<ProfileGameActivity> join(ActivityController<MainActivity> lobby, String login,
                                                        String password, String character) {
        settle(5_000);
        signIn(lobby.get(), login, password);
        tapCard(lobby.get(), character);
        settle(2_000);
        tap(lobby.get(), "▶  Join Server");
        return follow(lobby, ProfileGameActivity.class);
    }

    /** Settles until the condition holds, for at most this app time; whether it holds. */
    static boolean until(BooleanSupplier condition, long millis) {
        for (long spent = 0; spent < millis && !condition.getAsBoolean(); spent += 200) settle(200);
        return condition.getAsBoolean();
    }

    /** Waits, up to this real time, until the condition holds; the app's clock stands, running only work already due. */
    static boolean standing(BooleanSupplier condition, long millis) {
        for (long spent = 0; spent < millis && !condition.getAsBoolean(); spent += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return condition.getAsBoolean();
    }

    /** The game takes input: its touch controls are enabled. */
    static boolean playable(Activity game) {
        View controls = controls(game.getWindow().getDecorView());
        return controls != null && controls.isEnabled();
    }

    /**
     * The game picture on screen: the frame view draws its newest frame, which is returned with
     * where the 240x160 core begins in it ({picture, left, top}).
     */
    static Object[] picture(Activity game) throws Exception {
        View view = display(game);
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(240, 160,
                android.graphics.Bitmap.Config.ARGB_8888)));
        java.lang.reflect.Field bitmap = ProfileFrameView.class.getDeclaredField("bitmap");
        java.lang.reflect.Field frame = ProfileFrameView.class.getDeclaredField("frame");
        bitmap.setAccessible(true);
        frame.setAccessible(true);
        ProfileFrameQueue.Stamp stamp = (ProfileFrameQueue.Stamp) frame.get(view);
        if (stamp == null) throw new AssertionError("No game picture on screen");
        return new Object[] {bitmap.get(view), stamp.left, stamp.top};
    }

    /** The colour the game picture shows at this point of its 240x160 core. */
    static int pixel(Activity game, int x, int y) throws Exception {
        Object[] picture = picture(game);
        return ((android.graphics.Bitmap) picture[0]).getPixel((int) picture[1] + x, (int) picture[2] + y);
    }
}
