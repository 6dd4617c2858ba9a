package gg.almerel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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

    /** Taps the item of a showing popup menu, else the clickable view, with this text. */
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
        View view = find(top(activity), text, true);
        if (!view.isEnabled()) throw new AssertionError("Disabled: " + text);
        view.performClick();
        settle(500);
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
}
