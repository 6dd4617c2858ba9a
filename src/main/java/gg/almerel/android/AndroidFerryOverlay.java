/*
 * Draws a modal ferry dialog from an immutable AndroidFerryPresentation and passes taps to the
 * Actions callback, tagged with that presentation's ticket and revision. show stores the
 * presentation and retires the previous render stamp, then either hides the overlay or rebuilds
 * the rows through render. render takes a fresh Callbacks stamp, and every button checks at tap
 * time that its stamp is still current and that its page still allows the action. The overlay
 * measures and lays out its panel itself: the width is capped, the panel is centered inside the
 * system-bar padding, and the scroll area is sized to its rows but no taller than the space left.
 */
package gg.almerel.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Objects;

/// Native ferry transport dialog.
final class AndroidFerryOverlay extends FrameLayout {
    /**
     * Receives an accepted tap; region is non-null only for SELECT, and ticket and revision belong
     * to the presentation that was rendered when the button was built.
     */
    interface Actions {
        void action(long ticket, long revision, AndroidFerryPresentation.Action action, AccountProtocol.Region region);
    }

    private final Actions actions;
    private final LinearLayout panel;
    private final TextView title;
    private final ScrollView scroll;
    private final LinearLayout rows;
    /**
     * Lives as long as the overlay; its current stamp decides which rendered buttons may still
     * fire.
     */
    private final AndroidFerryPresentation.Callbacks callbacks = new AndroidFerryPresentation.Callbacks();
    /**
     * The presentation last passed to show, or null while hidden; it is kept across detach so
     * onAttachedToWindow can draw it again.
     */
    private AndroidFerryPresentation view;

    AndroidFerryOverlay(Context context, Actions actions) {
        super(context);
        this.actions = Objects.requireNonNull(actions);
        setVisibility(GONE);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Pads the overlay by the system bar and cutout insets so onMeasure and onLayout keep the
        // panel clear of them; API 30 and later use the typed Insets call, older releases use the
        // per-side getters, and the insets are returned unchanged for other views.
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
        // The gravity here has no effect on placement, since onLayout positions the panel itself.
        addView(panel, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        title = label(17, Color.WHITE);
        title.setText(AndroidFerryPresentation.TITLE);
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(10), dp(10), dp(10), dp(10));
        title.setBackgroundColor(0xff736a83);
        title.setShadowLayer(dp(1), dp(1), dp(1), 0xff4a4a6a);
        panel.addView(title);
        scroll = new ScrollView(context);
        scroll.setBackgroundColor(Color.WHITE);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        // WRAP_CONTENT is only a starting value; onMeasure replaces the scroll's height on every
        // pass.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The field is set and the old stamp retired before the null check, so buttons from the
     * previous render stop working even when the overlay is being hidden.
     */
    void show(AndroidFerryPresentation candidate) {
        view = candidate;
        callbacks.retire();
        rows.removeAllViews();
        if (candidate == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Clickable so the backdrop takes touches instead of letting them reach views beneath; no
        // click handler is attached to it.
        setClickable(true);
        setBackgroundColor(0x73000000);
        render();
    }

    /**
     * Rebuilds every row from the stored presentation, taking a new stamp first so any button from
     * an earlier render fails Callbacks.owns from then on.
     */
    private void render() {
        if (view == null) return;
        rows.removeAllViews();
        AndroidFerryPresentation current = view;
        AndroidFerryPresentation.Callbacks.Render stamp = callbacks.render(current);
        if (!current.message.isEmpty()) info(current.message);
        switch (current.page) {
            case INTERACTION -> button(stamp, AndroidFerryPresentation.TITLE,
                    AndroidFerryPresentation.Action.TRANSPORT, null);
            case DESTINATIONS -> {
                if (current.available.isEmpty()) info("No destinations are available right now.");
                // The region list depends on the source's test(): replacements() when true,
                // standard() otherwise; each region becomes an info line if it is the source, a
                // SELECT button if it is in available, or an "Unavailable" line otherwise.
                for (AccountProtocol.Region region : current.source.test()
                        ? AccountProtocol.Region.replacements() : AccountProtocol.Region.standard()) {
                    if (region == current.source) info(region.title + " \u00b7 Current region");
                    else if (current.available.contains(region)) button(stamp, region.title,
                            AndroidFerryPresentation.Action.SELECT, region);
                    else info(region.title + " \u00b7 Unavailable");
                }
            }
            // destination is non-null here because the presentation constructor rejects CONFIRM
            // without one.
            case CONFIRM -> button(stamp, "Travel to " + current.destination.title,
                    AndroidFerryPresentation.Action.CONFIRM, null);
            case RECOVERY -> button(stamp, "Retry", AndroidFerryPresentation.Action.RETRY, null);
            // Both busy pages show only a spinner; the content description tells the two apart for
            // accessibility.
            case PREPARING, COMMITTING -> {
                ProgressBar bar = new ProgressBar(getContext());
                bar.setContentDescription(current.page == AndroidFerryPresentation.Page.PREPARING
                        ? "Preparing ferry journey" : "Completing ferry journey");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(32), dp(32));
                params.gravity = Gravity.CENTER;
                params.setMargins(0, dp(10), 0, dp(10));
                rows.addView(bar, params);
            }
        }
        // Exit is offered on any page whenever canExit is set, which matches allows accepting EXIT
        // on canExit alone.
        if (current.canExit) button(stamp, "Exit", AndroidFerryPresentation.Action.EXIT, null);
        // Needed because onMeasure sizes the scroll area from the new rows.
        requestLayout();
    }

    private void info(String text) {
        TextView message = label(17, 0xff626262);
        message.setText(text);
        message.setPadding(dp(12), dp(8), dp(12), dp(8));
        rows.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds one 48 dp row bound to the given stamp; the stamp, action and region are captured so
     * the handler can check them again when tapped.
     */
    private void button(AndroidFerryPresentation.Callbacks.Render stamp, String text,
                        AndroidFerryPresentation.Action action, AccountProtocol.Region region) {
        Button button = new GhostInteractionChrome.Row(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        button.setTextSize(22);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(32), 0, dp(10), 0);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setSingleLine(true);
        // Text shrinks in 1 sp steps from 22 down to 15 sp so a long region title stays on one
        // line.
        button.setAutoSizeTextTypeUniformWithConfiguration(15, 22, 1,
                TypedValue.COMPLEX_UNIT_SP);
        // A tap is dropped if the button or overlay is detached or hidden, if a later render or
        // retire has replaced the stamp, or if the stamped presentation does not allow this action
        // and region; only then are the stamped ticket and revision sent.
        button.setOnClickListener(candidate -> {
            if (!button.isEnabled() || !button.isAttachedToWindow() || !isAttachedToWindow()
                    || getVisibility() != VISIBLE || !callbacks.owns(stamp, action, region)) return;
            actions.action(stamp.view.ticket, stamp.view.revision, action, region);
        });
        rows.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    }

    private TextView label(int sp, int color) {
        TextView value = new TextView(getContext());
        value.setTextSize(sp);
        value.setTextColor(color);
        value.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        return value;
    }

    /**
     * Converts dp to whole pixels; for example 10 dp at density 2.75 gives 27.5, which rounds to
     * 28.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Retiring on detach disables every existing button; onAttachedToWindow renders again with a
     * fresh stamp.
     */
    @Override protected void onDetachedFromWindow() {
        callbacks.retire();
        super.onDetachedFromWindow();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (view != null) render();
    }

    /**
     * Takes the full offered size, then measures the panel by hand instead of through
     * FrameLayout's default measuring.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        // Leaves 16 dp on each side and caps the width at 420 dp; with width 1080 px, density
        // 2.625 and no padding, 1080 - 84 = 996, which is below the 1103 px cap, so the panel is
        // 996 px wide.
        int dialogWidth = Math.max(0, Math.min(width - getPaddingLeft() - getPaddingRight()
                - dp(32), dp(420)));
        int availableHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom() - dp(32));
        // Subtracts the panel's 10 dp padding on both sides; in the same example 996 - 53 leaves
        // 943 px for the title and rows.
        int inner = MeasureSpec.makeMeasureSpec(Math.max(0, dialogWidth - dp(20)),
                MeasureSpec.EXACTLY);
        int unconstrained = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The title and rows are measured with unbounded height to get their natural heights.
        title.measure(inner, unconstrained);
        rows.measure(inner, unconstrained);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scroll.getLayoutParams();
        // The scroll height is the rows' height, capped at the space left after the title and the
        // panel's vertical padding; with 1800 px available, a 120 px title and 53 px padding the
        // cap is 1627, so 600 px of rows stay at 600 and longer lists scroll.
        params.height = Math.min(rows.getMeasuredHeight(),
                Math.max(0, availableHeight - title.getMeasuredHeight() - dp(20)));
        scroll.setLayoutParams(params);
        // The panel is measured after the new scroll height is written back, so it picks up that
        // height.
        panel.measure(MeasureSpec.makeMeasureSpec(dialogWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = panel.getMeasuredWidth();
        int height = panel.getMeasuredHeight();
        // Centers the panel inside the padded area; integer halving drops an odd leftover pixel.
        int x = getPaddingLeft() + ((getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2);
        int y = getPaddingTop() + ((getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2);
        panel.layout(x, y, x + width, y + height);
    }
}
