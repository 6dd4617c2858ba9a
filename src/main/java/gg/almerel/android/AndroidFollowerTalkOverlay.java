/*
 * Shows a modal panel with a follower's name, talk lines and an OK row over a dimmed backdrop, and
 * runs the close Runnable when OK or the surrounding area is tapped. show rebuilds the rows on
 * each call and hides the overlay when given null; that is the only place visibility drops to
 * GONE. Unlike the ferry overlay, it leaves measuring to FrameLayout and centers the panel with 16
 * dp side margins.
 */
package gg.almerel.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

/// Native follower talk dialog. Tapping OK or the area around it closes it.
final class AndroidFollowerTalkOverlay extends FrameLayout {
    /**
     * Runs once for each accepted tap, so repeated taps before show(null) run it again.
     */
    private final Runnable close;
    private final LinearLayout panel;
    private final TextView title;
    private final LinearLayout rows;

    AndroidFollowerTalkOverlay(Context context, Runnable close) {
        super(context);
        this.close = Objects.requireNonNull(close);
        setVisibility(GONE);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Pads by the system bar and cutout insets so the centered panel stays clear of them.
        setOnApplyWindowInsetsListener((candidate, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets system = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                setPadding(system.left, system.top, system.right, system.bottom);
            } else {
                setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(10), dp(10), dp(10));
        panel.setBackground(new GhostInteractionChrome.Frame(context));
        panel.setElevation(dp(8));
        title = new TextView(context);
        title.setTextSize(17);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(10), dp(10), dp(10), dp(10));
        title.setBackgroundColor(0xff736a83);
        title.setShadowLayer(dp(1), dp(1), dp(1), 0xff4a4a6a);
        panel.addView(title);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setBackgroundColor(Color.WHITE);
        panel.addView(rows, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Centers the panel vertically with 16 dp margins on each side.
        LayoutParams stage = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        stage.setMargins(dp(16), 0, dp(16), 0);
        addView(panel, stage);
        // Touches the OK row does not take, including those on the title and text lines, reach
        // this listener and close the dialog while it is visible.
        setOnClickListener(candidate -> {
            if (getVisibility() == VISIBLE) this.close.run();
        });
    }

    /**
     * Old rows are cleared first so each call starts empty; when hidden, the title keeps its last
     * text.
     */
    void show(AndroidFollowerTalk value) {
        rows.removeAllViews();
        if (value == null) {
            setVisibility(GONE);
            return;
        }
        title.setText(value.name);
        // Adds one text row per line, so one or two rows.
        for (String line : value.lines) {
            TextView message = new TextView(getContext());
            message.setTextSize(17);
            message.setTextColor(0xff626262);
            message.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            message.setText(line);
            message.setPadding(dp(12), dp(8), dp(12), dp(8));
            rows.addView(message, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Button ok = new GhostInteractionChrome.Row(getContext());
        ok.setText("OK");
        ok.setAllCaps(false);
        ok.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        ok.setTextSize(22);
        ok.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        ok.setMinHeight(dp(48));
        ok.setPadding(dp(32), 0, dp(10), 0);
        ok.setStateListAnimator(null);
        ok.setElevation(0);
        ok.setSingleLine(true);
        // Checks attachment and visibility so a late tap after hiding does nothing.
        ok.setOnClickListener(candidate -> {
            if (isAttachedToWindow() && getVisibility() == VISIBLE) close.run();
        });
        rows.addView(ok, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        // The overlay becomes visible only after its rows are built; the backdrop alpha of 0x40
        // makes it lighter than the ferry overlay's 0x73.
        setVisibility(VISIBLE);
        setClickable(true);
        setBackgroundColor(0x40000000);
        requestLayout();
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest; 16 dp at density 2.625 gives 42.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
