/*
 * Decides whether the update notice shows and where it is placed. visible and dismiss share one
 * process-wide dismissed version under the class lock. frame searches inside the video area and
 * below the menu for a rectangle that avoids every button, the pad and each direction frame. When
 * no height fits, it narrows the width and searches again.
 */
package gg.almerel.android;

/**
 * Places the optional update offer inside the video area, clear of every
 * physical control rectangle. A session dismissal applies to equal or older
 * versions until a newer version is offered.
 */
final class KoloUpdateNoticePolicy {
    /**
     * Highest dismissed version, zero at start; dismiss only raises it.
     */
    private static int dismissedVersion;

    static synchronized boolean visible(int versionCode, boolean networkPlayRunning) {
        // Hidden during network play; after dismiss(41), versions 41 and below stay hidden and 42
        // shows.
        return !networkPlayRunning && versionCode > dismissedVersion;
    }

    static synchronized void dismiss(int versionCode) {
        dismissedVersion = Math.max(dismissedVersion, versionCode);
    }

    static KoloControlLayout.Rect frame(KoloGameplayGeometry geometry, double preferredHeight) {
        return frame(geometry, preferredHeight, 360.0);
    }

    static KoloControlLayout.Rect frame(
            KoloGameplayGeometry geometry, double preferredHeight, double preferredMaxWidth) {
        KoloControlLayout physical = new KoloControlLayout(
                geometry.controls.w,
                geometry.controls.h,
                geometry.landscape,
                geometry.leading,
                geometry.trailing);
        // With a 360 preference and a 300-wide video, the limit becomes 284, or less if the space
        // between the leading and trailing insets is narrower.
        double maxWidth = Math.min(
                preferredMaxWidth,
                Math.min(
                        geometry.video.w - 16,
                        geometry.width - geometry.leading - geometry.trailing - 24));
        // Tries the widest candidate first, shrinking by 8 down to 216, and centers each across
        // the full width. For each width, y steps down by 4 from 8 below the lower of the video
        // top and the menu bottom. The first clear spot is returned.
        for (double width = maxWidth; width >= 216; width -= 8) {
            double x = (geometry.width - width) / 2;
            double topStart = Math.max(geometry.video.y + 8, geometry.menu.bottom() + 8);
            double topEnd = geometry.video.bottom() - 8 - preferredHeight;
            for (double y = topStart; y <= topEnd; y += 4) {
                KoloControlLayout.Rect candidate =
                        new KoloControlLayout.Rect(x, y, width, preferredHeight);
                boolean clear = true;
                for (KoloControlLayout.Button button : physical.buttons) {
                    if (candidate.intersects(
                            translate(button.hit, geometry.controls).inset(-4))) {
                        clear = false;
                        break;
                    }
                }
                if (clear && candidate.intersects(
                        translate(physical.pad.inset(-3), geometry.controls).inset(-4))) {
                    clear = false;
                }
                if (clear) {
                    for (KoloControlLayout.Direction direction : physical.directions) {
                        KoloControlLayout.Rect absolute =
                                translate(direction.frame, geometry.controls);
                        if (candidate.intersects(absolute.inset(-4))) {
                            clear = false;
                            break;
                        }
                    }
                }
                if (clear) return candidate;
            }
        }
        // An all-zero rectangle means no position fits, for example when the width limit is under
        // 216 or the video is shorter than preferredHeight plus its margins.
        return new KoloControlLayout.Rect(0, 0, 0, 0);
    }

    private static KoloControlLayout.Rect translate(
            KoloControlLayout.Rect local, KoloControlLayout.Rect origin) {
        return new KoloControlLayout.Rect(
                local.x + origin.x, local.y + origin.y, local.w, local.h);
    }
}
