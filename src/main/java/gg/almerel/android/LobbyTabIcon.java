/*
 * Draws a stroked outline glyph for one lobby community tab, chosen by the tab passed at
 * construction, scaled to fill whatever bounds it is given. Every shape is laid out on a 24-by-24
 * grid, and draw maps that grid onto the bounds, then restores the canvas so callers see no
 * leftover transform. Alpha and color filter go to the single shared paint and trigger a redraw.
 */
package gg.almerel.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class LobbyTabIcon extends Drawable {
    private final LobbyCommunityPanel.Tab tab;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    LobbyTabIcon(LobbyCommunityPanel.Tab tab, int color) {
        this.tab = tab;
        paint.setColor(color);
        // The width is in grid units, so it scales with the shapes; at 48-pixel bounds a stroke is
        // about 3.4 pixels wide.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The count from save is handed to restoreToCount, which undoes both the translate and the
        // scale below.
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // X and y scale separately, so non-square bounds stretch the glyph; 48-by-24 bounds give a
        // scale of 2 by 1.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        switch (tab) {
            case CHARACTERS:
                canvas.drawRoundRect(2, 4, 22, 21, 3, 3, paint);
                canvas.drawCircle(8, 10, 2.3f, paint);
                // Starting at 180 degrees and sweeping 180 clockwise traces the top half of the
                // oval, the shoulders under the head circle.
                canvas.drawArc(4, 13, 12, 19, 180, 180, false, paint);
                canvas.drawLine(15, 9, 19, 9, paint);
                canvas.drawLine(15, 13, 19, 13, paint);
                canvas.drawLine(15, 17, 18, 17, paint);
                break;
            case RANKINGS:
                Path trophy = new Path();
                trophy.moveTo(7, 3); trophy.lineTo(17, 3); trophy.lineTo(17, 8);
                trophy.cubicTo(17, 16, 7, 16, 7, 8); trophy.close();
                canvas.drawPath(trophy, paint);
                // The two half-ovals are the handles: 90 through 180 to 270 gives the left half,
                // and -90 through 0 to 90 gives the right half.
                canvas.drawArc(2, 4, 10, 11, 90, 180, false, paint);
                canvas.drawArc(14, 4, 22, 11, -90, 180, false, paint);
                canvas.drawLine(12, 14, 12, 19, paint);
                canvas.drawLine(7, 21, 17, 21, paint);
                canvas.drawLine(9, 19, 15, 19, paint);
                break;
            case ONLINE:
                canvas.drawCircle(9, 7, 3, paint);
                canvas.drawArc(2, 13, 16, 25, 180, 180, false, paint);
                canvas.drawArc(13, 4, 20, 11, -90, 180, false, paint);
                // Sweeping 150 degrees from 210 ends at 360, so only part of the upper oval edge
                // is drawn.
                canvas.drawArc(13, 13, 23, 24, 210, 150, false, paint);
                break;
            case STATS:
                canvas.drawRoundRect(3, 13, 7, 21, 1, 1, paint);
                canvas.drawRoundRect(10, 8, 14, 21, 1, 1, paint);
                canvas.drawRoundRect(17, 3, 21, 21, 1, 1, paint);
                break;
        }
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Only strokes are painted and the rest of the bounds stays transparent, so the drawable
     * reports itself as translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
