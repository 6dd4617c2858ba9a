/*
 * Draws the ghost-style menu chrome: a layered frame drawable and a button row with its own
 * pressed look. Colors come from the shared constants and every size scales with screen density.
 */
package gg.almerel.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.Button;

final class GhostInteractionChrome {
	static final int DARK = 0xFF4A4A6A;
	static final int OUTLINE = 0xFF293131;
	static final int BODY = 0xFF736A83;
	static final int LIGHT = 0xFF8B8BCD;
	static final int KEYLINE = 0xFFDED5DE;
	static final int SHADOW = 0xFFD5D5CD;
	static final int TEXT = 0xFF626262;
	static final int ACTIVE = 0xFFE60808;
	static final int ACTIVE_SHADOW = 0xFFFFBD73;

	static final class Frame extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float unit;

		Frame(Context context) {
			unit = context.getResources().getDisplayMetrics().density * 2;
		}

		@Override
		public void draw(Canvas canvas) {
			float width = getBounds().width();
			float height = getBounds().height();
			// Five nested rounded rectangles, each painted over the last at a growing inset:
			// outline, dark, body, keyline, white. At density 2 the unit is 4 px, giving insets 0,
			// 4, 8, 16 and 20 px.
			float[] inset = new float[] {0, unit, unit * 2, unit * 4, unit * 5};
			int[] color = new int[] {OUTLINE, DARK, BODY, KEYLINE, 0xFFFFFFFF};
			for (int i = 0; i < inset.length; i++) {
				float value = inset[i];
				// Layers that would not fit inside the bounds are skipped, so a very small
				// drawable shows only its outer layers.
				if (width <= value * 2 || height <= value * 2) continue;
				paint.setColor(color[i]);
				canvas.drawRoundRect(new RectF(value, value, width - value, height - value), unit, unit, paint);
			}
			// Light strips run along the top and left edges; Math.max keeps each strip's far end
			// from falling before its start.
			paint.setColor(LIGHT);
			canvas.drawRect(unit * 2, unit, Math.max(unit * 2, width - unit * 2), unit * 2, paint);
			canvas.drawRect(unit, unit * 2, unit * 2, Math.max(unit * 2, height - unit * 2), paint);
		}

		@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
		@Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
		@Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
	}

	static final class Row extends Button {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Row(Context context) {
			super(context);
			setBackgroundColor(0xFFFFFFFF);
		}

		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			// Pressed only counts while enabled; a disabled row keeps the white background and
			// gets grey text.
			boolean active = isPressed() && isEnabled();
			setBackgroundColor(active ? KEYLINE : 0xFFFFFFFF);
			setTextColor(!isEnabled() ? 0xFF888888 : active ? ACTIVE : TEXT);
			setShadowLayer(dp(1), dp(1), dp(1), active ? ACTIVE_SHADOW : SHADOW);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Draws a red right-pointing triangle near the left edge, centered vertically, only
			// while pressed and enabled.
			if (!isPressed() || !isEnabled()) return;
			paint.setColor(ACTIVE);
			float center = getHeight() / 2f;
			Path arrow = new Path();
			arrow.moveTo(dp(10), center - dp(9));
			arrow.lineTo(dp(24), center);
			arrow.lineTo(dp(10), center + dp(9));
			arrow.close();
			canvas.drawPath(arrow, paint);
		}

		private int dp(float value) {
			return Math.round(value * getResources().getDisplayMetrics().density);
		}
	}
}
