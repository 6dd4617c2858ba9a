/*
 * Renders a game-controller overlay onto an Android Canvas in one of two styles, chosen by the
 * layout's landscape flag. In portrait, the shell, its shoulder edge and an optional tinted badge
 * are painted first, then a bevelled d-pad and raised buttons are drawn inside a translucent
 * layer. In landscape, only flat, outlined shapes filled with the shell tone are drawn. Pressed
 * state arrives as a bitmask tested against each key's bits. All helpers share one Paint, so each
 * helper resets the style, shader, filter or shadow it depends on before or after drawing.
 */
package gg.almerel.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Locale;

/** Draws the portrait and landscape control shells.  All coordinates come
 * from KoloControlLayout. */
final class KoloControlArtwork {
    /**
     * Optional badge bitmap; when null, portrait drawing skips the badge.
     */
    private final Bitmap ghost;
    /**
     * Shared by every helper, so a shader, color filter or shadow layer left set here would leak
     * into the next draw call.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    KoloControlArtwork(Bitmap ghost) { this.ghost = ghost; }

    /**
     * Expects channels in 0..1 and rounds each to 0..255, e.g. .24 becomes round(61.2) = 61.
     */
    static int rgb(double red, double green, double blue) {
        return Color.rgb((int) Math.round(red * 255), (int) Math.round(green * 255),
                (int) Math.round(blue * 255));
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte, e.g. alpha .13 gives round(33.15) = 33 in
     * the top byte.
     */
    static int alpha(int color, double alpha) {
        return (color & 0x00ffffff) | ((int) Math.round(alpha * 255)) << 24;
    }

    /**
     * Reads the first three entries of the tone's rgb array as red, green and blue.
     */
    static int tone(KoloShellTone tone) {
        double[] rgb = tone.rgb();
        return rgb(rgb[0], rgb[1], rgb[2]);
    }

    static RectF rect(KoloControlLayout.Rect value) {
        return new RectF((float) value.x, (float) value.y, (float) value.right(), (float) value.bottom());
    }
    static Path rounded(RectF value, float radius) {
        Path path = new Path();
        path.addRoundRect(value, radius, radius, Path.Direction.CW);
        return path;
    }
    static Path ellipse(RectF value) {
        Path path = new Path();
        path.addOval(value, Path.Direction.CW);
        return path;
    }
    /**
     * Passing true asks for exact bounds of the curves rather than the control-point hull.
     */
    private static RectF bounds(Path path) {
        RectF value = new RectF(); path.computeBounds(value, true);
        return value;
    }
    /**
     * The shader is cleared so a gradient from an earlier call does not replace the solid color.
     */
    private void fill(Canvas canvas, Path path, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setShader(null); paint.setColor(color);
        canvas.drawPath(path, paint);
    }
    private void stroke(Canvas canvas, Path path, int color, float width) {
        paint.setStyle(Paint.Style.STROKE); paint.setShader(null); paint.setColor(color);
        paint.setStrokeWidth(width); paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The style is put back to FILL so later drawRect and drawText calls on the shared paint
        // fill rather than outline.
        canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
    }
    private void gradient(Canvas canvas, Path path, RectF bounds, int top, int bottom) {
        // A zero-height box would give the gradient identical start and end points, so nothing is
        // drawn.
        if (bounds.height() <= 0) return;
        // The shader supplies the colors, but the paint's alpha still scales them, so opaque white
        // keeps the gradient at full strength.
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(bounds.centerX(), bounds.top,
                bounds.centerX(), bounds.bottom, top, bottom, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint); paint.setShader(null);
    }
    private static Path move(Path source, float dy) {
        // Works on a copy, so the caller's path is left unchanged.
        Path path = new Path(source); path.offset(0, dy); return path;
    }
    /**
     * Scales the path about its box so each side moves in by amount; a negative amount grows it.
     * With bounds 0..100 and amount 2, sx is .96, so x = 0 maps to 2 and x = 100 maps to 98. Scale
     * never drops below .1.
     */
    private static Path inset(Path source, RectF bounds, float amount) {
        Path path = new Path(source);
        Matrix transform = new Matrix();
        float sx = Math.max(.1f, (bounds.width() - amount * 2) / bounds.width());
        float sy = Math.max(.1f, (bounds.height() - amount * 2) / bounds.height());
        transform.setValues(new float[] {
                sx, 0, bounds.left * (1 - sx) + amount,
                0, sy, bounds.top * (1 - sy) + amount, 0, 0, 1 });
        path.transform(transform); return path;
    }

    void draw(Canvas canvas, KoloControlLayout geometry, KoloShellTone tone,
              int pressed, boolean enabled, boolean connected) {
        // Same as the full overload with the setup recess closed.
        draw(canvas, geometry, tone, pressed, enabled, connected, false);
    }
    void draw(Canvas canvas, KoloControlLayout g, KoloShellTone tone, int pressedKeys,
              boolean enabled, boolean connected, boolean setupOpen) {
        // Shell and badge are drawn outside the layer below, so they keep full opacity.
        if (!g.landscape) {
            drawShell(canvas, g, tone, setupOpen);
            if (ghost != null && g.badge.w > 0) {
                paint.setColor(Color.WHITE); paint.setShader(null);
                // MULTIPLY with white leaves the bitmap as it is; when disconnected it is tinted
                // red.
                paint.setColorFilter(new PorterDuffColorFilter(connected ? Color.WHITE :
                        rgb(1.0, .24, .28), PorterDuff.Mode.MULTIPLY));
                // Filtering is off, so scaled pixels stay hard-edged rather than blurred.
                paint.setFilterBitmap(false);
                canvas.drawBitmap(ghost, null, rect(g.badge), paint);
                // Removed so no later draw is tinted.
                paint.setColorFilter(null);
            }
        }
        // Controls go into an offscreen layer whose alpha is 255 for enabled portrait,
        // round(114.75) = 115 for enabled landscape and round(96.9) = 97 when disabled.
        int save = canvas.saveLayerAlpha(0, 0, (float) g.bounds.w, (float) g.bounds.h,
                (int) Math.round(255 * (enabled ? (g.landscape ? .45 : 1) : .38)));
        if (g.landscape) landscape(canvas, g, tone, pressedKeys);
        else portrait(canvas, g, pressedKeys);
        canvas.restoreToCount(save);
    }

    private void drawShell(Canvas canvas, KoloControlLayout g, KoloShellTone tone,
                           boolean setupOpen) {
        RectF shell = rect(g.bounds);
        // With setup open, the region above the shoulder edge is clipped out so the shell
        // gradients leave it unpainted.
        Path opening = setupOpen ? recess(g, shell) : null;
        int saved = canvas.save();
        if (opening != null) canvas.clipOutPath(opening);

        // Darker end tone: saturation up by .08 but capped at 1, brightness cut to 70%.
        KoloShellTone bottom = new KoloShellTone(tone.hue,
                Math.min(1, tone.saturation + .08), tone.brightness * .70);
        // Diagonal base gradient, then a vertical sheen fading to shade, then 12px darkening
        // strips on the left and right edges.
        paint.setShader(new LinearGradient(0, 0, shell.right, shell.bottom,
                tone(tone), tone(bottom), Shader.TileMode.CLAMP));
        paint.setColor(Color.WHITE); canvas.drawRect(shell, paint); paint.setShader(null);
        paint.setShader(new LinearGradient(0, 0, 0, shell.bottom,
                new int[] {alpha(Color.WHITE, .13), Color.TRANSPARENT, alpha(Color.BLACK, .10)},
                new float[] {0, .24f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(shell, paint); paint.setShader(null);
        paint.setShader(new LinearGradient(0, 0, 12, 0, alpha(Color.BLACK, .16),
                Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 12, shell.bottom, paint);
        paint.setShader(new LinearGradient(shell.right - 12, 0, shell.right, 0,
                Color.TRANSPARENT, alpha(Color.BLACK, .20), Shader.TileMode.CLAMP));
        canvas.drawRect(shell.right - 12, 0, shell.right, shell.bottom, paint);
        paint.setShader(null);

        Path edge = edge(g, shell);
        // The clip is dropped before the rim stroke, which runs just below the edge and must not
        // be cut by the opening.
        canvas.restoreToCount(saved);
        if (opening == null) {
            // The edge runs from the right side to x = 0, so these two lines and close seal off
            // the area above it, which is painted black when setup is closed.
            Path visible = new Path(edge);
            visible.lineTo(0, 0); visible.lineTo(shell.right, 0); visible.close();
            fill(canvas, visible, Color.BLACK);
        }
        // A faint one-pixel highlight just below the shoulder edge.
        stroke(canvas, move(edge, 1), alpha(Color.WHITE, .20), 1.0f);
    }
    private static Path edge(KoloControlLayout g, RectF shell) {
        // The L and R buttons serve as the left and right shoulders. The shelf sits 5px below
        // the lower of the two.
        KoloControlLayout.Rect left = g.button(KoloControlLayout.L).frame;
        KoloControlLayout.Rect right = g.button(KoloControlLayout.R).frame;
        float shelfY = (float) (Math.max(left.bottom(), right.bottom()) + 5);
        // Each shoulder defines its side shelf; the seam only bridges the
        // gap between the two shoulders.
        float crestY = (float) (Math.min(left.y, right.y) + Math.min(left.h, right.h) * .38);
        float leftShoulder = (float) (left.right() - left.h * .80);
        float rightShoulder = (float) (right.x + right.h * .80);
        float halfSeam = (float) Math.min(12, Math.max(0,
                (right.x - left.right()) * .15));
        Path edge = new Path();
        edge.moveTo(shell.right, shelfY); edge.lineTo(rightShoulder, shelfY);
        edge.cubicTo((float) (right.x + right.h * .12), shelfY, (float) right.x + 2,
                crestY, (float) right.x - halfSeam, crestY);
        edge.lineTo((float) left.right() + halfSeam, crestY);
        edge.cubicTo((float) left.right() - 2, crestY, (float) (left.right() - left.h * .12),
                shelfY, leftShoulder, shelfY);
        edge.lineTo(0, shelfY);
        return edge;
    }
    private static Path recess(KoloControlLayout g, RectF shell) {
        // Same closed region above the edge that drawShell fills black; here it serves as the
        // clip-out shape.
        Path path = new Path(edge(g, shell));
        path.lineTo(0, 0); path.lineTo(shell.right, 0); path.close();
        return path;
    }

    private void portrait(Canvas canvas, KoloControlLayout g, int pressed) {
        RectF pad = rect(g.pad);
        // A socket 3px wider than the pad on each side gets a dark-to-light well, and the clip
        // limits its highlight rim to the lower half.
        RectF socket = new RectF(pad); socket.inset(-3, -3);
        Path round = ellipse(socket);
        gradient(canvas, round, socket, alpha(Color.BLACK, .13), alpha(Color.WHITE, .04));
        int save = canvas.save();
        canvas.clipRect(socket.left - 1, socket.centerY(), socket.right + 1, socket.bottom + 1);
        stroke(canvas, round, alpha(Color.WHITE, .18), .65f);
        canvas.restoreToCount(save);

        // The pad is a 3x3 grid; centre is its middle cell and each arm is that cell moved one
        // cell along its direction.
        float cell = pad.width() / 3;
        RectF centre = new RectF(pad.centerX() - cell / 2, pad.centerY() - cell / 2,
                pad.centerX() + cell / 2, pad.centerY() + cell / 2);
        RectF silhouette = new RectF(pad); silhouette.inset(1, 1);
        Path cross = cross(silhouette, centre, 6);
        raised(canvas, cross, bounds(cross), rgb(.93, .93, .95), rgb(.79, .79, .83), false);

        int[] keys = {KoloControlLayout.UP, KoloControlLayout.DOWN, KoloControlLayout.LEFT, KoloControlLayout.RIGHT};
        float[][] directions = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            float dx = directions[i][0], dy = directions[i][1];
            RectF arm = new RectF(centre); arm.offset(dx * cell, dy * cell); arm.inset(3, 3);
            // Arms test for any bit of their key, whereas the buttons below need every bit of
            // theirs.
            boolean on = (pressed & keys[i]) != 0;
            if (on) gradient(canvas, rounded(arm, 6), arm,
                    alpha(Color.BLACK, .18), alpha(Color.BLACK, .035));
            // Icon size is clamped to 18..30, so a 48px cell gives 24.
            float icon = Math.min(30, Math.max(18, cell * .50f));
            float ax = arm.centerX(), ay = arm.centerY() + (on ? 1 : 0), half = icon / 2;
            Path chevron = new Path();
            // The tip lies half the icon ahead along the direction; the two base corners lie half
            // behind and .86 of half to either side. For UP the tip is (ax, ay-half) and the base
            // is at ay+half, ax±.86 half. A pressed arm moves the icon down 1px.
            chevron.moveTo(ax + dx * half, ay + dy * half);
            chevron.lineTo(ax - dx * half - dy * half * .86f, ay - dy * half + dx * half * .86f);
            chevron.lineTo(ax - dx * half + dy * half * .86f, ay - dy * half - dx * half * .86f);
            chevron.close();
            recessed(canvas, chevron,
                    new RectF(ax - half, ay - half, ax + half, ay + half), on);
        }
        // Hub dot is clamped to 16..28 px.
        float dot = Math.min(28, Math.max(16, cell * .46f));
        RectF hub = new RectF(centre.centerX() - dot / 2, centre.centerY() - dot / 2,
                centre.centerX() + dot / 2, centre.centerY() + dot / 2);
        recessed(canvas, ellipse(hub), hub, false);

        for (KoloControlLayout.Button button : g.buttons) {
            boolean on = (pressed & button.key) == button.key;
            boolean shoulder = button.key == KoloControlLayout.R || button.key == KoloControlLayout.L;
            // A pressed key drops 2px; raised moves its well back up by the same amount, so only
            // the key appears to sink.
            RectF r = rect(button.frame); r.offset(0, on ? 2 : 0);
            // Round buttons get a radius of half their width, others half their height, which
            // gives a pill shape.
            Path path = shoulder ? shoulder(r, button.key == KoloControlLayout.R)
                    : rounded(r, (button.round ? r.width() : r.height()) / 2);
            int c0 = shoulder
                    ? rgb(on ? .78 : .93, on ? .76 : .91, on ? .85 : .98)
                    : rgb(on ? .78 : .94, on ? .78 : .94, on ? .82 : .96);
            int c1 = shoulder
                    ? rgb(.71, .68, .80)
                    : rgb(.78, .78, .82);
            raised(canvas, path, r, c0, c1, on);
            // Round labels are at least 23 and, after the cap below, at most 40; e.g. width 50
            // gives 26.
            float textSize = button.round ? Math.max(23, r.width() * .52f)
                    : shoulder ? Math.min(24, r.height() * .58f)
                    : Math.min(15, Math.max(10, r.width() * .18f));
            // Round labels keep their case; others are uppercased with Locale.ROOT so the result
            // does not depend on the device language.
            String text = button.round ? button.label
                    : button.label.toUpperCase(Locale.ROOT);
            label(canvas, text, r, Math.min(button.round ? 40 : shoulder ? 24 : 15,
                            textSize),
                    shoulder ? rgb(.48, .45, .56)
                    : rgb(.53, .53, .57), true, false);
        }
    }

    private void landscape(Canvas canvas, KoloControlLayout g, KoloShellTone tone,
                           int pressed) {
        int line = rgb(.83, .78, .96), symbol = rgb(.94, .90, 1.0);
        int body = tone(tone);
        RectF pad = rect(g.pad);
        float cell = pad.width() / 3;
        RectF centre = new RectF(pad.centerX() - cell / 2, pad.centerY() - cell / 2,
                pad.centerX() + cell / 2, pad.centerY() + cell / 2);
        RectF silhouette = new RectF(pad); silhouette.inset(1, 1);
        // Landscape cross corners use 22% of a cell, capped at 14.
        Path cross = cross(silhouette, centre, Math.min(14, cell * .22f));
        flat(canvas, cross, body, false, line);

        int[] keys = {KoloControlLayout.UP, KoloControlLayout.DOWN, KoloControlLayout.LEFT, KoloControlLayout.RIGHT};
        float[][] directions = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        // Stroke width is 6% of a cell, clamped to 2..3.
        float stroke = Math.min(3, Math.max(2, cell * .06f));
        for (int i = 0; i < 4; i++) {
            float dx = directions[i][0], dy = directions[i][1];
            RectF arm = new RectF(centre); arm.offset(dx * cell, dy * cell);
            boolean on = (pressed & keys[i]) != 0;
            if (on) {
                RectF activeField = new RectF(arm); activeField.inset(4, 4);
                fill(canvas, rounded(activeField, 7), alpha(Color.WHITE, .18));
            }
            // An open caret: the tip is arrow ahead of centre and the two ends are .4 arrow behind
            // and arrow to either side. For UP these are (cx, cy-arrow) and (cx±arrow, cy+.4
            // arrow).
            float arrow = cell * .19f, cx = arm.centerX(), cy = arm.centerY();
            Path chevron = new Path();
            chevron.moveTo(cx - dx * arrow * .4f - dy * arrow, cy - dy * arrow * .4f +
                    dx * arrow);
            chevron.lineTo(cx + dx * arrow, cy + dy * arrow);
            chevron.lineTo(cx - dx * arrow * .4f + dy * arrow, cy - dy * arrow * .4f -
                    dx * arrow);
            stroke(canvas, chevron, on ? Color.WHITE : symbol, stroke);
        }
        // The hub ring is the centre cell shrunk by 23% of a cell on each side.
        RectF ring = new RectF(centre); ring.inset(cell * .23f, cell * .23f);
        stroke(canvas, ellipse(ring), symbol, stroke);

        for (KoloControlLayout.Button button : g.buttons) {
            RectF r = rect(button.frame); r.inset(1, 1);
            // A button whose key value equals 3 is drawn as the combined shape; its press test
            // below still needs both bits set.
            boolean combined = button.key == 3;
            boolean on = (pressed & button.key) == button.key;
            Path path;
            if (combined) {
                float rr = r.height() * .16f;
                path = new Path();
                // In the radii array only the bottom-right corner pair is non-zero, so that is the
                // only rounded corner.
                path.addRoundRect(r, new float[] {0, 0, 0, 0, rr, rr, 0, 0},
                        Path.Direction.CW);
                // Each exclusion rect, after inset(-3), is removed as an ellipse so the shape
                // wraps around neighbouring buttons.
                for (KoloControlLayout.Rect hole : button.exclusions) {
                    RectF cut = rect(hole.inset(-3)); path.op(ellipse(cut), Path.Op.DIFFERENCE);
                }
            } else {
                float radius = (button.round ? r.width() : r.height()) / 2;
                path = rounded(r, radius);
            }
            flat(canvas, path, body, on, line);
            float size = combined ? Math.min(18, Math.max(14, r.width() * .32f))
                    : button.round ? Math.min(40, r.width() * .48f)
                    : (button.key == KoloControlLayout.R || button.key == KoloControlLayout.L)
                    ? Math.min(24, r.height() * .60f)
                    : Math.min(15, Math.max(11, r.width() * .19f));
            // The combined label shifts right by 7% of the width and down by 15% of the height,
            // away from the cut-outs.
            if (combined) r.offset(r.width() * .07f, r.height() * .15f);
            label(canvas, button.label.toUpperCase(Locale.ROOT), r, size, symbol,
                    false, true);
        }
    }

    /**
     * Pressed keys get a 22% white wash over the body fill; the outline is always 1.5px.
     */
    private void flat(Canvas canvas, Path path, int color, boolean on, int line) {
        fill(canvas, path, color);
        if (on) fill(canvas, path, alpha(Color.WHITE, .22));
        stroke(canvas, path, line, 1.5f);
    }

    /**
     * Layers drawn back to front: a well grown 1.15px around the key, a darker side copy pushed
     * down with a drop shadow to give thickness, a bevel gradient, an inset face with the caller's
     * colors, and a highlight on the top 48% only. Pressing shortens the side from 1.9px to .35px
     * and softens the shadow.
     */
    private void raised(Canvas canvas, Path path, RectF bounds, int unpressedTop,
                        int unpressedBottom, boolean pressed) {
        RectF base = new RectF(bounds); base.offset(0, pressed ? -2 : 0);
        Path recess = inset(move(path, pressed ? -2 : 0), base, -1.15f);
        gradient(canvas, recess, bounds(recess), alpha(Color.BLACK, .25),
                alpha(Color.WHITE, .12));
        stroke(canvas, recess, alpha(Color.BLACK, .12), .55f);
        Path side = move(path, pressed ? .35f : 1.9f);
        paint.setShadowLayer(pressed ? .55f : 1.7f, 0, pressed ? .35f : 1.2f,
                alpha(Color.BLACK, pressed ? .14 : .23));
        fill(canvas, side, rgb(.43, .44, .49));
        // The shadow is cleared at once so it affects only the side fill.
        paint.clearShadowLayer();
        gradient(canvas, side, bounds(side), rgb(.68, .68, .73), rgb(.43, .44, .49));
        gradient(canvas, path, bounds, rgb(pressed ? .89 : .995, pressed ? .89 : .995,
                pressed ? .89 : .995), rgb(.59, .60, .65));
        // Bevel width is 4.5% of the height, clamped to 1.3..2.3, so a 40px key gets 1.8.
        float border = Math.min(2.3f, Math.max(1.3f, bounds.height() * .045f));
        Path face = inset(path, bounds, border);
        gradient(canvas, face, bounds(face), unpressedTop, unpressedBottom);
        stroke(canvas, face, alpha(Color.BLACK, pressed ? .13 : .06), .5f);
        int save = canvas.save();
        canvas.clipRect(bounds.left - 1, bounds.top - 1, bounds.right + 1,
                bounds.top + bounds.height() * .48f);
        stroke(canvas, face, alpha(Color.WHITE, pressed ? .20 : .62), .65f);
        canvas.restoreToCount(save);
        stroke(canvas, path, alpha(Color.BLACK, .10), .5f);
    }

    private void recessed(Canvas canvas, Path path, RectF bounds, boolean pressed) {
        // A pale copy .9px lower shows below the shape and reads as an engraved lower lip.
        fill(canvas, move(path, .9f), alpha(Color.WHITE, .66));
        gradient(canvas, path, bounds, rgb(pressed ? .52 : .65, pressed ? .52 : .65,
                pressed ? .58 : .70), rgb(pressed ? .65 : .78, pressed ? .65 : .78,
                pressed ? .71 : .82));
        stroke(canvas, path, alpha(Color.BLACK, .04), .5f);
        int save = canvas.save();
        // The darker stroke is clipped to the top 42%, shading only the upper inner edge.
        canvas.clipRect(bounds.left - 1, bounds.top - 1, bounds.right + 1,
                bounds.top + bounds.height() * .42f);
        stroke(canvas, path, alpha(Color.BLACK, pressed ? .23 : .12), .9f);
        canvas.restoreToCount(save);
    }

    private void label(Canvas canvas, String text, RectF bounds, float size, int color,
                       boolean embossed, boolean compact) {
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(embossed ? "sans-serif-condensed" : "sans-serif",
                embossed || compact ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size);
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically, e.g. ascent -20 and descent 5 put the baseline 7.5 below centre.
        float y = bounds.centerY() - (paint.ascent() + paint.descent()) / 2;
        if (embossed) {
            // The embossed style adds a white copy .8px lower behind the text.
            paint.setColor(alpha(Color.WHITE, .70));
            canvas.drawText(text, bounds.centerX(), y + .8f, paint);
        }
        paint.setColor(color);
        canvas.drawText(text, bounds.centerX(), y, paint);
    }

    /**
     * Rounded rectangle with 12% corner radius, except the bottom-right corner is replaced by a
     * long curve ending .88 of the height left of the right edge. For R it is flipped horizontally
     * about its centre.
     */
    private static Path shoulder(RectF r, boolean mirrored) {
        float h = r.height(), radius = h * .12f;
        Path path = new Path();
        path.moveTo(r.left + radius, r.top); path.lineTo(r.right - radius, r.top);
        path.quadTo(r.right, r.top, r.right, r.top + radius);
        path.cubicTo(r.right, r.top + h * .65f, r.right - h * .30f, r.bottom,
                r.right - h * .88f, r.bottom);
        path.lineTo(r.left + radius, r.bottom);
        path.quadTo(r.left, r.bottom, r.left, r.bottom - radius);
        path.lineTo(r.left, r.top + radius);
        path.quadTo(r.left, r.top, r.left + radius, r.top);
        path.close();
        if (mirrored) {
            Matrix flip = new Matrix(); flip.setScale(-1, 1, r.centerX(), r.centerY());
            path.transform(flip);
        }
        return path;
    }

    private static Path cross(RectF outer, RectF inner, float radius) {
        // Twelve corners of a plus shape, in order starting from the top arm's left corner.
        // Indices 2, 5, 8 and 11 are the inner concave corners.
        float[][] corner = {{inner.left, outer.top}, {inner.right, outer.top},
            {inner.right, inner.top}, {outer.right, inner.top}, {outer.right, inner.bottom},
            {inner.right, inner.bottom}, {inner.right, outer.bottom}, {inner.left, outer.bottom},
            {inner.left, inner.bottom}, {outer.left, inner.bottom}, {outer.left, inner.top},
            {inner.left, inner.top}};
        Path path = new Path();
        for (int i = 0; i < corner.length; i++) {
            float[] previous = corner[(i + corner.length - 1) % corner.length];
            float[] point = corner[i], next = corner[(i + 1) % corner.length];
            // Concave corners use a fixed 3px radius; the outer arm corners use the caller's
            // radius.
            float r = (i == 2 || i == 5 || i == 8 || i == 11) ? 3 : radius;
            // Neighbouring corners are axis-aligned, so each signum gives a unit step toward the
            // previous or next corner; the corner is cut r back along each side.
            float inX = Math.signum(previous[0] - point[0]);
            float inY = Math.signum(previous[1] - point[1]);
            float outX = Math.signum(next[0] - point[0]);
            float outY = Math.signum(next[1] - point[1]);
            float ax = point[0] + inX * r, ay = point[1] + inY * r;
            float bx = point[0] + outX * r, by = point[1] + outY * r;
            if (i == 0) path.moveTo(ax, ay); else path.lineTo(ax, ay);
            // k scales the control arms so each cubic approximates a quarter circle of radius r.
            float k = .5522848f;
            path.cubicTo(ax - inX * r * k, ay - inY * r * k,
                    bx - outX * r * k, by - outY * r * k, bx, by);
        }
        path.close(); return path;
    }
}
