/*
 * Builds the lobby's Android views from one Context: a fixed opaque palette plus factories for
 * cards, text, buttons, input fields, a drawn character placeholder and spacing. Every size passes
 * through dp, so the same layout scales with screen density, and rounded supplies the shared
 * background shape that card, button and field all build on.
 */
package gg.almerel.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class KoloLobbyStyle {
    /**
     * Colors are ARGB with a 0xff alpha, so every palette entry is fully opaque.
     */
    static final int BACKGROUND = 0xff0b0a12;
    static final int CARD = 0xff171421;
    static final int FIELD = 0xff221c32;
    static final int STROKE = 0xff362b4b;
    static final int ACCENT = 0xffb49aff;
    static final int TEXT = 0xfff4f1ff;
    static final int SECONDARY = 0xffa7a0bc;
    static final int NOTICE = 0xfff4ba80;
    static final int PINK = 0xFFF59AC3;

    private final Context context;

    KoloLobbyStyle(Context context) {
        this.context = context;
    }

    /**
     * Converts density-independent pixels to pixels by rounding; for example 20 at density 2.75
     * gives 55.
     */
    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    GradientDrawable rounded(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    LinearLayout column() {
        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    /**
     * A column with 20dp padding and a 20dp-radius card background outlined by a 1dp stroke.
     */
    LinearLayout card() {
        LinearLayout v = column();
        v.setPadding(dp(20), dp(20), dp(20), dp(20));
        GradientDrawable background = rounded(CARD, 20);
        background.setStroke(dp(1), STROKE);
        v.setBackground(background);
        return v;
    }

    /**
     * Size is in scaled pixels; 3dp of extra spacing is added between lines.
     */
    TextView text(String value, int size, int color, boolean bold) {
        TextView v = new TextView(context);
        v.setText(value);
        v.setTextColor(color);
        v.setTextSize(size);
        v.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        v.setIncludeFontPadding(false);
        v.setLineSpacing(dp(3), 1.0f);
        return v;
    }

    TextView text(String value, int size) {
        return text(value, size, TEXT, false);
    }

    /**
     * Primary buttons use an accent fill with dark text and a dark ripple, others a field fill
     * with accent text and a light ripple. Both minimum-height setters are needed because TextView
     * and View keep separate minimums, and clearing the state list animator removes the press
     * elevation change.
     */
    Button button(String title, boolean primary, Runnable action, boolean enabled) {
        Button v = new Button(context);
        v.setText(title);
        v.setAllCaps(false);
        v.setTextSize(16);
        v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        v.setMinHeight(dp(50));
        v.setMinimumHeight(dp(50));
        v.setMinWidth(0);
        v.setMinimumWidth(0);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(16), dp(12), dp(16), dp(12));
        v.setStateListAnimator(null);
        GradientDrawable base = rounded(primary ? ACCENT : FIELD, 13);
        final int pressed = primary ? 0x25000000 : 0x28ffffff;
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(pressed), base, null));
        v.setTextColor(primary ? BACKGROUND : ACCENT);
        // The action runs on each click; a disabled button receives no clicks.
        v.setOnClickListener(w -> action.run());
        enable(v, enabled);
        return v;
    }

    void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled views are dimmed to 45 percent opacity.
        view.setAlpha(enabled ? 1.0f : 0.45f);
    }

    void field(EditText field) {
        field.setTextColor(TEXT);
        field.setHintTextColor(SECONDARY);
        field.setTextSize(16);
        field.setSingleLine(true);
        field.setPadding(dp(14), dp(13), dp(14), dp(13));
        field.setMinHeight(dp(50));
        // Turning off state saving keeps the framework from restoring typed text after recreation;
        // clearing the tint keeps the stroked shape's own colors.
        field.setSaveEnabled(false);
        GradientDrawable shape = rounded(FIELD, 10);
        shape.setStroke(dp(1), STROKE);
        field.setBackground(shape);
        field.setBackgroundTintList(null);
        field.setSelectAllOnFocus(false);
    }

    ImageView characterPlaceholder() {
        ImageView v = new ImageView(context);
        v.setImageDrawable(new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Draws on a 40-by-40 grid scaled to the bounds: an accent rounded square with a
            // card-colored head circle and shoulders.
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds(); int save = canvas.save();
                canvas.translate(b.left, b.top);
                canvas.scale(b.width() / 40f, b.height() / 40f);
                p.setColor(ACCENT); canvas.drawRoundRect(0, 0, 40, 40, 9, 9, p);
                p.setColor(CARD); canvas.drawCircle(20, 13, 7, p);
                canvas.drawRoundRect(8, 23, 32, 36, 10, 10, p);
                canvas.restoreToCount(save);
            }
            @Override public void setAlpha(int alpha) { p.setAlpha(alpha); invalidateSelf(); }
            @Override public void setColorFilter(ColorFilter filter) {
                p.setColorFilter(filter); invalidateSelf();
            }
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        });
        // Screen readers skip this image.
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return v;
    }

    void gap(LinearLayout parent, int height) {
        // A 1-pixel-wide spacer whose height is given in dp.
        parent.addView(new View(context), new LinearLayout.LayoutParams(1, dp(height)));
    }

    void add(LinearLayout parent, View view) {
        // -1 is match-parent width and -2 is wrap-content height.
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }
}
