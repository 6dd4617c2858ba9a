/*
 * Divides a screen measured in points into a top menu strip, a 3:2 video frame with its surface,
 * and a controls region. When extended view is requested, it also computes a core rectangle for
 * the 240x160 image and a larger canvas. The canvas adds side bands of extra source pixels, scaled
 * by scale. Portrait builds a KoloControlLayout through recessDepth so the map reaches under the
 * shoulder buttons.
 */
package gg.almerel.android;

/** Gameplay surface, video, control and extended-view canvas geometry. */
final class KoloGameplayGeometry {
    static final int CORE_WIDTH = 240;
    static final int CORE_HEIGHT = 160;
    /**
     * Per-edge caps on side bands, in source pixels.
     */
    static final int MAX_SIDE_X = 192;
    static final int MAX_SIDE_Y = 128;

    final boolean landscape;
    final KoloControlLayout.Rect menu;
    final KoloControlLayout.Rect surface;
    final KoloControlLayout.Rect video;
    final KoloControlLayout.Rect controls;
    final KoloControlLayout.Rect core;
    final KoloControlLayout.Rect canvas;
    final KoloControlLayout.Rect map;
    final boolean extended;
    final double scale;
    final int sideLeft;
    final int sideRight;
    final int sideTop;
    final int sideBottom;

    final double top;
    final double bottom;
    final double leading;
    final double trailing;
    final double width;
    final double height;

    KoloGameplayGeometry(double width, double height, double top, double bottom,
                         double leading, double trailing) {
        this(width, height, top, bottom, leading, trailing, false, 0.0);
    }

    KoloGameplayGeometry(double width, double height, double top, double bottom,
                         double leading, double trailing,
                         boolean extendedViewRequested, double densityScale) {
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.top = Math.max(0, top);
        this.bottom = Math.max(0, bottom);
        this.leading = Math.max(0, leading);
        this.trailing = Math.max(0, trailing);
        double viewportHeight = Math.max(0, this.height - this.top - this.bottom);
        // The screen counts as landscape when it is wider than the height left after the top and
        // bottom insets.
        landscape = this.width > viewportHeight;

        menu = new KoloControlLayout.Rect((this.width - 112) / 2,
            this.top + (landscape ? 4 : 0), 112, 44);

        double frameHeight = this.width / 1.5;
        if (landscape) {
            surface = new KoloControlLayout.Rect(0, this.top, this.width, viewportHeight);
            // Fits 3:2 into the viewport. For example, 800 wide with a 360-point viewport gives
            // frameWidth 540 and x 130.
            double frameWidth = Math.min(this.width, viewportHeight * 1.5);
            frameHeight = frameWidth / 1.5;
            video = new KoloControlLayout.Rect((this.width - frameWidth) / 2,
                this.top + (viewportHeight - frameHeight) / 2, frameWidth, frameHeight);
            controls = surface;
        } else {
            // Space beyond 230 becomes a gap of at most 192, and the frame moves down by 40% of
            // it, up to 40. For width 390 and viewport 800: deviceHeight 488, gap 192, frameTop
            // 40, controls start at top + 496.
            double deviceHeight = Math.max(0, viewportHeight - frameHeight - 52);
            double frameGap = Math.min(192, Math.max(0, deviceHeight - 230));
            double frameTop = Math.min(40, frameGap * 0.4);
            surface = new KoloControlLayout.Rect(0, this.top + 44 + frameTop,
                this.width, frameHeight);
            video = surface;
            controls = new KoloControlLayout.Rect(0, this.top + 44 + frameHeight + frameGap,
                this.width, deviceHeight - frameGap);
        }

        // Without extension, core and canvas equal video and there are no side bands.
        boolean canExtend = extendedViewRequested && this.width > 0 && this.height > 0;
        extended = canExtend;
        if (!canExtend) {
            map = surface;
            core = video;
            canvas = video;
            scale = video.w / CORE_WIDTH;
            sideLeft = sideRight = sideTop = sideBottom = 0;
            return;
        }

        if (landscape) {
            // Uses the full height, not the viewport. For 800x400, scale ≈ 1.667 and the core is
            // about 400 by 266.7.
            scale = Math.min(this.width, this.height) / CORE_WIDTH;
            double fittedWidth = CORE_WIDTH * scale;
            double fittedHeight = CORE_HEIGHT * scale;
            core = new KoloControlLayout.Rect(
                snap((this.width - fittedWidth) / 2, densityScale),
                snap((this.height - fittedHeight) / 2, densityScale),
                fittedWidth, fittedHeight);
            map = new KoloControlLayout.Rect(0, 0, this.width, this.height);
            // For 800x400: (480 − 240) / 2 = 120 columns per side and (240 − 160) / 2 = 40 rows.
            sideLeft = sideRight = bands(this.width, scale, CORE_WIDTH, MAX_SIDE_X);
            sideTop = sideBottom = bands(this.height, scale, CORE_HEIGHT, MAX_SIDE_Y);
        } else {
            scale = this.width / CORE_WIDTH;
            double canvasTop = this.top + 44;
            // The core is centered between the menu bottom at top + 44 and the controls top.
            core = new KoloControlLayout.Rect(0,
                snap(canvasTop + ((controls.y - canvasTop) - frameHeight) / 2, densityScale),
                this.width, frameHeight);
            // The map extends into the controls panel by recessDepth but never ends above the core
            // bottom.
            double mapBottom = Math.max(core.bottom(), controls.y + recessDepth(controls));
            map = new KoloControlLayout.Rect(0, 0, this.width, mapBottom);
            sideLeft = sideRight = 0;
            sideTop = rows(core.y, scale);
            sideBottom = rows(mapBottom - core.bottom(), scale);
        }
        // The canvas in points is the core grown by the side counts times scale; its pixel size is
        // canvasWidth() by canvasHeight().
        canvas = new KoloControlLayout.Rect(core.x - sideLeft * scale, core.y - sideTop * scale,
            (sideLeft + CORE_WIDTH + sideRight) * scale,
            (sideTop + CORE_HEIGHT + sideBottom) * scale);
    }

    boolean hasSides() { return sideLeft > 0 || sideRight > 0 || sideTop > 0 || sideBottom > 0; }
    int canvasWidth() { return sideLeft + CORE_WIDTH + sideRight; }
    int canvasHeight() { return sideTop + CORE_HEIGHT + sideBottom; }

    /** Depth below the top of the controls panel taken by the shoulder buttons plus a margin. */
    static double recessDepth(KoloControlLayout.Rect controls) {
        // Depth is the lower shoulder frame bottom plus 5, capped at the panel height. Portrait
        // shoulders start at 8, so the depth is 45 to 53.
        if (controls.w <= 0 || controls.h <= 0) return 0;
        KoloControlLayout layout = new KoloControlLayout(controls.w, controls.h, false, 0, 0);
        return Math.min(controls.h, Math.max(layout.button(KoloControlLayout.L).frame.bottom(),
            layout.button(KoloControlLayout.R).frame.bottom()) + 5);
    }

    /** Source rows needed to cover the given extent, rounded up and capped. */
    static int rows(double points, double scale) {
        // Subtracting 1e-6 stops float noise from adding a row; for example, 80.0000001 source
        // rows gives 80.
        if (scale <= 0 || !Double.isFinite(points) || points <= 0) return 0;
        return Math.min(MAX_SIDE_Y, Math.max(0, (int)Math.ceil(points / scale - 1.0e-6)));
    }

    /** Source pixels per edge around the core, split evenly and rounded up. */
    static int bands(double points, double scale, int core, int maximum) {
        // When points covers less than the core span, the result is negative and clamps to 0.
        if (scale <= 0 || !Double.isFinite(points)) return 0;
        return Math.min(maximum, Math.max(0,
            (int)Math.ceil((points / scale - core) / 2.0 - 1.0e-6)));
    }

    /**
     * Rounds to the device pixel grid: 10.3 at density 3 becomes 31/3 ≈ 10.333. A non-positive
     * density leaves the value unchanged.
     */
    static double snap(double value, double densityScale) {
        return densityScale > 0 ? Math.round(value * densityScale) / densityScale : value;
    }
}
