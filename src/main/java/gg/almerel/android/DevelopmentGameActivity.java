/*
 * Runs the shared game host inside a development activity that opens only in debug builds when
 * launched with the development_mode extra. It binds to the application's AndroidGameHost,
 * forwards surface and lifecycle events to it, and receives status and library callbacks through
 * AndroidGameHost.Listener. The library callback opens a dialog menu for opening, importing or
 * leaving local games. Importing goes through the system document picker, and the result comes
 * back in onActivityResult. Held controls are released whenever the layout is replaced or the
 * window loses focus or pauses.
 */
package gg.almerel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

/** Debug-only local harness that plays imported game files. */
public final class DevelopmentGameActivity extends Activity implements AndroidGameHost.Listener {
    private static final int IMPORT = 10;
    private KoloGameplayLayout layout;
    private AndroidGameHost host;
    private AlertDialog menu;
    /**
     * Kept so a rebuilt layout and each newly opened menu show the latest status, not the initial
     * text.
     */
    private String currentStatus = "Development host — local saves only. Import your own game file.";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Any launch outside a debug build, or without the development_mode extra, closes the
        // activity immediately.
        if (!BuildConfig.DEBUG
                || !getIntent().getBooleanExtra("development_mode", false)) {
            finish(); return;
        }
        configureWindow();
        try {
            host = ((KoloApplication) getApplication()).host();
            host.bind(this);
            buildLayout();
        } catch (IOException | LinkageError failure) {
            var message = new TextView(this);
            message.setText("Kolo could not open the local engine or storage.");
            setContentView(message);
        }
    }

    @SuppressWarnings("deprecation")
    private void configureWindow() {
        // Draws edge to edge under the system bars, using the newer window API where available and
        // the older UI-visibility flags otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        else getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= 28) {
            var attributes = getWindow().getAttributes();
            // Lets content extend into the short-edge display cutout area.
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
    }

    private void buildLayout() {
        // Releases any input the old layout still holds before it is replaced.
        if (layout != null) layout.controls.releaseAll();
        layout = new KoloGameplayLayout(this, host, () -> host.showLibrary(this));
        layout.status(currentStatus);
        layout.display.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { host.surface(DevelopmentGameActivity.this, holder); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The holder is passed again on each change so the host picks up the new format or
                // size.
                host.surface(DevelopmentGameActivity.this, holder);
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { host.removeSurface(DevelopmentGameActivity.this, holder); }
        });
        setContentView(layout);
    }

    @Override protected void onResume() { super.onResume(); if (host != null) host.foreground(this, true); }
    @Override protected void onPause() {
        // Controls are released before the host is told it is in the background.
        if (layout != null) layout.controls.releaseAll();
        if (host != null) host.foreground(this, false);
        super.onPause();
    }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused && layout != null) layout.controls.releaseAll();
    }
    @Override protected void onDestroy() {
        if (menu != null) menu.dismiss();
        if (layout != null) layout.controls.releaseAll();
        if (host != null) host.detach(this);
        super.onDestroy();
    }
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (host != null) {
            if (menu != null) menu.dismiss();
            // The layout is rebuilt in place rather than through a restart, and an open menu is
            // dismissed first.
            buildLayout();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != IMPORT || host == null) return;
        // A cancelled picker, or a result with no data or no uri, takes the cancel path so the
        // host can leave its picker state.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) host.cancelPicker(this);
        else host.importGame(this, getContentResolver(), uri);
    }

    @Override public void status(String value) {
        currentStatus = value;
        if (layout != null) { layout.status(value); layout.refreshTone(host.shellTone()); }
    }

    private Button action(LinearLayout box, String title, Runnable run) {
        var button = new Button(this);
        button.setText(title);
        button.setAllCaps(false);
        button.setOnClickListener(view -> run.run());
        box.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    @Override public void library(List<DevelopmentGameStore.Game> games, long request) {
        // If the activity is already going away, the library request is handed back at once
        // instead of showing a dialog.
        if (isFinishing() || isDestroyed()) { host.cancelLibrary(this, request); return; }
        if (menu != null) menu.dismiss();
        layout.controls.releaseAll();
        var box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), dp(12));
        var scroll = new ScrollView(this);
        scroll.addView(box);
        var dialog = new AlertDialog.Builder(this).setTitle("Game Menu").setView(scroll)
                .setOnDismissListener(dismissed -> {
                    // Every dismissal, including after a game is opened or the picker starts,
                    // cancels this library request.
                    host.cancelLibrary(this, request);
                    // Clears menu only if it still points to this dialog, so the listener of an
                    // older dismissed menu cannot clear a newer one.
                    if (menu == dismissed) menu = null;
                }).create();
        menu = dialog;
        Runnable[] home = new Runnable[1];
        home[0] = () -> {
            box.removeAllViews();
            dialog.setTitle("Game Menu");
            action(box, "Return to Game", dialog::dismiss);
            action(box, "Return to Home Screen", () -> {
                // The host is told it is in the background before the dialog closes and the
                // activity finishes.
                host.foreground(this, false);
                dialog.dismiss();
                finish();
            });
            action(box, "Game Files", () -> {
                box.removeAllViews();
                dialog.setTitle("Game Files");
                var note = new TextView(this);
                note.setText("Local development files. Online Game Profiles and their saves are separate.");
                box.addView(note);
                for (var game : games) {
                    action(box, game.name, () -> {
                        // openGame runs before dismiss, so the request is used before the dismiss
                        // listener calls cancelLibrary with it.
                        host.openGame(this, request, game);
                        dialog.dismiss();
                    });
                }
                action(box, "Import Game File", () -> {
                    // The host is paused before the dismissal and before the picker launches. The
                    // picker accepts any MIME type but only openable documents, and its result
                    // arrives as IMPORT.
                    host.pauseForPicker(this);
                    dialog.dismiss();
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .setType("*/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), IMPORT);
                });
                action(box, "Return to Game", dialog::dismiss);
            });
            var status = new TextView(this);
            status.setText(currentStatus);
            status.setPadding(dp(4), dp(12), dp(4), 0);
            box.addView(status);
        };
        home[0].run();
        dialog.show();
    }

    private int dp(int value) {
        // Converts density-independent units to pixels, rounding. For example, 16 at a density of
        // 2.75 gives 44 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
